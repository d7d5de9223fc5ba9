/*
 * Shows a daily candlestick chart for one stock with 5, 10 and 30 day moving averages, a scrolling
 * comment overlay, and buttons to add or remove the stock from the user's list, share a screenshot
 * and start a trade. Setup runs in onActivityCreated: views are bound, the chart is styled, the
 * overlay is made ready but left hidden, and the daily bars are requested. Their reply fills mohlc
 * and mDeltaList, builds the average lines and fills the price labels. Touching the chart reads
 * the bar and average values at the touched index back into those labels. While the overlay is
 * switched on, a daemon timer takes one fetched comment per second from a lock-guarded list and
 * fetches a new list when it runs empty.
 */
package com.alteto.jiucai.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.alteto.jiucai.OpenShareActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.StockTradeActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.bean.User;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.AddDeleteStockMineTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.StockBwhTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.math.BigDecimal;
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
 * Implements the click listener so one onClick serves most buttons; the overlay toggle, the popup
 * items and the input's focus change use their own listeners.
 */
public class FragmentKLine extends Fragment implements View.OnClickListener{

	Context mContext;
	MASlipCandleStickChart m_slipMACandleChart;
	private PopupWindow popupWindow;
	private LinearLayout buy, sell, chedan;
	private LinearLayout layout_dm ;
	private TextView mDmClose ;
	private TextView mDmHigh ;
	private TextView mDmLow ;
	private TextView mDmOpen ;
	private Button mButtonSendDanmaku;
	private IDanmakuView mDanmakuView;
	private EditText mDanmakuEditText;
	private ImageView mToggleDanmaku;
	/**
	 * Daily bars in server order, holding only bars whose open price is not zero; replaced as a
	 * whole on each reply and indexed by the chart's selected index.
	 */
	List<IStickEntity> mohlc;
	private TextView ma5, ma10, ma30;
	private Button xiadan;
	private String mstockCode;
	private String mStockName;
	SessionManager mSessionMgr;
	/**
	 * True when the server's z_mine_flag is 1; it picks the plus or minus icon and decides whether
	 * the plus button asks to add or to delete.
	 */
	private boolean mIsOptionalStock = false;
	@ViewInject(id = R.id.btn_plus, click = "doPlus")
	Button btnPlus;
	@ViewInject(id = R.id.btn_share, click = "openShare")
	Button btnShare;
	
	TextView txtName;
	TextView txtCode;
	EditText txtContent;
	/**
	 * Comment texts waiting to be shown, read from the end; guarded by mLock because the timer
	 * thread and the fetch reply both change it.
	 */
	private List<String> comments;
	private BaseDanmakuParser mParser;
	private Button mButtonHide,mButtonShow,mButtonPause,mButtonResume;
	/**
	 * A TimerTask can be scheduled only once, so a fresh one is made each time the overlay is
	 * switched on.
	 */
	private TimerTask mdanmankuTimerTask;
	private Timer mdanmankuTimer;
	private Lock mLock ;
	private Button mcandleChartArgBtn;

	/**
	 * Change and change-ratio strings from the server, one per entry of mohlc at the same index,
	 * since both lists skip the same zero-open rows.
	 */
	List<Pair<String,String>> mDeltaList;

	/**
	 * The system re-creates fragments through a public no-argument constructor and restores the
	 * arguments bundle that the other constructor set.
	 */
	public FragmentKLine() {
	}

	/**
	 * Code and name go into the arguments bundle rather than fields, so they survive re-creation;
	 * onActivityCreated reads them back.
	 */
	public FragmentKLine(Context context, String stockCode,String stockName) {
		Bundle args = new Bundle();
		args.putString("stockCode", stockCode);
		args.putString("stockName", stockName);
		setArguments(args);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 股票代码和名称取自参数，系统重建本页时也有
		mContext = getActivity();
		mstockCode = getArguments().getString("stockCode");
		mStockName = getArguments().getString("stockName");
		mSessionMgr = SessionManager.getInstance(mContext);
		
		// initControl must run first: it binds the chart and labels that the later steps and the
		// bar reply use.
		initControl();
		initMACandleChart();
		initDanmakuView() ;
		initDanmakuSend() ;
		// The reply is handled later on the main thread, so the fields set below already exist
		// when it arrives.
		requestOHLCData();
	
		// The comment list, lock and timer are used only once the overlay toggle is clicked, which
		// cannot happen before this method returns.
		comments = new ArrayList<String>() ;
		mLock = new ReentrantLock() ;
		// Timer(true) runs its tasks on a daemon thread, so it does not keep the process alive;
		// onDestroy cancels it.
		mdanmankuTimer = new Timer(true) ;
		mdanmankuTimerTask = new DanmankuTimerClass() ;
		
	}


	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_kline, container,
				false);
		Log.v("view","message") ;
		return view;
	}

	
	/**
	 * Binds the views of the inflated layout; getView() is non-null here because this runs from
	 * onActivityCreated, after onCreateView.
	 */
	void initControl()
	{
		txtName = (TextView) getView().findViewById(R.id.txt_name);
		txtCode = (TextView) getView().findViewById(R.id.txt_code);
		txtContent = (EditText) getView().findViewById(R.id.txt_content);
		btnShare = (Button) getView().findViewById(R.id.btn_share);
		btnShare.setOnClickListener(this);
		btnPlus = (Button) getView().findViewById(R.id.btn_plus);
		btnPlus.setOnClickListener(this);
		m_slipMACandleChart = (MASlipCandleStickChart) getView().findViewById(R.id.MASlipCandleChart);
		btnPlus.setOnClickListener(this);
		// Shows the code without its first two characters; a code shorter than two characters
		// would throw.
		txtCode.setText(mstockCode.substring(2));
		txtName.setText(mStockName);
		ma5 = (TextView) getView().findViewById(R.id.textViewMA5);
		ma10 = (TextView) getView().findViewById(R.id.textViewMA10);
		ma30 = (TextView) getView().findViewById(R.id.textViewMA30);
		xiadan = (Button)getView().findViewById(R.id.txt_xiadan);
		xiadan.setOnClickListener(this);
		layout_dm = (LinearLayout) getView().findViewById(R.id.layout_dm);
		mDmClose = (TextView) getView().findViewById(R.id.txt_dm_close);
		mDmHigh = (TextView) getView().findViewById(R.id.txt_dm_high);
		mDmLow = (TextView) getView().findViewById(R.id.txt_dm_low);
		mDmOpen = (TextView) getView().findViewById(R.id.txt_dm_open);
		mcandleChartArgBtn = (Button) getView().findViewById(R.id.btn_candlechartarg);
	}


	/**
	 * Queues one fetched comment 200 ms after the overlay's current time so it enters shortly;
	 * called from the timer thread. Text size scales with display density, e.g. density 2.0 gives
	 * 20 × 1.4 = 28.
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

	private void requestDanmankuData()
	{
		new GetDanmankuTask(mContext).execute();
	}
	/**
	 * Fetches the stock's comment list and replaces the queue under the lock; the timer task
	 * starts this whenever it finds the queue empty.
	 */
	class GetDanmankuTask extends MyAsyncTask {

		public GetDanmankuTask(Context context) {
			super(context, false);

		}

		@Override
		protected void onBizSuccess(Response response) {
			JSONArray array = response.getDataJSONArray("comments");
			mLock.lock();
			// Clearing first makes each reply replace the queue instead of adding to it.
			comments.clear();
			for (int i = 0; i < array.size(); i++) {
				String comment = array.getString(i);
				comments.add(comment) ;
			}	
			mLock.unlock() ;
		}

		@Override
		protected String doTask(String... params) {
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/danmakus/list.json", new Request(mContext, "z_stk_code", mstockCode).getParams());
		}

	}
	/**
	 * Binds the overlay and leaves it hidden and unprepared; preparing waits until the toggle
	 * first switches it on.
	 */
	private void initDanmakuView() {
		mDanmakuView = (IDanmakuView) getView().findViewById(R.id.danmakuSurfaceView);
		mDanmakuView.getView().setOnClickListener(this);

		DanmakuGlobalConfig.DEFAULT.setDanmakuStyle(2, 3);
		mDanmakuView.hide();
		mDanmakuView.setVisibility(View.INVISIBLE);
		if (mDanmakuView != null) {

			// A parser with no stored items: the overlay is fed only through addDanmaku.
			mParser = createParser(null);
			mDanmakuView.setCallback(new DrawHandler.Callback() {
				@Override
				public void updateTimer(DanmakuTimer timer) {
				}

				@Override
				public void prepared() {
					mDanmakuView.start();
					mDanmakuView.resume() ;
				}
			});
			mDanmakuView.showFPS(false);
			mDanmakuView.enableDanmakuDrawingCache(true);
		}
	}

	/**
	 * With no stream, returns a parser that yields an empty set; with a stream, loads it through
	 * the loader and parses the resulting data source. A load error is printed and parsing goes on
	 * with whatever data source the loader holds.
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

	/**
	 * Binds the comment input and overlay controls. The toggle's tag holds its state, "0" for off
	 * and "1" for on, which sendDanmaku also reads.
	 */
	private void initDanmakuSend() {
		mDanmakuEditText = (EditText) getView().findViewById(R.id.editTextDanmaku);
		mDanmakuEditText.clearFocus();
		mDanmakuEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Any focus change on the input closes an open trade popup.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		mButtonSendDanmaku = (Button) getView().findViewById(R.id.btn_sendDanmaku);
		mToggleDanmaku = (ImageView) getView().findViewById(R.id.btn_switch);
		mButtonHide = (Button) getView().findViewById(R.id.buttonHide) ;
		mButtonShow = (Button) getView().findViewById(R.id.buttonShow) ;
		mButtonPause = (Button) getView().findViewById(R.id.buttonPause) ;
		mButtonResume = (Button) getView().findViewById(R.id.buttonResume) ;
		mButtonSendDanmaku.setOnClickListener(this);
		mButtonHide.setOnClickListener(this) ;
		mButtonShow.setOnClickListener(this) ;
		mButtonPause.setOnClickListener(this) ;
		mButtonResume.setOnClickListener(this) ;
		mToggleDanmaku.setTag("0");
		mToggleDanmaku.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// Switching off: the current timer task is cancelled so no more comments are
				// taken, then the view is paused and hidden.
				if ("1".equals(mToggleDanmaku.getTag().toString())) {
					if (null != mdanmankuTimerTask) {
						mdanmankuTimerTask.cancel();
					}
					mDanmakuView.pause() ;
					mDanmakuView.hide();
					mDanmakuView.setVisibility(View.INVISIBLE);
					mToggleDanmaku.setImageResource(R.drawable.ic_switch_on);
					mToggleDanmaku.setTag("0");
				} else {
					mDanmakuView.setVisibility(View.VISIBLE);
					mDanmakuView.show() ;
					// Prepare only on the first switch-on; later switch-ons resume the view
					// already prepared.
					if (!mDanmakuView.isPrepared()) {
						mDanmakuView.prepare(mParser);
					}else {
						mDanmakuView.resume() ;
					}
					mdanmankuTimerTask = new DanmankuTimerClass() ;
					// First tick after 500 ms, then one per second, each showing one queued
					// comment or fetching more.
					mdanmankuTimer.schedule(mdanmankuTimerTask, 500, 1000) ;

					mToggleDanmaku.setImageResource(R.drawable.ic_switch_off);
					mToggleDanmaku.setTag("1");

				}
			}
		});
	}

	/**
	 * Each tick takes the lock and either removes the last queued comment or, on an empty queue,
	 * requests a new list. The lock is released before the request or showComment, so it is never
	 * held across those calls.
	 */
	public class DanmankuTimerClass extends TimerTask
	{
		public void run(){
			mLock.lock();
			if (comments.isEmpty()) {
				mLock.unlock() ;
				requestDanmankuData() ;
			}else {
				// Taking from the end makes the queue last-in first-out: the last comment of a
				// reply is shown first.
				String comment = comments.get(comments.size()-1) ;
				comments.remove(comments.size()-1) ;
				mLock.unlock() ;
				showComment(comment);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(mContext);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// Refreshes the stock name and the mine flag every time the page resumes, then updates the
		// plus or minus icon.
		new StockBwhTask(mContext,getActivity()){
			@Override
			protected void childAfterSuccess(Response resp) {
				mStockName = resp.getDataString("stk_name");
				txtName.setText(resp.getDataString("stk_name"));
				txtCode.setText(mstockCode.substring(2));
				// Any flag value other than 1 counts as not in the list.
				if(1==resp.getDataInt("z_mine_flag")){
					mIsOptionalStock = true;
				}else{
					mIsOptionalStock = false;
				}
				refreshBtnPlusMinus();
			}
		}.execute(mstockCode);

		// Asks LockPatternUtils to check the lock on each resume; onPause calls refreshLockedTime
		// on the way out.
		LockPatternUtils lockPatternUtils = new LockPatternUtils(mContext);
		lockPatternUtils.checkLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mContext);
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		LockPatternUtils lockPatternUtils = new LockPatternUtils(mContext);
		lockPatternUtils.refreshLockedTime(false);
	}

	@Override
	public void onDestroy() {
		// Releases the overlay view and cancels the timer, which drops any scheduled task and ends
		// its thread; the field is nulled afterwards.
		super.onDestroy();
		if (mDanmakuView != null) {
			mDanmakuView.release();
		}
		if (mdanmankuTimer != null) {
			mdanmankuTimer.cancel();
			mdanmankuTimer = null;
		}
	}



	/**
	 * Styles the chart once and registers touch handling; bar and line data are set later by the
	 * bar reply.
	 */
	private void initMACandleChart() {

		// Set axis line color of the chart's axis-x
		m_slipMACandleChart.setAxisXColor(Color.LTGRAY);

		// Set axis line color of the chart's axis-y
		m_slipMACandleChart.setAxisYColor(Color.LTGRAY);

		// Set color of latitude line of the chart.
		m_slipMACandleChart.setLatitudeColor(Color.GRAY);

		// Set color of longitude line of the chart.
		m_slipMACandleChart.setLongitudeColor(Color.GRAY);

		// Set color of border of the chart.
		m_slipMACandleChart.setBorderColor(Color.LTGRAY);

		// Set color of the longitude title's font of the chart's axis-x.
		m_slipMACandleChart.setLongitudeFontColor(Color.BLACK);

		// Set color of the latitude title's font of the chart's axis-y.
		m_slipMACandleChart.setLatitudeFontColor(Color.BLACK);

		// Set quantity of latitude in the chart.
		m_slipMACandleChart.setLatitudeNum(4);

		// Set quantity of longitude in the chart.
		m_slipMACandleChart.setLongitudeNum(3);

		// Set max value on the axis-y of the chart.
		m_slipMACandleChart.setMaxValue(300);

		// Set min value on the axis-y of the chart.
		m_slipMACandleChart.setMinValue(0);

		// Set base line of the zoom control of the chart.
		m_slipMACandleChart.setZoomBaseLine(2);

		// Set whether title of longitude is displayed.
		m_slipMACandleChart.setDisplayLongitudeTitle(true);

		// Set whether title of latitude is displayed.
		m_slipMACandleChart.setDisplayLatitudeTitle(true);

		// Set whether latitude is displayed.
		m_slipMACandleChart.setDisplayLatitude(true);

		// Set whether longitude is displayed.
		m_slipMACandleChart.setDisplayLongitude(false);
		m_slipMACandleChart.setBackgroundColor(getResources().getColor(R.color.gy_white));
		m_slipMACandleChart.setPositiveStickBorderColor(getResources().getColor(R.color.gy_red));
		m_slipMACandleChart.setPositiveStickFillColor(getResources().getColor(R.color.gy_white));

		m_slipMACandleChart.setNegativeStickBorderColor(getResources().getColor(R.color.gy_green));
		m_slipMACandleChart.setNegativeStickFillColor(getResources().getColor(R.color.gy_green));


		m_slipMACandleChart.setStickSpacing(3);
		m_slipMACandleChart.setDataQuadrantPaddingTop(5);
		m_slipMACandleChart.setDataQuadrantPaddingBottom(0);
		m_slipMACandleChart.setDataQuadrantPaddingLeft(5);
		m_slipMACandleChart.setDataQuadrantPaddingRight(5);
		m_slipMACandleChart.setAxisYTitleQuadrantWidth(60);
		m_slipMACandleChart.setAxisXTitleQuadrantHeight(20);
		m_slipMACandleChart.setAxisXPosition(1);
		m_slipMACandleChart.setAxisYPosition(4);

		m_slipMACandleChart.setFenshiView(false);

		// Register touch event and be notified when touched.
		m_slipMACandleChart.setOnTouchGestureListener(new ITouchable.OnTouchGestureListener() {

			// All three touch events run the same update: price labels for the bar at the selected
			// index, then the three average labels. Only onTouchDown also closes the trade popup.
			@Override
			public void onTouchUp(PointF touchPointF, int selectedIndex) {
				setTextOfCandleChartPriceByIndex(selectedIndex);
				setMAValueByIndex(selectedIndex,0);
				setMAValueByIndex(selectedIndex,1);
				setMAValueByIndex(selectedIndex,2);
			}

			@Override
			public void onTouchMoved(PointF touchPointF, int selectedIndex) {
				setTextOfCandleChartPriceByIndex(selectedIndex);
				setMAValueByIndex(selectedIndex,0);
				setMAValueByIndex(selectedIndex,1);
				setMAValueByIndex(selectedIndex,2);
			}

			@Override
			public void onTouchDown(PointF touchPointF, int selectedIndex) {
				setTextOfCandleChartPriceByIndex(selectedIndex);
				setMAValueByIndex(selectedIndex,0);
				setMAValueByIndex(selectedIndex,1);
				setMAValueByIndex(selectedIndex,2);
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

	}

	/**
	 * Writes one average line's value at the given index into its label; a missing line or an
	 * empty line leaves the label unchanged.
	 */
	private void setMAValueByIndex(int index, int lineIndex)
	{
		LineEntity<DateValueEntity> maLineEntity = m_slipMACandleChart.getLinesData().get(lineIndex);
		float maValue ;
		if (maLineEntity != null) {
			int size = maLineEntity.getLineData().size() ;
			if(size != 0)
			{
				// An index past the line's end falls back to the line's last value.
				if (size > index) {
					maValue = maLineEntity.getLineData().get(index).getValue() ;
				}else {
					maValue = maLineEntity.getLineData().get(size - 1).getValue() ;
				}

				// Rounds half up to two decimals, e.g. 12.346 becomes 12.35.
				maValue = new BigDecimal(maValue).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue() ;
				// lineIndex follows the order of lines in setDataForCandleChart: 0 is MA5, 1 is
				// MA10, 2 is MA30.
				switch (lineIndex) {
					case 0:
						ma5.setText("ma5:" + maValue);
						break;
					case 1:
						ma10.setText("10:" + maValue);
						break;

					case 2:
						ma30.setText("30:" + maValue);
						break;

					default:
						break;
				}

			}
		}

	}

	/**
	 * Reads the bar at the selected index and fills the four price labels, taking the change ratio
	 * from mDeltaList at the same index. A bar with a zero open leaves the labels unchanged, and
	 * the bar parser keeps no such bars.
	 */
	private void setTextOfCandleChartPriceByIndex(int selectedIndex)
	{
		OHLCEntity ohlctemp = (OHLCEntity) mohlc.get(selectedIndex);
		float closePrice = (float) ohlctemp.getClose();
		float highPrice = (float) ohlctemp.getHigh();
		float lowPrice = (float) ohlctemp.getLow();
		float openPrice = (float) ohlctemp.getOpen();

		float deltaPrice = 0;
		if (openPrice != 0) {
			deltaPrice = closePrice - openPrice;
			float delta = deltaPrice / openPrice * 100;
			delta = new BigDecimal(delta).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue() ;
			String deltaRatio = mDeltaList.get(selectedIndex).second;
			setTextofCandleChartPrice(closePrice,deltaRatio,highPrice,lowPrice,openPrice);
		}
	}

	private void requestOHLCData()
	{
		new GetKlineDayTask(mContext).execute();
	}

	/**
	 * Fetches the daily bars, rebuilds mohlc and mDeltaList, sets the visible window and lines,
	 * and shows the newest bar's values.
	 */
	class GetKlineDayTask extends MyAsyncTask
	{

		public GetKlineDayTask(Context context) {
			super(context);

		}
		@SuppressWarnings("rawtypes")
		@Override
		protected void onBizSuccess(Response response) {
			// 回复到达前已离开本页(如页面重建)：没有宿主可画，重建的页会再取
			if (getActivity() == null) {
				return;
			}
			JSONArray array = response.getDataJSONArray("stocks");
			List<IStickEntity> ohlc = new ArrayList<IStickEntity>();
			mohlc = new ArrayList<IStickEntity>() ;
			mDeltaList = new ArrayList<Pair<String, String>>();
			for (int i = 0; i < array.size(); i++) {
				String stock = array.getString(i);
				// Each row is a comma-separated string: date as an integer, then open, high, low,
				// close, the change and the change ratio; a short or non-numeric row throws from
				// the index or the parse.
				String[] stockarray = stock.split(",");
				int date = Integer.parseInt(stockarray[0]);
				double open = Double.parseDouble(stockarray[1]);
				double high = Double.parseDouble(stockarray[2]);
				double low = Double.parseDouble(stockarray[3]);
				double close = Double.parseDouble(stockarray[4]);
				String delta = stockarray[5];
				String deltaRatio = stockarray[6];
				// Rows with a zero open are dropped from both lists together, which keeps mohlc
				// and mDeltaList aligned by index.
				if(open!=0) {
					ohlc.add(new OHLCEntity(open, high, low, close, date));
					mDeltaList.add(new Pair<String, String>(delta, deltaRatio));
				}
			}
			mohlc.addAll(ohlc) ;
			// With 50 or more bars, the latest 50 are shown and zooming stops at 30; e.g. 120 bars
			// show indexes 70 to 119. With fewer, all bars are shown and the count is also the
			// zoom minimum.
			if (mohlc.size() >= 50) {
				m_slipMACandleChart
						.setDisplayFrom(mohlc.size() - 50);
				m_slipMACandleChart.setDisplayNumber(50);
				m_slipMACandleChart.setMinDisplayNumber(30);
			}else {
				m_slipMACandleChart.setDisplayFrom(0);
				m_slipMACandleChart.setDisplayNumber(mohlc.size());
				m_slipMACandleChart.setMinDisplayNumber(mohlc.size());
			}
			// The average lines are built from mohlc, so it must be filled before this call.
			setDataForCandleChart() ;
			m_slipMACandleChart.invalidate();

			// Labels start on the newest bar; an empty reply leaves them untouched.
			if (mohlc.size() > 0) {
				setTextOfCandleChartPriceByIndex(mohlc.size() - 1);
				setMAValueByIndex(mohlc.size() - 1, 0);
				setMAValueByIndex(mohlc.size() - 1, 1);
				setMAValueByIndex(mohlc.size() - 1, 2);
			}
		}

		@Override
		protected String doTask(String... params) {
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/stocks/kline/day.json", new Request(mContext, "z_stk_code", mstockCode).getParams());
		}


	}
	/**
	 * Hides the plus and share buttons while the layout_zhibiao layout is captured so they stay
	 * out of the image, shows them again, then opens the share screen with the image path and the
	 * stock.
	 */
	public void openShare(View v) {

		btnPlus.setVisibility(View.INVISIBLE);
		btnShare.setVisibility(View.INVISIBLE);
		LinearLayout layout = (LinearLayout) getView().findViewById(R.id.layout_zhibiao);
		String filePath = BitmapUtil.takeScreenShot(layout,true);
		btnPlus.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.VISIBLE);
		TeslaUtil.gotoActivity(mContext, OpenShareActivity.class,
				"shareType","bwh",
				"filePath",filePath,
				"stkCode",mstockCode,
				"stkName",mStockName);
	}
	/**
	 * Shows a minus icon for a stock in the list and a plus icon otherwise.
	 */
	private void refreshBtnPlusMinus(){
		if(mIsOptionalStock){
			btnPlus.setBackgroundResource(R.drawable.ic_minus_38);
		}else{
			btnPlus.setBackgroundResource(R.drawable.ic_plus_38);
		}
	}

	/**
	 * Builds the three average lines in a fixed order that setMAValueByIndex relies on, then hands
	 * the bars and lines to the chart.
	 */
	private void setDataForCandleChart()
	{
		@SuppressWarnings("rawtypes")
		List<LineEntity<DateValueEntity>> lines = new ArrayList<LineEntity<DateValueEntity>>();

		// ma5 init
		LineEntity<DateValueEntity> MA5 = new LineEntity<DateValueEntity>();
		MA5.setTitle("MA5");
		MA5.setLineData(initMA(5)) ;
		MA5.setLineColor(getResources().getColor(R.color.gy_graytext));
		lines.add(MA5);

		// ma10 init
		LineEntity<DateValueEntity> MA10 = new LineEntity<DateValueEntity>();
		MA10.setTitle("MA10");
		MA10.setLineData(initMA(10)) ;
		MA10.setLineColor(getResources().getColor(R.color.gy_purple));
		lines.add(MA10);

		// ma30 init
		LineEntity<DateValueEntity> MA30 = new LineEntity<DateValueEntity>();
		MA30.setTitle("MA30");
		MA30.setLineData(initMA(30)) ;
		MA30.setLineColor(getResources().getColor(R.color.gy_darkblue));
		lines.add(MA30);

		m_slipMACandleChart.setStickData(new ListChartData<IStickEntity>(mohlc));
		m_slipMACandleChart.setLinesData(lines);
	}

	/**
	 * Returns one moving average of closes per bar, or null when days is below 2. For closes 10,
	 * 12, 14, 16, 18, 20 and days 5 it gives 10, 11, 12, 13, 14, then (70 + 20 − 10) / 5 = 16.
	 */
	private List<DateValueEntity> initMA(int days)
	{
		if (days < 2) {
			return null ;
		}

		List<DateValueEntity> maValues = new ArrayList<DateValueEntity>();

		float Valuesum = 0;
		for (int i = 0 ;i< mohlc.size();i++){
			float tmp = (float) ((OHLCEntity) mohlc.get(i)).getClose();
			// Until days closes exist, the value is the average of all closes so far, not of a
			// full window.
			if (i < days) {
				Valuesum = Valuesum + tmp;
				maValues.add(new DateValueEntity (Valuesum/(1.0f + i),
						mohlc.get(i).getDate()));
			}
			else {
				// Slides the window: adds the new close and drops the one days back.
				Valuesum = Valuesum + tmp
						- (float) ((OHLCEntity) mohlc.get(i - days)).getClose();
				maValues.add(new DateValueEntity (Valuesum/days,
						mohlc.get(i).getDate()));

			}
		}
		return maValues ;
	}

	/**
	 * Fills the four labels; only the close label is colored, by TeslaUtil.colorify from the
	 * change-ratio string.
	 */
	private void setTextofCandleChartPrice(float closePrice,String deltaRatioPrice, float highPrice, float lowPrice, float openPrice) {
		String strClose = "收"+"\t"+closePrice ;
		mDmClose.setText(strClose+" "+deltaRatioPrice);
		TeslaUtil.colorify(mContext,deltaRatioPrice,mDmClose);
		mDmHigh.setText("高"+"\t" + highPrice);
		mDmLow.setText("低"+"\t" + lowPrice);
		mDmOpen.setText("开"+"\t" + openPrice);

	}

	@Override
	public void onClick(View v) {
		// An open popup takes the click: it is closed and nothing else happens.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else if (v == mButtonSendDanmaku && !TextUtils.isEmpty(mDanmakuEditText.getText().toString())) {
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
		}
		else if(v==btnPlus){

			// Asks to add when the stock is not in the list and to delete when it is; the flag
			// flips only after the task reports success.
			new AddDeleteStockMineTask(mContext,!mIsOptionalStock,btnPlus){
				@Override
				protected void childAfterSuccess(Response resp) {
					mIsOptionalStock = !mIsOptionalStock;

				}
			}.execute(mstockCode);
		} else if(v == xiadan){
			// Trading needs the user to be certified, opened and bound, checked in that order; the
			// first unmet one shows its message and stops.
			User usr = mSessionMgr.getUserProfile();
			if (usr.notCertified()) {
				ToastUtil.show(mContext, R.string.account_not_certed);
				return;
			}
			else if (usr.notOpened()) {
				ToastUtil.show(mContext, R.string.account_not_opend);
				return;
			}
			else if (usr.notBinded()) {
				ToastUtil.show(mContext, R.string.account_not_binded);
				return;
			}
			initPopupWindow();
			// A new popup is built on every press and shown below the trade button, 5 px down.
			popupWindow.showAsDropDown(v, 0, 5);
		}
		else if(v == btnShare){
			openShare(btnShare);

		}
	}
	/**
	 * Inflates the buy, sell and cancel menu into a 250 by 320 px popup. Each item starts a trade
	 * request with the code minus its first two characters, then closes the popup and clears the
	 * field so the next press builds a fresh one.
	 */
	void initPopupWindow()
	{
		LayoutInflater layoutInflater
				=getActivity().getLayoutInflater();
		final View customView = layoutInflater.inflate(R.layout.pop,null,false);
		// 设置PopupWindow控件的监听器
		buy = (LinearLayout) customView.findViewById(R.id.layout_buy);
		sell = (LinearLayout) customView.findViewById(R.id.layout_sell);
		chedan = (LinearLayout) customView.findViewById(R.id.layout_chedan);
		popupWindow=new PopupWindow(customView,250,320);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTrade("https://www.stockapp.example/api/v1/tms/buy.json","buy",mstockCode.substring(2)) ;
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
		sell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTrade("https://www.stockapp.example/api/v1/tms/sell.json","sell",mstockCode.substring(2)) ;
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});
		chedan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTrade("https://www.stockapp.example/api/v1/tms/cancel.json","cancel",mstockCode.substring(2)) ;
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

	}

	/**
	 * The stock code is an optional trailing argument; with none, it stays null and the request is
	 * sent without it.
	 */
	private void doTrade(String url, String trade, String... stkCode)
	{
		String code = null ;
		if (stkCode.length > 0) {
			code = stkCode[0] ;
		}
		new TradeTask(mContext,url,trade,code).execute();
	}

	/**
	 * Posts to the given trade address and, on success, opens the trade screen with the url from
	 * the reply and the trade name.
	 */
	class TradeTask extends MyAsyncTask{
		String url;
		String tradeMethod;
		String stkCode;
		public TradeTask(Context context,String url,String tradeMethod,String stkCode){
			super(context);
			this.url = url;
			this.tradeMethod = tradeMethod;
			this.stkCode = stkCode;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			TeslaUtil.gotoActivity(mContext,StockTradeActivity.class,
					"url", resp.getDataString("url"),
					"trade",tradeMethod);
		}

		@Override
		protected String doTask(String... params) {
			Request req = null;
			// A null or empty code sends only the base request fields.
			if(TextUtils.isEmpty(stkCode)){
				req = new Request(mContext);
			}else{
				req = new Request(mContext,"stk_code",stkCode);
			}
			return HttpUtil.postSync(url,req.getParams());
		}
	}

	/**
	 * Refuses while the overlay is off. Otherwise shows the text locally at once, 200 ms ahead of
	 * the overlay clock, and posts it in the background; success only shows a toast. Text size is
	 * 25 × (density − 0.6), e.g. 35 at density 2.0.
	 */
	private void sendDanmaku()
	{
		if ("0".equals(mToggleDanmaku.getTag().toString())) {
			ToastUtil.show(mContext, R.string.danmanku_not_opend);
			return;
		}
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
		new SendDanmukuTask(mContext).execute(danmaku.text);
		//隐藏键盘
		ImmUtil.hideSoftInput(getActivity());
		// Clearing the text and focus after sending leaves the input ready for the next comment.
		mDanmakuEditText.setText("") ;
		mDanmakuEditText.clearFocus();
	}

	/**
	 * params[0] is the comment text; it is posted with the full stock code, first two characters
	 * included.
	 */
	class SendDanmukuTask extends MyAsyncTask{

		public SendDanmukuTask(Context context) {
			super(context);

		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(mContext, "发布弹幕成功");
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> sendMap = new HashMap<>();
			sendMap.put("z_stk_code", mstockCode);
			sendMap.put("z_content", params[0]);

			return HttpUtil.postSync("https://www.stockapp.example/api/v1/danmakus/publish.json",new Request(mContext,sendMap).getParams());

		}
	}
}
