package by.dratalix.rules.view;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import by.dratalix.rules.R;

/**
 * Tag of a BrowserView row: its cursor position and what is needed to render it again with or
 * without search highlights.
 */
class ItemHolder {

    /**
     * Cursor position of the row, compared with BrowserView's search matches.
     */
    int key;
    String title;
    String text;

    private final BrowserAdapter adapter;
    private final TextView titleView;
    private final TextView textView;

    ItemHolder(BrowserAdapter adapter, View view) {
        this.adapter = adapter;
        BrowserView browser = adapter.browser;
        titleView = view.findViewById(R.id.title);
        textView = view.findViewById(R.id.text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        view.setBackgroundColor(browser.backgroundColor);
        if (browser.padding > 0)
            view.setPadding(browser.padding, browser.padding, browser.padding, browser.padding);
        Typeface typeface = Typeface.create(browser.fontFamily, Typeface.NORMAL);
        titleView.setTypeface(typeface);
        textView.setTypeface(typeface);
        titleView.setTextColor(browser.titleColor);
        textView.setTextColor(browser.textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, browser.textSize);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, browser.textSize);
    }

    /**
     * Mode 0 highlights every occurrence of the query, mode 2 also marks the current match, and
     * mode 1 renders the row without highlights. As BrowserView.search counts them, occurrences in
     * the text are marked only when the title has none.
     */
    void setHighlight(int mode, String query) {
        Spannable titleText = new SpannableString(adapter.renderer.toSpanned(null == title ? "" : title));
        Spannable bodyText = new SpannableString(adapter.renderer.toSpanned(null == text ? "" : text));

        if ((mode != 1) && (null != query) && (query.length() > 0)) {
            SearchState state = adapter.browser.searchState;
            int current = Math.max(0, state.currentMatch);
            // The number of the current occurrence within this row, or -1 when it is elsewhere.
            current = ((mode == 2) && (current < state.matches.size()) && (state.matches.get(current) == key))
                    ? current - state.matches.indexOf(key) : -1;
            if (mark(titleText, query, current) == 0)
                mark(bodyText, query, current);
        }

        titleView.setText(titleText);
        textView.setText(bodyText);
    }

    private int mark(Spannable spannable, String query, int current) {
        BrowserView browser = adapter.browser;
        String source = spannable.toString().toLowerCase();
        query = query.toLowerCase();
        int count = 0;
        for (int i = source.indexOf(query); i >= 0; i = source.indexOf(query, i + query.length()), count++) {
            int end = i + query.length();
            // The current match is shown inverted, the others on the highlight colour.
            spannable.setSpan(new BackgroundColorSpan((count == current) ? browser.textColor : browser.highlightColor),
                    i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (count == current)
                spannable.setSpan(new ForegroundColorSpan(browser.backgroundColor), i, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return count;
    }
}
