/*
 * Binds a list of string maps, one per stock holding, to rows inflated from an item layout,
 * reusing row views through a ViewHolder kept in each view's tag. Each bind fills the name,
 * market, profit, ratio, quantity, available, cost and price texts, and colours profit and ratio.
 * It also wires four click actions. Tapping the name area shares an image of the header snapshot
 * stacked over the row snapshot. The buy and sell buttons start a TradeUrlTask, and the quote
 * button opens the candle screen. The backing list is read at call time, so setListItems changes
 * what later calls see.
 */
package com.alteto.jiucai.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alteto.jiucai.OpenShareActivity;
import com.alteto.jiucai.R;
import com.alteto.jiucai.StockCandleActivity;
import com.alteto.jiucai.task.TradeUrlTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.FileUtil;
import com.alteto.jiucai.util.TeslaUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

public class StockHoldingListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Map<String, String>> listItems;
	private Context context;
	/**
	 * Header view captured above a row when building the share image; it is supplied by the caller
	 * and is not part of the list.
	 */
	private LinearLayout layoutHeader;

	public StockHoldingListAdapter(Context context,
			List<Map<String, String>> listItems, LinearLayout layoutHeader) {
		this.context = context;
		this.listItems = listItems;
		this.inflater = LayoutInflater.from(context);
		this.layoutHeader = layoutHeader;
	}

	/**
	 * Only swaps the reference; nothing here triggers a redraw.
	 */
	public void setListItems(List<Map<String, String>> listItems) {
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Child views are looked up only for a new row; a recycled row takes its holder from the
		// tag and skips the findViewById calls.
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, which is why the lint warning is suppressed above.
			convertView = inflater.inflate(
					R.layout.widget_stock_holding_item, null);
			holder.layoutNameCode = ((LinearLayout) convertView.findViewById(R.id.layout_name_code));
			holder.layoutData = ((LinearLayout) convertView.findViewById(R.id.layout_cc_data));
			holder.layoutButtons = ((LinearLayout) convertView.findViewById(R.id.layout_cc_buttons));
			holder.txtName = ((TextView) convertView.findViewById(R.id.txt_name));
			holder.txtMarket = ((TextView) convertView.findViewById(R.id.txt_market));
			holder.txtProfit = ((TextView) convertView.findViewById(R.id.txt_profit));
			holder.txtRatio = ((TextView) convertView.findViewById(R.id.txt_ratio));
			holder.txtQty = ((TextView) convertView.findViewById(R.id.txt_qty));
			holder.txtAvl = ((TextView) convertView.findViewById(R.id.txt_avl));
			holder.txtCost = ((TextView) convertView.findViewById(R.id.txt_cost));
			holder.txtPrice = ((TextView) convertView.findViewById(R.id.txt_price));

			holder.txtBuy = ((LinearLayout) convertView.findViewById(R.id.txt_cc_buy));
			holder.txtSell = ((LinearLayout) convertView.findViewById(R.id.txt_cc_sell));
			holder.txtHq = ((LinearLayout) convertView.findViewById(R.id.txt_cc_hq));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A recycled view may still show another position's button bar, so the bar is reset to
		// hidden with tag "0" before this row's data is applied.
		holder.layoutButtons.setTag("0");
		holder.layoutButtons.setVisibility(View.GONE);
		
		final Map<String, String> data = listItems.get(position);

		holder.txtName.setText(data.get("name"));
		holder.txtMarket.setText(data.get("market"));
		holder.txtProfit.setText(data.get("profit"));
		holder.txtRatio.setText(data.get("ratio"));

		holder.txtQty.setText(data.get("qty"));
		holder.txtAvl.setText(data.get("avl"));
		holder.txtCost.setText(data.get("cost"));
		holder.txtPrice.setText(data.get("price"));

		// The map must hold a "tag" entry because toString is called on it; only "1" shows the
		// button bar, and any other value keeps it hidden.
		if ("1".equals(data.get("tag").toString())) {
			holder.layoutButtons.setVisibility(View.VISIBLE);
		}else{
			holder.layoutButtons.setVisibility(View.GONE);
		}

		// Both texts are coloured by the profit value, so the ratio follows profit rather than its
		// own value.
		TeslaUtil.colorify(this.context, data.get("profit"), holder.txtProfit);
		TeslaUtil.colorify(this.context, data.get("profit"), holder.txtRatio);

		// Copied into finals so the listeners below keep this position's code and name even after
		// the view is recycled for another row.
		final String sStkCode = data.get("code");
		final String sStkName = data.get("name");
		
		final View sView = holder.layoutData;
		final TextView sName = holder.txtName;
		
		// The row area is reset to white on every bind, and this same area is the one captured for
		// the share image.
		sView.setBackgroundColor(this.context.getResources().getColor(R.color.gy_white));
		
		holder.layoutNameCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bitmap topBmp = BitmapUtil.screenShot(layoutHeader);

				// The share icon beside the name is removed while the row is captured and then put
				// back, so the icon does not appear in the shared picture.
				sName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				Bitmap botBmp = BitmapUtil.screenShot(sView);
				sName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_share_orange_30, 0);

				// Header on top, row below, then watermark text taken from resources.
				Bitmap bmp = BitmapUtil.mergeVBitmap(topBmp, botBmp);

				bmp = BitmapUtil.pressWaterMark(bmp,
						context.getString(R.string.lbl_watermark));

				// The image goes to a temporary PNG whose path is passed to the share screen with
				// share type "bwh" and the stock code and name.
				File f = FileUtil.getTmpPngFile(v.getContext());

				FileUtil.saveBitmap(bmp, f);

				TeslaUtil.gotoActivity(context, OpenShareActivity.class,
						"shareType", "bwh", "filePath", f.getPath(), "stkCode",
						sStkCode, "stkName", sStkName);
			}
		});

		holder.txtBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts a buy request for this row's code; the sell button below differs only in
				// endpoint and the "sell" action name.
				new TradeUrlTask(context,
						"https://www.stocktrade.example/api/v1/tms/buy.json", "buy",
						sStkCode).execute();
			}
		});

		holder.txtSell.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new TradeUrlTask(context,
						"https://www.stocktrade.example/api/v1/tms/sell.json", "sell",
						sStkCode).execute();
			}
		});

		holder.txtHq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the candle screen with only the stock code.
				TeslaUtil.gotoActivity(context, StockCandleActivity.class,
						"stockCode", sStkCode);
			}
		});

		return convertView;
	}

	/**
	 * Holds one row's child views, stored as that row's tag so rebinding avoids new lookups.
	 */
	public final class ViewHolder {
		LinearLayout layoutNameCode;
		LinearLayout layoutData;
		TextView txtName;
		TextView txtMarket;
		TextView txtProfit;
		TextView txtRatio;

		TextView txtQty;
		TextView txtAvl;
		TextView txtCost;
		TextView txtPrice;

		LinearLayout layoutButtons;
		LinearLayout txtBuy;
		LinearLayout txtSell;
		LinearLayout txtHq;
	}

}
