/*
 * Robolectric tests that drive the phone-size section screens (bookmarks, sign groups, sign
 * preview, terms and info) through real activity lifecycles, tap their rows and check the intent
 * each screen starts. The list helper idles before it looks up the ListFragment in a container.
 * The row tap builds a row view from the adapter and clicks it. The launch check takes the next
 * intent started for a result and asserts its target class and, when given, its url extra. The
 * bookmarks test writes a row through the content provider and then pauses and resumes the
 * activity so the list is read again.
 */
package by.dratalix.rules.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.browser.SignPreviewFragment;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesProvider;
import by.dratalix.rules.TestUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fixes a 411dp-wide portrait screen, so resources resolve for that size; TabletTest runs under a
 * wide landscape configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class SectionScreensTest {

    /** The laid-out list of the ListFragment in the container. */
    private static ListView list(FragmentActivity a, int containerId) {
        // Idles first so the fragment added during setup is in place before it is looked up; the
        // cast throws if the container holds some other fragment type.
        TestUtil.idle();
        return ((ListFragment) a.getSupportFragmentManager().findFragmentById(containerId)).getListView();
    }

    private static void tapRow(ListView list, int position) {
        // Passes a fresh row view (convertView null) and the position as both position and id, so
        // a click listener that reads the id sees the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The intent started for a result (BaseActivity.browserLauncher); for the browser, at url. */
    private static Intent launched(Activity a, Class<?> cls, String url) {
        // Takes the next recorded launch off the queue, so successive calls check the launches in
        // the order they were started.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // A null url skips the extra check, as for the sign preview, which carries a "sign" extra
        // instead.
        if (url != null) assertEquals(url, intent.getStringExtra("url"));
        return intent;
    }

    @Test
    public void bookmarksListShowsSavedRowsAndOpensTheirUrl() {
        ActivityController<ActivityBookmarks> controller = Robolectric.buildActivity(ActivityBookmarks.class).setup();
        ActivityBookmarks bookmarks = controller.get();
        // With no rows in the provider the list is empty and the empty-state text is shown.
        assertEquals(0, list(bookmarks, R.id.fragment_container).getCount());
        assertTrue(TestUtil.texts(bookmarks).contains("No bookmarks yet"));

        // The row BrowserFragment.saveBookmark writes for item "2" of page 3_1; the list is read on resume.
        ContentValues cv = new ContentValues();
        cv.put("url", "3_1#2");
        cv.put("title", "Junctions");
        cv.put("item", "2");
        cv.put("comment", "Keep right");
        cv.put("sort", 3001);
        bookmarks.getContentResolver().insert(RulesProvider.BookmarksColumns.contentUri, cv);
        // The insert alone does not refresh the screen; the pause/resume cycle makes it read the
        // provider again.
        controller.pause().resume();
        ListView list = list(bookmarks, R.id.fragment_container);
        assertEquals(1, list.getCount());
        // The second line joins item and comment as item + ". " + comment: "2" and "Keep right"
        // give "2. Keep right".
        assertTrue(TestUtil.texts(bookmarks).containsAll(java.util.Arrays.asList("Junctions", "2. Keep right")));
        tapRow(list, 0);
        // The stored url is passed on as is, fragment part included.
        launched(bookmarks, ActivityBrowser.class, "3_1#2");
    }

    @Test
    public void signGroupOpensThePreviewOnItsPageWithWorkingButtons() {
        ActivitySigns signs = Robolectric.buildActivity(ActivitySigns.class).setup().get();
        ListView list = list(signs, R.id.fragment_container);
        assertEquals("Prohibition signs", list.getAdapter().getItem(2));
        tapRow(list, 2);
        Intent intent = launched(signs, ActivitySignPreview.class, null);
        // The extra holds the tapped row position (2), not a pager page.
        assertEquals(2, intent.getIntExtra("sign", -1));

        ActivitySignPreview preview = Robolectric.buildActivity(ActivitySignPreview.class, intent).setup().get();
        TestUtil.idle();
        ViewPager2 pager = preview.findViewById(R.id.sign_pager);
        // Group 2 is expected to open the pager at page 5.
        assertEquals(5, pager.getCurrentItem());
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" + item id, and the default
        // item id is the position, so "f5" is page 5.
        View page = preview.getSupportFragmentManager().findFragmentByTag("f5").getView();
        assertEquals("Prohibition signs", ((TextView) page.findViewById(R.id.rulesTitle)).getText().toString());
        ViewGroup sections = page.findViewById(R.id.sections);
        // The sections container holds, in order, the sign title, a row of images and a text
        // block.
        assertEquals("3.1 No entry", ((TextView) sections.getChildAt(0)).getText().toString());
        ViewGroup images = (ViewGroup) sections.getChildAt(1);
        assertTrue(images.isShown() && images.getChildCount() == 1);
        assertNotNull(((ImageView) images.getChildAt(0)).getDrawable());
        assertTrue(((TextView) sections.getChildAt(2)).getText().length() > 0);

        // Next/Previous move one page and stop at the ends; open starts the browser at the shown page.
        View previous = preview.findViewById(R.id.previous_sign), next = preview.findViewById(R.id.next_sign);
        // Signed counts of taps: positive presses Next, negative presses Previous that many times.
        // From page 5 the expected pages are 6, 5, 6, 7 and then 0 after seven Previous taps.
        int[] taps = {1, -1, 1, 1, -7};
        int[] pages = {6, 5, 6, 7, 0};
        for (int i = 0; i < taps.length; i++) {
            for (int t = 0; t < Math.abs(taps[i]); t++) (taps[i] > 0 ? next : previous).performClick();
            TestUtil.idle();
            assertEquals(pages[i], pager.getCurrentItem());
            // Previous is enabled only above page 0 and Next only below page 7, the last page.
            assertEquals(pages[i] > 0, previous.isEnabled());
            assertEquals(pages[i] < 7, next.isEnabled());
        }
        preview.findViewById(R.id.open_sign_page).performClick();
        // The open button starts the browser at the url of the page shown last, page 0.
        launched(preview, ActivityBrowser.class, "5_0#i1.1");
    }

    @Test
    public void aPreviewPageKeepsTheSignShownLastAndTakesAnEntryWithNoPageRow() {
        // Same "sign" extra the group list sends for row 2.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("sign", 2);
        ActivityController<ActivitySignPreview> controller =
                Robolectric.buildActivity(ActivitySignPreview.class, intent).setup();
        TestUtil.idle();
        SignPreviewFragment page = (SignPreviewFragment) controller.get().getSupportFragmentManager().findFragmentByTag("f5");
        // Switches the page to another sign; after the recreate below, the restored fragment must
        // still show it, so the choice has to survive state saving.
        page.showSign(6);
        TestUtil.idle();
        controller.recreate();
        TestUtil.idle();
        page = (SignPreviewFragment) controller.get().getSupportFragmentManager().findFragmentByTag("f5");
        ViewGroup sections = page.getView().findViewById(R.id.sections);
        assertEquals("3.2 No overtaking", ((TextView) sections.getChildAt(0)).getText().toString());

        String[] names = ActivitySignPreview.signNames;
        // Swaps the static name table for one entry whose page has no row, and the finally block
        // puts the original back so later tests see the real table.
        ActivitySignPreview.signNames = new String[]{"5_9#i1.1"};
        try {
            page.showSign(0);
        } finally {
            ActivitySignPreview.signNames = names;
        }
        // For such an entry the title is left empty.
        assertEquals("", ((TextView) page.getView().findViewById(R.id.rulesTitle)).getText().toString());
    }

    @Test
    public void termTapOpensItsUrl() {
        ActivityTerms terms = Robolectric.buildActivity(ActivityTerms.class).setup().get();
        ListView list = list(terms, R.id.main_container);
        // Row 1 of the terms list opens the browser at "p1_0#i2".
        assertEquals("Driver", list.getAdapter().getItem(1));
        tapRow(list, 1);
        launched(terms, ActivityBrowser.class, "p1_0#i2");
    }

    @Test
    public void infoChildrenStartTheMatchingViewIntents() {
        ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
        TestUtil.idle();
        ExpandableListView lv = info.findViewById(R.id.container);
        // Each pair is {group, child}; the group is expanded before the click because a child of a
        // collapsed group has no flat list position.
        int[][] children = {{0, 0}, {3, 0}, {3, 1}, {5, 0}};
        String[] uris = {"tel:+375170000000", "https://example.org", "mailto:info@example.org",
                "geo:0,0?q=1%20Example%20Street%2C%20Minsk"};
        for (int i = 0; i < children.length; i++) {
            int g = children[i][0], c = children[i][1];
            lv.expandGroup(g);
            // performItemClick on an ExpandableListView takes a flat position, which it maps back
            // to the group and child.
            int flat = lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
            // Returns true only when a click listener handled the child.
            assertTrue(lv.performItemClick(lv.getExpandableListAdapter().getChildView(g, c, false, null, lv), flat, c));
            // These are plain starts, not for a result, so the queue of plain started activities
            // is read.
            Intent intent = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(uris[i], intent.getData().toString());
        }
    }
}
