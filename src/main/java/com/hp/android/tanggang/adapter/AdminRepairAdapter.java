/*
 * Lists repair work orders for an admin. Each row shows the order's address with a fixed service
 * caption, its time, and a status label taken from the first letter of workOrderStatus. Only
 * status B (已分配) reveals the complete and cancel buttons, and their clicks post message 2002 to
 * the Handler with the row position in arg1 and the action in arg2. setOrders stores a shallow
 * copy, and getItem returns null, so the screen resolves positions itself.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.WorkOrder;

import java.util.ArrayList;

public class AdminRepairAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<WorkOrder> orders;
	private Handler handler;
	/**
	 * Labels are indexed by status letter minus 'A', from A (新生成) at 0 through F (已支付) at 5.
	 */
	private String state_list[] = new String[] { "新生成", "已分配", "已处理", "已撤销",
			"已删除", "已支付" };

	public AdminRepairAdapter(Context mContext, Handler handler) {
		orders = new ArrayList<WorkOrder>();
		this.mContext = mContext;
		this.handler = handler;
	}

	public void setOrders(ArrayList<WorkOrder> orders) {
		this.orders = (ArrayList<WorkOrder>) orders.clone();
	}

	@Override
	public int getCount() {
		return orders.size();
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
					R.layout.admin_repair_item_layout, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.detail);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			viewHolder.fix_field = (RelativeLayout) convertView
					.findViewById(R.id.fix_field);
			viewHolder.complete_btn = (RelativeLayout) convertView
					.findViewById(R.id.complete_btn);
			viewHolder.cancel_btn = (RelativeLayout) convertView
					.findViewById(R.id.cancel_btn);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
		} else {
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		// Hidden on every bind because rows are recycled. Only case B makes it visible again.
		viewHolder.fix_field.setVisibility(View.GONE);
		WorkOrder order = orders.get(position);
		viewHolder.title.setText(order.addrDesc+"业主选择水电维修服务");
		viewHolder.time.setText(order.workOrderTime);
		// workOrderStatus must be non-empty. Letters outside A to F leave the label from the
		// view's previous bind.
		switch (order.workOrderStatus.charAt(0)) {
		case 'A':
			viewHolder.state.setText(state_list[0]);
			break;
		case 'B':
			viewHolder.state.setText(state_list[1]);
			viewHolder.fix_field.setVisibility(View.VISIBLE);
			// The position rides in the tag so the listener, which reads it at tap time, reports
			// the row this view now shows.
			viewHolder.complete_btn.setTag(position);
			viewHolder.complete_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = position;
					// Action code 1 means complete. The cancel button below sends 2 under the same
					// what value.
					msg.arg2 = 1;
					msg.what = 2002;
					handler.sendMessage(msg);
				}
			});
			viewHolder.cancel_btn.setTag(position);
			viewHolder.cancel_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = position;
					msg.arg2 = 2;
					msg.what = 2002;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'C':
			viewHolder.state.setText(state_list[2]);
			break;
		case 'D':
			viewHolder.state.setText(state_list[3]);
			break;
		case 'E':
			viewHolder.state.setText(state_list[4]);
			break;
		case 'F':
			viewHolder.state.setText(state_list[5]);
			break;
		}
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Child views are cached in the row tag so recycled rows skip findViewById.
	 */
	public class UserInfoViewHolder {
		public TextView title;
		public TextView time;
		public TextView state;
		public RelativeLayout fix_field;
		public RelativeLayout complete_btn;
		public RelativeLayout cancel_btn;
	}
}
