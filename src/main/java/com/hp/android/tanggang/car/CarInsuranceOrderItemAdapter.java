/*
 * Feeds label/value rows to a list. setDatalist stores the list, and getView inflates
 * car_insurance_order_item or reuses a tagged ViewHolder, then sets the row colour by position and
 * fills the two texts.
 */
package com.hp.android.tanggang.car;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.tanggang.R;

import java.util.ArrayList;

/**
 * Row adapter of the insurance order summary: label on the left, value on the right, rows
 * alternating their background like the other car lists.
 */
public class CarInsuranceOrderItemAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CarInsuranceOrderItem> dataList;

	public CarInsuranceOrderItemAdapter(Context context) {
		this.context = context;
	}

	public void setDatalist(ArrayList<CarInsuranceOrderItem> dataList) {
		// Stores the list as given; nothing notifies the list view, so rows refresh only after
		// notifyDataSetChanged.
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		// A null list shows no rows, so getView is never asked for one.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList == null ? null : dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.car_insurance_order_item, null);
			holder = new ViewHolder();
			holder.tvLabel = (TextView) convertView.findViewById(R.id.label);
			holder.tvValue = (TextView) convertView.findViewById(R.id.value);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置行背景
		if (position % 2 == 0) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_even));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_odd));
		}

		CarInsuranceOrderItem item = dataList.get(position);
		holder.tvLabel.setText(item.getLabel());
		holder.tvValue.setText(item.getValue());
		return convertView;
	}

	private class ViewHolder {
		private TextView tvLabel;
		private TextView tvValue;
	}
}
