/*
 * Admin screen for signing off incoming express items, either by scanning a QR code or by entering
 * the number and pickup code by hand. A delivery type, "A" by default or a value returned from
 * SelectDeliverTypeActivity, goes with each sign-off. Three child activities are started for a
 * result. onActivityResult routes their data by request code and uses it only when the result code
 * is SELECTED_ONE. Both input paths end in signExpress, which posts on a worker thread and reports
 * to the handler. The bottom bar swaps this screen for two other admin screens.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.decoding.CaptureActivity;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminExpressIdentifyActivity extends BaseActivity {
	
	/**
	 * Runs on the main thread and turns worker-thread result codes into toasts. 10100 and 10101
	 * show and hide the inherited pd dialog.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(AdminExpressIdentifyActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(AdminExpressIdentifyActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// The screen stays open after a success, so the next item can be signed right away.
			case 10060://快递签收成功
				Toast.makeText(AdminExpressIdentifyActivity.this,"快递已签收成功", Toast.LENGTH_SHORT).show();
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
	
	/**
	 * Every child activity must return this result code for its data to be used; any other result,
	 * such as a cancel, is ignored.
	 */
	private static final int SELECTED_ONE = 200;
	/**
	 * SELECTTYPE, INPUTEXPRESSORDERID and SCANFORSIGN are request codes, and onActivityResult uses
	 * them to tell which child activity has returned.
	 */
	private static final int SELECTTYPE = 1000;
	private static final int INPUTEXPRESSORDERID = 1001;
	private static final int SCANFORSIGN = 1002;
	private TextView typeText;
	private TextView identifyText;
	private ImageView identifyImg;
	/**
	 * Sent as confirmType. Only "A" has its own label; any other value is shown with the
	 * self-pickup label.
	 */
	private String type;
	private RelativeLayout recivingField;
	private RelativeLayout collectionField;
	private String customerId;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_express_identify);
		
		initUI();
	}
	
	private void initUI(){
		// The default "A" and its label are set together, and onActivityResult keeps them in step
		// after a change.
		type = "A";
		typeText = (TextView) findViewById(R.id.deliver_type);
		typeText.setText("上门派件");
		
		ImageView scanImage = (ImageView) findViewById(R.id.imageView1);
		ImageView inputImage = (ImageView) findViewById(R.id.imageView2);
		ImageView typeImage = (ImageView) findViewById(R.id.imageView3);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		typeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AdminExpressIdentifyActivity.this,SelectDeliverTypeActivity.class);
				startActivityForResult(i, SELECTTYPE);
			}
		});
		scanImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AdminExpressIdentifyActivity.this, CaptureActivity.class);
				// The QR_CODE_MODE value of the SCAN_MODE extra is passed to the scanner. The
				// scanned text comes back in the "data" extra.
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				startActivityForResult(intent, SCANFORSIGN);
			}
		});
		inputImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AdminExpressIdentifyActivity.this,InputExpressInfoActivity.class);
				startActivityForResult(i, INPUTEXPRESSORDERID);
			}
		});
		
		//下方快递操作按钮
		identifyImg = (ImageView) findViewById(R.id.accreditation);
		identifyText = (TextView) findViewById(R.id.express_identical_text1);
		recivingField = (RelativeLayout) findViewById(R.id.reciving_field);
		collectionField = (RelativeLayout) findViewById(R.id.collection_field);
		setBottomBar();
	}
	
	/**
	 * Highlights this screen's tab. The two other tabs start their activity with a fade and finish
	 * this one, so it is replaced rather than left on the back stack.
	 */
	private void setBottomBar(){
		identifyImg.setImageResource(R.drawable.accreditation);
		identifyText.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		
		collectionField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AdminExpressIdentifyActivity.this,AdminInExpressActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
		recivingField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AdminExpressIdentifyActivity.this,AdminExpressSendActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
	}
	
	/**
	 * 快递签收
	 * 参数：cusId：客户编号；expNo：快递编号；code：快递取件码
	 */
	private void signExpress(final String cusId, final String expNo, final String code){
		new Thread(){
			@Override
			public void run() {
				// Refreshes customerId from storage on the worker thread before the payload is
				// built. customerId is the signed-in user's customer, while cusId is sent as
				// confirmCust.
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("customerId", customerId);
					json.put("expNo", expNo);
					json.put("confirmCode", code);
					json.put("confirmCust", cusId);
					json.put("confirmType", type);
					
					String response = HttpUtil.prePostWithSign(AdminExpressIdentifyActivity.this, "/api/platform.proc?", "makeSureSendExpIn", json.toString(), handler, true);
					// An empty reply or the literal "error" is reported as the generic network
					// failure.
					if(StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
						handler.sendEmptyMessage(10001);
						return;
					}
					JSONObject json1 = new JSONObject(response);
					String errCode = json1.getString("errorCode");
					// Any errorCode other than "00000000" shows the server's errorMsg; a
					// JSONException, including a missing key, falls back to code 10001.
					if(!StringUtils.equals("00000000", errCode)){//出现错误了
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = json1.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					}else{//回复正确
						handler.sendEmptyMessage(10060);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(SELECTTYPE == requestCode){
			if(SELECTED_ONE == resultCode){
				// Any returned type other than "A" gets the self-pickup label.
				type = data.getExtras().getString("type");
				if(StringUtils.equals("A", type)){
					typeText.setText("上门派件");
				}else{
					typeText.setText("客户自取");
				}
			}
		}else if(SCANFORSIGN == requestCode){//扫描二维码签收
			if(SELECTED_ONE == resultCode){
				String rst = data.getExtras().getString("data");
				//1:系统分配的序列号|取件码（可选）|快递公司客户号
				String[] tmp = rst.split("\\|");
				if(tmp.length !=3){
					Toast.makeText(AdminExpressIdentifyActivity.this, "您扫描的二维码不是正确的取件二维码", Toast.LENGTH_SHORT).show();
					return;
				}
				signExpress(tmp[2],tmp[0],tmp[1]);
			}
		}else if(INPUTEXPRESSORDERID == requestCode){
			if(SELECTED_ONE == resultCode){//手动输入签收
				String orderid = data.getExtras().getString("orderid");
				String code = data.getExtras().getString("code");
				// Manual entry has no customer number, so confirmCust is sent as an empty string.
				signExpress("",orderid,code);
			}
		}else{
			// Request codes this screen does not own are passed to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try{
			JSONObject json = new JSONObject(userinfo);
			// On a parse failure, the stack trace is printed and customerId keeps its previous
			// value, which may be null on first use.
			customerId = json.getJSONObject("customer").getString("customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
