/*
 * Drives a radial menu that opens at the touch point over a parent view, with a page slider as a
 * second step. setActive(true) must run first, because it inflates the menu layout into the parent
 * and sets the radii in pixels. open centres the menu on the touch and fans three items along an
 * arc kept on screen. onTouchMove then highlights the item under the finger, or in slider state
 * moves the page. close acts on the state field: choosing item 0 swaps to the page slider and
 * keeps the menu open; otherwise it tells the listener and fades the layout out.
 */
package by.dratalix.rules.view;

import by.dratalix.rules.R;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import by.dratalix.rules.RulesApplication;

public class RadialMenu {

    private Activity activity;

    private ViewGroup parentView;
    private BrowserView browserView;

    private RadialMenuListener listener;

    private RelativeLayout menuLayout;

    private Boolean opened = false;
    private Boolean enabled = false;

    /**
     * setActive overwrites both with 86dp and 105dp in pixels; innerRadius places the items, and
     * outerRadius offsets the label and is the pivot for the centre scale.
     */
    private int innerRadius = 86;
    private int outerRadius = 105;
    /**
     * Each row pairs a label string with the view id of one item, and the row index is the
     * selection index.
     */
    private final int[][] itemIds = {{R.string.radial_item_first, R.id.radial_item_first},
            {R.string.radial_item_second, R.id.radial_item_second},
            {R.string.radial_item_third, R.id.radial_item_third}};
    private double degreesPerRadian = 180 / Math.PI;
    /**
     * Touch point in menu-layout coordinates, set by open and used as the menu centre.
     */
    private int touchOffsetX, touchOffsetY;
    /**
     * Arc in degrees with y pointing down, so 90 is straight below the touch; endAngle may exceed
     * 360.
     */
    private int startAngle, endAngle;
    private double angleStep;
    /**
     * -1 while the finger is near the centre, otherwise an itemIds row.
     */
    private int selectedIndex;
    private int state = 0;
    /**
     * Page shown by the slider; -1 forces the next updatePage to redraw.
     */
    private int currentPage = 0;
    private int pendingIndex = 0;

    public RadialMenu(Activity act, ViewGroup layout, BrowserView browser) {
        activity = act;
        parentView = layout;
        browserView = browser;
    }

    /**
     * Positions a view by its top and left margins; when animated it slides in from the touch
     * point, since the translation starts at touchOffset minus the target and ends at zero.
     */
    private void moveItem(View item, int x, int y, Boolean animated) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) item.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        item.setLayoutParams(params);

        if (animated) {
            TranslateAnimation anim = new TranslateAnimation(touchOffsetX - x, 0, touchOffsetY - y, 0);
            anim.setFillAfter(false);
            anim.setDuration(500);
            item.startAnimation(anim);
        }
    }

    /**
     * Returns false without touching any view when the page is already shown, so small finger
     * moves within one slider step do no work.
     */
    private Boolean updatePage(int page) {
        if (page == currentPage)
            return false;

        // Names are split on underscores and only the first two parts are shown, so "A_B_C" reads
        // "A. B" and a name with no underscore is shown whole.
        String chapterParts[] = BrowserView.sectionIndex.sectionNames.get(BrowserView.sectionIndex.getChapterIndex(page)).split("_");
        String pageParts[] = BrowserView.sectionIndex.subsectionNames.get(page).split("_");
        ((TextView) menuLayout.findViewById(R.id.chapter_title))
                .setText(chapterParts[0] + (chapterParts.length > 1 ? ". " + chapterParts[1] : ""));
        ((TextView) menuLayout.findViewById(R.id.page_title))
                .setText(pageParts[0] + (pageParts.length > 1 ? ". " + pageParts[1] : ""));
        ProgressBar pageProgress = menuLayout.findViewById(R.id.page_progress);
        // Max is the last page index, so progress equals the page number.
        pageProgress.setMax(BrowserView.sectionIndex.subsectionNames.size() - 1);
        pageProgress.setProgress(page);

        currentPage = page;
        return true;
    }

    /**
     * Returns true only when the menu really closes; it returns false when the menu is not open,
     * or when item 0 switches it to the slider.
     */
    public Boolean close() {
        if (!opened)
            return false;

        switch (state) {
            case 0:
                // currentPage is set to -1 so updatePage cannot skip its first draw at the
                // browser's current section.
                if (selectedIndex == 0) {
                    menuLayout.findViewById(R.id.radial_items).setVisibility(View.GONE);
                    menuLayout.findViewById(R.id.page_selector).setVisibility(View.VISIBLE);
                    state = 1;
                    currentPage = -1;
                    updatePage(browserView.currentSection);
                    return false;
                } else if (listener != null)
                    listener.onItemConfirmed(selectedIndex);
                break;
            case 1:
                if (listener != null)
                    listener.onItemChosen(currentPage);
                break;

            case 2:
                if (listener != null)
                    listener.onPageChosen(pendingIndex);
                break;
        }

        // Marked closed at once, while the layout itself is hidden only when the 200ms fade ends.
        opened = false;

        Animation anim = new AlphaAnimation(1, 0);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (menuLayout != null)
                    menuLayout.setVisibility(View.GONE);
            }
        });
        menuLayout.startAnimation(anim);
        return true;
    }

    public Boolean isMenuOpen() {
        if (!enabled || !opened)
            return false;
        return true;
    }

    /**
     * false only clears the flag; each true call inflates and adds another menu layout to the
     * parent.
     */
    public void setActive(Boolean active) {
        enabled = active;
        if (!enabled)
            return;
        menuLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.radial_menu, parentView, false);
        parentView.addView(menuLayout);
        innerRadius = RulesApplication.dpToPx(86.0F);
        outerRadius = RulesApplication.dpToPx(105.0F);
    }

    public void setListener(RadialMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Refuses while already open, while inactive, or before setActive(true) has built the layout.
     */
    public Boolean open(MotionEvent event) {
        if (opened || !enabled || event == null || menuLayout == null)
            return false;

        menuLayout.findViewById(R.id.radial_items).setVisibility(View.VISIBLE);
        menuLayout.findViewById(R.id.page_selector).setVisibility(View.GONE);
        menuLayout.findViewById(R.id.value_selector).setVisibility(View.GONE);
        menuLayout.setVisibility(View.VISIBLE);
        menuLayout.findViewById(R.id.radial_overlay).setVisibility(View.GONE);

        int pos[] = new int[2];
        menuLayout.getLocationInWindow(pos);
        // Subtracting the layout's window position from the raw touch gives the touch in layout
        // coordinates.
        touchOffsetX = (int) event.getRawX() - pos[0];
        touchOffsetY = (int) event.getRawY() - pos[1];

        int mw = parentView.getWidth(), mh = parentView.getHeight();

        ImageView centerImage = menuLayout.findViewById(R.id.radial_center);
        moveItem(centerImage, touchOffsetX, touchOffsetY, false);

        // Move the selection label away from the touch point
        View previewText = menuLayout.findViewById(R.id.radial_label);
        int previewOffsetY;
        // The label goes to the lower half for a touch in the upper half, or above the touch
        // otherwise: with mh 1200 and outerRadius 210, a touch at y 300 gives 600 + 2*510/3 = 940,
        // and a touch at y 900 gives (900 - 210) / 3 = 230.
        if (touchOffsetY < mh / 2)
            previewOffsetY = (int) (mh / 2 + 2 * (touchOffsetY + outerRadius) / 3);
        else
            previewOffsetY = (int) ((touchOffsetY - outerRadius) / 3);
        moveItem(previewText, mw / 2, previewOffsetY, false);

        /*
         * Set up radial menu items.
         */
        double menuRadius = innerRadius + RulesApplication.dpToPx(26.0F);

        // Near an edge, acos of distance over menuRadius gives the angle where the circle crosses
        // that edge, and the arc is cut there: a touch 50px from the left with menuRadius 300
        // gives acos(1/6), about 80 degrees, so the arc runs from 260 to 460, the side facing
        // right.
        if (touchOffsetX - menuRadius < 0) {
            if (touchOffsetY - menuRadius < 0) {
                startAngle = (int) (270 + degreesPerRadian * Math.acos((double) touchOffsetY / menuRadius));
                endAngle = (int) (540 - degreesPerRadian * Math.acos((double) touchOffsetX / menuRadius));
            } else if (touchOffsetY + menuRadius > mh) {
                startAngle = (int) (180 + degreesPerRadian * Math.acos((double) touchOffsetX / menuRadius));
                endAngle = (int) (450 - degreesPerRadian * Math.acos((double) (mh - touchOffsetY) / menuRadius));
            } else {
                startAngle = (int) (180 + degreesPerRadian * Math.acos((double) touchOffsetX / menuRadius));
                endAngle = (int) (540 - degreesPerRadian * Math.acos((double) touchOffsetX / menuRadius));
            }
        } else if (touchOffsetX + menuRadius > mw) {
            if (touchOffsetY - menuRadius < 0) {
                startAngle = (int) (degreesPerRadian * Math.acos((double) (mw - touchOffsetX) / menuRadius));
                endAngle = (int) (270 - degreesPerRadian * Math.acos((double) touchOffsetY / menuRadius));
            } else if (touchOffsetY + menuRadius > mh) {
                startAngle = (int) (90 + degreesPerRadian * Math.acos((double) (mh - touchOffsetY) / menuRadius));
                endAngle = (int) (360 - degreesPerRadian * Math.acos((double) (mw - touchOffsetX) / menuRadius));
            } else {
                startAngle = (int) (degreesPerRadian * Math.acos((double) (mw - touchOffsetX) / menuRadius));
                endAngle = (int) (360 - degreesPerRadian * Math.acos((double) (mw - touchOffsetX) / menuRadius));
            }
        } else {
            if (touchOffsetY - menuRadius < 0) {
                startAngle = (int) (270 + degreesPerRadian * Math.acos((double) touchOffsetY / menuRadius));
                endAngle = (int) (630 - degreesPerRadian * Math.acos((double) touchOffsetY / menuRadius));
            } else if (touchOffsetY + menuRadius > mh) {
                startAngle = (int) (90 + degreesPerRadian * Math.acos((double) (mh - touchOffsetY) / menuRadius));
                endAngle = (int) (450 - degreesPerRadian * Math.acos((double) (mh - touchOffsetY) / menuRadius));
            } else {
                // Away from every edge the arc is the full circle, starting straight below the
                // touch.
                startAngle = 90;
                endAngle = 450;
            }
        }

        int count = itemIds.length;
        // Integer division runs before abs, so the full circle gives 360 / 3 = 120 degrees per
        // item.
        angleStep = Math.abs((endAngle - startAngle) / count);
        for (int i = 0; i < count; i++) {
            // Each item sits on the inner circle at the middle of its slice, for example at 150,
            // 270 and 390 degrees for the full circle.
            moveItem(menuLayout.findViewById(itemIds[i][1]),
                    (int) (touchOffsetX + innerRadius * Math.cos((startAngle + i * angleStep + angleStep / 2) * Math.PI / 180)),
                    (int) (touchOffsetY + innerRadius * Math.sin((startAngle + i * angleStep + angleStep / 2) * Math.PI / 180)),
                    true);
        }

        // The pivot is (outerRadius, outerRadius) in the centre image's own coordinates.
        Animation anim = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, outerRadius, outerRadius);
        anim.setFillAfter(false);
        anim.setDuration(400);
        centerImage.startAnimation(anim);

        anim = new AlphaAnimation(0, 1);
        anim.setDuration(100);
        menuLayout.startAnimation(anim);

        opened = true;

        // A new open starts in the radial state with item 0 preset, and the onTouchMove call below
        // settles the real selection; a touch still at the centre turns it into -1.
        state = 0;
        selectedIndex = 0;

        onTouchMove(event);

        return true;
    }

    /**
     * Returns false when closed or when the selection is unchanged; slider states return true.
     */
    public Boolean onTouchMove(MotionEvent event) {
        if (!opened || !enabled || event == null || menuLayout == null)
            return false;

        int pos[] = new int[2];
        menuLayout.getLocationInWindow(pos);
        double diffX = event.getRawX() - pos[0] - touchOffsetX;
        double diffY = event.getRawY() - pos[1] - touchOffsetY;
        int padding = RulesApplication.dpToPx(30.0F);

        switch (state) {
            case 1:
                // Maps x, less 30dp of padding at each side, onto pages 0 to lastPage and clamps
                // the result: width 1000, padding 90, finger at 500 and lastPage 40 give round(410
                // / 820 * 40) = 20.
                int lastPage = BrowserView.sectionIndex.subsectionNames.size() - 1;
                updatePage(Math.max(0, Math.min(Math.round((event.getRawX() - pos[0] - padding) / (menuLayout.getWidth() - padding * 2) * lastPage),
                        lastPage)));
                return true;
            case 2:
                Math.max(0, Math.min(Math.round((event.getRawX() - pos[0] - padding) / (menuLayout.getWidth() - padding * 2) * 90), 90));
                return true;
        }

        double hyp = Math.sqrt(diffX * diffX + diffY * diffY);
        double targetX, targetY;
        int index;

        // Within half the inner radius counts as no selection, so the highlight moves back to the
        // centre.
        if (hyp < innerRadius / 2) {
            // no selection
            if (selectedIndex == -1)
                return false;
            index = -1;
            targetX = touchOffsetX;
            targetY = touchOffsetY;
        } else {
            // The finger's angle is measured from startAngle, wrapped into 0 to 360 and cut into
            // slices, and the clamp covers the gap of a cut arc: with a start of 90 and 120 per
            // slice, a finger straight right gives -90, then 270, then index 2.
            double deg = Math.atan2(diffY, diffX) * 180.0 / Math.PI - startAngle;
            while (deg < 0)
                deg += 360;
            index = (int) (deg / angleStep);
            index = Math.min(itemIds.length - 1, Math.max(0, index));
            // An unchanged selection returns early, so the label and highlight are not redrawn.
            if (selectedIndex == index)
                return false;
            targetX = touchOffsetX + innerRadius
                    * Math.cos((startAngle + index * angleStep + angleStep / 2) * Math.PI / 180);
            targetY = touchOffsetY + innerRadius
                    * Math.sin((startAngle + index * angleStep + angleStep / 2) * Math.PI / 180);
        }

        selectedIndex = index;
        TextView previewText = menuLayout.findViewById(R.id.radial_label);
        previewText.setText(selectedIndex < 0 ? R.string.radial_no_selection : itemIds[selectedIndex][0]);

        moveItem(menuLayout.findViewById(R.id.radial_highlight), (int) targetX, (int) targetY, false);
        return true;
    }

    /**
     * onItemChosen gets the slider page from state 1, onPageChosen gets pendingIndex from state 2,
     * and onItemConfirmed gets a radial item index other than 0.
     */
    public static interface RadialMenuListener {
        public void onItemChosen(int pageId);

        public void onPageChosen(int pageId);

        public void onItemConfirmed(int selectedIndex);
    }
}
