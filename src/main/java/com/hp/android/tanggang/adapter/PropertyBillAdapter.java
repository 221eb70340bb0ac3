/*
 * Lists the goods of a bill, one row per OrderGoodsBeanList, showing the goods description and
 * total price with a yuan suffix. Data comes in through setGoodsList, which stores a copy. Until
 * then the list is empty and no rows are shown. Rows use property_pay_item_layout, the same layout
 * as PropertyPaymentAdapter, but bind only its two text views.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.OrderGoodsBeanList;

import java.util.ArrayList;

public class PropertyBillAdapter extends BaseAdapter {

	private Context mContext;
	
	private ArrayList<OrderGoodsBeanList> goodsList = new ArrayList<OrderGoodsBeanList>();
	
	public PropertyBillAdapter(Context context){
		this.mContext = context;
	}
	
	public void setGoodsList(ArrayList<OrderGoodsBeanList> goodsList){
		// Storing a copy means later additions or removals in the caller's list are not seen until
		// this setter is called again.
		this.goodsList = (ArrayList<OrderGoodsBeanList>) goodsList.clone();
	}
	
	@Override
	public int getCount() {
		
		return goodsList.size();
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
			
			
			
		}
		else{
			holder = (UserInfoViewHolder)convertView.getTag();
		}
			
		OrderGoodsBeanList goods = goodsList.get(position);
		
		holder.mainTitle.setText(goods.orderGoods.goodsDesc);
		// String concatenation turns the price into text, so a totalPrice of 12.5 is shown as
		// "12.5元".
		holder.detail.setText(goods.orderGoods.totalPrice + "元");
		
		convertView.setTag(holder);
		
		return convertView;
	
	}
	
	
	public class UserInfoViewHolder{
		
		public TextView mainTitle;
		public TextView detail;
		
	}

}
