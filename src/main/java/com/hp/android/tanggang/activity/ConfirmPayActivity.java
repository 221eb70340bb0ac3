/*
 * Confirms payment of the order identified by the "orderid" extra and shows the "price" extra as
 * the amount. getUserInfo reads the stored user JSON to set id, payPwdSetInd and payPwdInd, and
 * setBalanceField then decides whether the password field is shown and whether needInputPwd is
 * set. When a password is needed, the pay button first validates it on a background thread, and a
 * server success posts 10066, which runs changeOrderStatus on the main thread. Otherwise
 * changeOrderStatus runs at once. A successful status update posts 10065, which shows a toast and
 * closes the screen.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.util.SecurityUtil;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Type ConfirmPayActivity
 * @Desc 确认支付Activity
 */
public class ConfirmPayActivity extends BaseActivity {

	private String orderid;
	private String price;
	private EditText payPwdEdit;
	private String paypwd;
	private String id;
	private String payPwdSetInd;
	/**
	 * Defaults to "", so a missing key in the user object means the password is required once one
	 * has been set.
	 */
	private String payPwdInd = "";
	/**
	 * Overwritten by setBalanceField during onCreate.
	 */
	private boolean needInputPwd = true;
	private TextView setPayPwd;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				// valdatePayPwd and changeOrderStatus show pd before starting their threads, so
				// each result case dismisses it.
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(ConfirmPayActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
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
			case 10002:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(ConfirmPayActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 10065: // 确认付款成功
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(ConfirmPayActivity.this, "确认付款成功",
						Toast.LENGTH_SHORT).show();
				ConfirmPayActivity.this.finish();
				break;
			case 10066: // 变更订单状态
				// Posted by valdatePayPwd after a successful check, chaining into a second request
				// on a new thread.
				changeOrderStatus();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmpay);
		orderid = getIntent().getExtras().getString("orderid");
		price = getIntent().getExtras().getString("price");
		// Order matters: initUI binds the views that setBalanceField changes, and getUserInfo
		// fills the indicators it tests.
		initUI();
		getUserInfo();
		setBalanceField();
	}

	/**
	 * @return void
	 * @see 初始化页面
	 */
	private void initUI() {
		RelativeLayout pay_btn = (RelativeLayout) findViewById(R.id.pay_btn);
		payPwdEdit = (EditText) findViewById(R.id.editPaymentPwd);
		setPayPwd = (TextView) findViewById(R.id.payment_pwd_text);
		TextView pay_num = (TextView) findViewById(R.id.pay_num);
		pay_num.setText("￥"+price);
		
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		pay_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				// The password is read at click time, so whatever was typed last is the value
				// sent.
				paypwd = payPwdEdit.getEditableText().toString();
				if (needInputPwd) {
					if (StringUtils.isEmpty(paypwd)) {
						Toast.makeText(ConfirmPayActivity.this, "请输入支付密码",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						valdatePayPwd(paypwd);			// 校验支付密码
					}
				} else { // 不需要输入支付密码
					changeOrderStatus();
				}
			}
		});

		setPayPwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				Intent i = new Intent(ConfirmPayActivity.this,
						PaymentPwdSetupActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * @return void
	 * @see 根据支付密码设置情况显示支付密码输入
	 */
	private void setBalanceField() {
		// Set "Y" with passwordless "Y" hides the field and skips the password. Set "Y" with any
		// other value shows the field and requires it. Not set hides the field and skips the
		// password.
		if (StringUtils.equals("Y", payPwdSetInd)) {
			if(StringUtils.equals("Y", payPwdInd)){
				payPwdEdit.setVisibility(View.GONE);
				setPayPwd.setText("设置了免密支付,无需输入支付密码");
				needInputPwd = false;
			}else{
				payPwdEdit.setVisibility(View.VISIBLE);
				setPayPwd.setText("设置支付密码");
				needInputPwd = true;
			}
		} else { // 未设置支付密码
			payPwdEdit.setVisibility(View.GONE);
			setPayPwd.setText("为保证支付安全,建议设置支付密码");
			needInputPwd = false;
		}
	}
	
	/**
	 * @param pwd
	 * @return void
	 * @see 校验支付密码
	 */
	private void valdatePayPwd(final String pwd) {
		if(pd!=null && !pd.isShowing()){
			pd.show();
		}
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				// The UTF-8 bytes of the separately stored pwdKey are used as the key for
				// SecurityUtil.encrypt.
				String pwdKey = InformationUtil.getStorageData(
						ConfirmPayActivity.this, "pwdKey");
				try {
					json.put("userId", id);
					json.put("payPwd", SecurityUtil.encrypt(pwd, pwdKey.getBytes("utf-8")));
					String response = HttpUtil.prePostWithSign(
							ConfirmPayActivity.this, "/api/platform.proc?",
							"validatePayPwd", json.toString(), handler, false);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000",
								errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// A valid password leads straight to the status update through the
							// handler.
							handler.sendEmptyMessage(10066);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (UnsupportedEncodingException e) {
					Message msg = handler.obtainMessage();
					msg.what = 10002;
					msg.obj = "出错了";
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * @return void
	 * @see 变更订单状态
	 */
	private void changeOrderStatus() {
		if(pd!=null && !pd.isShowing()){
			pd.show();
		}
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderId", orderid);			//订单编号
					// The order moves to status "D".
					json.put("orderStatus", "D");			//订单状态
					String response = HttpUtil.prePostWithSign(
							ConfirmPayActivity.this, "/api/platform.proc?",
							"updateOrderStatus", json.toString(), handler, false);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000",
								errCode)) {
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
	 * @see 获取用户信息
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			// The result is discarded, but a missing "customer" key throws and sends control to
			// the catch block.
			json.getJSONObject("customer");
			id = user.getString("userId");
			// payPwdSetInd is read from the top level, while payPwdInd is read from the user
			// object.
			payPwdSetInd = json.getString("payPwdSetInd");
			if(user.has("payPwdInd")) {
				payPwdInd = user.getString("payPwdInd");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// On a parse failure, a password counts as set and passwordless payment as off, so the
			// field is shown and required. id keeps its previous value.
			payPwdSetInd = "Y";
			payPwdInd = "";
		}
	}

	/**
	 * @see 隐藏系统输入法
	 */
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hides the soft keyboard using the window's decor view token, whichever view has
			// focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

}
