/*
 * Lets the user choose how to pay an order (account balance, Alipay, WeChat, or a Bill99 web
 * page), sends that choice to the platform API on a background thread, and confirms the result by
 * querying the order status. Click listeners set four selection flags and their icons, and the
 * confirm button sends the request to one of three submit methods. Each submit method builds a
 * JSON request that splits the amount between balance and a third party. Worker threads talk back
 * only through the Handler, whose message codes toggle pd, show toasts, open follow-up screens or
 * start queryOrderInfo. Completion is picked up from the Alipay SDK result, the PAYEND broadcast,
 * a shared-preferences flag read in onResume, and onActivityResult.
 */
package com.hp.android.tanggang.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.baidu.mobstat.StatService;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.util.PayResult;
import com.hp.android.tanggang.util.SecurityUtil;
import com.hp.android.tanggang.util.Utils;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSelectActivity extends BaseActivity {
	private RelativeLayout balance_field, ali_field, kuai_field, no_pwd, input_pwd, no_need_pwd, root;
	private ImageView balSelectImg, aliSelectImg, kuaiSelectImg,wechatSelectImg;
	/**
	 * At most one of aliSelected, kuaiSelected and wechatSelected is true after any click, while
	 * balanceSelected can stay true alongside aliSelected or kuaiSelected when the balance is
	 * below the amount due.
	 */
	private boolean balanceSelected = false;
	private boolean aliSelected = false;
	private boolean kuaiSelected = false;
	private boolean wechatSelected = false;
	private EditText payPwdEdit;
	/**
	 * Set only by setBalanceField; when true and balance is chosen, the confirm button demands a
	 * password and the submit methods add the encrypted payPwd.
	 */
	private boolean needInputPwd = false;
	private Order order;
	/**
	 * Parsed from order.actAmt in initUI and compared with balanceAmount to decide whether the
	 * balance alone covers the order.
	 */
	private float actPay;
	private String id;
	/**
	 * getUserInfo overwrites payPwdInd only when the stored user object has that key, so otherwise
	 * it keeps its previous value.
	 */
	private String balance, payPwd, payPwdSetInd, payPwdInd = "", payInfo;
	private float balanceAmount;
	private String userName;
	/**
	 * Written by the worker thread from the balance split; false means the balance covers
	 * everything, so the handler gets 10058 instead of starting a third-party payment.
	 */
	private boolean useAliPay, useWechat, useBill99;
	/**
	 * Counts consecutive order-status answers of "A"; it is reset to 0 before each new
	 * confirmation round.
	 */
	private int queryTime = 0;
	/**
	 * Built on the Bill99 worker thread and read later on the main thread when the handler
	 * receives 10036.
	 */
	private String url;
	private MyBroadcastReceive myBroadcastReceive = new MyBroadcastReceive();

	private static final int BILL99PAYEND = 2000;

	private static final int SDK_PAY_FLAG = 2001;
	/**
	 * Posted 150 ms after the window gains focus to switch the root background.
	 */
	private final int SETBACKGROUND = 1003;
	
	/**
	 * The filter also gets "PAYEND" in onCreate, but the receiver reacts to that action only.
	 */
	IntentFilter intentFilter =new IntentFilter("BILL99PAY");
	
	/**
	 * Created in onCreate; submitWechatPay uses it for the install check and to send the PayReq.
	 */
	private IWXAPI api;

	/**
	 * Built with the no-argument constructor during activity construction, so it runs on the main
	 * thread; every worker thread here touches the UI only by posting to it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SETBACKGROUND:
				root.setBackgroundResource(R.color.transparent_activity);
				break;
			case 10100: // 显示进度框
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101: // 隐藏进度框
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			// Even a success result is confirmed through queryOrderInfo, so PaySuccessActivity
			// opens only after the server reports a status other than "A".
			case SDK_PAY_FLAG: {
				String resultStr = (String) msg.obj;
				PayResult payResult = new PayResult(resultStr);
				payResult.getResult();// 同步返回需要验证的信息
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					queryTime = 0;
					queryOrderInfo();
					
				} else {
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(PaymentSelectActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();
						

					} else {
						// 其他值判断为支付失败
						Toast.makeText(PaymentSelectActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();
						
					}
				}
				
				break;
			}
			case 10001: // 网络异常
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(PaymentSelectActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002: // 业务错误
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(PaymentSelectActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			// A status of "A" triggers another query right away until queryTime passes 4, so the
			// fifth "A" in a row gives up (queryTime 1 to 4 re-query, 5 stops); any other status
			// opens PaySuccessActivity.
			case 10043: // 订单状态查询结果
				String status = msg.obj.toString();
				if(StringUtils.equals("A", status)){
					queryTime++;
					if(queryTime > 4){
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
						Toast.makeText(PaymentSelectActivity.this, "支付未完成,请重新尝试",
								Toast.LENGTH_SHORT).show();
						// This break leaves the whole switch, so no further query is made, and
						// super.handleMessage still runs.
						break;
					}
					queryOrderInfo();					
				}else{
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					Intent i = new Intent(PaymentSelectActivity.this,
							PaySuccessActivity.class);
					i.putExtra("order", order);
					startActivity(i);
				}
				break;
			// Posted by MyBroadcastReceive when PAYEND arrives; it dismisses pd, which was shown
			// when the payment page opened, and starts a fresh query round.
			case BILL99PAYEND:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				queryTime = 0;
				queryOrderInfo();
				break;
			// FLAG_ACTIVITY_NEW_TASK opens the page built in submitBill99PayInfo; pd stays up
			// until BILL99PAYEND dismisses it.
			case 10036: // 打开快钱支付页面
				Intent i = new Intent(PaymentSelectActivity.this, Bill99ViewActivity.class);
				i.putExtra("url", url);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			// Sent by the submit methods when the balance covered the whole amount, so no status
			// query is made on this path.
			case 10058: // 支付成功页面
				Intent it = new Intent(PaymentSelectActivity.this,
						PaySuccessActivity.class);
				it.putExtra("order", order);
				startActivity(it);
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_payment);
		// Both the balance string and the Serializable order must be in the extras; initUI parses
		// them, so they are read first.
		balance = getIntent().getExtras().getString("balance");
		order = (Order) getIntent().getExtras().getSerializable("order");
		initUI();
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		intentFilter.addAction("PAYEND");
		registerReceiver(myBroadcastReceive, intentFilter);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			handler.sendEmptyMessageDelayed(SETBACKGROUND, 150);
		}
	}

	/**
	 * Binds views and listeners, parses balance and order amount, and hides the balance option for
	 * order type "F".
	 */
	private void initUI() {
		root = (RelativeLayout) findViewById(R.id.root);
		RelativeLayout cancel = (RelativeLayout) findViewById(R.id.cancel_field);
		cancel.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// "是" clears the root background and finishes with the R.anim.bottom exit
				// animation; "否" only closes the dialog.
				AlertDialog alertDialog = new AlertDialog.Builder(
						PaymentSelectActivity.this)
						.setTitle("是否放弃付款？")
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										root.setBackgroundDrawable(null);
										finish();
										overridePendingTransition(0, R.anim.bottom);
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create();
				alertDialog.show();
			}

		});
		RelativeLayout confirm = (RelativeLayout) findViewById(R.id.confirm_field);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The password check applies only when balance is part of the payment and
				// setBalanceField found a password is required.
				if (balanceSelected && needInputPwd) {
					payPwd = payPwdEdit.getEditableText().toString();
					if (StringUtils.isEmpty(payPwd)) {
						Toast.makeText(PaymentSelectActivity.this,
								"您选择了余额支付且未设置免密支付,请先输入支付密码 ",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				// Alipay and WeChat win if chosen; if neither balance nor kuai is chosen, nothing
				// is sent. Otherwise (balance alone or kuai) the Bill99 method runs, and it also
				// covers balance-only payment by ending in 10058.
				if (aliSelected || wechatSelected || (!balanceSelected && !kuaiSelected)) {
					if (aliSelected) {
						StatService.onEvent(PaymentSelectActivity.this, "pay_request_alipay", "申请淘宝支付");
						submitAliPayInfo();
					} else if(wechatSelected){
						StatService.onEvent(PaymentSelectActivity.this, "pay_request_other", "申请微信支付");
						submitWechatPay();
					}else{
						Toast.makeText(PaymentSelectActivity.this,
								"请先选择一种支付方式 ",
								Toast.LENGTH_SHORT).show();
					}
				} else{
					StatService.onEvent(PaymentSelectActivity.this, "pay_request_other", "申请余额支付");
					submitBill99PayInfo();
				}
			}
		});
		payPwdEdit = (EditText) findViewById(R.id.editPaymentPwd);
		balance_field = (RelativeLayout) findViewById(R.id.balance_filed);
		ali_field = (RelativeLayout) findViewById(R.id.ali_field);
		kuai_field = (RelativeLayout) findViewById(R.id.kuai_field);
		no_pwd = (RelativeLayout) findViewById(R.id.no_pwd);
		no_need_pwd = (RelativeLayout) findViewById(R.id.no_need_pwd);
		input_pwd = (RelativeLayout) findViewById(R.id.input_pwd);
		balSelectImg = (ImageView) findViewById(R.id.balance_select);
		aliSelectImg = (ImageView) findViewById(R.id.ali_select);
		kuaiSelectImg = (ImageView) findViewById(R.id.kuai_select);
		wechatSelectImg = (ImageView) findViewById(R.id.wechat_select);
		TextView balabceText = (TextView) findViewById(R.id.balance_text);
		balabceText.setText("示例智慧社区账户余额: ￥" + balance);
		// These two values decide whether each option click is exclusive or combines with the
		// balance.
		balanceAmount = Float.parseFloat(balance);
		actPay = Float.parseFloat(order.actAmt);
		// Order type "F" cannot be paid from the balance, so the row and the password input are
		// hidden and balanceSelected stays false.
		if (StringUtils.equals("F", order.orderType)) {
			balance_field.setVisibility(View.GONE);
			balanceSelected = false;
			input_pwd.setVisibility(View.GONE);
		}
		balance_field.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the balance covers the amount, choosing it clears Alipay and kuai.
				// Otherwise it toggles, so it can sit alongside one of them for the rest; for
				// example, a balance of 30 against 50 leaves 20 to pay.
				if(balanceAmount >=actPay){
					balSelectImg.setImageResource(R.drawable.button_selected);
					balanceSelected = true;
					aliSelected = false;
					kuaiSelected = false;
					wechatSelected =false;
					aliSelectImg.setImageResource(R.drawable.button_unselected);
					kuaiSelectImg.setImageResource(R.drawable.button_unselected);
					if(needInputPwd){
						input_pwd.setVisibility(View.VISIBLE);
					}
				}else{
					balanceSelected = balanceSelected ? false : true; 
					if(balanceSelected){
						balSelectImg.setImageResource(R.drawable.button_selected);
						Toast.makeText(PaymentSelectActivity.this, "余额不足,剩余部分请选择支付宝或者块钱进行支付 ", Toast.LENGTH_SHORT).show();						
						if(needInputPwd){
							input_pwd.setVisibility(View.VISIBLE);
						}
					}else{
						balSelectImg.setImageResource(R.drawable.button_unselected);
						input_pwd.setVisibility(View.GONE);
					}
				}
				wechatSelectImg.setImageResource(R.drawable.button_unselected);
			}
		});
		ali_field.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A sufficient balance makes Alipay exclusive; a short balance leaves
				// balanceSelected as it was so the two combine.
				if(balanceAmount >= actPay){
					balSelectImg.setImageResource(R.drawable.button_unselected);
					balanceSelected = false;
					input_pwd.setVisibility(View.GONE);
					aliSelected = true;
					kuaiSelected = false;
					aliSelectImg.setImageResource(R.drawable.button_selected);
					kuaiSelectImg.setImageResource(R.drawable.button_unselected);
				}else{
					aliSelected = true;
					aliSelectImg.setImageResource(R.drawable.button_selected);
					kuaiSelected = false;
					kuaiSelectImg.setImageResource(R.drawable.button_unselected);
				}
				wechatSelected = false;
				wechatSelectImg.setImageResource(R.drawable.button_unselected);				
			}
		});
		kuai_field.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as the Alipay row: exclusive when the balance suffices, otherwise
				// combined with a selected balance.
				if(balanceAmount >= actPay){
					balSelectImg.setImageResource(R.drawable.button_unselected);
					balanceSelected = false;
					input_pwd.setVisibility(View.GONE);
					aliSelected = false;
					kuaiSelected = true;
					aliSelectImg.setImageResource(R.drawable.button_unselected);
					kuaiSelectImg.setImageResource(R.drawable.button_selected);
				}else{
					kuaiSelected = true;
					aliSelectImg.setImageResource(R.drawable.button_unselected);
					aliSelected = false;
					kuaiSelectImg.setImageResource(R.drawable.button_selected);
				}
				wechatSelected = false;
				wechatSelectImg.setImageResource(R.drawable.button_unselected);
			}
		});
		findViewById(R.id.wechat_field).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Choosing WeChat clears every other flag and hides the password input, whatever
				// the balance.
				wechatSelected = true;
				balanceSelected = false;
				aliSelected = false;
				kuaiSelected = false;
				wechatSelectImg.setImageResource(R.drawable.button_selected);
				input_pwd.setVisibility(View.GONE);
				balSelectImg.setImageResource(R.drawable.button_unselected);
				aliSelectImg.setImageResource(R.drawable.button_unselected);
				kuaiSelectImg.setImageResource(R.drawable.button_unselected);
			}
		});
		// After returning from PaymentPwdSetupActivity, onResume reloads user info so the password
		// rows reflect the new setting.
		TextView setPaymentPwd = (TextView) findViewById(R.id.payment_pwd_text);
		setPaymentPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(PaymentSelectActivity.this,
						PaymentPwdSetupActivity.class);
				startActivity(i);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getUserInfo must run before setBalanceField because the latter reads payPwdSetInd and
		// payPwdInd.
		getUserInfo();
		setBalanceField();
		SharedPreferences wechatPayInfo = getSharedPreferences("wechat_pay_info", Context.MODE_PRIVATE);
		int payedFlag = wechatPayInfo.getInt("wechat", 0);
		// A stored value of 1 under "wechat" starts an order-status query and is reset to 0 so the
		// next resume does not repeat it.
		if(payedFlag == 1){
			queryOrderInfo();
			wechatPayInfo.edit().putInt("wechat", 0).commit();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		unregisterReceiver(myBroadcastReceive);
	}
	
	/**
	 * Shows pd on the calling thread, so it is called from the main thread: the handler, onResume
	 * and onActivityResult.
	 */
	private void queryOrderInfo(){
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// Reloads id before building the request, so the query uses the stored userId.
					getUserInfo();
					JSONObject temp = new JSONObject();
					temp.put("orderId", order.orderId);
					temp.put("userId", id);					
					String result = HttpUtil.prePostWithSign(PaymentSelectActivity.this,
							"/api/platform.proc?", "queryOrderInfo", temp.toString(), handler, false);
					// An empty or "error" reply, like a JSONException, becomes 10001. A
					// non-"00000000" errorCode becomes 10002 carrying errorMsg, and otherwise
					// orderStatus goes out as 10043.
					if (StringUtils.isEmpty(result) || StringUtils.equals("error", result)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject j = new JSONObject(result);
						String errorCode = j.getString("errorCode");
						if (!StringUtils.equals("00000000", errorCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = j.get("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONObject orderInfo = j.getJSONObject("order");
							String orderStatus = orderInfo.getString("orderStatus");
							Message msg = handler.obtainMessage();
							msg.what = 10043;
							msg.obj = orderStatus;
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
	 * Three cases. Password not set: no_pwd shown and no input needed. Set with payPwdInd "Y":
	 * no_need_pwd shown and no input needed. Set with any other payPwdInd: both rows hidden and
	 * needInputPwd true.
	 */
	private void setBalanceField() {
		if (StringUtils.equals("Y", payPwdSetInd)) {
			if (StringUtils.equals("Y", payPwdInd)) {
				no_need_pwd.setVisibility(View.VISIBLE);
				no_pwd.setVisibility(View.GONE);
				needInputPwd = false;
			} else {
				no_pwd.setVisibility(View.GONE);
				no_need_pwd.setVisibility(View.GONE);
				needInputPwd = true;
			}
		} else {
			no_pwd.setVisibility(View.VISIBLE);
			no_need_pwd.setVisibility(View.GONE);
			needInputPwd = false;
		}
	}

	/**
	 * Parses the stored "userInfo" JSON into id, payPwdSetInd, payPwdInd and userName; the fields
	 * are assigned in order, so a JSONException leaves the rest at their previous values.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			JSONObject customer = json.getJSONObject("customer");
			id = user.getString("userId");
			payPwdSetInd = json.getString("payPwdSetInd");
			if (user.has("payPwdInd")) {
				payPwdInd = user.getString("payPwdInd");
			}
			userName = customer.getString("customerName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on a worker thread, posting "alipay" with the balance split and, when needed, the
	 * encrypted password.
	 */
	private void submitAliPayInfo() {

		new Thread() {
			@Override
			public void run() {
				try {
					getUserInfo();
					String pwdKey = InformationUtil.getStorageData(PaymentSelectActivity.this, "pwdKey");
					JSONObject temp = new JSONObject();
					temp.put("userId", id);
					temp.put("orderId", order.orderId);
					temp.put("totalAmt", order.actAmt);
					// Example: balance "30.00", actAmt "50.00" with balance chosen gives
					// balPaidAmt "30.00", thirdPaidAmt "20.00" and useAliPay true; a balance of 60
					// gives balPaidAmt "50.00", thirdPaidAmt "0.00" and useAliPay false. A zero
					// balance falls to the "N" branch.
					float bal = Float.parseFloat(balance);
					if (balanceSelected && bal > 0) {
						temp.put("balPaidInd", "Y");
						float t = Float.parseFloat(order.actAmt);
						if (bal >= t) {
							temp.put("balPaidAmt", order.actAmt);
							temp.put("thirdPaidAmt", "0.00");
							useAliPay = false;
						} else {
							temp.put("balPaidAmt", balance);
							temp.put("thirdPaidAmt",
									String.format("%.2f", t - bal));
							useAliPay = true;
						}
					} else {
						temp.put("balPaidInd", "N");
						temp.put("balPaidAmt", "0.00");
						temp.put("thirdPaidAmt", order.actAmt);
						useAliPay = true;
					}
					temp.put("appId", "com.hp.android.tanggang");

					// The password is encrypted with the UTF-8 bytes of the stored pwdKey and sent
					// only when the balance is used and a password is required.
					if (balanceSelected && needInputPwd) {
						temp.put(
								"payPwd",
								SecurityUtil.encrypt(payPwd,
										pwdKey.getBytes("utf-8")));
					}
					String result = HttpUtil.prePostWithSign(PaymentSelectActivity.this,
							"/api/platform.proc?", "alipay", temp.toString(), handler, true);
					if (StringUtils.isEmpty(result)
							|| StringUtils.equals("error", result)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject j = new JSONObject(result);
						String errorCode = j.getString("errorCode");
						if (!StringUtils.equals("00000000", errorCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = j.get("errorMsg");
							handler.sendMessage(msg);
						} else {
							// PayTask.pay blocks until the SDK returns its result string, which is
							// why it runs on this thread; the string goes to the handler as
							// SDK_PAY_FLAG.
							if(useAliPay){
								payInfo = j.getString("alipaySign");
								PayTask alipay = new PayTask(PaymentSelectActivity.this);
								String result1 = alipay.pay(payInfo);
								Message msg = handler.obtainMessage();
								msg.what = SDK_PAY_FLAG;
								msg.obj = result1;
								handler.sendMessage(msg);
							}else{
								handler.sendEmptyMessage(10058);
							}
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (UnsupportedEncodingException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Posts "bill99Pay" on a worker thread using the same balance split as submitAliPayInfo, plus
	 * payer fields and a product name chosen by order type.
	 */
	private void submitBill99PayInfo() {
		new Thread() {
			@Override
			public void run() {
				try {
					getUserInfo();
					String pwdKey = InformationUtil.getStorageData(PaymentSelectActivity.this, "pwdKey");
					JSONObject temp = new JSONObject();
					temp.put("inputCharset", 1);
					temp.put("orderId", order.orderId);
					temp.put("payerId", id);
					temp.put("totalAmt", order.actAmt);
					float bal = Float.parseFloat(balance);
					if (balanceSelected && bal > 0) {
						temp.put("balPaidInd", "Y");
						float t = Float.parseFloat(order.actAmt);
						if (bal >= t) {
							temp.put("balPaidAmt", order.actAmt);
							temp.put("thirdPaidAmt", "0.00");
							useBill99 = false;
						} else {
							temp.put("balPaidAmt", balance);
							temp.put("thirdPaidAmt",
									String.format("%.2f", t - bal));
							useBill99 = true;
						}
					} else {
						temp.put("balPaidInd", "N");
						temp.put("balPaidAmt", "0.00");
						temp.put("thirdPaidAmt", order.actAmt);
						useBill99 = true;
					}
					temp.put("payerName", userName);
					temp.put("payerContactType", 2);
					temp.put("payerContact", id);
					if (balanceSelected && needInputPwd) {
						temp.put(
								"payPwd",
								SecurityUtil.encrypt(payPwd,
										pwdKey.getBytes("utf-8")));
					}
					temp.put("payerIdType", "3");
					temp.put("payType", "00");
					// Each known order type maps to a product name and description; any other type
					// sends neither field.
					if (StringUtils.equals("F", order.orderType)) {
						temp.put("productName", "充值");
						temp.put("productDesc", "充值到快钱账户");
					} else if (StringUtils.equals("B", order.orderType)) {
						temp.put("productName", "物管缴费");
						temp.put("productDesc", "物管缴费");
					} else if (StringUtils.equals("C", order.orderType)) {
						temp.put("productName", "外卖订餐");
						temp.put("productDesc", "外卖订餐");
					} else if (StringUtils.equals("H", order.orderType)) {
						temp.put("productName", "水电报修");
						temp.put("productDesc", "水电报修");
					} else if (StringUtils.equals("J", order.orderType)) {
						temp.put("productName", "快递费");
						temp.put("productDesc", "快递费");
					} else if (StringUtils.equals("G", order.orderType)) {
						temp.put("productName", "便民购物");
						temp.put("productDesc", "便民购物");
					} else if (StringUtils.equals("X", order.orderType)) {
						temp.put("productName", "洗衣费用");
						temp.put("productDesc", "洗衣费用");
					} else if (StringUtils.equals("Z", order.orderType)) {
						temp.put("productName", "合并支付");
						temp.put("productDesc", "订单合并支付");
					}
					String result = HttpUtil.prePostWithSign(PaymentSelectActivity.this,
							"/api/platform.proc?", "bill99Pay", temp.toString(), handler, true);
					if (StringUtils.isEmpty(result)
							|| StringUtils.equals("error", result)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject j = new JSONObject(result);
						String errorCode = j.getString("errorCode");
						if (!StringUtils.equals("00000000", errorCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = j.get("errorMsg");
							handler.sendMessage(msg);
						} else {
							// Builds the page URL from paySendUrl plus every other response key as
							// key=value&, skipping the four control keys, then drops the last
							// character. For example, keys a=1 and b=2 give "P?a=1&b=2", and with
							// no extra keys only the "?" is removed.
							if(useBill99){
								url = j.getString("paySendUrl") + "?";
								Iterator it = j.keys();
								 while (it.hasNext()) {
									 String key = it.next().toString();
									 if(!StringUtils.equals("errorCode", key) && !StringUtils.equals("paySendUrl", key) 
										 && !StringUtils.equals("bill99PayInd", key) && !StringUtils.equals("errorMsg", key)){
										 url += (key + "=" + j.getString(key) +"&");
									 }									 
								 }
								 url = url.substring(0, url.length()-1);
								 Log.d("Pay Url", url);
								 handler.sendEmptyMessage(10036);							
							}else{
								handler.sendEmptyMessage(10058);
							}
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (UnsupportedEncodingException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// 屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Checks on the main thread that WeChat is installed and supports the API before any request
	 * is sent.
	 */
	private void submitWechatPay(){
		boolean isPaySupported = api.isWXAppInstalled() && api.isWXAppSupportAPI();		
		if(!isPaySupported){
			Toast.makeText(this, "微信未安装或版本不支持", Toast.LENGTH_SHORT).show();
		}else{
			new Thread() {
				@Override
				public void run() {
					try {
						getUserInfo();
						String pwdKey = InformationUtil.getStorageData(PaymentSelectActivity.this, "pwdKey");
						JSONObject temp = new JSONObject();
						// Besides the usual balance split, the request carries the device IP
						// address from Utils.getIPAddress(true).
						temp.put("spbill_create_ip", Utils.getIPAddress(true));
						temp.put("userId", id);
						temp.put("orderId", order.orderId);
						temp.put("totalAmt", order.actAmt);
						float bal = Float.parseFloat(balance);
						if (balanceSelected && bal > 0) {
							temp.put("balPaidInd", "Y");
							float t = Float.parseFloat(order.actAmt);
							if (bal >= t) {
								temp.put("balPaidAmt", order.actAmt);
								temp.put("thirdPaidAmt", "0.00");
								useWechat = false;
							} else {
								temp.put("balPaidAmt", balance);
								temp.put("thirdPaidAmt",
										String.format("%.2f", t - bal));
								useWechat = true;
							}
						} else {
							temp.put("balPaidInd", "N");
							temp.put("balPaidAmt", "0.00");
							temp.put("thirdPaidAmt", order.actAmt);
							useWechat = true;
						}
						temp.put("appId", "YOUR_WECHAT_APP_ID");

						if (balanceSelected && needInputPwd) {
							temp.put(
									"payPwd",
									SecurityUtil.encrypt(payPwd,
											pwdKey.getBytes("utf-8")));
						}
						String result = HttpUtil.prePostWithSign(PaymentSelectActivity.this,
								"/api/platform.proc?", "weixinpay", temp.toString(), handler, true);
						if (StringUtils.isEmpty(result)
								|| StringUtils.equals("error", result)) {
							handler.sendEmptyMessage(10001);
						} else {
							JSONObject j = new JSONObject(result);
							String errorCode = j.getString("errorCode");
							if (!StringUtils.equals("00000000", errorCode)) {
								Message msg = handler.obtainMessage();
								msg.what = 10002;
								msg.obj = j.get("errorMsg");
								handler.sendMessage(msg);
							} else {
								// The response fields are copied into a PayReq and handed to
								// api.sendReq. Nothing reaches the handler on this path; this
								// class confirms the order later in onResume or onActivityResult.
								if(useWechat){
									String appid = j.getString("appid");
									String partnerid = j.getString("partnerid");
									String prepayid = j.getString("prepay_id");
									String pakageValue  = j.getString("package_str");
									String nonceStr = j.getString("nonce_str");
									String timeStamp = j.getString("timestamp");
									String sign = j.getString("sign");
									PayReq req  = new PayReq();
									req.appId = appid;
					        		req.partnerId = partnerid;
					        		req.prepayId = prepayid;
					        		req.packageValue = pakageValue;
					        		req.nonceStr = nonceStr;
					        		req.timeStamp = timeStamp;
					        		req.sign = sign;
					        		api.sendReq(req);
								}else{
									handler.sendEmptyMessage(10058);
								}
							}
						}
					} catch (JSONException e) {
						handler.sendEmptyMessage(10001);
					} catch (UnsupportedEncodingException e) {
						handler.sendEmptyMessage(10001);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Any request code that returns RESULT_OK starts an order-status query.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			Log.d("PaymentSelectActivity","Wechat Pay success");
			queryOrderInfo();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Turns the PAYEND broadcast into BILL99PAYEND on the handler; other actions, including
	 * BILL99PAY, are ignored.
	 */
	private class MyBroadcastReceive extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("PAYEND")) {
				handler.sendEmptyMessage(BILL99PAYEND);
			}
		}
	}
}
