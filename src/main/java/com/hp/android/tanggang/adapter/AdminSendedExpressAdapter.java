/*
 * Renders admin rows for outgoing express requests. getView takes the row's OutExpress, builds a
 * title from its sender address and pickup type, and maps the first character of its status to a
 * label and, for two statuses, to action buttons. Button taps do no work here: each posts a
 * message to the Handler from the constructor, with what 2002, arg1 the row position and arg2 an
 * action code, and that handler owns the action. setOrders sets the row count while setExpress
 * supplies the row data, so both must be called before the list draws, with expressList at least
 * as long as orders.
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
import com.hp.android.tanggang.common.OutExpress;
import com.hp.android.tanggang.common.WorkOrder;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class AdminSendedExpressAdapter extends BaseAdapter{
	private Context mContext;
	private Handler handler;
	private ArrayList<WorkOrder> orders = new ArrayList<>();
	private ArrayList<OutExpress> expressList = new ArrayList<>();
	/**
	 * Indexed by status letter minus 'A', so 'A' maps to index 0 and 'F' to index 5.
	 */
	private String[] state_list = { "待收件", "待付款", "准备发件", "已发件", "已删除",
			"已取消" };
	public AdminSendedExpressAdapter(Context context, Handler handler){
		mContext = context;
		this.handler = handler;
	}
	public void setOrders(ArrayList<WorkOrder> orders){
		// Only the row count comes from this list; the content of each row is read from
		// expressList at the same position.
		this.orders = (ArrayList<WorkOrder>) orders.clone();
	}
	public void setExpress(ArrayList<OutExpress> al){
		expressList = (ArrayList<OutExpress>) al.clone();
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
	 * Kept in the row view's tag so that a recycled row skips the findViewById lookups.
	 */
	public class UserInfoViewHolder{
		public TextView title;
		public TextView state;
		public RelativeLayout fix_btn;//fix
		public RelativeLayout send_btn;
		public RelativeLayout cancel_btn;//cancel
		public RelativeLayout cancel_btn1;//cancel1
		public RelativeLayout fix_field;
		public TextView fix_price_text;
		
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.admin_outexpress_item_layout, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.detail);
			viewHolder.state = (TextView) convertView.findViewById(R.id.state);
			viewHolder.fix_btn = (RelativeLayout) convertView.findViewById(R.id.fix_btn);
			viewHolder.fix_price_text = (TextView) convertView.findViewById(R.id.fix_price_text);
			viewHolder.fix_field = (RelativeLayout) convertView.findViewById(R.id.fix_field);
			viewHolder.cancel_btn = (RelativeLayout) convertView.findViewById(R.id.cancel_btn);
			viewHolder.send_btn = (RelativeLayout) convertView.findViewById(R.id.send_btn);
			viewHolder.cancel_btn1 = (RelativeLayout) convertView.findViewById(R.id.cancel_btn1);
		}else{
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		// A recycled row may still show the action fields from an earlier status, so they are
		// hidden first and only the matching switch case shows them again.
		viewHolder.fix_field.setVisibility(View.GONE);
		viewHolder.send_btn.setVisibility(View.GONE);
		viewHolder.cancel_btn1.setVisibility(View.GONE);
		OutExpress express = expressList.get(position);
		// For an address "X Y Z" the title uses "Y"; an address with no space falls back to the
		// whole line in the else branch.
		String[] tmp = express.SAddressLine.split(" ");
		String receiveType = "";
		// Any receiveType other than "A", including null, takes the second text.
		if(StringUtils.equals("A", express.receiveType)){
			receiveType = "上门收件";
		} else{
			receiveType = "自放唐钢智慧社区小屋";
		}
		if(tmp.length>1){
			viewHolder.title.setText(tmp[1]+"业主选择"+receiveType+"发快递服务");
		} else {
			viewHolder.title.setText(express.SAddressLine+"业主选择"+receiveType+"发快递服务");
		}
		// expStatus must be non-empty. A letter outside A–F leaves whatever state text the
		// recycled row showed before.
		char state = express.expStatus.charAt(0);
		
		switch(state){
		case 'A':
			viewHolder.state.setText(state_list[0]);
			viewHolder.fix_field.setVisibility(View.VISIBLE);
			viewHolder.fix_price_text.setText(R.string.fix_price_text);
			// The position travels in the tag, so the listener reads the row the button is bound
			// to now instead of capturing a variable.
			viewHolder.fix_btn.setTag(position);
			viewHolder.fix_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 1;//fix
					msg.what = 2002;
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
					msg.arg2 = 2;//cancel
					msg.what = 2002;
					handler.sendMessage(msg);
				}
			});
			break;
		case 'B':
			viewHolder.state.setText(state_list[1]);
			break;
		case 'C':
			viewHolder.state.setText(state_list[2]);
			// This is the same field as in status 'A' with a different label, and the same button
			// now sends action code 4 instead of 1.
			viewHolder.fix_field.setVisibility(View.VISIBLE);
			viewHolder.fix_price_text.setText("发件");
			viewHolder.fix_btn.setTag(position);
			viewHolder.fix_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int index = (int) v.getTag();
					Message msg = handler.obtainMessage();
					msg.arg1 = index;
					msg.arg2 = 4;//send
					msg.what = 2002;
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
					msg.arg2 = 2;//cancel
					msg.what = 2002;
					handler.sendMessage(msg);
				}
			});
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
				default:break;
		}
		
		// Stored on every bind, which also attaches the holder to a newly inflated row.
		convertView.setTag(viewHolder);
		return convertView;
	}

}
