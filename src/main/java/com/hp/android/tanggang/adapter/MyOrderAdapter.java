/*
 * Supplies a fixed six-row menu where each row pairs the title in myorder_list with the drawable
 * at the same index in icon_list. getView inflates the row layout only when no recycled view is
 * given, keeps its title and icon views in a holder stored as the view's tag, and rebinds both for
 * the requested position.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.R;

public class MyOrderAdapter extends BaseAdapter {

	private Context mContext;
	
	/**
	 * getCount uses this array's length, so icon_list must hold at least as many entries, in the
	 * same order.
	 */
	private String[] myorder_list = {"外卖订单","便民采购订单","物管缴费订单","快递订单","维修订单","洗衣订单"};

	private int[] icon_list = {R.drawable.icon_myorder_food, R.drawable.icon_myorder_buy, R.drawable.icon_myorder_property, R.drawable.icon_myorder_delivery, R.drawable.icon_myorder_service, R.drawable.icon_myorder_laundry};
	
	public MyOrderAdapter(Context context){
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return myorder_list.length;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		UserInfoViewHolder holder;
		
		// A null convertView means there is no recycled row to reuse; otherwise the holder was
		// attached by the setTag call at the end of an earlier getView.
		if(convertView == null){
			
			holder = new UserInfoViewHolder();
			
				
			convertView = LayoutInflater.from(mContext).inflate(R.layout.myorder_item_layout, null);
				
			holder.mainTitle = (TextView) convertView.findViewById(R.id.myaccount_item_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			

			
		}
		else{
			holder = (UserInfoViewHolder)convertView.getTag();
		}
		
		holder.mainTitle.setText(myorder_list[position]);
		holder.icon.setImageResource(icon_list[position]);
			
		convertView.setTag(holder);
		return convertView;
	
	}
	
	
	public class UserInfoViewHolder{
		
		public TextView mainTitle;
		public android.widget.ImageView icon;

		
	}

}
