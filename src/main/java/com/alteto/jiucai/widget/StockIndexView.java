/*
 * Shows one market index as a name, value, change and change ratio, and opens the candle chart for
 * it when tapped. Callers fill it through either initData overload, which stores the stock code
 * and sets each text. The change and ratio setters also pass their text to TeslaUtil.colorify for
 * the matching view.
 */
package com.alteto.jiucai.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteto.jiucai.R;
import com.alteto.jiucai.StockCandleActivity;
import com.alteto.jiucai.util.TeslaUtil;

/**
 * 自定义股指行情
 * 
 */
public class StockIndexView extends LinearLayout {
  private TextView txtName;
  private TextView txtNumber;
  private TextView txtDelta;
  private TextView txtRatio;

  /**
   * Set only by initData; while it is null or empty a tap does nothing.
   */
  private String mStockCode;

  public StockIndexView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.widget_stock_index, this);
    
    txtName = (TextView) findViewById(R.id.txt_name);
    txtNumber = (TextView) findViewById(R.id.txt_number);
    txtDelta = (TextView) findViewById(R.id.txt_delta);
    txtRatio = (TextView) findViewById(R.id.txt_ratio);
    this.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // Taps before initData, or with an empty code, are ignored; otherwise the code goes to the
        // chart screen as the "stockCode" extra.
        if (!TextUtils.isEmpty(mStockCode)) {
          TeslaUtil.gotoActivity(getContext(), StockCandleActivity.class, "stockCode", mStockCode);
        }
      }
    });
  }

  /**
   * 使用自定指数名称
   * 
   * @param stkCode
   * @param nameResId
   * @param number
   * @param delta
   * @param ratio
   */
  public void initData(String stkCode, int nameResId, String number, String delta, String ratio) {
    mStockCode = stkCode;
    // Unlike the String-name overload, this one does not pass the number view to colorify.
    setIndexName(nameResId);
    setIndexNumber(number);
    setDeltaText(delta);
    setRatioText(ratio);
  }

  /**
   * 使用后台返回指数名称
   * 
   * @param stkCode
   * @param name
   * @param number
   * @param delta
   * @param ratio
   */
  public void initData(String stkCode, String name, String number, String delta, String ratio) {
    mStockCode = stkCode;
    setIndexName(name);
    setIndexNumber(number);
    setDeltaText(delta);
    setRatioText(ratio);
    // The number view is also passed to colorify with delta, the same input used for the change
    // text.
    TeslaUtil.colorify(getContext(), delta, txtNumber);
  }

  /**
   * 设置指数名称
   * 
   * @param indexName
   *          指数名称
   */
  public void setIndexName(String indexName) {
    txtName.setText(indexName);
  }

  /**
   * 设置指数名称
   * 
   * @param resid
   */
  public void setIndexName(int resid) {
    txtName.setText(resid);
  }

  /**
   * 设置指数数字
   * 
   * @param indexNumber
   *          指数数字
   */
  public void setIndexNumber(String indexNumber) {
    txtNumber.setText(indexNumber);
  }

  /**
   * 设置差额
   * 
   * @param delta
   */
  public void setDeltaText(String delta) {
    txtDelta.setText(delta);
    TeslaUtil.colorify(getContext(), delta, txtDelta);
  }

  /**
   * 设置比例
   * 
   * @param ratio
   */
  public void setRatioText(String ratio) {
    txtRatio.setText(ratio);
    // The ratio view is coloured from its own text, not from the delta.
    TeslaUtil.colorify(getContext(), ratio, txtRatio);
  }
}
