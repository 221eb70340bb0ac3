/*
 * Shows the worker's list of outgoing express requests and carries out the actions on each row. On
 * every resume a background thread posts "empOutExpList" for the stored customer id and parses
 * each entry into a WorkOrder and an OutExpress at the same index. The main-thread handler then
 * refreshes the count badge and the list. The handler also takes SENDEDEXPRESS messages, with the
 * row index in arg1 and the action in arg2; the adapter is given this same handler. These open
 * price review, confirm shipment through the Retrofit service, or cancel through the signed post.
 * A successful confirm or cancel posts 10073, which runs the query again.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AdminSendedExpressAdapter;
import com.hp.android.tanggang.common.OutExpress;
import com.hp.android.tanggang.common.WorkOrder;
import com.hp.android.tanggang.model.RequestSendExpress;
import com.hp.android.tanggang.model.ResponseBase;
import com.hp.android.tanggang.net.ApiService;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.net.RestClient;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 代发快递页面
 */
public class AdminExpressSendActivity extends BaseActivity{
	
	/**
	 * Message code for row actions: arg1 indexes both lists, and arg2 selects 1 (price review), 4
	 * (confirm shipment) or 2 (cancel).
	 */
	private static final int SENDEDEXPRESS = 2002;
	//识单
	private RelativeLayout identifyField;
	//揽件
	private RelativeLayout collectionField;
	//代发
	private ImageView sendImg;
	private TextView sendText;
	private FrameLayout num_field;
	private TextView num_text;
	/**
	 * Number of rows whose expStatus is "A" or "B", shown in num_text; it is recomputed from
	 * scratch in setList.
	 */
	private int num;
	private ListView listView;
	private AdminSendedExpressAdapter adapter;
	/**
	 * Kept parallel with outExpressWorkOrders: row i of one belongs to row i of the other, because
	 * clicks and handler messages index both with the same position.
	 */
	private ArrayList<OutExpress> sendedlist=new ArrayList<OutExpress>();
	private ArrayList<WorkOrder> outExpressWorkOrders=new ArrayList<WorkOrder>();
	/**
	 * customerId becomes assignWorker in the list query and userId goes into the confirm request;
	 * both stay null if the stored userInfo cannot be parsed.
	 */
	private String customerId,userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_express_send);
		num=0;
		// Runs before the first onResume, so customerId is set by the time querySendExpress reads
		// it.
		getUserInfo();
		initUI();
	}
	
	private void initUI(){
		ImageView backArrow=(ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		listView=(ListView) findViewById(R.id.listView1);
		// The adapter gets the handler so row buttons can arrive as SENDEDEXPRESS messages; it is
		// attached to the ListView only in setList.
		adapter=new AdminSendedExpressAdapter(AdminExpressSendActivity.this,handler);
		
		sendImg=(ImageView) findViewById(R.id.receiving_express);
		sendText=(TextView) findViewById(R.id.express_receiving_text1);
		collectionField = (RelativeLayout) findViewById(R.id.collection_field);
		identifyField=(RelativeLayout) findViewById(R.id.identify_field);
		num_field=(FrameLayout) findViewById(R.id.num_field);
		num_text=(TextView) findViewById(R.id.num_text);
		num_text.setText(String.valueOf(num));
		setBottomBar();
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx,
					long arg3) {
				Intent intent = new Intent(AdminExpressSendActivity.this,
						AdminExpressDetailActivity.class);
				intent.putExtra("expressinfo", (Serializable) sendedlist.get(idx));
				// The same position idx picks the express and its work order, which relies on both
				// lists having the same order and length.
				intent.putExtra("workOrderId", outExpressWorkOrders.get(idx).workOrderId);
                intent.putExtra("woMemo", outExpressWorkOrders.get(idx).woMemo);
				startActivity(intent);

			}

		});
	}
	
	/**
	 * Counts pending rows before showing them; for statuses A, B and C the badge shows 2.
	 */
	private void setList(){
		num=0;
		for(int i=0;i<sendedlist.size();i++){
			OutExpress express=sendedlist.get(i);
			if(StringUtils.equals("A", express.expStatus) ||
					StringUtils.equals("B", express.expStatus))
				num++;
		}
		num_text.setText(String.valueOf(num));
		adapter.setExpress(sendedlist);
		adapter.setOrders(outExpressWorkOrders);
		// The adapter is attached again on every refresh, so the first successful query is what
		// makes the list visible.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	private void setBottomBar(){
		sendImg.setImageResource(R.drawable.receiving_express);
		sendText.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		
		// Each tab starts its screen and finishes this one, so the three tab screens replace each
		// other instead of stacking up.
		identifyField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(AdminExpressSendActivity.this,AdminExpressIdentifyActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				finish();
					
			}
		});
		
		collectionField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(AdminExpressSendActivity.this,AdminInExpressActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				finish();
			}
		});
		
		num_field.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Querying on every resume refreshes the list after returning from the detail or price
		// screens.
		querySendExpress();
	}

	private void querySendExpress() {
		// The loading dialog is shown on the main thread before the worker thread starts; each
		// result message code dismisses it.
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		new Thread(){

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("assignWorker", customerId);

					String response = HttpUtil
							.prePostWithSign(AdminExpressSendActivity.this,
									"/api/platform.proc?",
									"empOutExpList", json.toString(),
									handler, false);
					// An empty reply or the literal "error" counts as a network failure (10001).
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than "00000000" sends the server's errorMsg for a
						// toast.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray list = json1.getJSONArray("outExpList");
							// On an empty list only a toast appears, and the badge and rows keep
							// their previous values.
							if (list == null || list.length() == 0) {
								handler.sendEmptyMessage(10072);
							} else {
								// Both lists are replaced only after a successful, non-empty reply,
								// so on an error the previously shown rows stay in place. They are
								// built here and put in place on the main thread.
								final ArrayList<WorkOrder> newWorkOrders = new ArrayList<WorkOrder>();
								final ArrayList<OutExpress> newSendedlist = new ArrayList<OutExpress>();
								Gson gson = new Gson();
								for (int i = 0; i < list.length(); i++) {
									JSONObject obj = list.getJSONObject(i);
									JSONObject w = obj.getJSONObject("baseWorkorder");
									JSONObject e = obj.getJSONObject("expOutexpressinfo");
									WorkOrder wo = gson.fromJson(w.toString(), WorkOrder.class);
									// baseOrder is optional and is attached to the work order only
									// when the entry has it.
									if(obj.has("baseOrder")) {
										JSONObject o = obj.getJSONObject("baseOrder");
										if(o!=null){
											wo.order=gson.fromJson(o.toString(), WorkOrder.Order.class);
										}
									}
									OutExpress oe=gson.fromJson(e.toString(), OutExpress.class);
									newWorkOrders.add(wo);
									newSendedlist.add(oe);
								}
								// The post and the 10071 message go into the same main-thread
								// queue in this order, so the lists are swapped before setList
								// reads them.
								handler.post(new Runnable() {
									public void run() {
										outExpressWorkOrders = newWorkOrders;
										sendedlist = newSendedlist;
									}
								});
								handler.sendEmptyMessage(10071);
							}
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				}catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
			
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SENDEDEXPRESS:
				int which=msg.arg1;
				int sth=msg.arg2;
				switch(sth){
				case 1://审核价格
					Intent intent = new Intent(AdminExpressSendActivity.this,
							AdminExpressFixPriceActivity.class);
					intent.putExtra("expressinfo", (Serializable) sendedlist.get(which));
					intent.putExtra("workOrderId", outExpressWorkOrders.get(which).workOrderId);
					intent.putExtra("woMemo", outExpressWorkOrders.get(which).woMemo);
					startActivity(intent);
					break;
				case 4://确认发货
					// The row's express number is what sendExpress sends as the out-express id.
					sendExpress(sendedlist.get(which).expNo);
					break;
				case 2://取消发货
					// Cancel sends the sender's customer id (SCustomerId) together with the row's
					// work order id.
					cancelSendedExpress(outExpressWorkOrders.get(which).workOrderId,sendedlist.get(which).SCustomerId);
					break;
				}
				break;
			// errorMsg from the server travels in msg.obj.
			case 10002:
				// 异常处理
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminExpressSendActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10072:
				// 列表为空
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminExpressSendActivity.this,
						"当前没有待处理的代发快递请求", Toast.LENGTH_SHORT).show();
				break;
			case 10071:
				// 查询成功
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				setList();
				break;
			case 10001:
				// 网络异常
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminExpressSendActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10100:
				// 显示加载框
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				// 隐藏加载框
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			// Sent after a successful confirm or cancel; the query shows the dialog again and
			// reloads both lists.
			case 10073:
				// 刷新列表
				querySendExpress();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	//确认发货
	private void sendExpress(String workOrderId){
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		// Retrofit delivers these callbacks on the Android main thread, so failure can show the
		// toast and dismiss the dialog directly.
		ApiService api=RestClient.getService();
		RequestSendExpress request=new RequestSendExpress();
		request.setExpOutexpressId(workOrderId);
		request.setUserId(userId);
		api.sendExpress(request,new Callback<ResponseBase>() {

			@Override
			public void failure(RetrofitError arg0) {
				Toast.makeText(AdminExpressSendActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
			}

			@Override
			public void success(ResponseBase resp, Response reponse) {
				// A failed errorCode goes through 10002 for its toast; on success the dialog stays
				// up until the 10073 requery finishes.
				if(!"00000000".equals(resp.getErrorCode())){
					Message msg = handler.obtainMessage();
					msg.what = 10002;
					msg.obj = resp.getErrorMsg();
					handler.sendMessage(msg);
					if(pd!=null && pd.isShowing()){
						pd.dismiss();
					}
				}else{
					handler.sendEmptyMessage(10073);
				}
			}
			
		});
	}
	
	//取消代发
	private void cancelSendedExpress(final String workOrderId,final String cId){
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		// Runs the signed cancel post off the main thread and reports the result only through
		// handler messages.
		new Thread(){

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("customerId", cId);
					json.put("workOrderId", workOrderId);

					String response = HttpUtil
							.prePostWithSign(AdminExpressSendActivity.this,
									"/api/platform.proc?",
									"empSendExpOutCancel", json.toString(),
									handler, false);
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10073);
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				}catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
			
		}.start();
	}

	/**
	 * Reads the stored "userInfo" JSON; on a parse error the stack trace is printed and both ids
	 * keep their earlier values.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(AdminExpressSendActivity.this, "userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			customerId = json.getJSONObject("customer").getString(
					"customerId");
			userId = json.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
