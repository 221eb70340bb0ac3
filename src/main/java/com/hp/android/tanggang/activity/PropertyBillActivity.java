/*
 * Shows one property-fee order and lets the user go on to pay it. onCreate reads the orderId extra
 * and the stored user and address JSON, and initUI builds the title, click handlers and an empty
 * adapter. Each onResume starts a background thread that posts queryOrderInfo with orderId and
 * userId, parses the reply into order and goodsList, then signals the handler. The handler runs on
 * the main thread and fills in the amount, the goods list and the pay button. The pay button hands
 * the shared order field to PaymentConfirmActivity.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.PropertyBillAdapter;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.OrderGoodsBeanList;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyBillActivity extends BaseActivity{
	/**
	 * Replaced wholesale by the worker thread on each successful query; the handler reads it only
	 * after message 10043.
	 */
	private ArrayList<OrderGoodsBeanList> goodsList=new ArrayList<OrderGoodsBeanList>();
	private Order order;
	private String customerName;
	private AddrInfo addrinfo;
	private ListView listView;
	private PropertyBillAdapter adapter;
	private TextView pay_num;
	private RelativeLayout payBtn;
	/**
	 * orderId comes from the launch intent; id is the userId filled in by getUserInfo.
	 */
	private String orderId,id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_bill);
		// The launching intent must carry extras with an orderId; it is read once and reused on
		// every resume.
		orderId=this.getIntent().getExtras().getString("orderId");
		getUserInfo();
		Gson gson=new Gson();
		getUserInfo();
		String addr=InformationUtil.getCommonStorageData(this, "addrinfo");
		// The stored address must parse, because initUI dereferences addrinfo to build the title.
		addrinfo=gson.fromJson(addr, AddrInfo.class);
		initUI();
	}
	private void initUI(){
		TextView title=(TextView)findViewById(R.id.title);
		// customerName is set by getUserInfo, so getUserInfo has to run before initUI.
		title.setText(addrinfo.getAddressString()+customerName+"业主的物管缴费订单");
		pay_num=(TextView)findViewById(R.id.pay_num);
		payBtn=(RelativeLayout)findViewById(R.id.pay_btn);
		ImageView backArrow=(ImageView)findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PropertyBillActivity.this.finish();
			}
		});
		payBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(PropertyBillActivity.this,PaymentConfirmActivity.class);
				// Passes the order from the most recent successful query.
				i.putExtra("order", order);
				PropertyBillActivity.this.startActivity(i);
			}
		});
		listView=(ListView)findViewById(R.id.listView1);
		// The adapter is attached to the ListView only in setList, after data has arrived.
		adapter=new PropertyBillAdapter(this);
	}
	private void setList(){
		// The same adapter is rebound with the newest goodsList after every load.
		adapter.setGoodsList(goodsList);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Queries again on every resume, so coming back from payment shows the current status and
		// amount.
		queryOrderInfo();
	}
	private void queryOrderInfo(){
		new Thread(){
			public void run() {
				try {
					// Re-reads user info on the worker thread so that the userId sent is the
					// stored one.
					getUserInfo();
					JSONObject json1=new JSONObject();
					json1.put("orderId",orderId);
					json1.put("userId",id);
					String response=HttpUtil.prePostWithSign(PropertyBillActivity.this,"/api/platform.proc?", "queryOrderInfo", json1.toString(),handler,true);
					// An empty response, or the literal "error", is reported as a network failure
					// (10001).
					if(!StringUtils.isEmpty(response)&&!StringUtils.equals("error", response)){
						JSONObject json2=new JSONObject(response);
						String errCode=json2.getString("errorCode");
						// Any errorCode other than "00000000" shows the server's errorMsg through
						// message 10002.
						if(!StringUtils.equals("00000000", errCode)){
							Message msg=handler.obtainMessage();
							msg.what=10002;
							msg.obj=json2.get("errorMsg");
							handler.sendMessage(msg);
						}else{
							Gson gson=new Gson();
							// order and goodsList are assigned before 10043 is sent, so the
							// handler sees both.
							order=gson.fromJson(json2.getJSONObject("order").toString(), Order.class);
							JSONArray goods=json2.getJSONArray("orderGoodsBeanList");
							Type listType=new TypeToken<ArrayList<OrderGoodsBeanList>>(){}.getType();
							goodsList=gson.fromJson(goods.toString(), listType);
							handler.sendEmptyMessage(10043);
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
	 * Created as a field while the activity is constructed, so its messages are handled on the
	 * main thread, where views can be touched.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what)
			{
			// network error
			case 10001:
				Toast.makeText(PropertyBillActivity.this,"网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			// server returned an error message
			case 10002:
				Toast.makeText(PropertyBillActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// show progress dialog
			case 10100:
				// 10100 and 10101 show and hide pd; the checks keep show and dismiss from
				// repeating.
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
			// order info loaded
			case 10043:
				pay_num.setText(order.actAmt+"元");
				setList();
				// The pay button stays visible only while orderStatus is "A"; every other status
				// hides it.
				if(StringUtils.equals("A", order.orderStatus)){
					payBtn.setVisibility(View.VISIBLE);
				}else{
					payBtn.setVisibility(View.GONE);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * If the stored JSON fails to parse, id and customerName keep their previous values.
	 */
	private void getUserInfo(){
		String userinfo=InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json=new JSONObject(userinfo);
			JSONObject customer=json.getJSONObject("customer");
			id=json.getJSONObject("user").getString("userId");
			customerName=customer.getString("customerName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
