/*
 * Shows a directory of contacts and links, read from a text asset for the current language, as an
 * expandable list. onCreateView loads each asset line into items, and the inner adapter parses
 * those lines each time it needs them. The first |-separated field is a group title, or - for a
 * divider row; the second is a summary or the divider text; each later field is a child written as
 * scheme:value. Tapping a child goes through childClick, which turns that scheme:value into a tel,
 * web, mail or geo URI and opens it with ACTION_VIEW.
 */
package app.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import R.ContextHelper;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class InfoFragment extends BaseFragment {
    /**
     * Holds one raw asset line per group, in file order. Both the adapter and childClick index it
     * by group position and cast each entry to String.
     */
    private ArrayList items;

    @Override
    protected void handleArguments(Bundle args) {

    }

    public boolean childClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Child positions map to fields from index 2 onward, as in getChild. The field is split at
        // the first colon only, so a value that contains colons stays whole.
        String[] data = ((String) items.get(groupPosition)).split("\\|")[childPosition + 2].split(":", 2);
        String uri = "";

        if (data[0].equals("static") || data[0].equals("mts") ||
            data[0].equals("velcom") || data[0].equals("life") || data[0].equals("diallog")) {
            // All the phone-style schemes dial. Everything except + and digits is removed, so "+1
            // (234) 56-78" becomes tel:+12345678.
            uri = "tel:" + data[1].replaceAll("[^+0-9]", "");
        }
        else if (data[0].equals("http") || data[0].equals("https")) {
            // Joining the scheme back to the rest restores the original text, for example http
            // followed by //host.
            uri = data[0] + ":" + data[1];
        }
        else if (data[0].equals("mailto")) {
            uri = data[0] + ":" + data[1];
        }
        else if (data[0].equals("address")) {
            // The address text is URL-encoded into a geo query so that a maps app can search for
            // it.
            uri = "geo:0,0?q=" + Uri.encode(data[1]);
        }

        // Unknown schemes leave uri empty and open nothing, but the click still returns true and
        // counts as handled.
        if (!uri.isEmpty()) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            } catch (ActivityNotFoundException an) {
                // When no app can handle the URI, the error is only recorded and the user sees
                // nothing.
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException("ActivityNotFoundException " +
                    "in childClick(): " + an.getMessage()));
            }
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);

        ExpandableListView lvMain = rootView.findViewById(R.id.container);
        items = new ArrayList();

        try {
            BufferedReader reader = null;
            if (getActivity() != null) {
                // The asset name is built from the language code, with one file per language. With
                // no activity, reader stays null and the list is empty.
                reader = new BufferedReader(new InputStreamReader(getActivity()
                    .getResources().getAssets().open("info/info_" + ContextHelper
                        .getLanguageCode(RulesApplication.getInstance()) + ".txt")));
            }
            String line;
            if (reader != null) {
                while ((line = reader.readLine()) != null) {
                    items.add(line);
                }
                reader.close();
            }
        }
        catch (IOException ie) {
            // A missing or unreadable asset is recorded, and the list shows whatever lines were
            // read before the failure.
            FirebaseCrashlytics.getInstance().recordException(new RuntimeException("IOException in onCreateView(): " + ie.getMessage()));
        }

        InfoListAdapter adapter = new InfoListAdapter();
        lvMain.setAdapter(adapter);

        lvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return childClick(parent, v, groupPosition, childPosition, id);
            }
        });

        TextView textView = rootView.findViewById(R.id.header);
        textView.setText(R.string.info_title);

        return rootView;
    }

    /**
     * Reads every value straight from items on each call and caches nothing, so rows always match
     * the loaded lines.
     */
    public class InfoListAdapter extends BaseExpandableListAdapter {
        private Spanned getSpannedText(@Nullable String data) {
            return HtmlCompat.fromHtml(data, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            String[] data = ((String) items.get(groupPosition)).split("\\|");
            // Children start at field 2, after the title and the summary.
            return data[childPosition + 2];
        }

        @Override
        public String getGroup(int groupPosition) {
            return (String) items.get(groupPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null && getActivity() != null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.info_child_item, parent, false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT
                ));
            }
            String[] data = getChild(groupPosition, childPosition).split(":", 2);

            if (convertView != null) {
                TextView summary = convertView.findViewById(R.id.summary);
                // Only the part after the scheme is shown, with a leading // removed, so web links
                // display without the slashes.
                summary.setText(data[1].replaceAll("^//", ""));
            }

            /* Определение иконки на основе протокола */
            int icon = R.drawable.ic_phone;
            // Picks the icon from the same schemes childClick handles. Any scheme not matched
            // keeps the phone icon.
            if (data[0].equals("static")) {
                icon = R.drawable.ic_phone;
            }
            else if (data[0].equals("mts")) {
                icon = R.drawable.ic_mts;
            }
            else if (data[0].equals("velcom")) {
                icon = R.drawable.ic_velcom;
            }
            else if (data[0].equals("life")) {
                icon = R.drawable.ic_life;
            }
            else if (data[0].equals("diallog")) {
                icon = R.drawable.ic_diallog;
            }
            else if (data[0].equals("http") || data[0].equals("https")) {
                icon = R.drawable.ic_web;
            }
            else if (data[0].equals("mailto")) {
                icon = R.drawable.ic_mail;
            }
            else if (data[0].equals("address")) {
                icon = R.drawable.ic_address;
            }
            if (convertView != null) {
                ImageView iconView = convertView.findViewById(R.id.icon);
                iconView.setImageResource(icon);
            }

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            /* Определение количества дочерних элементов */
            String[] data = ((String) items.get(groupPosition)).split("\\|");
            // Divider lines have no children. For other lines every field after the first two is a
            // child, so "Title|Summary|static:1|mailto:a" has 2 children.
            if (data[0].equals("-")) return 0;
            return data.length - 2;
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (getActivity() == null) return null;

            String[] data = getGroup(groupPosition).split("\\|");

            // The view id marks the row kind: 500 plus position for dividers and 100 plus position
            // for groups. A recycled view of the other kind is therefore thrown away and
            // re-inflated instead of reused.
            if (data[0].equals("-")) {
                /* Проверка вывода заголовка группы или разделителя */
                if (convertView == null || convertView.getId() < 500) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.info_divider_item, parent, false);
                    convertView.setId(500 + groupPosition);
                }
            }
            else if (convertView == null || convertView.getId() >= 500) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.info_group_item, parent, false);
                convertView.setId(100 + groupPosition);
            }

            // The branch follows the id set above. The root of the divider layout is itself the
            // TextView, so it is cast directly.
            if (convertView.getId() >= 500) {
                ((TextView) convertView).setText(getSpannedText(data[1]));
            }
            else {
                TextView title = convertView.findViewById(R.id.title);
                title.setText(getSpannedText(data[0]));

                TextView summary = convertView.findViewById(R.id.summary);
                // An empty second field hides the summary so that the title stands alone.
                if (!data[1].isEmpty()) {
                    summary.setVisibility(View.VISIBLE);
                    summary.setText(getSpannedText(data[1]));
                }
                else {
                    summary.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // The ids are the positions themselves, as returned by getGroupId and getChildId.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child click listener, and so childClick, to be
            // called.
            return true;
        }
    }
}
