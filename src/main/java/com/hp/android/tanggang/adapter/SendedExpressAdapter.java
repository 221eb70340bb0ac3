/*
 * Shows sent express shipments as list rows built from three parallel lists: work orders, express
 * records and payment orders. All three are read at the same position, and the work order list
 * alone sets the row count. Each row shows the recipient name, work order time and amount, plus a
 * status text chosen by the first character of expStatus. That same character decides which
 * cancel, pay or delete buttons appear. Every button tap posts message what 2002 to the
 * constructor's handler, with the row index in arg1 and the action in arg2: 1 cancel, 2 pay, 3
 * delete.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.hp.android.tanggang.common.OutExpress;
import com.hp.android.tanggang.common.WorkOrder;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class SendedExpressAdapter extends BaseAdapter {

	/**
	 * Drives getCount; expressList and orders are indexed by the same positions.
	 */
	private ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>();
	private ArrayList<OutExpress> expressList = new ArrayList<OutExpress>();
	private ArrayList<Order> orders = new ArrayList<Order>();

	private Context mContext;
	private Handler handler;
	/**
	 * Indexed by expStatus letter, A to F mapping to 0 to 5: awaiting pickup, awaiting payment,
	 * awaiting dispatch, dispatched, deleted, cancelled.
	 */
	private String[] state_list = new String[]{"待收件","待付款","待发件","已发件","已删除","已取消"};

	public SendedExpressAdapter(Context context, Handler handler) {
		super();
		mContext = context;
		this.handler =handler;
	}
	
	public void setWorkOrders(ArrayList<WorkOrder> list){
		// Each setter makes a shallow copy on its own, so callers must set all three lists in
		// matching order before the rows are redrawn.
		workOrders = (ArrayList<WorkOrder>) list.clone();
	}
	
	public void setExpress(ArrayList<OutExpress> list){
		expressList = (ArrayList<OutExpress>) list.clone();
	}
	
	public void setOrders(ArrayList<Order> list){
		orders = (ArrayList<Order>) list.clone();
	}

	public int getCount() {
		return workOrders.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder tHolder;
		// A new row inflates the layout and caches its views in a holder, which is attached as the
		// tag at the end of getView.
		if (convertView == null) {
			tHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.outexpress_item_layout, null);
			tHolder.title  = (TextView) convertView.findViewById(R.id.detail);
			tHolder.date  = (TextView) convertView.findViewById(R.id.date);
			tHolder.money  = (TextView) convertView.findViewById(R.id.money);
			tHolder.state  = (TextView) convertView.findViewById(R.id.state);
			tHolder.pay_field  =  (RelativeLayout) convertView.findViewById(R.id.pay_field);
			tHolder.pay_btn  =  (RelativeLayout) convertView.findViewById(R.id.pay_btn);
			// Keeps the pay button's original background. A row recycled after showing the grey
			// disabled state can then restore it in case B.
			tHolder.pay_bg = tHolder.pay_btn.getBackground();
			tHolder.cancel_btn1  =  (RelativeLayout) convertView.findViewById(R.id.cancel_btn1);
			tHolder.cancel_btn  =  (RelativeLayout) convertView.findViewById(R.id.cancel_btn);
			tHolder.delete_btn  =  (RelativeLayout) convertView.findViewById(R.id.delete_btn);
		} else {
			tHolder = (UserInfoViewHolder) convertView.getTag();
		}
		
		WorkOrder wo = workOrders.get(position);
		// The same position is used in all three lists; a shorter expressList or orders list
		// throws IndexOutOfBoundsException.
		OutExpress express = expressList.get(position);
		Order order = orders.get(position);
		tHolder.title.setText("收件人:"+express.RName);
		tHolder.date.setText(wo.workOrderTime);

		// For example, actAmt "25" shows as the fullwidth yuan sign followed by 25; a null or
		// empty amount shows nothing.
		if(!StringUtils.isEmpty(order.actAmt)){
			tHolder.money.setText("\uffe5" + order.actAmt);
		} else {
			tHolder.money.setText("");
		}
		// Recycled rows may keep visibility from another status, so all action areas are hidden
		// first; cases A, B, D and F show their own.
		tHolder.cancel_btn.setVisibility(View.GONE);
		tHolder.pay_field.setVisibility(View.GONE);
		tHolder.delete_btn.setVisibility(View.GONE);
		
		// An empty expStatus throws StringIndexOutOfBoundsException. A letter outside A to F sets
		// no state text and shows no buttons.
		switch (express.expStatus.charAt(0)) {
			case 'A':
				tHolder.state.setText(state_list[0]);
				tHolder.cancel_btn.setVisibility(View.VISIBLE);
				
				tHolder.cancel_btn.setTag(position);
				tHolder.cancel_btn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						Message msg = handler.obtainMessage();
						msg.arg1 = index;
						// arg2 1 asks the handler to cancel the shipment at this index.
						msg.arg2 = 1;
						msg.what = 2002;
						handler.sendMessage(msg);
					}
				});
				break;
			case 'B':
				tHolder.state.setText(state_list[1]);
				tHolder.pay_field.setVisibility(View.VISIBLE);
				
				// The pay tap is wired only when an amount exists and the order's orderStatus is
				// exactly "A". Otherwise the button gets the grey background and no listener.
				if(!StringUtils.isEmpty(order.actAmt) && StringUtils.equals("A", order.orderStatus)){
					tHolder.pay_btn.setBackgroundDrawable(tHolder.pay_bg);
					tHolder.pay_btn.setTag(position);
					tHolder.pay_btn.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							int index = (Integer)v.getTag();
							Message msg = handler.obtainMessage();
							msg.arg1 = index;
							// arg2 2 asks the handler to pay for the order at this index.
							msg.arg2 = 2;
							msg.what = 2002;
							handler.sendMessage(msg);
						}
					});
					
				}else {
					tHolder.pay_btn.setBackgroundResource(R.color.cancel_btn_gray);
					// Clearing the listener stops a recycled row from keeping a pay listener set
					// during an earlier payable binding.
					tHolder.pay_btn.setOnClickListener(null);
				}
				// While awaiting payment, cancelling goes through cancel_btn1, which sends the
				// same arg2 1 as case A's cancel_btn.
				tHolder.cancel_btn1.setTag(position);
				tHolder.cancel_btn1.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						Message msg = handler.obtainMessage();
						msg.arg1 = index;
						msg.arg2 = 1;
						msg.what = 2002;
						handler.sendMessage(msg);
					}
				});
				break;
				
			case 'C':
				// Awaiting dispatch shows only the text; no action is offered.
				tHolder.state.setText(state_list[2]);
				break;
				
			case 'D':
				tHolder.state.setText(state_list[3]);
				tHolder.delete_btn.setVisibility(View.VISIBLE);
				tHolder.delete_btn.setTag(position);
				tHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						Message msg = handler.obtainMessage();
						msg.arg1 = index;
						// arg2 3 asks the handler to delete the shipment; case F sends the same
						// value.
						msg.arg2 = 3;
						msg.what = 2002;
						handler.sendMessage(msg);
					}
				});
				break;
				
			case 'E':
				tHolder.state.setText(state_list[4]);
				break;
				
			case 'F':
				tHolder.state.setText(state_list[5]);
				tHolder.delete_btn.setVisibility(View.VISIBLE);
				tHolder.delete_btn.setTag(position);
				tHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						Message msg = handler.obtainMessage();
						msg.arg1 = index;
						msg.arg2 = 3;
						msg.what = 2002;
						handler.sendMessage(msg);
					}
				});
				break;
		}
		convertView.setTag(tHolder);

		return convertView;
	}

	/**
	 * Holds a row's child views and the saved pay background, set up once per inflated row.
	 */
	public class UserInfoViewHolder {
		public TextView title;
		public TextView date;
		public TextView money;
		public TextView state;
		public RelativeLayout pay_field;
		public RelativeLayout pay_btn, cancel_btn1, cancel_btn, delete_btn;
		public Drawable pay_bg;
	}
}
