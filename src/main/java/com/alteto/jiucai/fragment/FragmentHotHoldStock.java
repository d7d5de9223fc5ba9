/*
 * Shows an expandable list of three ranking groups, each holding five hard-coded stock names,
 * inside the fragment's inflated layout. The adapter is built from fixed in-class arrays and
 * attached in onResume, once the fragment's view exists, so every resume replaces the list's
 * adapter with a fresh one over the same data. Group rows show the group title, and child rows
 * show a stock name plus a constant holding text, with view holders stored in each row's tag so
 * recycled rows skip repeated lookups.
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

public class FragmentHotHoldStock extends Fragment {
    /**
     * Replaced with a new instance on every onResume; nothing else reads it.
     */
    ExpandableListAdapter adapter;
    ExpandableListView list;

    public FragmentHotHoldStock() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container; this view is what getView() returns in onResume.
        View rootView = inflater.inflate(R.layout.fragment_hot_hold, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so getView() is non-null here and the list lookup
        // succeeds.
        adapter = new MyExpandListAdapter();
        list = (ExpandableListView) getView().findViewById(R.id.listview_hothold);
        list.setAdapter(adapter);
    }

    private class MyExpandListAdapter extends BaseExpandableListAdapter {
        /**
         * Index i here labels row i of generals, so both arrays must keep the same length or
         * getChildrenCount and getChild will index past the end.
         */
        private String[] generalLiStrings = {"持仓榜", "分享榜", "自选榜"};
        /**
         * The three rows currently hold the same five names, so every group expands to identical
         * children.
         */
        private String[][] generals = {
                { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" },
                { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" },
                { "柳钢股份", "浙报传媒", "招商证券", "南山铝业", "成飞集成" } };
        public int getGroupCount() {
            return generalLiStrings.length;
        }
        public int getChildrenCount(int i) {
            // For example, group 1 reports 5 children because generals[1] has five entries.
            return generals[i].length;
        }
        public Object getGroup(int i) {
            return generalLiStrings[i];
        }
        public Object getChild(int i, int j) {
            return generals[i][j];
        }
        public long getGroupId(int i) {
            return i;
        }
        /**
         * The child id is its index within the group, e.g. (2, 3) gives 3; stable ids hold because
         * the arrays never change.
         */
        public long getChildId(int i, int j) {
            return j;
        }
        public boolean hasStableIds() {
            return true;
        }
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            ViewHolderGroup viewHolderGroup;
            // A null convertView means a new row is needed; otherwise the holder saved in its tag
            // is reused and only the text is rebound.
            if (convertView == null) {
                viewHolderGroup = new ViewHolderGroup();
                // Uses the fragment view's context, so this needs the fragment's view to still
                // exist when the list draws.
                convertView = LayoutInflater.from(getView().getContext()).inflate(
                        R.layout.groupitemhothold, parent, false);
                viewHolderGroup.txtListName = (TextView) convertView
                        .findViewById(R.id.txt_listname);
                convertView.setTag(viewHolderGroup);
            } else {
                viewHolderGroup = (ViewHolderGroup) convertView.getTag();
            }
            viewHolderGroup.txtListName.setText(getGroup(groupPosition).toString());
            return convertView;
        }
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false makes child rows unselectable.
            return false;
        }
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ViewHolderChild vHolder;
            if (convertView == null) {
                vHolder = new ViewHolderChild();
                convertView = LayoutInflater.from(getView().getContext()).inflate(
                        R.layout.childlistitem, parent, false);
                vHolder.txtStkName = (TextView) convertView
                        .findViewById(R.id.txt_stkname);
                vHolder.txtStkCode = (TextView) convertView
                        .findViewById(R.id.txt_stkcode);
                vHolder.txtNewPrice = (TextView) convertView
                        .findViewById(R.id.txt_newestprice);
                vHolder.txtHold = (TextView) convertView
                        .findViewById(R.id.txt_increaseratio);
                vHolder.img = (ImageView) convertView
                        .findViewById(R.id.img_excavator);
                vHolder.txtDigNum = (TextView) convertView
                        .findViewById(R.id.txt_people_dignumber);
                convertView.setTag(vHolder);
            }else {
                 vHolder = (ViewHolderChild) convertView.getTag();
            }
            // Only the name and hold text are bound; the code, price, image and dig-number views
            // keep their layout defaults, including on recycled rows.
            vHolder.txtStkName.setText(getChild(groupPosition, childPosition).toString());
            vHolder.txtHold.setText("3000万手");
            return convertView;
        }

        /**
         * Caches the findViewById result so a recycled group row does not search its view tree
         * again.
         */
        public final class ViewHolderGroup {
            TextView txtListName;
        }
        /**
         * Code, price, image and dig-number fields are looked up but never written by
         * getChildView.
         */
        public final class ViewHolderChild {
            TextView txtStkName;
            TextView txtStkCode;
            TextView txtNewPrice;
            TextView txtHold;
            TextView txtDigNum;
            ImageView img;
        }
    }
}
