/*
 * Shows the sign_labels string array as a plain list and passes each tap, with its position, to a
 * listener set from outside. With no listener a tap does nothing.
 */
package app.browser;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import by.dratalix.rules.R;

/**
 * The sign groups; the row position runs parallel to the signCodes and sign_rule_indexes arrays.
 */
public class SignsFragment extends ListFragment {
    private AdapterView.OnItemClickListener itemClickListener;

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The rows follow the array order, so position i always means entry i of sign_labels.
        setListAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.sign_labels)));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(l, v, position, id);
        }
    }
}
