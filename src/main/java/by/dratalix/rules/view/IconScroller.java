/*
 * Shows a horizontally scrolling row of icon-and-caption items, centred when the row is narrower
 * than the scroller, and reports taps by icon resource id. setup builds one inner horizontal row,
 * and addIcon inflates items into it. Each item's view id is its icon resource plus 300, so the
 * shared click listener and setSelected move between resource and view by that offset. onMeasure
 * pads the left side to centre the row. The context must be an Activity, because addIcon casts it
 * to get an inflater.
 */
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

public class IconScroller extends HorizontalScrollView {
  
  /**
   * One listener shared by every item; it maps the tapped view's id back to the icon resource.
   */
  private View.OnClickListener hookOnClick;
  
  private LinearLayout hookSelectorView;
  
  private OnIconClickListener mIconListener;

  public IconScroller(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup();
  }
  

  private void setup() {
    Context context = getContext();
    hookSelectorView = new LinearLayout(context);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    hookSelectorView.setLayoutParams(params);
    hookSelectorView.setOrientation(LinearLayout.HORIZONTAL);
    // 10dp of padding at each end of the row.
    hookSelectorView.setPadding(RulesApplication.dpToPx(10.0F), 0, RulesApplication.dpToPx(10.0F), 0);
    hookSelectorView.setGravity(Gravity.CENTER_VERTICAL);
    addView(hookSelectorView);
    hookOnClick = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps before a listener is set are ignored; otherwise 300 is subtracted to undo the id
        // offset from addIcon.
        if(IconScroller.this.mIconListener != null)
          IconScroller.this.mIconListener.onIconClick(v.getId() - 300);
      }
    };
  }
  
  public void addIcon(int icon, int text) {
    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
    // attachToRoot is false so the row's layout params apply, and the item is added explicitly at
    // the end.
    View item = inflater.inflate(R.layout.icon_scroller_item, hookSelectorView, false);
    ImageView imageView = item.findViewById(R.id.icon_image);
    imageView.setImageResource(icon);
    TextView textView = item.findViewById(R.id.icon_text);
    textView.setText(text);
    item.setOnClickListener(hookOnClick);
    // The view id carries the icon resource, offset by 300
    item.setId(icon + 300);
    hookSelectorView.addView(item);
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    // Child 0 is the row added in setup, which is this scroller's only child.
    int childMeasuredWidth = getChildAt(0).getMeasuredWidth();
    // Centres the row: a 1000px scroller with a 600px row gets (1000 - 600) / 2 = 200px of left
    // padding, and a row as wide or wider gets 0 and scrolls instead.
    if(width > childMeasuredWidth) childMeasuredWidth = (width - childMeasuredWidth) / 2;
    else childMeasuredWidth = 0;
    setPadding(childMeasuredWidth, 0, 0, 0);
  }
  
  public void setOnIconClickListener(OnIconClickListener listener) {
    mIconListener = listener;
  }
  
  /**
   * id is an icon resource id as given to addIcon. Every item is reset first, so values
   * below 1 only clear the highlight.
   */
  public void setSelected(int id) {
    for(int i = 0, n = hookSelectorView.getChildCount(); i < n; i++) {
      hookSelectorView.getChildAt(i).setBackgroundResource(R.drawable.icon_background);
    }
    if(id >= 1) {
      hookSelectorView.findViewById(id + 300).setBackgroundResource(R.drawable.icon_background_selected);
    }
  }

  public interface OnIconClickListener {
    void onIconClick(int whichIcon);
  }
}
