/*
 * Lists a merchant's orders for an admin, filtered by a period value and a status code chosen from
 * two rows of tappable fields, and lets the admin act on each order. Tapping a field or resuming
 * the screen calls queryOrder, which posts the merchant code and filters from a worker thread and
 * reports back only through the handler. The handler, on the UI thread, swaps in the new order
 * list and rebinds the adapter. Order actions arrive at the same handler as BILLACTION messages;
 * each either posts a status change through changeOrderStatus, whose success triggers a fresh
 * query, or opens the refuse screen. The orders field is the shared state, and the list view, item
 * clicks and order actions all index into it by position.
 */
package com.hp.android.tanggang.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AdminBillAdapter;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminBillQueryActivity extends BaseActivity{

	/**
	 * Parallel arrays: position i of the period row pairs a clickable field with its label and
	 * with between_list[i]; the index is stored as the field's view tag.
	 */
	private int[] type_field1_resource = {R.id.type1,R.id.type2,R.id.type3,R.id.type4};
	private int[] type_text1_resource = {R.id.all_text,R.id.recent_1month_text,R.id.recent_3month_text,R.id.recent_6month_text};
	
	/**
	 * Status row: five fields and labels, matched by position to status_list.
	 */
	private int[] type_field2_resource = {R.id.type2_1,R.id.type2_2,R.id.type2_3,R.id.type2_4,R.id.type2_5};
	private int[] type_text2_resource = {R.id.all_text1,R.id.wait_pay_text,R.id.wait_deliver_text,R.id.wait_confirm_text,R.id.refunding_text};
	
	/**
	 * Supplied by the launching intent under "merchant"; its merchantCode is sent with every
	 * query.
	 */
	private Merchant merchant;
	
	private TextView[] type_text1;
	private TextView[] type_text2;
	/**
	 * Current filters read by queryOrder; between 0 and status "X" both mean no filter, so that
	 * key is left out of the request.
	 */
	private int between;
	private String status;
	/**
	 * Index of the highlighted field in each row; a tap on the already selected index is ignored.
	 */
	private int selectIdx1;
	private int selectIdx2;
	/**
	 * Example: tapping the third period field (tag 2) sets between to between_list[2] = 3.
	 */
	private int[] between_list = {0,1,3,6};
	private String[] status_list = {"X","B","F","H","D"};
	private AdminBillAdapter adapter;
	/**
	 * Message code for an order action, with arg1 the list position and arg2 the action number.
	 */
	private static final int BILLACTION = 2000;
	/**
	 * Replaced only from the handler, on the UI thread, when a query reply arrives.
	 */
	private ArrayList<Order> orders = new ArrayList<Order>();
	private ListView listView;
	/**
	 * User id that getUserInfo reads from stored user info on a worker thread; it is sent with
	 * status changes.
	 */
	private String id;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_bill_query);
		// getExtras() must be non-null and hold a Merchant under "merchant", or this line throws.
		merchant = (Merchant) getIntent().getExtras().getSerializable("merchant");
		// No query here: onResume follows onCreate and loads the first list.
		initUI();
	}
	
	/**
	 * Resets the filters to no period and all statuses, wires both filter rows and item clicks,
	 * and highlights the first field of each row to match.
	 */
	private void initUI(){
		between = 0;
		status = "X";
		selectIdx1 = 0;
		selectIdx2 = 0;
		RelativeLayout[] type_field1 = new RelativeLayout[4];
		type_text1 = new TextView[4];
		for(int i=0;i<type_field1.length;i++){
			type_field1[i] = (RelativeLayout) findViewById(type_field1_resource[i]);
			type_field1[i].setTag(i);
			type_text1[i] = (TextView) findViewById(type_text1_resource[i]);
			type_field1[i].setOnClickListener(listener1);
		}
		
		// Only the first five slots (length - 1) are filled and tagged, matching the five status
		// resource ids.
		RelativeLayout[] type_field2 = new RelativeLayout[6];
		type_text2 = new TextView[6];
		for(int i=0;i<type_field2.length-1;i++){
			type_field2[i] = (RelativeLayout) findViewById(type_field2_resource[i]);
			type_field2[i].setTag(i);
			type_text2[i] = (TextView) findViewById(type_text2_resource[i]);
			type_field2[i].setOnClickListener(listener2);
		}
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				AdminBillQueryActivity.this.finish();
			}
		});
		
		type_text1[0].setTextColor(this.getResources().getColor(R.color.filter_red));
		type_text2[0].setTextColor(this.getResources().getColor(R.color.filter_red));
		
		// The adapter is given this handler, where BILLACTION messages are decoded.
		adapter = new AdminBillAdapter(AdminBillQueryActivity.this,handler);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
				Intent i = new Intent(AdminBillQueryActivity.this,AdminBillDetailActivity.class);
				// idx indexes orders, the same list that was last bound to the adapter.
				i.putExtra("orderid", orders.get(idx).orderId);
				i.putExtra("customerId", orders.get(idx).phoneNo);
				startActivity(i);
			}
			
		});
    }
	
	/**
	 * Period row: highlights the tapped field, resets the status row to its first field ("X"),
	 * then queries again. Example: tag 3 sets between to 6 and status to "X", so the request
	 * carries between but no orderStatus.
	 */
	private View.OnClickListener listener1 = new View.OnClickListener(){

		public void onClick(View view) {
			int idx = (Integer) view.getTag();
			if(idx==selectIdx1){
				return;
			}
			for(int i=0;i<type_field1_resource.length;i++){
				if(i==idx){
					type_text1[i].setTextColor(AdminBillQueryActivity.this.getResources().getColor(R.color.filter_red));
					selectIdx1 = i;
				}else{
					type_text1[i].setTextColor(AdminBillQueryActivity.this.getResources().getColor(R.color.black));
				}
			}
			// The old status is set to black before index 0 is set to red, so when selectIdx2 is
			// already 0 it still ends up red.
			type_text2[selectIdx2].setTextColor(AdminBillQueryActivity.this.getResources().getColor(R.color.black));
			type_text2[0].setTextColor(AdminBillQueryActivity.this.getResources().getColor(R.color.filter_red));
			selectIdx2 = 0;
			between = between_list[selectIdx1];
			status = status_list[selectIdx2];
			queryOrder();
		}
	};
	/**
	 * Status row: keeps the current period and changes only the status, e.g. tag 2 gives status
	 * "F".
	 */
	private View.OnClickListener listener2 = new View.OnClickListener(){

		public void onClick(View view) {
			int idx = (Integer) view.getTag();
			if(idx==selectIdx2){
				return;
			}
			for(int i=0;i<type_field2_resource.length;i++){
				if(i==idx){
					type_text2[i].setTextColor(AdminBillQueryActivity.this.getResources().getColor(R.color.filter_red));
					selectIdx2 = i;
				}else{
					type_text2[i].setTextColor(AdminBillQueryActivity.this.getResources().getColor(R.color.black));
				}
			}
			status = status_list[selectIdx2];
			queryOrder();
		}
	};
	
	private void setBillList(){
		adapter.setOrders(orders);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
    }
	
	/**
	 * Queries on every return to the screen, so the list reflects changes made while another
	 * screen was in front.
	 */
	protected void onResume(){
		super.onResume();
		queryOrder();
	}
	
	/**
	 * Runs the network call off the UI thread and touches no views or orders there. Each outcome
	 * is posted as a message: 10001 for no response, "error" or unparsable JSON; 10002 with the
	 * server's errorMsg when errorCode is not "00000000"; 10035 with an empty list; 10034 with the
	 * filtered list.
	 */
	private void queryOrder(){
		if(!pd.isShowing()){
			pd.show();
		}
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
		        // Refreshes id, although the query itself does not send it.
		        getUserInfo();
		        try {
		        	json.put("merchantCode", merchant.merchantCode);
		        	if(between>0){
		        		json.put("between", between);
		        	}
		        	if(!StringUtils.equals("X", status)){
		        		json.put("orderStatus", status);	
		        	}
		        	// The handler is passed along, so the call may post its own messages to it.
		        	String response = HttpUtil.prePostWithSign(
		                    AdminBillQueryActivity.this, "/api/platform.proc?",
		                    "queryMerchantOrders", json.toString(),handler,false);
		        	if(StringUtils.isEmpty(response)||StringUtils.equals("error", response)){
		        		handler.sendEmptyMessage(10001);
			        	return;
			        }
		        	JSONObject json1 = new JSONObject(response);
			        String errCode = json1.getString("errorCode");
			        if(!StringUtils.equals("00000000", errCode)){
			        	Message msg = handler.obtainMessage();
			        	msg.what = 10002;
			        	msg.obj = json1.getString("errorMsg");
			        	handler.sendMessage(msg);
			        	return;
			        }
					JSONArray orderArray = json1.getJSONArray("orderList");
					// Replaced, on the UI thread, only after a successful reply. An empty reply
					// therefore shows an empty list, and on failure the previous list stays on screen.
					ArrayList<Order> result = new ArrayList<Order>();
					if(orderArray==null||orderArray.length()==0){
						handler.obtainMessage(10035, result).sendToTarget();
			        	return;
					}
					Gson gson = new Gson();
					Type listType = new TypeToken<List<Order>>() {}.getType();
					ArrayList<Order> tmp = gson.fromJson(orderArray.toString(), listType);
					// Orders whose orderType is "X" are dropped. If every order is dropped, 10034
					// still arrives with an empty list and no toast, unlike 10035.
					for(int i=0;i<tmp.size();i++){
						Order o = tmp.get(i);
						if(!StringUtils.equals("X", o.orderType)){
							result.add(o);
						}
					}
					handler.obtainMessage(10034, result).sendToTarget();
					return;
		        } catch (JSONException e) {
		        	handler.sendEmptyMessage(10001);
		        }
			}
		}.start();
	}
	
	/**
	 * Posts a new status for one order on a worker thread. On success (10065) the handler runs
	 * queryOrder again rather than editing the list locally; errors use the same 10001/10002 codes
	 * as queryOrder.
	 */
	private void changeOrderStatus(final String orderId,final String status){
		if(pd != null&&!pd.isShowing()){
			pd.show();
		}
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
		        getUserInfo();
		        try {
		        	// id comes from getUserInfo just above; if the stored info can't be parsed it
		        	// keeps its earlier value.
		        	json.put("userId", id);
		        	json.put("orderId", orderId);
		        	json.put("orderStatus", status);
		        	String response = HttpUtil.prePostWithSign(
		                    AdminBillQueryActivity.this, "/api/platform.proc?",
		                    "updateOrderStatus", json.toString(),handler,false);
		        	if(StringUtils.isEmpty(response)||StringUtils.equals("error", response)){
		        		handler.sendEmptyMessage(10001);
			        	return;
			        }
		        	JSONObject json1 = new JSONObject(response);
			        String errCode = json1.getString("errorCode");
			        if(!StringUtils.equals("00000000", errCode)){
			        	Message msg = handler.obtainMessage();
			        	msg.what = 10002;
			        	msg.obj = json1.getString("errorMsg");
			        	handler.sendMessage(msg);
			        	return;
			        }
			        handler.sendEmptyMessage(10065);
					return;
		        } catch (JSONException e) {
		        	handler.sendEmptyMessage(10001);
		        }
			}
		}.start();
	}
	
	/**
	 * Reads the stored "userInfo" JSON and takes user.userId; a parse failure is only logged.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
        JSONObject json = null;
        try {
            json = new JSONObject(userinfo);
            id = json.getJSONObject("user").getString("userId");
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Created as a field of the activity, so it runs on the main looper; it is the one place where
	 * orders is replaced and views are updated.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case BILLACTION: {
				int idx = msg.arg1;
				int action = msg.arg2;
				switch (action) {
				case 1://接受预订
					// Actions 1, 3 and 4 post status codes "C", "F" and "G" directly; 2 and 5 open
					// the refuse screen with "I" or "F" instead.
					changeOrderStatus(orders.get(idx).orderId,"C");
					break;
				case 2://拒绝预订
					Intent refuseorder = new Intent(AdminBillQueryActivity.this,AdminRefuseBillActivity.class);
					refuseorder.putExtra("orderid", orders.get(idx).orderId);
					refuseorder.putExtra("orderstatus", "I");
					startActivity(refuseorder);
					break;
				case 3://准备货物
					changeOrderStatus(orders.get(idx).orderId,"F");
					break;
				case 4://已交货，等待买家确认
					changeOrderStatus(orders.get(idx).orderId,"G");
					break;
				case 5://取消订单
					Intent cencelorder = new Intent(AdminBillQueryActivity.this,AdminRefuseBillActivity.class);
					cencelorder.putExtra("orderid", orders.get(idx).orderId);
					cencelorder.putExtra("orderstatus", "F");
					startActivity(cencelorder);
					break;
				}
			}
				break;
			case 10001: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminBillQueryActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				// Rebinding with the unchanged orders keeps the previous list on screen.
				setBillList();
			}
				break;
			case 10002: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminBillQueryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				setBillList();
			}
				break;	
			// 10101 and 10100 only dismiss or show the progress dialog.
			case 10101: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
				break;
			case 10100: {
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
			}
				break;
			case 10034: {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Unchecked cast; queryOrder posts an ArrayList<Order> with both 10034 and 10035.
				orders = (ArrayList<Order>) msg.obj;
				setBillList();
			}
				break;
			case 10035 :{
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AdminBillQueryActivity.this, "没有订单信息", Toast.LENGTH_SHORT)
				.show();
				orders = (ArrayList<Order>) msg.obj;
				setBillList();
			}
			break;
			// A status change succeeded; reload so the row shows the status now held by the
			// server.
			case 10065:{
				queryOrder();
			}
			break;
			}
			super.handleMessage(msg);
		};
	};
}
