package by.dratalix.rules.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import app.ui.HtmlRenderer;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;

/**
 * One row per item of the page: the title column bound to R.id.title, the HTML text rendered into
 * R.id.text, with the theme of the BrowserView and the search highlights.
 */
class BrowserAdapter extends SimpleCursorAdapter {

    final BrowserView browser;
    final HtmlRenderer renderer;

    BrowserAdapter(BrowserView browserView, Context context, Cursor cursor, String[] from, int[] to) {
        super(context, R.layout.browser_item, cursor, from, to, 0);
        browser = browserView;
        renderer = new HtmlRenderer() {
            @Override
            public void onLinkClick(View v, String url) {
                openLink(url);
            }

            @Override
            public Drawable loadImage(String source) {
                Drawable drawable = RulesApplication.loadDrawable(source);
                // The same scale as the sign preview: 0.6 at text size 14.
                float scale = 0.6f * browser.textSize / 14f;
                if (drawable != null)
                    drawable.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth() * scale), Math.round(drawable.getIntrinsicHeight() * scale));
                return drawable;
            }
        };
        renderer.linkColor = browser.linkColor;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ItemHolder holder = (ItemHolder) view.getTag();
        if (null == holder) {
            holder = new ItemHolder(this, view);
            view.setTag(holder);
        }
        holder.key = cursor.getPosition();
        holder.title = cursor.getString(5);
        holder.text = cursor.getString(7);

        // Rows laid out after a search get their highlights here.
        SearchState state = browser.searchState;
        if (state.found && state.matches.contains(holder.key))
            holder.setHighlight(2, state.query);
        else
            holder.setHighlight(1, null);
    }

    /**
     * Links look like "p12#i3" or "12#3". An item with sub-items opens as an article dialog,
     * anything else opens its page.
     */
    void openLink(String url) {
        String link = url.replaceAll("^p", "").replace("#i", "#");

        String[] parts = link.split("#");
        if (parts.length > 1) {
            Cursor cr = browser.context.getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                    new String[] { "_id" }, "parent=?", new String[] { parts[0] + "_" + parts[1] }, null);
            int count = (null == cr) ? 0 : cr.getCount();
            if (null != cr) cr.close();
            if (count > 0) {
                browser.showDialog(parts[0], parts[1]);
                return;
            }
        }
        browser.openPage(link);
    }
}
