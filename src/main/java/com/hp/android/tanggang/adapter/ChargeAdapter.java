/*
 * Builds a set of fixed-size square cells, one per label, whose text colour and background mark
 * each cell as selected or not. The two data arrays are static, so every instance shares the last
 * arrays set through any of them. setTextDataSource must run before the first getCount, and the
 * state array must be at least as long as the text array.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.tanggang.R;

public class ChargeAdapter extends BaseAdapter{
	private Context mContext;
	private static String[] item_text_list;
	private static boolean[] item_state_list;
	private int width;
	public ChargeAdapter(Context context){
		mContext = context;
		// The cell side is computed once, from the display density at construction.
		width = dip2px(mContext, 60);
		
	}
	public void setTextDataSource(String[] al){
		item_text_list = al.clone();
	}
	public void setStateDataSource(boolean[] al){
		item_state_list = al.clone();
	}
	@Override
	public int getCount() {
		return item_text_list.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public class UserInfoViewHolder{
		public TextView num;
		public RelativeLayout rl;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.charge_item_layout, null);
			viewHolder.num = (TextView) convertView.findViewById(R.id.charge_num);
			viewHolder.rl = (RelativeLayout) convertView.findViewById(R.id.bg);
		}else{
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		viewHolder.num.setText(item_text_list[position]);
		// true picks the red text with the selected background and false picks the gray pair. Both
		// branches set both properties, so a recycled cell never keeps the other look.
		if(item_state_list[position] == true){
			viewHolder.num.setTextColor(mContext.getResources().getColor(R.color.pay_red));
			viewHolder.rl.setBackgroundResource(R.drawable.charge_item_selected_bg);
		}else{
			viewHolder.num.setTextColor(mContext.getResources().getColor(R.color.charge_text_gray));
			viewHolder.rl.setBackgroundResource(R.drawable.charge_item_unselected_bg);
		}
		convertView.setTag(viewHolder);
		// Every cell is width by width pixels, which replaces whatever size the inflated layout
		// would have had.
		convertView.setLayoutParams(new AbsListView.LayoutParams(width, width));
		return convertView;
	}
	/**
	 * Converts density-independent pixels to pixels, rounding to nearest for positive input. For
	 * example, 60 dp at density 1.5 gives 90.5, truncated to 90, and at density 2.0 gives 120.5,
	 * truncated to 120.
	 */
	public int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
