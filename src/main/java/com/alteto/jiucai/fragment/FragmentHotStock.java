/*
 * Shows a fixed two-level list in an ExpandableListView: six ranking-board labels, each expanding
 * into the same five stock names. onCreateView only inflates the layout. The adapter is built and
 * attached in onResume, once the fragment's view exists and the list view can be found. All the
 * data lives in two hardcoded arrays in the inner adapter: the outer array gives one group per
 * board, and row i of the inner array gives group i's children, so both must keep the same number
 * of entries.
 */
package com.alteto.jiucai.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteto.jiucai.R;

/**
 * 热股五则碎片
 *
 */
public class FragmentHotStock extends Fragment {
	
	/**
	 * Both fields are replaced on every onResume, so a fresh adapter is set each time the fragment
	 * returns to the foreground.
	 */
	ExpandableListAdapter mListAdapter;
	ExpandableListView  mListView;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Passing false for attachToRoot leaves attaching to the fragment framework, which adds
		// the returned view to container itself.
		View view = inflater.inflate(R.layout.fragment_hot_stock, container,
				false);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	public void onResume() {
		super.onResume();
		
		mListAdapter = new MyExpandListAdapter();
		// getView() is non-null here because onResume runs after onCreateView has returned the
		// inflated layout.
		mListView = (ExpandableListView)getView().findViewById(R.id.listview_increase);
		mListView.setAdapter(mListAdapter);
		
	};


	private class MyExpandListAdapter extends BaseExpandableListAdapter {
		
		/**
		 * Group labels; their index is the groupPosition, and getChildrenCount indexes generals
		 * with the same position, so generals needs at least this many rows.
		 */
		private String[] generalLiStrings = {"涨幅榜", "跌幅榜", "五分钟快速涨幅榜","换手率榜","成交额榜","量比榜"};
		/**
		 * Row i holds the children of group i; every row has five names, so each group expands to
		 * five items.
		 */
		private String[][] generals = new String[][] { { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" }, { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" }, { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" }, { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" }, { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" }, { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" }};
		
		
		@Override
		public int getGroupCount() {
			return generalLiStrings.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return generals[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return generalLiStrings[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return generals[groupPosition][childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ViewHolderGroup holderGroup;
			// A new row is inflated and its TextView cached in a ViewHolderGroup tag only when
			// there is no recycled view; otherwise the holder is read back from the tag, avoiding
			// findViewById on each scroll.
			if(convertView==null){
				holderGroup = new ViewHolderGroup();
				convertView = LayoutInflater.from(getView().getContext()).inflate(R.layout.grouplistitem, parent,false);
				holderGroup.txtListName = (TextView)convertView.findViewById(R.id.txt_listname);
				convertView.setTag(holderGroup);	
			}else {
				holderGroup =(ViewHolderGroup) convertView.getTag();
			}
			// getGroup returns the label String, so toString simply recovers it.
			holderGroup.txtListName.setText(getGroup(groupPosition).toString());
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolderChild vHolder;
			// Same recycling pattern; all six child views are looked up once and cached in the
			// holder.
			if (convertView == null) {
				vHolder = new ViewHolderChild();
				convertView = LayoutInflater.from(getView().getContext()).inflate(R.layout.childlistitem, parent,false);
				vHolder.txtStkName = (TextView)convertView.findViewById(R.id.txt_stkname);
				vHolder.txtStkCode = (TextView)convertView.findViewById(R.id.txt_stkcode);
				vHolder.txtNewPrice = (TextView)convertView.findViewById(R.id.txt_newestprice);
				vHolder.txtRatio =(TextView)convertView.findViewById(R.id.txt_increaseratio);
				vHolder.img = (ImageView)convertView.findViewById(R.id.img_excavator);
				vHolder.txtDigNum = (TextView)convertView.findViewById(R.id.txt_people_dignumber);
				convertView.setTag(vHolder);	
				
			}else {
				

				vHolder = (ViewHolderChild)convertView.getTag();
				
			}
			
			
			// Only the stock name is written here, so the other cached views show what the child
			// layout defines.
			vHolder.txtStkName.setText(getChild(groupPosition, childPosition).toString());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Returning false means a tap on a child row is not treated as a selection.
			return false;
		}	
		
		
		public final class ViewHolderGroup{
			TextView txtListName;
		}
		
		public final class ViewHolderChild{
			TextView txtStkName;
			TextView txtStkCode;
			TextView txtNewPrice;
			TextView txtRatio;
			TextView txtDigNum;
			ImageView img;
		}
		
	}

}
