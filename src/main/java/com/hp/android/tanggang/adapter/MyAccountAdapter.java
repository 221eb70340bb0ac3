/*
 * Shows a fixed seven-row profile list: each row's label comes from myself_list by position and
 * its value from the account JSON given to setAccountInfo. setAccountInfo must run before the list
 * draws, since getView reads the user, customer and account objects it stores. Coded fields (sex,
 * interests, occupation) become display text through InformationUtil.getDictValueByID.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Row labels in display order (nickname, real name, phone, gender, hobbies, occupation, set
	 * password); getView's position branches assume exactly this order and count.
	 */
	private static String[] myself_list = {"昵称", "真实姓名",
			"手机号", "性别", "爱好","职业","设置密码"};
	private JSONObject user;
	private JSONObject customer;
	private JSONObject account;
	
    public MyAccountAdapter(Context context){
    	this.mContext = context;
    }
    
    /**
     * Keeps the whole object as account and splits out its "user" and "customer" objects; if
     * either key is missing the exception is logged and that field keeps its previous value, null
     * on first use.
     */
    public void setAccountInfo(JSONObject obj){
    	this.account = obj;
    	try {
			this.user = obj.getJSONObject("user");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	try {
			this.customer = obj.getJSONObject("customer");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
	public int getCount() {

		return myself_list.length;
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
	                R.layout.myaccount_item_layout, null);
			viewHolder.mainTitle = (TextView) convertView.findViewById(R.id.myaccount_item_title);
			viewHolder.detail = (TextView)convertView.findViewById(R.id.myaccount_detail);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.right_arrow);
		} else {
			viewHolder = (com.hp.android.tanggang.adapter.MyAccountAdapter.UserInfoViewHolder) convertView
					.getTag();
		}
		// Hidden by default because the view may be recycled; each branch that has a value shows
		// it again.
		viewHolder.detail.setVisibility(View.GONE);
		// Any JSON lookup failure in a branch is caught below and only logged, so the row keeps
		// whatever label and text were set before the failure.
		try{
		 if(position == 0){
			viewHolder.mainTitle.setText(myself_list[0]);
			viewHolder.detail.setVisibility(View.VISIBLE);
			viewHolder.detail.setText(user.getString("nickName"));
		  } else if(position == 1) {
			viewHolder.mainTitle.setText(myself_list[1]);
			viewHolder.detail.setVisibility(View.VISIBLE);
			viewHolder.detail.setText(customer.getString("customerName"));
		  }else if(position == 2) {
			viewHolder.mainTitle.setText(myself_list[2]);
			// The phone row shows the user's userId field.
			viewHolder.detail.setText(user.getString("userId"));
			viewHolder.detail.setVisibility(View.VISIBLE);
		  }else if(position == 3) {
			viewHolder.mainTitle.setText(myself_list[3]);
			if(customer.has("customerSex"))
			 viewHolder.detail.setText(InformationUtil.getDictValueByID(mContext, "sex", customer.getString("customerSex")));
			else
			 viewHolder.detail.setText("");
			viewHolder.detail.setVisibility(View.VISIBLE);
		  }else if(position == 4) {
			viewHolder.mainTitle.setText(myself_list[4]);
			if(account.has("interestInfoList")){
			  JSONArray ins = account.getJSONArray("interestInfoList");
			  StringBuilder builder = new StringBuilder();
			  // Each interest entry is nested as {"id": {"interestgrpId": ...}}; the looked-up
			  // names are joined with a trailing space, so two groups give "X Y ".
			  for(int i=0;i<ins.length();i++){		  
				builder.append(InformationUtil.getDictValueByID(mContext,"interestGrp",ins.getJSONObject(i).getJSONObject("id").getString("interestgrpId")) + " ");
			  }
			  viewHolder.detail.setText(builder.toString());
			  viewHolder.detail.setVisibility(View.VISIBLE);
			}
			else
			  viewHolder.detail.setText("");
		  }else if(position == 5) {
			viewHolder.mainTitle.setText(myself_list[5]);
			if(customer.has("businessId"))
			  viewHolder.detail.setText(InformationUtil.getDictValueByID(mContext, "employInfo", customer.getString("businessId")));
			else
			  viewHolder.detail.setText("");	
			viewHolder.detail.setVisibility(View.VISIBLE);
		  }else if(position == 6){
			// The password row has no value; only its label and arrow are shown.
			viewHolder.mainTitle.setText(myself_list[6]);
			viewHolder.detail.setVisibility(View.GONE);
		  }
		}catch(Exception e){
		 e.printStackTrace();
		}
		
		convertView.setTag(viewHolder);
		return convertView;
	}

	public class UserInfoViewHolder {
		public TextView mainTitle;
		public TextView detail;		
		public ImageView icon;
	}
}
