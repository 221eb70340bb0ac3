/*
 * Lists the signed-in customer's work orders of type "A" and lets the user open one or mark it
 * "D". onResume and each successful status change start queryWorkOrder, whose worker thread posts
 * the server's outcome to the handler. On the main thread the handler replaces workOrders and
 * hands it to the adapter through setList. Row taps and ORDERACTION messages index into that same
 * list by position. customerId and id are read from stored user info on the worker threads before
 * each request.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AdminRepairAdapter;
import com.hp.android.tanggang.common.WorkOrder;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminRepairActivity extends BaseActivity {

	private AdminRepairAdapter adapter;
	private static final int ORDERACTION = 2002;
	/**
	 * Starts empty and is reassigned only inside handleMessage, so every read by position sees the
	 * list the adapter was last given.
	 */
	private ArrayList<WorkOrder> workOrders = new ArrayList<WorkOrder>();
	/**
	 * Set by getUserInfo; it stays null if the stored user info cannot be parsed, and the request
	 * is then sent with it unset.
	 */
	private String customerId;
	private String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_repair);
		initUI();
	}
	
	
	private void initUI() {
		ListView listView = (ListView)findViewById(R.id.listView1);
		// The adapter is handed this handler; ORDERACTION messages carry a row position that is
		// looked up in workOrders.
		adapter = new AdminRepairAdapter(this, handler);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long rowId) {
				// Position indexes workOrders directly, which is the same list object passed to
				// the adapter in setList.
				WorkOrder wo = workOrders.get(position);
				Intent i = new Intent(AdminRepairActivity.this, AdminRepairDetailActivity.class);
				// The order is sent as Gson JSON under "workOrder", the key
				// AdminRepairDetailActivity decodes back into a WorkOrder.
				i.putExtra("workOrder", new Gson().toJson(wo));
				startActivity(i);
			}
			
		});
	}
	
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ORDERACTION:
				// arg1 is the list position, arg2 the action: 1 opens the details, 2 sets the status to "D"
				int arg1 = msg.arg1;
				int action = msg.arg2;
				// Every branch returns, so control never falls into the next case and the outer
				// super.handleMessage is not reached a second time.
				switch(action){
				case 1:
					WorkOrder wo = workOrders.get(arg1);
					Intent i = new Intent(AdminRepairActivity.this, AdminRepairDetailActivity.class);
					i.putExtra("workOrder", new Gson().toJson(wo));
					startActivity(i);
					super.handleMessage(msg);
					return;
				case 2:
					// The update runs on a worker thread; on success it posts 10051, which reloads
					// this list.
					changeWorkOrderStatus("D", workOrders.get(arg1).workOrderId);
					super.handleMessage(msg);
					return;
				default:
					super.handleMessage(msg);
					return;
				}
			case 10001:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminRepairActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminRepairActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10049:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// The parsed list becomes the backing list; for example, three returned orders
				// give three rows after setList.
				workOrders = (ArrayList<WorkOrder>) msg.obj;
				setList();
				break;
				
			case 10050:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// A new empty list replaces the old one, so rows from the previous query disappear
				// before the toast is shown.
				workOrders = new ArrayList<WorkOrder>();
				setList();
				
				Toast.makeText(AdminRepairActivity.this, "当前没有待处理的水电保修请求",
						Toast.LENGTH_SHORT).show();
				break;
			case 10051:
				// Posted by changeWorkOrderStatus after a successful update, so the list is
				// fetched again and shows the new status.
				queryWorkOrder();
				break;
			case 10100:
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
			}

			super.handleMessage(msg);

		}
	};
	
	private void setList() {
		adapter.setOrders(workOrders);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
	
		super.onResume();
		// Reloads on every resume, including a return from the detail screen, so a status changed
		// there is shown here.
		queryWorkOrder();
	}
	private void queryWorkOrder() {
		// The dialog is shown before the thread starts; the result cases in handleMessage dismiss
		// it.
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		new Thread() {
			public void run() {
			JSONObject json = new JSONObject();
			String response = "";
			String errorCode = "";
			JSONObject json1 = null;
			// Runs on the worker thread and fills customerId just before it goes into the request.
			getUserInfo();
			try {
				json.put("customerId", customerId);
				json.put("woType", "A");
				
				response = HttpUtil.prePostWithSign(AdminRepairActivity.this, "/api/platform.proc?",
						"queryEmpWorkOrders", json.toString(), handler, false);
				// An empty body or the literal "error" is treated as a network failure and posts
				// 10001.
				if (!StringUtils.isEmpty(response)
						&& !StringUtils.equals("error", response)) {
					json1 = new JSONObject(response);
					errorCode = json1.getString("errorCode");
					// Any errorCode other than "00000000" is a server-side failure; its errorMsg
					// is shown through 10002.
					if (!StringUtils.equals("00000000", errorCode)) {
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = json1.getString("errorMsg");
						handler.sendMessage(msg);

					} else {
							// getJSONArray throws JSONException when "workOrders" is absent, which
							// lands in the catch and posts 10001; an empty array posts 10050.
							JSONArray list = json1.getJSONArray("workOrders");
							if(list == null || list.length() == 0){
								
								handler.sendEmptyMessage(10050);
							} else {
							Gson gson = new Gson();
							Type listType = new TypeToken<List<WorkOrder>>(){}.getType();
							// The parsed list travels with 10049 and replaces the field on the
							// main thread, together with the adapter.
							ArrayList<WorkOrder> orders = gson.fromJson(list.toString(), listType);
							handler.sendMessage(handler.obtainMessage(10049, orders));
							}
					}
				} else {

					handler.sendEmptyMessage(10001);
				}
			} catch (JSONException e) {
				handler.sendEmptyMessage(10001);
			}
		}
	}
		.start();
	}
	
	private void changeWorkOrderStatus(String status, final String orderId ){
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		// Copied into a final local so the anonymous thread can read it.
		final String s = status;
		new Thread(){
			public void run(){
				JSONObject json = new JSONObject();
				String response = "";
				String errorCode = "";
				JSONObject json1 = null;
				getUserInfo();
				try{
					json.put("userId", id);
					json.put("workOrderId", orderId);
					json.put("workOrderStatus", s);
					response = HttpUtil.prePostWithSign(AdminRepairActivity.this, "/api/platform.proc?",
							"updateWorkOrderStatus", json.toString(), null, false);
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						json1 = new JSONObject(response);
						errorCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errorCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// Success does not touch workOrders; the reload is left to the 10051
							// case.
							handler.sendEmptyMessage(10051);
						} 

					} else {

						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * Expects stored "userInfo" JSON holding "customer" and "user" objects; a JSONException is
	 * only printed, so both fields keep their previous values.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			JSONObject customer = json.getJSONObject("customer");
			JSONObject user = json.getJSONObject("user");
			customerId = customer.getString("customerId");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
