/*
 * Lets an admin price a repair work order received as JSON, then creates a payment order for it
 * and moves the work order to status "C". onResume loads a repair goods record from local storage
 * or asks the server for one, and the form stays hidden until message 10085 confirms it is
 * available. Confirm validates two whole-number fees, genOrder posts "genOrderInfo", its success
 * code 10056 starts changeWorkOrderStatus, and that call's success code 10051 returns to
 * AdminRepairActivity. Worker threads and the UI thread share freight, totalFee, repairGoods and
 * the user ids, and all results come back through the one handler by message code.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.common.WorkOrder;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminRepairFixPriceActivity extends BaseActivity {
	private RelativeLayout btn;
	private WorkOrder workOrder;
	private EditText fee1Edit;
	private EditText fee2Edit;
	/**
	 * userId from stored userInfo; sent as "userId" in the status update and as "phoneNo" in
	 * genOrder.
	 */
	private String id;
	/**
	 * customerId from stored userInfo, sent as "assignWorker" when requesting repair goods.
	 */
	private String customerId;
	private ScrollView scroll;
	private Goods repairGoods;
	/**
	 * Parsed from the first fee box and sent as "freight".
	 */
	private int freight;
	/**
	 * Parsed from the second fee box and sent as the goods count and total price.
	 */
	private int totalFee;
	private String fee1;
	private String fee2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_repair_fixprice);
		
		// The "workOrder" extra must be present, because initUI reads workOrder.addrDesc straight
		// away.
		String tmp = getIntent().getExtras().getString("workOrder");
		Gson gson = new Gson();
		workOrder = gson.fromJson(tmp, WorkOrder.class);
		
		// Fills id and customerId; each worker thread calls this again before building its
		// request.
		getUserInfo();
		
		initUI();
	}

	private void initUI() {
		scroll = (ScrollView) findViewById(R.id.scroll);
		btn = (RelativeLayout) findViewById(R.id.confirm_btn);
		TextView addressText = (TextView) findViewById(R.id.address_text);
		fee1Edit = (EditText) findViewById(R.id.fee1_edit);
		fee2Edit = (EditText) findViewById(R.id.fee2_edit);
		addressText.setText(workOrder.addrDesc + "业主的维修单");
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				fee1 = fee1Edit.getEditableText().toString();
				fee2 = fee2Edit.getEditableText().toString();
				
				// isNumeric accepts digits only, so a minus sign or a decimal point is rejected
				// here rather than by the sign check below; it also accepts "", hence the isEmpty checks.
				if (StringUtils.isEmpty(fee1) || StringUtils.isEmpty(fee2) || !StringUtils.isNumeric(fee1) || !StringUtils.isNumeric(fee2)) {
					Toast.makeText(AdminRepairFixPriceActivity.this, "请输入正确的费用", Toast.LENGTH_SHORT).show();
				} else {
					// A digit-only string too large for int, such as "99999999999", throws here.
					// Setting freight to -1 sends it to the same error toast, even when fee1
					// parsed and only fee2 failed.
					try {
						freight = Integer.parseInt(fee1);
						totalFee = Integer.parseInt(fee2);
					} catch (NumberFormatException e) {
						freight = -1;
					}
					// Zero passes this check, so a fee of 0 is accepted.
					if (freight < 0 || totalFee < 0) {
						Toast.makeText(AdminRepairFixPriceActivity.this, "请输入正确的费用", Toast.LENGTH_SHORT).show();
					} else {
						genOrder();
					}
				}
				
			}
		});
		
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				finish();
			}
		});
		
		// The form stays hidden until repairGoods is known, since genOrder may need
		// repairGoods.goodsCode.
		scroll.setVisibility(View.GONE);
		btn.setVisibility(View.GONE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Once the "repairGoods" entry is stored, later visits skip the server call.
		String tmp = InformationUtil.getCommonStorageData(this, "repairGoods");
		if (StringUtils.isEmpty(tmp)) {
			queryRepairGoods();
		} else {
			Gson gson = new Gson();
			repairGoods = gson.fromJson(tmp, Goods.class);
			handler.sendEmptyMessage(10085);
		}
	}
	
	private void queryRepairGoods() {
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("workOrderId", workOrder.workOrderId);
					json.put("customerId", workOrder.createCuts);
					json.put("assignWorker", customerId);
					
					// Only this request passes the handler and true to HttpUtil; the other two
					// pass null and false.
					String response = HttpUtil.prePostWithSign(AdminRepairFixPriceActivity.this, "/api/platform.proc?", "baoxiuOrderCreate", 
														json.toString(), handler, true);
					 if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						 handler.sendEmptyMessage(10001);
						 return;
					 }
					 JSONObject json1 = new JSONObject(response);
					 String errCode = json1.getString("errorCode");
					 // 00000000代表成功
					 if (!StringUtils.equals("00000000", errCode)) {
						 Message msg = handler.obtainMessage();
						 msg.what = 10002;
						 msg.obj = json1.getString("errorMsg");
						 handler.sendMessage(msg);
						 return;
					 }
					 
					 // With no goods, code 10086 shows a toast and the form stays hidden, so no
					 // price can be set.
					 if (!json1.has("goods")) {
						 handler.sendEmptyMessage(10086);
						 return;
					 }
					 JSONObject goods = json1.getJSONObject("goods");
					 if (goods == null || goods.length() <= 0) {
						 handler.sendEmptyMessage(10086);
						 return;
					 }
					 Gson gson = new Gson();
					 repairGoods = gson.fromJson(goods.toString(), Goods.class);
					 // Stores the goods JSON so the next onResume takes the cached branch.
					 Data[] datas = {new Data("repairGoods", goods.toString())};
					 InformationUtil.setCommonStorageData(AdminRepairFixPriceActivity.this, datas);
					 handler.sendEmptyMessage(10085);
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * Runs only after genOrder succeeds, from handler case 10056, with status "C".
	 */
	private void changeWorkOrderStatus(final String status) {
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("workOrderId", workOrder.workOrderId);
					json.put("workOrderStatus", status);
					
					String response = HttpUtil.prePostWithSign(AdminRepairFixPriceActivity.this, "/api/platform.proc?", "updateWorkOrderStatus", 
														json.toString(), null, false);
					 if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						 handler.sendEmptyMessage(10001);
						 return;
					 }
					 JSONObject json1 = new JSONObject(response);
					 String errCode = json1.getString("errorCode");
					 // 00000000代表成功
					 if (!StringUtils.equals("00000000", errCode)) {
						 Message msg = handler.obtainMessage();
						 msg.what = 10002;
						 msg.obj = json1.getString("errorMsg");
						 handler.sendMessage(msg);
						 return;
					 }
					 handler.sendEmptyMessage(10051);
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	private void genOrder() {
		// The dialog opens here and is closed by handler codes 10001, 10002 or 10051, whichever
		// ends the chain.
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		new Thread(){
			public void run() {
				getUserInfo();
				JSONObject json = new JSONObject();
				
				try {
					// The order belongs to the work order's creator, while phoneNo carries the
					// admin's own userId.
					json.put("userId", workOrder.createUserId);
					json.put("phoneNo", id);
					json.put("orderType", "H");
					json.put("freight", freight);
					json.put("addrDesc", workOrder.addrDesc);
					json.put("extCode", workOrder.workOrderId);
					
					JSONArray goodsList = new JSONArray();
					JSONObject listItem = new JSONObject();
					JSONObject tmp = new JSONObject();
					// A "goodsCode" extra takes priority over the cached repairGoods.goodsCode.
					String goodsCode = getIntent().getStringExtra("goodsCode");
					tmp.put("goodsCode", StringUtils.isEmpty(goodsCode) ? repairGoods.goodsCode : goodsCode);
					tmp.put("goodsPropId", "0");
					listItem.put("id", tmp);
					listItem.put("merchantCode", workOrder.merchantCode);
					listItem.put("goodsDesc", workOrder.woDesc);
					// The fee is sent as a count at unit price 1, so a fee of 150 becomes
					// goodsCount 150, price 1 and totalPrice 150. Freight is sent separately.
					listItem.put("goodsCount", totalFee);
					listItem.put("price", 1);
					listItem.put("offAmt", "0.00");
					listItem.put("totalPrice", totalFee);
					
					goodsList.put(listItem);
					json.put("orderGoodsList", goodsList);
					
					String response = HttpUtil.prePostWithSign(AdminRepairFixPriceActivity.this, "/api/platform.proc?", "genOrderInfo", 
														json.toString(), null, false);
					 if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						 handler.sendEmptyMessage(10001);
						 return;
					 }
					 JSONObject json1 = new JSONObject(response);
					 String errCode = json1.getString("errorCode");
					 // 00000000代表成功
					 if (!StringUtils.equals("00000000", errCode)) {
						 Message msg = handler.obtainMessage();
						 msg.what = 10002;
						 msg.obj = json1.getString("errorMsg");
						 handler.sendMessage(msg);
						 return;
					 }
					 // The order now exists, and the handler starts the status update next.
					 handler.sendEmptyMessage(10056);
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (NumberFormatException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * Created while the activity is being constructed, so handleMessage runs on the UI thread and
	 * may safely touch views and start activities.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			 switch(msg.what){
			 	case 10001:
			 		if (pd != null && pd.isShowing()) {
			 			pd.dismiss();
			 		}
			 		Toast.makeText(AdminRepairFixPriceActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			 		break;
			 	case 10002:
			 		if (pd != null && pd.isShowing()) {
			 			pd.dismiss();
			 		}
			 		Toast.makeText(AdminRepairFixPriceActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			 		break;
			 	// Chains the second request; the progress dialog stays open until that request
			 	// finishes.
			 	case 10056:
			 		changeWorkOrderStatus("C");
			 		break;
			 	case 10051:
			 		if (pd != null && pd.isShowing()) {
			 			pd.dismiss();
			 		}
			 		Toast.makeText(AdminRepairFixPriceActivity.this, "定价成功,等待用户支付费用", Toast.LENGTH_SHORT).show();
			 		Intent i = new Intent(AdminRepairFixPriceActivity.this, AdminRepairActivity.class);
					// CLEAR_TOP returns to an existing AdminRepairActivity in the back stack, and
					// finish removes this screen.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
			 		finish();
			 		break;
			 	// This class never sends 10100 or 10101 itself; the handler reaches HttpUtil only
			 	// through queryRepairGoods.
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
			 	// Reveals the form once repairGoods is loaded from cache or server.
			 	case 10085: // 显示
			 		scroll.setVisibility(View.VISIBLE);
			 		btn.setVisibility(View.VISIBLE);
			 		break;
			 	case 10086:
			 		Toast.makeText(AdminRepairFixPriceActivity.this, "没有可维修商品,无法定价", Toast.LENGTH_SHORT).show();
			 		break;
			 }
			 super.handleMessage(msg);
		}
	};
	
	/**
	 * Hides the soft keyboard using the decor view's window token, so it works whichever field has
	 * focus.
	 */
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);		
		}	
	}
	
	/**
	 * If the stored JSON cannot be parsed, the error is printed and id and customerId keep their
	 * previous values.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			id = json.getJSONObject("user").getString("userId");
			customerId = json.getJSONObject("customer").getString("customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
}
