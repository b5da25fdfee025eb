/*
 * Robolectric test that starts the search activity on a phone-sized configuration with an empty
 * intent and finds its SearchFragment. It then checks that queries delivered later as new search
 * intents reach that same fragment, both while it is shown and after the activity has been stopped
 * and its state saved. After the state is saved, a fragment's arguments cannot normally be
 * replaced.
 */
package app.browser;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import by.dratalix.rules.R;
import by.dratalix.rules.activity.ActivitySearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw411dp-w411dp-h891dp-port")
public class BaseFragmentTest {
    /**
     * Builds the intent the platform sends for a typed search, with the text in
     * SearchManager.QUERY.
     */
    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    @Test
    public void newArgumentsReachAShownFragmentBeforeAndAfterItsStateWasSaved() {
        ActivityController<ActivitySearch> controller =
                Robolectric.buildActivity(ActivitySearch.class, new Intent()).setup();
        SearchFragment fragment = null;
        // Keeps the last SearchFragment found; if none exists, the next assertion fails with a
        // NullPointerException.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) fragment = (SearchFragment) f;
        }
        // created without a query: handleArguments ran and showed "no results"
        assertNull(fragment.getQuery());
        assertEquals(View.VISIBLE, fragment.rootView.findViewById(R.id.noResults).getVisibility());

        // ActivitySearch.onNewIntent hands the new query on through setArguments
        controller.newIntent(search("roundabout"));
        assertEquals("roundabout", fragment.getQuery());
        assertEquals("roundabout", fragment.getArguments().getString("query"));

        // Pause, stop and saveInstanceState together make isStateSaved true before the second
        // intent arrives.
        controller.pause().stop().saveInstanceState(new Bundle());
        assertTrue(fragment.isStateSaved());
        controller.newIntent(search("  give   way "));
        // The query arrives sanitized, with outer spaces trimmed and the inner run of spaces
        // collapsed to one.
        assertEquals("give way", fragment.getQuery());
    }
}
