/*
 * Arranges child images in rows. onMeasure sizes each visible child exactly from its drawable and
 * scale. onLayout repeats the same wrapping rule on the measured sizes, so both passes break rows
 * before the same children while the width stays the same. Both passes cast children's params to
 * MarginLayoutParams, and the param overrides convert other params when a child is added.
 */
package app.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Lays its images out left to right, wrapping to a new row when the width runs out. Each image
 * is sized to its drawable's intrinsic size times scale; margins are honoured.
 */
public class ImageFlowLayout extends ViewGroup {
    /**
     * Multiplier on the drawables' intrinsic size. Changing this field does not request a new
     * layout by itself.
     */
    public float scale = 1;

    public ImageFlowLayout(Context context) {
        super(context);
    }

    /**
     * Rounds and clamps at zero, so a drawable without an intrinsic size (-1) gives 0. For
     * example, 40 px at scale 0.6 gives 24.
     */
    private int scaled(int size) {
        return Math.max(0, Math.round(size * scale));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a width limit rows never wrap. Otherwise the limit is the width inside the
        // padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // A child that is not an image, or an image with no drawable, is measured at 0 by 0
            // but still takes up its margins.
            Drawable drawable = child instanceof ImageView ? ((ImageView) child).getDrawable() : null;
            int width = drawable == null ? 0 : scaled(drawable.getIntrinsicWidth());
            int height = drawable == null ? 0 : scaled(drawable.getIntrinsicHeight());
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cellWidth = width + lp.leftMargin + lp.rightMargin;
            int cellHeight = height + lp.topMargin + lp.bottomMargin;
            // The x > 0 test puts a cell wider than the limit alone on its own row rather than
            // leaving an empty row. With maxWidth 100 and cells 60 and 50, the second cell reaches
            // 110, so it starts a new row below the first.
            if (x > 0 && x + cellWidth > maxWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += cellWidth;
            rowHeight = Math.max(rowHeight, cellHeight);
            usedWidth = Math.max(usedWidth, x);
        }
        // resolveSize keeps the wanted size under UNSPECIFIED, caps it under AT_MOST, and takes
        // the given size under EXACTLY.
        setMeasuredDimension(
                resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The limit comes from the final bounds, so the breaks match onMeasure only when this
        // width equals the measured limit.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cellWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int cellHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + cellWidth > maxWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            // Padding offsets the whole flow, and the left and top margins offset the child within
            // its cell.
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = getPaddingTop() + y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += cellWidth;
            rowHeight = Math.max(rowHeight, cellHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default params carry margins because both passes cast to MarginLayoutParams.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }
}
