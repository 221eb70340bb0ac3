/*
 * Lets the user rate an order by tapping one of five star rows and then sends the score to the
 * server. The order id comes from the launch intent's extras under "orderid". Each row's click
 * sets rate and redraws all five stars. Confirm posts orderId, userId and score from a worker
 * thread. The handler then either opens EvaluationSuccessActivity and closes this screen, or shows
 * a toast.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PayEvaluationActivity extends BaseActivity {
	private ImageView star1,star2,star3,star4,star5;
	private String orderid;
	private String id;
	/**
	 * Score sent to the server, from 0 to 4. The number of stars given star_3 is rate + 1, so the
	 * default of 4 matches the fifth row.
	 */
	private int rate = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_evaluations);
		SdyApplication.getInstance().addTmpActivity(this);
		// getExtras() returns null when the intent has no extras, so the launching screen must
		// supply "orderid" or this line throws.
		orderid = this.getIntent().getExtras().getString("orderid");
		initUI();
	}

	private void initUI() {
		RelativeLayout field1 = (RelativeLayout) findViewById(R.id.field1);
		RelativeLayout field2=(RelativeLayout)findViewById(R.id.field2);
		RelativeLayout field3=(RelativeLayout)findViewById(R.id.field3);
		RelativeLayout field4=(RelativeLayout)findViewById(R.id.field4);
		RelativeLayout field5=(RelativeLayout)findViewById(R.id.field5);
		star1=(ImageView)findViewById(R.id.star1);
		star2=(ImageView)findViewById(R.id.star2);
		star3=(ImageView)findViewById(R.id.star3);
		star4=(ImageView)findViewById(R.id.star4);
		star5=(ImageView)findViewById(R.id.star5);

		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				evaluateOrder();
			}
		});
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Each row sets rate to its zero-based position and gives stars 1 through position + 1 the
		// star_3 image and the rest star_4. For example, field3 sets rate 2 and gives star1 to
		// star3 the star_3 image.
		field1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rate=0;
				star1.setImageResource(R.drawable.star_3);
				star2.setImageResource(R.drawable.star_4);
				star3.setImageResource(R.drawable.star_4);
				star4.setImageResource(R.drawable.star_4);
				star5.setImageResource(R.drawable.star_4);
			}
		});
		
		field2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rate=1;
				star1.setImageResource(R.drawable.star_3);
				star2.setImageResource(R.drawable.star_3);
				star3.setImageResource(R.drawable.star_4);
				star4.setImageResource(R.drawable.star_4);
				star5.setImageResource(R.drawable.star_4);
			}
		});
		
		field3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rate=2;
				star1.setImageResource(R.drawable.star_3);
				star2.setImageResource(R.drawable.star_3);
				star3.setImageResource(R.drawable.star_3);
				star4.setImageResource(R.drawable.star_4);
				star5.setImageResource(R.drawable.star_4);
			}
		});
		
		field4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rate=3;
				star1.setImageResource(R.drawable.star_3);
				star2.setImageResource(R.drawable.star_3);
				star3.setImageResource(R.drawable.star_3);
				star4.setImageResource(R.drawable.star_3);
				star5.setImageResource(R.drawable.star_4);
			}
		});
		
		field5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				rate=4;
				star1.setImageResource(R.drawable.star_3);
				star2.setImageResource(R.drawable.star_3);
				star3.setImageResource(R.drawable.star_3);
				star4.setImageResource(R.drawable.star_3);
				star5.setImageResource(R.drawable.star_3);
			}
		});
	}

	/**
	 * 提交评价
	 */
	private void evaluateOrder() {

		// Runs on a new thread because the HTTP call blocks. getUserInfo is called inside the try,
		// so id is refreshed before each request.
		new Thread() {
			@Override
			public void run() {
				try {
					//获取用户信息
					getUserInfo();
					JSONObject json = new JSONObject();
					json.put("orderId", orderid);
					json.put("userId", id);
					// Sent as a digit string, for example "2" after tapping the third row.
					json.put("score", String.valueOf(rate));
					
					String response = HttpUtil
							.prePostWithSign(
									PayEvaluationActivity.this,
									"/api/platform.proc?",
									"evaluateMerchantGoods", json.toString(),
									handler, true);
					// An empty or "error" response maps to 10001. An errorCode other than
					// "00000000" maps to 10002 with the server's message. That exact code maps to
					// 10067.
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							// get rather than getString, so msg.obj holds whatever JSON value
							// errorMsg has; the handler calls toString on it.
							msg.obj = json1.get("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10067);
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
	 * 获取userinfo基本信息
	 */
	private void getUserInfo() {
		// Reads user.userId from the stored "userInfo" JSON; on a parse failure it only logs the
		// error, and id keeps its earlier value.
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject info = json.getJSONObject("user");
			id = info.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built as the activity is constructed, so it runs on the UI thread. 10067 opens the success
	 * screen and then finishes this one. 10100 and 10101 show or dismiss pd only when that changes
	 * its state.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(PayEvaluationActivity.this, "网络异常,请稍后重试",Toast.LENGTH_SHORT).show();
				break;
			case 10067:
				Intent intent = new Intent(PayEvaluationActivity.this,
						EvaluationSuccessActivity.class);
				startActivity(intent);
				finish();
				break;
			case 10002:
				Toast.makeText(PayEvaluationActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				break;
			case 10100:
				if (pd != null && !pd.isShowing())
					pd.show();
				break;
			case 10101:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};
}
