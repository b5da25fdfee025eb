/*
 * Robolectric tests that drive the phone home screen the way a user would. They launch through
 * ActivityBootstrap, then open and close groups, tap items, icons and the popup menu, and check
 * which activity each action starts and with which extras. boot() sets the shared controller and
 * phone fields, so each test calls it before any other helper. Launched Intents are taken one at a
 * time from the shadow activity's queue, so the started() calls must match the launches in the
 * same order.
 */
package by.dratalix.rules.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.browser.WebViewFragment;
import by.dratalix.rules.R;
import by.dratalix.rules.TestUtil;
import fragments.AboutDialogFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifiers describe a portrait phone screen, and boot() asserts that ActivityBootstrap sends
 * this configuration to ActivityPhone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class PhoneHomeTest {
    /**
     * Kept so tests can later drive the phone through pause, stop, restart, resume and
     * window-focus changes.
     */
    private ActivityController<ActivityPhone> controller;
    private ActivityPhone phone;

    /** Starts the app as the launcher does and follows ActivityBootstrap to the phone screen. */
    private void boot() {
        ActivityBrowser.lastPosition = null; // static: left over from other tests
        // The bootstrap activity is fully set up, but only the Intent it launches is used, so the
        // phone receives exactly the extras the bootstrap put in it.
        Intent next = shadowOf(Robolectric.buildActivity(ActivityBootstrap.class, new Intent(Intent.ACTION_MAIN))
                .setup().get()).getNextStartedActivity();
        assertEquals(ActivityPhone.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(ActivityPhone.class, next).setup();
        phone = controller.get();
    }

    /**
     * Pops the next launched Intent and fails if it targets another class. If nothing was
     * launched, the null Intent fails the test at getComponent().
     */
    private Intent started(Class<?> cls) {
        Intent intent = shadowOf(phone).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A missing "savestate" extra reads as false, so the browser launch must set it explicitly.
     */
    private void assertBrowserAt(String url) {
        Intent intent = started(ActivityBrowser.class);
        assertEquals(url, intent.getStringExtra("url"));
        assertTrue(intent.getBooleanExtra("savestate", false));
    }

    /**
     * Each group container has the id 100 plus its group index, and its item rows sit in the
     * container's group_items view.
     */
    private ViewGroup items(int group) {
        return phone.findViewById(100 + group).findViewById(R.id.group_items);
    }

    private void tapHeader(int group) {
        phone.findViewById(100 + group).findViewById(R.id.group_header).performClick();
    }

    /** Items ignore taps within a second of the last one, so time moves on first. */
    private void tapItem(int group, int item) {
        TestUtil.idle();
        items(group).getChildAt(item).performClick();
    }

    /** The text of view id in each child of parent. */
    private static List<String> texts(ViewGroup parent, int id) {
        List<String> out = new ArrayList<>();
        // Every child must contain a TextView with this id; otherwise the cast or the null lookup
        // fails the test.
        for (int i = 0; i < parent.getChildCount(); i++)
            out.add(((TextView) parent.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    /** Straight to the activity: through the window the focused icon row (no touch mode) takes the first key. */
    private void key(int code) {
        // onKeyDown must return true, which means the activity itself consumed the key.
        assertTrue(phone.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    private ViewGroup popup() {
        ViewGroup rows = phone.findViewById(R.id.popup_items);
        // Returns null both when the popup view is absent and when it is hidden, so
        // assertNull(popup()) covers either way of closing it.
        return rows != null && rows.isShown() ? rows : null;
    }

    private Fragment fragment(String tag) {
        // Fragment commits may still be pending, so they are run first; otherwise a fragment that
        // was just shown would not be found by its tag.
        phone.getSupportFragmentManager().executePendingTransactions();
        return phone.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void menuFromBootstrapListsTheContentAndOpensPagesAndSections() {
        boot();
        TestUtil.idle();
        Resources res = phone.getResources();
        // "Contents", groups 0-4, "Signs, markings and lights", groups 5-6, "Reference", group 7, empty row.
        List<String> headers = new ArrayList<>();
        ViewGroup menu = phone.findViewById(R.id.menu_container);
        // Of the 12 children, indices 0, 6, 9 and 11 are header or blank rows; the eight groups
        // fill the remaining indices.
        for (int i : new int[] {0, 6, 9, 11}) headers.add(((TextView) menu.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Contents", "Signs, markings and lights", "Reference", ""), headers);
        assertEquals(12, menu.getChildCount());
        String[] sections = res.getStringArray(R.array.sections);
        for (int i = 0; i < sections.length; i++) {
            View group = phone.findViewById(100 + i);
            // Each entry of the sections array holds a title and a subtitle joined by "_".
            assertEquals(sections[i], ((TextView) group.findViewById(R.id.title)).getText() + "_"
                    + ((TextView) group.findViewById(R.id.subtitle)).getText());
            // Group i takes its page titles from the array named subsection(i+1); for example,
            // group 2 reads subsection3.
            int pages = res.getIdentifier("subsection" + (i + 1), "array", phone.getPackageName());
            assertEquals(Arrays.asList(res.getStringArray(pages)), texts(items(i), R.id.title));
            // Every group starts collapsed.
            assertFalse(items(i).isShown());
        }

        // Tapping a header toggles its group: the first tap opens it, and the tap below closes it
        // again. Item 1 of group 2 opens the browser at "2_1".
        tapHeader(2);
        assertTrue(items(2).isShown());
        tapItem(2, 1);
        assertBrowserAt("2_1");
        tapHeader(2);
        assertFalse(items(2).isShown());

        // The icons are the children of the scroller's first child.
        ViewGroup icons = (ViewGroup) ((ViewGroup) phone.findViewById(R.id.icon_scroller)).getChildAt(0);
        assertEquals(Arrays.asList("Signs", "Terms", "Bookmarks", "Info"), texts(icons, R.id.icon_text));
        Class<?>[] targets = {ActivitySigns.class, ActivityTerms.class, ActivityBookmarks.class, ActivityInfo.class};
        for (int i = 0; i < 4; i++) {
            // Each click launches one activity, and started() consumes it before the next click.
            icons.getChildAt(i).performClick();
            started(targets[i]);
        }
        assertNull(fragment("disclaimer")); // no WebView package
    }

    @Test
    public void popupItemsDoTheirActionsAndBackOrMenuCloseIt() {
        boot();
        TestUtil.idle();
        // The on-screen menu button opens the same popup that the Menu key toggles below.
        phone.findViewById(R.id.menu_button).performClick();
        assertEquals(Arrays.asList("About", "Vehicle equipment", "Faults that stop a trip", "Sample forms", "Settings"),
                texts(popup(), R.id.popup_title));
        key(KeyEvent.KEYCODE_BACK);
        assertNull(popup());
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(popup() != null);
        key(KeyEvent.KEYCODE_MENU);
        assertNull(popup());

        // Index i matches popup row i. Row 0 shows the About dialog, rows 1 to 3 open the browser
        // at these pages, and row 4 opens the settings.
        String[] pages = {null, "7_0", "7_1", "7_2"};
        for (int i = 0; i < 5; i++) {
            // Every row click closes the popup, so each pass reopens it with the Menu key.
            key(KeyEvent.KEYCODE_MENU);
            popup().getChildAt(i).performClick();
            assertNull(popup());
            if (i == 0) assertTrue(((AboutDialogFragment) fragment("about")).getDialog().isShowing());
            else if (i < 4) assertBrowserAt(pages[i]);
            else started(ActivityPreferences.class);
        }
    }

    @Test
    public void lastPositionShowsAfterTheBrowserPausedAndReopensIt() {
        boot();
        TestUtil.idle();
        View last = phone.findViewById(R.id.last_position_button);
        // Nothing is stored yet, so the button starts hidden.
        assertEquals(View.GONE, last.getVisibility());

        // Page 2_1 is opened, then group 2 is closed and group 0 opened. The later check then
        // shows that returning to the menu changes which groups are open.
        tapHeader(2);
        tapItem(2, 1);
        Intent intent = started(ActivityBrowser.class);
        tapHeader(2);
        tapHeader(0);
        controller.pause().stop();
        // The browser is built from the very Intent the phone launched. Its pause and stop are
        // what write the stored position.
        ActivityController<ActivityBrowser> browser = Robolectric.buildActivity(ActivityBrowser.class, intent).setup();
        TestUtil.idle();
        browser.pause().stop();
        String saved = phone.getSharedPreferences("app_pref", 0).getString("lastBrowserPosition", null);
        // Only the page part before "#" is checked. The value is used as the failure message so a
        // mismatch shows what was stored.
        assertTrue(saved, saved.startsWith("2_1#"));

        // Back on the menu: the button shows, the group of the page just read is the only open one.
        controller.restart().resume().windowFocusChanged(true);
        TestUtil.idle();
        assertEquals(View.VISIBLE, last.getVisibility());
        for (int g = 0; g < 8; g++) assertEquals(g == 2, items(g).isShown());

        // Reopening sends the stored value as the url and removes it from app_pref.
        last.performClick();
        assertBrowserAt(saved);
        assertNull(phone.getSharedPreferences("app_pref", 0).getString("lastBrowserPosition", null));
        // With the stored position gone, gaining window focus again hides the button.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals(View.GONE, last.getVisibility());
    }

    @Test
    public void disclaimerShowsHalfASecondAfterTheFirstStartOnly() {
        // Reporting a WebView package lets the disclaimer appear; the first test has none, so no
        // disclaimer shows there.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        boot();
        // At 400 ms the disclaimer is not shown yet, and by 600 ms it is, which brackets the
        // half-second delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(fragment("disclaimer"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(fragment("disclaimer") instanceof WebViewFragment);
        controller.pause().stop().destroy();

        // A second start, after the first phone was destroyed, shows no disclaimer.
        boot();
        TestUtil.idle();
        assertNull(fragment("disclaimer"));
    }
}
