package by.dratalix.rules.view;

import by.dratalix.rules.R;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import by.dratalix.rules.RulesApplication;

/**
 * Horizontally scrolling, centred row of icon items. Clicks report the drawable id that was passed
 * to addIcon.
 */
public class IconScroller extends HorizontalScrollView {
  
  private View.OnClickListener hookOnClick;
  
  private LinearLayout hookSelectorView;
  
  private OnIconClickListener mIconListener;

  public IconScroller(Context this_context, AttributeSet right_attrs) {
    super(this_context, right_attrs);
    setup();
  }
  

  private void setup() {
    Context this_context = getContext();
    hookSelectorView = new LinearLayout(this_context);
    FrameLayout.LayoutParams this_params = new FrameLayout.LayoutParams(-1, -1);
    hookSelectorView.setLayoutParams(this_params);
    hookSelectorView.setOrientation(LinearLayout.HORIZONTAL);
    hookSelectorView.setPadding(RulesApplication.dpToPx(10.0F), 0, RulesApplication.dpToPx(10.0F), 0);
    hookSelectorView.setGravity(Gravity.CENTER_VERTICAL);
    addView(hookSelectorView);
    hookOnClick = new View.OnClickListener() {
      @Override
      public void onClick(View right_v) {
        // Subtracting 300 reverses the offset set in addIcon, giving the icon resource id.
        if(IconScroller.this.mIconListener != null)
          IconScroller.this.mIconListener.onIconClick(right_v.getId() - 300);
      }
    };
  }
  
  public void addIcon(int right_icon, int right_text) {
    // The context must be an Activity, or the cast throws.
    LayoutInflater this_inflater = ((Activity) getContext()).getLayoutInflater();
    View this_item = this_inflater.inflate(R.layout.icon_scroller_item, hookSelectorView, false);
    ImageView this_imageView = (ImageView) this_item.findViewById(R.id.icon_image);
    this_imageView.setImageResource(right_icon);
    TextView this_textView2 = (TextView) this_item.findViewById(R.id.icon_text);
    this_textView2.setText(right_text);
    this_item.setOnClickListener(hookOnClick);
    // The view id carries the icon resource, offset by 300
    this_item.setId(right_icon + 300);
    hookSelectorView.addView(this_item);
  }
  
  @Override
  protected void onMeasure(int right_widthMeasureSpec, int right_heightMeasureSpec) {
    super.onMeasure(right_widthMeasureSpec, right_heightMeasureSpec);
    int this_width = View.MeasureSpec.getSize(right_widthMeasureSpec);
    // Child 0 is always hookSelectorView, added in setup.
    int this_childMeasuredWidth = getChildAt(0).getMeasuredWidth();
    // Centres a row narrower than the scroller: width 600 and row 400 give a left padding of 100.
    // Wider rows get 0 and scroll.
    if(this_width > this_childMeasuredWidth) this_childMeasuredWidth = (this_width - this_childMeasuredWidth) / 2;
    else this_childMeasuredWidth = 0;
    setPadding(this_childMeasuredWidth, 0, 0, 0);
  }
  
  public void setOnIconClickListener(OnIconClickListener this_listener) {
    mIconListener = this_listener;
  }
  
  /**
   * right_id is an icon resource id as given to addIcon. Every item is reset first, so values
   * below 1 only clear the highlight.
   */
  public void setSelected(int right_id) {
    for(int this_i = 0, this_n = hookSelectorView.getChildCount(); this_i < this_n; this_i++) {
      hookSelectorView.getChildAt(this_i).setBackgroundResource(R.drawable.icon_background);
    }
    if(right_id >= 1) {
      hookSelectorView.findViewById(right_id + 300).setBackgroundResource(R.drawable.icon_background_selected);
    }
  }

  public interface OnIconClickListener {
    void onIconClick(int whichIcon);
  }
}
