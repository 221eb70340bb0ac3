/*
 * Renders order rows. getView pairs each Order with the Merchant at the same index, shows the
 * date, amount and a status label, and turns the first character of orderStatus into a set of
 * visible action buttons. Each button posts a message to the constructor's Handler with what 2000,
 * arg1 the row position and arg2 an action code, so the handler decides what pay, cancel, confirm,
 * refund, review or delete means. setOrders drives the row count and must be called before the
 * list draws; missing merchants only give a blank title.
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
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class BillAdapter extends BaseAdapter{
	private Context mContext;
	private Handler handler;
	private ArrayList<Order> orders = new ArrayList<>();
	private ArrayList<Merchant> merchants = new ArrayList<>();
	/**
	 * Indexed by status letter, 'A' to 'I' as 0 to 8; 'J' and 'N' use inline text instead.
	 */
	private int[] state_text_resource = {R.string.wait_pay_text, R.string.wait_deliver_text, 
			R.string.wait_confirm_text, R.string.completed_text, R.string.refunding_text, 
			R.string.refunding_money_text, R.string.refunding_failed_text, R.string.refunding_money_success_text, R.string.canceld_text};
	public BillAdapter(Context context, Handler handler){
		mContext = context;
		this.handler = handler;
	}
	public void setOrders(ArrayList<Order> orders){
		// Only the list is copied, so later changes to the caller's list do not change the row
		// count until setOrders is called again.
		this.orders = (ArrayList<Order>) orders.clone();
	}
	public void setMerchants(ArrayList<Merchant> merchants){
		this.merchants = (ArrayList<Merchant>) merchants.clone();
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
	/**
	 * Kept in the row's tag. refundBtn is used by status 'B' and refund_btn by status 'C'; each
	 * has its own view id.
	 */
	public class UserInfoViewHolder{
		public TextView title;
		public TextView date;
		public TextView money;
		public TextView state;
		public RelativeLayout pay_btn;
		public RelativeLayout judge_btn;
		public RelativeLayout del_btn;
		public RelativeLayout judge_field;
		public RelativeLayout delete_btn;
		public RelativeLayout confirm_field;
		public RelativeLayout confirm_btn;
		public RelativeLayout refund_btn;
		public RelativeLayout refundBtn;
		public RelativeLayout pay_field;
		public RelativeLayout cancel_btn;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.takeaway_bill_item_layout, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.detail);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.money = (TextView) convertView.findViewById(R.id.money);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			viewHolder.pay_btn = (RelativeLayout) convertView.findViewById(R.id.pay_btn);
			viewHolder.judge_field = (RelativeLayout) convertView.findViewById(R.id.judge_field);
			viewHolder.judge_btn = (RelativeLayout) convertView.findViewById(R.id.judge_btn);
			viewHolder.del_btn = (RelativeLayout) convertView.findViewById(R.id.del_btn);
			viewHolder.delete_btn = (RelativeLayout) convertView.findViewById(R.id.delete_btn);
			viewHolder.confirm_field = (RelativeLayout) convertView.findViewById(R.id.confirm_field);
			viewHolder.confirm_btn = (RelativeLayout) convertView.findViewById(R.id.confirm_btn);
			viewHolder.refund_btn = (RelativeLayout) convertView.findViewById(R.id.refund_btn);
			viewHolder.pay_field = (RelativeLayout) convertView.findViewById(R.id.pay_field);
			viewHolder.cancel_btn = (RelativeLayout) convertView.findViewById(R.id.cancel_btn);
			viewHolder.refundBtn = (RelativeLayout) convertView.findViewById(R.id.refundBtn);
		}else{
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		// Every optional field is hidden and the cancel button restored before the switch, because
		// a recycled row may carry the visibility or greyed cancel state of another order.
		viewHolder.pay_field.setVisibility(View.GONE);
		viewHolder.confirm_field.setVisibility(View.GONE);
		viewHolder.judge_field.setVisibility(View.GONE);
		viewHolder.delete_btn.setVisibility(View.GONE);
		viewHolder.refundBtn.setVisibility(View.GONE);
		viewHolder.cancel_btn.setBackgroundResource(R.color.title_blue);
		viewHolder.cancel_btn.setClickable(true);
		Order order = orders.get(position);
		// merchants may be shorter than orders or hold nulls; both cases give an empty title
		// instead of an exception.
		if(position < merchants.size()){
			Merchant merchant = merchants.get(position);
			if(merchant!=null){
				viewHolder.title.setText(merchant.merchantName);
			}else{
				viewHolder.title.setText("");
			}
		} else {
			viewHolder.title.setText("");
		}
		
		viewHolder.date.setText(order.orderTime);
		// The amount is shown as stored, prefixed by the currency sign, with no formatting.
		viewHolder.money.setText("￥"+order.actAmt);
		// orderStatus must be non-empty. Letters with no case leave the previous state text of a
		// recycled row.
		char state = order.orderStatus.charAt(0);
		switch(state){
		case 'A':
			viewHolder.state.setText(state_text_resource[0]);
			viewHolder.pay_field.setVisibility(View.VISIBLE);
			// The position goes in the tag so the listener reads the row the button is bound to
			// now.
			viewHolder.pay_btn.setTag(position);
			viewHolder.pay_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 1;//支付
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			viewHolder.cancel_btn.setTag(position);
			viewHolder.cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 2;//取消
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'B':
			viewHolder.state.setText(state_text_resource[1]);
			// Status 'B' offers only the standalone refund button, with code 7, distinct from code
			// 4 sent by the refund button of status 'C'.
			viewHolder.refundBtn.setVisibility(View.VISIBLE);
			viewHolder.refundBtn.setTag(position);
			viewHolder.refundBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 7;//退款
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'C':
			viewHolder.state.setText(state_text_resource[2]);
			// Status 'C' shows the confirm area, with confirm sending code 3 and refund sending
			// code 4.
			viewHolder.confirm_field.setVisibility(View.VISIBLE);
			viewHolder.confirm_btn.setTag(position);
			viewHolder.confirm_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 3;//确认
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			viewHolder.refund_btn.setTag(position);
			viewHolder.refund_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 4;//退款
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'D':
			// Orders of type "B" or "H" get a fixed label here instead of the completed text; both
			// types still get the review and delete buttons below.
			if(StringUtils.equals(order.orderType, "B") || StringUtils.equals(order.orderType, "H")){
				viewHolder.state.setText("已缴费");
			} else {
				viewHolder.state.setText(state_text_resource[3]);
			}
			
			viewHolder.judge_field.setVisibility(View.VISIBLE);
			// Only an order whose judged flag is exactly "N" gets an active review button with
			// code 5. Any other value, including null, greys the button and removes its listener
			// so a listener left from a recycled row cannot fire.
			if(StringUtils.equals("N", order.judged)){
				viewHolder.judge_btn.setTag(position);
				viewHolder.judge_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int index = (int) v.getTag();
						Message msg = handler.obtainMessage();
						msg.arg1 = index;
						msg.arg2 = 5;//评价
						msg.what = 2000;
						handler.sendMessage(msg);
					}
				});
			}else{
				viewHolder.judge_btn.setBackgroundResource(R.color.cancel_btn_gray);
				viewHolder.judge_btn.setOnClickListener(null);
			}
			
			// del_btn belongs to status 'D' and sends the same delete code 6 as delete_btn does in
			// statuses 'G' to 'I'.
			viewHolder.del_btn.setTag(position);
			viewHolder.del_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 6;//删除
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'E':
			viewHolder.state.setText(state_text_resource[4]);
			break;
		case 'F':
			viewHolder.state.setText(state_text_resource[5]);
			break;
		case 'G':
			viewHolder.state.setText(state_text_resource[6]);
			// Statuses 'G', 'H' and 'I' differ only in their label; each shows delete_btn with
			// code 6.
			viewHolder.delete_btn.setVisibility(View.VISIBLE);
			viewHolder.delete_btn.setTag(position);
			viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 6;//删除
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'H':
			viewHolder.state.setText(state_text_resource[7]);
			viewHolder.delete_btn.setVisibility(View.VISIBLE);
			viewHolder.delete_btn.setTag(position);
			viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 6;//删除
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
			
		case 'I':
			viewHolder.state.setText(state_text_resource[8]);
			viewHolder.delete_btn.setVisibility(View.VISIBLE);
			viewHolder.delete_btn.setTag(position);
			viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 6;//删除
					msg.what = 2000;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'J':
			viewHolder.state.setText("已删除");
			break;
		case 'N':
			viewHolder.state.setText("待兑换");
			break;
				default:break;
		}
		
		//H类订单不能取消
		if(StringUtils.equals("H", order.orderType)){
			viewHolder.cancel_btn.setBackgroundResource(R.color.cancel_btn_gray);
			viewHolder.cancel_btn.setClickable(false);
		}
		convertView.setTag(viewHolder);
		return convertView;
	}
}
