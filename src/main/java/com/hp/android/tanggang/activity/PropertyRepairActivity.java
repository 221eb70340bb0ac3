/*
 * Shows the user's repair work orders in a list and lets each row move its order to the next
 * status. Work happens on background threads that post message codes to one handler on the UI
 * thread. queryRepairList loads the list. The handler then installs it and calls queryOrderDetail,
 * which fills in payment orders for status C or F rows and posts 10059 to redraw. A row action
 * arrives as ORDERACTION carrying the row index, and goes to changeWorkOrderStatus. A successful
 * change posts 10051, which reloads the whole list. Every request first calls getUserInfo to fill
 * the shared id field.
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
import com.hp.android.tanggang.adapter.RepairAdapter;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.WorkOrder;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyRepairActivity extends BaseActivity {

	/**
	 * Matched in onActivityResult; a RESULT_OK from AddRepairRequestActivity reloads the list.
	 */
	private static final int REQUEST_CODE_ADD = 3340011;
	/**
	 * Set by getUserInfo from the stored "userInfo" JSON. It is refreshed by each worker thread
	 * before it builds a request, and is left unchanged if parsing fails.
	 */
	private String id;
	/**
	 * Rows currently bound to the adapter. Handler messages 10049 and 10050 replace the list
	 * wholesale, and ORDERACTION indexes into it by msg.arg1.
	 */
	private ArrayList<WorkOrder> orders = new ArrayList<WorkOrder>();
	private HashMap<Integer, Order> orderMap = new HashMap<Integer, Order>();
	private ListView listView;
	private RepairAdapter adapter;
	private RelativeLayout management_home;
	private ImageView repair_img;
	private TextView repair_txt;
	private RelativeLayout management_money;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_repair);
		initUI();
	}

	private void initUI() {

		repair_img = (ImageView) findViewById(R.id.repair_img);
		repair_txt = (TextView) findViewById(R.id.repair_text);
		management_home = (RelativeLayout) findViewById(R.id.infirm_field);
		management_money = (RelativeLayout) findViewById(R.id.management_money_field);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ImageView add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(PropertyRepairActivity.this, AddRepairRequestActivity.class);
				startActivityForResult(i, REQUEST_CODE_ADD);
			}
		});

		listView = (ListView) findViewById(R.id.listView1);
		// The handler goes to the adapter; the ORDERACTION case below expects msg.arg1 to be a
		// position in orders.
		adapter = new RepairAdapter(this, handler);
		listView.setAdapter(adapter);
		setBottomBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads only while no rows are held, so coming back to this screen keeps the loaded list.
		// Reloads after changes come through message 10051 or onActivityResult instead.
		if (orders.size() <= 0)
			queryRepairList();
	}

	private static final int VIEWORDER = 1001;
	private static final int ORDERACTION = 1000;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs there. Codes:
	 * 10001 means a network or parse failure; 10002 carries the server's error text in obj; 10049
	 * carries the parsed list; 10050 means an empty list; 10051 means a status change succeeded;
	 * 10059 means order details are filled in.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ORDERACTION:
				int idx = msg.arg1;
				WorkOrder order = orders.get(idx);
				// The first letter of the status picks the new one. A and B go to D. C opens
				// payment when the attached order is still in status "A", otherwise it goes to E.
				// D and F go to E. Any other letter does nothing.
				char s = order.workOrderStatus.charAt(0);
				switch (s) {
				case 'A':
					changeWorkOrderStatus("D", order.workOrderId);
					break;
				case 'B':
					changeWorkOrderStatus("D", order.workOrderId);
					break;
				case 'C':
					
					if(!StringUtils.isEmpty(order.orderId))
					{
						if(order.order!=null)
						{
							// Orders still in status "A" go to the payment screen
							if(StringUtils.equals("A", order.order.orderStatus))
							{
								Intent it = new Intent(PropertyRepairActivity.this, PaymentConfirmActivity.class);
								Gson gson = new Gson();
								// The Gson round-trip turns the WorkOrder.Order into the common
								// Order type that is passed as the extra, copying fields whose
								// JSON names match.
								it.putExtra("order", (Serializable) gson.fromJson(gson.toJson(order.order), Order.class));
								startActivity(it);
							}
							else
								changeWorkOrderStatus("E", order.workOrderId);
						}
						else
							changeWorkOrderStatus("E", order.workOrderId);
					}
					else
						changeWorkOrderStatus("E", order.workOrderId);
					break;
				case 'D':
					changeWorkOrderStatus("E", order.workOrderId);
					break;
				case 'F':
					changeWorkOrderStatus("E", order.workOrderId);
					break;
				}
				break;
			case 10100:
				if (pd != null && !pd.isShowing())
					pd.show();
				break;
			case 10101:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				break;
			case 10001:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				Toast.makeText(PropertyRepairActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				Toast.makeText(PropertyRepairActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10049:
				// obj is the list parsed in queryRepairList, so this unchecked cast holds.
				orders = (ArrayList<WorkOrder>) msg.obj;
				if (pd != null && pd.isShowing())
					pd.dismiss();
				setList();
				// Rows are shown first. The detail lookup then runs on this new list, and 10059
				// redraws once the order fields are filled in.
				queryOrderDetail();
				break;
			case 10059:
				setList();
				break;
			// The server returned no work orders. orders is emptied here, so the next onResume
			// queries again.
			case 10050:
				orders = new ArrayList<WorkOrder>();
				if (pd != null && pd.isShowing())
					pd.dismiss();

				setList();
				Toast.makeText(PropertyRepairActivity.this, "您当前没有报修单需要处理", Toast.LENGTH_SHORT).show();
				break;
			case 10051:
				// Reloads after a successful status change, so each row shows the status stored on
				// the server.
				queryRepairList();
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Hands the current list to the adapter and rebinds it, so the list view redraws from orders.
	 */
	private void setList() {
		adapter.setOrderList(orders);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void setBottomBar() {
		findViewById(R.id.repair_field).setBackgroundColor(getResources().getColor(R.color.title_blue));
		repair_img.setImageResource(R.drawable.repair_click);
		
		repair_txt.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		management_home.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		management_money.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent i = new Intent(PropertyRepairActivity.this, PropertyPaymentActivity.class);
				startActivity(i);
				finish();
			}
		});
		findViewById(R.id.rlSuishoupai).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PropertyRepairActivity.this, PropertyTakePictureActivity.class);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * Reads the stored "userInfo" JSON and takes user.userId. On a JSONException it only prints
	 * the trace, so id keeps its previous value.
	 */
	private void getUserInfo()
	{
		String userinfo =  InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject obj = new JSONObject(userinfo);
			id = obj.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends updateWorkOrderStatus for one work order. For example, a status "C" row without an
	 * orderId sends status "E". Success posts 10051, server errors post 10002, and empty, "error"
	 * or unparsable responses post 10001.
	 */
	private void changeWorkOrderStatus(final String status,final String orderId)
	{
		
		if (pd != null && !pd.isShowing())
			pd.show();
		
		new Thread() {

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("workOrderId", orderId);
					json.put("workOrderStatus", status);
					String response = HttpUtil.prePostWithSign(PropertyRepairActivity.this, "/api/platform.proc?", "updateWorkOrderStatus", json.toString(), null, false);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response))// 生成错误
					{
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// "00000000" is the success code; any other code shows the response's
						// errorMsg.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}
						else
						{
							handler.sendEmptyMessage(10051);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}

			}

		}.start();
	}
	
	/**
	 * Requests the user's work orders of woType "A". The result is posted as 10049 with the parsed
	 * list, as 10050 for an empty array, or as 10001 or 10002 on failure.
	 */
	private void queryRepairList() {

		new Thread() {

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("woType", "A");
					String response = HttpUtil.prePostWithSign(PropertyRepairActivity.this, "/api/platform.proc?", "queryWorkOrders", json.toString(), null, false);

					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response))// 生成错误
					{
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray list = json1.getJSONArray("workOrders");
							// An empty array sends 10050, which clears orders so that the next
							// onResume queries again.
							if (list == null || list.length() == 0) {
								handler.sendEmptyMessage(10050);
							} else {

								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<WorkOrder>>() {
								}.getType();
								// The handler replaces the list wholesale with the freshly parsed work
								// orders.
								ArrayList<WorkOrder> parsed = gson.fromJson(list.toString(), listType);
								handler.sendMessage(handler.obtainMessage(10049, parsed));
							}
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}

		}.start();

	}
	
	// Loads the order details of work orders in status C or F that carry an order id
	private void queryOrderDetail() {

		if (pd != null && !pd.isShowing())
			pd.show();
		// Keeps a reference to the list being shown, so a later reload replacing orders does not
		// change which list this thread walks. Order details are written into these same WorkOrder
		// objects.
		final ArrayList<WorkOrder> current = orders;
		new Thread() {

			@Override
			public void run() {
				getUserInfo();
				
				Gson gson = new Gson();
				for (int i = 0; i < current.size(); i++) {
					try {
						WorkOrder o = current.get(i);
						if(StringUtils.equals("C", o.workOrderStatus) || StringUtils.equals("F", o.workOrderStatus))
						{
							// Rows in other statuses, and C or F rows without an orderId, are
							// skipped without a request.
							if(StringUtils.isEmpty(o.orderId))continue;
						}
						else continue;
						
						JSONObject json = new JSONObject();
						json.put("orderId", o.orderId);
						json.put("userId", id);
						String response = HttpUtil.prePostWithSign(PropertyRepairActivity.this, "/api/platform.proc?", "queryOrderInfo", json.toString(), handler, false);
						if (StringUtils.isEmpty(response) || StringUtils.equals("error", response))// 生成错误
						{
							// A failed lookup skips only that row and leaves its order field as it
							// was; the loop goes on to the next row.
							continue;
						} else {
							JSONObject json1 = new JSONObject(response);
							String errCode = json1.getString("errorCode");
							if (!StringUtils.equals("00000000", errCode)) {
								continue;
							} else {
								o.order = gson.fromJson(json1.getJSONObject("order").toString(), WorkOrder.Order.class);
							}
						}
					} catch (JSONException e) {

					}
				}
				if (pd != null && pd.isShowing())
					pd.dismiss();
				// Sent after the loop whether or not any lookup succeeded, so the list always
				// redraws.
				handler.sendEmptyMessage(10059);
			}

		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the add-request result is handled; other request codes go straight to the
		// superclass.
		switch (requestCode) {
		case REQUEST_CODE_ADD:
			if (resultCode == RESULT_OK) {
				queryRepairList();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}
}
