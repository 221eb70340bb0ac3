/*
 * Lists bonus transactions from the list given to setBounsList, one row each showing the reason,
 * the time, a net amount and an icon picked by point type.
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
import com.hp.android.tanggang.common.Bonus;

import java.util.ArrayList;

public class MyFishAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Bonus> bounses = new ArrayList<Bonus>();
   
	public MyFishAdapter(Context context){
		this.mContext = context;
	}
	
	public void setBounsList(ArrayList<Bonus> al){
		// Keeps a shallow copy of the caller's list; call notifyDataSetChanged afterwards for the
		// list to redraw.
		this.bounses = (ArrayList<Bonus>)al.clone();
	}
	
	public int getCount() {

		return bounses.size();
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
	                R.layout.myfish_item_layout, null);
			viewHolder.detail = (TextView) convertView.findViewById(R.id.fish_detail);
			viewHolder.date = (TextView)convertView.findViewById(R.id.fish_date);
			viewHolder.num = (TextView)convertView.findViewById(R.id.fish_num);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.fish_type);
		} else {
			viewHolder = (com.hp.android.tanggang.adapter.MyFishAdapter.UserInfoViewHolder) convertView
					.getTag();
		}
		
		Bonus bouns = bounses.get(position);
		
		viewHolder.detail.setText(bouns.reason);
		viewHolder.date.setText(bouns.trxnTime);
		
		// The net amount is dbTransE minus crTransE, both parsed from strings: "10" and "3" show
		// "7条", while "0" and "5" show "-5条". Each must be a plain integer, or parseInt throws
		// NumberFormatException, which nothing here catches.
		int num = Integer.parseInt(bouns.dbTransE) - Integer.parseInt(bouns.crTransE);
		
		viewHolder.num.setText(num + "条");
		// Only the first character of pointType counts, and it must be non-empty; A, B and C pick
		// their own icons and any other letter falls back to the same icon as A.
		char ch = bouns.pointType.charAt(0);
		
		switch(ch){
		 case 'A':
			 viewHolder.icon.setImageResource(R.drawable.recommend);
			 break;
		 case 'B':
			 viewHolder.icon.setImageResource(R.drawable.questionnaire);
			 break;
		 case 'C':
			 viewHolder.icon.setImageResource(R.drawable.order);
			 break;
		 default:
			 viewHolder.icon.setImageResource(R.drawable.recommend);
			 break;
		}
		
		convertView.setTag(viewHolder);
		return convertView;
	}

	public class UserInfoViewHolder {
		public TextView detail;
		public TextView date;		
		public TextView num;
		public ImageView icon;
	}
}
