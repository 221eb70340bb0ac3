/*
 * Lists the push messages given to setListItem, one row each with sender, memo, push time and a
 * type label, plus a delete button. Tapping delete sends the Handler a MESSAGEDEL message whose
 * arg1 is the row position, and the Handler acts on that position.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.PushMessage;

import java.util.ArrayList;

public class MyMessageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<PushMessage> messages = new ArrayList<PushMessage>();
	private Handler handler; 
	/**
	 * Sent in what for a delete tap; the receiving Handler must check for this same value.
	 */
	private final int MESSAGEDEL = 1002;
	
	public MyMessageAdapter(Context context,Handler handler){
		this.mContext = context;
		this.handler = handler;
	}
	
	public void setListItem(ArrayList<PushMessage> pushes){
		// Shallow copy; positions in delete messages index this copy, so they match the caller's
		// list only while that list keeps the order it had when passed here.
		this.messages = (ArrayList<PushMessage>)pushes.clone();
	}
	
	public int getCount() {

		return messages.size();
	}

	public Object getItem(int position) {

		return null;
	}

	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new UserInfoViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
	                R.layout.mymessage_item_layout, null);
			viewHolder.name = (TextView)convertView.findViewById(R.id.reciver);
			viewHolder.title = (TextView)convertView.findViewById(R.id.title);
		    viewHolder.pushTime = (TextView)convertView.findViewById(R.id.memo);
		    viewHolder.typeLabel = (TextView)convertView.findViewById(R.id.date);
		    viewHolder.del_btn = (RelativeLayout)convertView.findViewById(R.id.del_btn);
		} else {
			viewHolder = (com.hp.android.tanggang.adapter.MyMessageAdapter.UserInfoViewHolder) convertView
					.getTag();
		}
		
		final PushMessage message = messages.get(position);
		
		// Html.fromHtml renders the sender name in the given font colour; the name is placed into
		// the markup as it stands.
		viewHolder.name.setText(Html.fromHtml("您有一条来自<font color='#1790f9'>" + message.createCustName + "</font>的消息"));
		viewHolder.title.setText("备注:" + message.procMemo);
		// The layout's memo view shows the push time, and its date view the type label.
		viewHolder.pushTime.setText(message.pushTime);
		// pushType must be non-empty; only its first letter selects the label.
		char type = message.pushType.charAt(0);
		
		switch(type){
		 case 'A':
			 viewHolder.typeLabel.setText("广播");
			 break;
		 case 'B':
			 viewHolder.typeLabel.setText("私信");
			 break;
		 case 'C':
			 viewHolder.typeLabel.setText("支付通知");
			 break;
		 case 'D':
			 viewHolder.typeLabel.setText("订单状态变动");
			 break;
		 case 'E':
			 viewHolder.typeLabel.setText("工单状态变动");
			 break;
		 case 'F':
			 viewHolder.typeLabel.setText("信息通知");
			 break;
		 default:
			 // Clearing the label for any other letter keeps a recycled row from showing the
			 // previous message's type.
			 viewHolder.typeLabel.setText("");
			 break;
		}
		
		// The position is saved as the button's tag and read at click time, since the same button
		// is rebound to other positions as rows are recycled.
		viewHolder.del_btn.setTag(Integer.valueOf(position));
		viewHolder.del_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				 int pos = (Integer)v.getTag();
				 Message msg = handler.obtainMessage();
				 msg.what = MESSAGEDEL;
				 msg.arg1 = pos;
				 handler.sendMessage(msg);
			  }
		  });
			
		convertView.setTag(viewHolder);
		return convertView;
	}

	/**
	 * Holds one row's child views, found once at inflation and reused through the row's tag.
	 */
	public class UserInfoViewHolder {
		public TextView name;
		public TextView title;
		public TextView pushTime;		
		public TextView typeLabel;
		public RelativeLayout del_btn;
	}
}
