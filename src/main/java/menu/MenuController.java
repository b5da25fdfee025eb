/*
 * An overlay popup menu built on a shared item list. setCallback fills the list once through
 * onCreateItems, and each open() lets the callback edit it through onUpdateItems before one row
 * per item is rebuilt. The rows sit inside an overlay that is inflated on first open and added to
 * the root. Tapping a row hides the overlay before the row's index is reported, and tapping
 * outside the list only hides it. close() and isOpen() work through the overlay's visibility
 * alone, so the same overlay view is reused across openings.
 */
package menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import by.dratalix.rules.R;

import java.util.ArrayList;

/**
 * Popup menu drawn as an overlay in the given root view. It takes no focus and consumes no keys:
 * the host closes it on Back and toggles it on the Menu key.
 */
public class MenuController {
    public interface Callback {
        void onCreateItems(ArrayList<Item> items);
        void onItemClick(int index);
        void onUpdateItems(ArrayList<Item> items);
    }

    public static class Item {
        public String title;
        public int iconResId;

        public Item(String title, int iconResId) {
            this.title = title;
            this.iconResId = iconResId;
        }
    }

    private final Activity activity;
    private final ViewGroup root;
    /**
     * Owned here but filled and edited in place by the callback; the index passed to onItemClick
     * is the item's position in this list at the last open().
     */
    private final ArrayList<Item> items = new ArrayList<>();
    private Callback callback;
    private View overlay;

    public MenuController(Activity activity, ViewGroup root) {
        this.activity = activity;
        this.root = root;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        // Cleared first so that calling setCallback a second time does not append a second copy of
        // the items.
        items.clear();
        callback.onCreateItems(items);
    }

    /**
     * Rows are rebuilt on every opening, after onUpdateItems, in the order the items were added.
     */
    public void open() {
        // Falls back to the root's context when no activity was given.
        LayoutInflater inflater = LayoutInflater.from(activity != null ? activity : root.getContext());
        if (overlay == null) {
            overlay = inflater.inflate(R.layout.popup_menu, root, false);
            // A tap outside the list closes the menu.
            overlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
            root.addView(overlay);
        }
        // The callback may still be unset if open() runs before setCallback; the rows then show
        // whatever the list holds, which is nothing on first use.
        if (callback != null) {
            callback.onUpdateItems(items);
        }
        ViewGroup list = overlay.findViewById(R.id.popup_items);
        // A clickable list consumes taps on its own empty area, so they do not fall through to the
        // overlay's close listener.
        list.setClickable(true);
        list.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            // Each row captures its own index when it is built, because rows are rebuilt on every
            // opening.
            final int index = i;
            View row = inflater.inflate(R.layout.popup_menu_item, list, false);
            ((ImageView) row.findViewById(R.id.popup_icon)).setImageResource(items.get(i).iconResId);
            ((TextView) row.findViewById(R.id.popup_title)).setText(items.get(i).title);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                    if (callback != null) {
                        callback.onItemClick(index);
                    }
                }
            });
            list.addView(row);
        }
        overlay.setVisibility(View.VISIBLE);
    }

    public void close() {
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
    }

    public boolean isOpen() {
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }
}
