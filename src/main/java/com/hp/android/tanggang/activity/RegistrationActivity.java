/*
 * Registers a new resident account for the community passed in as JSON in the "community" extra:
 * the user requests an SMS code for a phone number, fills in name, tower, house and an optional
 * unit and referrer, then submits. Button clicks run on the main thread, read the form into
 * fields, and start worker threads that call getVerificationCode or userRegistration. Those
 * methods never touch views; they report back only through handler message codes such as 10001
 * (network), 10002 (server errorMsg), 10009 (code received) and 10017 (registered), and the
 * handler updates the UI or starts the next background call. The resend button is locked by a
 * 60-second countdown driven by repeated delayed TIMERCOUNT messages.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.captcha.Captcha;
import com.hp.android.tanggang.captcha.TextCaptcha;
import com.hp.android.tanggang.common.AdvCommunity;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：用户注册
 */
public class RegistrationActivity extends BaseActivity {
    private EditText verificationEdit, phoneEdit, nameEdit, unit1Edit, unit2Edit, unitNoEdit, recommandEdit;
    private RelativeLayout getVerification;
    private TextView verification_hint;
    private TextView veriText;
    /**
     * Snapshots of the form taken on the main thread when a button is clicked; the worker threads
     * read these strings instead of the EditTexts.
     */
    private String verification, phone ,name, unit1, unit2, unitNo, recommand;
    /**
     * Message code for one countdown tick, not a delay; the delay is the separate 1000 ms argument
     * passed to sendEmptyMessageDelayed.
     */
    private static final int TIMERCOUNT = 1000;

    /**
     * Set on the worker thread by getVerificationCode just before it sends 10009, so the handler
     * sees it when copying it into verificationEdit; empty when the response has no validateCode
     * key.
     */
    private String validateCode;// 验证码

    /**
     * Parsed from the intent in onCreate; userRegistration reads its commCode and
     * addressdata.cityName, so it must be non-null before submit.
     */
    private AdvCommunity community;
    /**
     * Seconds left on the resend countdown; changed only on the main thread by the handler,
     * disableSendSms and enableSendSms.
     */
    private int seconds;


    /**
     * Compile-time switch: while false, isCaptchaValid accepts any input and initUI hides both
     * captcha rows, though a captcha image is still generated.
     */
    private static final boolean isNeedVerify = false;
    private ImageView ivCaptcha;
    private EditText etCaptchValue;
    private Captcha captcha;
    /**
     * Set in initUI from the screen width before the first genCaptcha call, and passed to every
     * TextCaptcha built afterwards.
     */
    private boolean isSmallCaptcha = false;


    /**
     * Created during activity construction, so it runs on the main thread; every view update
     * requested by the worker threads goes through here.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // One tick per second: with seconds at 60 the text goes 59, 58 … 0 over sixty ticks,
            // and the tick that finds 0 re-enables the button, about 61 seconds after the click.
            case TIMERCOUNT:
                if (seconds > 0) {
                    seconds = seconds - 1;
                    veriText.setText(String.valueOf(seconds) + "秒后重发");
                    handler.sendEmptyMessageDelayed(TIMERCOUNT, 1000);
                } else {
                    enableSendSms();
                }
                break;
            case 10100: // 显示进度框
            	if (pd != null && !pd.isShowing()) {
    				pd.show();
    			}
            	break;
            case 10101: // 关闭进度框
            	if (pd != null && pd.isShowing()) {
    				pd.dismiss();
    			}
            	break;
            case 10009: // 获取验证码成功
            	if (pd != null && pd.isShowing()) {
    				pd.dismiss();
    			}
            	// Fills the code field with whatever the server returned, so the user may not need
            	// to type it.
            	verificationEdit.setText(validateCode);
            	break;
            case 10001: // 网络异常
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(RegistrationActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case 10006: // 注册成功
                if (pd != null && pd.isShowing()) {
    				pd.dismiss();
    			}

                // 跳转到首页
                Toast.makeText(RegistrationActivity.this, "您已注册成功,请尽快去个人中心设置登录密码", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(RegistrationActivity.this, HomeActivity.class);
                // 带上自动登录标志
                i.putExtra("autoLogin", 1);
                startActivity(i);
                // finish closes this screen so Back from the home screen does not return to the
                // filled-in form.
                finish();
                break;
            case 10002: // 服务端返回错误信息
            	if (pd != null && pd.isShowing()) {
    				pd.dismiss();
    			}

                // msg.obj holds the server's errorMsg value as sent by getVerificationCode or
                // userRegistration.
                Toast.makeText(RegistrationActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                break;
            case 10015:
            	if (pd != null && pd.isShowing()) {
    				pd.dismiss();
    			}

                Toast.makeText(RegistrationActivity.this, "该小区下没有楼号及房号信息", Toast.LENGTH_SHORT).show();
                break;
            case 10000: // 查询用户信息
                // Network work is moved off the main thread; phone is the number last read from
                // phoneEdit by a click.
                new Thread() {
                    public void run() {
                        InformationUtil.queryUserInformation(RegistrationActivity.this, handler,
                                phone, true, false);
                    }
                }.start();
                break;
            case 10017: // 注册成功后获取访问令牌
                // Sent by userRegistration after a successful register call; the token request
                // uses the same phone plus fixed arguments and is given this handler too.
                new Thread() {
                    public void run() {
                        InformationUtil.retrieveAccessToken(RegistrationActivity.this, handler,
                                phone, "000000", "A", false);
                    }
                }.start();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_registration);
        SdyApplication.getInstance().addLoginActivity(this);
        // The activity must be started with a "community" extra holding AdvCommunity JSON; without
        // extras getExtras() returns null.
        String tmp = getIntent().getExtras().getString("community");
        Gson gson = new Gson();
        community = gson.fromJson(tmp, AdvCommunity.class);
        Log.i("Community", community.commName);

        initUI();
    }

    private void initUI() {
    	ivCaptcha = (ImageView) findViewById(R.id.ivCaptcha);
    	etCaptchValue = (EditText) findViewById(R.id.etCaptchValue);
		veriText = (TextView) findViewById(R.id.verify_text);
        TextView license_text = (TextView)findViewById(R.id.license_text);
		verificationEdit = (EditText) findViewById(R.id.input_verification);
		phoneEdit = (EditText) findViewById(R.id.edit_phonenumber);
		nameEdit = (EditText)findViewById(R.id.input_name);
		recommandEdit = (EditText)findViewById(R.id.input_recommand);
		unit1Edit = (EditText)findViewById(R.id.input_room1);
		unit2Edit = (EditText)findViewById(R.id.input_room2);
		unitNoEdit = (EditText)findViewById(R.id.inputUnitNo);

        //应用程序服务协议
        license_text.setPaintFlags(license_text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        license_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(RegistrationActivity.this, UserAgreementActivity.class);
                i.putExtra("type", 1);
                startActivity(i);
            }
        });

		verification_hint = (TextView) findViewById(R.id.verification_hint);

		ImageView backArrow = (ImageView)findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		getVerification = (RelativeLayout) findViewById(R.id.get_verification); //获取验证码
		RelativeLayout registBtn = (RelativeLayout) findViewById(R.id.regist_btn);

		//获取验证码按钮

		getVerification.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hiddenIMEKeyboard();
				// 向服务端请求验证码

				phone = phoneEdit.getText().toString();
			    // Captcha is checked first, then phone; either failure returns before the button
			    // is disabled.
			    if (!isCaptchaValid()) {
		    		Toast.makeText(RegistrationActivity.this, "请输入正确的图形验证码", Toast.LENGTH_SHORT).show();
		    		return;
		    	}
			    if (TextUtils.isEmpty(phone)) {
					Toast.makeText(RegistrationActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
					return;
				}

				// Locks the button and starts the countdown before the request, so repeated taps
				// cannot start a second request meanwhile.
				disableSendSms();

                new Thread() //网络连接访问方法
                {
                    public void run() {
                        getVerificationCode();
                    }
                }.start();
			}
        });

		registBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				// The SMS code is checked first; the other fields are read only when it is
				// present.
				verification = verificationEdit.getText().toString();
				if (StringUtils.isEmpty(verification)) {
					Toast.makeText(RegistrationActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
					return;
				}

				phone = phoneEdit.getText().toString();
				name = nameEdit.getEditableText().toString();
				// Tower, house and unit numbers are trimmed, but name and referrer keep
				// surrounding spaces; unitNo and recommand may be empty.
				unit1 = unit1Edit.getEditableText().toString().trim();
				unit2 = unit2Edit.getEditableText().toString().trim();
				unitNo = unitNoEdit.getEditableText().toString().trim();
				recommand = recommandEdit.getEditableText().toString();

				if (StringUtils.isEmpty(name)
						|| StringUtils.isEmpty(unit1) || StringUtils.isEmpty(unit2) || StringUtils.isEmpty(phone)) {
					Toast.makeText(RegistrationActivity.this, "请输入必要信息", Toast.LENGTH_SHORT).show();
					return;
				}

				// An empty referrer passes: with phone "123" and recommand "", StringUtils.equals
				// returns false; only an exact match is rejected.
				if (StringUtils.equals(recommand, phone)) {
					Toast.makeText(RegistrationActivity.this, "推荐人的手机号码不能和注册手机一样", Toast.LENGTH_SHORT).show();
					return;
				}

				// pd is shown here on the main thread before the thread starts; the handler's
				// 10001, 10002 and 10006 cases dismiss it.
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}

                //提交注册
                new Thread() //网络连接访问方法
                {
                    public void run() {
                        userRegistration();
                    }
                }.start();


			}
		});

		// Screen width in pixels picks the captcha style: 1080 keeps the normal one, 720 sets
		// isSmallCaptcha, and 480 or less also hides the vCaptchaSpace view.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;

        if(width <= 720) {
        	isSmallCaptcha = true;
        	if(width <= 480) {
        		findViewById(R.id.vCaptchaSpace).setVisibility(View.GONE);
        	}
        }
        findViewById(R.id.ivGenCaptcha).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				genCaptcha();
			}
		});
		// A captcha is generated even when its rows are hidden, so captcha is non-null whenever
		// isCaptchaValid reads it.
		genCaptcha();
		if(!isNeedVerify) {
			findViewById(R.id.llCaptcha).setVisibility(View.GONE);
			findViewById(R.id.llCaptchaInput).setVisibility(View.GONE);
		}
	}

    /**
     * Builds a 4-character letters-and-digits captcha 100 by 33 dp and shows it at twice the
     * captcha's own width and height; each call replaces the previous captcha, so older text no
     * longer validates.
     */
    private void genCaptcha() {
    	captcha = new TextCaptcha(dip2px(100), dip2px(33), 4, TextCaptcha.TextOptions.NUMBERS_AND_LETTERS, isSmallCaptcha);
    	ivCaptcha.setImageBitmap(captcha.image);
    	ivCaptcha.setLayoutParams(new LinearLayout.LayoutParams(captcha.width * 2, captcha.height * 2));
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 100 dp gives 200.5 and truncates to 200; at
     * 1.5, 33 dp gives 49.5 + 0.5 = 50.
     */
    private int dip2px(float dpValue) {
    	final float scale = this.getResources().getDisplayMetrics().density;
    	return (int)(dpValue * scale + 0.5f);
	}

    /**
     * Short-circuits to true while isNeedVerify is false; otherwise compares the typed text with
     * textValue exactly or ignoring case, according to the captcha's isCaseSensitive flag.
     */
    private boolean isCaptchaValid() {
    	return !isNeedVerify || (etCaptchValue != null &&
				(captcha.isCaseSensitive ?
						etCaptchValue.getText().toString().equals(captcha.textValue) :
							etCaptchValue.getText().toString().equalsIgnoreCase((captcha.textValue))));
    }

    //获取注册短信验证码
    private void getVerificationCode() {
    	// Runs on a worker thread and reports only via handler: an empty or "error" response or a
    	// JSONException gives 10001, an errorCode other than "00000000" gives 10002 with errorMsg,
    	// and success gives 10009.
    	try {
    		String url = "/noauth/getSmsCode";
    		JSONObject json = new JSONObject();
			json.put("smsMobile", phone);

			String response = HttpUtil.post(url, json.toString(), handler, false);

			if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
				handler.sendEmptyMessage(10001);
				return;
			}

			JSONObject json1 = new JSONObject(response);
			String errCode = json1.getString("errorCode");
			if (!StringUtils.equals("00000000", errCode)) {
				Message msg = handler.obtainMessage();
				msg.what = 10002;
				msg.obj = json1.get("errorMsg");
				handler.sendMessage(msg);
				return;
			}
			// Reset before reading so a response without validateCode clears any code from an
			// earlier request.
			validateCode = "";
			if (json1.has("validateCode")) {
				validateCode = json1.getString("validateCode");
			}

			handler.sendEmptyMessage(10009);
    	} catch (JSONException e) {
    		handler.sendEmptyMessage(10001);
    		return;
		}
    }

    
    //业务用户注册接口
    private void userRegistration() {
    	// Called on a worker thread after the click handler captured all form fields; name fills
    	// both customerName and nickName, and city and commCode come from the community parsed in
    	// onCreate.
    	try {
    		String url = "/noauth/register";
			JSONObject json = new JSONObject();
			json.put("mobileNo", phone);
			json.put("customerName", name);
			json.put("city", community.addressdata.cityName);
			json.put("commCode", community.commCode);
			json.put("towerNo", unit1);
			json.put("houseNo", unit2);
			json.put("unitNo", unitNo);
			json.put("nickName", name);
			json.put("smsIdCode", verification);
			json.put("recommandCustMobileNo", recommand);

			String response = HttpUtil.post(url, json.toString(), handler, false);

			if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
				handler.sendEmptyMessage(10001);
				return;
			}

			JSONObject json1 = new JSONObject(response);
			String errCode = json1.getString("errorCode");
			if (!StringUtils.equals("00000000", errCode)) {
				Message msg = handler.obtainMessage();
				msg.what = 10002;
				msg.obj = json1.get("errorMsg");
				handler.sendMessage(msg);
				return;
			}

			// Success does not navigate yet; 10017 makes the handler start the access-token
			// request on a new thread.
			handler.sendEmptyMessage(10017);
		} catch (JSONException e) {
    		handler.sendEmptyMessage(10001);
    		return;
		}
    }
    
  private void hiddenIMEKeyboard() {
	  // Uses the decor view's window token so the keyboard closes whichever field has focus.
	  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	  if (imm != null) {
		  imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	  }
  }

  //禁用获取短信按钮
  private void disableSendSms() {
    // Drops any pending tick first so a new countdown never runs alongside an old one.
    handler.removeMessages(TIMERCOUNT);
    seconds = 60;
    veriText.setText(String.valueOf(seconds) + "秒后重发");
    getVerification.setBackgroundResource(R.color.cancel_btn_gray);
    getVerification.setClickable(false);
    handler.sendEmptyMessageDelayed(TIMERCOUNT, 1000);
  }

  //启用获取短信按钮
  private void enableSendSms() {
    // Removing the pending tick stops the countdown when this runs before it reaches zero; seconds
    // is reset for the next disableSendSms.
    handler.removeMessages(TIMERCOUNT);
    seconds = 60;
    veriText.setText("获取验证码");
    getVerification.setBackgroundResource(R.color.title_blue);
    getVerification.setClickable(true);
    verification_hint.setVisibility(View.GONE);
  }
}
