package app.browser;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import by.dratalix.rules.R;

/**
 * The terms, one row per entry of term_urls and in its order.
 */
public class TermsFragment extends ListFragment {
    private AdapterView.OnItemClickListener itemClickListener;

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * The list is flat, so there is no inner level for Back to leave.
     */
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.term_titles)));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(l, v, position, id);
        }
    }
}
