/*
 * Runs a trading screen whose mode comes from the launching intent's "trade" extra. The mode sets
 * the title, decides whether a holdings list is loaded above the page, and decides whether a row
 * of query tabs is used instead of loading the intent's "url" extra straight into the embedded
 * WebView. Background tasks post to the server, and the buy, sell and query flows load the "url"
 * they get back into that same WebView. Rows fetched by LoadHoldingTask are kept in mListData,
 * which the list's click handler reads to start a buy or sell request for the tapped stock. Resume
 * and pause report to the analytics agent and check or refresh the lock pattern.
 */
package com.alteto.jiucai;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.adapter.SimpleWebChromeClient;
import com.alteto.jiucai.adapter.StockHoldingListAdapter;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class StockTradeActivity extends BaseActivity {

    @ViewInject(id = R.id.layout_holding)
    LinearLayout layoutHolding;

    @ViewInject(id = R.id.listView_holding)
    ListView mListView;

    @ViewInject(id = R.id.stock_query_tabs)
    HorizontalScrollView stockQueryTabs;

    @ViewInject(id = R.id.tab_dqcc, click = "doQueryStock")
    TextView tabDqcc;
    @ViewInject(id = R.id.tab_drwt, click = "doQueryStock")
    TextView tabDrwt;
    @ViewInject(id = R.id.tab_lswt, click = "doQueryStock")
    TextView tabLswt;
    @ViewInject(id = R.id.tab_lscj, click = "doQueryStock")
    TextView tabLscj;
    @ViewInject(id = R.id.tab_drcj, click = "doQueryStock")
    TextView tabDrcj;
    @ViewInject(id = R.id.tab_zzls, click = "doQueryStock")
    TextView tabZzls;
    @ViewInject(id = R.id.tab_jgd, click = "doQueryStock")
    TextView tabJgd;

    @ViewInject(id = R.id.webView1)
    WebView webView;
    @ViewInject(id = R.id.textView1, click = "doRefresh")
    TextView textViewRefresh;
    /**
     * Created in initWebView, shown when a page starts loading and dismissed when it finishes.
     */
    private Dialog progressDialog = null;

    LinearLayout layoutHeader;
    TitleView mTitleView = null;
    /**
     * Read from the intent in initWebView and read again by StockBuySellTask to choose the sell
     * endpoint over the buy one.
     */
    String mTrade = "";
    String mUrl = "";
    /**
     * Filled only by LoadHoldingTask and replaced with a new list on each load, so it stays null
     * until a holdings load succeeds.
     */
    ArrayList<Map<String, String>> mListData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_trade);

        mTitleView = (TitleView) findViewById(R.id.titleView1);
        mTitleView.setTitleText(R.string.title_activity_trading);
        mTitleView.setBackOnClickListener(new BackOnClickListener(this));

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mListData directly because the adapter is built on that
                // same list. The first two characters of the code are dropped before the request,
                // so "ab123456" is sent as "123456".
                String code = mListData.get(position).get("code");
                new StockBuySellTask(StockTradeActivity.this).execute(code.substring(2));
            }
        });

        initWebView();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
    private void initWebView() {
        Map<String, Integer> titles = new HashMap<String, Integer>();
        titles.put("bind", R.string.title_bind);
        titles.put("transfer", R.string.title_transfer);
        titles.put("query", R.string.title_query);
        titles.put("buy", R.string.title_buy);
        titles.put("sell", R.string.title_sell);
        titles.put("cancel", R.string.title_cancel);
        titles.put("result", R.string.title_result);

        mTrade = getIntent().getStringExtra("trade");
        mTitleView.setTitleText(titles.get(mTrade));
        // Only the buy and sell modes show the holdings list and start loading it.
        if ("buy".equals(mTrade) || "sell".equals(mTrade)) {
            layoutHolding.setVisibility(View.VISIBLE);
            new LoadHoldingTask(this).execute();
        } else {
            layoutHolding.setVisibility(View.GONE);
        }

        mUrl = getIntent().getStringExtra("url");

        webView.getSettings().setJavaScriptEnabled(true);
        progressDialog = TeslaUtil.createLoadingDialog(this);

        // Every link the page follows is loaded in this same WebView and marked as handled by
        // returning true, so the page does not leave the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
            }
        });

        // Page scripts reach the JsToJava instance under the name "GYJava", for example to call
        // backToMarket.
        webView.addJavascriptInterface(new JsToJava(), "GYJava");
        webView.setWebChromeClient(new SimpleWebChromeClient());

        // In query mode mUrl is not loaded. Selecting tabDrwt runs a query, and the URL that query
        // returns fills the WebView.
        if ("query".equals(mTrade)) {
            stockQueryTabs.setVisibility(View.VISIBLE);
            doQueryStock(tabDrwt);

        } else {
            stockQueryTabs.setVisibility(View.GONE);

            // With no network the refresh text is shown in place of the page. Tapping it runs
            // doRefresh, which tries the whole setup again.
            if (TeslaUtil.isNetworkAvailable(this)) {
                webView.loadUrl(mUrl);
                webView.setVisibility(View.VISIBLE);
                textViewRefresh.setVisibility(View.GONE);

            } else {
                textViewRefresh.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-runs all of initWebView: it re-reads the intent extras, builds a new loading dialog and,
     * in buy or sell mode, reloads the holdings list.
     */
    public void doRefresh(View view) {
        initWebView();
    }

    /**
     * Maps the tapped tab to a tabval from 1 to 7 that the server uses to pick the query. For
     * example, tabLscj gives 4. A view id that matches no tab keeps the default of 2 and
     * highlights nothing.
     */
    public void doQueryStock(View v) {
        int tabval = 2; // default is "当日委托"

        // All tabs are greyed before the chosen one is highlighted; without this the previously
        // selected tab would stay orange.
        resetBackground();
        ColorStateList csl = getResources().getColorStateList(R.color.gy_white);
        switch (v.getId()) {
        case R.id.tab_dqcc: // 当前持仓
            tabval = 1;
            tabDqcc.setBackgroundResource(R.color.gy_orange);
            tabDqcc.setTextColor(csl);
            mTitleView.setTitleText(R.string.lbl_tab_dqcc);
            break;

        case R.id.tab_drwt: // 当日委托
            tabDrwt.setBackgroundResource(R.color.gy_orange);
            tabDrwt.setTextColor(csl);
            mTitleView.setTitleText(R.string.lbl_tab_drwt);
            break;

        case R.id.tab_lswt: // 历史委托
            tabLswt.setBackgroundResource(R.color.gy_orange);
            tabLswt.setTextColor(csl);
            mTitleView.setTitleText(R.string.lbl_tab_lswt);
            tabval = 3;
            break;

        case R.id.tab_lscj: // 历史成交
            tabLscj.setBackgroundResource(R.color.gy_orange);
            tabLscj.setTextColor(csl);
            mTitleView.setTitleText(R.string.lbl_tab_lscj);
            tabval = 4;
            break;

        case R.id.tab_drcj: // 当日成交
            tabDrcj.setBackgroundResource(R.color.gy_orange);
            tabDrcj.setTextColor(csl);
            mTitleView.setTitleText(R.string.lbl_tab_drcj);
            tabval = 5;
            break;

        case R.id.tab_zzls: // 资金流水
            tabZzls.setBackgroundResource(R.color.gy_orange);
            tabZzls.setTextColor(csl);
            mTitleView.setTitleText(R.string.lbl_tab_zzls);
            tabval = 6;
            break;

        case R.id.tab_jgd: // 交割单
            tabJgd.setBackgroundResource(R.color.gy_orange);
            tabJgd.setTextColor(csl);
            mTitleView.setTitleText(R.string.lbl_tab_jgd);
            tabval = 7;
            break;
        default:
            break;
        }
        // Each tap starts a new query, and the returned URL replaces whatever page the WebView is
        // showing.
        new StockQueryTask(this, tabval).execute();
    }

    /**
     * Puts all seven tabs back to the grey background and normal text colour.
     */
    private void resetBackground() {
        TextView[] views = { tabDqcc, tabDrwt, tabLswt, tabLscj, tabDrcj, tabZzls, tabJgd };

        ColorStateList csl = getResources().getColorStateList(R.color.gy_text);
        for (TextView v : views) {
            v.setBackgroundResource(R.color.gy_gray0);
            v.setTextColor(csl);
        }
    }

    /**
     * Its public methods are the ones page script calls through "GYJava". backToMarket ignores its
     * argument and closes this screen.
     */
    public class JsToJava {
        public void backToMarket(String paramFromJS) {
            finish();
        }
    }

    /**
     * Unlike the other two tasks, it is built with the two-argument MyAsyncTask constructor and
     * passes false.
     */
    class LoadHoldingTask extends MyAsyncTask {

        public LoadHoldingTask(Context context) {
            super(context, false);
        }

        @Override
        protected void onBizSuccess(Response resp) {
            // Each stock object's fields are copied under the keys the adapter reads: "mkt_amt"
            // becomes "market", "income" becomes "profit" and "avl_qty" becomes "avl". Every row
            // gets "tag" set to "0".
            JSONArray array = resp.getDataJSONArray("stocks");

            // listData
            mListData = new ArrayList<Map<String, String>>();
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("code", obj.getString("code"));
                map.put("name", obj.getString("name"));
                map.put("market", obj.getString("mkt_amt"));
                map.put("profit", obj.getString("income"));
                map.put("ratio", obj.getString("ratio"));
                map.put("qty", obj.getString("qty"));
                map.put("avl", obj.getString("avl_qty"));
                map.put("cost", obj.getString("cost"));
                map.put("price", obj.getString("price"));
                map.put("tag", "0");
                mListData.add(map);
            }

            // listView
            layoutHeader = (LinearLayout) findViewById(R.id.layout_header);
            StockHoldingListAdapter adapter = new StockHoldingListAdapter(mContext, mListData, layoutHeader);
            mListView.setAdapter(adapter);
        }

        @Override
        protected String doTask(String... params) {
            String url = "https://www.stockapp.example/api/v1/stocks/query_holding.json";
            // Posts data_flag set to "2" and returns the raw response for MyAsyncTask to turn into
            // a Response.
            return HttpUtil.postSync(url, new Request(mContext, "data_flag", "2").getParams());
        }
    }

    class StockBuySellTask extends MyAsyncTask {

        public StockBuySellTask(Context mContext) {
            super(mContext);
        }

        @Override
        protected void onBizSuccess(Response resp) {
            // The server returns a page URL for the trade, and that page replaces the current one
            // in the WebView.
            webView.loadUrl(resp.getDataString("url"));
        }

        @Override
        protected String doTask(String... params) {
            // params[0] is the stock code from the list click, already missing its first two
            // characters.
            Request req = new Request(mContext, "stk_code", params[0]);

            String url = "https://www.stockapp.example/api/v1/tms/buy.json";
            // The endpoint is chosen from mTrade when the request runs, and any mode other than
            // "sell" posts to the buy endpoint.
            if ("sell".equals(mTrade)) {
                url = "https://www.stockapp.example/api/v1/tms/sell.json";
            }
            return HttpUtil.postSync(url, req.getParams());
        }
    }

    class StockQueryTask extends MyAsyncTask {
        /**
         * Fixed when the task is built, using the value doQueryStock picked for the tapped tab.
         */
        private int mTabval;

        public StockQueryTask(Context context, int tabval) {
            super(context);
            mTabval = tabval;
        }

        @Override
        protected void onBizSuccess(Response resp) {
            webView.loadUrl(resp.getDataString("url"));
        }

        @Override
        protected String doTask(String... params) {
            String url = "https://www.stockapp.example/api/v1/tms/query.json";
            // Sends the tab number as text, so tabval 4 is posted as "tabval" = "4".
            return HttpUtil.postSync(url, new Request(mContext, "tabval", String.valueOf(mTabval)).getParams());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns to the foreground, the resume is reported to analytics and
        // the lock pattern check runs.
        MobclickAgent.onResume(this);
        new LockPatternUtils(this).checkLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // On pause, the analytics session is paused and the lock's stored time is refreshed with
        // false.
        new LockPatternUtils(this).refreshLockedTime(false);
    }
}
