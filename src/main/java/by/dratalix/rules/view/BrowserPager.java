package by.dratalix.rules.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BrowserPager extends RelativeLayout {

  public BrowserPager(Context this_context, AttributeSet right_attrs) {
    super(this_context, right_attrs);
  }

  @Override
  protected void onLayout(boolean right_changed, int right_left, int right_top, int right_right, int right_bottom) {
    super.onLayout(right_changed, right_left, right_top, right_right, right_bottom);
    // Lets the normal layout run first, then widens tagged children that are not GONE (visibility
    // 8).
    for(int this_i = 0, this_n = getChildCount(); this_i < this_n; this_i++) {
      View this_child = getChildAt(this_i);
      if(this_child.getVisibility() != 8) {
        String this_tag = (String) this_child.getTag();
        // Tagged children keep the pager's full size plus their own padding
        if(this_tag != null && this_tag.equals("nochangedimensions")) {
          // Left and top stay where RelativeLayout put them. A 400px-wide pager and a child with
          // 10px side paddings give a 420px-wide child.
          this_child.layout(this_child.getLeft(), this_child.getTop(),
              this_child.getLeft() + getWidth() + this_child.getPaddingLeft() + this_child.getPaddingRight(),
              this_child.getTop() + getHeight() + this_child.getPaddingTop() + this_child.getPaddingBottom());
        }
      }
    }

  }
}
