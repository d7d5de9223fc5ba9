/*
 * Lets the user write a summary of at most 140 characters for the trade date passed in the
 * "tradeDate" extra. The user may append canned phrases from a dialog or attach a voice recording.
 * SummarizeDigTask posts the date, text and optional voice file as form params; on success it
 * shows a toast and finishes the screen. The skip link submits empty text, and a returned
 * recording triggers an immediate submission. Resume and pause run the lock-pattern check and
 * refresh its time.
 */
package com.alteto.jiucai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.handler.FinishHandler;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 挖股总结
 * 
 */
public class DigSummarizeActivity extends BaseActivity {

	/**
	 * Views are bound through ViewInject; each click name must match a public method below that
	 * takes a View, or the button gets no handler.
	 */
	@ViewInject(id = R.id.txt_summary)
	EditText txtSummary;

	@ViewInject(id = R.id.txt_words)
	TextView txtWords;

	@ViewInject(click="showMic", id = R.id.btn_mic)
	ImageView btnMic;
	
	@ViewInject(click="sendSummarize", id = R.id.btn_send)
	Button btnSend;
	
	@ViewInject(click = "nosend", id = R.id.txt_nosend)
	TextView txtNosend;

	@ViewInject(click="showPl", id = R.id.btn_pl)
	ImageView btnPl;
	
	final String strWords = "共140字";
	
	/**
	 * Read from the launching intent in onCreate and sent as trade_date; null if the extra is
	 * missing.
	 */
	String mTradeDate;

	/**
	 * Null until a recording comes back; once set, it is attached to this and every later
	 * submission.
	 */
	String mVoiceFile;

	// 不填写总结，直接提交
	public void nosend(View view) {
	    // Submits the same request with empty content, skipping the written summary.
	    new SummarizeDigTask(this).execute(mTradeDate, "");
	}
	
	public void sendSummarize(View view) {
		new SummarizeDigTask(this).execute(mTradeDate, txtSummary.getText().toString());
	}
	
	public void showMic(View view) {
		Intent intent = new Intent(this, RecordVoiceActivity.class);
		startActivityForResult(intent, RecordVoiceActivity.REQUEST_CODE_VOICE);
	}

	public void showPl(View view) {
		
		final String[] digComments = getResources().getStringArray(R.array.dig_comments);

		Dialog plDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.lbl_faq_comments)
				.setItems(digComments, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Appends the chosen phrase after a space; if this pushes the text past
						// 140 characters, the text watcher trims it.
						txtSummary.setText(txtSummary.getText().toString() + " " + digComments[which]);
					}
				})
				.setNegativeButton(R.string.lbl_alert_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
				.create();
		
		plDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dig_summarize);

		TitleView titleView1 = (TitleView) findViewById(R.id.titleView1);
		titleView1.setTitleText(R.string.title_activity_dig_summarize);
		titleView1.setBackOnClickListener(new BackOnClickListener(this));
		txtNosend.setText(Html.fromHtml("<u>轻轻飘过</u>"));
		
		// 需要挖股的交易日
		mTradeDate = getIntent().getStringExtra("tradeDate");
		
		txtSummary.clearFocus();

		txtSummary.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Pasting 150 characters trims to 140; that setText fires this watcher again with
				// length 140, and the else branch then shows 0 remaining.
				if(s.length()>140) {
					txtSummary.setText(s.subSequence(0, 140));
					txtWords.setText("(共140字, 还可以输入0个字)");
				}
				else {
					txtWords.setText("(共140字, 还可以输入" + (140-s.length()) + "个字)");
				}
			}
		});


	}

	
	class SummarizeDigTask extends MyAsyncTask {

		public SummarizeDigTask(Context context) {
			super(context);
		}
		
		@Override
		protected void onBizSuccess(Response resp) {
			// 提交成功
			ToastUtil.show(mContext, R.string.lbl_summary_ok);
			new FinishHandler(DigSummarizeActivity.this).run();
		}

		@Override
		protected String doTask(String... params) {
			Map<String, String> map = new HashMap<String, String>();
			// Params order is fixed by the callers: trade date first, summary text second.
			map.put("trade_date", params[0]);
			map.put("content", params[1]);

			Request req = new Request(mContext, map);

			if(mVoiceFile != null){
				// If attaching the voice file throws, the error is only printed and the request
				// goes out without the voice.
				try {
					req.getParams().put("voice", new File(mVoiceFile));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return HttpUtil.postSync("https://www.app.example/api/v1/digs/summarize.json", req.getParams());
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK, such as a cancelled recording, is ignored and nothing is
		// submitted.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RecordVoiceActivity.REQUEST_CODE_VOICE:
					// The recording result submits straight away with the current text, so the
					// user never presses send for a voice summary.
					mVoiceFile = data.getStringExtra("voiceFile");
					// 上传本次挖股分析
					new SummarizeDigTask(this).execute(mTradeDate, txtSummary.getText().toString());
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        MobclickAgent.onResume(this);
		// Runs the lock check on every resume; onPause refreshes the locked time to pair with it.
		new LockPatternUtils(this).checkLock();
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
		new LockPatternUtils(this).refreshLockedTime(false);
	}
}
