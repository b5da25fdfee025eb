/*
 * Turns a semicolon-separated list of rule references from the fragment arguments into a tappable
 * list, reading titles and text through the rules content provider. handleArguments splits the
 * string, addEntry resolves each reference into a title, a short description and a link, and one
 * link is reported to the listener straight away. Taps on rows report the tapped row's link.
 * handleArguments uses the rootView inflated in onCreateView, so it needs to run after it.
 */
package app.browser;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;

import java.util.ArrayList;

public class RulesListFragment extends BaseFragment {
    /**
     * May be null; every call through it is guarded, so selections are simply not reported until
     * setListener is called.
     */
    private RulesApplication.OnRuleSelectedListener listener;

    /**
     * Parallel lists: index i of each describes the same row, and the adapter is backed by urls,
     * so its size sets the row count.
     */
    private ArrayList<String> titles;
    private ArrayList<String> descriptions;
    private ArrayList<String> urls;

    // Looks up an entry of the form "name[#item]" and adds its title, description and link to the lists
    private void addEntry(String entry) {
        // Without an attached activity the provider can't be queried, so the entry is dropped and
        // the lists stay unchanged.
        Context ctx = getActivity();
        String title, description, link;
        Cursor cursor = null;

        if (ctx == null) {
            return;
        }

        String[] arr = entry.split("#");
        if (arr.length < 1 || arr[0].length() < 2) {
            return;
        }

        // An item part that is empty or the literal "null" counts as absent, and the entry is then
        // treated as a top-level item in the else branch.
        if (arr.length > 1 && (! arr[1].isEmpty()) && ( ! "null".equals(arr[1]) ) ) {
            try {
                // The name filter is used only for items longer than two characters; otherwise the
                // first child of the parent by _id is taken, so "5_2#ab" takes the first child of
                // "5_2" while "5_2#abc" looks for the child named "abc".
                cursor = ctx.getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                        new String[]{"_id", "title", "text"},
                        "parent=?" +
                                (arr[1].length() > 2 ? " AND name=?" : ""),
                        arr[1].length() > 2 ? new String[]{arr[0], arr[1]} : new String[]{arr[0]},
                        "_id");
                if (null != cursor) {
                    if (cursor.getCount() < 1) {
                        // Returning here still closes the cursor in finally; the entry is skipped.
                        return;
                    }

                    cursor.moveToPosition(0);
                    title = cursor.getString(1).replaceAll("<.*?>", " ");
                    // Tags become spaces, then spaces before punctuation are removed: "a <i>x</i>,
                    // b" becomes "a  x , b" and then "a  x, b".
                    String text = cursor.getString(2).replaceAll("<.*?>", " ").replaceAll("\\s*([.:;,])", "$1");
                    // Descriptions are capped at 50 characters plus "...".
                    if (text.length() > 50) {
                        text = text.substring(0, 50) + "...";
                    }

                    description = text;
                } else {
                    description = title = "";
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            cursor = null;
            // A name with three or more parts, such as "3_4_7", is split into parent "3_4" and
            // item "7", and that item's title is prefixed in bold.
            String[] parts = arr[0].split("_");
            if (parts.length > 2) {
                arr[0] = parts[0] + "_" + parts[1];
                arr[1] = parts[2];
                description = description.split("//")[0];
                try {
                    cursor = ctx.getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                            new String[]{"_id", "title"},
                            "parent=? AND name=?", new String[]{arr[0], arr[1]},
                            "sort LIMIT 1");
                    if (null != cursor) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToPosition(0);
                            // The bold tags survive because the adapter renders descriptions as
                            // HTML.
                            description = "<b>" + cursor.getString(1) + ".</b> " + description;
                        }
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            } else {
                // Otherwise the item name leads the description, as in "7. text".
                description = arr[1] + ". " + description;
            }
            cursor = null;
            // Keep only the first two "_"-separated parts of the name
            arr[0] = arr[0].replaceAll("^(\\d+_\\d+)_.*$", "$1");
            try {
                cursor = ctx.getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                        new String[]{"_id", "title"},
                        "name=?", new String[]{arr[0]},
                        "sort LIMIT 1");
                // When the parent row is found, its title replaces the item title from the first
                // query.
                if (!(null == cursor || cursor.getCount() <= 0)) {
                    cursor.moveToPosition(0);
                    title = cursor.getString(1);
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            // The link is "parent#item", or just the parent name when the item is empty.
            link = arr[0] + (arr[1].isEmpty() ? "" : "#" + arr[1]);
        } else {
            try {
                // Top-level entries are rows with an empty parent; they get no description.
                cursor = ctx.getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                        new String[]{"_id", "title"},
                        "parent='' AND name=?", new String[]{arr[0]},
                        "sort LIMIT 1");
                if (null != cursor) {
                    if (cursor.getCount() < 1) {
                        return;
                    }

                    cursor.moveToPosition(0);
                    title = cursor.getString(1).replaceAll("<.*?>", " ");
                } else {
                    title = "";
                }
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            description = "";
            link = arr[0];
        }
        // All three lists grow together so indexes stay aligned.
        titles.add(title);
        urls.add(link);
        descriptions.add(description);
    }

    @Override
    protected void handleArguments(Bundle args) {
        String rules = args.getString("url");
        if (rules == null) {
            return;
        }
        titles = new ArrayList<>();
        descriptions = new ArrayList<>();
        urls = new ArrayList<>();
        // The first part is the index of the entry to select; the rest are entries.
        String[] arr = rules.split(";");

        if (arr.length > 1) {
            for (int i = 1; i < arr.length; i++) {
                if (! arr[i].isEmpty()) {
                    // A leading "p" is dropped and "#i" becomes "#", so "p5_2#i3" turns into
                    // "5_2#3".
                    arr[i] = arr[i].replaceAll("^p", "").replace("#i", "#");
                    addEntry(arr[i]);
                }
            }

            // Entries that addEntry skipped don't take a slot, so the index counts resolved
            // entries only.
            int size = urls.size();
            if (size > 0 && listener != null) {
                int id = 0;
                try {
                    id = Integer.parseInt(arr[0]);
                } catch (NumberFormatException e) {
                    // not a number, the first entry is used
                }

                // A negative index, or one past the last entry, falls back to the first one.
                if (id < 0 || id >= size) {
                    id = 0;
                }

                listener.onRuleSelected(urls.get(id));
            }
        } else {
            // With a single part the whole string is one entry, and the listener gets the raw
            // string, even if addEntry dropped it.
            addEntry(rules);
            if (listener != null) {
                listener.onRuleSelected(rules);
            }
        }
        ListView listView = rootView.findViewById(R.id.rules_list);
        // The adapter wraps the filled urls list, so it is attached only after all entries are
        // added.
        listView.setAdapter(new RuleItemAdapter(getActivity(), R.layout.rules_list_item));
        listView.setVisibility(View.VISIBLE);
    }

    public void setListener(RulesApplication.OnRuleSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_rules_list, container, false);
        ListView listView = rootView.findViewById(R.id.rules_list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long id) {
                if (listener != null) {
                    // The row position indexes urls directly because rows follow the list order.
                    listener.onRuleSelected(urls.get(i));
                }
            }
        });

        return rootView;
    }

    private class RuleItemAdapter extends ArrayAdapter {
        private final int layoutResId;

        RuleItemAdapter(Context context, int resource) {
            super(context, resource, urls);
            layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when no recycled one is passed.
            if (convertView == null && getActivity() != null) {
                convertView = getActivity().getLayoutInflater().inflate(layoutResId, parent, false);
            }

            TextView title = convertView.findViewById(R.id.rule_title);
            title.setText(titles.get(position));
            TextView description = convertView.findViewById(R.id.rule_description);
            String text = descriptions.get(position);
            // Empty descriptions are hidden with GONE, so top-level entries show just their title
            // without a blank line.
            if (! text.isEmpty()) {
                description.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
