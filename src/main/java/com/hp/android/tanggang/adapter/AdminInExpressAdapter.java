/*
 * Shows incoming parcels to an admin as rows with the parcel number, the recipient name and a
 * status label chosen from the first letter of expStatus. setExpress stores a shallow copy of the
 * list, which getCount and getView then read. The rows have no buttons, so no events leave the
 * adapter.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.InExpress;

import java.util.ArrayList;

public class AdminInExpressAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<InExpress> expressList;

	public AdminInExpressAdapter(Context mContext) {
		expressList = new ArrayList<InExpress>();
		this.mContext = mContext;
	}

	public void setExpress(ArrayList<InExpress> expressList) {
		this.expressList = (ArrayList<InExpress>) expressList.clone();
	}

	@Override
	public int getCount() {
		return expressList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.admin_inexpress_item_layout, null);
			viewHolder.id = (TextView) convertView.findViewById(R.id.id);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			viewHolder.recivier = (TextView) convertView.findViewById(R.id.recivier);
		} else {
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		InExpress express = expressList.get(position);
		viewHolder.id.setText(express.expNo);
		viewHolder.recivier.setText("收件人:"+express.RName);
		// expStatus must be non-empty. Letter D embeds the delivery time: a workOrderTime of 10:00
		// yields 请10:00派送.
		switch (express.expStatus.charAt(0)) {
		case 'A':
			viewHolder.state.setText("已代签");
			break;	
		case 'B':
			viewHolder.state.setText("已通知");
			break;
		case 'C':
			viewHolder.state.setText("已签收");
			break;
		case 'D':
			viewHolder.state.setText("请" + express.workOrderTime + "派送");
			break;
		}
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Child views are kept in the row tag so recycled rows skip findViewById.
	 */
	public class UserInfoViewHolder {
		public TextView id;
		public TextView recivier;
		public TextView state;
	}
}
