/*
 * Robolectric tests for the settings screen. They check that its choices are written to the
 * default shared preferences, that they set ActivityPreferences.preferencesChanged, and that
 * RulesApplication, the browser and the tablet apply them. The helpers read that preferences file
 * directly, find the PreferencesFragment hosted by ActivityPreferences, and imitate a list-dialog
 * choice. In the tablet tests, settings are opened while the tablet is paused, and the effect is
 * checked after the tablet resumes and regains window focus.
 */
package by.dratalix.rules.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.TwoStatePreference;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.browser.PreferencesFragment;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.TestUtil;
import by.dratalix.rules.view.BrowserView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * The package name plus "_preferences" is the file androidx's PreferenceManager uses for
     * default preferences, so this reads what the settings screen writes.
     */
    private static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Throws an AssertionError when no PreferencesFragment is attached, so a missing screen fails
     * the test with a clear message.
     */
    private static PreferencesFragment screen(ActivityPreferences activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferencesFragment) return (PreferencesFragment) f;
        }
        throw new AssertionError("no PreferencesFragment");
    }

    /** What the list dialog does with a chosen entry. */
    private static void choose(ListPreference preference, String value) {
        // If the change listener returns false, the choice is vetoed and the stored value stays as
        // it was.
        if (preference.callChangeListener(value)) preference.setValue(value);
    }

    private static boolean keepsScreenOn(android.app.Activity activity) {
        // Tests the FLAG_KEEP_SCREEN_ON bit in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    @Config(qualifiers = "sw411dp-w411dp-h891dp-port")
    public void changedSettingsAreStoredAndShownByTheNextBrowser() {
        // commit() writes synchronously, so the screen built next already shows "3".
        prefs().edit().putString("textSize", "3").commit();
        ActivityController<ActivityPreferences> settings =
                Robolectric.buildActivity(ActivityPreferences.class).setup();
        PreferencesFragment screen = screen(settings.get());
        assertEquals("3", ((ListPreference) screen.findPreference("textSize")).getValue());
        // No edit has been made on this screen yet, so the flag must still be false here.
        assertFalse(ActivityPreferences.preferencesChanged);
        choose(screen.findPreference("viewstyle"), "1");
        choose(screen.findPreference("textSize"), "5");
        ((TwoStatePreference) screen.findPreference("dimScreen")).performClick();

        assertEquals("1", prefs().getString("viewstyle", null));
        assertEquals("5", prefs().getString("textSize", null));
        assertTrue(prefs().getBoolean("dimScreen", false));
        assertTrue(ActivityPreferences.preferencesChanged);
        settings.pause();
        // Pausing the settings screen is enough for RulesApplication to report the new size; the
        // stored "5" yields 28.
        assertEquals(28, RulesApplication.getTextSize());
        settings.stop().destroy();

        ActivityBrowser browser = Robolectric.buildActivity(ActivityBrowser.class,
                new Intent().putExtra("url", "3_0")).setup().get();
        TestUtil.idle();
        BrowserView view = browser.findViewById(R.id.browser_view);
        assertEquals(ContextCompat.getColor(browser, R.color.alternate_text), view.textColor);
        TextView header = view.findViewById(R.id.header);
        // The header size is 28 sp converted to pixels with the browser's display metrics. The
        // 0.01 tolerance absorbs floating-point rounding.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28,
                browser.getResources().getDisplayMetrics()), header.getTextSize(), 0.01f);
        // Turning dimScreen on shows up in the browser as the keep-screen-on window flag.
        assertTrue(keepsScreenOn(browser));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletKeepsItsHistoryWhenSettingsAreOnlyOpenedAndRebuildsOnAnEdit() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // Back reaches the activity
        ActivityController<ActivityTablet> tablet = Robolectric.buildActivity(ActivityTablet.class).setup();
        TestUtil.idle();
        tablet.get().findViewById(210).performClick(); // menu items 4_0 and 4_1
        tablet.get().findViewById(211).performClick();
        BrowserView view = tablet.get().findViewById(R.id.browser_view);

        // Settings are opened and closed without any edit.
        tablet.pause();
        Robolectric.buildActivity(ActivityPreferences.class).setup().pause().stop().destroy();
        tablet.resume().windowFocusChanged(true);
        TestUtil.idle();
        // The very same BrowserView instance is still in place, so the tablet was not rebuilt.
        assertSame(view, tablet.get().findViewById(R.id.browser_view));
        // Back returns to the first page, and the activity stays open, so the history of both
        // pages survived.
        TabletTest.back(tablet.get());
        assertEquals("4_0", view.currentLocation);
        assertFalse(tablet.get().isFinishing());

        tablet.pause();
        ActivityController<ActivityPreferences> settings =
                Robolectric.buildActivity(ActivityPreferences.class).setup();
        // This time a real edit is made, so the BrowserView is looked up again, and the new one
        // shows the alternate text colour.
        choose(screen(settings.get()).findPreference("viewstyle"), "1");
        settings.pause().stop().destroy();
        tablet.resume().windowFocusChanged(true);
        TestUtil.idle();
        view = tablet.get().findViewById(R.id.browser_view);
        assertEquals(ContextCompat.getColor(tablet.get(), R.color.alternate_text), view.textColor);
    }

    @Test
    public void textSizeIsTheStoredIndexIntoFontSizes() {
        // With no stored value, the default size is 16.
        RulesApplication.applyPreferences();
        assertEquals(16, RulesApplication.getTextSize());
        String[] stored = {"0", "3", "9", "-1"};
        // The stored index picks a font size: "0" gives 12, "3" gives 20, "9" gives 28 and "-1"
        // gives 12. Indices out of range therefore give the size at the nearer end.
        int[] sizes = {12, 20, 28, 12};
        for (int i = 0; i < stored.length; i++) {
            prefs().edit().putString("textSize", stored[i]).commit();
            RulesApplication.applyPreferences();
            // The stored string is the failure message, so it names the case that broke.
            assertEquals(stored[i], sizes[i], RulesApplication.getTextSize());
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletReleasesTheScreenWhenDimmingIsTurnedOff() {
        // dimScreen is set before launch, so the tablet starts with the keep-screen-on flag.
        prefs().edit().putBoolean("dimScreen", true).commit();
        ActivityController<ActivityTablet> tablet = Robolectric.buildActivity(ActivityTablet.class).setup();
        TestUtil.idle();
        assertTrue(keepsScreenOn(tablet.get()));

        tablet.pause();
        ActivityController<ActivityPreferences> settings =
                Robolectric.buildActivity(ActivityPreferences.class).setup();
        ((TwoStatePreference) screen(settings.get()).findPreference("dimScreen")).performClick();
        settings.pause().stop().destroy();
        tablet.resume().windowFocusChanged(true);
        // The flag is already cleared right after resume and focus, without idling the looper.
        assertFalse(keepsScreenOn(tablet.get()));
    }
}
