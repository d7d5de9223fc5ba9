/*
 * Hosts the app's bottom tab bar and swaps the main content for whichever of five tabs is
 * selected. On creation it closes the activities tracked by ActivityTaskManager and wires the tab
 * listener. It then picks a starting tab from the session: trade when the kaihu flag is unset,
 * community otherwise. Each set*Checked method loads its content through FragUtil, then checks the
 * radio button and records its id in mCurrentTab. The listener compares against mCurrentTab to
 * skip reloading. Resume and pause report to analytics and drive the lock-pattern check, and back
 * must be pressed twice within two seconds to finish.
 */
package com.alteto.jiucai;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alteto.jiucai.fragment.FragmentCommunity;
import com.alteto.jiucai.fragment.FragmentHotNews;
import com.alteto.jiucai.fragment.FragmentMine;
import com.alteto.jiucai.fragment.FragmentTweet;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.ActivityTaskManager;
import com.alteto.jiucai.util.FragUtil;
import com.alteto.jiucai.util.LBSUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * 首页Home页
 * 
 */
public class HomeActivity extends FragmentActivity {
	
	/**
	 * Id of the radio button whose content is shown, or -1 before any tab is set; the tab listener
	 * reads it to tell programmatic checks from user taps.
	 */
	int mCurrentTab = -1;
	
    RadioGroup rgroup;
	
	Button btnQuery;// 查询
	
	FrameLayout mFrame;
	
	private long mExitTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		ActivityTaskManager.getInstance().closeAllActivity();

		initView();

		//初始化定位
		new LBSUtil(getApplicationContext());
	}

	private void initView() {
		UmengUpdateAgent.update(this);// 自动更新

		mFrame = (FrameLayout) findViewById(R.id.vFrame);

		rgroup = (RadioGroup) this.findViewById(R.id.radioGroup_main);
		rgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// setTabChecked stores the new id before calling setChecked, so the programmatic
				// check arrives here with checkedId equal to mCurrentTab. The switch then gets -1,
				// matches no case, and the fragment is not loaded twice. A tap on a different tab
				// carries another id and reaches its set*Checked method.
				switch (checkedId == mCurrentTab ? -1 : group.getCheckedRadioButtonId()) {

					case R.id.rb_main_zone: setZoneChecked(); break;
					
					case R.id.rb_main_tweet: setTweetChecked(); break;
						
					case R.id.rb_main_search: setSearchChecked(); break;

					case R.id.rb_main_trade: setTradeChecked(); break;
					
					case R.id.rb_main_mine: setMineChecked(); break;

				}

			}
		});

		SessionManager sessionManager = SessionManager.getInstance(this);
		
		// Without the kaihu flag the user starts on the trade tab; with it, on the community tab.
		if(  !sessionManager.isKaihuFlag() ){
			setTradeChecked();
		}else{
			setZoneChecked();
		}
		

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){  
			
            // Example: with mExitTime 0, a press at time T shows the toast and records T. A second
            // press at T+1500 ms finishes, while one at T+2500 ms shows the toast again and
            // restarts the window.
            if((System.currentTimeMillis()-mExitTime) > 2000){  
            	
            	ToastUtil.show(this, R.string.exit_app);                
                mExitTime = System.currentTimeMillis();
            } else {                
                
                finish();
            }
            // Consuming the key on the first press keeps the default back handling from closing
            // the activity.
            return true;
        }
		
        return super.onKeyDown(keyCode, event);
	}
	
	public void setTabChecked(int index){
		// Selecting the tab already shown does nothing; mCurrentTab is assigned before setChecked
		// so the listener sees the match.
		if(index!=mCurrentTab){
			mCurrentTab = index;
			((RadioButton)findViewById(index)).setChecked(true);
		}
	}
	
	
	/**
	 * 发现
	 */
	public void setTweetChecked(){
		Fragment fragment = new FragmentTweet();
		FragUtil.addFragmentToStack(this, fragment);
		setTabChecked(R.id.rb_main_tweet);
		mCurrentTab = R.id.rb_main_tweet;
	}
	
	
	/**
	 * 搜索
	 */
	public void setSearchChecked(){
		Fragment fragment = new FragmentHotNews();
		FragUtil.addFragmentToStack(this, fragment);
		setTabChecked(R.id.rb_main_search);
		mCurrentTab = R.id.rb_main_search;
	}
	
	
	/**
	 * 交易
	 */
	public void setTradeChecked(){
		
		// The trade tab leaves the choice of fragment to FragUtil.toWhichTrade instead of building
		// one here.
		FragUtil.toWhichTrade(this);
		setTabChecked(R.id.rb_main_trade);
		mCurrentTab = R.id.rb_main_trade;
		
	}
	
	/**
	 * 圈子
	 */
	public void setZoneChecked(){
		Fragment fragment = new FragmentCommunity();
		FragUtil.addFragmentToStack(this, fragment);
		setTabChecked(R.id.rb_main_zone);
		mCurrentTab = R.id.rb_main_zone;
	}
	
	/**
	 * 我
	 */
	public void setMineChecked(){
		Fragment fragment = new FragmentMine();
		FragUtil.addFragmentToStack(this, fragment);
		setTabChecked(R.id.rb_main_mine);
		mCurrentTab = R.id.rb_main_mine;
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);

		// Runs the lock-pattern check on every return to this screen; pausing below refreshes the
		// locked time with false, while LoginActivity passes true after a login.
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);

		new LockPatternUtils(this).refreshLockedTime(false);
	}
	
	
	/**
	 * 显示导航
	 */
	public void showActionBar(){
		// Only a GONE bar is made visible; an INVISIBLE bar is left as it is, and hideActionBar
		// likewise only hides a VISIBLE one.
		if(rgroup.getVisibility()==View.GONE){
			rgroup.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 隐藏导航
	 */
	public void hideActionBar(){
		if(rgroup.getVisibility()==View.VISIBLE){
			rgroup.setVisibility(View.GONE);
		}
	}


}
