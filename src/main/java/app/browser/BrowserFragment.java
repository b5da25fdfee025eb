/*
 * Hosts a BrowserView page reader and adds touch handling, swipe paging, a radial menu, in-page
 * search and item bookmarking and copying on top of it. onCreateView builds the browser, applies
 * theme colors, creates the PageNavigator and RadialMenu, and posts setUpButtons, which sends
 * every touch on the touch layer through a TouchGestureDetector before the browser sees it.
 * Horizontal drags turn into a bitmap snapshot that follows the finger; finishSwipe animates it
 * away and moves the browser to the neighbouring section. Section changes reported by the browser
 * update pageIndex and pageCode, reset swipe and lock state, and run any pending search query.
 * Bookmark and copy actions look up the selected item through RulesProvider and write to the
 * bookmarks table or the clipboard.
 */
package app.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.navigation.PageNavigator;
import app.ui.TouchGestureDetector;
import by.dratalix.rules.R;
import by.dratalix.rules.RulesApplication;
import by.dratalix.rules.RulesProvider;
import by.dratalix.rules.view.AlphaImageView;
import by.dratalix.rules.view.BrowserView;
import by.dratalix.rules.view.RadialMenu;

public class BrowserFragment extends BaseFragment {

    /**
     * Reads the page to open and an optional search query from the arguments. When no url is given
     * and the browser has shown nothing yet, the fixed start page "p0_1" is opened, so a fresh
     * fragment still loads a page. The query is only stored here; onSectionChanged runs it once
     * the page load reports its section.
     */
    @Override
    protected void handleArguments(Bundle bundle) {
        if (bundle == null) return;
        String url = bundle.getString("url");
        query = bundle.getString("query");
        if (url == null && browser.currentLocation == null)
            url = "p0_1";
        if (url != null) {
            // Opening any page fades out the first-run hint if it is still up.
            hideHintView();
            browser.openPage(url);
        }
    }

    public void setPendingFlag(Boolean value) {
        pendingFlag = value;
    }

    public void setThemeResId(int themeResId) {
        this.themeResId = themeResId;
    }

    /**
     * Assigned in onCreateView; setBrowserLocked uses it directly and must not run before then,
     * while hasHistory, getCurrentPosition and reloadBrowser check for null.
     */
    private BrowserView browser = null;
    /**
     * Pending search text from the arguments; it is searched on each section change until the
     * navigator reports it closed, which clears it.
     */
    private String query = null;
    public RadialMenu controls = null;
    /**
     * Read in onCreateView, so setControlsEnabled only has an effect when called before the view
     * is created.
     */
    private boolean controlsEnabled;
    public PageNavigator navigator;
    /**
     * Item id the bookmark dialog works on; set by showBookmarkDialog and read by saveBookmark and
     * getBookmarkInfo.
     */
    public int selectedId = 0;
    private Boolean pendingFlag = false;
    /**
     * Style whose attributes supply the browser colors and font in onCreateView; it has to be set
     * before the view is created.
     */
    private int themeResId;
    /**
     * Last page position chosen in the radial menu; compared against so that only a changed value
     * is written to preferences.
     */
    private int brightness;
    private int pageIndex = 0;
    private String pageCode = null;
    /**
     * Non-null exactly while a swipe is in progress: created on the first accepted move of a drag,
     * removed and cleared when its finishing animation ends.
     */
    private ImageView snapshot = null;
    /**
     * -1 after dragging left past the threshold (next section), 1 after dragging right past it
     * (previous section), 0 otherwise.
     */
    private int swipeDirection = 0;
    private long swipeStartTime;
    /**
     * Horizontal offset in pixels the snapshot was last animated to; each move animates from it,
     * and finishSwipe starts its animation from it.
     */
    private int translationX = 0;
    /**
     * True from the start of the finishing animation until it ends; both swipe handlers return
     * false meanwhile, so a new drag cannot insert a second snapshot at child index 3.
     */
    private Boolean animating = false;
    private Boolean hintShown = false;
    public Dialog dialog = null;
    private TouchGestureDetector gestureDetector;
    private Boolean ignoreTouch = false;
    private PageListener pageListener;
    public interface PageListener {
        void onPageSelected(int pageIndex);
    }
    public void setPageListener(PageListener listener) {
        pageListener = listener;
    }
    public BrowserFragment() {
        super();
    }

    public void setControlsEnabled(Boolean value) {
        controlsEnabled = value;
    }

    /**
     * Passes straight to the browser, so it must only be called after onCreateView has set
     * browser.
     */
    public void setBrowserLocked(boolean value) { browser.touchLocked = value; }

    /**
     * Wires the toolbar buttons and the gesture layer. It runs from a delayed post in
     * onCreateView, after navigator and controls have been assigned, since every handler here
     * dereferences them. Each button does nothing while the navigator is active, and its long
     * press still consumes the event then.
     */
    private void setUpButtons() {
        final ImageButton btnBack = rootView.findViewById(R.id.back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(navigator.isActive()) return;
                // A plain tap passes false; the long-press handler below passes true.
                browser.back(false);
            }
        });
        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(navigator.isActive()) return true;
                browser.back(true);
                return true;
            }
        });
        final ImageButton btnMenu = rootView.findViewById(R.id.menu_button);
        if(RulesApplication.isTablet()) {
            // On tablets the menu button is hidden and gets no listener.
            btnMenu.setVisibility(View.GONE);
        }
        else {
            btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(navigator.isActive()) return;
                    Activity activity = getActivity();
                    if(activity != null) {
                        // Hands result code 1 back to whichever activity started the host, then
                        // closes it.
                        activity.setResult(1);
                        activity.finish();
                    }
                }
            });
        }
        final ImageButton btnBookmark = rootView.findViewById(R.id.bookmarks_button);
        btnBookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(navigator.isActive()) return;
                browser.showBookmarks(false);
            }
        });
        btnBookmark.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(navigator.isActive()) return true;
                browser.showBookmarks(true);
                return true;
            }
        });
        final ImageButton btnNext = rootView.findViewById(R.id.next_button);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(navigator.isActive()) return;
                nextPage();
            }
        });
        // The detector sees each touch first; its callbacks below drive the radial menu, the swipe
        // snapshot and the browser lock.
        gestureDetector = new TouchGestureDetector(rootView.getContext());
        gestureDetector.setListener(new TouchGestureDetector.GestureListener() {
            @Override
            public void onPress(MotionEvent event) {
                ignoreTouch = true;
            }
            @Override
            public Boolean onTap(MotionEvent event) {
                ignoreTouch = false;
                // Returning false lets the up event also reach the browser, so row links and
                // clicks still work there.
                return false;
            }
            @Override
            public void onLongPress(MotionEvent event) {
                // open the radial menu and lock the browser
                controls.open(event);
                // The browser ignores touches while the radial menu is open; onRelease,
                // finishSwipe and every page load release the lock.
                browser.touchLocked = true;
            }
            @Override
            public void onRelease(MotionEvent event) {
                // Lifting the finger closes the menu and frees the browser, undoing what
                // onLongPress set.
                controls.close();
                browser.touchLocked = false;
            }
            @Override
            public void onDrag(MotionEvent event1, MotionEvent event2) {
                // Feeds the current finger position to the radial menu.
                controls.onTouchMove(event2);
            }
            @Override
            public Boolean onPreScroll(MotionEvent event1, MotionEvent event2) {
                // consume the move while the radial menu is shown
                if(controls.isMenuOpen()) {
                    controls.onTouchMove(event2);
                    return true;
                }
                return false;
            }
            @Override
            public Boolean onScroll(
                    MotionEvent e1, MotionEvent e2, int axis, int distance)
            {
                // Horizontal drags become the swipe-preview snapshot; handleSwipeMove decides
                // which moves it accepts.
                return handleSwipeMove(e1, e2, axis, distance);
            }
            @Override
            public Boolean onFling(MotionEvent event) {
                // A fling ends the swipe: the page turns if the drag passed the threshold, and the
                // fling counts as handled only when a snapshot was being dragged.
                return finishSwipe(event);
            }
        });
        // on touch event
        rootView.findViewById(R.id.touch_layer).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v == null || event == null) return false;
                        // performClick keeps accessibility click handling in step with this custom
                        // touch listener.
                        v.performClick();
                        // Touches the detector does not consume are forwarded so the browser still
                        // handles them; returning true keeps the touch layer receiving the rest of
                        // the gesture.
                        if(!gestureDetector.onTouchEvent(event))
                            browser.dispatchTouchEvent(event);
                        return true;
                    }
                }
        );
    }

    // handle swipe left/right
    private Boolean handleSwipeMove(
            final MotionEvent event1,
            final MotionEvent event2,
            final int axis, final int distance)
    {
        // Accepts only moves with axis value 1 and only while no finishing animation runs; any
        // other move returns false and leaves the swipe state alone.
        final int direction;
        if(axis != 1) return false;
        if(animating) return false;
        final ViewGroup layout = rootView.findViewById(R.id.content_layout);
        // The first accepted move of a drag freezes the current page into a bitmap, so the
        // snapshot rather than the live browser follows the finger.
        if(snapshot == null) {

            // capture current page as bitmap
            snapshot = new ImageView(getActivity());
            snapshot.setScaleType(ImageView.ScaleType.FIT_XY);
            snapshot.setImageBitmap(captureView(browser));

            snapshot.setBackgroundResource(R.drawable.snapshot_background);
            snapshot.setTag("nochangedimensions"); //to prevent changing layout dimensions
            // onAnimationEnd later removes child index 3 of content_layout, so the two indexes
            // must stay in step, and the layout needs at least three children for this insert.
            layout.addView(snapshot, 3);

            // hide the browser below the snapshot
            browser.setVisibility(View.GONE);
            ((AlphaImageView) rootView.findViewById(R.id.swipe_right_indicator))
                    .setOpacity(102);
            ((AlphaImageView) rootView.findViewById(R.id.swipe_left_indicator))
                    .setOpacity(102);

            // Start time for the fling duration, and an initial offset of -11 dp, the same offset
            // an unmoved snapshot (pos 0) gets below, so the first frame does not jump.
            swipeStartTime = System.currentTimeMillis();
            translationX = -RulesApplication.dpToPx(11);
        }

        // calculate swipe distance
        final int pos;
        // The snapshot moves a quarter of the drag distance on phones and half on tablets: a 400
        // px drag gives pos 100 or 200.
        if(RulesApplication.isTablet()) pos = distance/2;
        else pos = distance/4;
        // Each move plays a 10 ms translation from the last offset to the new one and keeps the
        // end state through fillAfter; translationX then remembers that end for the next move and
        // for finishSwipe.
        Animation animation = new TranslateAnimation(
                translationX, pos - RulesApplication.dpToPx(11), 0, 0);
        animation.setFillAfter(true);
        animation.setDuration(10);
        snapshot.startAnimation(animation);
        translationX = pos - RulesApplication.dpToPx(11);

        // detect swipe direction
        final int minimumDistance = RulesApplication.dpToPx(40);
        // A direction counts only once pos exceeds 40 dp: on a screen where that is 40 px, pos 100
        // gives 1 and pos -30 gives 0.
        if(Math.abs(pos) > minimumDistance)
            direction = (pos > 0) ? 1 : -1;
        else
            direction = 0;
        // Indicators are repainted only when the direction changes; an arrow goes to full opacity
        // 255 only if its neighbouring section exists, otherwise it drops back to the starting
        // opacity of 102.
        if(swipeDirection != direction) {
            swipeDirection = direction;
            ((AlphaImageView) rootView.findViewById(R.id.swipe_right_indicator))
                    .setOpacity((swipeDirection > 0
                            && !browser.isFirstSection())
                            ? 255 : 102);
            ((AlphaImageView) rootView.findViewById(R.id.swipe_left_indicator))
                    .setOpacity((swipeDirection < 0
                            && !browser.isLastSection())
                            ? 255 : 102);
        }
        // Returning true consumes the move once it is handled as a swipe.
        return true;
    }

    // end swipe
    private Boolean finishSwipe(final MotionEvent event) {
        // Ignored while a previous finishing animation runs. Otherwise the section change further
        // down happens whether or not a snapshot exists, and the snapshot animation plays over the
        // browser.
        if(animating) return false;
        if(snapshot != null) {
            long duration = 350L;
            // Tablets run 1.5 times longer: 350 ms becomes 525 ms.
            if(RulesApplication.isTablet())
                duration = Math.round(duration*1.5);

            // where the snapshot ends up
            int targetPos;
            int parentWidth = rootView.getWidth();
            final int margin = parentWidth/5;
            int width = snapshot.getWidth();
            // With a measured width the snapshot springs back centred; before it is measured
            // (width 0 or 1) it falls back to the -11 dp rest offset.
            if(width > 1)
                // center the snapshot
                targetPos = (parentWidth - width)/2;
            else
                targetPos = -RulesApplication.dpToPx(11);

            // start animation
            animating = true;
            // The page turns only for a set direction whose neighbour exists: a right drag needs a
            // previous section, a left drag a next one, otherwise the snapshot springs back. On a
            // turn it leaves past the side it was dragged toward plus a fifth of the width:
            // parentWidth 1080 and a left drag give -1080-216 = -1296 px.
            if(swipeDirection != 0 && !((swipeDirection > 0)
                    ? browser.isFirstSection() : browser.isLastSection()))
            {
                // move the snapshot off screen
                targetPos = (translationX < 0)
                        ? -parentWidth-margin : parentWidth+margin;
                // duration follows the swipe time, clamped to 300..500 ms
                duration = Math.min(500, Math.max(300,
                        System.currentTimeMillis()-swipeStartTime));
                // A 200 ms swipe gives 300 ms and an 800 ms one 500 ms; tablets then stretch these
                // to 450 and 750 ms.
                if (RulesApplication.isTablet())
                    duration = Math.round(duration * 1.5);

                // The browser is shown again and slides in from the side opposite the drag to its
                // normal place; fillAfter false leaves no transform on it afterwards.
                browser.setVisibility(View.VISIBLE);
                Animation animation2 = new TranslateAnimation(
                        (translationX > 0) ? -parentWidth : parentWidth,
                        0, 0, 0);
                animation2.setDuration(duration);
                animation2.setFillAfter(false);
                browser.startAnimation(animation2);
            }
            // The snapshot moves from its last drag offset to targetPos and stays there until
            // onAnimationEnd removes it.
            Animation animation = new TranslateAnimation(
                    translationX, targetPos, 0, 0);
            animation.setDuration(duration);
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    // when snapshot is moved to targetPos - act
                    final ViewGroup layout =
                            rootView.findViewById(R.id.content_layout);
                    // Removes the snapshot by the index it was inserted at; clearing the field
                    // marks the swipe as over, so the next drag builds a fresh snapshot.
                    layout.removeViewAt(3);
                    snapshot = null;
                    // Covers the spring-back case, where the browser has stayed hidden since the
                    // drag began.
                    if(browser.getVisibility() == View.GONE) {
                        browser.setVisibility(View.VISIBLE);
                    }
                    animating = false;

                    // nudge the browser view to force a relayout
                    browser.setTop(1);
                    browser.setTop(0);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            snapshot.startAnimation(animation);
        }
        // change the page even when no snapshot was taken
        if (swipeDirection < 0) {
            // A negative direction comes from a left drag and opens the next section; a positive
            // one opens the previous section.
            browser.goNextSection();
        } else if (swipeDirection > 0) {
            browser.goPreviousSection();
        }
        // Resets to neutral for the next drag and releases the radial menu and browser lock, as
        // onRelease does.
        swipeDirection = 0;
        controls.close();
        browser.touchLocked = false;
        // snapshot is only cleared in onAnimationEnd, so it is still set here and this returns
        // true whenever a snapshot was being dragged.
        return snapshot != null;
    }

    private void hideHintView() {
        // Does nothing when the hint is not showing, so repeated taps or page loads have no
        // further effect.
        if(!hintShown) return;
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {}
            // The hint layout is detached only after the 400 ms fade, while hintShown was already
            // set to false when the fade started.
            @Override
            public void onAnimationEnd(final Animation animation) {
                ((ViewGroup)rootView).removeView(
                        rootView.findViewById(R.id.hint_layout)
                );
            }
            @Override
            public void onAnimationRepeat(final Animation animation) {}
        });
        rootView.findViewById(R.id.hint_layout).startAnimation(animation);
        hintShown = false;
    }

    private void showHintView() {
        Context context = getActivity();
        if(context == null) return;
        // Inflated against rootView for its layout params but attached by hand below, so the hint
        // becomes the root's last child.
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final RelativeLayout layout = (RelativeLayout) inflater
                .inflate(R.layout.hint, (ViewGroup) rootView, false);
        // Tapping anywhere on the hint fades it out.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHintView();
            }
        });
        ((ViewGroup)rootView).addView(layout);
        // Fades in from 0.3 opacity rather than from fully transparent.
        Animation animation = new AlphaAnimation(0.3f, 1f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        layout.startAnimation(animation);
        hintShown = true;
    }

    /**
     * Draws the view at its measured size into a new ARGB_8888 bitmap; the swipe snapshot uses it
     * on the laid-out browser.
     */
    public Bitmap captureView(View view) {
        Bitmap bm = Bitmap.createBitmap(
                view.getMeasuredWidth(),
                view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bm);
        view.draw(canvas);
        return bm;
    }

    // -----------------------------------------------------------------------
    // bookmark dialog
    public void fillDialog() {
        // Does nothing until createDialog has set dialog. Refreshes the text on every show from
        // getBookmarkInfo: title, a blank line, the item label with the sort value, and the
        // comment box prefilled with the snippet.
        if(dialog == null) return;
        String[] info = getBookmarkInfo();
        String label = info[0] + "\n\n" + getString(R.string.bookmark_item_label)
                + " " + info[1];
        ((TextView) dialog.findViewById(R.id.bookmark_info))
                .setText(label);
        final EditText editText = dialog.findViewById(
                R.id.bookmark_comment);
        editText.setText(info[2]);
        // Puts the cursor at the start of the prefilled text.
        editText.setSelection(0);
    }

    public void nextPage() {
        // The next button forwards here; the step itself is done by PageNavigator.
        navigator.next();
    }

    /**
     * Looks up selectedId in the items table, builds a bookmark row from the current location,
     * title and item, and inserts it. A missing item and a failed insert each end with their own
     * toast instead of the saved message.
     */
    public void saveBookmark(final String comment) {
        final Context context = getActivity();
        if(context == null) return;
        final ContentValues cv;
        Cursor cursor = context.getContentResolver().query(
                RulesProvider.ItemsColumns.contentUri,
                BrowserView.COLUMNS,
                "_id='" + selectedId + "'",
                null, "sort");
        // An empty result or a null cursor leaves cv null, which leads to the not-found toast.
        if(cursor != null && cursor.getCount() >= 1) {
            cursor.moveToPosition(0);
            // Column 3 of BrowserView.COLUMNS holds the item's sort label, also used after the
            // '#' in the bookmark URL.
            final String sort = cursor.getString(3);
            // Keeps the part of the current location before any '#' and appends the sort label:
            // location "p2_1#4" with sort "7" becomes "p2_1#7".
            final String url = browser.currentLocation.split("#")[0] + "#" + sort;
            final String title = browser.getTitle();
            cv = new ContentValues();
            // Each text value is cut to a fixed maximum: url 20, title 255, item 10 and comment
            // 255 characters.
            cv.put("url", url.substring(0, Math.min(20, url.length())));
            cv.put("title", title.substring(0, Math.min(255, title.length())));
            cv.put("item", sort.substring(0, Math.min(10, sort.length())));
            cv.put("comment", comment.substring(0, Math.min(255, comment.length())));

            // The sort key puts the section first and column 2 of the item row second: section 4
            // and value 37 give 4037, which keeps bookmarks in section order while column 2 stays
            // below 1000.
            cv.put("sort", browser.currentSection * 1000 + cursor.getInt(2));
            cursor.close();
        } else {
            if(cursor != null) cursor.close();
            cv = null;
        }
        if(cv == null) {
            RulesApplication.showToast(R.string.item_not_found);
        } else {
            try {
                context.getContentResolver().insert(
                        RulesProvider.BookmarksColumns.contentUri,
                        cv);
            } catch(NullPointerException e) {
                // An NPE from the insert is reported to Crashlytics as a new RuntimeException
                // carrying its message, and the method returns before the saved toast.
                FirebaseCrashlytics.getInstance().recordException(new RuntimeException(
                        "NullPointerException: " + e.getMessage()));
                RulesApplication.showToast(R.string.bookmark_not_saved);
                return;
            }
            RulesApplication.showToast(R.string.bookmark_saved);
        }
    }

    /**
     * Always returns three strings for fillDialog: the title ending in a period, the sort label
     * cut to 10 characters, and a snippet of the item text. A missing activity, a missing item or
     * any exception yields three empty strings, while a null cursor leaves the last two null.
     */
    public String[] getBookmarkInfo() {
        try {
            final Context context = getActivity();
            String title;
            String sort;
            String snippet = null;
            if(context == null)
                return new String[]{"", "", ""};
            title = browser.getTitle();
            // Adds the period only if it is missing, so "Rules" becomes "Rules." and "Rules."
            // stays as it is.
            if(!title.endsWith(".")) {
                title = title + ".";
            }
            Cursor cursor = context.getContentResolver().query(
                    RulesProvider.ItemsColumns.contentUri,
                    BrowserView.COLUMNS,
                    "_id='" + selectedId + "'",
                    null, "sort"
            );
            if(cursor != null) {
                if(!cursor.moveToPosition(0)) {
                    cursor.close();
                    return new String[]{"", "", ""};
                }
                sort = cursor.getString(3);
                sort = sort.substring(0, Math.min(10, sort.length()));
                // The regex strips the whole run of leading digits, dots, dashes and whitespace
                // from the formatted text, so a result such as "10.1-2. 3. Drivers" becomes
                // "Drivers".
                snippet = RulesApplication.formatText("10.1-2. " + cursor.getString(7))
                        .replaceAll("^[0-9.\\-\\s]+", "");
                // Longer snippets keep 100 characters and get "..." appended, 103 in all.
                if (snippet.length() > 100)
                    snippet = snippet.substring(0, 100) + "...";
                cursor.close();
            }
            else
                sort = null;
            return new String[]{title, sort, snippet};
        } catch(Exception e) {
            return new String[]{"", "", ""};
        }
    }

    /**
     * Ids below 1 mean there is no current item and get the not-found toast. The dialog is created
     * once and reused; fillDialog reloads its contents for the new item each time.
     */
    public void showBookmarkDialog(final int itemId) {
        selectedId = itemId;
        if(selectedId < 1) {
            RulesApplication.showToast(R.string.item_not_found);
            return;
        }
        final Activity activity = getActivity();
        if(activity == null) return;
        dialog = createDialog(activity);
        fillDialog();
        dialog.show();
    }

    public boolean hasHistory() {
        // Returns false before the view is created instead of touching a null browser.
        if(browser == null) return false;
        return browser.hasHistory();
    }

    // -----------------------------------------------------------------------
    // copy item text to clipboard
    public void copyItemText(int itemId) {
        // Copies the item's display column (5) and text column (7), joined by a space and passed
        // through formatText, to the clipboard; a missing item gives the not-found toast and
        // nothing is copied.
        String result = null;
        final Context context = getActivity();
        if(context == null) return;
        if(itemId < 1) {
            RulesApplication.showToast(R.string.item_not_found);
            return;
        }
        // read the item's text
        Cursor cursor = context.getContentResolver().query(
                RulesProvider.ItemsColumns.contentUri,
                BrowserView.COLUMNS,
                "_id='" + itemId + "'",
                null, "sort");
        if(cursor != null) {
            if(cursor.getCount() < 1) {
                RulesApplication.showToast(R.string.item_not_found);
            } else {
                cursor.moveToPosition(0);
                String display = cursor.getString(5);
                result = cursor.getString(7);
                result = display + " " + result;
                result = RulesApplication.formatText(result);
            }
            cursor.close();
        }
        // An empty formatted result is not copied and shows no toast.
        if(result != null && !result.isEmpty()) {
            final ClipboardManager clipboard = (ClipboardManager)
                    getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData.Item item = new ClipData.Item(result);
            // Uses a null label with an explicit text/plain MIME type.
            final ClipData clip = new ClipData(null,
                    new String[]{"text/plain"}, item);
            clipboard.setPrimaryClip(clip);
            RulesApplication.showToast(R.string.copied_to_clipboard);
        }
    }

    public int getPageIndex() { return pageIndex; }

    public String getCurrentPosition() {
        if(browser == null) return "";
        return browser.getCurrentPosition();
    }

    /**
     * Null when the browser last reported a negative section.
     */
    public String getPageCode() { return pageCode; }

    /**
     * Calls BrowserView.goBack; does nothing before the view exists.
     */
    public void reloadBrowser() {
        if(browser == null) return;
        browser.goBack();
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
    }

    /**
     * Returns the existing dialog when there is one, and the field is not reset in this class, so
     * the listeners below are set up once and keep acting on that same dialog.
     */
    public Dialog createDialog(final Activity activity) {
        if(dialog != null)
            return dialog;
        final Dialog result = new Dialog(activity);
        result.setContentView(R.layout.bookmark_dialog);
        result.setTitle(getString(R.string.bookmark_dialog_title));
        result.setCancelable(true);
        // save button
        Button button = result.findViewById(R.id.save_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reads the comment box at click time, stores it for selectedId and closes the
                // dialog.
                saveBookmark(((TextView)result.findViewById(R.id.bookmark_comment))
                        .getText().toString());
                result.dismiss();
            }
        });
        // cancel button
        button = result.findViewById(R.id.cancel_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses cancel rather than dismiss, so any cancel listener on the dialog runs;
                // nothing is saved.
                result.cancel();
            }
        });
        // save on keyboard action
        final EditText editText = result.findViewById(R.id.bookmark_comment);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(final TextView v, final int actionId,
                                        final KeyEvent event)
          {
              // The done, go, search and send keyboard actions save like the button; other actions
              // return false so the editor handles them itself.
              if(actionId == EditorInfo.IME_ACTION_DONE
                      || actionId == EditorInfo.IME_ACTION_GO
                      || actionId == EditorInfo.IME_ACTION_SEARCH
                      || actionId == EditorInfo.IME_ACTION_SEND)
              {
                  saveBookmark(((TextView)result.findViewById(R.id.bookmark_comment))
                          .getText().toString());
                  result.dismiss();
                  return true;
              }
              return false;
          }
        });
        // context menu item that clears the comment
        editText.setOnCreateContextMenuListener(
                new View.OnCreateContextMenuListener()
                {
                    @Override
                    public void onCreateContextMenu(final ContextMenu menu,
                                                    final View v,
                                                    final ContextMenu.ContextMenuInfo info)
                    {
                        // Adds a clear-comment entry to the field's context menu; returning false
                        // lets normal menu handling continue.
                        menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.clear_comment)
                            .setOnMenuItemClickListener(
                            new MenuItem.OnMenuItemClickListener()
                            {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    ((TextView)result.findViewById(R.id.bookmark_comment)).
                                            setText("");
                                    return false;
                                }
                            });
                    }
                });
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle state)
    {
        // Builds the view tree and every helper the button setup relies on, in this order: browser
        // and its event listener, theme colors, navigator, radial menu, first-run hint, then the
        // delayed setUpButtons.
        final Context context = getContext();
        final FragmentActivity activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_browser,
                parent, false);
        browser = rootView.findViewById(R.id.browser_view);
        browser.setBrowserEventListener(
                new BrowserView.BrowserEventListener() {
                    // Called by the browser when a section is shown: records pageIndex and the
                    // matching subsection id as pageCode (null for a negative index), and clears
                    // the swipe and radial-menu state left from the gesture that led here.
                    public void onSectionChanged(final int section) {
                        pageIndex = section;
                        pageCode = (pageIndex < 0) ? null : BrowserView.sectionIndex.subsectionIds.get(pageIndex);
                        controls.close();
                        browser.touchLocked = false;
                        swipeDirection = 0;
                        // A pending query is searched 400 ms after each section change; query
                        // stays set until the navigator reports it closed, so later section
                        // changes search again until then.
                        if(query != null) {
                            final Handler handler =
                                    new Handler(Looper.getMainLooper());
                            handler.postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            navigator.search(query);
                                        }
                                    }, 400);
                        } else
                            navigator.clear();
                        ignoreTouch = false;
                        if (pageListener != null) {
                            pageListener.onPageSelected(section);
                        }
                    }
                    public void onNavigating() {
                        ignoreTouch = false;
                    }
                });
        if(activity != null) {
            // The six attributes are read by index in this exact order, so getResourceId(0) is the
            // link color and getResourceId(5) the font family; both lists have to stay aligned.
            final int[] attrs = new int[] {
                    android.R.attr.textColorLink,
                    R.attr.browserTextColor,
                    R.attr.browserBackgroundColor,
                    R.attr.browserHighlightColor,
                    R.attr.browserTitleColor,
                    R.attr.browserFontFamily
            };
            // Values come from the style themeResId rather than from the activity theme's own
            // attributes.
            final TypedArray styles = activity.getTheme()
                    .obtainStyledAttributes(themeResId, attrs);
            if(styles != null) {
                int res = styles.getResourceId(0, 0);
                browser.linkColor = getResources().getColor(res);
                res = styles.getResourceId(1, 0);
                browser.textColor = getResources().getColor(res);
                res = styles.getResourceId(2, 0);
                browser.backgroundColor = getResources().getColor(res);
                res = styles.getResourceId(3, 0);
                browser.highlightColor = getResources().getColor(res);
                res = styles.getResourceId(4, 0);
                browser.titleColor = getResources().getColor(res);
                browser.fontFamily = getResources().getString(
                        styles.getResourceId(5, 0)
                );
                styles.recycle();
            }
        }
        navigator = new PageNavigator(
                activity, (ViewGroup) rootView, browser);
        navigator.setListener(new PageNavigator.NavigatorListener() {
            // Closing the navigator, cancelled or not, drops the pending query.
            @Override
            public void onClosed(final Boolean cancelled) {
                // forget the pending query
                query = null;
            }
        });
        controls = new RadialMenu(activity, (ViewGroup) rootView, browser);
        // The menu is always created, but it gets a listener only when controls are enabled.
        controls.setActive(controlsEnabled);
        if(controlsEnabled) {
            controls.setListener(new RadialMenu.RadialMenuListener() {
                public void onItemChosen(final int pos) {
                    // Choosing the current section again does nothing; any other position opens
                    // that subsection's page.
                    if(pos != browser.currentSection)
                        browser.openPage(BrowserView.sectionIndex.subsectionIds.get(pos));
                }
                public void onPageChosen(final int pos) {
                    // A changed position is saved as "brightness" in the preferences file named
                    // after the package plus "_preferences"; an unchanged one writes nothing.
                    if(pos != brightness) {
                        brightness = pos;
                        final Context context = getActivity();
                        final Context ctx = getContext();
                        if(ctx != null && context != null) {
                            final String name = ctx.getPackageName() + "_preferences";
                            final SharedPreferences.Editor editor = context
                                    .getSharedPreferences(name, Context.MODE_PRIVATE).edit();
                            editor.putInt("brightness", pos);
                            editor.apply();
                        }
                    }
                }
                public void onItemConfirmed(final int pos) {
                    // Position 1 bookmarks and position 2 copies the browser's current item; other
                    // positions do nothing here.
                    if(pos == 1) {
                        // bookmark item with the given id
                        showBookmarkDialog(browser.getCurrentItemId());

                    }
                    if(pos == 2) {
                        // copy item with the given id
                        copyItemText(browser.getCurrentItemId());
                    }
                }
            });
        }
        if(context != null && activity != null) {
            final SharedPreferences sp = activity
                    .getSharedPreferences("app_pref", Context.MODE_PRIVATE);
            // On first run the hint appears 500 ms later, and the flag is written at once, so the
            // hint is not scheduled again on later runs.
            if(sp.getBoolean("firstrun", true)) {
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                    new Runnable() {
                        public void run() {
                            showHintView();
                        }
                    }, 500);

                final SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("firstrun", false);
                editor.apply();
            }
        }
        // setUpButtons runs 100 ms after the view is returned; until then the buttons and the
        // touch layer have no listeners.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                new Runnable() {
                    public void run() {
                        setUpButtons();
                    }
                }, 100);
        return rootView;
    }

    /**
     * Only dismisses; the field keeps its reference, so createDialog hands back the same dialog
     * next time.
     */
    public void dismissDialog() {
        if(dialog == null) return;
        if(dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the dialog on pause keeps it from staying up once the fragment is no longer in
        // front.
        dismissDialog();
    }

}
