package by.dratalix.rules.view;

import android.view.View;
import android.widget.AdapterView;

/**
 * Consumes the list's own long click: the radial menu owns the long press, so no context menu
 * or item click follows it.
 */
class LongClickListener implements AdapterView.OnItemLongClickListener {

    LongClickListener(BrowserView browser) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return true;
    }
}
