/*
 * Robolectric tests for ActivitySearch, driven by ACTION_SEARCH Intents, at launch or through
 * newIntent. The search finishes off the main thread, so the helpers poll the main looper until
 * either the results list or the "No results" view becomes visible. The tests then render each row
 * as text, with bold spans marked, and query the suggestions provider directly. They cover
 * matching, snippets, opening a result, rule-number jumps, queries too short or too long to
 * search, and suggestions.
 */
package by.dratalix.rules.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.browser.SearchFragment;
import by.dratalix.rules.R;
import by.dratalix.rules.TestUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class SearchTest {
    /**
     * Builds the same kind of Intent the system sends for a search, carrying the query in
     * SearchManager.QUERY.
     */
    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /** Polls, bounded, until the condition holds; the search runs on its own thread and posts back. */
    static void await(BooleanSupplier done) throws InterruptedException {
        TestUtil.idle();
        // The loop is bounded at 1000 rounds of 5 ms, about five seconds, so a condition that
        // never holds fails the assertion instead of hanging the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            // Each round runs whatever the search thread has posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the search screen's outcome: the results list or "No results". */
    static ListView results(android.app.Activity activity) throws InterruptedException {
        TestUtil.idle();
        ListView list = activity.findViewById(R.id.resultsList);
        View none = activity.findViewById(R.id.noResults);
        await(() -> list.getVisibility() == View.VISIBLE || none.getVisibility() == View.VISIBLE);
        // Returns null when the outcome is "No results".
        return list.getVisibility() == View.VISIBLE ? list : null;
    }

    /** Each row as "title | snippet", bold spans marked with <b>. */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView builds a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            CharSequence text = ((TextView) row.findViewById(R.id.itemText)).getText();
            StringBuilder marked = new StringBuilder(text);
            Spanned spanned = (Spanned) text;
            StyleSpan[] spans = spanned.getSpans(0, text.length(), StyleSpan.class);
            // Spans are sorted by start, last first, so inserting tags near the end never shifts
            // the offsets of spans earlier in the text.
            Arrays.sort(spans, (a, b) -> spanned.getSpanStart(b) - spanned.getSpanStart(a));
            for (StyleSpan span : spans) {
                // Within one span, "</b>" goes in first. For a span covering 5..15, inserting at
                // 15 leaves offset 5 still valid for "<b>".
                marked.insert(spanned.getSpanEnd(span), "</b>").insert(spanned.getSpanStart(span), "<b>");
            }
            out.add(((TextView) row.findViewById(R.id.itemTitle)).getText() + " | " + marked);
        }
        return out;
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Keeps the title, the part before the first " | ".
        for (String row : rows(list)) out.add(row.substring(0, row.indexOf(" | ")));
        return out;
    }

    private static List<String> suggestions(ActivitySearch activity, String typed) {
        List<String> out = new ArrayList<>();
        // The typed text is the selection argument of the provider query. Each row's
        // SUGGEST_COLUMN_TEXT_1 is collected, and try-with-resources closes the cursor.
        try (Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://by.dratalix.rules.SearchSuggestionsProvider/search_suggest_query"),
                null, null, new String[]{typed}, null)) {
            while (cursor.moveToNext()) out.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return out;
    }

    @Test
    public void searchListsTheMatchesOpensOneAndKeepsTheQuery() throws Exception {
        // The spaces around the query are trimmed: the "query" extra checked below is plain
        // "roundabout".
        ActivityController<ActivitySearch> controller = Robolectric.buildActivity(ActivitySearch.class, search(" roundabout ")).setup();
        ActivitySearch activity = controller.get();
        ListView list = results(activity);
        List<String> found = rows(list);
        assertEquals(Arrays.asList("Duties of drivers", "Junctions", "Level crossings"), titles(list));
        // Matching ignores case, and the bold part keeps the casing found in the text.
        assertTrue(found.get(0), found.get(0).contains("<b>roundabout</b>"));
        assertTrue(found.get(1), found.get(1).contains("<b>Roundabout</b>"));
        assertTrue(found.get(2), found.get(2).contains("<b>ROUNDABOUT</b>"));

        // Opening the second result passes both its location and the trimmed query to the browser.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("3_1#1", browser.getStringExtra("url"));
        assertEquals("roundabout", browser.getStringExtra("query"));

        // newIntent reuses the same activity, and its list is replaced by the results of the new
        // query.
        controller.newIntent(search("zebra"));
        list = results(activity);
        assertEquals(Arrays.asList("Overtaking", "Stopping and parking", "Road markings"), titles(list));

        controller.newIntent(search("tachograph")); // only on page 7_0, which search leaves out
        assertNull(results(activity));

        // An all-capitals query returns the same pages as the lowercase one.
        controller.newIntent(search("ROUNDABOUT"));
        list = results(activity);
        assertEquals(Arrays.asList("Duties of drivers", "Junctions", "Level crossings"), titles(list));

        // Suggestions are polled rather than read once. Queries run earlier in this test are
        // offered for their prefixes, while "lane", never searched, gives none.
        await(() -> suggestions(activity, "zeb").equals(Collections.singletonList("zebra"))
                && suggestions(activity, "round").contains("roundabout"));
        assertEquals(Collections.emptyList(), suggestions(activity, "lane"));
    }

    @Test
    public void snippetShowsFiftyCharactersEachSideOfTheBoldMatch() throws Exception {
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class, search("Roundabout")).setup().get();
        // Each snippet keeps at most 50 characters on each side of the match, and "..." marks
        // where the text was cut.
        assertEquals(Arrays.asList(
                "Duties of drivers | 3. At a <b>roundabout</b> the driver keeps to the right and signals before ...",
                "Junctions | 1. ...wn early and look both ways before the stop line. <b>Roundabout</b> traffic already circling has priority over cars t...",
                "Level crossings | 3. A plate reading <b>ROUNDABOUT</b> AHEAD may stand close to a level crossing; obey b..."),
                rows(results(activity)));
    }

    @Test
    public void ruleNumberJumpsAndShortOrLongQueriesFindNothing() throws Exception {
        // A rule number does not list results: the activity finishes at once and opens the browser
        // at that rule. Its results list is never shown.
        ActivitySearch jump = Robolectric.buildActivity(ActivitySearch.class, search("3.2")).setup().get();
        assertTrue(jump.isFinishing());
        Intent browser = shadowOf(jump).getNextStartedActivity();
        assertEquals(ActivityBrowser.class.getName(), browser.getComponent().getClassName());
        assertEquals("p3_1#i2", browser.getStringExtra("url"));
        assertNull(jump.findViewById(R.id.resultsList));

        // 129 characters count as too long to search.
        char[] longQuery = new char[129];
        Arrays.fill(longQuery, 'r');
        // A one-letter query, an empty query and an over-long query each keep the activity open,
        // show "No results", and leave the fragment's query empty.
        for (String query : new String[]{"a", "", new String(longQuery)}) {
            ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class, search(query)).setup().get();
            assertFalse(activity.isFinishing());
            assertNull(results(activity));
            assertTrue(TestUtil.texts(activity).contains("No results"));
            SearchFragment fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals("", fragment.getQuery());
        }
    }
}
