package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A rule block of an article: a text view with a frame drawn over its background colour.
 */
public class RuleItemView extends TextView {

    private Drawable frame = null;

    public RuleItemView(Context context) {
        super(context);
    }

    /**
     * The frame is drawn over the whole view after the text; its padding becomes the view's.
     */
    public void setFrame(int drawableRes) {
        frame = ContextCompat.getDrawable(getContext(), drawableRes);
        Rect padding = new Rect();
        if ((null != frame) && frame.getPadding(padding))
            setPadding(padding.left, padding.top, padding.right, padding.bottom);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (null != frame) {
            frame.setBounds(0, 0, getWidth(), getHeight());
            frame.draw(canvas);
        }
    }
}
