/*
 * Fragment whose only behavior is inflating fragment_hot_tech; passing false leaves attaching the
 * view to the fragment manager.
 */
package com.alteto.jiucai.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alteto.jiucai.R;

/**
 * 技术面选股碎片
 *
 */
public class FragmentHotTech extends Fragment {

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hot_tech, container, false);
	}
}
