/*
 * Shows a live quote screen for one stock: an intraday price chart with a matching volume chart,
 * five-level buy and sell tables, summary figures, a detail dialog, and buttons for trading and
 * for adding or removing the stock from the user's list. After the views are bound in
 * onActivityCreated, two async tasks fetch data. GetLatestDataTask fills the quote fields and
 * tables, and GetRealTimeDataTask rebuilds the chart series. Timers started in onResume repeat
 * those requests every 3 seconds and every 60 seconds, and onPause cancels them. The string fields
 * filled by the quote task are shared with the detail dialog, which reads them whenever it is
 * shown or refreshed.
 */
package com.alteto.jiucai.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.limc.androidcharts.entity.ColoredStickEntity;
import cn.limc.androidcharts.entity.DateValueEntity;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.entity.LineEntity;
import cn.limc.androidcharts.entity.ListChartData;
import cn.limc.androidcharts.view.ColoredSlipStickChart;
import cn.limc.androidcharts.view.ITouchable;
import cn.limc.androidcharts.view.SlipLineChart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.R;
import com.alteto.jiucai.StockTradeActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.bean.User;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.AddDeleteStockMineTask;
import com.alteto.jiucai.task.GetStockMineTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.StockBwhTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for its own button clicks; onClick dispatches on the clicked view id.
 */
public class FragmentRealTimeStock extends Fragment implements View.OnClickListener{
	
	/**
	 * Static, so the latest value is shared by every instance; onActivityCreated replaces it with
	 * the hosting activity before anything else uses it.
	 */
	private static Context mContext;
	
	/**
	 * Holds only the most recent fragment built by newInstance.
	 */
	private static FragmentRealTimeStock instance;
	
	public FragmentRealTimeStock() {
	}
	
	/**
	 * The context is held in a static field shared by every instance. The stock code and name go
	 * into the arguments, which the system keeps when it re-creates the fragment.
	 */
	public FragmentRealTimeStock(Context context,String stockCode,String stockName) {
		mContext = context;
		Bundle args = new Bundle();
		args.putString("stockCode", stockCode);
		args.putString("stockName", stockName);
		setArguments(args);
	}
	
	/**
	 * Every call builds a new fragment for the given stock and replaces the shared context.
	 */
	public static FragmentRealTimeStock newInstance(Context context,String stockCode,String stockName){
		instance = new FragmentRealTimeStock(context,stockCode,stockName);
		mContext = context;
		return instance;
	}
	
	private TextView latestPriceTextView;
	private TextView rangeTextView;
	private TextView range_ratioTextView;
	private TextView trading_volumeTextView;
	private TextView turnover_rateTextView;
	private TextView highesTextView;
	private TextView lowestTextView;
	private TextView averagePriceTextView;
	private TextView shuzhiTextView;
	private TextView shuzhiPreTextView;
	private TextView fenshiliangTextView;
	private TextView chengjiaoeTextView;
	
	private TextView sellyipriceTextView;
	private TextView sellerpriceTextView;
	private TextView sellsanpriceTextView;
	private TextView sellsipriceTextView;
	private TextView sellwupriceTextView;
	private TextView sellyinumTextView;
	private TextView sellernumTextView;
	private TextView sellsannumTextView;
	private TextView sellsinumTextView;
	private TextView sellwunumTextView;

	private TextView buyyipriceTextView;
    private TextView buyerpriceTextView;
	private TextView buysanpriceTextView;
	private TextView buysipriceTextView;
	private TextView buywupriceTextView;
	private TextView buyyinumTextView;
	private TextView buyernumTextView;
	private TextView buysannumTextView;
	private TextView buysinumTextView;
	private TextView buywunumTextView;
	
	private TextView xiadanTextView;
	private ImageView opendanmuImageView;
	private EditText danmuEditText;
	private ImageView senddanmuImageView;
	private ImageView arrowToDetail;
	
	private AlertDialog.Builder builder;
	private AlertDialog dialog;
	
	private TextView zhangtingTextView;
	private TextView dietingTextView;
	private TextView liangbiTextView;
	private TextView junjiaTextView;
	private TextView huanshouTextView;
	private TextView kaipanTextView;
	private TextView zhenfuTextView;
	private TextView zuigaoTextView;
	private TextView guxilvTextView;
	private TextView zuidiTextView;
	private TextView zongshouTextView;
	private TextView waipanTextView;
	private TextView jineTextView;
	private TextView neipanTextView;
	private TextView liutongguTextView;
	private TextView zonggubenTextView;
	private TextView shiyinglView;
	private TextView shijinglView;
	
	
	/**
	 * Raw or formatted quote values kept between responses so that setTextForDialog can show them
	 * after the network data has arrived; each stays null until the first quote response sets it.
	 */
	private String xianjia;
	private String junjia;
	private String kaipan;
	private String chengjiaoliang;
	private String huanshoulv;
	private String zuigao;
	private String zuidi;
	private String zhenfu;
	private String guxilv;
	private String neipan;
	private String waipan;
	private String jine;
	private String liangbi;
	private String shiyinglv;
	private String zongguben;
	private String liutonggu;
	private String zhangting;
	private String dieting;
	private String zhangfu;
	private String zhangdie;
	private String weibi;
	private String shijinglv;
	
	private SlipLineChart mSlipLineChart;
	private ColoredSlipStickChart mColoredSlipStickChart;
	
	/**
	 * Cleared and refilled on every chart response with the average line first, then the
	 * latest-price line.
	 */
	List<LineEntity<DateValueEntity>> mLines;
	LineEntity<DateValueEntity> mLatestLineEntity;//最新价格
	LineEntity<DateValueEntity> mAverageLineEntity;//平均价格

	List<IStickEntity> mAmountIStickEntities;//量直方图的数据
	
	/**
	 * One pair per chart point, holding the volume string and the money amount string in the same
	 * order as the points.
	 */
	List<Pair<String, String>> mAmountList;//用于替换数值的volume和amount
	
	/**
	 * This list and mAverageDateValueEntities are filled in the same loop, so they always have the
	 * same length; setPriceForText relies on that when it reads both at one index.
	 */
	List<DateValueEntity> mLatestDateValueEntities;//最新点数据源
	List<DateValueEntity> mAverageDateValueEntities;//平均点数据源
	
	private Timer mKLineTimer;
	private Timer mRealTimer;
	private TimerTask mKLineTimerTask;
	private TimerTask mRealTimerTask;
	/**
	 * Set from the first quote response only and never cleared, so the colours, the price limits
	 * and the chart baseline all use that first value.
	 */
	private String mPreClose;
	
	private String mStockCode;
	private String mStockName;
	
	private LinearLayout mairuTextView;
	private LinearLayout maichuTextView;
	private LinearLayout chedanTextView;
	
	private boolean mIsOptionalStock;
	private TextView jiazixuanTextView;
	private SessionManager mSessionMgr;
	
	/**
	 * Codes from the user's saved list, rebuilt on each resume and used only to decide
	 * mIsOptionalStock.
	 */
	List<String> mListMine = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		 View view = inflater.inflate(R.layout.fragment_realtime_stock, container, false);
		 
		 Log.v("view","message");
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The order matters: the lists must exist before any task can write into them, and the
		// chart and text views must be bound before the first responses arrive.
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		// Read from the arguments rather than the constructor, so the code and name are still
		// there after the system re-creates the fragment.
		mStockCode = getArguments().getString("stockCode");
		mStockName = getArguments().getString("stockName");
		
		initList();
		initControl();
		initRealTimeView();
		initRealTimeNumView();
		initDialog();
		requestLatestData();
		requestRealTimeData(); 
		
		// Passing true makes both timers run on daemon threads; they are created once here, and
		// the tasks are scheduled on them in onResume.
		mRealTimer = new Timer(true);
		mKLineTimer = new Timer(true);
		
		mSessionMgr = SessionManager.getInstance(mContext);
		
		// The two values set here are shown only in the detail dialog, which skips them while they
		// hold "0.0".
		new StockBwhTask(mContext, getActivity()) {
			protected void childAfterSuccess(Response resp) {
				shijinglv = resp.getDataString("z_pb_ttm");
				guxilv = resp.getDataString("z_yield_rate");
			};
		}.execute(mStockCode);	
	}
	
	/**
	 * Every view here lives in the fragment's own layout, so this has to run after onCreateView
	 * has returned a view.
	 */
	void initControl(){			
		latestPriceTextView = (TextView) getView().findViewById(R.id.textView_latestprice);
		rangeTextView = (TextView) getView().findViewById(R.id.textView_range);
		range_ratioTextView = (TextView) getView().findViewById(R.id.textView_range_ratio);
		trading_volumeTextView = (TextView) getView().findViewById(R.id.textView_trading_volume);
		turnover_rateTextView = (TextView) getView().findViewById(R.id.textView_turnover_rate);
		highesTextView = (TextView) getView().findViewById(R.id.textView_highest);
		lowestTextView = (TextView) getView().findViewById(R.id.textView_lowest);
		averagePriceTextView = (TextView) getView().findViewById(R.id.textView_averageprice);
		shuzhiTextView = (TextView) getView().findViewById(R.id.textView_shuzhi);
		shuzhiPreTextView = (TextView) getView().findViewById(R.id.textView_shuzhi_pre);
		fenshiliangTextView = (TextView) getView().findViewById(R.id.textView_fenshiliang);
		chengjiaoeTextView = (TextView) getView().findViewById(R.id.textView_chengjiaoe);
		
		sellwunumTextView = (TextView) getView().findViewById(R.id.textView_sellwu_num);
		sellwupriceTextView = (TextView) getView().findViewById(R.id.textView_sellwu_price);
		sellsipriceTextView = (TextView) getView().findViewById(R.id.textView_sellsi_price);
		sellsinumTextView = (TextView) getView().findViewById(R.id.textView_sellsi_num);
		sellsanpriceTextView = (TextView) getView().findViewById(R.id.textView_sellsan_price);
		sellsannumTextView = (TextView) getView().findViewById(R.id.textView_sellsan_num);
		sellerpriceTextView = (TextView) getView().findViewById(R.id.textView_seller_price);
		sellernumTextView = (TextView) getView().findViewById(R.id.textView_seller_num);
		sellyipriceTextView = (TextView) getView().findViewById(R.id.textView_sellyi_price);
		sellyinumTextView = (TextView) getView().findViewById(R.id.textView_sellyi_num);
		buyyipriceTextView = (TextView) getView().findViewById(R.id.textView_buyyi_price);
		buyyinumTextView = (TextView) getView().findViewById(R.id.textView_buyyi_num);
		buyerpriceTextView = (TextView) getView().findViewById(R.id.textView_buyer_price);
		buyernumTextView = (TextView) getView().findViewById(R.id.textView_buyer_num);
		buysanpriceTextView = (TextView) getView().findViewById(R.id.textView_buysan_price);
		buysannumTextView = (TextView) getView().findViewById(R.id.textView_buysan_num);
		buysipriceTextView = (TextView) getView().findViewById(R.id.textView_buysi_price);
		buysinumTextView = (TextView) getView().findViewById(R.id.textView_buysi_num);
		buywupriceTextView = (TextView) getView().findViewById(R.id.textView_buywu_price);
		buywunumTextView = (TextView) getView().findViewById(R.id.textView_buywu_num);
		
		xiadanTextView = (TextView) getView().findViewById(R.id.textView_xiadan);
		opendanmuImageView =  (ImageView) getView().findViewById(R.id.imageView_open_danmu);
		danmuEditText = (EditText) getView().findViewById(R.id.editTextDanmaku);
		senddanmuImageView = (ImageView) getView().findViewById(R.id.imageview_sendDanmaku);
		arrowToDetail =(ImageView) getView().findViewById(R.id.imageView_get_detail); 
		jiazixuanTextView = (TextView) getView().findViewById(R.id.textView_jiazixuan);
		
		mairuTextView = (LinearLayout) getView().findViewById(R.id.textview_mairu);
		maichuTextView = (LinearLayout) getView().findViewById(R.id.textview_maichu);
		chedanTextView = (LinearLayout) getView().findViewById(R.id.textview_chedan);
		
		jiazixuanTextView.setOnClickListener(this);
	
		mairuTextView.setOnClickListener(this);
		maichuTextView.setOnClickListener(this);
		chedanTextView.setOnClickListener(this);
		arrowToDetail.setOnClickListener(this);
	}
	
	/**
	 * The dialog and its text views are built once and reused; each show only refreshes the texts
	 * through setTextForDialog.
	 */
	void initDialog(){
		  builder = new AlertDialog.Builder(mContext,AlertDialog.THEME_HOLO_LIGHT);
	      // The listener does nothing itself; pressing the button closes the dialog, as it does
	      // for any AlertDialog button.
	      builder.setPositiveButton("关闭",
	      new DialogInterface.OnClickListener(){
	      public void onClick(DialogInterface dialog, int which) {
	      }
	      });
	      LayoutInflater inflater = getActivity().getLayoutInflater();
	      View layout = inflater.inflate(R.layout.dialog_stock_detail, null, false);
	      builder.setView(layout);
	      dialog = builder.create();
	      dialog.setCanceledOnTouchOutside(true);
	      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	      // These views are looked up in the dialog layout, not in getView(), because they belong
	      // to the dialog's own inflated view.
	      zhangtingTextView = (TextView) layout.findViewById(R.id.textView_zhangting);
	      dietingTextView = (TextView) layout.findViewById(R.id.textView_dieting);
	      liangbiTextView = (TextView) layout.findViewById(R.id.textView_liangbi);
	      junjiaTextView = (TextView) layout.findViewById(R.id.textView_junjia);
	      huanshouTextView = (TextView) layout.findViewById(R.id.textView_huanshou);
	      kaipanTextView = (TextView) layout.findViewById(R.id.textView_kaipan);
	      zhenfuTextView = (TextView) layout.findViewById(R.id.textView_zhenfu);
	      zuigaoTextView = (TextView) layout.findViewById(R.id.textView_zuigao);
	      guxilvTextView = (TextView) layout.findViewById(R.id.textView_guxilv);
	      zuidiTextView = (TextView) layout.findViewById(R.id.textView_zuidi);
	      zongshouTextView = (TextView) layout.findViewById(R.id.textView_zongshou);
	      waipanTextView = (TextView) layout.findViewById(R.id.textView_waipan);
	      jineTextView = (TextView) layout.findViewById(R.id.textView_jine);
	      neipanTextView = (TextView) layout.findViewById(R.id.textView_neipan);
	      liutongguTextView = (TextView) layout.findViewById(R.id.textView_liutonggu);
	      zonggubenTextView = (TextView) layout.findViewById(R.id.textView_zongguben);
	      shiyinglView = (TextView) layout.findViewById(R.id.textView_shiyinglv);
	      shijinglView = (TextView) layout.findViewById(R.id.textView_shijinglv);
	      
	}
	
    void initRealTimeView(){
    	mSlipLineChart = (SlipLineChart) getView().findViewById(R.id.slipLineChart1);
		mSlipLineChart.setBackgroundColor(getResources().getColor(R.color.gy_white));//背景
		mSlipLineChart.setAxisXColor(Color.LTGRAY);//x轴颜色
		mSlipLineChart.setAxisYColor(Color.LTGRAY);//y轴颜色
    	
		mSlipLineChart.setBorderColor(Color.LTGRAY);
		mSlipLineChart.setLongitudeFontSize(14);
		mSlipLineChart.setLongitudeFontColor(Color.BLACK);
		mSlipLineChart.setLatitudeColor(Color.GRAY);
		mSlipLineChart.setLatitudeFontColor(Color.BLACK);
		mSlipLineChart.setLongitudeColor(Color.GRAY);
		mSlipLineChart.setMaxValue(20000);
		mSlipLineChart.setMinValue(0);
		mSlipLineChart.setDisplayFrom(0);
		mSlipLineChart.setDisplayLongitudeTitle(false);
		mSlipLineChart.setZoomBaseLine(0);
		
		mSlipLineChart.setDisplayLatitudeTitle(true);////Y轴可见
		mSlipLineChart.setDisplayLatitude(true);//横线可见
		mSlipLineChart.setDisplayLongitude(true);//竖线可见
		mSlipLineChart.setDisplayLongitudeTitle(false);//X轴不可见
		mSlipLineChart.setLatitudeNum(4);
		mSlipLineChart.setLongitudeNum(4);
    	        
        mSlipLineChart.setDataQuadrantPaddingTop(0);
        mSlipLineChart.setDataQuadrantPaddingBottom(0);
        mSlipLineChart.setDataQuadrantPaddingLeft(0);
        mSlipLineChart.setDataQuadrantPaddingRight(0);
        
        mSlipLineChart.setAxisYTitleQuadrantWidth(0);
        mSlipLineChart.setAxisXTitleQuadrantHeight(0);
      
        mSlipLineChart.setAxisXPosition(1);
        mSlipLineChart.setAxisYPosition(4);
        
        mSlipLineChart.setDisplayCrossYOnTouch(false);
        mSlipLineChart.setDisplayCrossYTextOnTouch(false);
        
        // Each touch updates the price and volume texts for the touched index, then passes the
        // same point to the volume chart so that both charts mark the same spot.
        mSlipLineChart.setOnTouchGestureListener(new ITouchable.OnTouchGestureListener() {
			
			@Override
			public void onTouchUp(PointF touchPoint, int selectedPointIndex) {
				setDataForText(selectedPointIndex);
				
				mColoredSlipStickChart.setTouchPoint(touchPoint);
				mColoredSlipStickChart.invalidate();
			}
			
			@Override
			public void onTouchMoved(PointF touchPoint, int selectedPointIndex) {
				setDataForText(selectedPointIndex);

				mColoredSlipStickChart.setTouchPoint(touchPoint);
				mColoredSlipStickChart.invalidate();
	
			}
			
			@Override
			public void onTouchDown(PointF touchPoint, int selectedPointIndex) {
				setDataForText(selectedPointIndex);

				mColoredSlipStickChart.setTouchPoint(touchPoint);
				mColoredSlipStickChart.invalidate();
			}
		});
    }
    
    /**
     * Only creates the containers and sets the line colours; the chart data itself comes later
     * from GetRealTimeDataTask.
     */
    void initList(){
    	mLatestLineEntity = new LineEntity<DateValueEntity>();
        mAverageLineEntity = new LineEntity<DateValueEntity>();
        mLatestLineEntity.setLineColor(Color.BLACK);
		mAverageLineEntity.setLineColor(Color.YELLOW);
 
        mLines = new ArrayList<LineEntity<DateValueEntity>>();
        mAmountList = new ArrayList<Pair<String, String>>();
        
        mLatestDateValueEntities = new ArrayList<DateValueEntity>();
        mAverageDateValueEntities = new ArrayList<DateValueEntity>();
        
        mAmountIStickEntities = new ArrayList<IStickEntity>();
    }
    
    /**
     * Also called from KLineTimerTask on the timer thread, so each call starts a fresh task.
     */
    void requestRealTimeData(){
    	new GetRealTimeDataTask(getActivity()).execute();
    }
    
    /**
     * Also called every 3 seconds from RealTimerTask.
     */
    void requestLatestData(){
    	new GetLatestDataTask(getActivity()).execute();
    }
 
    void initRealTimeNumView(){
    	mColoredSlipStickChart = (ColoredSlipStickChart) getView().findViewById(R.id.coloredSlipStickChart);
		mColoredSlipStickChart.setBackgroundColor(Color.WHITE);
		mColoredSlipStickChart.setAxisXColor(Color.LTGRAY);//x轴颜色
		mColoredSlipStickChart.setAxisYColor(Color.LTGRAY);//y轴颜色
		mColoredSlipStickChart.setLatitudeColor(Color.GRAY);//维度颜色(横线颜色)
		mColoredSlipStickChart.setLongitudeColor(Color.GRAY);//经度颜色(竖线颜色)

		mColoredSlipStickChart.setBorderColor(Color.LTGRAY);
		mColoredSlipStickChart.setLongitudeFontColor(Color.BLACK);
		mColoredSlipStickChart.setLatitudeFontColor(Color.BLACK);
        mColoredSlipStickChart.setLatitudeNum(2);
        mColoredSlipStickChart.setLongitudeNum(4);
        mColoredSlipStickChart.setMaxValue(600000);
        mColoredSlipStickChart.setMinValue(0);
        mColoredSlipStickChart.setDisplayFrom(0);
        mColoredSlipStickChart.setZoomBaseLine(0);
        
        mColoredSlipStickChart.setDisplayLongitudeTitle(true);////X轴可见
        mColoredSlipStickChart.setDisplayLatitudeTitle(true);////Y轴可见
        mColoredSlipStickChart.setDisplayLatitude(true);//横线可见
        mColoredSlipStickChart.setDisplayLongitude(false);//竖线不可见
    	        
        mColoredSlipStickChart.setDataQuadrantPaddingTop(0);///内容象限网格的内部padding
        mColoredSlipStickChart.setDataQuadrantPaddingBottom(0);
        mColoredSlipStickChart.setDataQuadrantPaddingLeft(0);
        mColoredSlipStickChart.setDataQuadrantPaddingRight(0);
        
        mColoredSlipStickChart.setAxisYTitleQuadrantWidth(0f);///坐标轴标题区域大小
        mColoredSlipStickChart.setAxisXTitleQuadrantHeight(20f);
      
        mColoredSlipStickChart.setAxisXPosition(1);
        mColoredSlipStickChart.setAxisYPosition(4);
        
        mColoredSlipStickChart.setDisplayCrossYOnTouch(false);
        mColoredSlipStickChart.setFenshiView(true);
        
        // Mirrors the price chart's listener: a touch here updates the same texts and passes the
        // point to the price chart.
        mColoredSlipStickChart.setOnTouchGestureListener(new ITouchable.OnTouchGestureListener() {
			
			@Override
			public void onTouchUp(PointF touchPoint, int selectedPointIndex) {
				setDataForText(selectedPointIndex);
				
				mSlipLineChart.setTouchPoint(touchPoint);
				mSlipLineChart.invalidate();
				
			}
			
			@Override
			public void onTouchMoved(PointF touchPoint, int selectedPointIndex) {
				setDataForText(selectedPointIndex);
				
				mSlipLineChart.setTouchPoint(touchPoint);
				mSlipLineChart.invalidate();
				
			}
			
			@Override
			public void onTouchDown(PointF touchPoint, int selectedPointIndex) {
				setDataForText(selectedPointIndex);
				
				mSlipLineChart.setTouchPoint(touchPoint);
				mSlipLineChart.invalidate();
					
			}
		});
    }

	/**
	 * Shared by both charts' touch listeners, so a touch on either chart updates the price texts
	 * and the volume texts together.
	 */
	public void setDataForText(int selectedPointIndex){
		setPriceForText(selectedPointIndex);
		setVolForText(selectedPointIndex);
	}
	
	public void setPriceForText(int selectedPointIndex){
		// An index outside 0 to size − 1, for example −1 or any index before the first chart
		// response, leaves the texts unchanged.
		if(selectedPointIndex <= mLatestDateValueEntities.size() - 1
				&& selectedPointIndex >= 0) {
			shuzhiTextView.setText(String.valueOf((mLatestDateValueEntities.get(selectedPointIndex).getValue())));
			// The label switches to "数值:" while a point is selected; the next quote response sets
			// it back to "最新:".
			shuzhiPreTextView.setText("数值:");
			shuzhiTextView.setTextColor(ColorByPrice(String.valueOf
					(mLatestDateValueEntities.get(selectedPointIndex).getValue()),mPreClose));
			shuzhiPreTextView.setTextColor(ColorByPrice(String.valueOf
					(mLatestDateValueEntities.get(selectedPointIndex).getValue()),mPreClose));
			averagePriceTextView.setText(String.valueOf((mAverageDateValueEntities.get(selectedPointIndex).getValue())));
		}
	}
	
	public void setVolForText(int selectedPointIndex){
		// Checked against mAmountList, which has the same length as the price lists because all of
		// them are filled in one loop.
		if(selectedPointIndex <= mAmountList.size() - 1
				&& selectedPointIndex >= 0 ) {
			// The volume string is parsed as a double and cut to an int, so "1234.0" shows as
			// "1234" and "12.9" as "12".
			fenshiliangTextView.setText(String.valueOf((int)Double.parseDouble(mAmountList.get(selectedPointIndex).first)));
			chengjiaoeTextView.setText(mAmountList.get(selectedPointIndex).second+"万");
		}
	}
	
	class GetRealTimeDataTask extends MyAsyncTask {

		public GetRealTimeDataTask(Context context) {
			super(context);
		}

		@Override
		protected void onBizSuccess(Response response) {
			 String responseString = response.getDataString("data");
			 try {
				// Each element of "kline" is read as a string, its brackets are removed and it is
				// split on commas. The parts are 0 the point's date value, 1 the price, 2 the
				// average, 3 the volume and 4 the money amount.
				JSONArray array = JSON.parseObject(responseString).getJSONArray("kline");	
				int date = 0;
				float nowPrice = 0f;
				float averagePrice = 0f;
				String amount;
				String moneyAmount;
				//添加数据源
				mAmountList.clear();
				mLatestDateValueEntities.clear();
				mAverageDateValueEntities.clear();
				mAmountIStickEntities.clear();
				mLines.clear();
				for(int i=0;i<array.size();i++){
					String realData = array.getString(i);
					realData = realData.replace("[", "");
					realData = realData.replace("]", "");
				
					String[] realDataArray = realData.split(",");
					
					// Integer division by 100 drops the last two digits, so 93500 becomes 935.
					date = Integer.parseInt(realDataArray[0])/100;
					nowPrice =Float.parseFloat(realDataArray[1]);
					averagePrice =Float.parseFloat(realDataArray[2]);
					amount = realDataArray[3];
					double damout = Double.parseDouble(amount);
					moneyAmount = realDataArray[4];
					
					mAmountList.add(new Pair<String, String>(amount,moneyAmount));
					mLatestDateValueEntities.add(new DateValueEntity(nowPrice, date));
					mAverageDateValueEntities.add(new DateValueEntity(averagePrice, date));
					// Every volume bar gets the same red colour; its height is the parsed volume.
					mAmountIStickEntities.add(new ColoredStickEntity(damout, 0, date,getResources().getColor(R.color.gy_red)));
				}
				// Both charts get the display number and the minimum display number set to the
				// point count, so all points show together and both charts line up index by index.
				int size = mLatestDateValueEntities.size();
				
				mSlipLineChart.setDisplayNumber(size);
				mSlipLineChart.setMinDisplayNumber(size);
			    mAverageLineEntity.setLineData(mAverageDateValueEntities);
	        	mLatestLineEntity.setLineData(mLatestDateValueEntities);
	        	mLines.add(mAverageLineEntity);
		        mLines.add(mLatestLineEntity);
		        mSlipLineChart.setLinesData(mLines);
	   
	        	//设定数据源
	        	mColoredSlipStickChart.setDisplayNumber(size);
	        	mColoredSlipStickChart.setMinDisplayNumber(size);
	        	mColoredSlipStickChart.setStickData(new ListChartData<IStickEntity>(mAmountIStickEntities));
	        	
	        	mSlipLineChart.invalidate();
	        	mColoredSlipStickChart.invalidate();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("wjf_stkLabel", mStockCode);
			dataMap.put("wjf_klinetype", "0");
			// Sends the stock code with the kline type flag; the response's "data" string is
			// parsed in onBizSuccess.
			return HttpUtil.postSync("https://www.stockquote.example/api/v1/stocks/realquest.json",
					new Request(getActivity(), dataMap).getParams());
	    }

	}
	
	class GetLatestDataTask extends MyAsyncTask{

		public GetLatestDataTask(Context context) {
			super(context);
		}

		@Override
		protected void onBizSuccess(Response response) {	 
			 String responseString = response.getDataString("data");
				try {	
					JSONArray array = JSON.parseObject(responseString).getJSONArray("data");	
					JSONObject jsonObject = array.getJSONObject(0);	
					
					// This runs only on the first response. Here the limit values are the previous
					// close times 1.1 and times 0.9, rounded half up to two places; 10.00 gives
					// 11.00 and 9.00.
					if(mPreClose == null){
						mPreClose = jsonObject.getString("lastclose");
						
						double preClose = Double.parseDouble(mPreClose);
						mSlipLineChart.setPreClose(preClose);
						mSlipLineChart.invalidate();
						
						double zhangtingd = preClose * 1.1;
						double dietingd = preClose * 0.9;
						zhangting = round(String.valueOf(zhangtingd),2,BigDecimal.ROUND_HALF_UP);
						dieting = round(String.valueOf(dietingd),2,BigDecimal.ROUND_HALF_UP);		
					}		
	
					xianjia = jsonObject.getString("close");
					junjia = jsonObject.getString("avprice");
					kaipan = jsonObject.getString("open");
					chengjiaoliang = jsonObject.getString("vol");
					// Stored already formatted, so the dialog shows the same text as the main
					// volume field.
					chengjiaoliang = formatBigNum(chengjiaoliang);
					huanshoulv = jsonObject.getString("changehand");
					zuigao = jsonObject.getString("high");
					zuidi = jsonObject.getString("low");
					zhangfu = jsonObject.getString("zhangfu");
					zhangdie = jsonObject.getString("zhangdie");
					// The amplitude is (high − low) / previous close × 100. For example, 10.50,
					// 9.80 and 10.00 give 7.0, formatted as "7.00".
					zhenfu = calZhenfu(zuigao,zuidi,mPreClose);
					weibi = jsonObject.getString("weibi");
					jine = jsonObject.getString("amount");
					jine = formatBigNumYi(jine);
					neipan = jsonObject.getString("sellvol");
					waipan = jsonObject.getString("buyvol");
					neipan = formatBigNum(neipan);
					waipan = formatBigNum(waipan);
					liangbi = jsonObject.getString("liangbi");
					shiyinglv = jsonObject.getString("shiyinglv");
					zongguben = jsonObject.getString("zongguben");
					zongguben = formatBigNumYi(zongguben);
					liutonggu = jsonObject.getString("liutonggu");
					liutonggu = formatBigNumYi(liutonggu);	
					
					// Refreshes the dialog only while it is showing; otherwise it is filled the
					// next time the detail arrow is tapped.
					if(dialog.isShowing()){
						setTextForDialog();
					}

					//卖单
					JSONArray pricesellArray = jsonObject.getJSONArray("pricesell");
					//卖单数量
					JSONArray volsellArray = jsonObject.getJSONArray("volsell");
					//买单
					JSONArray pricebuyArray = jsonObject.getJSONArray("pricebuy");
					//买单数量
					JSONArray volbuyArray = jsonObject.getJSONArray("volbuy");
					
					//换手率
					turnover_rateTextView.setText(huanshoulv+"%");
					//成交量
					trading_volumeTextView.setText(chengjiaoliang);
				
					// Indexes 0 to 4 of each array fill the five levels. Each price is shown with
					// two decimals, coloured against the previous close, and then shrunk to fit
					// its view.
					sellyipriceTextView.setText(formatPrice(pricesellArray.get(0).toString()));
					sellyipriceTextView.setTextColor(ColorByPrice(pricesellArray.get(0).toString(),mPreClose));
					sellerpriceTextView.setText(formatPrice(pricesellArray.get(1).toString()));
					sellerpriceTextView.setTextColor(ColorByPrice(pricesellArray.get(1).toString(),mPreClose));
					sellsanpriceTextView.setText(formatPrice(pricesellArray.get(2).toString()));
					sellsanpriceTextView.setTextColor(ColorByPrice(pricesellArray.get(2).toString(),mPreClose));
					sellsipriceTextView.setText(formatPrice(pricesellArray.get(3).toString()));
					sellsipriceTextView.setTextColor(ColorByPrice(pricesellArray.get(3).toString(),mPreClose));
					sellwupriceTextView.setText(formatPrice(pricesellArray.get(4).toString()));
					sellwupriceTextView.setTextColor(ColorByPrice(pricesellArray.get(4).toString(),mPreClose));	
					formatTextByStr(sellyipriceTextView);
					formatTextByStr(sellerpriceTextView);
					formatTextByStr(sellsanpriceTextView);
					formatTextByStr(sellsipriceTextView);
					formatTextByStr(sellwupriceTextView);
			
					sellyinumTextView.setText(formatBigNum(volsellArray.get(0).toString()));
					sellernumTextView.setText(formatBigNum(volsellArray.get(1).toString()));
					sellsannumTextView.setText(formatBigNum(volsellArray.get(2).toString()));
					sellsinumTextView.setText(formatBigNum(volsellArray.get(3).toString()));
					sellwunumTextView.setText(formatBigNum(volsellArray.get(4).toString()));		
					formatTextByStr(sellyinumTextView);
					formatTextByStr(sellernumTextView);
					formatTextByStr(sellsannumTextView);
					formatTextByStr(sellsinumTextView);
					formatTextByStr(sellwunumTextView);

					buyyipriceTextView.setText(formatPrice(pricebuyArray.get(0).toString()));
					buyyipriceTextView.setTextColor(ColorByPrice(pricebuyArray.get(0).toString(),mPreClose));
					buyerpriceTextView.setText(formatPrice(pricebuyArray.get(1).toString()));
					buyerpriceTextView.setTextColor(ColorByPrice(pricebuyArray.get(1).toString(),mPreClose));
					buysanpriceTextView.setText(formatPrice(pricebuyArray.get(2).toString()));
					buysanpriceTextView.setTextColor(ColorByPrice(pricebuyArray.get(2).toString(),mPreClose));
					buysipriceTextView.setText(formatPrice(pricebuyArray.get(3).toString()));
					buysipriceTextView.setTextColor(ColorByPrice(pricebuyArray.get(3).toString(),mPreClose));
					buywupriceTextView.setText(formatPrice(pricebuyArray.get(4).toString()));
					buywupriceTextView.setTextColor(ColorByPrice(pricebuyArray.get(4).toString(),mPreClose));
					formatTextByStr(buyyipriceTextView);
					formatTextByStr(buyerpriceTextView);
					formatTextByStr(buysanpriceTextView);
					formatTextByStr(buysipriceTextView);
					formatTextByStr(buywupriceTextView);
				
					buyyinumTextView.setText(formatBigNum(volbuyArray.get(0).toString()));
					TeslaUtil.formatTextByStr(mContext, buyyinumTextView);
					buyernumTextView.setText(formatBigNum(volbuyArray.get(1).toString()));
					formatTextByStr(buyernumTextView);
					buysannumTextView.setText(formatBigNum(volbuyArray.get(2).toString()));
					formatTextByStr(buysannumTextView);
					buysinumTextView.setText(formatBigNum(volbuyArray.get(3).toString()));
					formatTextByStr(buysinumTextView);
					buywunumTextView.setText(formatBigNum(volbuyArray.get(4).toString()));
					formatTextByStr(buywunumTextView);

					latestPriceTextView.setText(xianjia);
					latestPriceTextView.setTextColor(ColorByPrice(xianjia,mPreClose));
					shuzhiTextView.setText(xianjia);
					shuzhiTextView.setTextColor(ColorByPrice(xianjia,mPreClose));
					shuzhiPreTextView.setTextColor(ColorByPrice(xianjia,mPreClose));
					shuzhiPreTextView.setText("最新:");

					averagePriceTextView.setText(junjia);
					highesTextView.setText(zuigao);
					highesTextView.setTextColor(ColorByPrice(zuigao,mPreClose));
					lowestTextView.setText(zuidi);
					lowestTextView.setTextColor(ColorByPrice(zuidi,mPreClose));
					rangeTextView.setText(zhangdie);
					rangeTextView.setTextColor(ColorByPrice(xianjia,mPreClose));
					range_ratioTextView.setText(zhangfu+"%");
					range_ratioTextView.setTextColor(ColorByPrice(xianjia,mPreClose));
				
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("wjf_stkLabel", mStockCode);
			// Same endpoint as the chart request, but it asks for the quote instead of the kline
			// series.
			dataMap.put("wjf_realquote", "0");
			return HttpUtil.postSync("https://www.stockquote.example/api/v1/stocks/realquest.json",
					new Request(getActivity(), dataMap).getParams());
		}
		
	}
	
	/**
	 * Runs on the timer thread and only starts a new quote request; the task's result handling
	 * updates the views.
	 */
	class RealTimerTask extends TimerTask{
		@Override
		public void run() {
	    	requestLatestData();			
		}		
	}
	
	class KLineTimerTask extends TimerTask{
		@Override
		public void run() {	    	
			requestRealTimeData();
		}		
	}
	
	/**
	 * Fresh TimerTask objects are made on each resume because a cancelled TimerTask cannot be
	 * scheduled again. Quotes repeat every 3 s and chart data every 60 s, each first running after
	 * one period.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		mRealTimerTask = new RealTimerTask();
		mKLineTimerTask = new KLineTimerTask();
		mRealTimer.schedule(mRealTimerTask, 3000, 3000);
		mKLineTimer.schedule(mKLineTimerTask, 60000, 60000);
		
		// Rebuilds the saved-code list from the "code" field of each "favs" entry, then sets the
		// button label from whether this stock is among them.
		new GetStockMineTask(mContext) {
			protected void onBizSuccess(Response resp) {
				mListMine.clear();
				JSONArray array = resp.getDataJSONArray("favs");
				for(int i=0;i<array.size();i++){
					mListMine.add(array.getJSONObject(i).getString("code"));
				}
				
				if(mListMine.contains(mStockCode)){
					mIsOptionalStock = true;
				}else{
					mIsOptionalStock = false;
				}
				refreshJiazixuan();
			}
		}.execute();
	}
	
	/**
	 * The label reflects mIsOptionalStock, so it has to be called after every change to that flag.
	 */
	private void refreshJiazixuan() {
		if (mIsOptionalStock) {
			jiazixuanTextView.setText("删自选");
		} else {
			jiazixuanTextView.setText("加自选");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Only the tasks are cancelled here; the timers stay alive so that onResume can schedule
		// new tasks on them.
		if(mRealTimerTask != null){
			mRealTimerTask.cancel();
		}
	
		if(mKLineTimerTask != null){
			mKLineTimerTask.cancel();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The timers made in onActivityCreated end with this view.
		mRealTimer.cancel();
		mKLineTimer.cancel();
	}
	
	//格式化价格/量
	String formatBigNum(String bigNum){
		// Values below 10000 are cut to an integer, so "9876.6" gives "9876". Larger values are
		// divided by 10000 and shown with two decimals plus 万, so "123456" gives "12.35万".
		String s;
		float bigTemp = Float.parseFloat(bigNum);
		int bigTempInt = (int)bigTemp;
		if(bigTemp <10000){
			s = String.valueOf(bigTempInt);
		}else{
			bigTemp = bigTemp/10000;
	    	String s1 = new DecimalFormat( "#.00" ).format(bigTemp);
	    	s = s1+"万";
		}
		return s;
	}
	
	//格式化价格/量
		String formatBigNumYi(String bigNum){
			// Values below 10000 keep their original string plus 万, so "8500" gives "8500万".
			// Larger values are divided by 10000 with two decimals plus 亿, so "25000" gives
			// "2.50亿".
			String s;
			float bigTemp = Float.parseFloat(bigNum);
			if(bigTemp <10000){
				s = bigNum+"万";
			}else{
				bigTemp = bigTemp/10000;
		    	String s1 = new DecimalFormat( "#.00" ).format(bigTemp);
		    	s = s1+"亿";
			}
			return s;
		}
    
    //设置颜色
    int ColorByPrice(String price,String baseline){
    	// Red when the price is above the baseline, green when below, dark when equal. A value
    	// that fails to parse falls back to dark, including a null baseline before the previous
    	// close is known, since Float.parseFloat throws on null.
    	int color;
    	try {
    		float priceFloat = Float.parseFloat(price);
		    float prePriceFloat = Float.parseFloat(baseline);
		    
	    	if(priceFloat > prePriceFloat ){
	    		color = getResources().getColor(R.color.gy_red);
	    	}else if(priceFloat < prePriceFloat){
	    		color = getResources().getColor(R.color.gy_green);
	    	}else{
	    		color = getResources().getColor(R.color.gy_dark);
	    	}
		} catch (Exception e) {
		    color = getResources().getColor(R.color.gy_dark);
		}
	  
	    return color;
    }

	@Override
	public void onClick(View v) {
		// The three trade buttons first check the account state. Each sends the stock code without
		// its first two characters, so a code "ab600000" is sent as "600000".
		switch(v.getId()){
		case R.id.imageView_get_detail:
			// The dialog is shown before its texts are set, so it opens with whatever values have
			// been loaded so far.
			dialog.show();
			setTextForDialog();
			break;
		case R.id.textview_mairu:
			if (isUsrGuided()) {
				doTrade("https://www.stockquote.example/api/v1/tms/buy.json", "buy", mStockCode.substring(2));
			}
			break;
		case R.id.textview_maichu:
			if (isUsrGuided()) {
				doTrade("https://www.stockquote.example/api/v1/tms/sell.json", "sell", mStockCode.substring(2));
			}
			break;
		case R.id.textview_chedan:
			if (isUsrGuided()) {
				doTrade("https://www.stockquote.example/api/v1/tms/cancel.json", "cancel", mStockCode.substring(2));
			}
			break;
		case R.id.textView_jiazixuan:
			// Requests the opposite of the current state, adding when the stock is not saved and
			// removing when it is, and flips the flag only after the server reports success.
			new AddDeleteStockMineTask(mContext, !mIsOptionalStock, null) {
				protected void childAfterSuccess(Response resp) {
					mIsOptionalStock = !mIsOptionalStock;
					refreshJiazixuan();
				}
			}.execute(mStockCode);
			break;	
		}
	}
	
    /**
     * Checks in order whether the user is certified, has an opened account and has a bound
     * account. The first failing check shows its message and returns false; true is returned only
     * when all three pass.
     */
    private boolean isUsrGuided() {
		boolean result = false;
		User usr = mSessionMgr.getUserProfile();
		if (usr.notCertified()) {
			ToastUtil.show(mContext, R.string.account_not_certed);
		} else if (usr.notOpened()) {
			ToastUtil.show(mContext, R.string.account_not_opend);
		} else if (usr.notBinded()) {
			ToastUtil.show(mContext, R.string.account_not_binded);
		} else {
			result = true;
		}
		return result;
	}
    
    /**
     * Only the first extra argument is used as the stock code; with none, the request is sent
     * without a stock code.
     */
    private void doTrade(String url, String trade, String... params){
    	String stkCode = null;
    	if (params.length > 0) {
    		stkCode = params[0];
    	}
    	new TradeTask(mContext, url, trade, stkCode).execute();
	}
    
    /**
     * Posts to the given trade URL and, on success, opens StockTradeActivity with the URL returned
     * in the response and the trade method ("buy", "sell" or "cancel").
     */
    class TradeTask extends MyAsyncTask{
    	String url;	
    	String tradeMethod;
    	String stkCode;
    	
    	public TradeTask(Context context,String url,String tradeMethod,String stkCode) {
    		super(context);
    		this.url = url;
    		this.tradeMethod = tradeMethod;
    		this.stkCode = stkCode;
    	}

    	@Override
    	protected void onBizSuccess(Response resp) {
			TeslaUtil.gotoActivity(mContext, StockTradeActivity.class,
					"url", resp.getDataString("url"), 
					"trade", tradeMethod);
		}
    	
		@Override
		protected String doTask(String... params) {
			Request req;
			// An empty or null code builds a request without the stk_code parameter.
			if (TextUtils.isEmpty(stkCode)) {
				req = new Request(mContext);
			} else {
				req = new Request(mContext,"stk_code",stkCode);
			}
			return HttpUtil.postSync(url, req.getParams());
		}
    }
   
    //根据字符串控制大小
    void formatTextByStr(TextView textView){
    	// Shrinks the view's text in steps of 2 from its current size until the text fits the
    	// inner width or the minimum of 10 is reached, then caps the result at 14. A view with no
    	// width yet, before layout, is left unchanged.
    	Paint testPaint = new Paint();
        testPaint.set(textView.getPaint());
        float minTextSize = DEFAULT_MIN_TEXT_SIZE;
        float maxTextSize = textView.getTextSize();        
        
		if ( maxTextSize <= DEFAULT_MIN_TEXT_SIZE){
			maxTextSize = DEFAULT_MAX_TEXT_SIZE;
		}
		float hei;
	    float wid;
	    
	    int textWidth = textView.getWidth();
	    if (textWidth <= 0)
	        return;
	    
	    int availableWidth = textWidth - textView.getPaddingLeft() - textView.getPaddingRight();   
        float trySize = maxTextSize;   
        // The paint is measured with the size times scaledDensity, because setTextSize(float) at
        // the end takes scaled units.
        testPaint.setTextSize(trySize* getResources().getDisplayMetrics().scaledDensity); 
        
        while((trySize > minTextSize) && (testPaint.measureText(textView.getText().toString()) > availableWidth))  
        {  
        	// Example: starting at 14 with text too wide at 14 and at 12, the steps go 14 to 12 to
        	// 10, and the loop stops at the minimum with 10.
        	trySize -= 2;   
        	Paint.FontMetrics  fm  =  testPaint.getFontMetrics();
        	hei = (float) (textView.getHeight()/(Math.ceil(fm.descent  -  fm.top)+2)); 
        	wid = (float) (testPaint.measureText(textView.getText().toString())/(availableWidth));  
            // Stops early once the height ratio is at least the width ratio and at least 1.75,
            // keeping the size reached so far.
            if(hei>=wid&(hei>=1.75)){
            	break;
            }
            if (trySize <= minTextSize) {   
                trySize = minTextSize;   
                break;   
            }   
            testPaint.setTextSize(trySize* getResources().getDisplayMetrics().scaledDensity);  
        }

        if (trySize > DEFAULT_MAX_TEXT_SIZE){
            trySize = DEFAULT_MAX_TEXT_SIZE;
        }
        textView.setTextSize(trySize);
    }
    
    private static float DEFAULT_MIN_TEXT_SIZE = 10;
    private static float DEFAULT_MAX_TEXT_SIZE = 14;  
    
    //数字保留两位小数
    String formatPrice(String price){
    	// Always two decimals, so "10" shows as "10.00" and "9.876" as "9.88"; a non-numeric
    	// string throws, and in the quote task the catch block handles it.
    	double temp = Double.parseDouble(price);
    	String s = new DecimalFormat( "0.00" ).format(temp);
		return s;
    }
    
    //四舍五入
    public static String round(String v, int scale, int round_mode) {     
        if (scale < 0) {     
            throw new IllegalArgumentException("The scale must be a positive integer or zero");     
        }     
        // The BigDecimal is built from the decimal string, so the double 11.000000000000002 from
        // 10.0 × 1.1 rounds to "11.00".
        BigDecimal b = new BigDecimal(v);      
        return (b.setScale(scale, round_mode)).toString();     
    }   
    
    //计算振幅
    private String  calZhenfu(String zuigao,String zuidi,String preClose){
    	// All three inputs are parsed as doubles; the caller runs it only after mPreClose has been
    	// set in the same response.
    	double zuigaod = Double.parseDouble(zuigao);
    	double zuidid = Double.parseDouble(zuidi);
    	double preClosed = Double.parseDouble(preClose);
    	double temp = (((zuigaod-zuidid)/preClosed))*100; 
    	String s = new DecimalFormat( "0.00" ).format(temp);
    	return s;
    }
    
    private void setTextForDialog(){
    	// Each field is written only once it has a value, so opening the dialog before the first
    	// quote leaves those texts as they were.
    	if(junjia !=null){
    		junjiaTextView.setText(junjia);
    	}
    	if(kaipan !=null){
    		kaipanTextView.setText(kaipan);
    	}
    	if(chengjiaoliang != null){
    		zongshouTextView.setText(chengjiaoliang);
    	}
    	if(jine != null){
    		jineTextView.setText(jine);
    	}
    	if(huanshoulv !=null){
    		huanshouTextView.setText(huanshoulv+"%");
    	}
    	if(zuigao !=null){
    		zuigaoTextView.setText(zuigao);
    	}
    	if(zuidi !=null){
    		zuidiTextView.setText(zuidi);
    	}
    	if(zhenfu !=null){
    		zhenfuTextView.setText(zhenfu+"%");
    	}
    	// These two come from StockBwhTask instead of the quote task and are skipped while they
    	// equal "0.0".
    	if(!"0.0".equals(guxilv)){
    		guxilvTextView.setText(guxilv);
    	}
    	if(neipan !=null){
    		neipanTextView.setText(neipan);
    	}
    	if(waipan !=null){
    		waipanTextView.setText(waipan);
    	}
    	if(liangbi !=null){
    		liangbiTextView.setText(liangbi);
    	}
    	if(shiyinglv !=null){
    		shiyinglView.setText(shiyinglv);
    	}
    	if(liutonggu !=null){
    		liutongguTextView.setText(liutonggu);
    	}
    	if(zongguben !=null){
    		zonggubenTextView.setText(zongguben);
    	}
    	if(zhangting !=null){
    		zhangtingTextView.setText(zhangting);
    	}
    	if(dieting !=null){
    		dietingTextView.setText(dieting);
    	}
    	if(!"0.0".equals(shijinglv)){
    		shijinglView.setText(shijinglv);
    	}
    	
    	// This value is coloured against 1, so above 1 is red and below is green; the price fields
    	// below are coloured against the previous close.
    	liangbiTextView.setTextColor(ColorByPrice(liangbi,"1"));
    	junjiaTextView.setTextColor(ColorByPrice(junjia,mPreClose));
    	kaipanTextView.setTextColor(ColorByPrice(kaipan,mPreClose));
    	zuigaoTextView.setTextColor(ColorByPrice(zuigao,mPreClose));
    	zuidiTextView.setTextColor(ColorByPrice(zuidi,mPreClose));
    }
}
