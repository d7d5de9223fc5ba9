package com.alteto.jiucai.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.alteto.jiucai.SigninActivity;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;

/**
 * Base for the network tasks. It checks connectivity, runs doTask off the main thread, then routes
 * the reply to onBizSuccess, onBizError or a forced sign-out.
 */
public class MyAsyncTask extends AsyncTask<String, Void, String> {
	private static final String ERROR_HTTP = "处理异常";
	private static final String ERROR_NETWORK = "网络未开启";
	protected static final String EMPTY_JSON = "{}";

	protected Context mContext;
	/**
	 * Empty means no transport error. doInBackground sets it on failure and isSuccess reads it.
	 */
	protected String mErrorMsg = "";
	private boolean mProgress = true;
	/**
	 * When true, server error messages are not toasted, and the "{}" fallback is still parsed
	 * after a transport failure.
	 */
	private boolean mIgnoreError = false; 
	ProgressDialog mDialog = null;

	public MyAsyncTask(Context context, boolean addProgress, boolean ignoreError) {
		mContext = context;
		mProgress = addProgress;
		mIgnoreError = ignoreError;
	}
	
	public MyAsyncTask(Context context) {
		this(context, true);
	}

	public MyAsyncTask(Context context, boolean addProgress) {
		this(context, addProgress, false);
	}

	// Callback when async task is canceled
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	// Callback when background task finished
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (mDialog != null) {
			mDialog.dismiss();
		}
		// Transport errors are toasted even when mIgnoreError is set.
		if (!isSuccess()) {
			ToastUtil.show(mContext, mErrorMsg);
		}
		// With mIgnoreError, the "{}" fallback is still parsed, so onBizError can run after a
		// network failure.
		if (isSuccess() || mIgnoreError) {
			Log.w("MyAsyncTask", result);
			Response resp = new Response(result);
			if (resp.isSuccess()) {
				// To get the data of the response, just
				// processing return JSON. For example:
				// resp.getDataString("key") or
				// resp.getData()
				onBizSuccess(resp);
			} else if ("E00001".equals(resp.getRtnCode())) {
				// For E00001 the user is logged out, the server message shown, sign-in opened and
				// the current activity finished.
				SessionManager sessionMgr = SessionManager.getInstance(mContext);
				sessionMgr.logout();
				ToastUtil.show(mContext, resp.getRtnMsg());

				// Goto signin activty for re-login
				TeslaUtil.gotoActivity(mContext, SigninActivity.class);
				// Finish current activity
				if (mContext instanceof Activity) {
					Activity ctxAvty = (Activity) mContext;
					if (!ctxAvty.isFinishing()) {
						ctxAvty.finish();
					}
				}
			} else {
				// ignoreError hides the server message, but onBizError still runs.
				if (!mIgnoreError) {
					ToastUtil.show(mContext, resp.getRtnMsg());
				}
				onBizError(resp);
			}
		}
	}

	protected void onBizSuccess(Response resp) {
		// do nothing here
	}

	protected void onBizError(Response resp) {
		// do nothing here
	}

	// Callback before background task begin
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mProgress) {
			// If the dialog cannot be created, the error is only logged and the task still runs.
			try {
				mDialog = new ProgressDialog(mContext);
				mDialog.setMessage("玩命处理中，请稍候...");
				// Non-cancelable, so the user waits until onPostExecute or onCancelled dismisses
				// it.
				mDialog.setCancelable(false);
				mDialog.show();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Execute task in background
	@Override
	protected String doInBackground(String... params) {
		// On any failure this returns "{}" rather than null, so onPostExecute always gets a string
		// to parse.
		if (TeslaUtil.isNetworkAvailable(mContext)) {
			try {
				return doTask(params);
			} catch (Exception ex) {
				ex.printStackTrace();
				mErrorMsg = ERROR_HTTP;
				// Empty JSON string
				return EMPTY_JSON;
			}
		} else {
			mErrorMsg = ERROR_NETWORK;
			// Empty JSON string
			return EMPTY_JSON;
		}
	}
	
	// Child override, execute real task processing
	protected String doTask(String... params) {
		// do nothing here
		return EMPTY_JSON;
	}

	/**
	 * Only transport state counts here. Server-side errors are judged later by Response.isSuccess.
	 */
	protected boolean isSuccess() {
		return TextUtils.isEmpty(mErrorMsg.trim());
	}
}
