package by.dratalix.rules.view;

import java.util.ArrayList;

/**
 * The in-page search of a BrowserView: the query, and one cursor row index per occurrence.
 */
class SearchState {

    String query = null;
    final ArrayList<Integer> matches = new ArrayList<Integer>();
    int currentMatch = -1;
    int matchCount = 0;
    boolean found = false;

    SearchState(BrowserView browser) {
    }

    void reset() {
        matches.clear();
        currentMatch = -1;
        matchCount = 0;
        found = false;
    }
}
