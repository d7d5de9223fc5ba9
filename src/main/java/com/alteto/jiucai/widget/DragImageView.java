/*
 * An image view that draws through a Matrix so the picture can be fitted, dragged and
 * pinch-zoomed. fitImage resets the matrix to fit and centre the drawable whenever the drawable,
 * the view size or the area limits change, and records that fit as mMinScale. onTouchEvent adds
 * translations and scales to the same matrix. keepInArea corrects each change so the picture is
 * centred on a short axis and leaves no empty edge on a long one. A tap without movement finishes
 * the activity from setmActivity, or performs a click when none is set.
 */
package com.alteto.jiucai.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的图片：图片先按屏幕大小居中显示，缩放范围为初始大小的1~4倍；单击关闭所在Activity
 * 
 */
public class DragImageView extends ImageView {

  /**
   * Touch mode: NONE between gestures, DRAG with one finger, ZOOM once a second finger lands.
   */
  private static final int NONE = 0;
  private static final int DRAG = 1;
  private static final int ZOOM = 2;
  private static final float MAX_ZOOM = 4f;

  private Activity mActivity;
  /**
   * Optional limits on the visible area; 0 means use the view's own size.
   */
  private int screen_W;
  private int screen_H;

  private Matrix mMatrix;
  /**
   * The scale that fits the whole drawable in the area. Zoom is kept between this and MAX_ZOOM
   * times it.
   */
  private float mMinScale;
  private int mode = NONE;
  /**
   * Set once the finger passes the touch slop or a second finger lands. A gesture that ends with
   * it still false counts as a tap.
   */
  private boolean moved;
  private float lastX, lastY;
  private float downX, downY;
  private float lastDistance;

  public DragImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The MATRIX scale type lets setImageMatrix control drawing instead of the built-in fits.
    setScaleType(ScaleType.MATRIX);
  }

  public void setmActivity(Activity activity) {
    mActivity = activity;
  }

  /**
   * 设置可视区域宽度
   */
  public void setScreen_W(int screen_W) {
    this.screen_W = screen_W;
    fitImage();
  }

  /**
   * 设置可视区域高度
   */
  public void setScreen_H(int screen_H) {
    this.screen_H = screen_H;
    fitImage();
  }

  private int areaWidth() {
    // With a limit set, the smaller of the limit and the laid-out size is used, or the limit alone
    // before layout; without a limit, the view size. A limit of 1080 on a 720 px view gives 720.
    return screen_W > 0 ? Math.min(screen_W, getWidth() > 0 ? getWidth() : screen_W) : getWidth();
  }

  private int areaHeight() {
    return screen_H > 0 ? Math.min(screen_H, getHeight() > 0 ? getHeight() : screen_H) : getHeight();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    fitImage();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitImage();
  }

  /**
   * 图片按可视区域等比缩放并居中
   */
  private void fitImage() {
    Drawable d = getDrawable();
    int w = areaWidth();
    int h = areaHeight();
    // Skipped while sizes are unknown. mMatrix stays null until the first fit succeeds, which
    // onTouchEvent checks.
    if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
      return;
    }
    if (mMatrix == null) {
      mMatrix = new Matrix();
    }
    // A 2000x1000 drawable in a 1000x1500 area gives min(0.5, 1.5) = 0.5, so it is drawn at
    // 1000x500 and moved down by (1500 - 500) / 2 = 500.
    mMinScale = Math.min((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
    mMatrix.reset();
    mMatrix.postScale(mMinScale, mMinScale);
    mMatrix.postTranslate((w - d.getIntrinsicWidth() * mMinScale) / 2,
        (h - d.getIntrinsicHeight() * mMinScale) / 2);
    setImageMatrix(mMatrix);
  }

  /**
   * 当前缩放倍数
   */
  private float currentScale() {
    float[] values = new float[9];
    mMatrix.getValues(values);
    // Only uniform scales and translations are applied, so the X scale stands for both axes.
    return values[Matrix.MSCALE_X];
  }

  /**
   * 图片小于可视区域的方向居中，大于时不留空边
   */
  private void keepInArea() {
    Drawable d = getDrawable();
    RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
    // Maps the drawable's bounds through the matrix to find where it is drawn now.
    mMatrix.mapRect(rect);
    int w = areaWidth();
    int h = areaHeight();
    float dx = 0, dy = 0;
    // A drawn width of 1600 in a 1000 area with its left edge at 50 shifts by -50 to close the
    // gap. A drawn width of 800 is centred wherever it was.
    if (rect.width() <= w) {
      dx = (w - rect.width()) / 2 - rect.left;
    } else if (rect.left > 0) {
      dx = -rect.left;
    } else if (rect.right < w) {
      dx = w - rect.right;
    }
    if (rect.height() <= h) {
      dy = (h - rect.height()) / 2 - rect.top;
    } else if (rect.top > 0) {
      dy = -rect.top;
    } else if (rect.bottom < h) {
      dy = h - rect.bottom;
    }
    mMatrix.postTranslate(dx, dy);
  }

  private static float distance(MotionEvent event) {
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt(x * x + y * y);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (mMatrix == null) {
      fitImage();
    }
    // Gestures are tracked even without a drawable, so taps still work; the matrix is changed only
    // when ready.
    boolean ready = mMatrix != null && getDrawable() != null;
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      mode = DRAG;
      moved = false;
      downX = lastX = event.getX();
      downY = lastY = event.getY();
      break;
    case MotionEvent.ACTION_POINTER_DOWN:
      if (event.getPointerCount() >= 2) {
        mode = ZOOM;
        // A second finger makes the gesture a non-tap even if nothing moves.
        moved = true;
        lastDistance = distance(event);
      }
      break;
    case MotionEvent.ACTION_MOVE:
      if (mode == DRAG) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
          moved = true;
        }
        if (moved && ready) {
          // Moves by the change since the last event, not since DOWN, so the correction from
          // keepInArea is not undone on the next move.
          mMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
          keepInArea();
          setImageMatrix(mMatrix);
        }
        lastX = event.getX();
        lastY = event.getY();
      } else if (mode == ZOOM && event.getPointerCount() >= 2 && ready) {
        float dist = distance(event);
        if (lastDistance > 0 && dist > 0) {
          // The ratio of the finger spacing now to the spacing at the last event. With mMinScale
          // 0.5 and a current scale of 1.5, a ratio of 2 is cut to 0.5 * 4 / 1.5 ≈ 1.33, ending at
          // 2.0, which is four times the fit.
          float scale = dist / lastDistance;
          float current = currentScale();
          // 限制在初始大小的1~MAX_ZOOM倍之间
          scale = Math.max(mMinScale / current, Math.min(scale, mMinScale * MAX_ZOOM / current));
          // Scales about the midpoint between the first two fingers, so the point under them stays
          // in place.
          mMatrix.postScale(scale, scale, (event.getX(0) + event.getX(1)) / 2,
              (event.getY(0) + event.getY(1)) / 2);
          keepInArea();
          setImageMatrix(mMatrix);
        }
        // Updated even when no scale is applied, so the next ratio is measured against this event.
        lastDistance = dist;
      }
      break;
    case MotionEvent.ACTION_POINTER_UP:
      // 剩下一根手指时继续拖动，以它为新的起点
      mode = DRAG;
      // If pointer 0 lifted, pointer 1 becomes the drag anchor, otherwise pointer 0 does, so the
      // picture doesn't jump when one finger lifts.
      int left = event.getActionIndex() == 0 ? 1 : 0;
      lastX = event.getX(left);
      lastY = event.getY(left);
      break;
    case MotionEvent.ACTION_UP:
      // No slop crossed and no second finger: treated as a tap.
      if (!moved) {
        if (mActivity != null) {
          mActivity.finish();
        } else {
          performClick();
        }
      }
      mode = NONE;
      break;
    case MotionEvent.ACTION_CANCEL:
      mode = NONE;
      break;
    }
    // Returns true for every event, including DOWN, so the rest of the gesture keeps coming to
    // this view.
    return true;
  }
}
