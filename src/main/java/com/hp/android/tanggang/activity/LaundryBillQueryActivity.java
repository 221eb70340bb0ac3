/*
 * Shows the signed-in user's laundry orders, filtered by a time-span tab and a status tab, and
 * runs follow-up actions on a chosen order. Each query, status change or delivery request runs on
 * its own background thread. That thread posts a signed request and reports back through message
 * codes to the one Handler, which shows toasts, redraws the list or starts a fresh query. The tab
 * listeners set between and status before queryOrder reads them. The row-action case sets
 * currentOrder and currentOrderStatus before selectTime, and the dialog callbacks read them later.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.adapter.LaundryBillAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaundryBillQueryActivity extends BaseActivity {

	/**
	 * Code for row actions; the handler is given to LaundryBillAdapter, and arg1 and arg2 of this
	 * message carry the row position and the action number.
	 */
	private static final int BILLACTION = 2000;

	/**
	 * The first set holds the four time-span tabs and the second the six status tabs; initUI fills
	 * both from the resource id arrays below.
	 */
	private RelativeLayout[] type_field1, type_field2;

	private TextView[] type_text1, type_text2;
	private ListView listView;
	/**
	 * Index i of each resource array lines up with index i of its text array and of between_list
	 * or status_list; the tag set on each row is that index.
	 */
	private int[] type_field1_resource = { R.id.type1, R.id.type2, R.id.type3, R.id.type4 };

	private int[] type_text1_resource = { R.id.all_text, R.id.recent_1month_text, R.id.recent_3month_text, R.id.recent_6month_text };

	private int[] type_field2_resource = { R.id.type2_1, R.id.type2_2, R.id.type2_3, R.id.type2_4, R.id.type2_5, R.id.type2_6 };

	private int[] type_text2_resource = { R.id.all_text1, R.id.wait_pay_text, R.id.wait_deliver_text, R.id.wait_confirm_text, R.id.refunding_text, R.id.completed_text };

	/**
	 * between is the month span sent with a query, and selectIdx1 and selectIdx2 are the
	 * highlighted tab in each row.
	 */
	private int between, selectIdx1, selectIdx2;

	private String status;

	/**
	 * Months per time tab. For example, tab 2 gives 3, and 0 leaves the between field out of the
	 * request entirely.
	 */
	private int[] between_list = { 0, 1, 3, 6 };

	/**
	 * Status code per status tab; "X" is never sent as a filter, since queryOrder omits
	 * orderStatus when status equals "X".
	 */
	private String[] status_list = { "X", "A", "B", "M", "K", "L" };

	private ArrayList<Order> orders = new ArrayList<Order>();

	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();

	/**
	 * Rebuilt on each query from orders whose orderStatus is "D": list position to orderId here,
	 * and orderId back to position in orderMap1.
	 */
	private HashMap<Integer, String> orderMap = new HashMap<Integer, String>();
	
	private HashMap<String, Integer> orderMap1 = new HashMap<String, Integer>();

	private LaundryBillAdapter adapter;

	/**
	 * Loaded by getUserInfo from stored user JSON at the start of every worker thread, then read
	 * by that same thread's request.
	 */
	private String id, customerId;

	/**
	 * Set by row actions 3 and 4 just before selectTime; the dialog callback later sends its
	 * orderId, addrDesc and commCode.
	 */
	private Order currentOrder;

	/**
	 * 0 means a first delivery request and 1 a time change; it picks the dialog title, the shape
	 * of timeRange and which request is sent.
	 */
	private int currentOrderStatus;

	/**
	 * Built with no Looper argument while the activity is constructed, so it runs on the main
	 * thread; every worker thread routes UI work through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent when the response is empty, equals "error" or fails JSON parsing; the list is
			// still redrawn so it stays in step with the swapped-in lists.
			case 10001:
				// 网络异常
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(LaundryBillQueryActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				setBillList();
				break;
			case 10002:
				// 返回错误信息
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// msg.obj holds the server's errorMsg string.
				Toast.makeText(LaundryBillQueryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				setBillList();
				break;
			case 10035:
				// 请求账单返回 但无订单
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(LaundryBillQueryActivity.this, "没有订单信息", Toast.LENGTH_SHORT).show();
				setBillList();
				break;
			case 10034:
				// 请求账单返回 有订单
				setBillList();
				break;
			case 10093:
				//0是派送成功 1是修改时间成功 2是取消派送
				if (msg.arg1 == 0) {
					Toast.makeText(LaundryBillQueryActivity.this, "请求派件成功,请等待示例便民驿站员工上门送件", Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == 1) {
					Toast.makeText(LaundryBillQueryActivity.this, "更改派件时间成功,请等待示例便民驿站员工上门送件", Toast.LENGTH_SHORT).show();
				} else if (msg.arg1 == 2) {
					Toast.makeText(LaundryBillQueryActivity.this, "已取消派件，请自行前往示例便民驿站领取衣物", Toast.LENGTH_SHORT).show();
				}
				// After any successful delivery request, change or cancel, the list is queried
				// again to show the new order state.
				queryOrder();
				break;
			case 10065:
				// Sent by changeOrderStatus on success; a requery picks up the new status.
				queryOrder();
				break;
			// Shows or hides the progress dialog pd on request; each request passes this handler
			// into HttpUtil.prePostWithSign.
			case 10100:
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			// arg1 is the row position and must still index orders; a requery replaces the list,
			// so a stale position can point elsewhere.
			case BILLACTION:
				// arg1 is the list position, arg2 the action chosen in the adapter
				int position = msg.arg1, action = msg.arg2;
				// 1 opens payment for the order, 2 and 6 set the status to "I" or "J", 3 and 4
				// open the time picker for a first request or a change, and 5 opens the refund
				// screen.
				switch (action) {
				case 1:
					Intent i = new Intent(LaundryBillQueryActivity.this, PaymentConfirmActivity.class);
					i.putExtra("order", (Serializable) orders.get(position));
					startActivity(i);
					break;
				case 2:
					changeOrderStatus(orders.get(position).orderId, "I");
					break;
				case 3:
					currentOrderStatus = 0;
					currentOrder = orders.get(position);
					selectTime();
					break;
				case 4:
					currentOrderStatus = 1;
					currentOrder = orders.get(position);
					selectTime();
					break;
				case 5:
					Intent in = new Intent(LaundryBillQueryActivity.this, LaundryRefundActivity.class);
					in.putExtra("orderid", orders.get(position).orderId);
					startActivity(in);
					break;
				case 6:
					changeOrderStatus(orders.get(position).orderId, "J");
					break;
				}
				break;
			}

			// Every message also goes to the default Handler handling after the switch.
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laundry_bill_query);
		SdyApplication.getInstance().addTmpActivity(this);
		// Stores payfrom as billquery in common storage when the screen is created.
		Data[] datas = { new Data("payfrom", "billquery") };
		InformationUtil.setCommonStorageData(this, datas);
		// Only the views are wired here; the first query runs from onResume, which follows
		// onCreate.
		initUI();
	}

	/**
	 * Resets both filters to their first tab, meaning no span and status "X", then looks up the
	 * tab rows and tags each with its index. The loop bounds 4 and 6 must match the resource array
	 * lengths.
	 */
	private void initUI() {
		between = 0;
		status = "X";
		selectIdx1 = 0;
		selectIdx2 = 0;
		int i;
		type_field1 = new RelativeLayout[4];
		type_text1 = new TextView[4];
		for (i = 0; i < 4; i++) {
			type_field1[i] = (RelativeLayout) findViewById(type_field1_resource[i]);
			type_field1[i].setTag(i);
			type_text1[i] = (TextView) findViewById(type_text1_resource[i]);
			type_field1[i].setOnClickListener(listener1);
		}
		type_field2 = new RelativeLayout[6];
		type_text2 = new TextView[6];
		for (i = 0; i < 6; i++) {
			type_field2[i] = (RelativeLayout) findViewById(type_field2_resource[i]);
			type_field2[i].setTag(i);
			type_text2[i] = (TextView) findViewById(type_text2_resource[i]);
			type_field2[i].setOnClickListener(listener2);
		}
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// The first tab of each row starts highlighted to match selectIdx1 and selectIdx2 being 0.
		type_text1[0].setTextColor(getResources().getColor(R.color.filter_red));
		type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));
		adapter = new LaundryBillAdapter(this, handler);
		listView = (ListView) findViewById(R.id.listView1);
		// Opens the detail screen for the tapped row; position indexes orders as it was last
		// swapped in by queryOrder.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
				Intent i = new Intent(LaundryBillQueryActivity.this, LaundryBillDetailActivity.class);
				i.putExtra("orderid", orders.get(position).orderId);
				
				//来自用户自己订单  非管理员
				i.putExtra("isAdmin", false);
				
				startActivity(i);
			}
		});
	}

	/**
	 * Switching the time span also resets the status filter to tab 0. For example, tapping the
	 * third time tab sets between to 3 and status to "X", then requeries. Tapping the tab already
	 * selected does nothing.
	 */
	View.OnClickListener listener1 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int idx = (Integer) v.getTag();
			if (idx != selectIdx1) {
				for (int i = 0; i < type_field1_resource.length; i++) {
					if (i == idx) {
						type_text1[i].setTextColor(getResources().getColor(R.color.filter_red));
						selectIdx1 = i;
					} else
						type_text1[i].setTextColor(getResources().getColor(R.color.black));
				}
				// The previously selected status tab is turned black before tab 0 is marked, since
				// the loop above only touches the time row.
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
	 * Changes only the status filter and keeps the current between, then requeries. Tapping the
	 * active tab does nothing.
	 */
	View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int idx = (Integer) v.getTag();
			if (idx != selectIdx2) {
				for (int i = 0; i < type_field2_resource.length; i++) {
					if (i == idx) {
						type_text2[i].setTextColor(getResources().getColor(R.color.filter_red));
						selectIdx2 = i;
					} else
						type_text2[i].setTextColor(getResources().getColor(R.color.black));
				}
				status = status_list[selectIdx2];
				queryOrder();
			}
		}
	};

	/**
	 * Rebuilt by generateTimeRange each time the dialog opens; the dialog callback indexes it by
	 * the tapped item.
	 */
	private String[] timeRange;

	/**
	 * In change mode, item 0 is the cancel entry, so which 0 sends a cancel with an empty time and
	 * any other item sends its slot string as the new time.
	 */
	private void selectTime() {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		if (currentOrderStatus == 0) {
			builder.setTitle("请选择派送时间");
		} else {
			builder.setTitle("更改派送时间");
		}
		generateTimeRange();
		builder.setItems(timeRange, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which != -1) {
					if (currentOrderStatus == 0) {
						laundrySendRequest(timeRange[which]);
					} else {
						if (which == 0) {
							changeSendRequest(true, "");
						} else
							changeSendRequest(false, timeRange[which]);
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * Builds "year.month.day slot" strings with no zero padding, offering only slots whose start
	 * is still ahead. MONTH gets 1 added because Calendar months start at 0. For example, at 10:30
	 * a first request offers today's 12:00-13:00 and 18:00-19:00 slots, and change mode puts the
	 * cancel entry in front of them, giving three.
	 */
	private void generateTimeRange() {
		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);
		// Before 9:00, all three of today's slots are offered.
		if (h >= 0 && h < 9) {
			String day = new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append(".").append((c.get(Calendar.MONTH) + 1)).append(".")
					.append(c.get(Calendar.DAY_OF_MONTH)).toString();
			if (currentOrderStatus == 0) {
				timeRange = new String[3];
				timeRange[0] = new StringBuilder(String.valueOf(day)).append(" 8:00-9:00").toString();
				timeRange[1] = new StringBuilder(String.valueOf(day)).append(" 12:00-13:00").toString();
				timeRange[2] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			} else {
				timeRange = new String[4];
				timeRange[0] = "取消派送";
				timeRange[1] = new StringBuilder(String.valueOf(day)).append(" 8:00-9:00").toString();
				timeRange[2] = new StringBuilder(String.valueOf(day)).append(" 12:00-13:00").toString();
				timeRange[3] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			}
		} else if (h >= 9 && h < 13) {
			String day = new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append(".").append((c.get(Calendar.MONTH) + 1)).append(".")
					.append(c.get(Calendar.DAY_OF_MONTH)).toString();
			if (currentOrderStatus == 0) {
				timeRange = new String[2];
				timeRange[0] = new StringBuilder(String.valueOf(day)).append(" 12:00-13:00").toString();
				timeRange[1] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			} else {
				timeRange = new String[3];
				timeRange[0] = "取消派送";
				timeRange[1] = new StringBuilder(String.valueOf(day)).append(" 12:00-13:00").toString();
				timeRange[2] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			}
		} else if (h >= 13 && h < 19) {
			String day = new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append(".").append((c.get(Calendar.MONTH) + 1)).append(".")
					.append(c.get(Calendar.DAY_OF_MONTH)).toString();
			if (currentOrderStatus == 0) {
				timeRange = new String[1];
				timeRange[0] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			} else {
				timeRange = new String[2];
				timeRange[0] = "取消派送";
				timeRange[1] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			}
		} else if (h >= 18 && h < 24) {
			// add one day
			c.add(Calendar.DAY_OF_MONTH, 1);
			String day = new StringBuilder(String.valueOf(c.get(Calendar.YEAR))).append(".").append((c.get(Calendar.MONTH) + 1)).append(".")
					.append(c.get(Calendar.DAY_OF_MONTH)).toString();
			if (currentOrderStatus == 0) {
				timeRange = new String[3];
				timeRange[0] = new StringBuilder(String.valueOf(day)).append(" 8:00-9:00").toString();
				timeRange[1] = new StringBuilder(String.valueOf(day)).append(" 12:00-13:00").toString();
				timeRange[2] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			} else {
				timeRange = new String[4];
				timeRange[0] = "取消派送";
				timeRange[1] = new StringBuilder(String.valueOf(day)).append(" 8:00-9:00").toString();
				timeRange[2] = new StringBuilder(String.valueOf(day)).append(" 12:00-13:00").toString();
				timeRange[3] = new StringBuilder(String.valueOf(day)).append(" 18:00-19:00").toString();
			}
		}
	}

	/**
	 * Hands the current orders and merchants lists to the adapter and reattaches it. This is
	 * called only from the handler, so it always runs on the UI thread after putInPlace.
	 */
	private void setBillList() {
		// show bills
		adapter.setOrders(orders);
		adapter.setMerchants(merchants);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		queryOrder();
	}

	/**
	 * Sends queryUserOrders with the user id and the current filters. A success needs errorCode
	 * "00000000". Each orderInfoList item holds an "order" and a "merchant" object, which are
	 * added in step, so index i of orders and merchants describe the same entry.
	 */
	private void queryOrder() {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// Runs on every query so each request carries the latest stored userId.
				getUserInfo();
				// The new lists start empty and are put in place on the UI thread just before each
				// message below, so a failed request still leaves the list empty once the handler
				// redraws it.
				final ArrayList<Order> newOrders = new ArrayList<Order>();
				final ArrayList<Merchant> newMerchants = new ArrayList<Merchant>();
				final HashMap<Integer, String> newOrderMap = new HashMap<Integer, String>();
				final HashMap<String, Integer> newOrderMap1 = new HashMap<String, Integer>();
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
					json.put("orderType", "X");
					if (between > 0) {
						json.put("between", between);
					}
					if (!StringUtils.equals("X", status)) {
						json.put("orderStatus", status);
					}
					String response = HttpUtil.prePostWithSign(LaundryBillQueryActivity.this, "/api/platform.proc?", "queryUserOrders", json.toString(),
							handler, true);
					// An empty response, or the literal "error", is treated the same as a network
					// failure.
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.post(putInPlace);
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.post(putInPlace);
							handler.sendMessage(msg);
						} else {
							JSONArray orderArray = json1.getJSONArray("orderInfoList");
							if (orderArray == null || orderArray.length() == 0) {
								handler.post(putInPlace);
								handler.sendEmptyMessage(10035);// 没有账单
							} else {
								Gson gson = new Gson();
								for (int i = 0; i < orderArray.length(); i++) {
									Order order = gson.fromJson(orderArray.getJSONObject(i).getJSONObject("order").toString(), Order.class);
									newOrders.add(order);
									// i is the order's position in newOrders, so the two maps stay
									// in step with the list that will be shown.
									if (StringUtils.equals("D", order.orderStatus)) {
										newOrderMap.put(i, order.orderId);
										newOrderMap1.put(order.orderId, i);
									}
									newMerchants.add(gson.fromJson(orderArray.getJSONObject(i).getJSONObject("merchant").toString(), Merchant.class));
								}
								handler.post(putInPlace);
								handler.sendEmptyMessage(10034);// 有账单
							}
						}
					}
				} catch (JSONException e) {
					handler.post(putInPlace);
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Posts updateOrderStatus for one order. On success only 10065 is sent, so the displayed list
	 * changes only through the requery it triggers.
	 */
	private void changeOrderStatus(final String orderId, final String status) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderId", orderId);
					json.put("orderStatus", status);
					String response = HttpUtil.prePostWithSign(LaundryBillQueryActivity.this, "/api/platform.proc?", "updateOrderStatus", json.toString(),
							handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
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
							handler.sendEmptyMessage(10065);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Reads currentOrder from this worker thread and sends the chosen slot string as serviceTime.
	 * A success reports 10093 with arg1 0.
	 */
	private void laundrySendRequest(final String serviceTime) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("orderId", currentOrder.orderId);
					json.put("customerId", customerId);
					json.put("serviceTime", serviceTime);
					json.put("addrDesc", currentOrder.addrDesc);
					json.put("commCode", currentOrder.commCode);
					String response = HttpUtil.prePostWithSign(LaundryBillQueryActivity.this, "/api/platform.proc?", "xySend", json.toString(), handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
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
							Message msg = handler.obtainMessage();
							msg.what = 10093;
							msg.arg1 = 0;// 请求派送
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * A cancel sends changeType "C" with no serviceTime, and a change sends "P" with the new slot.
	 * A success reports 10093 with arg1 2 or 1 to match.
	 */
	private void changeSendRequest(final boolean isCancel, final String serviceTime) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("orderId", currentOrder.orderId);
					json.put("customerId", customerId);
					json.put("commCode", currentOrder.commCode);
					if (isCancel) {
						json.put("changeType", "C");
					} else {
						json.put("changeType", "P");
						json.put("serviceTime", serviceTime);
					}
					String response = HttpUtil.prePostWithSign(LaundryBillQueryActivity.this, "/api/platform.proc?", "xySendUpdate", json.toString(), handler,
							true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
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
							Message msg = handler.obtainMessage();
							if (isCancel)
								msg.arg1 = 2;
							else
								msg.arg1 = 1;
							msg.what = 10093;
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Reads the "user" object from the stored userInfo JSON. If parsing throws a JSONException,
	 * the trace is printed and id and customerId keep their previous values. It runs on worker
	 * threads, so these fields are written off the UI thread.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject user = new JSONObject(userinfo).getJSONObject("user");
			id = user.getString("userId");
			customerId = user.getString("customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
