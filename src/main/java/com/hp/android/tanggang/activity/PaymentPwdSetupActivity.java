/*
 * Lets the user set a payment password, or change it when the cached user info shows one already
 * exists (old password plus an optional new one). onCreate loads the cached user info first, and
 * initUI then picks set or reset mode from the payPwdSetInd flag. Confirm checks the inputs on the
 * UI thread and starts setPwd on a worker thread. setPwd encrypts the passwords with the stored
 * pwdKey and posts them through HttpUtil. Results return through the handler, which on success
 * updates the cached user info and closes the screen. The forgot-password link returns through
 * onActivityResult and switches the screen to plain set mode.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.util.SecurityUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descripition: 支付密码设置/重置
 */
public class PaymentPwdSetupActivity extends BaseActivity {

	private EditText paymentEdit1, paymentEdit2;
	private EditText paymentEdit3;
	private TextView fogotPwd;
	private TextView title;
	private String id, nickname;
	/**
	 * payPwdSetInd "Y" means a payment password already exists. payment1..payment3 hold the field
	 * texts read on confirm, which setPwd later reads on the worker thread.
	 */
	private String payPwdSetInd, payment1, payment2, payment3;
	/**
	 * True selects reset mode, where payment1 is the old password and payment2/payment3 are the
	 * new one. It is cleared after a successful forgot-password verification.
	 */
	private boolean resetPwd = false;
	private static final int NEEDVERIFICATION = 1000;
	private HeadImage head;
	/**
	 * Stays empty when the cached user object has no payPwdInd, which leaves the check box
	 * unchecked.
	 */
	private String payPwdInd = "";//判断是否免密
	private CheckBox check;

	/**
	 * Created with the activity, so it runs on the main thread, and worker threads post toasts and
	 * finish() through it. The codes are 10001 for a network failure, 10002 for a server message
	 * carried in obj, 10007 for success, and 10100/10101 to show or hide pd. setPwd also passes
	 * this handler to HttpUtil.prePostWithSign.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(PaymentPwdSetupActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;

			case 10002:
				Toast.makeText(PaymentPwdSetupActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			case 10007:
				Toast.makeText(PaymentPwdSetupActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
				// Updates the cached flags before closing, so later screens see that a password
				// now exists.
				setUserInfo();
				finish();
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
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paymentpwdsetup);
		// Must run before initUI, which reads id, nickname, payPwdSetInd and payPwdInd.
		getUserInfo();
		initUI();
		Toast.makeText(this, "支付密码最少需要输入6位,只能为数字或者字母", Toast.LENGTH_SHORT).show();
	}

	private void initUI() {
		String internalStorage = getApplicationContext().getFilesDir().getAbsolutePath();
		head = (HeadImage) findViewById(R.id.iv_head);
		paymentEdit1 = (EditText) findViewById(R.id.editPaymentPwd1);
		paymentEdit2 = (EditText) findViewById(R.id.editPaymentPwd2);
		paymentEdit3 = (EditText) findViewById(R.id.editPaymentPwd3);
		TextView phoneText = (TextView) findViewById(R.id.phone_text);

		check = (CheckBox) findViewById(R.id.check1);
		if (StringUtils.equals("Y", payPwdInd)) {
			check.setChecked(true);
		}

		title = (TextView) findViewById(R.id.payment_pwd_text);
		TextView nicknameText = (TextView) findViewById(R.id.nickname_text);
		fogotPwd = (TextView) findViewById(R.id.fogot_pwd_text);

		phoneText.setText(id);
		if (!StringUtils.isEmpty(nickname)) {
			nicknameText.setText(nickname);
		}
		// Only the exact value "Y" enables reset mode; null or any other value gives set mode.
		resetPwd = StringUtils.equals("Y", payPwdSetInd);
		if (resetPwd) {
			title.setText(R.string.payment_reset_pwd_text);
			paymentEdit1.setHint(R.string.payment_reset_pwd_hint);
			paymentEdit2.setHint(R.string.payment_reset_pwd_again_hint);
			paymentEdit3.setHint(R.string.payment_reset_pwd_again_hint1);
			paymentEdit3.setVisibility(View.VISIBLE);
			fogotPwd.setVisibility(View.VISIBLE);
			paymentEdit1.setGravity(Gravity.CENTER);
			paymentEdit2.setGravity(Gravity.CENTER);
			paymentEdit3.setGravity(Gravity.CENTER);
		} else {
			title.setText(R.string.payment_pwd_text);
			paymentEdit1.setHint(R.string.payment_pwd_hint);
			paymentEdit2.setHint(R.string.payment_pwd_again_hint);
			paymentEdit1.setGravity(Gravity.CENTER);
			paymentEdit2.setGravity(Gravity.CENTER);
			paymentEdit3.setVisibility(View.GONE);
			fogotPwd.setVisibility(View.GONE);
		}
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				payment1 = paymentEdit1.getEditableText().toString();
				payment2 = paymentEdit2.getEditableText().toString();
				payment3 = paymentEdit3.getEditableText().toString();
				// In set mode both fields must be filled, equal and at least 6 characters long, so
				// "abc123"/"abc123" passes and "abc12"/"abc12" fails. In reset mode the old
				// password is required. The new-password fields may both be left empty; if either
				// is filled, they must match and be at least 6 characters.
				if (StringUtils.isEmpty(payment1)) {
					if (!resetPwd)
						Toast.makeText(PaymentPwdSetupActivity.this, "输入的支付密码不能为空", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(PaymentPwdSetupActivity.this, "输入的原支付密码不能为空", Toast.LENGTH_SHORT).show();
				} else {
					if (StringUtils.isEmpty(payment2) && !resetPwd) {
						Toast.makeText(PaymentPwdSetupActivity.this, "请再次输入您的支付密码", Toast.LENGTH_SHORT).show();
					} else {
						if (!resetPwd) {
							if (!StringUtils.equals(payment1, payment2)) {
								Toast.makeText(PaymentPwdSetupActivity.this, "两次输入的密码不一致，请重新输入",
										Toast.LENGTH_SHORT).show();
								return;
							}

							if (payment1.length() < 6 || payment2.length() < 6) {
								Toast.makeText(PaymentPwdSetupActivity.this, "密码长度最少为6位", Toast.LENGTH_SHORT).show();
								return;
							}

						} else {
							// With both new fields empty, the checks are skipped and setPwd sends
							// the request without a "password" entry.
							if (StringUtils.isEmpty(payment2) && StringUtils.isEmpty(payment3))
								;
							else {
								if (!StringUtils.equals(payment2, payment3)) {
									Toast.makeText(PaymentPwdSetupActivity.this, "两次输入的新支付密码不一致，请重新输入",
											Toast.LENGTH_SHORT).show();
									return;
								}

								if (payment2.length() < 6 || payment3.length() < 6) {
									Toast.makeText(PaymentPwdSetupActivity.this, "密码长度最少为6位", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
						// The network call runs off the UI thread; setPwd reports back only
						// through the handler.
						new Thread() {
							public void run() {
								setPwd();
							}
						}.start();
					}
				}
			}
		});

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		fogotPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Verification type 1 is the payment-password recovery flow; onActivityResult
				// handles its result under NEEDVERIFICATION.
				Intent i = new Intent(PaymentPwdSetupActivity.this, GetVerificationActivity.class);
				i.putExtra("verification_type", 1);// 找回支付密码
				i.putExtra("id", id);
				i.putExtra("nickname", nickname);
				startActivityForResult(i, NEEDVERIFICATION);
			}
		});

		// The avatar is cached as <filesDir>/head/<userId>.png and is shown only if that file
		// exists.
		File f = new File(internalStorage + "/head/", id + ".png");
		if (f.exists()) {
			head.setImageBitmap(BitmapFactory.decodeFile(internalStorage + "/head/" + id + ".png"));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the bitmap reference so its memory can be reclaimed.
		head.setImageBitmap(null);
		System.gc();
	}

	/**
	 * getString throws when userId or the top-level payPwdSetInd is missing; the exception is only
	 * printed, and fields not yet assigned keep their earlier values. nickName and payPwdInd are
	 * optional.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			id = user.getString("userId");
			payPwdSetInd = json.getString("payPwdSetInd");
			if (user.has("payPwdInd")) {
				payPwdInd = user.getString("payPwdInd");
			}
			if (user.has("nickName")) {
				nickname = user.getString("nickName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the whole cached userInfo, sets payPwdSetInd to "Y", records the check box state as
	 * payPwdInd "Y"/"N", and writes the JSON back under the same key.
	 */
	private void setUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			json.put("payPwdSetInd", "Y");
			if (check.isChecked()) {
				user.put("payPwdInd", "Y");
			} else {
				user.put("payPwdInd", "N");
			}

			json.put("user", user);
			Data[] datas = { new Data("userInfo", json.toString()) };
			InformationUtil.setCommonStorageData(this, datas);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread and reloads user info to refresh id. In reset mode it sends
	 * updateInd "Y" and the encrypted old password, plus the new one only when payment2 is
	 * non-empty. In set mode it sends updateInd "N" and payment2, which the confirm checks made
	 * equal to payment1.
	 */
	private void setPwd() {

		JSONObject json = new JSONObject();
		String pwdKey = InformationUtil.getStorageData(PaymentPwdSetupActivity.this, "pwdKey");
		getUserInfo();
		try {
			json.put("userId", id);
			if (check.isChecked()) {
				json.put("payPwdInd", "Y");
			} else {
				json.put("payPwdInd", "N");
			}
			if (resetPwd) {
				json.put("updateInd", "Y");
				json.put("oldPwd", SecurityUtil.encrypt(payment1, pwdKey.getBytes("utf-8")));
				if (!StringUtils.isEmpty(payment2))
					json.put("password", SecurityUtil.encrypt(payment2, pwdKey.getBytes("utf-8")));
			} else {
				json.put("password", SecurityUtil.encrypt(payment2, pwdKey.getBytes("utf-8")));
				json.put("updateInd", "N");
			}

			String response = HttpUtil.prePostWithSign(PaymentPwdSetupActivity.this, "/api/platform.proc?", "payPwdSet",
					json.toString(), handler, true);
			// An empty response or the literal "error" counts as a network failure. Otherwise
			// errorCode "00000000" means success, and any other code shows errorMsg.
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
					handler.sendEmptyMessage(10007);
				}
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		} catch (UnsupportedEncodingException e) {
			handler.sendEmptyMessage(10001);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 100 from the verification screen switches to set mode and clears all fields,
		// so the next confirm sends updateInd "N" without an old password.
		if (NEEDVERIFICATION == requestCode && 100 == resultCode) {
			title.setText(R.string.payment_pwd_text);
			paymentEdit1.setHint(R.string.payment_pwd_hint);
			paymentEdit2.setHint(R.string.payment_pwd_again_hint);
			paymentEdit1.setGravity(Gravity.CENTER);
			paymentEdit2.setGravity(Gravity.CENTER);
			paymentEdit3.setVisibility(View.GONE);
			paymentEdit1.setText("");
			paymentEdit2.setText("");
			paymentEdit3.setText("");
			fogotPwd.setVisibility(View.GONE);
			resetPwd = false;
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hides the soft keyboard using the window's decor-view token, so it does not cover
			// the toasts.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
