package by.dratalix.rules.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Draws its content at an adjustable opacity; setWillNotDraw(false) makes sure onDraw runs so the
 * layer is applied.
 */
public class AlphaImageView extends AppCompatImageView {
  
  /**
   * Range 0 (invisible) to 255 (unchanged).
   */
  private int this_opacity = 255;
  
  public AlphaImageView(Context this_context, AttributeSet right_attrs){
    super(this_context, right_attrs);
    setWillNotDraw(false);
  }
  
  public int getAlpha_() {
    return this_opacity;
  }

  @Override
  public void onDraw(Canvas right_canvas){
    // Later drawing goes into an offscreen layer blended at this_opacity; flag value 31 saves all
    // state.
    right_canvas.saveLayerAlpha(0.0F, 0.0F, getWidth(), getHeight(), this_opacity, 31);
    super.onDraw(right_canvas);
  }
  
  public void setAlpha_(int right_alpha) {
    this_opacity = right_alpha;
    invalidate();
  }
}
