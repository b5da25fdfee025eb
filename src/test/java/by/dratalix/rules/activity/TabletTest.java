/*
 * Robolectric tests for the landscape tablet screen, which pairs a browser pane showing a page
 * location with a tab pane chosen from a row of icons. Helpers read the browser view's current
 * location after idling, read the tab title, fetch the fragment in the tab container, tap icons
 * and list rows, and send Back as a key down and up pair. The tests open tabs and check where
 * their rows send the browser pane, run the options menu, keep the position across pause and
 * recreate, and handle search intents and a link-list extra. The last test checks the order in
 * which repeated Back presses close things.
 */
package by.dratalix.rules.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import app.browser.BrowserFragment;
import app.browser.RulesListFragment;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesProvider;
import by.dratalix.rules.TestUtil;
import by.dratalix.rules.view.BrowserView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 1280x800 landscape screen with smallest width 800dp, so the tablet resources apply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletTest {
    private static String location(Activity tablet) {
        TestUtil.idle();
        // Idles first so a navigation started by the last click has reached the view; the value is
        // a page id such as "3_2", possibly followed by "#" and an anchor.
        return ((BrowserView) tablet.findViewById(R.id.browser_view)).currentLocation;
    }

    private static String tabTitle(Activity tablet) {
        return ((TextView) tablet.findViewById(R.id.tab_title)).getText().toString();
    }

    private static Fragment tab(ActivityTablet tablet) {
        return tablet.getSupportFragmentManager().findFragmentById(R.id.tab_container);
    }

    /** Taps an icon of the tab pane's icon row. */
    private static void openTab(ActivityTablet tablet, int icon) {
        // Icon views carry the id of their drawable plus 300, so passing R.drawable.tab_signs
        // clicks the view whose id is tab_signs + 300.
        tablet.findViewById(icon + 300).performClick();
        TestUtil.idle();
    }

    private static void tap(ListView list, int position) {
        // Same click as in SectionScreensTest: a fresh row view, with the position used as the id
        // too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void back(Activity activity) {
        // The down event is needed as well as the up: Activity starts tracking Back on key down
        // and acts on the key up only for a tracked event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestUtil.idle();
    }

    @Test
    public void tabsOpenTheirTargetsInTheBrowserPaneAndOptionsDoTheirActions() {
        ContentValues bookmark = new ContentValues();
        // Alternating key/value pairs, all stored as strings, sort included; the loop steps by
        // two.
        String[] row = {"url", "5_1#2.2", "title", "Priority signs", "item", "2.2", "comment", "yield", "sort", "11001"};
        for (int i = 0; i < row.length; i += 2) bookmark.put(row[i], row[i + 1]);
        // Inserted through the application's resolver before any activity exists, so the bookmarks
        // tab finds the row when it first reads.
        RuntimeEnvironment.getApplication().getContentResolver().insert(RulesProvider.BookmarksColumns.contentUri, bookmark);
        Activity bootstrap = Robolectric.buildActivity(ActivityBootstrap.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The tablet is built from the intent the bootstrap activity starts, so the test follows
        // the real launch path.
        Intent next = shadowOf(bootstrap).getNextStartedActivity();
        ActivityController<ActivityTablet> controller = Robolectric.buildActivity(ActivityTablet.class, next).setup();
        ActivityTablet tablet = controller.get();

        // Starts at page "0_1" with the Contents tab open.
        assertEquals("0_1", location(tablet));
        assertEquals("Contents", tabTitle(tablet));
        assertTrue(TestUtil.texts(tablet).contains("Chapter 3"));
        tablet.findViewById(208).performClick(); // menu item 3_2, ids are 200 + page index
        assertEquals("3_2", location(tablet));
        // The chosen menu entry gets the selected colour as its background.
        assertEquals(tablet.getColor(R.color.menu_item_selected),
                ((ColorDrawable) tablet.findViewById(208).getBackground()).getColor());

        openTab(tablet, R.drawable.tab_signs);
        assertEquals("Road signs", tabTitle(tablet));
        assertEquals(R.drawable.icon_background_selected,
                shadowOf(tablet.findViewById(R.drawable.tab_signs + 300).getBackground()).getCreatedFromResId());
        assertTrue(TestUtil.texts(tablet).containsAll(Arrays.asList("Warning signs", "Priority signs", "Prohibition signs")));
        // On the tablet a sign group row moves the browser pane to "5_2#3.1" instead of starting a
        // preview.
        tap(((ListFragment) tab(tablet)).getListView(), 2);
        assertEquals("5_2#3.1", location(tablet));

        // No openTab call here: the browser button switches the tab pane itself.
        tablet.findViewById(R.id.bookmarks_button).performClick(); // the browser's button opens the tab
        TestUtil.idle();
        assertEquals("Bookmarks", tabTitle(tablet));
        // Same item + ". " + comment text: "2.2" and "yield" give "2.2. yield".
        assertTrue(TestUtil.texts(tablet).contains("2.2. yield"));
        tap(((ListFragment) tab(tablet)).getListView(), 0);
        assertEquals("5_1#2.2", location(tablet));

        openTab(tablet, R.drawable.tab_terms);
        assertEquals("Terms", tabTitle(tablet));
        assertTrue(TestUtil.texts(tablet).containsAll(Arrays.asList("Carriageway", "Lane", "Vehicle")));
        tap(((ListFragment) tab(tablet)).getListView(), 3);
        assertEquals("1_0", location(tablet));

        // Info and Preferences start their activities; About shows a dialog.
        shadowOf(tablet).clickMenuItem(R.id.action_info);
        assertEquals(ActivityInfo.class.getName(), shadowOf(tablet).getNextStartedActivity().getComponent().getClassName());
        shadowOf(tablet).clickMenuItem(R.id.action_preferences);
        assertEquals(ActivityPreferences.class.getName(), shadowOf(tablet).getNextStartedActivity().getComponent().getClassName());
        shadowOf(tablet).clickMenuItem(R.id.action_about);
        TestUtil.idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Each page action i moves the browser to "7_" + i.
        int[] pages = {R.id.action_page_0, R.id.action_page_1, R.id.action_page_2};
        for (int i = 0; i < pages.length; i++) {
            shadowOf(tablet).clickMenuItem(pages[i]);
            assertEquals("7_" + i, location(tablet));
        }

        controller.pause();
        // Pausing writes the position to "lastBrowserPosition" in "app_pref"; the value also
        // carries a "#" part.
        String saved = tablet.getSharedPreferences("app_pref", Context.MODE_PRIVATE).getString("lastBrowserPosition", null);
        assertTrue(saved, saved.startsWith("7_2#"));
        controller.resume();
        // The recreated activity opens at the last page, "7_2".
        controller.recreate();
        assertEquals("7_2", location(controller.get()));
    }

    @Test
    public void searchJumpsToARuleNumberOrListsTheResultsAndOpensTheFirst() throws Exception {
        ActivityController<ActivityTablet> controller = Robolectric.buildActivity(ActivityTablet.class).setup();
        ActivityTablet tablet = controller.get();
        // newIntent hands the search to the running activity; a rule number jumps straight to its
        // page and the tab stays on Contents.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "6.1"));
        assertEquals("6_1", location(tablet));
        assertEquals("Contents", tabTitle(tablet));

        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "roundabout"));
        // A word query lists its 3 hits in a results tab and opens the first hit, keeping the
        // query in the navigator.
        ListView list = SearchTest.results(tablet);
        assertEquals("Search results", tabTitle(tablet));
        assertEquals(3, list.getAdapter().getCount());
        BrowserFragment browser = (BrowserFragment) tablet.getSupportFragmentManager().findFragmentByTag("browser");
        assertEquals("1_1", location(tablet));
        assertEquals("roundabout", browser.navigator.getQuery());
        // Opening another hit keeps the search active with the same query.
        tap(list, 2);
        assertEquals("4_0", location(tablet));
        assertTrue(browser.navigator.isActive());
        assertEquals("roundabout", browser.navigator.getQuery());
    }

    @Test
    public void aQueryHandedOnBySearchAtStartOpensTheRuleOrTheResults() throws Exception {
        ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "5.2")).setup().get();
        // The search activity forwards the query to the tablet through the intent it starts, and
        // the tablet handles it during setup.
        ActivityTablet tablet = Robolectric.buildActivity(ActivityTablet.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // "5.2" lands on anchor 2.1 of page 5_1, and the header shows that page's title.
        assertEquals("5_1#2.1", location(tablet));
        assertEquals("Priority signs", ((TextView) tablet.findViewById(R.id.header)).getText().toString());

        search = Robolectric.buildActivity(ActivitySearch.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "roundabout")).setup().get();
        tablet = Robolectric.buildActivity(ActivityTablet.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertEquals(3, SearchTest.results(tablet).getAdapter().getCount());
        assertEquals("Search results", tabTitle(tablet));
        assertEquals("1_1", location(tablet));
    }

    @Test
    public void linkListOpensTheItemsTabWithOneRowPerTarget() {
        // The extra is a leading field followed by "p"-prefixed targets; with leading "1" and
        // three targets the pane opens the second, "3_2".
        Intent links = new Intent(RuntimeEnvironment.getApplication(), ActivityTablet.class).putExtra("pddby", "1;p3_1;p3_2;p3_3");
        ActivityTablet tablet = Robolectric.buildActivity(ActivityTablet.class, links).setup().get();
        assertEquals("3_2", location(tablet));
        assertEquals("Linked rules", tabTitle(tablet));
        ListView list = ((RulesListFragment) tab(tablet)).getView().findViewById(R.id.rules_list);
        // One row per target: three.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(TestUtil.texts(tablet).containsAll(Arrays.asList("Junctions", "Overtaking", "Stopping and parking")));
        tap(list, 2);
        assertEquals("3_3", location(tablet));

        // The same intent is reused with a new extra; with leading "-3" and two targets the pane
        // opens the first, "3_1".
        links.putExtra("pddby", "-3;p3_1;p3_2");
        assertEquals("3_1", location(Robolectric.buildActivity(ActivityTablet.class, links).setup().get()));
    }

    @Test
    public void aPageOutsideTheContentsOpensInTheBrowserPane() {
        // Adds a page that is not listed in the contents; openInBrowser must still show it in the
        // pane.
        BrowserTest.addPageOutsideTheContents();
        ActivityTablet tablet = Robolectric.buildActivity(ActivityTablet.class).setup().get();
        ActivityTablet.openInBrowser(tablet, "8_0", null);
        assertEquals("8_0", location(tablet));
    }

    @Test
    public void backClosesTheRadialMenuThenTheSearchBarThenGoesBackThenLeaves() {
        // as on a touch screen: no view holds the focus, so Back reaches the activity
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ActivityTablet tablet = Robolectric.buildActivity(ActivityTablet.class).setup().get();
        TestUtil.idle();
        tablet.findViewById(203).performClick(); // menu item 1_1
        assertEquals("1_1", location(tablet));
        BrowserFragment browser = (BrowserFragment) tablet.getSupportFragmentManager().findFragmentByTag("browser");
        // Starts a search so a search bar is open before the radial menu is.
        browser.navigator.search("driver");
        assertTrue(browser.navigator.isActive());
        // A down event at (300, 300) opens the radial menu; open returns true when it does.
        assertTrue(browser.controls.open(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 300, 0)));

        // The first Back closes only the menu; the search stays active.
        back(tablet);
        assertFalse(browser.controls.isMenuOpen());
        assertTrue(browser.navigator.isActive());
        // The second closes the search bar and stays on page 1_1.
        back(tablet);
        assertFalse(browser.navigator.isActive());
        assertEquals("1_1", location(tablet));
        openTab(tablet, R.drawable.tab_terms); // the terms list is flat: Back passes on to the browser
        back(tablet);
        // The third goes back in history to the start page, and the activity stays open.
        assertEquals("0_1", location(tablet));
        assertFalse(tablet.isFinishing());
        // With no history left, the fourth Back finishes the activity.
        back(tablet);
        assertTrue(tablet.isFinishing());
    }
}
