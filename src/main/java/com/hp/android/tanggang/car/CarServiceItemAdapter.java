/*
 * Binds CarServiceItemInfo entries to rows showing a service's name, hours and price. Recycled row
 * views are reused through a ViewHolder kept in the view's tag, and rows alternate between two
 * background colours by position. The caller supplies the list with setDatalist and must then call
 * notifyDataSetChanged. With no list set, the adapter reports zero rows.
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

public class CarServiceItemAdapter extends BaseAdapter {
	
	private ArrayList<CarServiceItemInfo> dataList;
	private Context context;
	
	public CarServiceItemAdapter(Context context) {
		this.context = context;
	}
	
	public void setDatalist(ArrayList<CarServiceItemInfo> dataList) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflates the row and looks up its child views only for a new row; a recycled row gets
		// its cached holder back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.car_service_item, null);
			holder = new ViewHolder();
			holder.llInfoBackground	= convertView.findViewById(R.id.llInfoBackground);
			holder.tvField1 		= (TextView)convertView.findViewById(R.id.tvField1);
			holder.tvField2			= (TextView)convertView.findViewById(R.id.tvField2);
			holder.tvField3			= (TextView)convertView.findViewById(R.id.tvField3);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Each bind sets the colour, because a recycled view would otherwise keep the colour of
		// the row it showed before. Position 0 gets the even colour and position 1 the odd one.
		if(position%2 == 0) {
			holder.llInfoBackground.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_even));
		} else {
			holder.llInfoBackground.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_odd));
		}
		
		// Every field is rewritten on each bind, so no text from a recycled row's previous item
		// stays visible.
		CarServiceItemInfo item 	= dataList.get(position);
		holder.tvField1.setText(item.getName());
		holder.tvField2.setText(item.getHours());
		holder.tvField3.setText(item.getPrice());
		return convertView;
	}

	private class ViewHolder {
		private View llInfoBackground;
		private TextView tvField1;
		private TextView tvField2;
		private TextView tvField3;
	}
	
}
