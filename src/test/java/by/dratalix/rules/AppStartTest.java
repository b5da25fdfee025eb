/*
 * Starts the launcher activity under phone and tablet configurations and checks that it finishes
 * at once and starts the matching screen. On a phone, that screen's shown texts include the first
 * chapter. On a tablet, that screen's browser opens page 0_1, headed "How to use".
 */
package by.dratalix.rules;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import by.dratalix.rules.activity.ActivityBootstrap;
import by.dratalix.rules.activity.ActivityPhone;
import by.dratalix.rules.activity.ActivityTablet;
import by.dratalix.rules.view.BrowserView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Shared first step: asserts that the bootstrap activity is already finishing and returns the
     * intent it started, so each test can check the target class.
     */
    private Intent boot() {
        Activity bootstrap = Robolectric.buildActivity(ActivityBootstrap.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertTrue(bootstrap.isFinishing());
        return shadowOf(bootstrap).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "sw411dp-w411dp-h891dp-port")
    public void phoneConfigurationOpensThePhoneScreen() {
        Intent next = boot();
        assertEquals(ActivityPhone.class.getName(), next.getComponent().getClassName());
        ActivityPhone phone = Robolectric.buildActivity(ActivityPhone.class, next).setup().get();
        assertTrue(TestUtil.texts(phone).contains("Chapter 1"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletConfigurationOpensTheTabletScreenOnTheDefaultPage() {
        Intent next = boot();
        assertEquals(ActivityTablet.class.getName(), next.getComponent().getClassName());
        ActivityTablet tablet = Robolectric.buildActivity(ActivityTablet.class, next).setup().get();
        // Lets the delayed main-looper posts run before the browser's location and header are
        // read.
        TestUtil.idle();
        BrowserView browser = tablet.findViewById(by.dratalix.rules.R.id.browser_view);
        assertEquals("0_1", browser.currentLocation);
        assertEquals("How to use", ((TextView) browser.findViewById(by.dratalix.rules.R.id.header)).getText().toString());
    }
}
