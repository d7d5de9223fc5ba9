/*
 * Loads the latest brokerage totals without a progress dialog and writes the paid, unpaid and
 * pending amounts into three text views found under the view given at construction.
 */
package com.alteto.jiucai.task;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.util.HttpUtil;

public class LatestBrokerageTask extends MyAsyncTask {
	
	private View mView;
	
	public LatestBrokerageTask(Context context, View view) {
		super(context, false);
		mView = view;
	}

	@Override
	protected String doTask(String... params) {
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/brokerages/latest.json", new Request(mContext).getParams());
	}
	
	@Override
	protected void onBizSuccess(Response resp) {
		// mView must contain all three views, or the setText calls below fail.
		TextView txtPaid = (TextView) mView.findViewById(R.id.txt_brokerage_paid);
		TextView txtUnpaid = (TextView) mView.findViewById(R.id.txt_brokerage_unpaid);
		TextView txtPendingAward = (TextView) mView.findViewById(R.id.txt_brokerage_pending);
		txtPaid.setText("已付" + resp.getDataString("paid") + "元");
		txtUnpaid.setText("未付" + resp.getDataString("unpaid") + "元");
		// Unlike the other two, the pending amount gets only the unit suffix and no label.
		txtPendingAward.setText(resp.getDataString("pending") + "元");
	}
}
