/*
 * Binds CarServiceRecord entries to five-column rows, with project, outlet, date, time and state
 * going to tvField1 to tvField5. Rows are built from car_service_record_item once and then
 * recycled with a ViewHolder stored as the view's tag. Each bind repaints the row's background by
 * position parity. Data comes from setDatalist and appears after the caller calls
 * notifyDataSetChanged; a null list gives zero rows and a null getItem.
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

public class CarServiceRecordAdapter extends BaseAdapter {
	
	private ArrayList<CarServiceRecord> dataList;
	private Context context;
	
	public CarServiceRecordAdapter(Context context) {
		this.context = context;
	}
	
	public void setDatalist(ArrayList<CarServiceRecord> dataList) {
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
		// Inflation and view lookup happen only when no recycled view is offered; otherwise the
		// holder is taken back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.car_service_record_item, null);
			holder = new ViewHolder();
			holder.llInfoBackground	= convertView.findViewById(R.id.llInfoBackground);
			holder.tvField1 		= (TextView)convertView.findViewById(R.id.tvField1);
			holder.tvField2			= (TextView)convertView.findViewById(R.id.tvField2);
			holder.tvField3			= (TextView)convertView.findViewById(R.id.tvField3);	// 日期
			holder.tvField4			= (TextView)convertView.findViewById(R.id.tvField4);	// 时间
			holder.tvField5			= (TextView)convertView.findViewById(R.id.tvField5);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Parity decides the colour: position 3 gives 3%2 = 1 and the odd colour. The colour is
		// set on every bind because a recycled view keeps whatever colour it last had.
		if(position%2 == 0) {
			holder.llInfoBackground.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_even));
		} else {
			holder.llInfoBackground.setBackgroundColor(context.getResources().getColor(R.color.car_insurance_item_bg_odd));
		}
		
		// All five fields are written on each bind, null ones included, so no text from the view's
		// earlier row remains.
		CarServiceRecord item 	= dataList.get(position);
		holder.tvField1.setText(item.getProject());
		holder.tvField2.setText(item.getOutlet());
		holder.tvField3.setText(item.getDate());
		holder.tvField4.setText(item.getTime());
		holder.tvField5.setText(item.getState());
		return convertView;
	}

	private class ViewHolder {
		private View llInfoBackground;
		private TextView tvField1;
		private TextView tvField2;
		private TextView tvField3;
		private TextView tvField4;
		private TextView tvField5;
	}
	
}
