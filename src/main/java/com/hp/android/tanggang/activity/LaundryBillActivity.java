/*
 * Lists the signed-in user's laundry orders and lets them pay, delete, request or change delivery,
 * cancel delivery, and request or cancel a refund. Each server call runs on its own thread and
 * reports back only through the shared handler, whose what codes drive every UI update. queryOrder
 * runs on every resume and again after each successful change, so the list always shows the
 * server's latest state. The BILLACTION case sets currentOrder and currentOrderStatus before
 * selectTime opens the slot dialog, and the chosen slot then goes to laundrySendRequest or
 * changeSendRequest.
 */
package com.hp.android.tanggang.activity;

import android.annotation.SuppressLint;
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

/**
 * 洗衣订单
 */
public class LaundryBillActivity extends BaseActivity {

	/**
	 * Message code for per-row actions: arg1 is the row index into orders, and arg2 picks the
	 * action in the handler.
	 */
	private static final int BILLACTION = 2000;
	/**
	 * Index-aligned with merchants: position i of both lists comes from the same entry of the
	 * server's orderInfoList.
	 */
	private ArrayList<Order> orders = new ArrayList<Order>();
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> orderMap = new HashMap<Integer, String>();
	/**
	 * Reverse of orderMap, keyed by orderId; both hold only orders whose status is "D".
	 */
	private HashMap<String, Integer> orderMap1 = new HashMap<String, Integer>();
	
	/**
	 * Also decides how selectTime reads the chosen index: in mode 1, index 0 of timeRange is the
	 * cancel entry.
	 */
	private int currentOrderStatus;// 订单状态：0，提交，1更改派送时间
	/**
	 * Set on the main thread before selectTime, then read by the request threads for orderId,
	 * addrDesc and commCode.
	 */
	private Order currentOrder;
	private String[] timeRange;// 派送时间

	private LaundryBillAdapter adapter;
	private ListView listView;

	/**
	 * Both ids are filled by getUserInfo at the start of every request thread, so they reflect
	 * current storage.
	 */
	private String id;
	private String customerId;// 客户ID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laundry_bill);

		// Marker written on every creation, so any later reader of the "payfrom" key sees "other"
		// for payments started here.
		SdyApplication.getInstance().removeTmpActivity();

		Data[] datas = new Data[1];
		datas[0] = new Data("payfrom", "other");
		InformationUtil.setCommonStorageData(LaundryBillActivity.this, datas);

		initUI();
	}

	/**
	 * 初始化布局及监听器
	 */
	private void initUI() {
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LaundryBillActivity.this.finish();
			}
		});

		ImageView search = (ImageView) findViewById(R.id.bill_search);
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishes this screen after opening the query screen, so going back from the
				// query does not land here.
				Intent i = new Intent(LaundryBillActivity.this,
						LaundryBillQueryActivity.class);
				startActivity(i);
				finish();
			}
		});

		// The handler is given to the adapter; BILLACTION messages read their row index against
		// the same orders list the adapter shows.
		adapter = new LaundryBillAdapter(LaundryBillActivity.this, handler);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				Intent i = new Intent(LaundryBillActivity.this,
						LaundryBillDetailActivity.class);
				// The position lines up with orders because setBillList gives the adapter this
				// same list.
				i.putExtra("orderid", orders.get(position).orderId);
				i.putExtra("isAdmin", false);
				startActivity(i);
			}
		});
	}

	/*
	 * 显示派送时间供用户选择
	 */
	private void selectTime() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				new ContextThemeWrapper(LaundryBillActivity.this,
						R.style.AlertDialogCustom));

		if (currentOrderStatus == 0) {
			builder.setTitle("请选择派送时间");
		} else {
			builder.setTitle("更改派送时间");
		}
		// Must run before setItems, because the dialog items and the click lookup both read
		// timeRange.
		generateTimeRange();

		builder.setItems(timeRange, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Guards against a negative index, which would throw when used on timeRange.
				if (which == -1) {
					return;
				}
				if (currentOrderStatus == 0) {
					laundrySendRequest(timeRange[which]);
				} else {
					// In change mode index 0 is the cancel entry, so it sends a cancel with an
					// empty time; any other index is a new slot.
					if (which == 0) {
						changeSendRequest(true, "");
					} else {
						changeSendRequest(false, timeRange[which]);
					}
				}
			}
		});

		builder.show();
	}

	/**
	 * Builds the delivery slots still open, based on the current hour. Example: at 10:30 in change
	 * mode it gives the cancel entry, then today's 12:00-13:00 and 18:00-19:00 slots. HOUR_OF_DAY
	 * is 0–23, so one branch always assigns timeRange.
	 */
	private void generateTimeRange() {
		Calendar c = Calendar.getInstance();
		int h = c.get(Calendar.HOUR_OF_DAY);
		if (h >= 0 && h < 9) {
			// Calendar.MONTH is zero-based, hence the +1 in the "year.month.day" label.
			String day = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "."
					+ c.get(Calendar.DAY_OF_MONTH);
			if (currentOrderStatus == 0) {
				timeRange = new String[3];

				timeRange[0] = day+" 8:00-9:00";
				timeRange[1] = day+" 12:00-13:00";
				timeRange[2] = day+" 18:00-19:00";
			} else {
				timeRange = new String[4];

				timeRange[0] = "取消派送";
				timeRange[1] = day+" 8:00-9:00";
				timeRange[2] = day+" 12:00-13:00";
				timeRange[3] = day+" 18:00-19:00";
			}

		} else if (h >= 9 && h < 13) {
			String day = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "."
					+ c.get(Calendar.DAY_OF_MONTH);
			if (currentOrderStatus == 0) {
				timeRange = new String[2];

				timeRange[0] = day+" 12:00-13:00";
				timeRange[1] = day+" 18:00-19:00";
			} else {
				timeRange = new String[3];

				timeRange[0] = "取消派送";
				timeRange[1] = day+" 12:00-13:00";
				timeRange[2] = day+" 18:00-19:00";
			}

		} else if (h >= 13 && h < 19) {
			String day = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "."
					+ c.get(Calendar.DAY_OF_MONTH);
			if (currentOrderStatus == 0) {
				timeRange = new String[1];

				timeRange[0] = day+" 18:00-19:00";
			} else {
				timeRange = new String[2];

				timeRange[0] = "取消派送";
				timeRange[1] = day+" 18:00-19:00";
			}

		} else if (h >= 18 && h < 24) {
			// Adding a day also rolls the month and year at their ends, so the label stays a valid
			// date.
			c.add(Calendar.DATE, 1);
			String day = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + "."
					+ c.get(Calendar.DAY_OF_MONTH);
			if (currentOrderStatus == 0) {
				timeRange = new String[3];

				timeRange[0] = day+" 8:00-9:00";
				timeRange[1] = day+" 12:00-13:00";
				timeRange[2] = day+" 18:00-19:00";
			} else {
				timeRange = new String[4];

				timeRange[0] = "取消派送";
				timeRange[1] = day+" 8:00-9:00";
				timeRange[2] = day+" 12:00-13:00";
				timeRange[3] = day+" 18:00-19:00";
			}

		}
	}

	private void setBillList() {

		adapter.setOrders(orders);
		adapter.setMerchants(merchants);
		// Sets the adapter again on every refresh, so the list view reads the newly swapped orders
		// and merchants.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every return to this screen, so changes made in payment, refund or detail
		// screens show up.
		queryOrder();
	}

	private void queryOrder() {
		// The dialog is shown only when it exists and is not already showing.
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}

		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();

				getUserInfo();
				// All four collections are replaced by new ones that the response fills, so a failed
				// query leaves an empty list, which the error handlers then display. They are put in
				// place on the main thread just before each result message.
				final ArrayList<Order> newOrders = new ArrayList<Order>();
				final ArrayList<Merchant> newMerchants = new ArrayList<Merchant>();
				final HashMap<Integer, String> newOrderMap = new HashMap<Integer, String>();
				final HashMap<String, Integer> newOrderMap1 = new HashMap<String, Integer>();
				Runnable putInPlace = new Runnable() {
					public void run() {
						orders = newOrders;
						merchants = newMerchants;
						orderMap = newOrderMap;
						orderMap1 = newOrderMap1;
					}
				};

				try {
					json.put("userId", id);
					// Asks only for orders of type "X", the laundry orders shown here.
					json.put("orderType", "X");
					json.put("between", 1);

					String response = HttpUtil.prePostWithSign(LaundryBillActivity.this,
							"/api/platform.proc?", "queryUserOrders",
							json.toString(), handler, true);
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							// Posting putInPlace before sending the result uses the queue order on
							// the same handler, so the swap has finished before setBillList reads
							// the lists.
							handler.post(putInPlace);
							handler.sendMessage(msg);

						} else {

							JSONArray orderArray = json1
									.getJSONArray("orderInfoList");
							// An empty array still swaps in empty lists, so the 10035 case clears
							// any earlier rows.
							if (orderArray != null && orderArray.length() != 0) {
								Gson gson = new Gson();

								for (int i = 0; i < orderArray.length(); i++) {
									Order order = gson.fromJson(orderArray
											.getJSONObject(i)
											.getJSONObject("order").toString(),
											Order.class);
									newOrders.add(order);
									if (StringUtils.equals("D", order.orderStatus)) {
										newOrderMap.put(i, order.orderId);
										newOrderMap1.put(order.orderId, i);
									}

									// Appended in the same loop step as its order, so merchants
									// stays index-aligned with orders.
									newMerchants.add(gson.fromJson(orderArray
											.getJSONObject(i)
											.getJSONObject("merchant")
											.toString(), Merchant.class));
								}

								handler.post(putInPlace);
								handler.sendEmptyMessage(10034);

							} else {

								handler.post(putInPlace);
								handler.sendEmptyMessage(10035);
							}

						}
					} else {
						handler.post(putInPlace);
						handler.sendEmptyMessage(10001);
					}

				} catch (JSONException e) {
					handler.post(putInPlace);
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * 更改订单状态
	 */
	private void changeOrderStatus(final String orderId, final String status) {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();

				getUserInfo();

				try {
					json.put("userId", id);
					json.put("orderId", orderId);
					json.put("orderStatus", status);

					String response = HttpUtil.prePostWithSign(LaundryBillActivity.this,
							"/api/platform.proc?", "updateOrderStatus",
							json.toString(), handler, true);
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

							handler.sendEmptyMessage(10065);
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
	 * Submits the chosen delivery slot for currentOrder; on success, 10093 with arg1 0 shows a
	 * toast and re-queries.
	 */
	private void laundrySendRequest(final String serviceTime) {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();

				getUserInfo();

				try {
					json.put("orderId", currentOrder.orderId);
					json.put("customerId", customerId);
					json.put("serviceTime", serviceTime);
					json.put("addrDesc", currentOrder.addrDesc);
					json.put("commCode", currentOrder.commCode);

					String response = HttpUtil.prePostWithSign(LaundryBillActivity.this,
							"/api/platform.proc?", "xySend", json.toString(),
							handler, true);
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

							Message msg = handler.obtainMessage();
							msg.arg1 = 0;
							msg.what = 10093;
							handler.sendMessage(msg);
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
	 * Changes or cancels delivery: cancel sends changeType "C" and no time, and a change sends "P"
	 * with the new slot. The arg1 of 1 or 2 tells the 10093 case which toast to show.
	 */
	private void changeSendRequest(final boolean isCancel,
			final String serviceTime) {
		new Thread() {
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
					
					String response = HttpUtil.prePostWithSign(LaundryBillActivity.this,
							"/api/platform.proc?", "xySendUpdate",
							json.toString(), handler, true);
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

							Message msg = handler.obtainMessage();
							if (isCancel) {
								msg.arg1 = 2;
							} else {
								msg.arg1 = 1;
							}
							
							msg.what = 10093;
							handler.sendMessage(msg);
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
	 * Reads the stored user JSON's "user" object. On a parse failure it only prints the stack
	 * trace, so id and customerId keep their earlier values, or null on the first call.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				LaundryBillActivity.this, "userInfo");
		try {
			JSONObject user = new JSONObject(userinfo).getJSONObject("user");
			id = user.getString("userId");
			customerId = user.getString("customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Built while the activity is constructed, so it is bound to the main thread's looper and
	 * every case below runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BILLACTION:
				int idx = msg.arg1;
				int action = msg.arg2;
				switch (action) {
				case 1:// 付款
					Intent i = new Intent(LaundryBillActivity.this,
							PaymentConfirmActivity.class);
					i.putExtra("order", (Serializable) orders.get(idx));
					startActivity(i);
					break;
				case 2:// 删除
					// Status "I" is sent for delete and "J" for cancelling a refund; neither case
					// refreshes here, because the 10065 reply re-queries.
					changeOrderStatus(orders.get(idx).orderId, "I");
					break;
				case 3:// 提交派送要求
					currentOrderStatus = 0;
					currentOrder = orders.get(idx);
					selectTime();
					break;
				case 4:// 更改派送要求
					currentOrderStatus = 1;
					currentOrder = orders.get(idx);
					selectTime();
					break;
				case 5:// 退款
					Intent i1 = new Intent(LaundryBillActivity.this,
							LaundryRefundActivity.class);
					i1.putExtra("orderid", orders.get(idx).orderId);
					startActivity(i1);
					break;
				case 6:// 取消退款
					changeOrderStatus(orders.get(idx).orderId, "J");
					break;
				default:
					break;
				}

				break;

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

			// The error cases still call setBillList, so the empty lists swapped in by queryOrder
			// replace the old rows.
			case 10001:// 连接错误
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(LaundryBillActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				setBillList();
				break;

			case 10002:

				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(LaundryBillActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				setBillList();

				break;
			case 10035:

				Toast.makeText(LaundryBillActivity.this, "没有订单信息",
						Toast.LENGTH_SHORT).show();
				setBillList();

				break;
			case 10034:

				setBillList();
				break;
			case 10065:
				queryOrder();

				break;
			case 10093:

				if (msg.arg1 == 0) {
					Toast.makeText(LaundryBillActivity.this,
							"请求派件成功,请等待示例社区小屋员工上门送件",
							Toast.LENGTH_SHORT).show();

				}
				else if(msg.arg1 == 1){
					Toast.makeText(LaundryBillActivity.this,
							"更改派件时间成功,请等待示例社区小屋员工上门送件",
							Toast.LENGTH_SHORT).show();
				}
				else if(msg.arg1 == 2){
					Toast.makeText(LaundryBillActivity.this,
							"已取消派件，请自行前往示例社区小屋领取衣物",
							Toast.LENGTH_SHORT).show();
				}

				// Re-queries after each delivery change so the row's status and buttons match the
				// server.
				queryOrder();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
