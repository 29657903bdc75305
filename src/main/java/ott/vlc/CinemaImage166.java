/*
 * Shows an image that always fills the padded area, using its own crop matrix. A new drawable or a
 * size change reruns the fit. The fit scales by the larger of the two ratios and centers
 * horizontally. For a portrait image, only 22% of the vertical overflow sits above it instead of
 * half.
 */
package ott.vlc;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public final class CinemaImage166 extends ImageView {
 private final Matrix crop=new Matrix();
 /**
  * MATRIX scale type is required; otherwise the matrix that fit sets would be ignored.
  */
 public CinemaImage166(Context context){super(context);setScaleType(ScaleType.MATRIX);}
 /**
  * The matrix depends on the drawable's intrinsic size, so a new image must be refitted.
  */
 @Override
 public void setImageDrawable(Drawable drawable){super.setImageDrawable(drawable);fit();}
 /**
  * Example: a 100×200 drawable in a 300×300 area gives scale max(3, 1.5) = 3 and height 600. The
  * overflow is -300, so the portrait top offset is -300 × 0.22 = -66.
  */
 protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){super.onSizeChanged(width,height,oldWidth,oldHeight);fit();}
 // Center-crops the drawable; portrait images are anchored nearer the top.
 private void fit(){Drawable drawable=getDrawable();if(drawable==null||crop==null)return;int sourceWidth=drawable.getIntrinsicWidth(),sourceHeight=drawable.getIntrinsicHeight();int availableWidth=getWidth()-getPaddingLeft()-getPaddingRight();int availableHeight=getHeight()-getPaddingTop()-getPaddingBottom();if(sourceWidth<=0||sourceHeight<=0||availableWidth<=0||availableHeight<=0)return;float scale=Math.max(availableWidth/(float)sourceWidth,availableHeight/(float)sourceHeight);float top=((float)availableHeight-sourceHeight*scale)*(sourceHeight>sourceWidth?0.22f:0.5f);crop.setScale(scale,scale);crop.postTranslate(((float)availableWidth-sourceWidth*scale)*0.5f,top);setImageMatrix(crop);} }
