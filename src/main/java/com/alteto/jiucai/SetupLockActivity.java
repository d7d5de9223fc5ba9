/*
 * Records a new gesture pattern by asking for it twice and saving it only when both drawings
 * match. index counts accepted drawings: the first is kept as a string in tmpPwd and the second is
 * compared with it. A mismatch steps index back, so the next drawing is compared with the first
 * again. Every drawing is cleared from the view one second after it ends. On success, or when the
 * back button is pressed, a local user goes to SecurityActivity and other users just close the
 * screen.
 */
package com.alteto.jiucai;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alteto.jiucai.handler.FinishHandler;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.lock.LockPatternView;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BaseActivity;

import java.util.List;

import net.tsz.afinal.annotation.view.ViewInject;

public class SetupLockActivity extends BaseActivity implements LockPatternView.OnPatternListener {

	public static final String ACTION = "action";
	@ViewInject(id = R.id.btn_return_back)
	Button btnReturnBack;

	private TextView title;
	private LockPatternView lockPatternView;
	
	/**
	 * Holds the first drawing; it is set before index can reach 2.
	 */
	private String tmpPwd = null;
	private int index = 0;
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_lock);

		title = (TextView) findViewById(R.id.title);
		lockPatternView = (LockPatternView) findViewById(R.id.lpv_lock);
		lockPatternView.setOnPatternListener(this);
		
		btnReturnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new FinishHandler(SetupLockActivity.this, 100).run();
				if (mSessionMgr.getUserProfile().isLocalUser()) {
					TeslaUtil.gotoActivity(SetupLockActivity.this, SecurityActivity.class);
				} else {
					finish();
				}
			}
		});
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
		// The clear is posted before any check, so short or rejected drawings are cleared too.
		mHandler.postDelayed(mRunnable, 1000);
		
		// A drawing of fewer than four cells is rejected without touching index, e.g. a three-cell
		// drawing leaves the step unchanged.
		if (pattern.size() < 4) {
			ToastUtil.show(this, R.string.lockscreen_pwd_too_short);
		} else {
			index++;
			if (index == 1) {
				tmpPwd = LockPatternUtils.patternToString(pattern);
				title.setText(R.string.lockscreen_input_pwd_second);
			} else if (index == 2) {
				if (tmpPwd.equals(LockPatternUtils.patternToString(pattern))) {
					LockPatternUtils lockUtil = new LockPatternUtils(this);
					lockUtil.saveLockPattern(pattern);
					lockUtil.refreshLockedTime(true);
					ToastUtil.show(this, R.string.lbl_setup_guesture_ok);
					new FinishHandler(this, 500).run();
					if (mSessionMgr.getUserProfile().isLocalUser()) {
						TeslaUtil.gotoActivity(this, SecurityActivity.class);
					} else {
						finish();
					}
				} else {
					// Stepping back to 1 keeps tmpPwd, so the user only redraws the confirmation;
					// e.g. drawing A then B gives a toast, and the next drawing is compared with A
					// again.
					index--;
					ToastUtil.show(this, R.string.lockscreen_pwd_not_match);
				}
			}
		}
	}
	
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			lockPatternView.clearPattern();
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
