/*
 * Draws the image through an offscreen layer blended at a stored opacity, so lowering the opacity
 * fades the whole image and calling setOpacity redraws it.
 */
package by.dratalix.rules.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AlphaImageView extends AppCompatImageView {
  
  /**
   * Alpha for the layer, from 0 to 255, where 255 leaves the image fully opaque.
   */
  private int opacity = 255;
  
  public AlphaImageView(Context context, AttributeSet attrs){
    super(context, attrs);
    // Clears the skip-draw flag so onDraw runs and the layer is opened.
    setWillNotDraw(false);
  }
  
  public int getOpacity() {
    return opacity;
  }

  @Override
  public void onDraw(Canvas canvas){
    // Later drawing goes into an offscreen layer blended at opacity; ALL_SAVE_FLAG saves all
    // state.
    canvas.saveLayerAlpha(0.0F, 0.0F, getWidth(), getHeight(), opacity, Canvas.ALL_SAVE_FLAG);
    super.onDraw(canvas);
  }
  
  public void setOpacity(int alpha) {
    opacity = alpha;
    invalidate();
  }
}
