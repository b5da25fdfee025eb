/*
 * Searches the rules content provider for a query taken from the fragment's arguments and lists
 * the matching items. handleArguments stores the query, saves it as a recent suggestion and posts
 * startSearch to the main thread. startSearch hides both result views, shows a progress dialog and
 * runs search on a new thread, then runs updateResults on the UI thread. search fills the shared
 * _results list and resultCount, which ResultAdapter, the row click listener and updateResults
 * then read. Each result carries a title, an HTML snippet and a target string that goes to the
 * rule-selection listener when a row is tapped, or on a tablet for the first result.
 */
package app.browser;

import android.app.Activity;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import R.ProgressHelper;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment {
    /**
     * One list row. target is the item name, with "#anchor" appended for nested items, and is what
     * the listener receives; snippet may contain <b> markup, which ResultAdapter renders.
     */
    private static class SearchResult {
        public String target;
        public String title;
        public String snippet;
    }

    /**
     * Runs a two-step job: doInBackground on a new thread, then onPostExecute on the activity's UI
     * thread once the first step has returned. Each execute call starts a separate thread.
     */
    public abstract static class BackgroundTask {
        /**
         * Only used for runOnUiThread; the task keeps this reference until its thread finishes.
         */
        private Activity _activity;

        public BackgroundTask(Activity activity) {
            _activity = activity;
        }

        public abstract void doInBackground();

        public abstract void onPostExecute();

        // Public interface start execution
        public void execute() {
            runInBackground();
        }

        // Runs doInBackground() on a new thread, then onPostExecute() on the UI thread
        private void runInBackground() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    doInBackground();
                    // Posted only after doInBackground returns normally; if it throws, the thread
                    // ends and onPostExecute never runs.
                    _activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Hands the _results list object itself to ArrayAdapter, so the adapter sees the list as it
     * stood when it was built; updateResults builds a new adapter after each search.
     */
    private class ResultAdapter extends ArrayAdapter<SearchResult> {
        private int layoutId;

        ResultAdapter(android.content.Context context, int resId) {
            super(context, resId, _results);
            layoutId = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused as is; a new one is inflated against parent without
            // attaching, so it gets the list's layout params.
            if (convertView == null) {
                view = getActivity().getLayoutInflater().inflate(layoutId, parent, false);
            }
            else {
                view = convertView;
            }
            TextView heading = view.findViewById(R.id.itemTitle);
            // A position past the end of _results gives a blank heading instead of an exception.
            heading.setText(position < _results.size() ? _results.get(position).title : null);
            TextView snippet = view.findViewById(R.id.itemText);
            String text = position < _results.size() ? _results.get(position).snippet : null;
            // Rows with an empty snippet, such as top-level items where search sets it to "", hide
            // the text view so only the title shows.
            if (text != null && !text.isEmpty()) {
                snippet.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
                snippet.setVisibility(View.VISIBLE);
            }
            else {
                snippet.setVisibility(View.GONE);
            }
            return view;
        }
    }
    private RulesApplication.OnRuleSelectedListener _listener;

    /**
     * First set to the raw cursor count, then reset to the number of kept rows; updateResults uses
     * it to choose between the list and the noResults view.
     */
    private int resultCount;

    private String _query;

    /**
     * Replaced by a new list on each search that gets past the empty-cursor check; read on the UI
     * thread by the adapter and the click listener.
     */
    private ArrayList<SearchResult> _results;
    /**
     * Runs on the background thread. Returns false and leaves _results unchanged when there is no
     * activity, when the query length falls outside 1 to 128, or when the cursor is null or empty.
     * params[0] must not be null.
     */
    private Boolean search(String... params) {
        Context context = getActivity();
        if (context == null) {
            return false;
        }
        // Counted in UTF-16 chars; also used below as the width of the bolded match.
        int length = params[0].length();
        if (length < 1 || length > 128) {
            return false;
        }
        // The query is matched in four spellings: all lower case, first letter upper with the rest
        // lower, all upper with & and + written as &amp; and &plus;, and all upper. For "a+b"
        // these are "a+b", "A+b", "A&plus;B" and "A+B".
        String upperCase = params[0].toUpperCase();
        String lowerCase = params[0].toLowerCase();
        // For a one-letter query substring(1, 1) is "", so "a" gives just "A".
        String capitalizedFirst = upperCase.charAt(0) + lowerCase.substring(1, length);
        String ampValue = upperCase.replaceAll("&", "&amp;").replaceAll("\\+", "&plus;");
        // Quotes are doubled so the search text cannot break out of the SQL string literals
        String lowerCaseSql = lowerCase.replace("'", "''");
        String capitalizedFirstSql = capitalizedFirst.replace("'", "''");
        String ampValueSql = ampValue.replace("'", "''");
        String upperCaseSql = upperCase.replace("'", "''");
        // In LIKE, "_" matches one character, so this drops rows whose parent starts with "7"
        // followed by at least one more character. Each of the four spellings is then tried
        // against both the title and the text.
        String whereClause = "parent not like '7_%' AND (" +
                "title like '%" + lowerCaseSql + "%' OR text like '%" + lowerCaseSql + "%' OR " +
                "title like '%" + capitalizedFirstSql + "%' OR text like '%" + capitalizedFirstSql + "%' OR " +
                "title like '%" + ampValueSql + "%' OR text like '%" + ampValueSql + "%' OR " +
                "title like '%" + upperCaseSql + "%' OR text like '%" + upperCaseSql + "%')";
        Cursor cursor = null;
        try {
            // Columns are read by index below: 1 parent, 2 name, 3 title, 4 text; rows come back
            // ordered by _id.
            cursor = context.getContentResolver().query(RulesProvider.ItemsColumns.contentUri, new String[] {
                    "_id",
                    "parent",
                    "name",
                    "title",
                    "text"
            }, whereClause, null, "_id");
            if (cursor == null) {
                return false;
            }
            resultCount = cursor.getCount();
            if (resultCount < 1) {
                return false;
            }
            _results = new ArrayList<>();
            Cursor secondCursor = null;
            // Rows skipped by continue below are not added, which is why resultCount is recomputed
            // after the loop.
            for (int i = 0; i < resultCount; i++) {
                cursor.moveToPosition(i);
                String parent = cursor.getString(1);
                String name = cursor.getString(2);
                // Tags become spaces and known entities become characters. &amp; is decoded after
                // &lt; and &gt;, so "&amp;lt;" does not turn into "<". Leftover named entities
                // become spaces, and runs of whitespace collapse to one.
                String heading = cursor.getString(3).replaceAll("<.*?>"," ").replaceAll("&nbsp;"," ");
                heading = heading
                        .replaceAll("&ndash;|&mdash;|&#8209;", "\u2013")
                        .replaceAll("&laquo;|&raquo;", "\"")
                        .replaceAll("&lt;", "<")
                        .replaceAll("&gt;", ">")
                        .replaceAll("&#8470;", "\u2116")
                        .replaceAll("&amp;", "&")
                        .replaceAll("&plus;", "+")
                        .replaceAll("&bdquo;|&ldquo;", "\"")
                        .replaceAll("&[a-zA-Z]+;", " ").
                        replaceAll("\\s{2,}", " ").
                        trim();

                // Whitespace before . : ; and , is also dropped, so "<b>x</b>." becomes " x ." and
                // then " x.".
                String text = cursor.getString(4).replaceAll("<.*?>"," ").replaceAll("\\s*([.:;,])","$1").replaceAll("&nbsp;"," ");
                text = text
                        .replaceAll("&ndash;|&mdash;|&#8209;", "\u2013")
                        .replaceAll("&laquo;|&raquo;", "\"")
                        .replaceAll("&lt;", "<")
                        .replaceAll("&gt;", ">")
                        .replaceAll("&#8470;", "\u2116")
                        .replaceAll("&amp;", "&")
                        .replaceAll("&plus;", "+")
                        .replaceAll("&bdquo;|&ldquo;", "\"")
                        .replaceAll("&[a-zA-Z]+;", " ").
                        replaceAll("\\s{2,}", " ").
                        trim();
                Boolean is3level = false;
                // A parent with three or more parts points at a nested item: parent "1_2_3"
                // becomes parent "1_2" and name "3" (parts past the third are dropped), and the
                // text is cut at its first "//".
                String[] parentParts = parent.split("_");
                if (parentParts.length > 2) {
                    parent = parentParts[0] + "_" + parentParts[1];
                    name = parentParts[2];
                    text = text.split("//")[0];
                    is3level = true;
                }
                int occurrenceIndex = -1;
                // When the heading holds the query, the snippet is only the first 50 chars plus
                // "..."; a text of exactly 50 chars also gets the "...".
                if (heading.indexOf(lowerCase) >= 0 || heading.indexOf(capitalizedFirst) >= 0 || heading.indexOf(upperCase) >= 0 || heading.indexOf(ampValue) >= 0) {
                    if (text.length() >= 50) {
                        text = text.substring(0, 50) + "...";
                    }
                }
                else if ((occurrenceIndex = text.indexOf(lowerCase)) >= 0 || (occurrenceIndex = text.indexOf(capitalizedFirst)) >= 0 || (occurrenceIndex = text.indexOf(upperCase)) >= 0 || (occurrenceIndex = text.indexOf(ampValue)) >= 0) {
                    // Shows up to 50 chars on each side of the match. Example: match at 80, length
                    // 3, text length 200 gives "..." + chars 30 to 80, then <b> + chars 80 to 83 +
                    // </b>, and since 133 < 200, chars 83 to 133 + "...". A match at 20 starts
                    // from char 0 with no leading "...".
                    int spanStart = occurrenceIndex - 50;
                    String textHtml = spanStart >= 0 ? "..." + text.substring(spanStart, occurrenceIndex) : text.substring(0, occurrenceIndex);
                    textHtml += "<b>" + text.substring(occurrenceIndex, occurrenceIndex + length) + "</b>";
                    spanStart = occurrenceIndex + 50;
                    if (spanStart + length < text.length()) {
                        textHtml += text.substring(occurrenceIndex + length, spanStart + length) + "...";
                    }
                    else {
                        textHtml += text.substring(occurrenceIndex + length);
                    }
                    text = textHtml;
                } else {
                    continue;
                }
                String title;
                String anchor = "";
                // Top-level item: it needs a name, and its row shows only the cleaned heading,
                // with the bare name as target.
                if (parent.isEmpty()) {
                    if (name.isEmpty()) {
                        continue;
                    }
                    title = heading;
                    text = "";
                }
                else {
                    if (is3level) {
                        try {
                            // Fetches the title of the item under parent with the name taken from
                            // the third part, and prefixes it in bold to the snippet. LIMIT 1
                            // rides on the sort-order argument, and only the first row is read
                            // anyway.
                            secondCursor = context.getContentResolver().query(RulesProvider.ItemsColumns.contentUri, new String[]{
                                            "_id",
                                            "title"
                                    },
                                    "parent='" + parent + "' AND " +
                                            "name='" + name + "'",
                                    null, "sort LIMIT 1");
                            if (secondCursor != null && secondCursor.getCount() > 0) {
                                secondCursor.moveToPosition(0);
                                String ruleName = secondCursor.getString(1);
                                text = "<b>" + ruleName + ".</b> " + text;
                            }
                        } finally {
                            if (secondCursor != null) {
                                secondCursor.close();
                            }
                        }
                    } else {
                        // Two-level items prefix their own name, e.g. "5. " followed by the
                        // snippet.
                        text = name + ". " + text;
                    }
                    String section = parent.replaceAll("^(\\d+_\\d+)_.*$", "$1");
                    try {
                        // The row title becomes the title of the item named by section; when there
                        // is no such item it falls back to the cleaned heading.
                        secondCursor = context.getContentResolver().query(RulesProvider.ItemsColumns.contentUri, new String[]{
                                        "_id",
                                        "title"
                                },
                                "name='" + section + "'",
                                null, "sort LIMIT 1");
                        title = heading;
                        if (secondCursor != null && secondCursor.getCount() > 0) {
                            secondCursor.moveToPosition(0);
                            title = secondCursor.getString(1);
                        }
                    } finally {
                        if (secondCursor != null) {
                            secondCursor.close();
                        }
                    }
                    // The target becomes "section#name", e.g. parent "1_2_3" yields "1_2#3".
                    anchor = name;
                    name = section;
                }
                SearchResult result = new SearchResult();
                result.title = title;
                result.target = name + (!anchor.isEmpty() ? "#" + anchor : "");
                result.snippet = text;
                _results.add(result);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only kept rows count; zero here makes updateResults show the noResults view.
        resultCount = _results.size();
        return true;
    }

    /**
     * Runs on the UI thread after a search. An exception while closing the progress dialog is
     * logged and reported, not rethrown, so the views still get updated.
     */
    private void updateResults() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        try {
            ProgressHelper.dismissDialog();
        }
        catch (Exception e) {
            Log.d("FragmentSearch", "Exception: ProgressHelper.dismissDialog() in finishSearch()");
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Error in finishSearch(): " + e.getMessage()));
        }
        ListView listView = rootView.findViewById(R.id.resultsList);
        listView.setVisibility(resultCount > 0 ? View.VISIBLE : View.GONE);
        View noResultsView = rootView.findViewById(R.id.noResults);
        noResultsView.setVisibility(resultCount > 0 ? View.GONE : View.VISIBLE);
        if (resultCount > 0) {
            listView.setAdapter(new ResultAdapter(context, R.layout.search_item));
            // On a tablet the first result is opened at once, with no tap needed.
            if (RulesApplication.isTablet() && _listener != null && !_results.isEmpty()) {
                _listener.onRuleSelected(_results.get(0).target);
            }
        }
    }

    /**
     * Both views are hidden first so old results or the empty notice do not show behind the
     * progress dialog.
     */
    private void startSearch() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        rootView.findViewById(R.id.noResults).setVisibility(View.GONE);
        rootView.findViewById(R.id.resultsList).setVisibility(View.GONE);
        ProgressHelper.showDialog(activity, getString(R.string.searching));
        // The anonymous task holds the fragment and reads _query when its thread runs, not when it
        // is created.
        new BackgroundTask(activity) {
            @Override
            public void doInBackground() {
                Log.d("FragmentSearch", "Start search in background...");
                search(_query);
            }

            @Override
            public void onPostExecute() {
                Log.d("FragmentSearch", "Finish search in background...");
                updateResults();
            }
        }.execute();
    }

    public String getQuery() {
        return _query;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        ListView listView = rootView.findViewById(R.id.resultsList);
        // The row position indexes _results directly, since the adapter was built over that list.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_listener != null) {
                    _listener.onRuleSelected(_results.get(position).target);
                }
            }
        });
        TextView rulesTitle = rootView.findViewById(R.id.rulesTitle);
        rulesTitle.setText(R.string.searchTitle);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Closes the progress dialog in case a search is still running when the fragment goes
        // away.
        ProgressHelper.dismissDialog();
        super.onDestroy();
    }

    @Override
    protected void handleArguments(Bundle args) {
        // A non-empty query is saved to recent search suggestions, then startSearch runs on the
        // main looper after a 50 ms delay instead of within this call. A null or empty query shows
        // the noResults view directly, which needs rootView to be inflated already.
        _query = args.getString("query");
        if (_query != null && !_query.isEmpty()) {
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                    "by.dratalix.rules.SearchSuggestionsProvider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            suggestions.saveRecentQuery(_query, null);

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startSearch();
                }
            }, 50);
        }
        else {
            rootView.findViewById(R.id.noResults).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.resultsList).setVisibility(View.GONE);
        }
    }
    /**
     * May be null; both the row click and the tablet auto-open check for null first.
     */
    public void setListener(RulesApplication.OnRuleSelectedListener listener) {
        _listener = listener;
    }
}
