/*
 * Shows property picture reports with content, date and state text, plus withdraw and delete
 * icons. Each icon is drawn blue or gray from the item's flags. A tap on an enabled icon is not
 * handled here: it is posted to the Handler given at construction as MSG_WITHDRAW or MSG_DELETE,
 * with the row position in arg1, and the handler's owner changes the list. setDatalist keeps the
 * caller's list itself, not a copy, so the caller's edits show at the next getView.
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
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.PropertyPicture;

import java.util.ArrayList;

public class PropertyTakePictureAdapter extends BaseAdapter {

	private Context mContext;
	
	private ArrayList<PropertyPicture> dataList;
	
	private Handler handler;
	
	/**
	 * These are the what codes the handler's owner switches on, and arg1 carries the row index of
	 * the tapped item.
	 */
	public static final int MSG_DELETE = 1001;
	
	public static final int MSG_WITHDRAW = 1002;
	
	
	public PropertyTakePictureAdapter(Context context , Handler handler){
		this.mContext = context;
		this.handler = handler;
	}
	
	
	public void setDatalist(ArrayList<PropertyPicture> datalist){
		
		this.dataList = datalist;
		
	}
	
	@Override
	public int getCount() {
		
		// With no list set, the adapter reports zero rows, so the list view asks for no rows and
		// getItem returns null.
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
	public View getView(int position, View convertview, ViewGroup parent) {

		ViewHolder holder;

		if (convertview == null) {

			convertview = LayoutInflater.from(mContext).inflate(R.layout.property_picture_item_layout, null);
			holder = new ViewHolder();
			holder.tvContent = (TextView) convertview.findViewById(R.id.tvContent);
			holder.tvState = (TextView) convertview.findViewById(R.id.tvState);
			holder.tvDate = (TextView) convertview.findViewById(R.id.tvDate);
			holder.ivWithdraw = (ImageView) convertview.findViewById(R.id.ivWithdraw);
			holder.ivDelete = (ImageView) convertview.findViewById(R.id.ivDelete);

		} else{
			holder = (ViewHolder) convertview.getTag();
		}
			
		PropertyPicture data = dataList.get(position);

		holder.tvContent.setText(data.getContent());
		holder.tvDate.setText(data.getDate());
		holder.tvState.setText(data.getState());
		
		if(data.isAbleToWithdraw()){
			holder.ivWithdraw.setImageResource(R.drawable.icon_withdraw_blue);
		}else{
			holder.ivWithdraw.setImageResource(R.drawable.icon_withdraw_gray);
		}
		// The position is stored on the icon itself because row views are recycled. The click
		// listener reads the tag at click time, so it acts on the row the view currently shows,
		// not on an older one.
		holder.ivWithdraw.setTag(position);
		
		if(data.isAbleToDelete()){
			holder.ivDelete.setImageResource(R.drawable.icon_delete_blue);
		}else{
			holder.ivDelete.setImageResource(R.drawable.icon_delete);
		}
		holder.ivDelete.setTag(position);
		// A new listener is attached on every bind, replacing any earlier one on the recycled
		// icon.
		holder.ivWithdraw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				// The flag is checked again at click time against the current list, so tapping a
				// gray icon sends no message.
				if(dataList.get(position).isAbleToWithdraw()){
					Message msg =  handler.obtainMessage();
					msg.what = MSG_WITHDRAW;
					msg.arg1 = position ;
					handler.sendMessage(msg);
				}
			}
		});
		
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				if(dataList.get(position).isAbleToDelete()){
					Message msg =  handler.obtainMessage();
					msg.what = MSG_DELETE;
					msg.arg1 = position ;
					handler.sendMessage(msg);
				}
				
			}
		});
		convertview.setTag(holder);
		return convertview;

	}
	
	public class ViewHolder {
		private TextView tvContent;
		private TextView tvState;
		private TextView tvDate;
		private ImageView ivWithdraw;
		private ImageView ivDelete;
	}

}
