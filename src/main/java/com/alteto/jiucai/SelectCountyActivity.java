/*
 * Lets the user pick a county by typing a name and tapping a match, then saves the choice with
 * UpdateRegionTask and closes on success. Each text change replaces mListData with the county
 * lookup for the trimmed text, or empties it, and refreshList then rebuilds the adapter. If the
 * session holds a latitude, RegionLocateTask asks the server for the region at that position and
 * keeps it in defaultCounty, which refreshList puts at the top of the list. Rows are maps whose
 * "text" entry is shown and whose "code" entry is sent on selection.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.dao.CountyDao;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.UpdateRegionTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.EditTextWithDel;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class SelectCountyActivity extends BaseActivity {

	@ViewInject(id = R.id.txt_county)
	EditTextWithDel txtCounty;
	@ViewInject(id = R.id.listView1)
	ListView listView;

	BaseAdapter mAdapter;
	/**
	 * Holds the list rows; each lookup replaces it rather than copying into it, so taps always
	 * index the list currently shown.
	 */
	List<Map<String, String>> mListData = new ArrayList<Map<String, String>>();

	/**
	 * 默认地区名称（根据定位结果刷新）
	 */
	Map<String, String> defaultCounty = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_county);

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setTitleText(R.string.title_activity_select_county);
		titleView.setBackOnClickListener(new BackOnClickListener(this));

		initView();

		// Locating is skipped when no latitude is stored, and the list then has no default row.
		if (!TextUtils.isEmpty(mSessionMgr.getLbsLatitude())) {
			new RegionLocateTask(this).execute(mSessionMgr.getLbsLatitude(), mSessionMgr.getLbsLongitude());
		}
	}

	public void initView() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mListData directly, so position 0 is the located county
				// when one is set.
				String countyId = mListData.get(position).get("code");
				new UpdateRegionTask(SelectCountyActivity.this, countyId) {
					@Override
					protected void childAfterSuccess(Response resp) {
						SelectCountyActivity.this.finish();
					}
				}.execute();
			}
		});

		txtCounty.setPrefixDrawable(R.drawable.ic_query_black);
		txtCounty.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString().trim();
				if (TextUtils.isEmpty(str)) {
					// Clearing on empty input leaves at most the default row after refreshList.
					mListData.clear();
				} else {
					mListData = CountyDao.getCountyList(SelectCountyActivity.this, str);
				}
				refreshList();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void refreshList() {
		if (!defaultCounty.isEmpty()) {
			// The located county is inserted at index 0 on every rebuild, so it stays first above
			// the lookup results.
			mListData.add(0, defaultCounty);
		}
		listView.setAdapter(new MySimpleAdapter(getApplicationContext(), mListData));
	}

	class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context, List<Map<String, String>> listData) {
			// Only the "text" key is bound to the row view; "code" stays in the map for the click
			// handler.
			super(context, listData, R.layout.widget_region_lineitem, new String[] { "text" }, new int[] { R.id.txt_text });
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing the field fires the watcher, so each return to the screen starts from an empty
		// query.
		txtCounty.setText("");
		ImmUtil.showSoftInput(this, txtCounty);
		MobclickAgent.onResume(this);
		new LockPatternUtils(this).checkLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}

	// 地区定位
	class RegionLocateTask extends MyAsyncTask {
		public RegionLocateTask(Context context) {
			super(context, false);
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("latitude", params[0]);
			data.put("longitude", params[1]);
			return HttpUtil.postSync("http://api.stock-app.example/api/v1/regions/locate.json", new Request(mContext, data).getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// The keys match what the click handler and adapter read: "code" for the update and
			// "text" for display.
			defaultCounty.clear();
			defaultCounty.put("code", resp.getDataString("region_id"));
			defaultCounty.put("text", resp.getDataString("region_name"));
			// Rebuilds the list so the located county appears even before the user types.
			refreshList();
		}
	}
}
