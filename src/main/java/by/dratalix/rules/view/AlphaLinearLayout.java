package by.dratalix.rules.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Same opacity layer as AlphaImageView, for a LinearLayout.
 */
public class AlphaLinearLayout extends LinearLayout {
  
  private int this_opacity = 255;
  
  public AlphaLinearLayout(Context this_context, AttributeSet right_attrs){
    super(this_context, right_attrs);
    // LinearLayout skips onDraw by default; without this the opacity layer is never applied.
    setWillNotDraw(false);
  }
  
  public int getAlpha_() {
    return this_opacity;
  }

  @Override
  public void onDraw(Canvas this_surface){
    this_surface.saveLayerAlpha(0.0F, 0.0F, getWidth(), getHeight(), this_opacity, 31);
    super.onDraw(this_surface);
  }
  
  public void setAlpha_(int this_alpha_level) {
    this_opacity = this_alpha_level;
    invalidate();
  }
}
