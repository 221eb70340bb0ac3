/*
 * Lists the user's receiving addresses. Each row joins the city, district and address line, with a
 * default marker in front when defaultInd is "Y". setAddrInfoList keeps the caller's list by
 * reference and records whether the screen is picking an address, in which case the delete icon is
 * hidden. Tapping delete posts message 10022 with the row index to the Handler given at
 * construction. Each getView call also reads the stored user info and parses the user id from it.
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
import com.hp.android.tanggang.common.ReceiveAddrInfo;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveAddressAdapter extends BaseAdapter {

	private Context mContext;
	
	private List<ReceiveAddrInfo> addrinfos;
	
	private Handler handler;
	
	
	
	public ReceiveAddressAdapter(Context context , Handler handler){
		this.mContext = context;
		this.handler = handler;
	}
	
	@Override
	public int getCount() {
		
		// addrinfos has no initial value, so setAddrInfoList must be called before the list view
		// asks for rows.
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
	
	public void setAddrInfoList(List<ReceiveAddrInfo> addrinfo,boolean fromSelect){
		addrinfos = addrinfo;
		this.fromSelect = fromSelect;
	}
	
	private String id;
	private boolean fromSelect;
	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		getUserInfo();
		UserInfoViewHolder holder;
		if (convertview == null) {

			holder = new UserInfoViewHolder();

			convertview = LayoutInflater.from(mContext).inflate(R.layout.address_item_layout, null);

			holder.cell = (TextView) convertview.findViewById(R.id.cell_name);
			holder.icon = (ImageView) convertview.findViewById(R.id.delete);

		} else {
			holder = (UserInfoViewHolder) convertview.getTag();
		}

		ReceiveAddrInfo addr = addrinfos.get(position);
		
		// The fields are joined with no separator, so the parts "A", "B" and "C" give "ABC", and
		// "(默认)ABC" for the default address.
		String addressStr =addr.cityName + addr.district + addr.addressLine ;
		if(StringUtils.equals("Y", addr.defaultInd)){
			addressStr = "(默认)" + addressStr;
		}
		holder.cell.setText(addressStr);
		// The position travels on the icon's tag, so the listener reads the row the recycled view
		// shows at click time rather than a captured index.
		holder.icon.setTag(position);
		holder.icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int idx = (Integer) v.getTag();
				Message msg =  handler.obtainMessage();
				msg.what = 10022;
				msg.arg1 = idx ;
				handler.sendMessage(msg);
			}

		});

		if(fromSelect){
			holder.icon.setVisibility(View.GONE);
		}
		convertview.setTag(holder);

		return convertview;

	}
	
	public static class UserInfoViewHolder {
		public TextView cell;
		public ImageView icon;
	}
	
	/**
	 * Reads the "userInfo" entry from common storage as JSON and takes user.userId into id.
	 * Malformed JSON, or a missing user or userId key, throws JSONException, which is printed and
	 * leaves id unchanged.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(mContext, "userInfo");
		
		try {
			JSONObject jobject = new JSONObject(userinfo);
			
			JSONObject user = jobject.getJSONObject("user");
			
			id = user.getString("userId");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
