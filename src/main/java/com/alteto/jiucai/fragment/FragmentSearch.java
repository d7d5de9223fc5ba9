/*
 * A form fragment sends three kinds of stock dig requests: a stock code with typed text, the same
 * code with a recorded voice file, or a summarize request for a dig id. Each request runs in a
 * MyAsyncTask subclass. Its doTask builds a Request and posts it synchronously, and its
 * onBizSuccess shows a toast. The views are looked up in onActivityCreated, so the click handlers
 * and tasks depend on that having run. The voice path goes out to RecordVoiceActivity and comes
 * back through onActivityResult. Resume and pause pair analytics page calls with the lock helper's
 * checkLock and refreshLockedTime(false).
 */
package com.alteto.jiucai.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.alteto.jiucai.DigStockActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.RecordVoiceActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FragmentSearch extends Fragment implements OnClickListener {

	private static Context mContext;
	private static FragmentSearch instance;
	private Button m2ViewPagerButton;

	/**
	 * Creates the static instance only on the first call and returns that same object on every
	 * later call. Each call replaces the static context, so the most recent caller's context is
	 * the one used later by the dig button and the task toasts.
	 */
	public static FragmentSearch newInstance(Context context) {
		if (instance == null) {
			instance = new FragmentSearch();
		}
		mContext = context;
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Lookups are done here because getView() returns the view inflated by onCreateView, which
		// has already returned by this point.
		m2ViewPagerButton = (Button) getView().findViewById(R.id.btn_2viewPager);
		m2ViewPagerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, DigStockActivity.class);
				getActivity().startActivity(intent);
			}
		});
		
		// Assigns the EditText and Button fields declared below onPause. Every click path and task
		// reads them, so none can run before this method.
		txtCode = (EditText) getView().findViewById(R.id.editText1);
		txtContent = (EditText) getView().findViewById(R.id.editText2);
		btnWa = (Button) getView().findViewById(R.id.button2);
		btnWa.setOnClickListener(this);
		txtDigId = (EditText) getView().findViewById(R.id.editText3);
		btnSummary = (Button) getView().findViewById(R.id.button3);
		btnSummary.setOnClickListener(this);
		btnVoice = (Button) getView().findViewById(R.id.button1);
		btnVoice.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		LockPatternUtils helper = new LockPatternUtils(getActivity());
		helper.checkLock();
	}

	@Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        LockPatternUtils helper = new LockPatternUtils(getActivity());
		helper.refreshLockedTime(false);
    }
	
	EditText txtCode, txtContent, txtDigId;
	Button btnWa, btnSummary, btnVoice;
	
	@Override
	public void onClick(View v) {
		// Dispatches by view id. button1 records voice for a result, button2 posts code and text,
		// and button3 posts a summary request. Other ids do nothing.
		switch (v.getId()) {
		case R.id.button1:
			Intent intent = new Intent(getActivity(), RecordVoiceActivity.class);
			startActivityForResult(intent, RecordVoiceActivity.REQUEST_CODE_VOICE);
			break;
		
		case R.id.button2:
			doWaStock();
			break;
		
		case R.id.button3:
			new SummarizeDigTask(getActivity()).execute();
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for the voice request code is handled. The recorder's "voiceFile" path
		// becomes the SendVoiceTask's first argument.
		if (requestCode == RecordVoiceActivity.REQUEST_CODE_VOICE && resultCode == Activity.RESULT_OK) {
			String voiceFile = data.getStringExtra("voiceFile");
			new SendVoiceTask(mContext).execute(voiceFile);
		}
	}
	
	private void doWaStock() {
		new DigStockTask(getActivity()).execute();
	}
	
	class DigStockTask extends MyAsyncTask {

		public DigStockTask(Context ctx) {
			super(ctx);
		}		
		
		@Override
		protected String doTask(String... arg0) {
			// Field values are sent exactly as typed, with no checks, so an empty box is posted as
			// an empty string.
			Map<String, String> data = new HashMap<String, String>();
			data.put("stk_code", txtCode.getText().toString());
			data.put("content", txtContent.getText().toString());
			Request req = new Request(getActivity(), data);
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/digs/create.json", req.getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(mContext, "aaaa");
		}
	}
	
	class SendVoiceTask extends MyAsyncTask {
		public SendVoiceTask(Context ctx) {
			super(ctx);
		}

		@Override
		protected String doTask(String... arg0) {
			// The Request starts from a single key/value pair, and the voice file is then added to
			// its params under Request.fKey("voice").
			Request req = new Request(mContext, "stk_code", txtCode.getText().toString());			
			String result;
			// Any exception while attaching the file or posting is printed and replaced by "{}".
			// This way doTask returns a string instead of throwing into the task.
			try {
				req.getParams().put(Request.fKey("voice"), new File(arg0[0]));
				result = HttpUtil.postSync("https://www.stockapp.example/api/v1/digs/create.json", req.getParams());
			} catch (Exception e) {
				e.printStackTrace();
				result = "{}";
			} 
			return result;
		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(mContext, R.string.lbl_dig_ok);
		}
	}
	
	class SummarizeDigTask extends MyAsyncTask {

		public SummarizeDigTask(Context ctx) {
			super(ctx);
		}		
		
		@Override
		protected String doTask(String... arg0) {
			Map<String, String> data = new HashMap<String, String>();
			// Both values are read from the same dig-id box, and content is that id followed by a
			// fixed suffix.
			data.put("dig_id", txtDigId.getText().toString());
			data.put("content", txtDigId.getText().toString() + "sadfsdfsdafsdfsdbtryer");
			Request req = new Request(getActivity(), data);
			return HttpUtil.postSync("https://www.stockapp.example/api/v1/digs/summarize.json", req.getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			ToastUtil.show(mContext, "aaaa");
		}
	}
}
