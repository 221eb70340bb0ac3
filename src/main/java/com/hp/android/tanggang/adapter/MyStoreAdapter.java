/*
 * Shows one row per Merchant with its name plus a type label and a status label, each mapped from
 * a single-letter code. Data arrives through setStores, and getCount and getView read only the
 * adapter's own copy. Adding or removing items in the caller's list has no effect here until
 * setStores is called again. Row views are reused through a holder cached in each view's tag.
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

public class MyStoreAdapter extends BaseAdapter {

	private Context mContext;
	
	
	
	/**
	 * Starts as an empty list, so getCount returns 0 before setStores is first called.
	 */
	private ArrayList<Merchant> merchants;
	
	public MyStoreAdapter(Context context){
		this.mContext = context;
		merchants = new ArrayList<Merchant>();
	}
	
	public void setStores(ArrayList<Merchant> merchants){
		// The clone is shallow: the list structure is copied, but the Merchant objects are shared.
		// Edits to a merchant's fields therefore still show the next time getView runs.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		UserInfoViewHolder holder;
		
		if(convertView == null){
			
			holder = new UserInfoViewHolder();
			
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mystore_item_layout, null);
				
			holder.mainTitle = (TextView) convertView.findViewById(R.id.item_title);
			holder.type = (TextView) convertView.findViewById(R.id.detail);
			holder.status = (TextView) convertView.findViewById(R.id.status);
			
			
		}
		else{
			holder = (UserInfoViewHolder)convertView.getTag();
		}
		
		// The position is bounded by getCount, which reads the same copied list.
		Merchant merchant = merchants.get(position);
		
		holder.mainTitle.setText(merchant.merchantName);
		// Only type codes A, B and C get a label. Any other code clears this view's text.
		if (StringUtils.equals("A", merchant.merchantType)) {
			holder.type.setText("快餐");
		} else if (StringUtils.equals("B", merchant.merchantType)) {
			holder.type.setText("开锁");
		} else if (StringUtils.equals("C", merchant.merchantType)) {
			holder.type.setText("零售");
		} else {
			holder.type.setText("");
		}
		
		// Status codes A, B and C map to the three review stages. Other codes clear the text.
		if (StringUtils.equals("A", merchant.merStatus)) {
			holder.status.setText("待审核");
		} else if (StringUtils.equals("B", merchant.merStatus)) {
			holder.status.setText("审核中");
		} else if (StringUtils.equals("C", merchant.merStatus)) {
			holder.status.setText("审核通过");
		} else {
			holder.status.setText("");
		}
			
		convertView.setTag(holder);
		return convertView;
	
	}
	
	
	public class UserInfoViewHolder{
		
		public TextView mainTitle;
		public TextView type;
		public TextView status;
		
	}

}
