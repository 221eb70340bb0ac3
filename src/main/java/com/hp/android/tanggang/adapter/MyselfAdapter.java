/*
 * Builds the user's own six-entry menu in the same way as the order menu, reusing
 * myorder_item_layout and its title and icon ids. A change to that layout affects both adapters.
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

public class MyselfAdapter extends BaseAdapter {

	
	private Context mContext;
	
	/**
	 * Both arrays are static and shared by every instance. getCount uses this array's length, so
	 * icon_list must match it index for index.
	 */
	private static final String[] myself_list = {"我的消息","我的订单","我的钱包","申请开店","地址管理","二维码"};

	private static final int[] icon_list = {R.drawable.icon_mine_massage, R.drawable.icon_mine_booking, R.drawable.icon_mine_wallet, R.drawable.icon_mine_shop, R.drawable.icon_mine_address, R.drawable.icon_mine_scan};
	
	public MyselfAdapter(Context context){
		this.mContext = context;
	}
	
	@Override
	public int getCount() {
		return myself_list.length;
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
		
		if(convertView == null){
			
			holder = new UserInfoViewHolder();
			
				
			convertView = LayoutInflater.from(mContext).inflate(R.layout.myorder_item_layout, null);
				
			holder.mainTitle = (TextView) convertView.findViewById(R.id.myaccount_item_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			
		}
		else{
			// A recycled row already carries the holder set by setTag at the end of an earlier
			// call.
			holder = (UserInfoViewHolder)convertView.getTag();
		}
		
		holder.mainTitle.setText(myself_list[position]);
		holder.icon.setImageResource(icon_list[position]);
			
		convertView.setTag(holder);
		return convertView;
	
	}
	
	
	public class UserInfoViewHolder{
		
		public TextView mainTitle;
		public android.widget.ImageView icon;

		
	}

}
