/*
 * A title bar that inflates its layout into itself, takes its initial title from the standard
 * android:text attribute in XML, and exposes the back button so callers can hide it or attach a
 * click listener.
 */
package com.alteto.jiucai.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteto.jiucai.R;

/**
 * 自定义标题(带返回键)
 * 
 */
public class TitleView extends RelativeLayout {

  private TextView titleText;
  private Button titleBack;

  public TitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.widget_title_view, this);
    titleBack = (Button) findViewById(R.id.title_back);
    titleText = (TextView) findViewById(R.id.title_text);
    // With a one-element attribute array, index 0 is android:text; the text is read before recycle
    // hands the TypedArray back.
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
    titleText.setText(a.getText(0));
    a.recycle();
  }

  /**
   * 设置标题文本
   * 
   * @param text
   */
  public void setTitleText(String text) {
    titleText.setText(text);
  }

  /**
   * 设置标题文本
   * 
   * @param resid
   */
  public void setTitleText(int resid) {
    titleText.setText(resid);
  }

  /**
   * 取得返回键对象
   * 
   * @return 返回键
   */
  public Button getTitleBack() {
    return titleBack;
  }

  /**
   * 设置返回键点击事件
   * 
   * @param listener
   */
  public void setBackOnClickListener(View.OnClickListener listener) {
    titleBack.setOnClickListener(listener);
  }
}
