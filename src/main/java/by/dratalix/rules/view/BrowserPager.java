package by.dratalix.rules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BrowserPager extends RelativeLayout {

  public BrowserPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Lets the normal layout run first, then widens tagged children that are not GONE.
    for(int i = 0, n = getChildCount(); i < n; i++) {
      View child = getChildAt(i);
      if(child.getVisibility() != View.GONE) {
        String tag = (String) child.getTag();
        // Tagged children keep the pager's full size plus their own padding
        if(tag != null && tag.equals("nochangedimensions")) {
          // Left and top stay where RelativeLayout put them. A 400px-wide pager and a child with
          // 10px side paddings give a 420px-wide child.
          child.layout(child.getLeft(), child.getTop(),
              child.getLeft() + getWidth() + child.getPaddingLeft() + child.getPaddingRight(),
              child.getTop() + getHeight() + child.getPaddingTop() + child.getPaddingBottom());
        }
      }
    }

  }
}
