/*
 * Hosts a StockQueryFragment in frag_container, added in one committed transaction on creation.
 * The activity passes itself to the fragment's constructor, and clickBack closes the screen unless
 * it is already finishing.
 */
package com.alteto.jiucai;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.alteto.jiucai.fragment.tweet.StockQueryFragment;

public class SearchStock extends FragmentActivity {

	LinearLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_stock);
		container = (LinearLayout) findViewById(R.id.frag_container);

		// 开启
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		StockQueryFragment stockQueryFragment = new StockQueryFragment(this);
		fragmentTransaction.add(R.id.frag_container, stockQueryFragment);
		fragmentTransaction.commit();
	}

	public void clickBack() {
		// The isFinishing check keeps a repeated back call from calling finish again.
		if (this != null && !this.isFinishing()){
			this.finish();
		}
	}
}
