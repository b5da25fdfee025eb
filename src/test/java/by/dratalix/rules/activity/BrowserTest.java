package by.dratalix.rules.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.browser.BrowserFragment;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesProvider;
import by.dratalix.rules.TestUtil;
import by.dratalix.rules.view.BrowserView;
import widget.RuleItemView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class BrowserTest {
    /** A phone held sideways: the only phone shape on which the shipped pages are longer than the screen. */
    private static final String LANDSCAPE = "sw411dp-w891dp-h411dp-land";

    /**
     * The url extra names the page to open; some tests add a query or savestate extra on top.
     */
    private static Intent page(String url) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityBrowser.class).putExtra("url", url);
    }

    private static ActivityController<ActivityBrowser> start(Intent intent) {
        // setup() runs create, start and resume; idling then runs the browser's delayed posts.
        ActivityController<ActivityBrowser> controller = Robolectric.buildActivity(ActivityBrowser.class, intent).setup();
        TestUtil.idle();
        return controller;
    }

    private static BrowserView browser(Activity a) {
        return a.findViewById(R.id.browser_view);
    }

    private static String header(Activity a) {
        return ((TextView) a.findViewById(R.id.header)).getText().toString();
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Back pressed and released. */
    private static void back(Activity a) {
        // Both the press and the release are sent, since the activity may act on either.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestUtil.idle();
    }

    /** Long press on a row through the touch layer, drag by (dx, dy) and release. */
    private static void radial(Activity a, View row, float dx, float dy) {
        View layer = a.findViewById(R.id.touch_layer);
        float x = layer.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        touch(layer, MotionEvent.ACTION_DOWN, x, y);
        // Idling between down and move lets the long-press delay pass, so the radial menu is open
        // before the drag picks a direction.
        TestUtil.idle();
        touch(layer, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(layer, MotionEvent.ACTION_UP, x + dx, y + dy);
        TestUtil.idle();
    }

    /** The rows' text views of the page shown (header and footer left out). */
    private static List<TextView> rows(BrowserView b) {
        List<TextView> out = new ArrayList<>();
        for (int i = 0; i < b.getChildCount(); i++) {
            // Children without a view with this id are not rows and are skipped.
            TextView text = b.getChildAt(i).findViewById(R.id.text);
            if (text != null) out.add(text);
        }
        return out;
    }

    private static int highlights(BrowserView b) {
        int count = 0;
        for (TextView t : rows(b))
            count += ((Spanned) t.getText()).getSpans(0, t.length(), BackgroundColorSpan.class).length;
        return count;
    }

    /** Adds page 8_0, which no section of the contents lists, with one item; returns the item's id. */
    static long addPageOutsideTheContents() {
        // Writes to the installed database file directly, so the activity started afterwards reads
        // the new rows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("items.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("sort", 0);
        row.put("name", "8_0");
        row.put("title", "Annex");
        db.insert("items_en", null, row);
        // The same values are reused for the item, so it inherits sort 0 and the title Annex while
        // parent, name and text are added.
        row.put("parent", "8_0");
        row.put("name", "1");
        row.put("text", "Annex text");
        long id = db.insert("items_en", null, row);
        db.close();
        // The item's row id, which a test uses as the selected item when bookmarking.
        return id;
    }

    @Test
    @Config(qualifiers = LANDSCAPE)
    public void readsPagesGoesNextAndBack() {
        // Landscape makes page 1_0 longer than the screen, which the first next-click below relies
        // on.
        ActivityBrowser a = start(page("1_0")).get();
        BrowserView b = browser(a);
        assertEquals("Terms", header(a));
        // The list adapter is wrapped for header and footer; the wrapped adapter holds the page's
        // five items.
        assertEquals(5, ((HeaderViewListAdapter) b.getAdapter()).getWrappedAdapter().getCount());
        assertTrue(TestUtil.texts(a).contains("Driver"));
        View hint = a.findViewById(R.id.hint_layout);
        assertTrue(hint.isShown());
        // Tapping the hint removes its layout from the view tree entirely, rather than only hiding
        // it.
        hint.performClick();
        TestUtil.idle();
        assertNull(a.findViewById(R.id.hint_layout));

        View next = a.findViewById(R.id.next_button);
        // On a page longer than the screen, the first next scrolls within it, so the location
        // stays 1_0 while the top row moves past 0; later clicks move to the following pages.
        next.performClick();
        TestUtil.idle();
        assertEquals("1_0", b.currentLocation);
        assertTrue(b.getFirstVisiblePosition() > 0);
        next.performClick();
        TestUtil.idle();
        assertEquals("Duties of drivers", header(a));
        next.performClick();
        TestUtil.idle();
        next.performClick();
        TestUtil.idle();
        assertEquals("Moving off", header(a));

        View layer = a.findViewById(R.id.touch_layer);
        // A leftward swipe of 450 px across the touch layer moves from Moving off to the next
        // page, Lane use.
        touch(layer, MotionEvent.ACTION_DOWN, 700, 150);
        touch(layer, MotionEvent.ACTION_MOVE, 650, 150);
        touch(layer, MotionEvent.ACTION_MOVE, 250, 150);
        touch(layer, MotionEvent.ACTION_UP, 250, 150);
        TestUtil.idle();
        assertEquals("Lane use", header(a));

        // The back button and the Back key each step back one history entry.
        a.findViewById(R.id.back_button).performClick();
        TestUtil.idle();
        assertEquals("Moving off", header(a));
        back(a);
        assertEquals("Duties of drivers", header(a));
        next.performClick();
        TestUtil.idle();
        next.performClick();
        TestUtil.idle();
        assertEquals("Moving off", header(a));
        // A long click on the back button jumps straight to the first history entry, Terms; only a
        // further Back then finishes the activity.
        a.findViewById(R.id.back_button).performLongClick();
        TestUtil.idle();
        assertEquals("Terms", header(a));
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());

        // On the contents page no hint appears, the bookmarks button starts the bookmarks
        // activity, and the menu button finishes the activity with result code 1.
        ActivityBrowser menu = start(page("0_1")).get();
        assertNull(menu.findViewById(R.id.hint_layout));
        menu.findViewById(R.id.bookmarks_button).performClick();
        assertEquals(ActivityBookmarks.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.findViewById(R.id.menu_button).performClick();
        // Result code 1 equals Activity.RESULT_FIRST_USER.
        assertEquals(1, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());
    }

    @Test
    @Config(qualifiers = LANDSCAPE)
    public void historyEntriesKeepTheScrollPositionAndSurviveRotation() {
        ActivityController<ActivityBrowser> controller = start(page("1_0"));
        BrowserView b = browser(controller.get());
        // Right after opening, the position reads 1_0#1@0 followed by a slash and digits; after
        // pageDown the number after '@' must be non-zero.
        assertTrue(b.getCurrentPosition().matches("1_0#1@0/\\d+"));
        b.pageDown(false);
        TestUtil.idle();
        String saved = b.getCurrentPosition();
        assertTrue(saved, saved.matches("1_0#\\d@[1-9]\\d*/\\d+"));

        // A p-prefixed link with an #i anchor opens the page, and currentLocation holds the bare
        // page name.
        b.openPage("p3_2#i2");
        assertEquals("3_2", b.currentLocation);
        assertEquals("Overtaking", b.getTitle());
        back(controller.get());
        // Back restores the exact position string saved before leaving, scroll offset included.
        assertEquals(saved, b.getCurrentPosition());

        b.openPage("p1_0#i2");
        TestUtil.idle();
        // The #i2 anchor makes row 2 the first visible one.
        assertEquals(2, b.getFirstVisiblePosition());
        // A saved position string is itself accepted by openPage and reproduces the same position.
        b.openPage(saved);
        TestUtil.idle();
        assertEquals(saved, b.getCurrentPosition());

        // Recreation stands in for rotation; the new activity's browser must report the same
        // position.
        controller.recreate();
        TestUtil.idle();
        assertEquals(saved, browser(controller.get()).getCurrentPosition());
    }

    @Test
    public void aBrowserKeepingItsPlaceStillSavesItAfterRotation() {
        // Recreating first checks that the new instance still honours savestate, writing its
        // position to preferences on pause.
        ActivityController<ActivityBrowser> controller = start(page("1_0").putExtra("savestate", true));
        controller.recreate();
        TestUtil.idle();
        browser(controller.get()).openPage("3_2");
        controller.pause();
        String saved = controller.get().getSharedPreferences("app_pref", Context.MODE_PRIVATE).getString("lastBrowserPosition", null);
        assertTrue(saved, saved.startsWith("3_2#"));
    }

    @Test
    public void aPageOutsideTheContentsHasNoPreviousPageIsBookmarkedAndIsReturnedTo() {
        long item = addPageOutsideTheContents();
        ActivityBrowser a = start(page("8_0")).get();
        BrowserView b = browser(a);
        // Page 8_0 belongs to no section, so going to the previous section leaves the browser on
        // Annex.
        b.goPreviousSection();
        assertEquals("Annex", header(a));

        BrowserFragment fragment = (BrowserFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Selects the inserted item by its row id; the stored url is the page, '#', and the item
        // name 1.
        fragment.selectedId = (int) item;
        fragment.saveBookmark("");
        Cursor c = a.getContentResolver().query(RulesProvider.BookmarksColumns.contentUri, new String[] { "url" }, null, null, null);
        c.moveToFirst();
        assertEquals("8_0#1", c.getString(0));
        c.close();

        b.openPage("1_0");
        // Back from 1_0 must return to the page outside the contents.
        back(a);
        assertEquals("Annex", header(a));
    }

    @Test
    public void radialMenuBookmarksAndCopiesTheItemUnderTheFinger() {
        ActivityBrowser a = start(page("3_1")).get();
        BrowserView b = browser(a);
        BrowserFragment fragment = (BrowserFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The list's fourth child; the bookmark saved below shows it is item 3 of the page.
        View third = b.getChildAt(3);

        // Holding the finger down past the long-press delay opens the radial menu; Back closes
        // only the menu, and the matching up then ends the gesture.
        touch(a.findViewById(R.id.touch_layer), MotionEvent.ACTION_DOWN, 200, third.getTop() + 10);
        TestUtil.idle();
        assertTrue(fragment.controls.isMenuOpen());
        back(a);
        assertFalse(fragment.controls.isMenuOpen());
        assertFalse(a.isFinishing());
        touch(a.findViewById(R.id.touch_layer), MotionEvent.ACTION_UP, 200, third.getTop() + 10);

        // the menu's inner radius is 86 dp (px at mdpi): straight up is "bookmark", to the right "copy"
        int radius = 86;
        // Dragging straight up by the inner radius picks bookmark, which opens a dialog asking for
        // a comment.
        radial(a, third, 0, -radius);
        EditText comment = ShadowDialog.getLatestDialog().findViewById(R.id.bookmark_comment);
        comment.setText("mind the tram");
        ShadowDialog.getLatestDialog().findViewById(R.id.save_button).performClick();
        assertEquals(a.getString(R.string.bookmark_saved), ShadowToast.getTextOfLatestToast());
        Cursor c = a.getContentResolver().query(RulesProvider.BookmarksColumns.contentUri,
                new String[] { "url", "title", "comment", "sort" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("3_1#3", c.getString(0));
        assertEquals("Junctions", c.getString(1));
        assertEquals("mind the tram", c.getString(2));
        assertEquals(7 * 1000 + 2, c.getInt(3)); // 3_1 is page 7, the item's sort is 2
        c.close();

        // Dragging right by the same distance copies the item; the copied text is the item's
        // number 3 followed by its rule text.
        radial(a, third, radius, 0);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("3 A tram has priority over trackless vehicles at a junction of equal roads.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchInPageCountsWrapsSurvivesRotationAndClosesOnBack() {
        // The query extra starts in-page search, and the label shows the current match over the
        // total.
        ActivityController<ActivityBrowser> controller = start(page("1_1").putExtra("query", "driver"));
        ActivityBrowser a = controller.get();
        TextView label = a.findViewById(R.id.navigator_label);
        assertTrue(label.isShown());
        assertEquals("1 / 3", label.getText().toString());
        assertEquals(3, highlights(browser(a)));
        View next = a.findViewById(R.id.navigator_next);
        next.performClick();
        assertEquals("2 / 3", label.getText().toString());
        next.performClick();
        // Two more steps from 2 / 3 wrap past the last match back to the first.
        next.performClick();
        assertEquals("1 / 3", label.getText().toString());

        // After recreation the navigator keeps its match index and the same page stays open.
        controller.recreate();
        TestUtil.idle();
        a = controller.get();
        label = a.findViewById(R.id.navigator_label);
        assertEquals("1 / 3", label.getText().toString());
        assertEquals("Duties of drivers", header(a));

        // The first Back ends the search, hiding the label, clearing highlights and the query, and
        // leaves the activity open.
        back(a);
        assertFalse(a.isFinishing());
        assertFalse(label.isShown());
        assertEquals(0, highlights(browser(a)));
        BrowserFragment fragment = (BrowserFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertNull(fragment.navigator.getQuery());
    }

    @Test
    @Config(qualifiers = "sw411dp-w891dp-h411dp-normal-land")
    public void searchInPageStartsAtTheMatchInTheTopRow() {
        ActivityController<ActivityBrowser> controller = start(page("1_0").putExtra("query", "vehicle"));
        BrowserView b = browser(controller.get());
        assertEquals("1 / 3", ((TextView) controller.get().findViewById(R.id.navigator_label)).getText().toString());
        // The first match of vehicle is not in the first row, so the search scrolls to it;
        // recreation must keep that top row.
        int top = b.getFirstVisiblePosition();
        assertTrue(top > 0);

        controller.recreate();
        TestUtil.idle();
        assertEquals("1 / 3", ((TextView) controller.get().findViewById(R.id.navigator_label)).getText().toString());
        assertEquals(top, browser(controller.get()).getFirstVisiblePosition());
    }

    @Test
    public void linksOpenTheArticleDialogOrThePage() {
        // An extra green-phase block without an "N)" prefix, ahead of a prefixed one.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("items.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        ContentValues row = new ContentValues();
        row.put("parent", "6_1_1");
        row.put("sort", 3);
        row.put("name", "4");
        row.put("title", "Blue");
        // The test expects the article dialog to show Plain block, which has no N) prefix, and the
        // block after 1) without its prefix.
        row.put("text", "Extra lamp//Plain block;1)After the plain block");
        db.insert("items_en", null, row);
        db.close();

        ActivityBrowser a = start(page("0_1")).get();
        BrowserView b = browser(a);
        TextView links = rows(b).get(1);
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), ClickableSpan.class);
        // The contents page's second row holds three links: the middle one opens an article
        // dialog, and the first and third change the page.
        assertEquals(3, spans.length);

        spans[1].onClick(links);
        TestUtil.idle();
        DialogFragment article = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        ViewGroup container = article.getView().findViewById(R.id.container);
        List<String> blocks = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof RuleItemView)
                blocks.add(((TextView) container.getChildAt(i)).getText().toString());
        assertTrue(((TextView) container.getChildAt(0)).getText().toString().startsWith("1. Signal phases"));
        // Thirteen rule blocks, the added record's prefixed part last; the header stays How to use
        // because the dialog does not change the page.
        assertEquals(13, blocks.size());
        assertTrue(blocks.contains("Do not block the box"));
        assertTrue(blocks.contains("Plain block"));
        assertEquals("After the plain block", blocks.get(12));
        assertEquals("How to use", header(a));
        article.dismiss();
        TestUtil.idle();

        spans[0].onClick(links);
        TestUtil.idle();
        assertEquals("Junctions", header(a));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
        back(a);
        // The row is looked up again after navigating back, rather than reusing the earlier
        // TextView.
        spans[2].onClick(rows(b).get(1));
        TestUtil.idle();
        assertEquals("Moving off", header(a));
    }

    @Test
    public void aMissingArticleClosesOnlyTheDialog() {
        ActivityBrowser a = start(page("6_1")).get();
        // Page 6_1 is expected to have no article 9, so the dialog closes on its own and the
        // activity stays open.
        browser(a).showDialog("6_1", "9");
        TestUtil.idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void ruleLinksFromOutsideOpenTheirTarget() {
        // An external link's p prefix and #i anchor map to the location 5_0#1.2.
        ActivityBrowser a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("rules://p5_0#i1.2"))).get();
        assertEquals("5_0#1.2", browser(a).currentLocation);
        assertEquals("Warning signs", header(a));
        // With a leading number and two links, the test expects 1 to open 3_2 and -3 to open 3_1.
        a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("rules://1;p3_1;p3_2"))).get();
        assertEquals("3_2", browser(a).currentLocation);
        a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("rules://-3;p3_1;p3_2"))).get();
        assertEquals("3_1", browser(a).currentLocation);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletARuleLinkGoesToTheTabletScreen() {
        ActivityBrowser a = Robolectric.buildActivity(ActivityBrowser.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("rules://p3_1#i2"))).setup().get();
        // On a tablet this activity finishes at once and hands the link on to the tablet screen in
        // the pddby extra, rewritten as 3_1#2.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityTablet.class.getName(), next.getComponent().getClassName());
        assertEquals("3_1#2", next.getStringExtra("pddby"));
    }
}
