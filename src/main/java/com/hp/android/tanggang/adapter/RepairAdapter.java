/*
 * Binds repair work orders to list rows showing description, work time and a status label, with an
 * action button and paid amount that depend on the first character of the status code. Taps take
 * two routes. The action button posts a message to the handler given to the constructor, carrying
 * what 1000 and the row index. Tapping the row content serializes that work order with Gson and
 * starts RepairOrderDetailActivity with it under the "workOrder" extra. Row positions are kept as
 * view tags so that recycled rows report the index they currently show.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.activity.RepairOrderDetailActivity;
import com.hp.android.tanggang.common.WorkOrder;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class RepairAdapter extends BaseAdapter {

	/**
	 * Starts empty, so getCount returns 0 until setOrderList is called.
	 */
	private ArrayList<WorkOrder> orders = new ArrayList<WorkOrder>();
	
	private Context mContext;
	private Handler handler;
	/**
	 * Sent as Message.what when a row's action button is tapped, with the row index in arg1.
	 */
	private final int ORDERACTION=1000;
	private static final int VIEWORDER=1001;

	public RepairAdapter(Context context, Handler handler) {
		super();
		mContext = context;
		this.handler =handler;
	}
	
	public void setOrderList(ArrayList<WorkOrder> list){
		// clone copies the list but not the WorkOrder objects, so later adds or removes on the
		// caller's list leave the rows unchanged until this is called again.
		orders = (ArrayList<WorkOrder>) list.clone();
	}

	public int getCount() {
		return orders.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder tHolder;
		// A new row inflates the layout and caches its child views in a holder. The holder is
		// attached as the tag at the end of getView, so recycled rows skip findViewById.
		if (convertView == null) {
			tHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.repair_item_layout, null);
			tHolder.title = (TextView) convertView
					.findViewById(R.id.detail);
			tHolder.state = (TextView) convertView
					.findViewById(R.id.state);
			tHolder.date = (TextView) convertView
					.findViewById(R.id.date);
			tHolder.money = (TextView) convertView.findViewById(R.id.money);
			tHolder.btn = (RelativeLayout) convertView.findViewById(R.id.pay_btn);
			tHolder.btn_text = (TextView) convertView.findViewById(R.id.pay_now_text);
			tHolder.tvMoneyLabel = (TextView) convertView.findViewById(R.id.tvMoneyLabel);
			tHolder.tvStateLabel = (TextView) convertView.findViewById(R.id.tvStateLabel);
			tHolder.rlContent = convertView.findViewById(R.id.rlContent);
		} else {
			tHolder = (UserInfoViewHolder) convertView.getTag();
		}
		
		WorkOrder order = orders.get(position);
		// The tag is overwritten on every bind, so click listeners read the index the row shows
		// now, not the one it had when inflated.
		tHolder.rlContent.setTag(position);
		tHolder.title.setText(order.woDesc);
		tHolder.date.setText(order.workTime);
		
		tHolder.btn.setTag(position);
		
		// A recycled row may keep the visibility set for its previous status, so the button,
		// amount and money label are reset here; each case then turns on only what it needs.
		tHolder.btn.setVisibility(View.INVISIBLE);
		tHolder.money.setText("");
		tHolder.tvMoneyLabel.setVisibility(View.GONE);
		// Only the first character of workOrderStatus is checked. For example, status "C" with a
		// non-empty orderId and an attached order whose orderStatus is "A" shows actAmt followed
		// by 元 and a pay-now button. An empty status string throws
		// StringIndexOutOfBoundsException.
		switch (order.workOrderStatus.charAt(0)) {
		case 'A':
			//新生成
			tHolder.state.setText("新生成");
			tHolder.tvStateLabel.setVisibility(View.VISIBLE);
			tHolder.btn.setVisibility(View.VISIBLE);
			tHolder.btn_text.setText("撤销");
			break;
		case 'B':
			//已分配
			tHolder.state.setText("已分配");
			tHolder.tvStateLabel.setVisibility(View.VISIBLE);
			tHolder.btn.setVisibility(View.VISIBLE);
			tHolder.btn_text.setText("撤销");
			break;
		case 'C':
			//已处理
			tHolder.state.setText("已处理");
			tHolder.tvStateLabel.setVisibility(View.VISIBLE);
			tHolder.btn.setVisibility(View.VISIBLE);
			// The amount and pay-now appear only when the work order links to a payment order;
			// otherwise the button offers delete.
			if(!StringUtils.isEmpty(order.orderId) && null != order.order){
				tHolder.money.setText(order.order.actAmt+"元");
				tHolder.money.setVisibility(View.VISIBLE);
				tHolder.tvMoneyLabel.setVisibility(View.VISIBLE);
				
				if (StringUtils.equals("A", order.order.orderStatus))
					tHolder.btn_text.setText("立即支付");
				else
					tHolder.btn_text.setText("删除");
			}else
				tHolder.btn_text.setText("删除");
			break;
		case 'D':
			//已撤销
			tHolder.state.setText("已撤销");
			tHolder.tvStateLabel.setVisibility(View.VISIBLE);
			tHolder.btn.setVisibility(View.VISIBLE);
			tHolder.btn_text.setText("删除");
			break;
		// Deleted: the button stays invisible from the reset above.
		case 'E':
			tHolder.state.setText("已删除");
			tHolder.tvStateLabel.setVisibility(View.VISIBLE);
			break;
		case 'F':
			if(!StringUtils.isEmpty(order.orderId) && null != order.order){
				tHolder.money.setText(order.order.actAmt+"元");
				tHolder.money.setVisibility(View.VISIBLE);
				tHolder.tvMoneyLabel.setVisibility(View.VISIBLE);
			}
			tHolder.state.setText("已支付");
			tHolder.tvStateLabel.setVisibility(View.VISIBLE);
			tHolder.btn.setVisibility(View.VISIBLE);
			tHolder.btn_text.setText("删除");
			break;
		// Unknown status letter: no state text, and the state label is hidden.
		default:
			tHolder.btn.setVisibility(View.INVISIBLE);
			
			tHolder.state.setText("");
			tHolder.tvStateLabel.setVisibility(View.GONE);
			break;
		}
		
		// The handler receives only the index. It must pick cancel, pay or delete from the order
		// at that position, matching the button text chosen above.
		tHolder.btn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				int index = (Integer)v.getTag();
				Message msg =handler.obtainMessage();
				msg.what = ORDERACTION;
				msg.arg1 = index;
				handler.sendMessage(msg);
			}
		});

		tHolder.rlContent.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Gson gson = new Gson();
				Intent intent = null;
				int position = (Integer) v.getTag();
				intent = new Intent(mContext, RepairOrderDetailActivity.class);
				// The position comes from the tag, so the detail screen gets the work order
				// currently shown in that row.
				intent.putExtra("workOrder", gson.toJson(orders.get(position)));
				mContext.startActivity(intent);
			}
		});

		convertView.setTag(tHolder);

		return convertView;
	}

	/**
	 * Holds a row's child views, looked up once per inflated row.
	 */
	public class UserInfoViewHolder {
		public TextView title;
		public TextView state;
		public TextView date;
		public TextView money, tvMoneyLabel,tvStateLabel;
		public RelativeLayout btn;
		public TextView btn_text;
		public View rlContent;
	}
}
