package app.navigation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import by.dratalix.rules.R;
import by.dratalix.rules.view.BrowserView;

/**
 * The in-page search bar added to the browser's root view: it shows "n / m" for the query, steps
 * to the next match and closes the search. It stays hidden until a search finds matches.
 */
public class PageNavigator {

    public interface NavigatorListener {
        void onClosed(Boolean cancelled);
    }

    private final BrowserView browser;
    private final View bar;
    private final TextView label;
    private NavigatorListener listener;
    private String query = null;

    public PageNavigator(Activity activity, ViewGroup root, BrowserView browser) {
        this.browser = browser;
        bar = LayoutInflater.from(activity).inflate(R.layout.page_navigator, root, false);
        label = bar.findViewById(R.id.navigator_label);
        bar.findViewById(R.id.navigator_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        bar.findViewById(R.id.navigator_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        bar.setVisibility(View.GONE);
        root.addView(bar);
    }

    public void setListener(NavigatorListener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return bar.getVisibility() == View.VISIBLE;
    }

    public void search(String query) {
        this.query = query;
        browser.clearSearch();
        if (browser.search(query)) {
            label.setText(browser.getMatchLabel());
            bar.setVisibility(View.VISIBLE);
        } else
            bar.setVisibility(View.GONE);
    }

    /**
     * Steps to the next match (wrapping) while the bar shows; otherwise pages down, and at the
     * end of the page goes on to the next page.
     */
    public void next() {
        if (isActive()) {
            browser.nextMatch();
            label.setText(browser.getMatchLabel());
        } else if (browser.canScrollVertically(1))
            browser.pageDown(false);
        else
            browser.goNextSection();
    }

    /**
     * Drops the search and its highlights without telling the listener.
     */
    public void clear() {
        browser.clearSearch();
        bar.setVisibility(View.GONE);
        query = null;
    }

    public void close() {
        clear();
        if (null != listener) listener.onClosed(true);
    }

    public String getQuery() {
        return query;
    }
}
