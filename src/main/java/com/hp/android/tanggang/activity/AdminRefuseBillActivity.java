/*
 * Lets the user pick one of four fixed reasons and submit an order status change with that reason
 * as the memo. The order id and target status come from the starting Intent. state_list is shared
 * with HobbyAdapter and kept to exactly one selection by the item click listener. The confirm
 * button finds the selected index and calls changeOrderStatus, which posts a signed
 * "updateOrderStatus" on a worker thread and reports back through handler; on success it toasts
 * and finishes.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminRefuseBillActivity extends  BaseActivity{

	private String orderid,orderstatus,id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_refuse_bill);
		
		// getExtras() is dereferenced directly, so the starting Intent must carry extras; both
		// strings are sent unchanged in the request.
		orderid = getIntent().getExtras().getString("orderid");
		orderstatus = getIntent().getExtras().getString("orderstatus");
		
		initUI();
	}
	
	
	private HobbyAdapter adapter;
	
	/**
	 * 状态数据源
	 */
	private boolean[] state_list = {true,false,false,false};
	
	/**
	 * 名称数据源
	 */
	private String[] text_list = {"订单太多,时间赶不上","商品已售完","不在外送范围内","其他"};
	
	/**
	 * Set on the UI thread when confirm is tapped and read by the worker thread to choose the memo
	 * text.
	 */
	private int selectIdx;
	
	private void initUI(){
		getUserInfo();
		ImageView complete = (ImageView)findViewById(R.id.confirm);
		complete.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {

				boolean flag = false;
				// The first true entry wins. Example: after tapping the third row, state_list is
				// {false,false,true,false}, so selectIdx becomes 2 and the memo is "不在外送范围内".
				for(int i = 0 ; i < state_list.length ; i ++){
					if(state_list[i]){
						flag = true;
						selectIdx = i;
						break;
					}
				}
				
				if(!flag){
					Toast.makeText(AdminRefuseBillActivity.this, "请先选择一种原因", Toast.LENGTH_SHORT).show();
					return;
				}else{
					changeOrderStatus();
				}
			}
			
		});
		
		ImageView arrow = (ImageView)findViewById(R.id.back_arrow);
		arrow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				finish();
			}
		});
		
		ListView listview = (ListView)findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);
		adapter.setTextDataSource(text_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			/**
			 * listview的监听是处理adapter中state_list,并且改变adapter中对应的数据.
			 */
			public void onItemClick(AdapterView<?> arg0, View arg1, int which,
					long arg3) {
				// This changes the same array instance the adapter holds, so selecting one row
				// clears every other row; the notify then redraws the marks.
				for(int i = 0 ; i < state_list.length ; i ++){
					if(i == which){
						state_list[i] = true;
					}else{
						state_list[i] = false;
					}
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * 获取信息储存中的userID
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
			try {
				JSONObject jo = new JSONObject(userinfo);
				JSONObject jou = jo.getJSONObject("user");
				id = jou.getString("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Codes 10001, 10002 and 10065 dismiss the dialog that changeOrderStatus showed before they
	 * toast.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 10100:
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10001:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(AdminRefuseBillActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(AdminRefuseBillActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10065:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(AdminRefuseBillActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
				// After a successful update the screen closes and returns to the previous
				// activity.
				finish();
				break;
			}
			
			super.handleMessage(msg);
		};
	};
	
	private void changeOrderStatus(){
		
		// The dialog is shown on the UI thread before the worker starts.
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
     	new Thread(){
     		public void run() {
     			JSONObject json = new JSONObject();
     			String resp = "";
     			
     			// The user id is read again on the worker thread right before the request is
     			// built.
     			getUserInfo();
     			try {
     				json.put("userId", id);
     				json.put("orderId", orderid);
     				json.put("orderStatus", orderstatus);
     				// The server receives the reason text itself, not its index.
     				json.put("memo", text_list[selectIdx]);
     				resp = HttpUtil.prePostWithSign(AdminRefuseBillActivity.this, "/api/platform.proc?", "updateOrderStatus", json.toString(), handler, false);
     				// An empty reply or the literal "error" counts as a network failure.
     				if(StringUtils.isEmpty(resp) || StringUtils.equals("error", resp)){
     					handler.sendEmptyMessage(10001);
     					return;
     				}
     				JSONObject jObject = new JSONObject(resp);
     				String errCode = jObject.getString("errorCode");
					// Any errorCode other than "00000000" sends the server's errorMsg as the toast
					// text.
					if (!StringUtils.equals("00000000",errCode)) {
						Message msg=handler.obtainMessage();
						msg.what=10002;
						msg.obj = jObject.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					}else{
						handler.sendEmptyMessage(10065);
					}
     			} catch (JSONException e) {
     				// Malformed JSON or a missing errorCode is reported as a network error, which
     				// also dismisses the dialog.
     				handler.sendEmptyMessage(10001);
     			}
     		};
     	}.start();
	}
}
