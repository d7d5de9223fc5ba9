/*
 * An EditText that shows an optional left icon and, only while it is focused and holds text, a
 * right-side delete icon; releasing a tap over that icon clears the text. The text watcher, the
 * focus callback and setPrefixDrawable all call refreshDrawables, which rebuilds both compound
 * drawables from the current state, so the delete icon follows text length and focus with no
 * separate flag to keep in step.
 */
package com.alteto.jiucai.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.alteto.jiucai.R;

/**
 * 带清除按钮的输入框：左侧可设图标，获得焦点且有内容时右侧显示删除图标，点击删除图标清空内容
 * 
 */
public class EditTextWithDel extends EditText {

  private Drawable prefixDrawable;
  private Drawable delDrawable;

  public EditTextWithDel(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Bounds must be set here because setCompoundDrawables draws each drawable with the bounds it
    // already has, unlike the intrinsic-bounds variant.
    delDrawable = context.getDrawable(R.drawable.ic_delete);
    delDrawable.setBounds(0, 0, delDrawable.getIntrinsicWidth(), delDrawable.getIntrinsicHeight());
    addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        refreshDrawables();
      }
    });
  }

  /**
   * 设置左侧图标
   * 
   * @param resId
   *          图标资源
   */
  public void setPrefixDrawable(int resId) {
    prefixDrawable = getContext().getDrawable(resId);
    prefixDrawable.setBounds(0, 0, prefixDrawable.getIntrinsicWidth(),
        prefixDrawable.getIntrinsicHeight());
    refreshDrawables();
  }

  /**
   * 删除图标是否显示
   */
  private boolean isDelShown() {
    return isFocused() && length() > 0;
  }

  private void refreshDrawables() {
    // The super constructor may set text before delDrawable exists.
    if (delDrawable == null) {
      return;
    }
    // The prefix is passed on every refresh so that updating the right icon keeps any left icon;
    // it stays null until setPrefixDrawable is called.
    setCompoundDrawables(prefixDrawable, null, isDelShown() ? delDrawable : null, null);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
    refreshDrawables();
  }

  /**
   * getTotalPaddingRight includes the right drawable's width, so the hit zone runs from the icon's
   * left edge to the view's right edge; with width 300 and total right padding 60, an up event at
   * x 240..300 clears. Returning true consumes the event, so the normal touch handling does not
   * also run.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // 抬起点落在右侧删除图标区域内时清空内容
    if (event.getAction() == MotionEvent.ACTION_UP && isDelShown()
        && event.getX() >= getWidth() - getTotalPaddingRight()
        && event.getX() <= getWidth()) {
      setText("");
      return true;
    }
    return super.onTouchEvent(event);
  }
}
