/*
 * Lists bookmark rows from the content provider. onViewCreated builds a cursor adapter with no
 * cursor that draws each row's title and its item and comment text. onResume queries and hands the
 * adapter a new cursor, and onDestroyView lets it go. The adapter has to exist before onResume
 * uses it, and the fragment lifecycle runs onViewCreated first.
 */
package app.browser;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;

/**
 * Bookmarks saved in the browser, in the provider's order. A tap hands the row's url to the
 * listener.
 */
public class BookmarksFragment extends ListFragment {
    private RulesApplication.OnRuleSelectedListener listener;
    private CursorAdapter adapter;

    public void setListener(RulesApplication.OnRuleSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.bookmarks_empty));
        // The adapter starts with no cursor. Flag 0 registers no content observer, so rows added
        // later show only after the next onResume query.
        adapter = new CursorAdapter(requireContext(), null, 0) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(R.layout.bookmark_item, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                String item = cursor.getString(cursor.getColumnIndexOrThrow("item"));
                String comment = cursor.getString(cursor.getColumnIndexOrThrow("comment"));
                // A null comment becomes empty. With no item the text is the comment alone, and
                // otherwise item "3" and comment "note" give "3. note".
                if (comment == null) comment = "";
                ((TextView) view.findViewById(R.id.bookmark_title))
                        .setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                ((TextView) view.findViewById(R.id.bookmark_text))
                        .setText(item == null || item.isEmpty() ? comment : item + ". " + comment);
            }
        };
    }

    /**
     * Queried on every resume, so a bookmark saved meanwhile shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        Cursor cursor = requireContext().getContentResolver().query(RulesProvider.BookmarksColumns.contentUri,
                RulesProvider.BookmarksColumns.projection, null, null, null);
        // changeCursor closes the previous cursor, so repeated resumes do not leave old query
        // results open.
        adapter.changeCursor(cursor);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        // Closes the cursor while there is no view. A recreated view builds a new adapter, and
        // onResume queries again.
        adapter.changeCursor(null);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItem moves the adapter's cursor to the position and returns it, so the url read here
        // belongs to the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        if (listener != null && cursor != null) {
            listener.onRuleSelected(cursor.getString(cursor.getColumnIndexOrThrow("url")));
        }
    }
}
