/*
 * Feeds CarServiceCartItem rows into a list for CarServiceShoppingCartActivity. It paints
 * alternate rows in two background colours and gives each row that has a project a remove label.
 * Tapping that label reads the row position from the label's tag and calls removeCartItemAt on the
 * owning activity, which changes the shared list and refreshes this adapter.
 */
package com.hp.android.tanggang.car;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hp.android.tanggang.R;

import java.util.ArrayList;

public class CarServiceCartItemAdapter extends BaseAdapter {
	
	private ArrayList<CarServiceCartItem> dataList;
	private CarServiceShoppingCartActivity context;
	
	public CarServiceCartItemAdapter(CarServiceShoppingCartActivity context) {
		this.context = context;
	}
	
	public void setDatalist(ArrayList<CarServiceCartItem> dataList) {
		this.dataList = dataList;
	}
	
	@Override
	public int getCount() {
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.car_service_cart_item, null);
			holder = new ViewHolder();
			holder.llInfoBackground	= convertView.findViewById(R.id.llInfoBackground);
			holder.tvField1 		= (TextView)convertView.findViewById(R.id.tvField1);
			holder.tvField2			= (TextView)convertView.findViewById(R.id.tvField2);
			holder.tvField3			= (TextView)convertView.findViewById(R.id.tvField3);
			// The listener is attached once per inflated view and kept when the view is recycled.
			// It must therefore read the current position from the tag rather than use the getView
			// argument it was created with.
			holder.tvField3.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Empty label text marks a row with no project, so taps on such a row remove
					// nothing.
					if(!TextUtils.isEmpty(holder.tvField3.getText())) {
						int position = (Integer) holder.tvField3.getTag();
						context.removeCartItemAt(position);
					}
				}
			});
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Even positions take the even colour and odd ones the odd colour; position 3 gives 3%2 =
		// 1 and the odd colour.
		if(position%2 == 0) {
			holder.llInfoBackground.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_even));
		} else {
			holder.llInfoBackground.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_odd));
		}
		
		CarServiceCartItem item 	= dataList.get(position);
		holder.tvField1.setText(item.getProject());
		holder.tvField2.setText(item.getSpecific());
		if(!TextUtils.isEmpty(item.getProject())) {
			holder.tvField3.setText("移出");
		} else {
			holder.tvField3.setText("");
		}
		
		// The tag is refreshed on every bind so a recycled view reports its new row. For example,
		// a view first bound at 0 and later at 2 removes item 2.
		holder.tvField3.setTag(position);
		
		return convertView;
	}

	private class ViewHolder {
		private View llInfoBackground;
		private TextView tvField1;
		private TextView tvField2;
		private TextView tvField3;
	}
	
}
