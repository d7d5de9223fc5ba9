/*
 * Asks the server which dig list to open, then pushes the matching fragment onto the host
 * activity's back stack and sets the main title.
 */
package com.alteto.jiucai.task;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.alteto.jiucai.R;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.fragment.FragmentSearch;
import com.alteto.jiucai.fragment.dig.Hot10DigListFragment;
import com.alteto.jiucai.fragment.dig.HotDigListFragment;
import com.alteto.jiucai.fragment.dig.Rank10DigListFragment;
import com.alteto.jiucai.util.FragUtil;
import com.alteto.jiucai.util.HttpUtil;

public class DigFragTask extends MyAsyncTask {

	public DigFragTask(Context context) {
		super(context, false);
	}

	@Override
	protected void onBizSuccess(Response resp) {
		// Codes 2, 3 and 4 pick the hot-10 list, the rank-10 list and the search screen; any other
		// value falls to the hot list.
		int frag = resp.getDataInt("frag");
		Fragment fragment = null;
		int resId = 0;
		
		switch (frag) {
		case 2:
			fragment = Hot10DigListFragment.newInstance(mContext);
			resId = R.string.title_dig_hot10;
			break;
		case 3:
			fragment = Rank10DigListFragment.newInstance(mContext);
			resId = R.string.title_dig_top10;
			break;
		// This case sets no title resource, so resId stays 0.
		case 4:  //search frag
			fragment = FragmentSearch.newInstance(mContext);
			break;
		default:
			fragment = HotDigListFragment.newInstance(mContext);
			resId = R.string.title_dig_hots;
		}
		
		// The context must be a FragmentActivity, or this cast throws.
		FragmentActivity fa = (FragmentActivity) mContext;
		FragUtil.addFragmentToStack(fa, fragment);
		
		// A failed title lookup or update is only logged, and the fragment has already been added
		// by then.
		try {
			TextView mainTitle = (TextView) fa.findViewById(R.id.main_title);
			mainTitle.setText(resId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected String doTask(String... params) {
		return HttpUtil.postSync("http://www.stockapp.example/api/v1/digs/frag.json", new Request(mContext).getParams());
	}
}
