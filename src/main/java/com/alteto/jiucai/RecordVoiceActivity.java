/*
 * Records a voice clip to a single fixed file on external storage, lets the user play it back and
 * returns its path to the caller. mCurrentIndex drives four states: 0 idle, 1 recording, 2 stopped
 * for review, 3 playing. doClickEvent advances the state on each tap of the start button.
 * mRunnable counts whole seconds while recording and forces a stop at 300. When playback ends or
 * fails, the state is set to 1 and doClickEvent is called to return to review. Send stops
 * everything and returns the path through setResult, while other taps and onPause release the
 * recorder and player.
 */
package com.alteto.jiucai;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alteto.jiucai.widget.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

/**
 * 录音.
 * <p>
 * 
 * 
 */
public class RecordVoiceActivity extends BaseActivity implements View.OnClickListener {

	
	private static final String LOG_TAG = "RecordStopActivity";

	public static final int REQUEST_CODE_VOICE = 1110;
	
	ImageView btnStart;
	TextView btnCancel;
	TextView btnSend;
	TextView txtMessage;
	RelativeLayout layoutRecord;
	
	String mStkCode;
	
	
	// 0-启动录音;1-录音中;2-停止录音,进行试听;3-试听播放中
	int mCurrentIndex = 0; 
	
	// 录音条件下的相关定义
	MediaRecorder mRecorder;
	MediaPlayer mPlayer;
	/**
	 * One fixed path, so each new recording overwrites the previous clip.
	 */
	String mFileName;
	
	/**
	 * Seconds counted by mRunnable and reset to 0 each time recording starts.
	 */
	int mDuration;
	boolean mStopFlag = false;
	String mRecording;
	String mRecorded;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_voice);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,  
								WindowManager.LayoutParams.MATCH_PARENT); 
		txtMessage = (TextView) this.findViewById(R.id.txt_message);
		txtMessage.setText(R.string.lbl_click_recording);
		btnStart = (ImageView) this.findViewById(R.id.btn_start);
		layoutRecord = (RelativeLayout) this.findViewById(R.id.layout_record);
		
		btnStart.setOnClickListener(this);
		layoutRecord.setOnClickListener(this);
		
		btnCancel = (TextView) this.findViewById(R.id.btn_cancel);
		btnSend = (TextView) this.findViewById(R.id.btn_send);
		btnCancel.setVisibility(View.INVISIBLE);
		btnSend.setVisibility(View.INVISIBLE);
		btnCancel.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		
		mRecording = getResources().getString(R.string.lbl_recording);
		mRecorded = getResources().getString(R.string.lbl_recorded);
		mCurrentIndex = 0;
		mStopFlag = false;
		
		// Built as the external storage root plus "/digging.3gp".
		mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		mFileName += "/digging.3gp";
        
       
	}
	
    /**
     *  按钮事件处理
     */
	@Override
	public void onClick(View v) {
		// The cancel button and the background layout both fall to the default branch, which
		// releases media and closes without a result.
		switch(v.getId()){
		case R.id.btn_send:
			doSendVoice();
			break;
		case R.id.btn_start:
			doClickEvent();
			break;
		default:
			stopRecord();
			stopPlay();
			finish();
			break;
			
		}
	}
	
	private void doSendVoice(){
		// The recorder is stopped and released before returning, so the file at mFileName is
		// finished when the caller gets it.
		stopRecord();
		stopPlay();
		Intent intent = new Intent();
		intent.putExtra("voiceFile", mFileName);
		setResult(RESULT_OK, intent);
		finish();
	}
	
    /**
     *  录音计时,每秒刷新一次时长.
     */
    Handler mHandler = new Handler();
    Runnable mRunnable = new Runnable() {
    	
		@Override
		public void run() {
			
			// Incremented before display, so the first tick, one second after start, shows 1.
			mDuration ++;
			// 最多可录5分钟
			txtMessage.setText(mRecording + ": " + mDuration + " 秒");
			// Reposts only while recording, not stopped and under 300; e.g. the tick that reaches
			// 300 posts nothing further.
			if (mCurrentIndex == 1 && !mStopFlag && mDuration < 300) {
	            mHandler.postDelayed(mRunnable, 1000);
			}
			
			if(mStopFlag){
				txtMessage.setText(mRecorded + ": " + mDuration + " 秒");
			}
			// At 300 seconds, state 1 is forced so that doClickEvent takes the stop-recording
			// branch.
			if(mDuration >= 300){
				mCurrentIndex = 1;
				doClickEvent();
			}
			
		}
	};
    
    /**
     *  开始/停止按钮触发的事件处理.
     */
    private void doClickEvent() {
    	switch(mCurrentIndex){
    	case 0:
    		// 启动录音
    		btnStart.setImageResource(R.drawable.ic_record_blue);
    		mCurrentIndex = 1;
    		mDuration = 0;
    		txtMessage.setText(R.string.lbl_start_prepare);
            // The first tick is scheduled before recording starts; the label shows the prepare
            // text until then.
            mHandler.postDelayed(mRunnable, 1000);
    		recordVoice();
    		
    		break;
    	case 1:
    		//停止录音,进行播放
    		mStopFlag = true;
    		btnStart.setImageResource(R.drawable.ic_record_play);
    		btnCancel.setVisibility(View.VISIBLE);
    		btnSend.setVisibility(View.VISIBLE);
    		btnCancel.setEnabled(true);
    		btnSend.setEnabled(true);
    		mCurrentIndex = 2;
			txtMessage.setText(mRecorded + ": " + mDuration + " 秒");
			// The UI switches to review first, then the recorder is stopped and released.
			stopRecord();
    		break;
    	case 2:
    		// 播放
    		btnStart.setImageResource(R.drawable.ic_record_play_disable);
    		// Send and cancel are disabled during playback, but a tap on the background layout
    		// still closes the screen.
    		btnCancel.setEnabled(false);
    		btnSend.setEnabled(false);
    		
    		txtMessage.setText(R.string.lbl_playing);
    		mCurrentIndex = 3;
    		startPlay();
    		break;
    	}
    }
    
    /**
     * 录音
     */
    private void recordVoice(){
    	
    	mRecorder = new MediaRecorder();
        // MediaRecorder needs source, then output format, then file and encoder set before
        // prepare; this order follows that rule.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder
                .setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare mRecorder failed");
        }
    	
    }
    
    private void stopRecord(){
        if (mRecorder != null) {
            try {
                // stop throws a RuntimeException when no valid audio was captured, e.g. a stop
                // right after start; release still runs after the catch.
                mRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "stop mRecorder failed");
            }
            mRecorder.release();
            mRecorder = null;
        }
    }
    
    
    /**
     * 试听
     */
    
    private void startPlay(){
    	
    	mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){

				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlay();
					// Setting the state to 1 reuses the stop branch of doClickEvent to restore the
					// review UI; its stopRecord does nothing because mRecorder is already null.
					mCurrentIndex = 1;
					doClickEvent();
				}
            	
            });
            mPlayer.prepare();
            mPlayer.start();
            
            
        } catch (IOException e) {
            Log.e(LOG_TAG, "播放失败");
            stopPlay();
            // A file that can't be opened or prepared returns to review the same way normal
            // completion does.
            mCurrentIndex = 1;
            doClickEvent();
        }
    }
    
    private void stopPlay(){
    	
        if (mPlayer != null) {
            // The player is released without a separate stop, and the null reset makes later calls
            // no-ops.
            mPlayer.release();
            mPlayer = null;
        }
    	
    }

    @Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Releases media when the screen leaves the foreground, but leaves mCurrentIndex and the
		// buttons unchanged.
		stopRecord();
		stopPlay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes any pending tick so mRunnable doesn't run after the activity is destroyed.
		mHandler.removeCallbacks(mRunnable);
	}
	
}
