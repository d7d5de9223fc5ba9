/*
 * Lists the account's security actions and opens the matching screen for the tapped row. Which
 * rows exist depends on whether a gesture pattern is stored. Without a pattern there are three
 * rows, the last being set up; with one there are four, ending in update and erase. initList
 * rebuilds the list from onCreate, from onResume and after an erase, so it follows changes made on
 * other screens.
 */
package com.alteto.jiucai;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityActivity extends BaseActivity {

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		titleView.setTitleText(R.string.title_activity_security);
		titleView.setBackOnClickListener(new BackOnClickListener(this));

		listView = (ListView) this.findViewById(R.id.listView1);
		initList();
	}

	private void initList() {
		// 配置listview
		List<Map<String, String>> items = new ArrayList<Map<String, String>>();

		List<Integer> resIds = new ArrayList<Integer>();
		resIds.add(R.string.lbl_update_logon_pwd);
		resIds.add(R.string.lbl_find_logon_pwd);

		// An empty stored pattern string means no gesture lock is set.
		if (TextUtils.isEmpty(new LockPatternUtils(this).getLockPatternString())) {
			resIds.add(R.string.lbl_setup_guesture);
		} else {
			resIds.add(R.string.lbl_update_guesture);
			resIds.add(R.string.lbl_erase_guesture);
		}

		for (int resId : resIds) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("itemName", getResources().getString(resId));
			items.add(map);
		}

		listView.setAdapter(new SimpleAdapter(this, items, R.layout.widget_line_item, new String[] { "itemName" }, new int[] { R.id.txt_label }));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions follow the order of resIds above; row 3 exists only when a pattern is
				// stored.
				switch (position) {
				case 0: // 更新登陆密码
					TeslaUtil.gotoActivity(SecurityActivity.this, UpdatePwdActivity.class);
					break;
				case 1: // 找回密码
					TeslaUtil.gotoActivity(SecurityActivity.this, ResetPwdActivity.class);
					break;
				case 2: // 设置手势密码 or 更新手势密码
					// The pattern is read again at tap time rather than taken from when the list
					// was built.
					if (TextUtils.isEmpty(new LockPatternUtils(SecurityActivity.this).getLockPatternString())) {
						TeslaUtil.gotoActivity(SecurityActivity.this, SetupLockActivity.class);
					} else {
						// Updating an existing pattern first goes through the check screen with
						// action "2".
						TeslaUtil.gotoActivity(SecurityActivity.this, CheckGuestureActivity.class, CheckGuestureActivity.ACTION, "2");
					}
					break;
				case 3: // 清除手势密码
					doEraseGuesture();
					break;
				}
			}
		});
	}

	private void doEraseGuesture() {
		new LockPatternUtils(this).clearLock();
		ToastUtil.show(this, R.string.lbl_erase_guesture_ok);
		// Rebuilding drops the erase row and turns row 2 back into set up.
		initList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The list is rebuilt on return, so a pattern saved or erased elsewhere is reflected.
		initList();
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}
}
