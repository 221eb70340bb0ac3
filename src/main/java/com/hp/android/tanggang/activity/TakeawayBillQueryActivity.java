/*
 * Lists the signed-in user's takeaway orders, filtered by a row of four period tabs and a row of
 * six status tabs. Each tab tap or resume runs queryOrder on a worker thread, which posts a signed
 * request and parses orders and merchants into fresh lists. It swaps those lists in on the UI
 * thread and then sends a message code to the handler. The handler dismisses the progress dialog,
 * shows a toast and rebinds the list, first fetching evaluation flags for "D" orders when there
 * are any. Row actions arrive as BILLACTION messages that open other screens or change an order's
 * status, and a status change triggers a fresh query.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.BillAdapter;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeawayBillQueryActivity extends BaseActivity{
	/**
	 * Parallel arrays: index i of each field array pairs with the same index of its text array,
	 * and the index is stored as the view's tag.
	 */
	private int[] type_field1_resource = {R.id.type1,R.id.type2,R.id.type3,R.id.type4};
	private int[] type_text1_resource = {R.id.all_text,R.id.recent_1month_text,R.id.recent_3month_text,R.id.recent_6month_text};
	private int[] type_field2_resource = {R.id.type2_1,R.id.type2_2,R.id.type2_3,R.id.type2_4,R.id.type2_5,R.id.type2_6};
	private int[] type_text2_resource = {R.id.all_text1,R.id.wait_pay_text,R.id.wait_deliver_text,R.id.wait_confirm_text,R.id.refunding_text,R.id.completed_text};
	
	private TextView[] type_text1;
	private TextView[] type_text2;
	private int between;
	/**
	 * Indexed like the period tabs; 0 leaves "between" out of the request.
	 */
	private int[] between_list = {0,1,3,6};
	private String status;
	/**
	 * Indexed like the status tabs; "X" leaves "orderStatus" out of the request, and any other
	 * letter is sent as is.
	 */
	private String[] status_list = {"X","A","B","C","E","D"};
	private PullToRefreshListView listView;
	private BillAdapter adapter;
	private int selectIdx1,selectIdx2;
	private ArrayList<Order> orders = new ArrayList<Order>();
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();
	/**
	 * orderMap maps list position to orderId for orders with status "D", and orderMap1 maps the
	 * other way. Both are replaced together with orders by queryOrder.
	 */
	private HashMap<Integer,String> orderMap = new HashMap<Integer, String>();
	private HashMap<String,Integer> orderMap1 = new HashMap<String,Integer>();
	/**
	 * Refreshed by getUserInfo before each request; keeps its previous value if parsing fails.
	 */
	private String id;
	/**
	 * Handled below, with arg1 as a row index into orders and arg2 as the action code.
	 */
	private static final int BILLACTION = 2000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeaway_bill_query);
		initUI();
	}
	/**
	 * Resets both filters to their first tab, which matches the red highlight set further down,
	 * and wires each tab to its row's listener.
	 */
	private void initUI(){
		between = 0;
		status = "X";
		selectIdx1 = 0;
		selectIdx2 = 0;
		RelativeLayout type_field1[] = new RelativeLayout[type_field1_resource.length];
		type_text1 = new TextView[type_text1_resource.length];
		for(int i = 0;i<type_field1_resource.length;i++){
			type_field1[i] = (RelativeLayout)findViewById(type_field1_resource[i]);
			type_field1[i].setTag(i);
			type_text1[i] = (TextView)findViewById(type_text1_resource[i]);
			type_field1[i].setOnClickListener(listener1);
		}
		RelativeLayout type_field2[] = new RelativeLayout[type_field2_resource.length];
		type_text2 = new TextView[type_text2_resource.length];
		for(int i = 0;i<type_field2_resource.length;i++){
			type_field2[i] = (RelativeLayout)findViewById(type_field2_resource[i]);
			type_field2[i].setTag(i);
			type_text2[i] = (TextView)findViewById(type_text2_resource[i]);
			type_field2[i].setOnClickListener(listener2);
		}
		ImageView backarrow = (ImageView)findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		type_text1[0].setTextColor(getResources().getColor(R.color.filter_red));
		type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));
		// The adapter is given the handler, so messages it sends are handled on the UI thread
		// below.
		adapter = new BillAdapter(this,handler);
		listView = (PullToRefreshListView)findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int idx, long arg3) {
				Intent i = new Intent(TakeawayBillQueryActivity.this, TakeawayBillDetailActivity.class);
				// The pull-to-refresh list counts its header as position 0, so position 1 maps to
				// orders.get(0).
				i.putExtra("orderid", orders.get(idx - 1).orderId);
				i.putExtra("judgeStatus", orders.get(idx - 1).judged);
				startActivity(i);
			}			
		});
	}
	/**
	 * Reads the fields as they are now. Because queryOrder posts its swap before sending its
	 * message, the new lists are already in place when this runs from the handler.
	 */
	private void setBillList(){
		adapter.setOrders(orders);
		adapter.setMerchants(merchants);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Changing the period also resets the status row to "all". Example: tapping the third tab sets
	 * selectIdx1 = 2, between = 3 and status = "X", then queries.
	 */
	private View.OnClickListener listener1 = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int idx = (Integer)view.getTag();
			if(idx!=selectIdx1){
				for(int i = 0;i<type_field1_resource.length;i++){
					if(i == idx){
						type_text1[i].setTextColor(getResources().getColor(R.color.filter_red));
						selectIdx1 = i;
					}else{
						type_text1[i].setTextColor(getResources().getColor(R.color.black));
					}
				}
				// Clears the old status highlight before marking tab 0.
				type_text2[selectIdx2].setTextColor(getResources().getColor(R.color.black));
				type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));
				selectIdx2 = 0;
				between = between_list[selectIdx1];
				status = status_list[selectIdx2];
				queryOrder();
			}
		}
	};
	/**
	 * Keeps the period and changes only the status. For example, tab index 5 sends "D".
	 */
	private View.OnClickListener listener2 = new View.OnClickListener() {		
		@Override
		public void onClick(View view) {
			int idx = (Integer)view.getTag();
			if(idx!=selectIdx2){
				for(int i = 0;i<type_field2_resource.length;i++){
					if(i == idx){
						type_text2[i].setTextColor(getResources().getColor(R.color.filter_red));
						selectIdx2 = i;
					}else{
						type_text2[i].setTextColor(getResources().getColor(R.color.black));
					}
				}
				status = status_list[selectIdx2];
				queryOrder();
			}
		}		
	};
	/**
	 * This also performs the first load, since onCreate does not query.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		queryOrder();
	}
	//查询订单
	private void queryOrder(){
		// Shown only if not already showing; every end path of the query dismisses it through the
		// handler.
		if(pd!=null && !pd.isShowing()){
			pd.show();
		}
		Thread queryOrderThd = new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				// The new lists start empty and are put in place on the UI thread just before each
				// message below. On any failure the handler still calls setBillList, so the screen
				// shows an empty list rather than old rows.
				final ArrayList<Order> newOrders = new ArrayList<Order>();
				final ArrayList<Merchant> newMerchants = new ArrayList<Merchant>();
				final HashMap<Integer,String> newOrderMap = new HashMap<Integer, String>();
				final HashMap<String,Integer> newOrderMap1 = new HashMap<String,Integer>();
				Runnable putInPlace = new Runnable() {
					@Override
					public void run() {
						orders = newOrders;
						merchants = newMerchants;
						orderMap = newOrderMap;
						orderMap1 = newOrderMap1;
					}
				};
				try {
					json.put("userId", id);
					json.put("orderType", "C");
					// A period of 0 sends no "between" field.
					if(between>0) json.put("between", between);
					if(!StringUtils.equals("X", status)) json.put("orderStatus", status);
					// Failure is detected from an empty or "error" response in the check below.
					String response = HttpUtil.prePostWithSign(TakeawayBillQueryActivity.this, "/api/platform.proc?", "queryUserOrders",json.toString(), handler,false);
					if(StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
						handler.post(putInPlace);
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.post(putInPlace);
							handler.sendMessage(msg);
						}else{
							JSONArray orderArray = json1.getJSONArray("orderInfoList");
							// An empty list still swaps in the empty lists, so 10035 rebinds an
							// empty screen.
							if(orderArray==null || orderArray.length()==0){
								handler.post(putInPlace);
								handler.sendEmptyMessage(10035);
							}else{
								Gson gson = new Gson();
								for(int i = 0;i<orderArray.length();i++){
									Order order = gson.fromJson(orderArray.getJSONObject(i).getJSONObject("order").toString(), Order.class);
									newOrders.add(order);
									// Orders and merchants are appended once per element, so index
									// i matches in both lists and in orderMap.
									if(StringUtils.equals("D",order.orderStatus)){
										newOrderMap.put(i, order.orderId);
										newOrderMap1.put(order.orderId, i);
									}
									newMerchants.add(gson.fromJson(orderArray.getJSONObject(i).getJSONObject("merchant").toString(), Merchant.class));
								}
								// Handler queues run in FIFO order, so the swap runs before 10034
								// is handled.
								handler.post(putInPlace);
								handler.sendEmptyMessage(10034);
							}
						}
					}
				} catch (JSONException e) {
					handler.post(putInPlace);
					handler.sendEmptyMessage(10001);
				}
			}	
		};
		queryOrderThd.start();
	}
	//修改订单状态
	private void changeOrderStatus(final String orderId,final String status){
		if(pd!=null && !pd.isShowing()){
			pd.show();
		}
		Thread changeThd = new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderId", orderId);
					json.put("orderStatus", status);
					String response = HttpUtil.prePostWithSign(TakeawayBillQueryActivity.this, "/api/platform.proc?", "updateOrderStatus",json.toString(), handler,false);
					if(StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
						// Reuses the network-error path, which dismisses the dialog and rebinds
						// the current lists.
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(10065);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}	
		};
		changeThd.start();
	}
	//查询是否评论过
	private void queryOrderJudgeStatus(final String orderIds){
		Thread queryJudgeThd = new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderIds", orderIds);
					String response = HttpUtil.prePostWithSign(TakeawayBillQueryActivity.this, "/api/platform.proc?", "queryEvaluateInd",json.toString(), handler,false);
					if(StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							JSONArray evaArray = json1.getJSONArray("evaluateIndBeanList");
							if(evaArray==null || evaArray.length()==0){
								// With no flags returned, 10064 just dismisses the dialog and
								// rebinds.
								handler.sendEmptyMessage(10064);	
							}else{
								final HashMap<String,String> judged = new HashMap<String,String>();
								for(int i = 0;i<evaArray.length();i++){
									String s = evaArray.getJSONObject(i).getString("evaluateInd");
									String oid = evaArray.getJSONObject(i).getString("orderId");
									// A repeated orderId keeps the last evaluateInd.
									judged.put(oid, s);
								}
								// The flags are set on the UI thread, in the list shown by then.
								handler.post(new Runnable() {
									@Override
									public void run() {
										// Looks up the position through orderMap1. IDs missing
										// from the current map are skipped, so a list swapped in
										// meanwhile is not indexed out of range by old positions.
										for(String oid : judged.keySet()){
											if(orderMap1.containsKey(oid)){
												int idx = orderMap1.get(oid);
												orders.get(idx).judged = judged.get(oid);
											}
										}
									}
								});
								// Sent after the post, so the flags are set before 10063 rebinds
								// the list.
								handler.sendEmptyMessage(10063);	
							}							
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}	
		};
		queryJudgeThd.start();
	}
	/**
	 * Expects stored JSON shaped like {"user":{"userId":...}}. On a parse error it only logs and
	 * leaves id as it was.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Created while the activity is built on the main thread, so every case runs on the UI thread.
	 * 10001 is a network or parse failure, 10002 carries the server's errorMsg, 10035 means no
	 * orders, and 10034 means orders were loaded.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 10001:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(TakeawayBillQueryActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				setBillList();
				break;
			case 10035:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(TakeawayBillQueryActivity.this, "没有订单信息", Toast.LENGTH_SHORT).show();
				setBillList();
				break;
			case 10002:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(TakeawayBillQueryActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
				setBillList();
				break;
			case 10034:
				// Keeps the dialog up and chains the evaluation query when there are "D" orders.
				// Example: orderMap {0:"a", 2:"b"} builds "a,b," and the trim gives "a,b". HashMap
				// order is unspecified, so the ID order can vary.
				if(orderMap.size()>0){
					StringBuilder sb = new StringBuilder();
					for(int id : orderMap.keySet()){
						sb.append(orderMap.get(id)).append(",");
					}
					String orderIds = sb.toString();
					orderIds = orderIds.substring(0,orderIds.length()-1);
					queryOrderJudgeStatus(orderIds);
					break;
				}
				// This runs only when no "D" orders were found, so the list shows without
				// evaluation flags.
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				setBillList();
				break;
			case 10063:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				setBillList();
				break;
			case 10064:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				setBillList();
				break;
			// 10100 shows the dialog and 10101 dismisses it, each only when that changes its
			// state.
			case 10100:
				if(pd!=null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			// Sent after a successful status update, so the list reloads with the current filters.
			case 10065: //重新查询
				queryOrder();
				break;
			case BILLACTION:
				// idx1 indexes orders directly, with no header offset, unlike the row click
				// listener.
				int idx1 = msg.arg1;
				int what = msg.arg2;
				Intent i;
				switch(what){
				case 1: //点击支付
					i = new Intent(TakeawayBillQueryActivity.this, PaymentConfirmActivity.class);
					i.putExtra("order", (Serializable)orders.get(idx1));
					startActivity(i);
					break;
				case 2: //点击确认收货
					// Sends status "I"; a success reloads the list through 10065.
					changeOrderStatus(orders.get(idx1).orderId, "I");
					break;
				case 3: //确认付款
					i = new Intent(TakeawayBillQueryActivity.this, ConfirmPayActivity.class);
					i.putExtra("orderid", orders.get(idx1).orderId);
					i.putExtra("price", orders.get(idx1).actAmt);
					startActivity(i);
					break;
				case 4: //退款
					i = new Intent(TakeawayBillQueryActivity.this, TakeawayRefundActivity.class);
					i.putExtra("orderid", orders.get(idx1).orderId);
					// The same screen handles refund and complaint, told apart by type "E" here
					// and "F" in case 7.
					i.putExtra("type", "E");
					startActivity(i);
					break;
				case 5: //点击评价
					i = new Intent(TakeawayBillQueryActivity.this, PayEvaluationActivity.class);
					i.putExtra("orderid", orders.get(idx1).orderId);
					startActivity(i);
					break;
				case 6: //点击隐藏
					// Sends status "J"; a success reloads the list through 10065.
					changeOrderStatus(orders.get(idx1).orderId, "J");
					break;
				case 7: //点击投诉
					i = new Intent(TakeawayBillQueryActivity.this, TakeawayRefundActivity.class);
					i.putExtra("orderid", orders.get(idx1).orderId);
					i.putExtra("type", "F");
					startActivity(i);
					break;
				}
				break;
			default:
				break;			
			}
			// Called after every case, including unknown codes.
			super.handleMessage(msg);
		}
	};
}
