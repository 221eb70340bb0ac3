/*
 * Lists saved delivery addresses in a ListView, one row per AddrInfo, each row showing a composed
 * address line and a delete icon. The owning screen supplies the list through setAddrInfoList, and
 * getCount and getView read straight from that list. Tapping the icon posts message 10022 to the
 * Handler given at construction, with the row position in arg1, so the screen carries out the
 * removal.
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
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference, not copied. getCount and getView read it directly, so setAddrInfoList
	 * must be called before the ListView asks for rows.
	 */
	private List<AddrInfo> addrinfos;
	private boolean fromSelect;
	private String id;
	private Handler handler;
	public AddressAdapter(Context mContext,Handler handler){
		this.mContext=mContext;
		this.handler=handler;
	}
	
	@Override
	public int getCount() {
		return addrinfos.size();
	}

	@Override
	public Object getItem(int position) {
		
		return addrinfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public void setAddrInfoList(List<AddrInfo> addrinfos, boolean fromSelect){
		this.addrinfos = addrinfos;
		this.fromSelect = fromSelect;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Re-reads the stored user JSON each time a row is bound.
		getUserInfo();
		UserInfoViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(this.mContext).inflate(
					R.layout.address_item_layout, null);
			
			viewHolder.cell=(TextView) convertView.findViewById(R.id.cell_name);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.delete);
			
		}else {
			viewHolder = (UserInfoViewHolder)convertView.getTag();
		}
		AddrInfo addr = addrinfos.get(position);
		
		String district = addr.address.district;
		// An empty district gets no 区 suffix. For example, with city C, an empty district and
		// community M, the text becomes C市M followed by getAddressString().
		if (!addr.address.district.equals("")) {
			district += "区";
		}
		String addressString =addr.address.cityName + "市"
				+ district  + addr.commName
				 + addr.getAddressString();
		if(StringUtils.equals("Y", addr.defaultInd))
		{
			addressString="(默认)"+addressString;
		}
		viewHolder.cell.setText(addressString);
		// The position goes into the tag so the listener reports the row this recycled view
		// currently shows, not the one it was first built for.
		viewHolder.icon.setTag(position);
		viewHolder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				Message m = handler.obtainMessage();
				m.what = 10022;
				m.arg1 = position;
				handler.sendMessage(m);
			}
		});
		if (this.fromSelect)
			viewHolder.icon.setVisibility(View.GONE);
		convertView.setTag(viewHolder);
		return convertView;
	}
	/**
	 * Parses the stored userInfo JSON and keeps user.userId in id. On a JSONException the stack
	 * trace is printed and id keeps its earlier value.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil
				.getCommonStorageData(this.mContext, "userInfo");
		
		try {
			this.id = new JSONObject(userinfo).getJSONObject("user").getString(
					"userId");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public static class UserInfoViewHolder {
		public TextView addressdetail;
		public TextView cell;
		public ImageView icon;
		public TextView name;
		public TextView phone;
	}

}
