/*
 * Lets an admin set the fee for an outgoing express item and submit it to the server. onCreate
 * reads the OutExpress object, the work order id and the memo from the intent extras, loads the
 * stored user info, then fills in the sender, receiver and company fields. The confirm button
 * checks that a price was entered and that the check toggle is on, then empOutExpress posts the
 * data on a worker thread. Results come back as message codes to the handler, which shows toasts
 * on the UI thread and closes the screen on success.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.OutExpress;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminExpressFixPriceActivity extends BaseActivity {

	/**
	 * The handler is created with the activity, so it is bound to the main thread. Background
	 * threads report results through it by message code. Codes 10100 and 10101 show and hide the
	 * inherited pd progress dialog, guarded so it is never shown twice or dismissed when hidden.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(AdminExpressFixPriceActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(AdminExpressFixPriceActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10075:
				Toast.makeText(AdminExpressFixPriceActivity.this,"揽件成功,等待用户支付费用", Toast.LENGTH_SHORT).show();
				// Success is the only outcome that closes the screen; errors leave it open so the
				// fee can be changed and sent again.
				finish();
				break;
			case 10100:
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private OutExpress express;
	private String workOrderId;
	private String woMemo;
	private EditText priceEdit;
	private ImageView checkImg;
	/**
	 * Submission needs this to be true. Tapping field9 flips it, and checkImg mirrors its value.
	 */
	private boolean expressChecked;
	/**
	 * Kept as the raw text of the edit field and sent as a string without parsing, so the format
	 * is left to the server.
	 */
	private String price;
	private String id;
	private String customerName;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_express_fixprice);
		
		// The launching intent must carry the extras bundle with "expressinfo", "workOrderId" and
		// "woMemo"; getExtras() is dereferenced without a check.
		express = (OutExpress)getIntent().getExtras().getSerializable("expressinfo");
		workOrderId = (String) getIntent().getExtras().getString("workOrderId");
		woMemo = (String) getIntent().getExtras().getString("woMemo");
		getUserInfo();
		
		initUI();
	}
	
	private void initUI(){
		// Starts true, so entering a price and pressing confirm is enough to submit.
		expressChecked = true;
		TextView sender_name, sender_phone, sender_address,recivier_name, recivier_phone, recivier_address,companyText;
		sender_name = (TextView)findViewById(R.id.sender_name);
		sender_phone = (TextView)findViewById(R.id.sender_phone);
		sender_address = (TextView)findViewById(R.id.sender_address);
		recivier_name = (TextView)findViewById(R.id.recivier_name);
		recivier_phone = (TextView)findViewById(R.id.recivier_phone);
		recivier_address = (TextView)findViewById(R.id.recivier_address);
		companyText = (TextView)findViewById(R.id.express_company);
		checkImg = (ImageView)findViewById(R.id.checked_state);
		priceEdit = (EditText)findViewById(R.id.sum_edit);
		
		sender_name.setText(express.SName);
		sender_phone.setText(express.SSmsNo);
		sender_address.setText(express.SAddressLine);
		recivier_name.setText(express.RName);
		recivier_phone.setText(express.RSmsNo);
		recivier_address.setText(express.RAddressLine);
		companyText.setText(woMemo);
		
		RelativeLayout confirmField = (RelativeLayout) findViewById(R.id.confirm_btn);
		RelativeLayout checkField =  (RelativeLayout) findViewById(R.id.field9);
		checkField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				expressChecked =! expressChecked;
				if(expressChecked){
					checkImg.setImageResource(R.drawable.check_icon);
				}else{
					checkImg.setImageResource(R.drawable.uncheck_icon);
				}
				
			}
		});
		confirmField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				// Read fresh on every press. StringUtils.isEmpty only rejects null or "", so input
				// such as " " passes and is sent unchanged.
				price = priceEdit.getEditableText().toString();
				if(StringUtils.isEmpty(price)){
					Toast.makeText(AdminExpressFixPriceActivity.this, "请输入快递费用", Toast.LENGTH_SHORT).show();
					return;
				}
				// If the item is unchecked, a toast is shown and nothing is submitted.
				if(!expressChecked){
					Toast.makeText(AdminExpressFixPriceActivity.this, "请确认已经检查过待快递物品", Toast.LENGTH_SHORT).show();
				}else{
					empOutExpress();
				}
			}
		});
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				finish();
			}
		});
	}
	
	private void empOutExpress(){
		// The request runs off the main thread because Android does not allow network I/O on the
		// UI thread. Every outcome reaches the UI only through handler messages.
		new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("workOrderId", workOrderId);
					json.put("expAmt", price);
					json.put("companyNo", express.companyNo);
					json.put("expNo", express.expNo);
					String response = HttpUtil.prePostWithSign(AdminExpressFixPriceActivity.this, "/api/platform.proc?", "empOutExp", json.toString(), handler, true);
					// An empty reply or the literal "error" is treated like a network failure
					// (code 10001), not like a server-side error.
					if(StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
						handler.sendEmptyMessage(10001);
						return;
					}
					JSONObject json1 = new JSONObject(response);
					String errCode = json1.getString("errorCode");
					// Any errorCode other than "00000000" sends the server's errorMsg to the
					// handler, which shows it as a toast.
					if(!StringUtils.equals("00000000", errCode)){//出现错误了
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = json1.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					}else{//回复正确
						handler.sendEmptyMessage(10075);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * 隐藏软件盘
	 */
	private void hiddenIMEKeyboard(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
        if(imm != null) {  
            // Uses the decor view's window token, so the keyboard is hidden whichever view has
            // focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);  
        }
	}
	private void getUserInfo(){
		// Parses the stored "userInfo" JSON. If parsing fails, the stack trace is printed and
		// customerName and id keep their previous values.
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			customerName = json.getJSONObject("customer").getString("customerName");
			id = json.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
