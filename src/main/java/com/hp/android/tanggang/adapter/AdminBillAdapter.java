/*
 * Binds an admin's order list to rows. Each row shows the address, order time, phone, an optional
 * delivery time and buyer message, and a status label chosen by the first character of
 * orderStatus. Depending on that status, the row exposes action buttons whose clicks all post
 * message 2000 to the Handler, with the row position in arg1 and an action code in arg2. The
 * screen loads data through setOrders and resolves a position back to an order itself.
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
import com.hp.android.tanggang.common.Order;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;

public class AdminBillAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Order> orders;
	private Handler handler;
	private int state_text_resource[] = new int[] { R.string.wait_pay_text,
			R.string.wait_deliver_text, R.string.wait_confirm_text,
			R.string.completed_text, R.string.refunding_text,
			R.string.refunding_money_text, R.string.refunding_failed_text,
			R.string.refunding_money_success_text, R.string.canceld_text, };

	public AdminBillAdapter(Context mContext, Handler handler) {
		orders = new ArrayList<Order>();
		this.mContext = mContext;
		this.handler = handler;
	}

	/**
	 * Stores a shallow copy, so later changes to the caller's list do not change the row count
	 * until setOrders runs again. Positions sent to the handler index this copy, which matches the
	 * caller's list as it was at the time of the call.
	 */
	public void setOrders(ArrayList<Order> orders) {
		this.orders = (ArrayList<Order>) orders.clone();
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	/**
	 * Returns null, so callers map a position to an order through their own list rather than
	 * through the adapter.
	 */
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
					R.layout.admin_bill_item_layout, null);
			viewHolder.address = (TextView) convertView
					.findViewById(R.id.address);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.phone = (TextView) convertView.findViewById(R.id.phone);
			viewHolder.money = (TextView) convertView.findViewById(R.id.money);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			viewHolder.deliveryTime = (TextView) convertView
					.findViewById(R.id.deliveryTime);
			viewHolder.leaveMsg = (TextView) convertView
					.findViewById(R.id.leaveMsg);
			viewHolder.confirm_field = (RelativeLayout) convertView
					.findViewById(R.id.confirm_field);
			viewHolder.bill_confirm_btn = (RelativeLayout) convertView
					.findViewById(R.id.bill_confirm_btn);
			viewHolder.bill_refuse_btn = (RelativeLayout) convertView
					.findViewById(R.id.bill_refuse_btn);
			viewHolder.bill_refuse_btn1 = (RelativeLayout) convertView
					.findViewById(R.id.bill_refuse_btn1);
			viewHolder.refund_field = (RelativeLayout) convertView
					.findViewById(R.id.refund_field);
			viewHolder.refund_confirm_btn = (RelativeLayout) convertView
					.findViewById(R.id.refund_confirm_btn);
			viewHolder.confirm_field = (RelativeLayout) convertView
					.findViewById(R.id.confirm_field);
			viewHolder.refund_refuse_btn = (RelativeLayout) convertView
					.findViewById(R.id.refund_refuse_btn);
		} else {
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		Order order = orders.get(position);
		viewHolder.address.setText(order.addrDesc);
		viewHolder.date.setText(order.orderTime);
		viewHolder.phone.setText(order.phoneNo);
		// Empty optional fields are hidden so the row collapses. The text is also cleared so a
		// recycled row shows nothing from its previous order.
		if (StringUtils.isEmpty(order.deliveryTime)) {
			viewHolder.deliveryTime.setText("");
			viewHolder.deliveryTime.setVisibility(View.GONE);
		} else {
			viewHolder.deliveryTime.setText("配送时间:" + order.deliveryTime);
			viewHolder.deliveryTime.setVisibility(View.VISIBLE);
		}

		if (StringUtils.isEmpty(order.leaveMsg)) {
			viewHolder.leaveMsg.setText("");
			viewHolder.leaveMsg.setVisibility(View.GONE);
		} else {
			viewHolder.leaveMsg.setText("买家留言:" + order.leaveMsg);
			viewHolder.leaveMsg.setVisibility(View.VISIBLE);
		}
		// All action areas are hidden first because rows are recycled. Each status case then shows
		// only its own buttons.
		viewHolder.bill_refuse_btn1.setVisibility(View.GONE);
		viewHolder.confirm_field.setVisibility(View.GONE);
		viewHolder.refund_field.setVisibility(View.GONE);
		// orderStatus must be non-empty, since only its first character picks the branch.
		switch (order.orderStatus.charAt(0)) {
		case 'A':
			viewHolder.state.setText(state_text_resource[0]);
			// Status A (the wait_pay_text label) shows a single refuse button that sends action
			// code 2.
			viewHolder.bill_refuse_btn1.setVisibility(View.VISIBLE);
			// The tag carries the position because the same view and its listener may be rebound
			// to another row. The click reads the tag at tap time.
			viewHolder.bill_refuse_btn1.setTag(position);
			viewHolder.bill_refuse_btn1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = position;
					msg.arg2 = 2;
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'B':
			viewHolder.state.setText(state_text_resource[1]);
			// Status B shows confirm (code 1) and refuse (code 5) together inside confirm_field.
			viewHolder.confirm_field.setVisibility(View.VISIBLE);
			viewHolder.bill_confirm_btn.setTag(position);
			viewHolder.bill_confirm_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = position;
					msg.arg2 = 1;
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			viewHolder.bill_refuse_btn.setTag(position);
			viewHolder.bill_refuse_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = position;
					msg.arg2 = 5;
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'C':
			viewHolder.state.setText(state_text_resource[2]);
			break;
		case 'D':
			viewHolder.state.setText(state_text_resource[3]);
			break;
		case 'E':
			viewHolder.state.setText(state_text_resource[4]);
			// Status E shows the refund pair: confirm sends code 3 and refuse sends code 4.
			viewHolder.refund_field.setVisibility(View.VISIBLE);
			viewHolder.refund_confirm_btn.setTag(position);
			viewHolder.refund_confirm_btn
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							Message msg = handler.obtainMessage();
							msg.arg1 = position;
							msg.arg2 = 3;
							msg.what = 2000;
							handler.sendMessage(msg);
						}
					});
			viewHolder.refund_refuse_btn.setTag(position);
			viewHolder.refund_refuse_btn
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int position = (Integer) v.getTag();
							Message msg = handler.obtainMessage();
							msg.arg1 = position;
							msg.arg2 = 4;
							msg.what = 2000;
							handler.sendMessage(msg);
						}
					});
			break;
		case 'F':
			viewHolder.state.setText(state_text_resource[5]);
			break;
		case 'G':
			viewHolder.state.setText(state_text_resource[6]);
			break;
		case 'H':
			viewHolder.state.setText(state_text_resource[7]);
			break;
		case 'I':
			viewHolder.state.setText(state_text_resource[8]);
			break;
		case 'J':
			// J and N have no entry in state_text_resource, so their labels are literal strings.
			viewHolder.state.setText("已删除");
			break;
		case 'N':
			viewHolder.state.setText("待兑换");
			break;
		}
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Caches the row's child views, attached as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	public class UserInfoViewHolder {
		public TextView address;
		public TextView date;
		public TextView phone;
		public TextView state;
		public TextView leaveMsg;
		public TextView deliveryTime;
		public TextView money;
		public RelativeLayout confirm_field;
		public RelativeLayout bill_confirm_btn;
		public RelativeLayout bill_refuse_btn;
		public RelativeLayout bill_refuse_btn1;
		public RelativeLayout refund_field;
		public RelativeLayout refund_confirm_btn;
		public RelativeLayout refund_refuse_btn;
	}
}
