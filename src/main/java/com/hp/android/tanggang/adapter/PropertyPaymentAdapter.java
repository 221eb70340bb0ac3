/*
 * Lists estate bills with a description, the amount due, and a checked or unchecked icon. The bill
 * list and a parallel array of selection flags are passed in separately. getView reads both at the
 * same position, and each setter stores its own copy. After a selection changes, the caller must
 * pass the new flags in again for the icon to change.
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
import com.hp.android.tanggang.common.EstateBill;

import java.util.ArrayList;

public class PropertyPaymentAdapter extends BaseAdapter {

	private Context mContext;
	
	private ArrayList<EstateBill> bills = new ArrayList<EstateBill>();
	
	/**
	 * Holds one selection flag per row, indexed like bills. It is null until setStateDataSource
	 * runs, so it must be set, with at least getCount() entries, before rows are drawn.
	 */
	private boolean[] state_list;
	
	public PropertyPaymentAdapter(Context context){
		this.mContext = context;
	}
	
	public void setBillList(ArrayList<EstateBill> bills){
		this.bills = (ArrayList<EstateBill>) bills.clone();
	}
	
	public void setStateDataSource(boolean[] states){
		// Copying the array means that flipping a flag in the caller's array has no effect until
		// it is passed in again.
		this.state_list = states.clone();
	}
	
	@Override
	public int getCount() {
		
		return bills.size();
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
			
			
			
				
			convertView = LayoutInflater.from(mContext).inflate(R.layout.property_pay_item_layout, null);
				
			holder.mainTitle = (TextView) convertView.findViewById(R.id.pay_type);
			holder.detail = (TextView) convertView.findViewById(R.id.pay_num);
			holder.icon = (ImageView) convertView.findViewById(R.id.select_state);
			
			
			
		}
		else{
			holder = (UserInfoViewHolder)convertView.getTag();
		}
			
		EstateBill bill = bills.get(position);
		
		holder.mainTitle.setText(bill.billDesc);
		holder.detail.setText(bill.needPayAmt + "元");
		
		// For example, flags {true, false} with two bills draw check_icon on row 0 and
		// uncheck_icon on row 1.
		if(state_list[position]){
			holder.icon.setImageResource(R.drawable.check_icon);
		}
		else{
			holder.icon.setImageResource(R.drawable.uncheck_icon);
		}
		
		convertView.setTag(holder);
		
		return convertView;
	
	}
	
	
	public class UserInfoViewHolder{
		
		public TextView mainTitle;
		public TextView detail;
		public ImageView icon;
		
	}

}
