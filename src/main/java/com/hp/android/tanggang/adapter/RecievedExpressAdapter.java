/*
 * Lists incoming parcels, setting the title, status icon, tip and action label from expStatus.
 * Statuses A and B share the arrived-at-office text with a deliver action, C shows signed-for with
 * a delete action, and D shows the pending delivery with a change action. Every row's action
 * button posts message 2001 with its position to the handler passed in. setRecievedExpressList
 * stores a copy of the list, and it must be called before rows are requested.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.InExpress;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class RecievedExpressAdapter extends BaseAdapter {

	private Context mContext;
	
	/**
	 * This is null until setRecievedExpressList runs, and getCount reads its size.
	 */
	private ArrayList<InExpress> list;
	
	private Handler handler;

	public RecievedExpressAdapter(Context mContex , Handler handler){
		
		this.mContext = mContex;
		
		this.handler = handler;
		
	}
	
	
	public void setRecievedExpressList(ArrayList<InExpress> list){
		
		// Because the list is copied, later additions or removals in the caller's list need
		// another call to this setter.
		this.list = (ArrayList<InExpress>) list.clone();
	}
	@Override
	public int getCount() {
		
		return list.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {

		UserInfoViewHolder holder;

		if (convertView == null) {

			holder = new UserInfoViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(R.layout.recievedexpress_item_layout, null);

			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.tips = (TextView) convertView.findViewById(R.id.detail);
			holder.action_text = (TextView) convertView.findViewById(R.id.action_text);
			holder.detail_field = (RelativeLayout) convertView.findViewById(R.id.detail_field);
			holder.action_btn = (RelativeLayout) convertView.findViewById(R.id.action_btn);
			holder.status = (ImageView) convertView.findViewById(R.id.status);

		} else {
			holder = (UserInfoViewHolder) convertView.getTag();
		}

		InExpress express = list.get(position);

		// StringUtils.equals accepts null, so a null expStatus matches no branch instead of
		// throwing.
		if (StringUtils.equals("A", express.expStatus) || StringUtils.equals("B", express.expStatus)) {
			holder.title.setText("您的快递" + express.expNo + "已到达物业办公室");
			holder.status.setImageResource(R.drawable.select);
			holder.tips.setText("提示:请选择派送时间进行快递派送");
			holder.action_text.setText("派送");
		} else if (StringUtils.equals("C", express.expStatus)) {
			holder.title.setText("您的快递" + express.expNo + "已签收");
			holder.status.setImageResource(R.drawable.welldone);
			holder.tips.setText("");
			holder.action_text.setText("删除");
		} else if (StringUtils.equals("D", express.expStatus)) {
			holder.title.setText("您的快递" + express.expNo + "即将为您派件");
			holder.status.setImageResource(R.drawable.select);
			// isEmpty treats null and "" alike, so both take the tip without a delivery time.
			if (!StringUtils.isEmpty(express.workOrderTime)) {
				holder.tips.setText("提示:您的快递将于" + express.workOrderTime + "进行派件,您可以更改派送时间或取消派送至门卫处自提");
			} else {
				holder.tips.setText("提示:您的快递将进行派件,您可以更改派送时间或取消派送至门卫处自提");
			}
			
			holder.action_text.setText("更改");
		}

		// The tag carries the position so the listener, replaced on each bind, reads the row the
		// recycled view currently shows.
		holder.action_btn.setTag(position);
		holder.action_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int which = (Integer) v.getTag();
				
				Message msg =  handler.obtainMessage();
				// Every status sends this same code, so the handler has to look up the row by arg1
				// to decide between deliver, delete and change.
				msg.what = 2001;
				msg.arg1 = which ;
				handler.sendMessage(msg);
			}
		});
		convertView.setTag(holder);

		return convertView;

	}
	
	public class UserInfoViewHolder {

		public RelativeLayout action_btn;
		public RelativeLayout detail_field;
		public TextView title;
		public TextView tips;
		public TextView action_text;
		public ImageView status;

	}

}
