/*
 * Shows the user's stock holdings and an asset summary, and offers trade shortcuts and a shareable
 * screenshot of the summary. LoadDataTask posts a holdings query and then fills the summary text
 * views and replaces listItems, which StockHoldingListAdapter renders. Tapping a row flips that
 * row's "tag" between "0" and "1" and resets every other row to "0", so at most one row is
 * expanded at a time. The share button hides the controls, grays three panels, captures
 * layoutHoldingTop, restores the view and opens the share screen. onResume and onPause pair page
 * tracking with the lock-pattern check.
 */
package com.alteto.jiucai.fragment.trade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.OpenShareActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.StockTradeActivity;
import com.alteto.jiucai.adapter.StockHoldingListAdapter;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.LatestBulletinTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.TradeUrlTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockHoldingFragment extends Fragment implements OnClickListener {
    private static Context mContext;
    TextView txtTransfer;
    TextView txtBuy;
    TextView txtSell;
    TextView txtCancel;
    TextView txtQuery;
    TextView txtTodayIncome;
    TextView txtTodayRatio;
    TextView txtTotalIncome;
    TextView txtTotalRatio;
    TextView txtTotalAmt;
    TextView txtMktAmt;
    TextView txtAvlAmt;
    TextView txtBalAmt;
    ImageView mBtnRefresh;
    ImageView mBtnShare;
    ListView listHolding;
    LinearLayout layoutHeader;
    LinearLayout layoutHoldingTop;
    /**
     * Holds the same list instance as listItems only until LoadDataTask swaps in a new list, so
     * setListItems must be called after each replacement.
     */
    StockHoldingListAdapter mAdapter;

    // 持仓股票信息列表
    List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_trade_holding, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stored before any listener or task is created, because the refresh, share and trade
        // handlers and both tasks all read mContext.
        mContext = getActivity();

        txtTransfer = (TextView) getView().findViewById(R.id.txt_transfer);
        // Wrapping the label in <u> tags makes Html.fromHtml render it underlined, like a link;
        // the four trade labels below use the same pattern.
        txtTransfer.setText(Html.fromHtml("<u>" + getResources().getString(R.string.title_transfer) + "</u>"));
        txtTransfer.setOnClickListener(this);

        txtBuy = (TextView) getView().findViewById(R.id.txt_buy);
        txtBuy.setText(Html.fromHtml("<u>" + "买入" + "</u>"));
        txtBuy.setOnClickListener(this);

        txtSell = (TextView) getView().findViewById(R.id.txt_sell);
        txtSell.setText(Html.fromHtml("<u>" + "卖出" + "</u>"));
        txtSell.setOnClickListener(this);

        txtCancel = (TextView) getView().findViewById(R.id.txt_cancel);
        txtCancel.setText(Html.fromHtml("<u>" + "撤单" + "</u>"));
        txtCancel.setOnClickListener(this);

        txtQuery = (TextView) getView().findViewById(R.id.txt_query);
        txtQuery.setText(Html.fromHtml("<u>" + "查询" + "</u>"));
        txtQuery.setOnClickListener(this);

        txtTotalIncome = (TextView) getView().findViewById(R.id.txt_total_income);
        txtTotalRatio = (TextView) getView().findViewById(R.id.txt_total_ratio);
        txtTodayIncome = (TextView) getView().findViewById(R.id.txt_today_amt);
        txtTodayRatio = (TextView) getView().findViewById(R.id.txt_today_ratio);
        txtTotalAmt = (TextView) getView().findViewById(R.id.txt_total_amt);
        txtMktAmt = (TextView) getView().findViewById(R.id.txt_mkt_amt);
        txtAvlAmt = (TextView) getView().findViewById(R.id.txt_avl_amt);
        txtBalAmt = (TextView) getView().findViewById(R.id.txt_bal_amt);

        layoutHeader = (LinearLayout) getView().findViewById(R.id.layout_header);
        layoutHoldingTop = (LinearLayout) getView().findViewById(R.id.layout_holding_top);

        mBtnRefresh = (ImageView) getView().findViewById(R.id.btn_refresh);
        // Loaded once and reused on every refresh click; both LoadDataTask callbacks stop it with
        // clearAnimation.
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        mBtnRefresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button stays disabled until onBizSuccess or onBizError re-enables it, so
                // only one refresh request runs at a time.
                mBtnRefresh.setEnabled(false);
                mBtnRefresh.startAnimation(animation);
                // A manual refresh passes withProgress true and zsFlag 1, while the first load at
                // the end of onActivityCreated passes false and 0.
                new LoadDataTask(mContext, true, 1).execute();
            }
        });

        mBtnShare = (ImageView) getView().findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The refresh, share and transfer controls are hidden and the panels grayed before
                // capture, so they do not appear in the screenshot.
                mBtnRefresh.setVisibility(View.GONE);
                mBtnShare.setVisibility(View.GONE);
                txtTransfer.setVisibility(View.GONE);
                // 背景输入框背景置灰
                setBgGray(true);

                String filePath = null;
                try {
                    filePath = BitmapUtil.takeScreenShot(layoutHoldingTop, true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // 背景输入框背景置白
                setBgGray(false);
                mBtnRefresh.setVisibility(View.VISIBLE);
                mBtnShare.setVisibility(View.VISIBLE);
                txtTransfer.setVisibility(View.VISIBLE);

                // When the capture throws, filePath stays null and no share screen is opened.
                if (filePath != null) {
                    TeslaUtil.gotoActivity(mContext, OpenShareActivity.class, "shareType", "income", "filePath",
                            filePath);
                }
            }
        });

        listHolding = (ListView) getView().findViewById(R.id.listView_holding);
        // layoutHeader is handed to the adapter along with the rows.
        mAdapter = new StockHoldingListAdapter(mContext, listItems, layoutHeader);

        listHolding.setAdapter(mAdapter);

        // 点击展开
        listHolding.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // After the tags are updated, the same list is pushed back and redrawn, and
                // setSelection scrolls the tapped row to the top. For example, tags 1,0,0 become
                // 0,0,1 after tapping row 2, and 0,0,0 after tapping row 0.
                resetTag(position);
                mAdapter.setListItems(listItems);
                mAdapter.notifyDataSetChanged();
                listHolding.setSelection(position);
            }
        });

        // The bulletin request and the first holdings load both start each time the activity is
        // created.
        new LatestBulletinTask(mContext).execute();
        new LoadDataTask(mContext, false, 0).execute();
    }

    /**
     * doTask returns the raw response text of the holdings query, and the callbacks below receive
     * the outcome as a Response.
     */
    class LoadDataTask extends MyAsyncTask {
        /**
         * Sent as the "zs_flag" request value by string concatenation, so 0 becomes "0" and 1
         * becomes "1".
         */
        int mZsFlag = 0;

        public LoadDataTask(Context context, boolean withProgress, int zsFlag) {
            super(context, withProgress);
            mZsFlag = zsFlag;
        }

        @Override
        protected String doTask(String... params) {
            String url = "https://api.stocktrade.example/api/v1/stocks/query_holding.json";

            Request request = new Request(mContext, "zs_flag", mZsFlag + "");
            String response = HttpUtil.postSync(url, request.getParams());
            return response;
        }

        @Override
        protected void onBizError(Response resp) {
            // On failure only the refresh button is restored; the figures and rows already shown
            // stay unchanged.
            mBtnRefresh.clearAnimation();
            mBtnRefresh.setEnabled(true);
        }

        @Override
        protected void onBizSuccess(Response resp) {
            mBtnRefresh.clearAnimation();
            mBtnRefresh.setEnabled(true);

            // The asset values are copied to the text views as returned, with no local formatting
            // or arithmetic.
            JSONObject jsonObj = resp.getDataJsonObject("asset");
            JSONArray jsonArr = resp.getDataJSONArray("stocks");

            txtTotalIncome.setText(jsonObj.getString("income_amt"));
            txtTotalRatio.setText(jsonObj.getString("income_ratio"));

            txtTodayIncome.setText(jsonObj.getString("today_amt"));
            txtTodayRatio.setText(jsonObj.getString("today_ratio"));

            txtTotalAmt.setText(jsonObj.getString("total_amt"));
            txtMktAmt.setText(jsonObj.getString("mkt_amt"));
            txtAvlAmt.setText(jsonObj.getString("avl_amt"));
            txtBalAmt.setText(jsonObj.getString("bal_amt"));

            // A new list is built rather than clearing the old one, and every row starts with tag
            // "0", so a reload leaves all rows collapsed.
            listItems = new ArrayList<Map<String, String>>();

            for (int i = 0; i < jsonArr.size(); i++) {
                JSONObject item = jsonArr.getJSONObject(i);

                Map<String, String> map = new HashMap<String, String>();
                map.put("code", item.getString("code"));
                map.put("name", item.getString("name"));
                // Server keys are renamed to the keys the adapter uses: mkt_amt becomes market,
                // income becomes profit and avl_qty becomes avl.
                map.put("market", item.getString("mkt_amt"));
                map.put("profit", item.getString("income"));
                map.put("ratio", item.getString("ratio"));
                map.put("qty", item.getString("qty"));
                map.put("avl", item.getString("avl_qty"));
                map.put("cost", item.getString("cost"));
                map.put("price", item.getString("price"));
                map.put("tag", "0");

                listItems.add(map);
            }

            mAdapter.setListItems(listItems);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Expects every row map to carry a "tag" entry; LoadDataTask sets it on each row it builds.
     */
    private void resetTag(int position) {
        for (int i = 0; i < listItems.size(); i++) {
            Map<String, String> map = listItems.get(i);

            if (i == position) {
                String tag = map.get("tag").toString();
                if ("0".equals(tag)) {
                    map.put("tag", "1");
                } else {
                    map.put("tag", "0");
                }
            } else {
                map.put("tag", "0");
            }
        }
    }

    /**
     * 背景置灰
     * 
     * @param flag
     */
    private void setBgGray(boolean flag) {
        // The three layouts listed here are recolored together: gray divider when flag is true,
        // white when it is false.
        int[] editIds = new int[] { R.id.layout_hide1, R.id.layout_hide2, R.id.layout_hide3 };
        View layoutView = null;
        for (int editId : editIds) {
            layoutView = getView().findViewById(editId);
            // The resource lookup runs once per layout on each call.
            layoutView.setBackgroundColor(getResources().getColor(
                    flag ? R.color.gy_gray_divider_e : R.color.gy_white));
        }
    }

    @Override
    public void onClick(View v) {
        // Transfer, buy, sell and cancel each start a TradeUrlTask with their own endpoint and
        // action key, while query opens StockTradeActivity directly with "trade" set to "query".
        switch (v.getId()) {
        case R.id.txt_transfer:
            new TradeUrlTask(mContext, "https://api.stocktrade.example/api/v1/tms/transfer.json", "transfer").execute();
            break;
        case R.id.txt_buy:
            new TradeUrlTask(mContext, "https://api.stocktrade.example/api/v1/tms/buy.json", "buy").execute();
            break;
        case R.id.txt_sell:
            new TradeUrlTask(mContext, "https://api.stocktrade.example/api/v1/tms/sell.json", "sell").execute();
            break;
        case R.id.txt_cancel:
            new TradeUrlTask(mContext, "https://api.stocktrade.example/api/v1/tms/cancel.json", "cancel").execute();
            break;
        case R.id.txt_query:
            TeslaUtil.gotoActivity(mContext, StockTradeActivity.class, "trade", "query");
            break;
        default:
            break;
        }
    }

    @Override
    public void onResume() {
        // Page tracking uses the class name, the same name onPageEnd receives in onPause.
        super.onResume();
        // 统计页面
        MobclickAgent.onPageStart(getClass().getName());
        // 锁屏
        new LockPatternUtils(getActivity()).checkLock();
    }

    @Override
    public void onPause() {
        // The locked time is refreshed on every pause, and checkLock runs again on the next
        // resume.
        super.onPause();
        // 统计页面
        MobclickAgent.onPageEnd(getClass().getName());
        // 锁屏
        new LockPatternUtils(getActivity()).refreshLockedTime(false);
    }
}
