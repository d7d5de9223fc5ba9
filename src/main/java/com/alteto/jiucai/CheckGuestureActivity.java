/*
 * Checks a drawn lock pattern, then acts on the action extra: 1 clears the pattern and refreshes
 * the lock time, 2 opens SetupLockActivity, 3 clears the lock and the blocked time. Each correct
 * pattern finishes the screen. Wrong patterns are counted, and the third stores the current time
 * as the session's blocked time. While that block holds, further attempts are refused. The forget
 * button logs the user out and opens SigninActivity.
 */
package com.alteto.jiucai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.lock.LockPatternView;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BaseActivity;

import java.util.Date;
import java.util.List;

/**
 * 解锁类
 */
public class CheckGuestureActivity extends BaseActivity implements
		View.OnClickListener, LockPatternView.OnPatternListener {

	private LockPatternView lockPatternView;
	private int failedTries = 0;
	public static final String ACTION = "action";
	/**
	 * Stays 1 only when there is no intent; otherwise it is replaced by the parsed ACTION string
	 * extra.
	 */
	private int action = 1;
	private Handler mHandler = new Handler();
	private Runnable mRunnable = new Runnable() {

		public void run() {
			lockPatternView.clearPattern();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_guesture);

		Intent intent = getIntent();
		if (intent != null) {
			action = Integer.parseInt(intent.getStringExtra(ACTION));
		}

		lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
		lockPatternView.setOnPatternListener(this);

		Button btn = (Button) findViewById(R.id.btn_forget_guesture);
		btn.setOnClickListener(this);
	}

	@Override
	public void onPatternStart() {
	}

	@Override
	public void onPatternCleared() {
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {

		long nowTime = new Date().getTime();
		int maxretry = 3; // 重试限制次数
		// Compared against differences of Date.getTime values, so it means 120 seconds.
		long timeout = 120000L; // 锁定时间
		LockPatternUtils utils = new LockPatternUtils(this);
		// 是否锁定状态
		if (mSessionMgr.getBlockedTime() != -1
				&& (nowTime - mSessionMgr.getBlockedTime() <= timeout || failedTries >= maxretry)) {
			// Resetting the counter here means that once the 120 s pass, the user gets three new
			// tries.
			failedTries = 0;
			ToastUtil.show(this, R.string.lbl_locked);
		} else {
			if (utils.checkPattern(pattern) == 1) {
				switch (action) {
				case 1:
					lockPatternView.clearPattern();
					utils.refreshLockedTime(true);
					break;
				case 2:
					Intent intent = new Intent();
					intent.setClass(this, SetupLockActivity.class);
					intent.putExtra(ACTION, 2);
					startActivity(intent);
					break;
				case 3:
					utils.clearLock();
					// Sets the blocked time back to -1, the value the check above treats as not
					// blocked.
					mSessionMgr.setBlockedTime(-1);
					break;
				}
				finish();
			} else {
				failedTries++;
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				// For example, the first and second failures report 2 and 1 chances left, and the
				// third sets the blocked time.
				if (failedTries == maxretry) {
					mSessionMgr.setBlockedTime(nowTime);
					ToastUtil.show(this, "手势密码错误");
				} else {
					ToastUtil.show(this, "手势密码错误，还有 " + (maxretry - failedTries)
							+ " 次机会");
				}
			}
		}
		// Every attempt, right or wrong, schedules the pattern to be cleared 500 ms later.
		mHandler.postDelayed(mRunnable, 500);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key is always consumed, but only actions 2 and 3 close the screen, so the
		// unlock case (action 1) cannot be dismissed with back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (action == 2 || action == 3) {
				finish();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_forget_guesture:
			// Logs out through a freshly fetched SessionManager, then finishes and opens the
			// sign-in screen.
			mSessionMgr = SessionManager.getInstance(this);
			mSessionMgr.logout();
			finish();
			TeslaUtil.gotoActivity(this, SigninActivity.class);
			break;
		}
	}

}
