/*
 * Runs the award screen: each time it resumes, it shows either the saved mobile number or a field
 * to enter one, then fetches the "guys" list and the total amount from the server into a list
 * view. doSave checks the hb_name and hb_mobile_no inputs and the optional own number, then posts
 * them with SaveAwardTask. On success, SaveAwardTask stores the returned number in the session
 * profile if none was set, then calls initView again, which swaps the layouts and runs the list
 * query again. The session user profile from mSessionMgr decides which layout is visible.
 */
package com.alteto.jiucai;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ImmUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.util.ValidatorUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class AwardActivity extends BaseActivity {

	/**
	 * Gets a new GuysAdapter each time QueryGuyTask succeeds with a non-empty list.
	 */
	@ViewInject(id = R.id.listView)
	ListView mListView;
	@ViewInject(id = R.id.txt_total_amt)
	TextView txtTotalAmt;
	@ViewInject(id = R.id.layout_huoban)
	LinearLayout layoutHuoban;
	@ViewInject(id = R.id.txt_hb_name)
	EditText txtHbName;
	@ViewInject(id = R.id.txt_hb_mobile_no)
	EditText txtHbMobileNo;
	@ViewInject(id = R.id.txt_mobile_no)
	EditText txtMobileNo;
	@ViewInject(id = R.id.txt_mobile_no1)
	TextView txtMobileNo1;
	/**
	 * The click attribute refers to doSave by name, so renaming that method disconnects the
	 * button.
	 */
	@ViewInject(id = R.id.btn_save, click = "doSave")
	Button btnSave;

	/**
	 * initView keeps exactly one of this layout and layoutMobileNoexist visible, based on whether
	 * the profile has a mobile number.
	 */
	@ViewInject(id = R.id.layout_mobile_exist)
	LinearLayout layoutMobileExist;

	@ViewInject(id = R.id.layout_mobile_noexist)
	LinearLayout layoutMobileNoexist;

	/**
	 * Only builds the layout and title here; data is loaded from onResume so it is fetched again
	 * whenever the screen returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_award);

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setTitleText(R.string.title_activity_award);
		titleView.setBackOnClickListener(new BackOnClickListener(this));
	}

	/**
	 * With an empty profile mobile number, the input layout is shown so doSave can read
	 * txtMobileNo; otherwise the stored number is shown read-only in txtMobileNo1.
	 */
	private void initView() {
		if (TextUtils.isEmpty(mSessionMgr.getUserProfile().getMobileNo())) {
			layoutMobileExist.setVisibility(View.GONE);
			layoutMobileNoexist.setVisibility(View.VISIBLE);
		} else {
			layoutMobileExist.setVisibility(View.VISIBLE);
			layoutMobileNoexist.setVisibility(View.GONE);
			txtMobileNo1.setText(mSessionMgr.getUserProfile().getMobileNo());
		}
		// Runs on every initView call, including the one after a successful save, so the list
		// reflects the new entry.
		new QueryGuyTask(this).execute();
	}

	/**
	 * Checks run in order: hb_name must be non-empty, hb_mobile_no must pass checkMobileNo, then
	 * the user's own number is checked; only the first failure is shown as a toast.
	 */
	public void doSave(View v) {
		String hb_name = txtHbName.getText().toString().trim();
		String hb_mobile_no = txtHbMobileNo.getText().toString().trim();
		if (TextUtils.isEmpty(hb_name)) {
			ToastUtil.show(this, "请输入小伙伴的姓名");
		} else if (!ValidatorUtil.checkMobileNo(hb_mobile_no)) {
			ToastUtil.show(this, "小伙伴的手机号码格式不正确");
		} else {
			String mobileNo = txtMobileNo.getText().toString().trim();
			// An empty own number is accepted and sent as an empty string, which is the normal
			// case when the profile already has a number and the input layout is hidden.
			if (!TextUtils.isEmpty(mobileNo)
					&& !ValidatorUtil.checkMobileNo(mobileNo)) {
				ToastUtil.show(this, "你领奖的手机号码格式不正确");
			} else {
				// The keyboard is hidden before the request starts.
				ImmUtil.hideSoftInput(this);
				// 点击保存
				new SaveAwardTask(this).execute(mobileNo, hb_name, hb_mobile_no);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
		MobclickAgent.onResume(this);
		// checkLock runs after each resume, and onPause calls refreshLockedTime(false); the other
		// activities here that use the lock follow the same pattern.
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}

	/**
	 * 查询小伙伴列表
	 */
	class QueryGuyTask extends MyAsyncTask {

		public QueryGuyTask(Context context) {
			// Passes false as the second constructor argument, unlike SaveAwardTask, which uses
			// the one-argument form.
			super(context, false);
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// An empty "guys" array hides the whole list section, including the total.
			JSONArray array = resp.getDataJSONArray("guys");
			if (array.size() > 0) {
				layoutHuoban.setVisibility(View.VISIBLE);
				// A positive total is shown in bold through Html.fromHtml; for example 50 renders
				// with 50 in bold between the two labels. Zero or less shows the encouragement
				// text instead.
				int total_amt = resp.getDataInt("total_amt");
				if (total_amt > 0) {
					txtTotalAmt.setText(Html.fromHtml("已经兑奖："
							+ "<b>"
							+ resp.getDataInt("total_amt")
							+ "</b>"
							+ "元"));
				} else {
					txtTotalAmt.setText("你还没有兑奖，加油噢");
				}
				// Copies each JSON object into a map; mobile_no is renamed to mobileNo, and the
				// other keys keep their names because GuysAdapter reads exactly these keys.
				List<Map<String, String>> listItems = new ArrayList<Map<String, String>>();
				for (int i = 0; i < array.size(); i++) {
					JSONObject obj = array.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("name", obj.getString("name"));
					map.put("mobileNo", obj.getString("mobile_no"));
					map.put("amt", obj.getString("amt"));
					map.put("date", obj.getString("date"));
					map.put("state", obj.getString("state"));
					listItems.add(map);
				}
				mListView.setAdapter(new GuysAdapter(mContext, listItems));
			} else {
				layoutHuoban.setVisibility(View.GONE);
			}
			// Both input fields are cleared after every successful query, so values entered and
			// saved disappear once the query that follows the save succeeds.
			txtHbMobileNo.setText("");
			txtHbName.setText("");
		}

		@Override
		protected String doTask(String... params) {
			// Sends only the base Request parameters; the list query needs no extra fields.
			return HttpUtil.postSync(
					"https://www.api-server.example/api/v1/settings/guys.json", new Request(
							AwardActivity.this).getParams());
		}
	}

	/**
	 * 保存手机号码及小伙伴的信息
	 */
	class SaveAwardTask extends MyAsyncTask {

		public SaveAwardTask(Context context) {
			super(context);
		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(AwardActivity.this, "谢谢推荐小伙伴");
			// Writes the mobile number into the profile only when it was empty, so an existing
			// number is never replaced by the response.
			if (TextUtils.isEmpty(mSessionMgr.getUserProfile().getMobileNo())) {
				mSessionMgr.updateUserProfiles(
						"mobileNo",
						resp.getDataString("mobile_no"));
			}
			initView();
		}

		@Override
		protected String doTask(String... params) {
			// Parameter positions must match the execute(mobileNo, hb_name, hb_mobile_no) call in
			// doSave.
			Map<String, String> bizParams = new HashMap<String, String>();
			bizParams.put("mobile_no", params[0]);
			bizParams.put("hb_name", params[1]);
			bizParams.put("hb_mobile_no", params[2]);
			return HttpUtil.postSync(
					"https://www.api-server.example/api/v1/settings/award.json", new Request(
							AwardActivity.this, bizParams).getParams());
		}
	}

	/**
	 * 小伙伴列表
	 */
	class GuysAdapter extends BaseAdapter {

		/**
		 * Holds the list built by QueryGuyTask; getCount and getView read it directly.
		 */
		private List<Map<String, String>> listItems;
		private LayoutInflater inflater;

		public GuysAdapter(Context context, List<Map<String, String>> listItems) {
			this.listItems = listItems;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the ViewHolder stored in the view's tag, so findViewById runs
			// only when a row is first inflated.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated without a parent, which is why the InflateParams lint warning is
				// suppressed.
				convertView = inflater.inflate(
						R.layout.widget_award_lineitem, null);
				holder.txtGuyName = (TextView) convertView
						.findViewById(R.id.txt_guy_name);
				holder.txtGuyMobile = (TextView) convertView
						.findViewById(R.id.txt_guy_mobile);
				holder.txtAmt = (TextView) convertView
						.findViewById(R.id.txt_amt);
				holder.txtDate = (TextView) convertView
						.findViewById(R.id.txt_date);
				holder.txtState = (TextView) convertView
						.findViewById(R.id.txt_state);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, String> map = listItems.get(position);
			holder.txtGuyName.setText(map.get("name"));
			holder.txtGuyMobile.setText(map.get("mobileNo"));
			holder.txtAmt.setText(map.get("amt"));
			holder.txtDate.setText(map.get("date"));
			holder.txtState.setText(map.get("state"));
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Caches the five row TextViews so that rebinding a recycled row only sets the text.
		 */
		public final class ViewHolder {
			TextView txtGuyName;
			TextView txtGuyMobile;
			TextView txtAmt;
			TextView txtDate;
			TextView txtState;
		}
	}

}
