/*
 * Shows the property-management home screen for the user's current address. onCreate loads the
 * default address and the full address list from common storage, builds one label per address,
 * reads user info and wires the UI. On resume, notices already loaded are shown again; otherwise
 * queryCommunityAnnounce fetches them on a background thread, keeps those with procInd "Y", and
 * signals the main-thread handler. Confirming a different house in the address dialog sends
 * saveAddrInfos. On success, the handler writes the new address and houseCode back to storage and
 * reloads notices if the community changed. Worker threads and the handler share notices, addrInfo
 * and addrSelectIdx.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AnounncementAdapter;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Notice;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyManagementActivity extends BaseActivity{
	private AddrInfo addrInfo;
	public static final String scope="C000001";
	private TextView cell;
	private String[] addrArray;
	private ImageView infirm_img;
	private TextView infirm_txt;
	private String id;
	/**
	 * Kept parallel to addrArray, so a dialog index picks the same entry in both.
	 */
	private ArrayList<AddrInfo> addrinfos=new ArrayList<AddrInfo>();
	private RelativeLayout management_money;
	private RelativeLayout repair;
	private String nickName="";
	private ArrayList<Notice> notices=new ArrayList<Notice>();
	private ListView listView;
	private AnounncementAdapter adapter;
	/**
	 * -1 means nothing has been picked in the address dialog.
	 */
	private int addrSelectIdx=-1;
	/**
	 * houseCode of the current default address, taken from the stored customer JSON; choosing the
	 * same house sends no request.
	 */
	private String houseCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_managment);
		String addr=InformationUtil.getCommonStorageData(this, "addrinfo");
		String addrs=InformationUtil.getCommonStorageData(this, "addrinfos");
		Gson gson=new Gson();
		addrInfo=gson.fromJson(addr, AddrInfo.class);
		Type listType = new TypeToken<ArrayList<AddrInfo>>(){}.getType();
		addrinfos=gson.fromJson(addrs, listType);
		// Label i describes addrinfos.get(i); for example, commName "X", towerNo "3" and houseNo
		// "101" give "X3号101室".
		addrArray=new String[addrinfos.size()];
		for(int i=0;i<addrArray.length;i++){
			AddrInfo a=addrinfos.get(i);
			addrArray[i]=a.commName+a.towerNo+"号"+a.houseNo+"室";
		}
		// Must run before initUI, because the greeting appends nickName.
		getUserInfo();
		initUI();
	}
	private void initUI(){
		cell=(TextView)findViewById(R.id.cell_text);
		TextView greet=(TextView)findViewById(R.id.greet_text);
		cell.setText(addrInfo.commName);
		Calendar cal = Calendar.getInstance();
		// Hours fall into bands 0–5, 6–11, 12–13, 14–17 and 18–23, which together cover every
		// value HOUR_OF_DAY can return; at hour 13 the third greeting is used.
		int hour= cal.get(Calendar.HOUR_OF_DAY);
		if (hour>=0 && hour <6) {
		   greet.setText("凌晨好!"+nickName);
		} else if (hour>= 6 && hour <12) {
			greet.setText("早上好!"+nickName);
		} else if (hour>=12 && hour <14){
			greet.setText("中午好!"+nickName);
		} else if (hour>=14 && hour <18){
			greet.setText("下午好!"+nickName);
		} else if (hour>=18 && hour<24){
			greet.setText("晚上好!"+nickName);
		}

		Log.i("Current hour","Hour:"+hour);
		infirm_img=(ImageView)findViewById(R.id.infirm_img);
		infirm_txt=(TextView)findViewById(R.id.infirm_text);
		management_money=(RelativeLayout)findViewById(R.id.management_money_field);
		repair=(RelativeLayout)findViewById(R.id.repair_field);
		ImageView myself=(ImageView)findViewById(R.id.myself);
		ImageView home=(ImageView)findViewById(R.id.home);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PropertyManagementActivity.this.finish();
			}
		});
		myself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(PropertyManagementActivity.this,MyselfActivity.class);
				PropertyManagementActivity.this.startActivity(i);
				PropertyManagementActivity.this.overridePendingTransition(R.anim.fade, R.anim.hold);
				// This screen is finished after MyselfActivity starts, so going back does not
				// return here.
				PropertyManagementActivity.this.finish();
			}
		});
		listView=(ListView)findViewById(R.id.listView1);
		adapter=new AnounncementAdapter(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx,
					long arg3) {
				Intent i=new Intent(PropertyManagementActivity.this,AnnouncementDetailActivity.class);
				// idx indexes notices directly, the same list the adapter displays.
				i.putExtra("notice", notices.get(idx));
				PropertyManagementActivity.this.startActivity(i);
			}
		}); 
		cell.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reset before each opening, so confirming without tapping an item does nothing.
				addrSelectIdx=-1;
				new AlertDialog.Builder(PropertyManagementActivity.this)
				.setTitle("请选择默认地址")
				.setIcon(R.drawable.ic_launcher)
				.setSingleChoiceItems(addrArray, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addrSelectIdx=which;
						
					}
				})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if(addrSelectIdx!=-1){
							// Refreshes houseCode from storage so the comparison uses the latest
							// default house.
							getUserInfo();
							AddrInfo addr=addrinfos.get(addrSelectIdx);
							if(!StringUtils.equals(houseCode, addr.houseCode)){
								updateAddr(addr.houseCode,addr.towerNo,addr.houseNo,addr.commCode);
							}
						}
					}
				})
				.setNegativeButton("取消", null)
				.show();
			}
		});
		setBottomBar();
	}
	private void setNoticeList(){
		// Binds the shared notices list; it is also called with an empty list to clear the
		// display.
		adapter.setNoticeArray(notices);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private void setBottomBar(){
		// Highlights this screen's tab and wires the fee, repair and photo entries.
		findViewById(R.id.infirm_field).setBackgroundColor(getResources().getColor(R.color.title_blue));
		infirm_img.setImageResource(R.drawable.infirm_click);
		infirm_txt.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		management_money.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
					Intent i=new Intent(PropertyManagementActivity.this,PropertyPaymentActivity.class);
					PropertyManagementActivity.this.startActivity(i);
			}
		});
		repair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(PropertyManagementActivity.this,PropertyRepairActivity.class);
				PropertyManagementActivity.this.startActivity(i);
			}
		});
		findViewById(R.id.rlSuishoupai).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i=new Intent(PropertyManagementActivity.this,PropertyTakePictureActivity.class);
				PropertyManagementActivity.this.startActivity(i);
			}
		});
	}
	private void getUserInfo(){
		String userinfo=InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json=new JSONObject(userinfo);
			JSONObject user=json.getJSONObject("user");
			JSONObject customer=json.getJSONObject("customer");
			id=user.getString("userId");
			// nickName and houseCode are optional keys; if they are absent, the previous values
			// ("" for nickName) are kept.
			if(user.has("nickName")){
				nickName=user.getString("nickName");
			}
			if(customer.has("houseCode")){
				houseCode=customer.getString("houseCode");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Cached notices avoid a network call on each resume; an empty list triggers a fetch every
		// time.
		if(notices.size()>0){
			handler.sendEmptyMessage(10039);
		}else{
			queryCommunityAnnounce();
		}
	}
	private void queryCommunityAnnounce(){
		new Thread(){
			public void run() {
				JSONObject json=new JSONObject();
				try {
					// Notices are scoped to the community of the current addrInfo.
					json.put("commCode",addrInfo.commCode);
					String response=HttpUtil.prePostWithSign(PropertyManagementActivity.this, "/api/platform.proc?", "queryNoticeList", json.toString(),handler,true);
					if(!StringUtils.isEmpty(response)&&!StringUtils.equals("error", response)){
						JSONObject json1=new JSONObject(response);
						String errCode=json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg=handler.obtainMessage();
							msg.what=10002;
							msg.obj=json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							JSONArray list=json1.getJSONArray("noticeList");
							// A missing or empty noticeList goes to 10040, which clears the
							// display and shows a toast.
							if(list==null||list.length()==0){
								handler.sendEmptyMessage(10040);
							}else{
								getRealNoticeList(list);
								handler.sendEmptyMessage(10039);
							}
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
				
			};
		}.start();
	}
	/**
	 * Clears notices and refills it in place with the entries whose procInd is "Y"; for example,
	 * three notices marked Y, N, Y leave two. It runs on the worker thread.
	 */
	private void getRealNoticeList(JSONArray list) throws JsonSyntaxException, JSONException{
		Gson gson=new Gson();
		notices.clear();
		Type listType=new TypeToken<ArrayList<Notice>>(){}.getType();
		ArrayList<Notice> tmpnotices=gson.fromJson(list.toString(), listType);
		for(int i=0;i<tmpnotices.size();i++){
			Notice notice=tmpnotices.get(i);
			if(StringUtils.equals("Y", notice.procInd)){
				notices.add(notice);
			}
		}
	}
	private void updateAddr(final String hCode,final String towerNo,final String houseNo,final String commCode){
		// Captures the confirmed index now and sends it back as arg1, independent of later dialog
		// use.
		final int idx=addrSelectIdx;
		new Thread(){
			public void run() {
				JSONObject json=new JSONObject();
				getUserInfo();
				try {
					json.put("houseCode", hCode);
					json.put("towerNo", towerNo);
					json.put("houseNo", houseNo);
					json.put("commCode", commCode);
					
					// Saves the chosen house as the default (defaultInd "Y") with operType "U".
					json.put("defaultInd", "Y");
					json.put("userId", id);
					json.put("operType", "U");
					String response=HttpUtil.prePostWithSign(PropertyManagementActivity.this, "/api/platform.proc?", "saveAddrInfos", json.toString(),handler,true);
					if(!StringUtils.isEmpty(response)&&!StringUtils.equals("error", response)){
						JSONObject json1=new JSONObject(response);
						String errCode=json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg=handler.obtainMessage();
							msg.what=10002;
							msg.obj=json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							handler.sendMessage(handler.obtainMessage(10021, idx, 0));
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
				
			};
		}.start();
	}
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
			// network error
			case 10001:
				Toast.makeText(PropertyManagementActivity.this,"网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			// server returned an error message
			case 10002:
				Toast.makeText(PropertyManagementActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// show progress dialog
			case 10100:
				if (null != pd&&!pd.isShowing())
				{
					pd.show();
				}
				break;
			// hide progress dialog
			case 10101:
				if (null != pd&&pd.isShowing())
				{
					pd.dismiss();
				}
				break;
			// notices loaded
			case 10039:
				setNoticeList();
				break;
			// no notices for this community
			case 10040:
				// Clears notices from a previous community before the empty list is shown.
				notices.clear();
				Toast.makeText(PropertyManagementActivity.this,"当前没有小区公告", Toast.LENGTH_SHORT).show();
				setNoticeList();
				break;
			// default address updated: store it locally and reload notices if the community changed
			case 10021:
				// The index confirmed in the dialog is carried in arg1, so reopening the dialog
				// before this message arrives does not change which address is used.
				AddrInfo a=addrinfos.get(msg.arg1);
				Gson gson=new Gson();
				// The address and the updated userInfo are saved together in one storage call.
				Data[] datas=new Data[2];
				datas[0]=new Data("addrinfo", gson.toJson(a));
				String userinfo=InformationUtil.getCommonStorageData(PropertyManagementActivity.this, "userInfo");
				JSONObject jsonobj=new JSONObject();
				try {
					jsonobj=new JSONObject(userinfo);
					JSONObject customer=jsonobj.getJSONObject("customer");
					// Only customer.houseCode changes, so the next getUserInfo compares against
					// the new house.
					customer.put("houseCode",a.houseCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				datas[1]=new Data("userInfo",jsonobj.toString());
				InformationUtil.setCommonStorageData(PropertyManagementActivity.this, datas);
				// addrInfo is replaced and notices reloaded only when the community differs;
				// another house in the same community keeps the current list.
				if(!StringUtils.equals(a.commCode, addrInfo.commCode)){
					cell.setText(a.commName);
					addrInfo=a;
					queryCommunityAnnounce();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
