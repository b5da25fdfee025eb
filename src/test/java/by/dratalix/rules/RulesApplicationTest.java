/*
 * Tests the application class against the shipped rules database and its static helpers. A fresh
 * install must already have the items database and serve its rows through the content provider. An
 * older installed copy must be replaced when the application is attached again. Tablet mode must
 * follow the smallest screen width alone. sanitizeQuery, countOccurrences and formatText must cope
 * with whitespace, entities, markup and null. A typed search must reach the search fragment
 * already sanitized.
 */
package by.dratalix.rules;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import app.browser.SearchFragment;
import by.dratalix.rules.activity.ActivitySearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class RulesApplicationTest {
    /**
     * Counts the provider's item rows whose parent is the given page; try-with-resources closes
     * the cursor.
     */
    private static int countItems(String page) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                RulesProvider.ItemsColumns.contentUri, null, "parent=?", new String[]{page}, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void freshInstallServesTheShippedItems() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getDatabasePath("items.db").exists());
        assertEquals(3, countItems("0_1"));
        try (Cursor cursor = context.getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                new String[]{"title"}, "parent='' AND name=?", new String[]{"3_1"}, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Junctions", cursor.getString(0));
        }
    }

    @Test
    public void staleInstalledCopyIsReplacedOnStart() {
        Context context = RuntimeEnvironment.getApplication();
        File target = context.getDatabasePath("items.db");
        // Swaps in a minimal items_en table holding one row under 0_1 and marked as schema version
        // 58.
        SQLiteDatabase.deleteDatabase(target);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(target, null);
        old.execSQL("CREATE TABLE items_en (_id INTEGER PRIMARY KEY, parent TEXT, sort INT, name TEXT,"
                + " tabs TEXT, title TEXT, images TEXT, text TEXT)");
        old.execSQL("INSERT INTO items_en (parent, sort, name, title, text) VALUES ('0_1', 0, '1', '1', 'old')");
        old.setVersion(58);
        old.close();
        // what the platform does at the next process start, before the providers open
        new RulesApplication().attachBaseContext(((RulesApplication) context).getBaseContext());
        // Three rows under 0_1 again, instead of one, shows that the shipped database replaced the
        // stale file.
        assertEquals(3, countItems("0_1"));
    }

    @Test
    public void tabletIsDecidedBySmallestWidth() {
        // The default sw411dp is a phone. Landscape at sw411dp with width 891 is still a phone,
        // because only the smallest width counts. sw600dp is a tablet.
        assertFalse(RulesApplication.isTablet());
        RuntimeEnvironment.setQualifiers("sw411dp-w891dp-h411dp-land");
        assertFalse(RulesApplication.isTablet());
        RuntimeEnvironment.setQualifiers("sw600dp-w600dp-h960dp-port");
        assertTrue(RulesApplication.isTablet());
    }

    @Test
    public void textHelpersOnEdgeCases() {
        assertEquals("speed limit", RulesApplication.sanitizeQuery("  speed \t  limit\n"));
        assertEquals("5.1-2", RulesApplication.sanitizeQuery(" 5.1-2 "));
        assertEquals("", RulesApplication.sanitizeQuery(null));

        // Matches are counted without overlap: "aa" occurs in "aaaa" at 0 and 2, giving 2 rather
        // than 3. An empty needle and a null text both give 0.
        assertEquals(2, RulesApplication.countOccurrences("aaaa", "aa"));
        assertEquals(0, RulesApplication.countOccurrences("text", ""));
        assertEquals(0, RulesApplication.countOccurrences(null, "x"));

        // Tags are stripped and &nbsp; becomes a plain space. &ndash; gives the en dash, &copy; is
        // dropped, the guillemets become straight quotes, and the double space collapses.
        assertEquals("3. Speed limit \u2013 50 & more < \"here\" +",
                RulesApplication.formatText("3. <b>Speed</b>&nbsp;limit &ndash; 50 &amp; more&copy;"
                        + " &lt; &laquo;here&raquo;  &plus;"));
        // The line break and the trailing space vanish, leaving one line with single spaces.
        assertEquals("12.1 Junctions", RulesApplication.formatText("12.1 <br/><i>Junctions</i> "));
        assertEquals("", RulesApplication.formatText(null));
        // Link text is kept while its tags go, and the space before each punctuation mark is
        // removed.
        assertEquals("see the junction, or the page.",
                RulesApplication.formatText("see the <a href=\"p3_1\">junction</a> , or the <a>page</a> ."));
    }

    @Test
    public void typedSearchReachesTheSearchSanitized() {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "  speed   limit ");
        ActivitySearch activity = Robolectric.buildActivity(ActivitySearch.class, intent).setup().get();
        SearchFragment search = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) search = (SearchFragment) f;
        }
        assertEquals("speed limit", search.getQuery());
    }
}
