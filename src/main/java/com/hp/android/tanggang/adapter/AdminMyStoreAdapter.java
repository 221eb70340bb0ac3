/*
 * Lists merchants as rows with the merchant name, a type label and an approval status label, each
 * picked from a one-letter code. setStores keeps a shallow copy that getCount and getView read.
 * getItem returns null, so the screen looks merchants up in its own list by position.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Merchant;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class AdminMyStoreAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Merchant> merchants;

	public AdminMyStoreAdapter(Context mContext) {
		merchants = new ArrayList<Merchant>();
		this.mContext = mContext;
	}

	public void setStores(ArrayList<Merchant> merchants) {
		this.merchants = (ArrayList<Merchant>) merchants.clone();
	}

	@Override
	public int getCount() {
		return merchants.size();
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
					R.layout.admin_mystore_item_layout, null);
			viewHolder.mainTitle = (TextView) convertView
					.findViewById(R.id.item_title);
			viewHolder.type = (TextView) convertView.findViewById(R.id.detail);
			viewHolder.status = (TextView) convertView
					.findViewById(R.id.status);
		} else {
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		Merchant merchant = merchants.get(position);
		viewHolder.mainTitle.setText(merchant.merchantName);
		// StringUtils.equals is null-safe, so a null merchantType matches no branch. A, B and C
		// map to 快餐, 开锁 and 零售.
		if (StringUtils.equals("A", merchant.merchantType))
			viewHolder.type.setText("快餐");
		else if (StringUtils.equals("B", merchant.merchantType))
			viewHolder.type.setText("开锁");
		else if (StringUtils.equals("C", merchant.merchantType))
			viewHolder.type.setText("零售");
		// Status codes A, B and C map to 申请, 审核中 and 审核通过. Any other code leaves the text that was
		// set when the view was last bound.
		if (StringUtils.equals("A", merchant.merStatus))
			viewHolder.status.setText("申请");
		else if (StringUtils.equals("B", merchant.merStatus))
			viewHolder.status.setText("审核中");
		else if (StringUtils.equals("C", merchant.merStatus))
			viewHolder.status.setText("审核通过");
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Static holder cached as the row tag so a recycled row reuses the views it already looked up.
	 */
	public static class UserInfoViewHolder {
		public TextView mainTitle;
		public TextView type;
		public TextView status;
	}
}
