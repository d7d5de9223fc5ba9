/*
 * Title bar that shows a title and a stock code beside a back button: the constructor inflates its
 * layout into this LinearLayout and finds the three views, and the setters change their text or
 * text size or attach a back listener.
 */
package com.alteto.jiucai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteto.jiucai.R;

/**
 * 自定义标题
 * 
 */
public class TitleViewWithCode extends LinearLayout {

  private TextView titleText;
  private Button titleBack;
  private TextView stkcodeTextView;

  public TitleViewWithCode(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflating with this as root adds the children here; the findViewById lookups after it depend
    // on that.
    LayoutInflater.from(context).inflate(R.layout.widget_titleview_withcode, this);
    titleBack = (Button) findViewById(R.id.title_back);
    titleText = (TextView) findViewById(R.id.title_text);
    stkcodeTextView = (TextView) findViewById(R.id.stkcode_text);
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
   * 设置股票代码文本
   * 
   * @param stkcode
   */
  public void setStkCode(String stkcode) {
    stkcodeTextView.setText(stkcode);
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
   * 设置标题字体大小
   * 
   * @param size
   */
  public void setTitleTextSize(float size) {
    // setTextSize(float) takes the size in scaled pixels (sp), as does setStkTextSize.
    titleText.setTextSize(size);
  }

  /**
   * 设置股票代码字体大小
   * 
   * @param size
   */
  public void setStkTextSize(float size) {
    stkcodeTextView.setTextSize(size);
  }

  /**
   * 取得返回键对象
   * 
   * @return 返回键
   */
  public Button getTitleBack() {
    // Callers can use the returned button for changes the setters do not cover, such as
    // visibility.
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
