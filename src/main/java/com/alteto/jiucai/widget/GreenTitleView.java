/*
 * Title bar with a back button: the constructor inflates its layout into this RelativeLayout,
 * paints the background with the gy_green colour and looks up the back button and title text,
 * which the setters and getter then act on.
 */
package com.alteto.jiucai.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteto.jiucai.R;

/**
 * 自定义深绿色标题(带返回箭头)
 * 
 */
public class GreenTitleView extends RelativeLayout {

  private TextView titleText;
  private Button titleBack;

  public GreenTitleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflating with this as root attaches the layout's children here, so the findViewById calls
    // below can find them.
    LayoutInflater.from(context).inflate(R.layout.widget_green_title_view,
        this);
    setBackgroundColor(getResources().getColor(R.color.gy_green));
    titleBack = (Button) findViewById(R.id.title_back);
    titleText = (TextView) findViewById(R.id.title_text);
  }

  /**
   * 为Title设置标题
   * 
   * @param text
   *          标题要显示的文本
   */
  public void setTitleText(String text) {
    titleText.setText(text);
  }

  public void setTitleText(int resid) {
    titleText.setText(resid);
  }

  /**
   * 获取返回箭头的分配对象
   * 
   * @return 返回箭头的句柄
   */
  public Button getTitleBack() {
    return titleBack;
  }

  /**
   * 设置返回按钮的事件
   * 
   * @param listener
   *          事件
   */
  public void setBackOnClickListener(View.OnClickListener listener) {
    titleBack.setOnClickListener(listener);
  }
}
