/*
 * Shows one stock's daily candlestick chart with three moving-average lines, a comment overlay
 * drawn on top of it, and buttons to follow or unfollow the stock, share a screenshot and open
 * trade actions. onCreate wires the views and starts GetKlineDayTask, whose result fills mohlc and
 * mDeltaList; the chart's touch callbacks then read both lists by the selected index to refresh
 * the price and MA labels. Overlay comments pass through the shared comments list, guarded by
 * mLock: GetDanmankuTask refills it, and DanmankuTimerClass, scheduled only while the overlay is
 * switched on, takes one entry per tick or asks for more when the list is empty. Most taps go
 * through onClick, which first closes any open popup and otherwise dispatches on the clicked view.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.ListChartData;
import cn.limc.androidcharts.entity.OHLCEntity;
import cn.limc.androidcharts.view.ITouchable;
import cn.limc.androidcharts.view.MASlipCandleStickChart;

import com.alibaba.fastjson.JSONArray;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.bean.User;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.AddDeleteStockMineTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.StockBwhTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleViewWithCode;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.loader.android.DanmakuLoaderFactory;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.BiliDanmukuParser;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Serves as the click listener for the send, hide, show, pause, resume, plus and xiadan views; the
 * overlay toggle image has its own listener.
 */
public class StockCandleActivity extends BaseActivity implements
		OnClickListener {	

	MASlipCandleStickChart m_slipMACandleChart;
	private PopupWindow popupWindow;
	/**
	 * Candles kept only for rows with a non-zero open. Index i here matches entry i of mDeltaList
	 * and point i of each MA line.
	 */
	List<IStickEntity> mohlc;
	/**
	 * Holds the fifth and sixth comma fields of each kept row; only the second value of each pair
	 * is read, and it is appended to the close label.
	 */
	List<Pair<String, String>> mDeltaList;
	private Button mcandleChartArgBtn;
	@ViewInject(id = R.id.txt_code) TextView txtCode;
	@ViewInject(id = R.id.txt_name) TextView txtName;	
	private TextView ma5, ma10, ma30;
	private TextView xiadan;
	private String mstockCode;
	private String mStockName;
	private TextView mDmOpen, mDmHigh, mDmLow, mDmClose;
	LinearLayout layoutDm;
	private LinearLayout buy, sell, chedan;
	@ViewInject(id = R.id.txt_content) EditText txtContent;
	@ViewInject(click = "doPlus", id = R.id.btn_plus) Button btnPlus;
	@ViewInject(click = "openShare", id = R.id.btn_share) Button btnShare;
	/**
	 * True when the stock is in the user's own list. It is set from z_mine_flag on every resume
	 * and flipped after a successful add or delete.
	 */
	private boolean mIsOptionalStock = false;
	private int mStartX, mStartY, mCurrentX, mCurrentY;
	
    private EditText mDanmakuEditText;

    private IDanmakuView mDanmakuView;
    private BaseDanmakuParser mParser;

    private Button mButtonSendDanmaku;
    /**
     * Current periodic overlay task. A java.util.TimerTask cannot be scheduled again once it has
     * been scheduled or cancelled, so the toggle makes a new one each time it turns the overlay
     * on.
     */
    private TimerTask mdanmankuTimerTask;
    /**
     * Daemon timer, so it does not keep the process alive; it is cancelled in onDestroy.
     */
    private Timer mdanmankuTimer;
	/**
	 * Its tag holds "0" while the overlay is off and "1" while it is on; sendDanmaku reads the
	 * same tag.
	 */
	private ImageView mToggleDanmaku;
    private Button mButtonHide;
    private Button mButtonShow;
    private Button mButtonPause;
    private Button mButtonResume;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_candle);
		

		m_slipMACandleChart = (MASlipCandleStickChart) findViewById(R.id.MASlipCandleChart);
		layoutDm = (LinearLayout) findViewById(R.id.layout_dm);
		mDmClose = (TextView) findViewById(R.id.txt_dm_close);
		mDmHigh = (TextView) findViewById(R.id.txt_dm_high);
		mDmLow = (TextView) findViewById(R.id.txt_dm_low);
		mDmOpen = (TextView) findViewById(R.id.txt_dm_open);		
		mcandleChartArgBtn = (Button) findViewById(R.id.btn_candlechartarg);		
		
		// Later code calls substring(2) on this value, so it must have at least two characters;
		// the first two are dropped wherever the code is displayed or sent with a trade request.
		mstockCode = getIntent().getStringExtra("stockCode");
		// The queue and its lock are created before anything can schedule the timer task that
		// reads them.
		comments = new ArrayList<String>();
		mLock = new ReentrantLock();
		initTitleView();
		initMACandleChart();
		initDanmakuView();
		initDanmakuSend(); 
		requestOHLCData();
		// The task created here is never scheduled; the toggle builds and schedules a new one when
		// the overlay is switched on.
		mdanmankuTimer = new Timer(true);
		mdanmankuTimerTask = new DanmankuTimerClass();
	}

	 
	/**
	 * Pending comment texts. The timer thread and GetDanmankuTask's success callback both touch
	 * this list, so every access holds mLock.
	 */
	private List<String> comments;
	private Lock mLock;
	
	/**
	 * Adds a type-1 item timed 200 ms after the view's current time so that it appears almost at
	 * once. The text size scales with display density minus 0.6; for example, density 2.0 gives 20
	 * * 1.4 = 28.
	 */
	private void showComment(String comment) {
		BaseDanmaku danmaku = DanmakuFactory.createDanmaku(1);
		danmaku.text = comment;
		danmaku.padding = 5;
		danmaku.priority = 1;  
		danmaku.time = mDanmakuView.getCurrentTime() + 200;
		danmaku.textSize = 20 * (mParser.getDisplayer().getDensity() - 0.6f);
		danmaku.textColor = Color.BLUE;
		danmaku.textShadowColor = Color.WHITE;
		mDanmakuView.addDanmaku(danmaku);
	}


	/**
	 * On each tick, either shows one queued comment or, when the queue is empty, starts a fetch.
	 * Entries are taken from the end, so a fetched batch is shown last to first. The lock is
	 * released before the view call or the request so that neither runs while holding it.
	 */
	public class DanmankuTimerClass extends TimerTask{
		@Override
		public void run() {			
			mLock.lock();
			if (comments.isEmpty()) {
				mLock.unlock();
				requestDanmankuData();
			} else {
				String comment = comments.get(comments.size() - 1);
				comments.remove(comments.size() - 1);
				mLock.unlock();				
				showComment(comment);
			}
		}
	}
	
	/**
	 * Each call starts a separate request, so an empty queue triggers a fetch on every one-second
	 * tick until a response refills it.
	 */
	private void requestDanmankuData() {
		new GetDanmankuTask(this).execute();
	}


	/**
	 * While the popup is showing, a touch only closes it and is consumed, so it does not reach the
	 * rest of the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {		
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	private void initTitleView() {
		TitleViewWithCode titleView = (TitleViewWithCode) findViewById(R.id.titleView1);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
		titleView.setTitleText(R.string.title_activity_stock_detail);

		btnPlus.setOnClickListener(this);

		// Both labels first show the code without its first two characters; onResume's
		// StockBwhTask later replaces the name with stk_name.
		txtCode.setText(mstockCode.substring(2));
		txtName.setText(mstockCode.substring(2));

		ma5 = (TextView) findViewById(R.id.textViewMA5);
		ma10 = (TextView) findViewById(R.id.textViewMA10);
		ma30 = (TextView) findViewById(R.id.textViewMA30);
		xiadan = (Button) findViewById(R.id.txt_xiadan);
		xiadan.setOnClickListener(this);
	}

	/**
	 * The overlay starts hidden and invisible. Its parser is built from a null stream, which gives
	 * an empty set, so only items added at runtime ever appear.
	 */
	private void initDanmakuView() {
        mDanmakuView = (IDanmakuView)findViewById(R.id.danmakuSurfaceView);
        mDanmakuView.getView().setOnClickListener(this);
        // 描边样式
        DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3);
        
        mDanmakuView.hide();
        mDanmakuView.setVisibility(View.INVISIBLE);
        if (mDanmakuView != null) {
            mParser = createParser(null);

            // prepared() starts and resumes playback, so the toggle's first prepare() call is what
            // begins drawing.
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void prepared() {
                    mDanmakuView.start();
                    mDanmakuView.resume();
                }
            });
            mDanmakuView.showFPS(false);
            mDanmakuView.enableDanmakuDrawingCache(true);
        }
    }

    /**
     * A null stream gives a parser that returns an empty collection. Otherwise the stream goes
     * through the library's loader and parser; a load error is printed and parsing continues with
     * whatever data source the loader holds. The only call in this class passes null.
     */
    private BaseDanmakuParser createParser(InputStream stream) {

        if (stream == null) {
            return new BaseDanmakuParser() {

                @Override
                protected Danmakus parse() {
                    return new Danmakus();
                }
            };
        }

        ILoader loader = DanmakuLoaderFactory.create(DanmakuLoaderFactory.TAG_BILI);

        try {
            loader.load(stream);
        } catch (IllegalDataException e) {
            e.printStackTrace();
        }
        BaseDanmakuParser parser = new BiliDanmukuParser();
        IDataSource<?> dataSource = loader.getDataSource();
        parser.load(dataSource);
        return parser;

    }
	
	private void initDanmakuSend() {
		mDanmakuEditText = (EditText) findViewById(R.id.editTextDanmaku);
        mDanmakuEditText.clearFocus();
    	// Focusing the comment field closes the trade popup, as most other interactions on this
    	// screen do.
    	mDanmakuEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
    		@Override
    		public void onFocusChange(View v, boolean hasFocus) {
    			if (null != popupWindow && popupWindow.isShowing()) {
    				popupWindow.dismiss();
    			}
    		}
    	});

        mButtonSendDanmaku = (Button) findViewById(R.id.btn_sendDanmaku);
        mToggleDanmaku = (ImageView) findViewById(R.id.btn_switch);
        mButtonHide = (Button) findViewById(R.id.buttonHide);
        mButtonShow = (Button) findViewById(R.id.buttonShow);
        mButtonPause = (Button) findViewById(R.id.buttonPause);
        mButtonResume = (Button) findViewById(R.id.buttonResume);

        mButtonSendDanmaku.setOnClickListener(this);
        mButtonHide.setOnClickListener(this);
        mButtonShow.setOnClickListener(this);
        mButtonPause.setOnClickListener(this);
        mButtonResume.setOnClickListener(this);

        mToggleDanmaku.setTag("0");
		mToggleDanmaku.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// Turning the overlay off cancels the timer task so no more comments are taken or
				// fetched, then pauses and hides the view and sets the tag back to "0".
				if ("1".equals(mToggleDanmaku.getTag().toString())) {
					if (mdanmankuTimerTask != null) {
						mdanmankuTimerTask.cancel();
					}
	                mDanmakuView.pause();
	                mDanmakuView.hide();
	                mDanmakuView.setVisibility(View.INVISIBLE);
					mToggleDanmaku.setImageResource(R.drawable.ic_switch_on);
					mToggleDanmaku.setTag("0");
				} else {
					mDanmakuView.setVisibility(View.VISIBLE);
	                mDanmakuView.show();
	                // prepare() is called only the first time; the prepared() callback then starts
	                // playback. Later switches only need resume().
	                if (!mDanmakuView.isPrepared()) {
	                    mDanmakuView.prepare(mParser);   
	                } else {
	                    mDanmakuView.resume();	                 
	                } 
	                mdanmankuTimerTask = new DanmankuTimerClass();
	                // The first tick runs 500 ms after the overlay is switched on, then one tick
	                // runs every 1000 ms.
	                mdanmankuTimer.schedule(mdanmankuTimerTask, 500, 1000);
					mToggleDanmaku.setImageResource(R.drawable.ic_switch_off);
					mToggleDanmaku.setTag("1");
				}
			}

		});
	}
	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// Refreshes the name, title, code and follow state on every resume. Any z_mine_flag other
		// than 1 counts as not followed, and the plus/minus icon is redrawn to match.
		new StockBwhTask(this, this) {
			@Override
			protected void childAfterSuccess(Response resp) {
				mStockName = resp.getDataString("stk_name");
				((TextView) findViewById(R.id.txt_name)).setText(resp.getDataString("stk_name"));
				((TextView) findViewById(R.id.txt_code)).setText(mstockCode.substring(2));
				TitleViewWithCode titleView = (TitleViewWithCode) findViewById(R.id.titleView1);
				titleView.setTitleText(resp.getDataString("stk_name"));
				titleView.setStkCode(mstockCode.substring(2));
				if (1 == resp.getDataInt("z_mine_flag")) {
					mIsOptionalStock = true;
				} else {
					mIsOptionalStock = false;
				}
				refreshBtnPlusMinus();
			}
		}.execute(mstockCode);
		
		// Runs the lock-pattern check on each resume; onPause records the time for it.
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
		
		// Closes the popup so that it does not stay attached while the activity is in the
		// background.
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		new LockPatternUtils(this).refreshLockedTime(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the overlay view and stops the timer, so no tick runs against a destroyed
		// screen.
		if (mDanmakuView != null) {
            // dont forget release!
            mDanmakuView.release();
        } 
        if (mdanmankuTimer != null ) {
        	mdanmankuTimer.cancel();
        	mdanmankuTimer = null;
        }
	}

	
	/**
	 * 设置蜡烛图显示内容
	 */
	private void initMACandleChart() {
		/** 坐标轴颜色 */
		m_slipMACandleChart.setAxisXColor(Color.LTGRAY);
		m_slipMACandleChart.setAxisYColor(Color.LTGRAY);
		/** 纬线颜色 */
		m_slipMACandleChart.setLatitudeColor(Color.GRAY);
		/** 经线颜色 */
		m_slipMACandleChart.setLongitudeColor(Color.GRAY);
		/** 图表边框颜色 */
		m_slipMACandleChart.setBorderColor(Color.LTGRAY);
		/** 设置经线文字色 */
		m_slipMACandleChart.setLongitudeFontColor(Color.BLACK);
		/** 设置纬线文字色 */
		m_slipMACandleChart.setLatitudeFontColor(Color.BLACK);
		/** 设置纬线条数 */
		m_slipMACandleChart.setLatitudeNum(4);
		/** 设置经线条数 */
		m_slipMACandleChart.setLongitudeNum(3);
		m_slipMACandleChart.setMaxValue(300);
		m_slipMACandleChart.setMinValue(0);
		/** 基准线在数据象限中的位置 */
		m_slipMACandleChart.setZoomBaseLine(2);
		/** 是否在横轴上显示日期 */
		m_slipMACandleChart.setDisplayLongitudeTitle(true);
		/** 是否在纵轴上显示数值 */
		m_slipMACandleChart.setDisplayLatitudeTitle(true);
		/** 是否显示纬线 */
		m_slipMACandleChart.setDisplayLatitude(true);
		/** 是否显示经线 */
		m_slipMACandleChart.setDisplayLongitude(false);

		/** 设置背景颜色 */
		m_slipMACandleChart.setBackgroundColor(getResources().getColor(R.color.gy_white));
		/** 设置单个阳线蜡烛边框颜色 */
		m_slipMACandleChart.setPositiveStickBorderColor(getResources().getColor(R.color.gy_red));
		/** 设置单个阳线蜡烛填充色 */
		m_slipMACandleChart.setPositiveStickFillColor(getResources().getColor(R.color.gy_white));
		/** 设置单个阴线蜡烛边框颜色 */
		m_slipMACandleChart.setNegativeStickBorderColor(getResources().getColor(R.color.gy_green));
		/** 设置单个阴线蜡烛填充色 */
		m_slipMACandleChart.setNegativeStickFillColor(getResources().getColor(R.color.gy_green));
		/** 设置蜡烛间距 */
		m_slipMACandleChart.setStickSpacing(3);

		/** 设置数据显示层与外围之间的间隔 */
		m_slipMACandleChart.setDataQuadrantPaddingTop(5);
		m_slipMACandleChart.setDataQuadrantPaddingBottom(0);
		m_slipMACandleChart.setDataQuadrantPaddingLeft(5);
		m_slipMACandleChart.setDataQuadrantPaddingRight(5);
		/** 设置Y轴文本显示层显示宽度 */
		m_slipMACandleChart.setAxisYTitleQuadrantWidth(60);
		/** 设置X轴文本显示层显示高度 */
		m_slipMACandleChart.setAxisXTitleQuadrantHeight(20);
		/** 设置X轴位置（底部） */
		m_slipMACandleChart.setAxisXPosition(1);
		/** 设置Y轴位置（右侧） */
		m_slipMACandleChart.setAxisYPosition(4);
		
		// All three gestures refresh the same price and MA labels for the touched candle index; a
		// touch-down also closes the popup.
		m_slipMACandleChart.setOnTouchGestureListener(new ITouchable.OnTouchGestureListener() {
			@Override
			public void onTouchUp(PointF touchPointF,int selectedIndex) {
				setTextOfCandleChartPriceByIndex(selectedIndex);
				setMAValueByIndex(selectedIndex, 0);
				setMAValueByIndex(selectedIndex, 1);
				setMAValueByIndex(selectedIndex, 2);
			}

			@Override
			public void onTouchMoved(PointF touchPointF,int selectedIndex) {
				setTextOfCandleChartPriceByIndex(selectedIndex);
				setMAValueByIndex(selectedIndex, 0);
				setMAValueByIndex(selectedIndex, 1);
				setMAValueByIndex(selectedIndex, 2);
			}

			@Override
			public void onTouchDown(PointF touchPointF,int selectedIndex) {
				setTextOfCandleChartPriceByIndex(selectedIndex);
				setMAValueByIndex(selectedIndex, 0);
				setMAValueByIndex(selectedIndex, 1);
				setMAValueByIndex(selectedIndex, 2);
				
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
	}

	/**
	 * lineIndex 0, 1 and 2 refer to MA5, MA10 and MA30, in the order setDataForCandleChart adds
	 * them. An index past the line's end falls back to the last point, and an empty line leaves
	 * the label unchanged. The value is rounded half-up to two decimals; for example, 10.456 is
	 * shown as 10.46.
	 */
	private void setMAValueByIndex(int index, int lineIndex) {
		List<LineEntity<DateValueEntity>> lines = m_slipMACandleChart.getLinesData();
		LineEntity<DateValueEntity> maLineEntity = lines.get(lineIndex);

		if (null != maLineEntity) {
			int size = maLineEntity.getLineData().size();
			if (0 == size) return;

			float maValue;
			if (size > index) {
				maValue = maLineEntity.getLineData().get(index).getValue();
			} else {
				maValue = maLineEntity.getLineData().get(size - 1).getValue();
			}
			BigDecimal rdMaValue = new BigDecimal(maValue);
			float roundedMaValue = rdMaValue.setScale(2, RoundingMode.HALF_UP).floatValue();
			
			switch (lineIndex) {
			case 0:
				ma5.setText("ma5:" + roundedMaValue);
				break;
			case 1:
				ma10.setText("10:" + roundedMaValue);
				break;
			case 2:
				ma30.setText("30:" + roundedMaValue);
				break;
			}
		}
	}
	
	/**
	 * Updates only when the candle's open is non-zero. The ratio text is taken from mDeltaList at
	 * the same index, which depends on the two lists having been filled in step.
	 */
	private void setTextOfCandleChartPriceByIndex(int selectedIndex) {		
		OHLCEntity ohlctemp = (OHLCEntity) mohlc.get(selectedIndex);

		float closePrice = (float)ohlctemp.getClose();
		float highPrice = (float)ohlctemp.getHigh();
		float lowPrice = (float)ohlctemp.getLow();
		float openPrice= (float)ohlctemp.getOpen();
		float percentOfcharge = 0;

		if(0 != openPrice) {
			percentOfcharge = (closePrice - openPrice) / openPrice * 100;
			BigDecimal rdpercentOfcharge = new BigDecimal(percentOfcharge);
			percentOfcharge = rdpercentOfcharge.setScale(2, RoundingMode.HALF_UP).floatValue();
			
			String deltaRatio = mDeltaList.get(selectedIndex).second;
			setTextofCandleChartPrice(closePrice, deltaRatio, highPrice,lowPrice, openPrice);
		}
	}
		
	private void requestOHLCData() {
		new GetKlineDayTask(this).execute();
	}

	public void openShare(View v) {
		// The plus and share buttons are hidden during the capture so they do not appear in the
		// image, then shown again before the share screen opens.
		btnPlus.setVisibility(View.INVISIBLE); 
		btnShare.setVisibility(View.INVISIBLE);

		LinearLayout layoutZhibiao = (LinearLayout) findViewById(R.id.layout_zhibiao);
		String filePath = BitmapUtil.takeScreenShot(layoutZhibiao, true);

		btnPlus.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.VISIBLE);

		TeslaUtil.gotoActivity(this, OpenShareActivity.class, 
				"shareType", "bwh", "filePath", filePath, "stkCode", mstockCode, "stkName", mStockName);
	}

	/**
	 * 刷新自选股按钮的正负状态
	 */
	private void refreshBtnPlusMinus() {
		// Shows a minus icon when the stock is already followed, so a tap removes it; otherwise it
		// shows a plus icon.
		if (mIsOptionalStock) {
			btnPlus.setBackgroundResource(R.drawable.ic_minus_38);
		} else {
			btnPlus.setBackgroundResource(R.drawable.ic_plus_38);
		}

	}
	
	/**
	 * 设置蜡烛数据
	 */
	private void setDataForCandleChart() {
		// The order in which lines are added fixes the lineIndex mapping used by
		// setMAValueByIndex. This must run after mohlc is filled, because initMA reads it.
		List<LineEntity<DateValueEntity>> lines = new ArrayList<LineEntity<DateValueEntity>>();
		LineEntity<DateValueEntity> mA5 = new LineEntity<DateValueEntity>();
		mA5.setTitle("MA5");
		mA5.setLineData(initMA(5));
		mA5.setLineColor(getResources().getColor(R.color.gy_graytext));
		lines.add(mA5);

		LineEntity<DateValueEntity> mA10 = new LineEntity<DateValueEntity>();
		mA10.setTitle("MA10");
		mA10.setLineData(initMA(10));
		mA10.setLineColor(getResources().getColor(R.color.gy_purple));
		lines.add(mA10);

		LineEntity<DateValueEntity> mA30 = new LineEntity<DateValueEntity>();
		mA30.setTitle("MA30");
		mA30.setLineData(initMA(30));
		mA30.setLineColor(getResources().getColor(R.color.gy_darkblue));
		lines.add(mA30);

		m_slipMACandleChart.setStickData(new ListChartData<IStickEntity>(mohlc));
		m_slipMACandleChart.setLinesData(lines);
	}
	
	/**
	 * Keeps a running sum of closes. For the first `days` points it divides by the number of
	 * points seen so far; after that it adds the new close and subtracts the one `days` back.
	 * Example with days=5 and closes 10, 11, 12, 13, 14, 15: i=0 gives 10, i=1 gives 10.5, i=4
	 * gives 60/5=12, and i=5 gives (60+15-10)/5=13. A days value below 2 returns null.
	 */
	private List<DateValueEntity> initMA(int days) {
		List<DateValueEntity> maValues;
		if (days < 2) return null;
		maValues = new ArrayList<DateValueEntity>();
		float closePrice = 0;
		float maSum = 0;
		float maPrice = 0;
		for (int i = 0; i < mohlc.size(); i++) {
			closePrice= (float) ((OHLCEntity) mohlc.get(i)).getClose();
			if (i < days) {
				maSum += closePrice;
				maPrice = maSum / (i + 1);
			} else {
				maSum = maSum + closePrice - (float) ((OHLCEntity) mohlc.get(i - days)).getClose();
				maPrice = maSum / days;
			}
			maValues.add(new DateValueEntity(maPrice, mohlc.get(i).getDate()));
		}
		return maValues;
	}
	
	
	/**
	 * 设置蜡烛值显示内容
	 * 
	 */
	private void setTextofCandleChartPrice(float closePrice, String deltaRatio,float highPrice, float lowPrice, float openPrice) {
		// The close label carries the close price plus the ratio text and is coloured by
		// TeslaUtil.colorify according to that ratio.
		String strClose = "收\t" + closePrice;
		mDmClose.setText(strClose + " " + deltaRatio);
		TeslaUtil.colorify(this, deltaRatio, mDmClose);
		mDmHigh.setText("高\t" + highPrice);
		mDmLow.setText("低\t" + lowPrice);
		mDmOpen.setText("开\t" + openPrice);
	}

	
	@Override
	public void onClick(View v) {
		// While the popup is open, any click only closes it and is not dispatched further.
		if (null != popupWindow && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else if ((v == mButtonSendDanmaku)&&!TextUtils.isEmpty(mDanmakuEditText.getText().toString())) {
            sendDanmaku();
        } else if (v == mButtonHide) {
            mDanmakuView.hide();
            mDanmakuView.setVisibility(View.INVISIBLE);
        } else if (v == mButtonShow) {
            mDanmakuView.show();
            mDanmakuView.setVisibility(View.VISIBLE);
        } else if (v == mButtonPause) {
            mDanmakuView.pause();
        } else if (v == mButtonResume) {
            mDanmakuView.resume();
        } else if (v == btnPlus) {
			// Passes the opposite of the current state as the add/remove choice; the local flag
			// flips only when the server reports success.
			new AddDeleteStockMineTask(this, !mIsOptionalStock, btnPlus) {
    			@Override
    			protected void childAfterSuccess(Response resp) {
    				mIsOptionalStock = !mIsOptionalStock;
    			}
    		}.execute(mstockCode);
        } else if (v == xiadan) {
			// The checks run in order (certified, opened, bound), and only the first failing one
			// shows its message; the popup opens only when all pass.
			User usr = mSessionMgr.getUserProfile();
			if (usr.notCertified()) {
				ToastUtil.show(this, R.string.account_not_certed);
			} else if (usr.notOpened()) {
				ToastUtil.show(this, R.string.account_not_opend);
			} else if (usr.notBinded()) {
				ToastUtil.show(this, R.string.account_not_binded);
			} else {
				initPopupWindow();
				popupWindow.showAsDropDown(v, 0, 5);
			}
		} 
	}

	/**
	 * Inflates a new popup each time it is called, sized 250 by 320 pixels. Each option sends its
	 * trade request with the code minus its first two characters, then closes the popup and clears
	 * the field.
	 */
	void initPopupWindow() {
		View customView = getLayoutInflater().inflate(R.layout.pop, null, false);
		LinearLayout buy = (LinearLayout) customView.findViewById(R.id.layout_buy);
		LinearLayout sell = (LinearLayout) customView.findViewById(R.id.layout_sell);
		LinearLayout chedan = (LinearLayout) customView.findViewById(R.id.layout_chedan);

		popupWindow = new PopupWindow(customView, 250, 320);
		popupWindow.setAnimationStyle(R.style.AnimationFade);

		buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doTrade("https://www.stocks-app.example/api/v1/tms/buy.json","buy",mstockCode.substring(2));  
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

		sell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doTrade("https://www.stocks-app.example/api/v1/tms/sell.json","sell",mstockCode.substring(2));
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

		chedan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				doTrade("https://www.stocks-app.example/api/v1/tms/cancel.json","cancel",mstockCode.substring(2));
				if (null != popupWindow && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

	}

	
	/**
	 * Only the first varargs value is used. With none given, the code stays null and TradeTask
	 * sends its request without stk_code.
	 */
	private void doTrade(String url, String trade, String... stkCode) {
		String code = null;
		if (stkCode.length > 0) {
			code = stkCode[0];
		}
		
		new TradeTask(this, url, trade, code).execute();
	}

	private void sendDanmaku() {
		// When the overlay is off, the user only gets a message and nothing is sent.
		if ("0".equals(mToggleDanmaku.getTag().toString())) {
			ToastUtil.show(this,R.string.danmanku_not_opend);
		}
		else {
			// The comment is drawn locally right away instead of waiting for the server. It is
			// larger than fetched comments, 25 instead of 20 times the density factor, and uses
			// its own colours.
			BaseDanmaku danmaku = DanmakuFactory.createDanmaku(6); 
			danmaku.text = mDanmakuEditText.getText().toString();
			danmaku.padding = 5;
			danmaku.priority = 1;
			danmaku.time = mDanmakuView.getCurrentTime() + 200; 
			danmaku.textSize = 25 * (mParser.getDisplayer().getDensity() - 0.6f);
			danmaku.textColor = getResources().getColor(R.color.gy_red);
			danmaku.textShadowColor = Color.WHITE;
			danmaku.borderColor = Color.GREEN;
	        mDanmakuView.addDanmaku(danmaku);

			// The post runs in the background. The field is cleared and the keyboard hidden
			// without waiting for the result.
			new SendDanmukuTask(this).execute(danmaku.text); 
			ImmUtil.hideSoftInput(this);
			mDanmakuEditText.setText("");
			mDanmakuEditText.clearFocus();
		}
	}

	/**
	 * Posts to the given trade endpoint and, on success, opens StockTradeActivity with the
	 * returned url and the trade kind.
	 */
	class TradeTask extends MyAsyncTask {

		String tradeMethod;
		String url;
		String stkCode;

		public TradeTask(Context context, String url, String tradeMethod, String stkCode) {
			super(context);
			this.url = url;
			this.tradeMethod = tradeMethod;
			this.stkCode = stkCode;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			TeslaUtil.gotoActivity(mContext, StockTradeActivity.class, "url", 
					resp.getDataString("url"), "trade", tradeMethod);
		}

		@Override
		protected String doTask(String... params) {
			Request req;
			if (TextUtils.isEmpty(stkCode)) {
				req = new Request(mContext);
			} else {
				req = new Request(mContext, "stk_code", stkCode);
			}
			return HttpUtil.postSync(url, req.getParams());
		}

	}

	/**
	 * Publishes a comment with the full stock code, including its first two characters, and shows
	 * a toast on success.
	 */
	class SendDanmukuTask extends MyAsyncTask {

    	public SendDanmukuTask(Context context) {
			super(context);
		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(mContext, "发布弹幕成功");
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> sendMap = new HashMap<String, String>();
			sendMap.put("z_stk_code", mstockCode);
			sendMap.put("z_content", params[0]);
			return HttpUtil.postSync("https://www.stocks-app.example/api/v1/danmakus/publish.json", 
					new Request(StockCandleActivity.this, sendMap).getParams());
		}

    }
	
	/**
	 * Loads daily candles. Each array element is a comma string: date as an int, open, high, low,
	 * close, then two text fields.
	 */
	class GetKlineDayTask extends MyAsyncTask {

		public GetKlineDayTask(Context context) {
			super(context);
		}

    	@Override
    	protected void onBizSuccess(Response response) {
    		JSONArray array = response.getDataJSONArray("stocks");
    		List<IStickEntity> ohlc = new ArrayList<IStickEntity>(); 
    		mohlc = new ArrayList<IStickEntity>(); 
    		mDeltaList = new ArrayList<Pair<String, String>>(); 
    		for (int i = 0; i < array.size(); i++) {
    			String stock = array.getString(i);
    			String[] stockarray = stock.split(",");
    			int date = Integer.parseInt(stockarray[0]);
    			double open = Double.parseDouble(stockarray[1]);
    			double high = Double.parseDouble(stockarray[2]);
    			double low = Double.parseDouble(stockarray[3]);
    			double close = Double.parseDouble(stockarray[4]);
    			String delta = stockarray[5];
    			String ratio = stockarray[6];
    			// Rows with a zero open are dropped from both lists together, which keeps mohlc
    			// and mDeltaList index-aligned.
    			if(open != 0) {
    				ohlc.add(new OHLCEntity(open, high, low, close, date));
    				mDeltaList.add(new Pair<String, String>(delta, ratio));
    			}
    		}
    		mohlc.addAll(ohlc);
        	
            // Long histories open on the latest 50 candles and cannot be zoomed below 30; for
            // example, 120 rows give displayFrom 70. Shorter histories show every candle.
            if (mohlc.size() >= 50) {
            	m_slipMACandleChart.setDisplayFrom(mohlc.size() - 50);
            	m_slipMACandleChart.setDisplayNumber(50);
            	m_slipMACandleChart.setMinDisplayNumber(30);
            } else {
            	m_slipMACandleChart.setDisplayFrom(0);
            	m_slipMACandleChart.setDisplayNumber(mohlc.size());
            	m_slipMACandleChart.setMinDisplayNumber(mohlc.size());
            }
            setDataForCandleChart();
            
            // After loading, the labels show the newest candle, which is the last index.
            if (mohlc.size() > 0) {
            	setTextOfCandleChartPriceByIndex(mohlc.size() - 1);
            	setMAValueByIndex(mohlc.size() - 1, 0);
            	setMAValueByIndex(mohlc.size() - 1, 1);
            	setMAValueByIndex(mohlc.size() - 1, 2);
    		}
        }

		@Override
		protected String doTask(String... params) {
			return HttpUtil.postSync("https://www.stocks-app.example/api/v1/stocks/kline/day.json", 
					new Request(StockCandleActivity.this, "z_stk_code", mstockCode).getParams());
		}
		
    }
	
	/**
	 * Fetches the comment batch for this stock, using its full code.
	 */
	class GetDanmankuTask extends MyAsyncTask {

		public GetDanmankuTask(Context context) {
			super(context, false);
		}

    	@Override
    	protected void onBizSuccess(Response response) {

    		JSONArray array = response.getDataJSONArray("comments");
    		// Replaces the queue under the lock, so the timer never sees a half-filled list.
    		mLock.lock();
    		comments.clear();
    		for (int i = 0; i < array.size(); i++) {
    			String comment = array.getString(i);
    			comments.add(comment);
    		}
    		mLock.unlock();
        }

		@Override
		protected String doTask(String... params) {							
            return HttpUtil.postSync("https://www.stocks-app.example/api/v1/danmakus/list.json", 
            		new Request(StockCandleActivity.this, "z_stk_code", mstockCode).getParams());
		}
		
    }

}
