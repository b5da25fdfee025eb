/*
 * Shows one page of rule items from RulesProvider as a list, and handles moving between pages,
 * going back through history, searching within the page and paging up and down. openPage and the
 * history methods all go through navigate, which looks up the page title, replaces the cursor and
 * adapter, restores the scroll position and reports the section to the listener. History entries
 * are strings of the form "name#item@offset/height"; getCurrentPosition builds them and navigate
 * parses them when going back. search fills searchState with cursor row indexes, and
 * updateHighlights and revealCurrentMatch mark and scroll to them. The static section tables are
 * loaded once by loadSections and shared by every instance.
 */
package by.dratalix.rules.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.browser.ArticleFragment;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;
import by.dratalix.rules.activity.ActivityBookmarks;
import by.dratalix.rules.activity.ActivityTablet;

public class BrowserView extends ListView {

    /**
     * May be null; navigate and showDialog check it before calling it.
     */
    private BrowserEventListener listener;

    public static SectionIndex sectionIndex = null;
    // Group indexes where the menu's second and third headers go; -1 means no header.
    public static int secondSectionStart = -1, thirdSectionStart = -1;

    public interface BrowserEventListener {
        void onNavigating();
        void onSectionChanged(int section);
    }

    /**
     * Index of the open page in sectionIndex.subsectionIds, or -1 before the first page opens and
     * for pages that are not subsections.
     */
    public int   currentSection;
    /**
     * Either "name" or "name#section"; getCurrentPosition keeps only the part before "#".
     */
    public String  currentLocation;
    public int   pendingScroll;

    /**
     * Projection for the page cursor, and the order matters: getCurrentItemId reads column 0,
     * getCurrentPosition column 3, and search columns 5 and 7.
     */
    public static final String[] COLUMNS = new String[] {
            "_id",
            "parent",
            "sort",
            "name",
            "tabs",
            "title",
            "images",
            "text",
    };

    private History       history = null;
    private String        title;

    /**
     * Set once by initialize and cast to Activity, FragmentActivity or ActivityTablet elsewhere,
     * so this view must be created inside such an activity.
     */
    Context                context = null;
    /**
     * Owned by this view; navigate closes the old cursor before replacing it. search, pageDown and
     * getCurrentItemId read it, so a page must be open before they are called.
     */
    private Cursor         cursor = null;
    public  int            visibleCount;
    public  int            scrollOffset;
    public  int            itemSpacing;
    SearchState            searchState;
    int                    textSize;

    int                    padding = 0;
    /**
     * Y of the last ACTION_DOWN; getCurrentItemId uses it to find the row under the finger.
     */
    public int             touchY = 0;
    public boolean         touchLocked = false;

    // Theme values set by BrowserFragment and used by BrowserAdapter and ItemHolder.
    public int             linkColor, textColor, backgroundColor, highlightColor, titleColor;
    public String          fontFamily;

    public BrowserView(Context context) {
        super(context);
        initialize(context);
    }

    public BrowserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public BrowserView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    /**
     * Only rows currently attached as children are visited, so rows off screen keep their old
     * highlight. A row is marked when its holder key is among the matched cursor row indexes.
     * Callers pass 0 after a search, 1 when clearing and 2 when revealing the current match.
     */
    private void updateHighlights(int mode)
    {
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++)
        {
            Object o = this.getChildAt(i).getTag();
            if (null != o)
            {
                ItemHolder holder = (ItemHolder)o;
                if (searchState.matches.contains(holder.key))
                    holder.setHighlight(mode, searchState.query);
            }
        }
    }

    /**
     * Runs only while sectionIndex is null. Subsection ids are "i_j" in one flat list; for
     * example, with three subsections in section 0 and two in section 1 the ids are 0_0, 0_1, 0_2,
     * 1_0, 1_1, and sectionStart[1] = 5 - 2 = 3.
     */
    public static void loadSections(Context context) {
        if (null == BrowserView.sectionIndex) {
            sectionIndex = new SectionIndex();
            String name;
            int id, i, count;
            Resources resources = context.getResources();
            secondSectionStart = resources.getInteger(R.integer.second_section_start);
            thirdSectionStart = resources.getInteger(R.integer.third_section_start);
            String[] sections = resources.getStringArray(R.array.sections);
            for (i = 0, count = sections.length; i < count; i++) {
                sectionIndex.sectionNames.add(sections[i]);

                // getIdentifier returns 0 when no "subsection<i+1>" array exists; such a section
                // adds no ids and leaves its start and length entries unset.
                id = resources.getIdentifier("subsection" + Integer.toString(i + 1), "array", context.getPackageName());
                if (id > 0) {
                    int j, m;
                    String[] subsections = resources.getStringArray(id);
                    for (j = 0, m = subsections.length; j < m; j++) {
                        name = Integer.toString(i) + "_" + Integer.toString(j);
                        sectionIndex.subsectionNames.add(subsections[j]);
                        sectionIndex.subsectionIds.add(name);
                    }

                    sectionIndex.sectionStart [i] = sectionIndex.subsectionIds.size() - m;
                    sectionIndex.sectionLength[i] = m;
                }
            }
        }
    }

    /**
     * When goingBack is true, name and section are taken from the last history entry and the
     * arguments are ignored.
     */
    private void navigate(String name, String section, Boolean goingBack)
    {
        String      pageTitle;
        String[]    tokens;
        String[]    parts = null;

        clearSearch();

        if (goingBack)
        {
            // history entries look like "name#item@offset/height"
            int size = history.entries.size();
            String last = (size <= 0) ? "" : history.entries.get(size - 1);
            parts = last.split("@");

            // The entry is popped before the page opens, and the forward branch is skipped, so
            // going back never pushes a new entry.
            history.pop();

            // tokens[0] is the saved top offset, applied negated by setSelectionFromTop further
            // down.
            tokens = (parts.length > 1) ? parts[1].split("/") : null;

            parts = parts[0].split("#");
            name = parts[0];
            section = (parts.length > 1) ? parts[1] : null;
        }
        else
        {
            // An entry is only pushed when a page is already loaded, so the first page opened
            // leaves history empty. An empty name on forward navigation opens page 0_1 instead.
            if ((null != cursor) && (cursor.getCount() > 0))
            {
                if (0 == name.length())
                {
                    openPage("0_1");
                    return;
                }

                history.entries.add(getCurrentPosition());
                // Keeps at most 100 entries by dropping the oldest one.
                if (history.entries.size() > 100) history.removeAt(0);
            }

            tokens = null;
        }

        if (null != listener) listener.onNavigating();

        // A section may carry its own scroll suffix: "12@30/80" becomes section "12" with tokens
        // ["30", "80"].
        if ((null != section) && section.contains("@"))
        {
            String[] items = section.split("@");
            section = items[0];
            tokens  = items[1].split("/");
        }

        if ((null != section) && (section.length() <= 0)) section = null;

        // Page names may start with "p" and item names with "i": "p0_3" becomes "0_3", and "i12"
        // becomes "12".
        if (name.startsWith("p")) name = name.substring(1);

        if ((null != section) && (section.startsWith("i"))) section = section.substring(1);

        int jumpTo = 0;
        // jumpTo becomes the sort value of the named item on this page; it stays 0 when no such
        // item exists.
        if ((null != section) && !(section.equals("null")))
        {
            Cursor cr = ((Activity) this.context).getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                    new String[] { "sort" },
                    "parent='" + name + "' AND name='" + section + "'",
                    null,
                    "sort LIMIT 1");

            if (cr.getCount() > 0)
            {
                cr.moveToPosition(0);
                jumpTo = cr.getInt(0);
            }

            cr.close();
        }

        Cursor cr = ((Activity) this.context).getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
                            new String[] { "title" },
                            "name='" + name + "'",
                            null,
                            "sort");

        // A page with no title row is treated as missing: the latest history entry is dropped and
        // page 0_1 opens instead.
        if (cr.getCount() <= 0)
        {
            cr.close();
            history.pop();
            openPage("0_1");
            return;
        }

        cr.moveToPosition(0);

        pageTitle = cr.getString(0);
        cr.close();
        TextView header = this.findViewById(R.id.header);
        header.setText(pageTitle);
        this.title = pageTitle;

        if ((null != cursor) && (!cursor.isClosed())) cursor.close();

        cursor = ((Activity)context).getContentResolver().query(RulesProvider.ItemsColumns.contentUri,
            COLUMNS,
            "parent='" + name + "'",
            null,
            "sort");

        this.setAdapter(new BrowserAdapter(this, context, cursor,
                new String[]
                        {
                                "title",
                        },
                        new int[]
                                {
                                        R.id.title
                                }));


        // Forward navigation without saved offsets jumps to position jumpTo + 1 (the header is
        // position 0) or to the top. With tokens, for example ["30","80"] and jumpTo 5, position 5
        // is placed 30 px above the top edge.
        if ((!goingBack) && (null == tokens))
        {
            if (jumpTo != 0)
                this.setSelection(jumpTo + 1);
            else
                this.setSelection(0);
        }
        else
        if (null != tokens)
        {
            this.setSelectionFromTop(jumpTo, -Integer.parseInt(tokens[0]));
        }

        // Becomes -1 when the page name is not one of the subsection ids.
        this.currentSection = sectionIndex.subsectionIds.indexOf(name);
        this.currentLocation = name + ((null != section) && (section.length() > 1) ? ("#" + section) : "");

        // Only forward jumps to a named item longer than one character are reported.
        if ((!goingBack) && (null != section) && (section.length() > 1)) RulesApplication.onPageOpened(pageTitle);

        if (null != listener) listener.onSectionChanged(this.currentSection);
    }

    /**
     * The context check makes the rest run once even though currentSection is reset on every call.
     * The header added here is list position 0 and the footer comes after the last row, which is
     * why list positions are cursor rows plus one.
     */
    private void initialize(Context context) {
        currentSection = -1;

        if (null != this.context) return;
        this.context = context;

        loadSections(this.context);

        textSize = RulesApplication.getTextSize();

        history = new History(this);

        LayoutInflater inflater = ((Activity)context).getLayoutInflater();

        View view = inflater.inflate(R.layout.browser_header, this, false);
        this.addHeaderView(view);

        view = this.findViewById(R.id.header);
        ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        view = inflater.inflate(R.layout.browser_footer, this, false);
        this.addFooterView(view);

        if (RulesApplication.isTablet())
        {
            padding = RulesApplication.dpToPx(6.0f);
            view = this.findViewById(R.id.header);
            view.setPadding(padding, padding, padding, padding);
        }

        searchState = new SearchState(this);

        this.setOnItemLongClickListener(new LongClickListener(this));
        this.setLongClickable(true);
    }

    /**
     * A currentMatch of -1 is read as the first match. Row i sits at list position i + 1; with
     * first visible 4 and last visible 10, rows below 5 or above 8 scroll to the top, and rows 5
     * to 8 stay where they are.
     */
    private void revealCurrentMatch()
    {
        int i = searchState.matches.get(Math.max(0, searchState.currentMatch));

        if ((i < getFirstVisiblePosition() + 1) || (i > getLastVisiblePosition() - 2))
            setSelection(i + 1);

        updateHighlights(2);
    }

    /**
     * Also true when the open page is not a subsection (-1).
     */
    public final Boolean isFirstSection()
    {
        return (currentSection <= 0);
    }

    /**
     * Tags are replaced with spaces and the text is lowercased. Text hits are counted only when
     * the title has none, and each hit adds its row once more. For example, with the first visible
     * position 4, hits in row 1 (two) and row 5 give matches [1, 1, 5] and currentMatch 2. Returns
     * false for a query that sanitizes to empty or when nothing matches.
     */
    public final Boolean search(String query)
    {
        query = RulesApplication.sanitizeQuery(query);
        if (query.length() <= 0) return false;

        searchState.reset();
        searchState.query = query;

        query = query.toLowerCase();
        final int total = cursor.getCount();
        final int first = getFirstVisiblePosition();
        int j, k, x, y;
        String source1, source2;

        for (x = 0; x < total; x++)
        {
            cursor.moveToPosition(x);
            source1 = cursor.getString(5).replaceAll("<.*?>", " ").toLowerCase();
            source2 = cursor.getString(7).replaceAll("<.*?>", " ").toLowerCase();

            j = RulesApplication.countOccurrences(source1, query);
            if (j <= 0)
            {
                k = RulesApplication.countOccurrences(source2, query);
                if (k <= 0) continue;
            }
            else
                k = 0;

            // k is 0 whenever the title matched, so this is the title count if there is one,
            // otherwise the text count.
            j = k + j;
            for (y = 0; y < j; y++)
            {
                // The first current match is the first occurrence at or after the first visible
                // row; row x is list position x+1 because of the header.
                if ((searchState.currentMatch < 0) && (x + 1 >= first))
                    searchState.currentMatch = searchState.matches.size();

                searchState.matches.add(x);
                searchState.matchCount++;
            }
        }

        searchState.found = (searchState.matchCount > 0);
        if (!searchState.found) return false;

        updateHighlights(0);
        revealCurrentMatch();

        return true;
    }

    /**
     * For example "2 / 5"; null while there are no matches.
     */
    public final String getMatchLabel()
    {
        return (searchState.matchCount <= 0) ? null
                : (Integer.toString(Math.max(0, searchState.currentMatch) + 1) + " / " + Integer.toString(searchState.matchCount));
    }

    /**
     * Follows the flat subsection list, so it moves on into the next section after the last
     * subsection of one section.
     */
    public final void goNextSection()
    {
        if (!isLastSection())
            openPage(sectionIndex.subsectionIds.get(currentSection + 1));
    }

    /**
     * With home, jumps to the header. Past the header, the top child moves down by the view height
     * minus 40 dp, so part of the last screen stays in view. At position 0, y is at most 0, so for
     * y = -120 and height 800, max(0, -880) = 0 aligns the header to the top.
     */
    public final void pageUp(Boolean home)
    {
        if (home)
        {
            this.setSelection(0);
            return;
        }

        int i = this.getFirstVisiblePosition();
        int y;

        if (i > 0)
        {
            View v = this.getChildAt(0);
            y = v.getTop() + getHeight() - RulesApplication.dpToPx(40.0f);
            this.setSelectionFromTop(i, y);
            return;
        }

        View v = this.getChildAt(0);
        y = v.getTop();
        if (y == 0) return;

        this.setSelectionFromTop(i, Math.max(0, y - Math.round(getHeight() * 0.95f)));
    }

    /**
     * "0_3#i12" opens page 0_3 at item 12; "0_3#" gives a null section; a name without "#" passes
     * "", which navigate also turns into null.
     */
    public final void openPage(String name)
    {
        if (name.contains("#"))
        {
            String[] parts = name.split("#");
            if (parts.length < 2)
                navigate(parts[0], null, false);
            else
                navigate(parts[0], parts[1], false);
        }
        else
            navigate(name, "", false);
    }

    /**
     * Opens the article in a dialog over the list without touching history or the cursor.
     */
    public final void showDialog(String parent, String article)
    {
        if (null != listener) listener.onNavigating();

        Bundle args = ArticleFragment.newArguments(parent, article);
        ArticleFragment dlg = new ArticleFragment();
        dlg.setArguments(args);
        dlg.show(((FragmentActivity)context).getSupportFragmentManager(), "dialog" );
    }

    public final Boolean isLastSection()
    {
        return (currentSection >= (sectionIndex.subsectionIds.size() - 1));
    }

    public final void goPreviousSection()
    {
        if (!isFirstSection())
            openPage(sectionIndex.subsectionIds.get(currentSection - 1));
    }

    /**
     * With end, asks for position 1000 to reach the bottom. While the footer (list position count
     * + 1) is not the last visible position, the last child moves up by the height minus 40 dp.
     * Once the footer shows, for example height 800, footer top 700 and footer height 300, max(700
     * - 760, 500) = 500 puts the footer bottom at the view bottom.
     */
    public final void pageDown(Boolean end)
    {
        if (end)
        {
            this.setSelection(1000);
            return;
        }

        int i = this.getLastVisiblePosition();
        int y;

        if (i <= cursor.getCount())
        {
            View v = this.getChildAt(getChildCount() - 1);
            y = v.getTop() - getHeight() + RulesApplication.dpToPx(40.0f);
            this.setSelectionFromTop(i, y);
            return;
        }

        View v = this.getChildAt(getChildCount() - 1);
        y = v.getTop();
        int h = v.getHeight();
        final int hh = getHeight();

        if ((y + h) <= hh) return;
        this.setSelectionFromTop(i, Math.max(y - Math.round(hh * 0.95f), hh - h));
    }

    public final Boolean hasHistory()
    {
        return (history.entries.size() > 0);
    }

    public final void goBack()
    {
        if (hasHistory())
            navigate("", "", true);
    }

    /**
     * With toStart, pops down to the oldest entry, and goBack then opens that entry.
     */
    public final void back(Boolean toStart)
    {
        // toStart goes back to the oldest history entry, otherwise one step.
        if (toStart)
            while (history.entries.size() > 1) history.pop();
        goBack();
    }

    public final void showBookmarks(Boolean unused)
    {
        if (RulesApplication.isTablet())
            ((ActivityTablet) context).selectTab(R.drawable.tab_bookmarks);
        else
            RulesApplication.launchActivity(context, ActivityBookmarks.class);
    }

    /**
     * Only found and query are reset; the matches list and counts stay until the next search
     * resets them.
     */
    public final void clearSearch()
    {
        searchState.found = false;
        searchState.query = null;

        updateHighlights(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // While locked, every touch is swallowed and nothing reaches the list.
        if (touchLocked) return true;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN :
                touchY = (int)event.getY();
                break;
        }

        return super.dispatchTouchEvent( event );
    }

    /**
     * Wraps around: with three matches, going past index 2 returns to 0.
     */
    public final void nextMatch()
    {
        searchState.currentMatch++;

        if (searchState.currentMatch > (searchState.matchCount - 1))
            searchState.currentMatch = 0;

        revealCurrentMatch();
    }

    /**
     * Returns the _id of the row whose child contains touchY, 0 for the header, and 0 when no
     * child contains it. List position p maps to cursor row p - 1, and the footer (row index
     * count) is clamped to the last row.
     */
    public int getCurrentItemId()
    {
        int currentY;
        int itemId = 0;
        int items = getChildCount();

        currentY = touchY;

        int i;
        int id;

        View itemView;

        for (i = 0, id = getFirstVisiblePosition(); i < items; i++, id++)
        {
            itemView = this.getChildAt(i);

            if ((currentY >= itemView.getTop()) && (currentY <= itemView.getBottom()))
            {
                if (0 == id)
                {
                    itemId = 0;
                    break;
                }
                else
                {
                    // position 0 is the header view
                    int actual = id - 1;
                    if (actual > (cursor.getCount() - 1)) actual--;
                    cursor.moveToPosition(actual);
                    itemId = cursor.getInt(0);
                    break;
                }
            }
        }

        return itemId;
    }

    /**
     * Builds a history entry from the first visible position, clamped to the cursor rows. For
     * example, with location "0_3#12", row name "7" and a first child with top -30 and height 80,
     * it returns "0_3#7@30/80". Any exception, such as a missing cursor or location, gives "0_0".
     */
    public String getCurrentPosition()
    {
        try
        {
            int y = Math.min(Math.max(0, getFirstVisiblePosition()), cursor.getCount()-1);
            cursor.moveToPosition(y);

            String location = currentLocation.split("#")[0] + "#" + cursor.getString(3);

            View v = this.getChildAt(0);

            if (null != v)
                location += "@" + Integer.toString(-v.getTop()) + "/" + Integer.toString(v.getHeight());

            return location;
        }
        catch (Exception e)
        {
            return "0_0";
        }
    }

    public String getTitle() { return this.title; }

    public void setBrowserEventListener(BrowserEventListener eventListener) { listener = eventListener; }

}
