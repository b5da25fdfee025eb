/*
 * Fades a linear layout's own drawing by opening an offscreen layer at the stored alpha before the
 * layout draws, and redraws whenever setOpacity changes it.
 */
package by.dratalix.rules.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AlphaLinearLayout extends LinearLayout {
  
  private int opacity = 255;
  
  public AlphaLinearLayout(Context context, AttributeSet attrs){
    super(context, attrs);
    // A LinearLayout skips onDraw by default, so without this the layer would never be opened.
    setWillNotDraw(false);
  }
  
  public int getOpacity() {
    return opacity;
  }

  @Override
  public void onDraw(Canvas canvas){
    canvas.saveLayerAlpha(0.0F, 0.0F, getWidth(), getHeight(), opacity, Canvas.ALL_SAVE_FLAG);
    super.onDraw(canvas);
  }
  
  public void setOpacity(int alpha) {
    opacity = alpha;
    // Triggers a redraw so the new alpha shows on the next draw pass.
    invalidate();
  }
}
