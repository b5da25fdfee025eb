/*
 * Checks how ImageFlowLayout measures and places children. Each ImageView is sized at its
 * drawable's intrinsic size times the layout's scale and placed left to right with its margins.
 * When the next cell would exceed the available width, it moves to a new row that starts below the
 * tallest cell of the row before.
 */
package app.widget;

import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageFlowLayoutTest {

    private static ImageView image(ImageFlowLayout layout, int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        ImageView view = new ImageView(layout.getContext());
        view.setImageDrawable(drawable);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(2, 3, 4, 5);
        layout.addView(view, lp);
        return view;
    }

    private static void assertBounds(View v, int left, int top, int width, int height) {
        assertEquals(left, v.getLeft());
        assertEquals(top, v.getTop());
        assertEquals(width, v.getWidth());
        assertEquals(height, v.getHeight());
    }

    @Test
    public void imagesFlowLeftToRightAtScaledSizeAndWrapWhenTheWidthRunsOut() {
        ImageFlowLayout layout = new ImageFlowLayout(RuntimeEnvironment.getApplication());
        layout.scale = 0.5f;
        layout.setPadding(5, 1, 5, 1);
        // Cells are scaled size + margins (2+4 wide, 3+5 high): 26 x 23, the tall one 26 x 38.
        ImageView a = image(layout, 40, 30), b = image(layout, 40, 60), c = image(layout, 40, 30), d = image(layout, 40, 30);

        // 100 wide less 10 of padding holds three cells (78); the fourth starts a new row below the tallest.
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(78 + 10, layout.getMeasuredWidth());
        // Height is top padding 1, plus the first row's tallest cell 38, plus the second row's 23,
        // plus bottom padding 1, which gives 63.
        assertEquals(38 + 23 + 2, layout.getMeasuredHeight());
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        // Left is padding 5 plus left margin 2, giving 7. Top is padding 1 plus top margin 3,
        // giving 4. The size is 40 x 30 halved.
        assertBounds(a, 7, 4, 20, 15);
        // Starts after a's width and right margin and its own left margin: 7 + 20 + 4 + 2 = 33.
        assertBounds(b, 33, 4, 20, 30);
        assertBounds(c, 59, 4, 20, 15);
        // The second row starts below the first row's tallest cell: padding 1, plus 38, plus top
        // margin 3, giving 42.
        assertBounds(d, 7, 1 + 38 + 3, 20, 15);
    }
}
