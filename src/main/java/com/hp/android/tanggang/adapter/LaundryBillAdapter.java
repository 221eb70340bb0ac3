/*
 * Renders laundry orders, one row per order, and turns taps on a row's action buttons into Handler
 * messages. The owner fills the adapter through setOrders and, optionally, setMerchants, whose
 * entries line up with orders by index; getView reads both lists for the row's position. The first
 * letter of each order's status picks the status label, the hint text and which action buttons are
 * shown. Every button message carries what=2000, the row position in arg1 and an action code in
 * arg2, so the receiving Handler tells actions apart by arg2 and finds the order by position
 * itself.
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

public class LaundryBillAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Receives every button-click message built in getView; it must not be null, since each click
	 * listener calls obtainMessage on it.
	 */
	private Handler handler;
	private ArrayList<Order> orders = new ArrayList<Order>();
	/**
	 * Indexed in step with orders: merchants.get(i) supplies the contact number for orders.get(i),
	 * and it may be shorter than orders or hold null entries.
	 */
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();
	
	public LaundryBillAdapter(Context context,Handler handler){
		this.mContext = context;
		this.handler = handler;
	}
	
	public void setOrders(ArrayList<Order> orders) {
		// Stores a shallow copy, so later adds or removes on the caller's list don't change the
		// rows until this is called again, while the Order objects themselves stay shared; the
		// caller still needs notifyDataSetChanged to redraw.
		this.orders = (ArrayList<Order>)orders.clone();
	}

	public void setMerchants(ArrayList<Merchant> merchants) {
		this.merchants = (ArrayList<Merchant>)merchants.clone();
	}

	public int getCount() {

		// The row count follows orders alone; merchants only add a contact line to rows whose
		// index they reach.
		return orders.size();
	}

	public Object getItem(int position) {

		// Rows are addressed by position only, and click messages likewise pass the position
		// rather than the Order.
		return null;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder viewHolder = null;
		// A fresh row inflates the layout and looks up every child view once; a recycled row gets
		// its holder back from the tag set at the end of this method.
		if (convertView == null) {
			viewHolder = new UserInfoViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
	                R.layout.laundry_bill_item_layout, null);
			viewHolder.title = (TextView)convertView.findViewById(R.id.detail);
			viewHolder.date  = (TextView)convertView.findViewById(R.id.date);
			viewHolder.money = (TextView)convertView.findViewById(R.id.money);
			viewHolder.state = (TextView)convertView.findViewById(R.id.state);
			viewHolder.contact = (TextView)convertView.findViewById(R.id.contact);
			viewHolder.hint = (TextView) convertView.findViewById(R.id.hint);
			viewHolder.pay_btn=(RelativeLayout)convertView.findViewById(R.id.pay_btn);
			viewHolder.send_btn=(RelativeLayout)convertView.findViewById(R.id.send_btn);
			viewHolder.change_btn=(RelativeLayout)convertView.findViewById(R.id.change_btn);
			viewHolder.delete_btn=(RelativeLayout)convertView.findViewById(R.id.delete_btn);
			viewHolder.refund_btn=(RelativeLayout)convertView.findViewById(R.id.refund_btn);
			viewHolder.pay_field=(RelativeLayout)convertView.findViewById(R.id.pay_field);
			viewHolder.cancel_btn=(RelativeLayout)convertView.findViewById(R.id.cancel_btn);
		} else {
			viewHolder = (com.hp.android.tanggang.adapter.LaundryBillAdapter.UserInfoViewHolder) convertView
					.getTag();
		}
		// Recycled rows keep the visibility left by the order they last showed, so optional parts
		// are hidden first and each status case shows only its own; otherwise a row that showed a
		// completed order's delete button would keep it when reused for an order in washing
		// (status M).
		viewHolder.pay_field.setVisibility(View.GONE);
		viewHolder.delete_btn.setVisibility(View.GONE);
		viewHolder.hint.setVisibility(View.GONE);
		viewHolder.send_btn.setVisibility(View.GONE);
		viewHolder.change_btn.setVisibility(View.GONE);
		viewHolder.refund_btn.setVisibility(View.GONE);
		
		Order order = orders.get(position);
        // Contact text is blanked in both fallback branches so a recycled row never shows another
        // order's merchant number.
        if(position < merchants.size()){
          Merchant merchant = merchants.get(position);
          if(merchant != null){
              viewHolder.contact.setText("联系方式:" + merchant.contactMobileNo);   	                  	  
          }else{
        	 viewHolder.contact.setText("");
          }
        }else{
      	  viewHolder.contact.setText("");
        }
        viewHolder.title.setText("订单编号:" + order.orderId);
		viewHolder.date.setText(order.orderTime);
		viewHolder.money.setText("￥" + order.actAmt);
		
		// Only the first character of orderStatus is examined, so the string must be non-empty or
		// charAt throws; a letter with no case sets no label and shows no buttons.
		char ch = order.orderStatus.charAt(0);
		switch(ch){
		 case 'A' :
			 viewHolder.state.setText("待支付");
			 viewHolder.pay_field.setVisibility(View.VISIBLE);
			 // The position is stored as the button's tag and read back at click time, because the
			 // same button object is rebound to other positions as rows are recycled, and the tag
			 // always holds the latest one.
			 viewHolder.pay_btn.setTag(Integer.valueOf(position));
			 viewHolder.pay_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   // Action code 1 comes from the pay button; the cancel button below sends
					   // code 2.
					   msg.arg2 = 1; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
			   });
			 
			  viewHolder.cancel_btn.setTag(Integer.valueOf(position));
			  viewHolder.cancel_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 2; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
			   });
			  
			 break;
		 case 'B':
			 viewHolder.state.setText("揽件中");
			 
			 // When serviceTime is null or empty the hint asks the user to bring the clothes to
			 // the service point; otherwise it says staff will collect them at that time.
			 if(StringUtils.isEmpty(order.serviceTime))
			   viewHolder.hint.setText("请将衣物送至示例便民服务点");
			 else
			   viewHolder.hint.setText("示例便民服务点员工将会在" + order.serviceTime + "上门领取衣物");
			 viewHolder.hint.setVisibility(View.VISIBLE);
			 viewHolder.refund_btn.setVisibility(View.VISIBLE);
			 viewHolder.refund_btn.setTag(Integer.valueOf(position));
			 viewHolder.refund_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 5; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
			   });
			 break;
		 case 'C':
			 viewHolder.state.setText("已揽件");
			 break;
		 case 'D':
			 viewHolder.state.setText("已完成");
			 viewHolder.delete_btn.setVisibility(View.VISIBLE);
			 viewHolder.delete_btn.setTag(Integer.valueOf(position));
			 viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 6; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
				  });
			 break;
		 // E and F both show the same refunding label and offer no button.
		 case 'E':
			 viewHolder.state.setText("退款中");
			 break;
		 case 'F':
			 viewHolder.state.setText("退款中");
			 break;
		 case 'G':
			 viewHolder.state.setText("退款失败");
			 viewHolder.delete_btn.setVisibility(View.VISIBLE);
			 viewHolder.delete_btn.setTag(Integer.valueOf(position));
			 viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 6; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
				  });
			 break;
		 case 'H':
			 viewHolder.state.setText("退款成功");
			 viewHolder.delete_btn.setVisibility(View.VISIBLE);
			 viewHolder.delete_btn.setTag(Integer.valueOf(position));
			 viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 6; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
				  });
			 break;
		 case 'I':
			 viewHolder.state.setText("已取消");
			 viewHolder.delete_btn.setVisibility(View.VISIBLE);
			 viewHolder.delete_btn.setTag(Integer.valueOf(position));
			 viewHolder.delete_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 6; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
				  });
			 break;
		 case 'J':
			 viewHolder.state.setText("已删除");
			 break;
		 case 'K':
			 viewHolder.state.setText("待取件");
			 viewHolder.hint.setText("您的衣物已到达示例便民服务点，您可自行前往领取或者请求派送");
			 viewHolder.hint.setVisibility(View.VISIBLE);
			 // Code 3 comes from the send button here; the change button under status L sends code
			 // 4.
			 viewHolder.send_btn.setVisibility(View.VISIBLE);
			 viewHolder.send_btn.setTag(Integer.valueOf(position));
			 viewHolder.send_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 3; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
				  });
			 break;
		 case 'L':
			 viewHolder.state.setText("待派送");
			 
			 // Unlike case B, serviceTime is placed in the text without an empty check.
			 viewHolder.hint.setText("您的衣物将在" + order.serviceTime + "进行派送");
			 viewHolder.hint.setVisibility(View.VISIBLE);
			 viewHolder.change_btn.setVisibility(View.VISIBLE);
			 viewHolder.change_btn.setTag(Integer.valueOf(position));
			 viewHolder.change_btn.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					   int pos = (Integer)v.getTag();
					   Message msg = handler.obtainMessage();
					   msg.arg1 = pos;
					   msg.arg2 = 4; 
					   msg.what = 2000;
					   handler.sendMessage(msg);
					 }
				  });
			 
			 break;
		 case 'M':
			 viewHolder.state.setText("洗衣中");
			 break;
		}
		// Setting the tag after binding is what lets the else branch above recover the holder when
		// this view comes back recycled.
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Caches one row's child views so recycled rows skip findViewById; the fields are filled once,
	 * at inflation.
	 */
	public class UserInfoViewHolder {
		public TextView title;
		public TextView date;
		public TextView money;
		public TextView state;
		public TextView contact;
		public TextView hint;
		public RelativeLayout pay_btn;
		public RelativeLayout send_btn;
		public RelativeLayout change_btn;
		public RelativeLayout delete_btn;
		public RelativeLayout refund_btn;
		public RelativeLayout pay_field;
		public RelativeLayout cancel_btn;	
	}
}
