/*
 * Handles the SMS verification step for phone number id, taken from the intent extras. It supports
 * two flows chosen by verification_type: 1 checks the code with checkSmsIdCode and returns result
 * 100, and 2 resets the password with userPwdReset. After a reset, it starts the threads for
 * retrieveAccessToken and queryUserInformation when messages 10010 and 10000 arrive, and on 10006
 * it opens HomeActivity with autoLogin. Network calls run on plain threads and report through
 * handler, which also drives the 60-second resend countdown. The picture captcha is still
 * generated, but its views are hidden and isCaptchaValid always passes.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.captcha.Captcha;
import com.hp.android.tanggang.captcha.TextCaptcha;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationActivity extends BaseActivity {

	/**
	 * Used as the Message.what of the countdown tick; its value only happens to equal the 1000 ms
	 * tick delay.
	 */
	private static final int TIMERCOUNT = 1000;
	private TextView veriText;
	private int seconds;
	private TextView verification_hint;
	private EditText verificationEdit;
	private String verification;
	private EditText phoneEdit;
	private String id;
	private String phone;
	private RelativeLayout getVerification;
	private int verification_type;
	private String validateCode;

	/**
	 * Being a constant false, it makes initUI hide both captcha rows on every launch.
	 */
	private static final boolean isNeedVerify = false;// 是否需要输入图形验证码
	private boolean isSmallCaptcha = false;// 是否为小规格验证码
	private EditText etCaptchValue;
	private ImageView ivCaptcha;
	private Captcha captcha;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each tick lowers seconds by one and schedules the next tick 1 s later. Starting from
			// 60, ticks show 59 down to 0, and the 61st tick finds 0 and re-enables the button, so
			// the lock lasts about 61 seconds.
			case TIMERCOUNT:
				if (seconds > 0) {
					seconds--;
					veriText.setText(String.valueOf(seconds) + "秒后重发");
					handler.sendEmptyMessageDelayed(TIMERCOUNT, 1000);
				} else {
					enableSendSms();
				}
				break;
			case 10001:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(GetVerificationActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;

			// retrieveAccessToken is run with the fixed arguments "000000" and "A", on a thread
			// because it does network work.
			case 10010:
				new Thread() {
					@Override
					public void run() {
						InformationUtil.retrieveAccessToken(
								GetVerificationActivity.this, handler, id,
								"000000", "A", true);
					}
				}.start();
				break;

			// A successful code check returns result code 100 to the caller and closes this
			// screen.
			case 10055: {
				setResult(100);
				finish();
			}

				break;
			// Loads the user's information on a worker thread with the flags true and false.
			case 10000:
				new Thread() {
					@Override
					public void run() {
						InformationUtil.queryUserInformation(
								GetVerificationActivity.this, handler, id,
								true, false);
					}
				}.start();
				break;
			// Ends the reset flow: it dismisses pd, warns the user to set a new login password,
			// and opens HomeActivity with autoLogin=1.
			case 10006:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(GetVerificationActivity.this, "您的密码已重置,请尽快去个人中心设置新的登录密码",
						Toast.LENGTH_SHORT).show();
				Intent i = new Intent(GetVerificationActivity.this,
						HomeActivity.class);
				i.putExtra("autoLogin", 1);
				startActivity(i);
				finish();
				break;
			case 10002:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(GetVerificationActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			// Runs on the main thread because the worker thread that filled validateCode cannot
			// touch the EditText; an empty string clears the field.
			case 10009:
				verificationEdit.setText(validateCode);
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
			default:
				break;

			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_getverification);

		SdyApplication.getInstance().addLoginActivity(this);
		Bundle data = getIntent().getExtras();
		// A value of 2 selects the password-reset flow, and 1, also the default when the extra is
		// absent, selects the plain code check.
		verification_type = data.getInt("verification_type", 1);
		id = data.getString("id");
		initUI();
	}

	private void genCaptcha() {
		// Builds a 4-character captcha of numbers and letters at 100x33 dp, then sizes its
		// ImageView at twice the captcha's width and height.
		captcha = new TextCaptcha(dip2px(100), dip2px(33), 4,
				TextCaptcha.TextOptions.NUMBERS_AND_LETTERS, isSmallCaptcha);
		ivCaptcha.setImageBitmap(captcha.image);
		ivCaptcha.setLayoutParams(new LinearLayout.LayoutParams(
				captcha.width * 2, captcha.height * 2));
	}

	/**
	 * Rounds to the nearest pixel. At density 2.0, 100 dp gives 200.5, stored as 200, and 33 dp
	 * gives 66.5, stored as 66.
	 */
	private int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Always returns true, so the captcha check in the send-code listener never blocks.
	 */
	private boolean isCaptchaValid() {
		return true;
	}

	private void initUI() {
		ivCaptcha = (ImageView) findViewById(R.id.ivCaptcha);
		etCaptchValue = (EditText) findViewById(R.id.etCaptchValue);
		veriText = (TextView) findViewById(R.id.verify_text);
		verificationEdit = (EditText) findViewById(R.id.input_verification);
		phoneEdit = (EditText) findViewById(R.id.edit_phonenumber);
		phoneEdit.setText(id);
		// The phone number comes from the intent and cannot be edited, so requests always use id
		// rather than the typed text.
		phoneEdit.setFocusable(false);
		TextView title = (TextView) findViewById(R.id.get_verification_text);
		if (verification_type == 1) {
			title.setText(R.string.get_verification_text);
		} else {
			title.setText(R.string.retrieve_pwd_text);
		}
		verification_hint = (TextView) findViewById(R.id.verification_hint);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		getVerification = (RelativeLayout) findViewById(R.id.get_verification);
		RelativeLayout netStep = (RelativeLayout) findViewById(R.id.next_step);
		getVerification.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				phone = phoneEdit.getText().toString();
				if (StringUtils.isEmpty(phone)) {
					Toast.makeText(GetVerificationActivity.this, "请输入手机号码",
							Toast.LENGTH_SHORT).show();
				} else if (!isCaptchaValid()) {
					Toast.makeText(GetVerificationActivity.this,
							"请输入正确的图形验证码", Toast.LENGTH_SHORT).show();
				} else {
					// The button is locked and the countdown started before the request begins, so
					// a second tap cannot send another SMS while the first one is in flight.
					disableSendSms();
					new Thread() {
						@Override
						public void run() {
							getVerificationCode();

						}
					}.start();
				}

			}
		});
		netStep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				verification = verificationEdit.getText().toString();
				if (StringUtils.isEmpty(verification)) {
					Toast.makeText(GetVerificationActivity.this, "请输入验证码",
							Toast.LENGTH_SHORT).show();
				} else {
					// Only the reset flow shows pd up front; in both flows pd is dismissed only
					// when one of the messages 10001, 10002, 10006 or 10101 arrives.
					if (verification_type == 2) { // 重置密码
						if (pd != null && !pd.isShowing()) {
							pd.show();
						}
						new Thread() {
							@Override
							public void run() {
								resetUserPassword(verification);
							}
						}.start();
					} else if (verification_type == 1) {
						new Thread() {
							@Override
							public void run() {
								checkVerifyCode(verification);
							}
						}.start();
					}

				}
			}
		});

		findViewById(R.id.ivGenCaptcha).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				genCaptcha();
			}
		});
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Screens 720 px wide or narrower get the small captcha style; this must be set before the
		// genCaptcha call below, which reads it.
		if (metric.widthPixels <= 720) {
			isSmallCaptcha = true;
		}
		
		genCaptcha();
		
		// The captcha rows are hidden after genCaptcha has already run, so a captcha image exists
		// even though it is never shown.
		if (!isNeedVerify) {//不需要图形验证码
			findViewById(R.id.llCaptcha).setVisibility(View.GONE);
			findViewById(R.id.llCaptchaInput).setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on a worker thread. Success sends 10010 to start the token step, and a JSON error,
	 * including a malformed response, is reported as a network failure.
	 */
	private void resetUserPassword(String verificationCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", id);
			json.put("smsIdCode", verificationCode);
			String response = HttpUtil.prePostWithSign(
					GetVerificationActivity.this, "/api/platform.proc?",
					"userPwdReset", json.toString(), handler, false);
			if (StringUtils.isEmpty(response)
					|| StringUtils.equals("error", response)) {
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
					handler.sendEmptyMessage(10010);
				}
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}

	}

	/**
	 * Checks the SMS code for mobile id. An empty or "error" response gives 10001, a non-zero
	 * errorCode gives 10002 with errorMsg, and "00000000" gives 10055.
	 */
	private void checkVerifyCode(String verificationCode) {
		JSONObject json = new JSONObject();
		try {
			json.put("smsMobile", id);
			json.put("smsIdCode", verificationCode);
			String response = HttpUtil.prePostWithSign(
					GetVerificationActivity.this, "/api/platform.proc?",
					"checkSmsIdCode", json.toString(), handler, true);
			if (StringUtils.isEmpty(response)
					|| StringUtils.equals("error", response)) {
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
					handler.sendEmptyMessage(10055);
				}
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}
	}

	/**
	 * Asks the unauthenticated SMS endpoint to send a code to id, using HttpUtil.post rather than
	 * the signed call the other requests use.
	 */
	private void getVerificationCode() {
		try {
			String url = "/noauth/getSmsCode";
			JSONObject json = new JSONObject();
			json.put("smsMobile", id);
			String response = HttpUtil.post(url, json.toString(), handler, true);
			if (StringUtils.isEmpty(response)
					|| StringUtils.equals("error", response)) {
				handler.sendEmptyMessage(10001);
			} else {
				JSONObject json1 = new JSONObject(response);
				String errCode = json1.getString("errorCode");
				if (!StringUtils.equals("00000000", errCode)) {
					Message msg = handler.obtainMessage();
					msg.what = 10002;
					msg.obj = json1.get("errorMsg");
					handler.sendMessage(msg);
				} else {
					// validateCode is reset first, so if the response has no code, 10009 fills the
					// input with an empty string rather than a stale code.
					validateCode = "";
					if (json1.has("validateCode")) {
						validateCode = json1
								.getString("validateCode");
					}
					handler.sendEmptyMessage(10009);
				}
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}
	}

	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Pending ticks are removed before seconds is reset to 60, so tapping again cannot run two
	 * countdowns at once.
	 */
	private void disableSendSms() {
		handler.removeMessages(TIMERCOUNT);
		seconds = 60;
		veriText.setText(String.valueOf(seconds) + "秒后重发");
		getVerification.setBackgroundResource(R.color.cancel_btn_gray);
		getVerification.setClickable(false);
		handler.sendEmptyMessageDelayed(TIMERCOUNT, 1000);
	}

	/**
	 * Clears any pending tick and restores the "获取验证码" label, the blue background and
	 * clickability; the hint view is hidden as well.
	 */
	private void enableSendSms() {
		handler.removeMessages(TIMERCOUNT);
		seconds = 60;
		veriText.setText("获取验证码");
		getVerification.setBackgroundResource(R.color.title_blue);
		getVerification.setClickable(true);
		verification_hint.setVisibility(View.GONE);

	}

	@Override
	protected void onDestroy() {
		// Pending countdown ticks are dropped so the handler does not update views after the
		// activity is destroyed.
		if (handler != null) {
			handler.removeMessages(TIMERCOUNT);
		}
		super.onDestroy();
	}

}
