/*
 * Builds the user's personal screen: avatar and nickname header, a brokerage summary block, a
 * logout button and a settings list whose rows depend on session and lock state. onActivityCreated
 * looks up views and wires click listeners once. onResume rebuilds the list, refreshes the
 * nickname and checks the gesture lock, and onPause resets the lock timing. Each list row carries
 * its string resource id as a tag, and the item click handler parses that tag back to choose the
 * screen or action. An avatar change goes through a photo activity, and the returned file is
 * uploaded by SaveAvatarTask, which stores and reloads the new avatar URL.
 */
package com.alteto.jiucai.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteto.jiucai.AgreementActivity;
import com.alteto.jiucai.AwardActivity;
import com.alteto.jiucai.AwardMethodActivity;
import com.alteto.jiucai.CheckGuestureActivity;
import com.alteto.jiucai.FeedbackActivity;
import com.alteto.jiucai.MyprofileActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.SecurityActivity;
import com.alteto.jiucai.SelectCountyActivity;
import com.alteto.jiucai.SetupLockActivity;
import com.alteto.jiucai.TakePhotoActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.LatestBrokerageTask;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.task.OpenAcctTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentMine extends Fragment implements View.OnClickListener {

	/**
	 * Set in onActivityCreated, which runs before onResume, where initListView and the nickname
	 * refresh read the user profile through it.
	 */
	SessionManager mSessionMgr;
	private Context mContext;

	RelativeLayout layoutAvatar, layoutNickname;
	ImageView imageAvatar;
	TextView txtNickname;

	ListView mListView;
	/**
	 * Rows of the settings list, each a map with "itemName" (display text) and "resId" (string
	 * resource id as text); initListView clears and refills it.
	 */
	List<Map<String, String>> mItems = new ArrayList<Map<String, String>>();

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null root, the layout's own root layout parameters are not resolved against
		// container.
		return inflater.inflate(R.layout.fragment_mine, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host activity, kept for the tasks, dialogs and navigation calls made later.
		mContext = getActivity();

		LinearLayout layoutBrokerage = (LinearLayout)getView().findViewById(R.id.layout_brokerage);
		// The task runs asynchronously; the two links inside the same layout are wired right after
		// without waiting for it.
		new LatestBrokerageTask(mContext, layoutBrokerage).execute();

		TextView txtLinkAward=(TextView) layoutBrokerage.findViewById(R.id.txt_link_award);
		TextView txtLinkRule=(TextView) layoutBrokerage.findViewById(R.id.txt_link_rule);
		txtLinkAward.setOnClickListener(this);
		txtLinkRule.setOnClickListener(this);



		mSessionMgr = SessionManager.getInstance(getActivity());

		Button btnLogout = (Button) getView().findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(this);

		imageAvatar = (ImageView) getView().findViewById(R.id.image_avatar);
		layoutAvatar = (RelativeLayout) getView().findViewById(
				R.id.layout_avatar);
		layoutAvatar.setOnClickListener(this);

		layoutNickname = (RelativeLayout) getView().findViewById(
				R.id.layout_nickname);
		layoutNickname.setOnClickListener(this);
		

		// The avatar is loaded once here; later changes arrive through
		// SaveAvatarTask.onBizSuccess.
		String avatarUrl = mSessionMgr.getUserProfile().getAvatarUrl();
		BitmapUtil.loadImageFromUrl(mContext, avatarUrl, imageAvatar);

		txtNickname = (TextView) getView().findViewById(R.id.txt_nickname);

		// Only looked up here; its adapter and click listener are set in initListView, called from
		// onResume.
		mListView = (ListView) getView().findViewById(R.id.listView1);
	}

	private void addItem(int resId) {
		// Uses the resource's own text as the row label.
		addItem(resId, getResources().getString(resId));
	}

	private void addItem(int resId, String itemName) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("itemName", itemName);
		// Stored as a decimal string so the adapter can put it in the label's tag and the click
		// handler can parse it back with Integer.parseInt.
		map.put("resId",resId+"");
		mItems.add(map);
	}

	/**
	 * Rebuilds the rows in a fixed order and sets a new adapter and listener each call. Example: a
	 * non-local user with no stored pattern, not bound and with no region gets setup gesture, open
	 * account, region, award, award method, feedback and version, seven rows in all.
	 */
	private void initListView() {
		mItems.clear();
		SessionManager session = SessionManager.getInstance(getActivity());
		// Local users get one account-security row; others get a setup row when no pattern is
		// stored, or update and erase rows when one exists.
		if(session.getUserProfile().isLocalUser()){
			addItem(R.string.lbl_my_security);
		}else{
			// 设置手势密码
			LockPatternUtils utils = new LockPatternUtils(getActivity());
			String lockPattern = utils.getLockPatternString();
			if (TextUtils.isEmpty(lockPattern)) {
				addItem(R.string.lbl_setup_guesture);
			} else {
				addItem(R.string.lbl_update_guesture);
				addItem(R.string.lbl_erase_guesture);
			}
		}

		if (mSessionMgr.getUserProfile().notBinded()) {
			addItem(R.string.lbl_my_open_acct);
		} else {
			addItem(R.string.lbl_my_holder);
		}

		if (TextUtils.isEmpty(mSessionMgr.getUserProfile().getRegionName())) {
			addItem(R.string.lbl_my_region);
		} else {
			// With a region set, only the label text changes; the resId still identifies the row
			// for clicks.
			addItem(R.string.lbl_my_region, "当前区县："+mSessionMgr.getUserProfile().getRegionName());
		}
		addItem(R.string.lbl_my_award);

		String awardString = getResources().getString(R.string.lbl_my_award_method);
		if(mSessionMgr.getUserProfile().getAwardMethod()!=null){
			// The award method is appended after a tab; when it is null the plain label is used.
			awardString+="\t"+mSessionMgr.getUserProfile().getAwardMethod();
		}

		addItem(R.string.lbl_my_award_method, awardString);
		
		addItem(R.string.lbl_my_feedback);

		addItem(R.string.lbl_my_appver);

		mListView.setAdapter(new MineListAdapter(mContext, mItems));
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows are identified by the label's tag, set in MineListAdapter.getView, not by
				// position, because which rows appear and their order vary.
				String tagString = view.findViewById(R.id.txt_label).getTag().toString();
				int resId = Integer.parseInt(tagString);
				switch(resId){
				case R.string.lbl_setup_guesture: // 设置手势密码
					TeslaUtil.gotoActivity(getActivity(), SetupLockActivity.class);
					break;
				case R.string.lbl_update_guesture: // 修改手势密码
					TeslaUtil.gotoActivity(getActivity(), CheckGuestureActivity.class, CheckGuestureActivity.ACTION, "2");
					break;
				case R.string.lbl_erase_guesture: // 清除手势密码
					doEraseGuesture();
					break;
				case R.string.lbl_my_security: // 账号安全
					TeslaUtil.gotoActivity(getActivity(), SecurityActivity.class);
					break;
				case R.string.lbl_my_appver: // 当前版本
					showAppver();
					break;
				case R.string.lbl_my_feedback: // 意见反馈
					TeslaUtil.gotoActivity(getActivity(), FeedbackActivity.class);
					break;
				case R.string.lbl_my_award: // 奖励统计
					TeslaUtil.gotoActivity(getActivity(), AwardActivity.class);
					break;
				case R.string.lbl_my_award_method: // 奖励到帐方式
					TeslaUtil.gotoActivity(getActivity(), AwardMethodActivity.class);
					break;
				// Both account rows fall through to the same task.
				case R.string.lbl_my_open_acct: // 开通账号
				case R.string.lbl_my_holder: // 绑定到其他股东号
					new OpenAcctTask(mContext).execute();
					break;
				case R.string.lbl_my_region: // 当前区县
					TeslaUtil.gotoActivity(getActivity(), SelectCountyActivity.class);
					break;
				}
			}
		});
	}

	private void showAppver() {
		PackageInfo pkgInfo = TeslaUtil.getPackageInfo(mContext);
		// When no package info is returned, no dialog is shown. Otherwise, for versionCode 12 and
		// versionName "1.2.0", the message is "版本号：12", a line break, then "版本名称：1.2.0".
		if (pkgInfo != null) {
			String message = "版本号：" + pkgInfo.versionCode+"\r\n";
			message += "版本名称："+pkgInfo.versionName;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
					AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(R.string.lbl_my_appver)
					.setMessage(message)
					.setPositiveButton(R.string.lbl_close,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
		}

	}

	private void doEraseGuesture() {
		// 清除手势密码
		LockPatternUtils utils = new LockPatternUtils(mContext);
		// After the stored pattern is cleared, initListView swaps the update and erase rows for
		// the setup row.
		utils.clearLock();
		ToastUtil.show(mContext, R.string.lbl_erase_guesture_ok);
		initListView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_avatar: // 修改投资者头像
			doTakePhoto();
			break;
		case R.id.layout_nickname: // 修改昵称
			TeslaUtil.gotoActivity(mContext, MyprofileActivity.class);
			break;
		case R.id.btn_logout: // 注销
			doLogout();
			break;
		case R.id.txt_link_rule:
			// Passes the title resource id as a string, together with the page address for the
			// agreement screen.
			TeslaUtil.gotoActivity(mContext, AgreementActivity.class,
					"titleResId",String.valueOf(R.string.title_activity_award_rule),
					"url","http://www.stockapp.example/m/trades/award_rule.html");
			break;
		case R.id.txt_link_award:
			TeslaUtil.gotoActivity(mContext,AwardActivity.class);
			break;
		}
	}

	/**
	 * Logs out only after confirmation; the negative button has no listener, so it just closes the
	 * dialog. Confirming ends the session and finishes the host activity.
	 */
	public void doLogout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.lbl_logout)
				.setMessage(R.string.lbl_confirm_logout)
				.setPositiveButton(R.string.lbl_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SessionManager sessionMgr = SessionManager
										.getInstance(getActivity());
								sessionMgr.logout();

								getActivity().finish();
							}
						}).setNegativeButton(R.string.lbl_no, null).show();
	}

	public void doTakePhoto() {
		Intent intent = new Intent(getActivity(), TakePhotoActivity.class);
		intent.putExtra("fileName", "myawatar");
		intent.putExtra("cropFlag", true);
		intent.putExtra("outputX", 50);
		intent.putExtra("outputY", 50);
		// Asks for a 50x50 cropped image; request code 1112 must match the case in
		// onActivityResult.
		startActivityForResult(intent, 1112);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code, such as a cancel, is ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1112:
				// The path of the returned Uri is used directly as the file to upload.
				new SaveAvatarTask(getActivity()).execute(data.getData()
						.getPath());
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilding on each resume shows changes made in screens opened from the list, such as a
		// new region or gesture setting.
		initListView();

		txtNickname.setText(mSessionMgr.getUserProfile().getNickname());

		MobclickAgent.onPageStart(this.getClass().getName());

		// 检查手势锁
		LockPatternUtils utils = new LockPatternUtils(getActivity());
		utils.checkLock();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());

		// 重置锁定起始时间
		LockPatternUtils utils = new LockPatternUtils(getActivity());
		// Runs on every pause, after the analytics page end is recorded.
		utils.refreshLockedTime(false);
	}

	class MineListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Map<String, String>> listItems;

		public MineListAdapter(Context ctx, List<Map<String, String>> listItems) {
			this.listItems = listItems;
			this.inflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return this.listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return this.listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.widget_line_item, null);
				viewHolder.txtLabel = (TextView) convertView
						.findViewById(R.id.txt_label);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> data = this.listItems.get(position);
			viewHolder.txtLabel.setText(data.get("itemName"));
			// The tag is what the list's item click handler reads to pick the action.
			viewHolder.txtLabel.setTag(data.get("resId"));

			return convertView;
		}

		public final class ViewHolder {
			TextView txtLabel;
		}
	}

	class SaveAvatarTask extends MyAsyncTask {

		public SaveAvatarTask(Context context) {
			super(context, true);
		}

		@Override
		protected String doTask(String... params) {
			// Puts the file at params[0] into the request params under the key from Request.fKey
			// and posts synchronously; any exception is printed and turns the result into "{}", so
			// a string is always returned.
			Request req = new Request(mContext);

			String str = "{}";
			try {
				req.getParams().put(Request.fKey("avatar_file"),
						new File(params[0]));
				str = HttpUtil.postSync("https://www.stockapp.example/api/v1/users/update_avatar.json",
						req.getParams());
			} catch (Exception ex) {
				ex.printStackTrace();
				str = "{}";
			}

			return str;
		}

		@Override
		protected void onBizSuccess(Response resp) {

			// Saves the new URL in the session profile so later screens use it, then loads it into
			// the header and shows a confirmation toast.
			mSessionMgr.updateUserProfiles("avatarUrl",
					resp.getDataString("avatar_url"));

			BitmapUtil.loadImageFromUrl(mContext, resp.getDataString("avatar_url"), imageAvatar);
			ToastUtil.show(getActivity(), R.string.lbl_upload_avatar_ok);
		}

	}

}
