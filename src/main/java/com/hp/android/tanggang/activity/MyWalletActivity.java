/*
 * Shows the user's account balance and opens the recharge screen from the confirm button. Each
 * resume starts a worker thread that posts a signed queryAcctBal request, and each tap on the
 * button starts another that posts queryRechargeGoods. Both threads write their result into a
 * field (balance or goodsList) and then send a message code. The main-thread handler reads that
 * field to update the balance text, show an error toast or start ChargeActivity. A thread
 * therefore has to set the field before it sends the matching code.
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
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity {
	/**
	 * Shown with a 元 suffix. It stays "0", or keeps the last value, when a successful reply has no
	 * acctBalance.
	 */
	private String balance = "0";
	private TextView balanceText;
	private JSONArray goodsList;
	private String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mywallet);
		
		initUI();
	}

	private void initUI() {
		RelativeLayout confirmBtn = (RelativeLayout)findViewById(R.id.confirm_btn);
		
		balanceText = (TextView)findViewById(R.id.balance_value);
		balanceText.setText(balance+"元");
		// Kept hidden until a balance reply succeeds, so the placeholder 0元 is not shown before
		// then.
		balanceText.setVisibility(View.GONE);
		
		ImageView  backArrow = (ImageView)findViewById(R.id.back_arrow);
		
		backArrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		confirmBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Every tap sends a new request. ChargeActivity opens only after a non-empty goods
				// list comes back.
				queryChargeList();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		queryBalance();
	}
	/**
	 * 获取用户信息
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(MyWalletActivity.this,
				"userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the user id on its own worker thread before sending it.
	 */
	private void queryChargeList(){
		new Thread(){
			public void run() {
				try{
					getUserInfo();
					JSONObject json = new JSONObject();
					json.put("userId", id);
					String data = HttpUtil.prePostWithSign(MyWalletActivity.this,"/api/platform.proc?","queryRechargeGoods", json.toString(),handler,true);
					if(StringUtils.isEmpty(data) || StringUtils.equals("error", data)){
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject jsonObject = new JSONObject(data);
						String errCode = jsonObject.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							// get returns the raw value, and the handler turns it into text with
							// toString. A missing errorMsg throws JSONException and gives the
							// network toast instead.
							msg.obj = jsonObject.get("errorMsg");
							handler.sendMessage(msg);
						}else{
							// Kept in a field so the handler can hand it to ChargeActivity. A
							// reply without a goodsList key throws JSONException.
							goodsList = jsonObject.getJSONArray("goodsList");
							if(goodsList == null || goodsList.length() == 0){
								handler.sendEmptyMessage(10061);
							}else{
								handler.sendEmptyMessage(10062);
							}
						}
					}
				}catch(JSONException e){
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
	private void queryBalance(){
		new Thread(){
			public void run() {
				try{
					// Reads userId here, on the worker thread, before building the request.
					// queryChargeList loads the id again on its own thread.
					getUserInfo();
					JSONObject json = new JSONObject();
					json.put("userId", id);
					String data = HttpUtil.prePostWithSign(MyWalletActivity.this,"/api/platform.proc?","queryAcctBal", json.toString(),handler,true);
					if(StringUtils.isEmpty(data) || StringUtils.equals("error", data)){
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject jsonObject = new JSONObject(data);
						String errCode = jsonObject.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = jsonObject.get("errorMsg");
							handler.sendMessage(msg);
						}else{
							// A success reply without acctBalance still sends 10057, so the
							// previous balance is simply shown again.
							if(jsonObject.has("acctBalance")){
								balance=jsonObject.getString("acctBalance");
							}
							handler.sendEmptyMessage(10057);
						}
					}
				}catch(JSONException e){
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
    /**
     * Runs on the main thread. 10057 reveals the balance text, 10061 reports that recharge is
     * unavailable, and 10062 opens the charge screen. 10100 and 10101 show or dismiss pd only when
     * it exists and is not already in that state.
     */
    private Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    	
    		switch (msg.what) {
    		case 10001:
    			Toast.makeText(MyWalletActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
    			break;
    		case 10002:
    			Toast.makeText(MyWalletActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
    			break;
    		case 10057:
    			balanceText.setText(balance+"元");
    			balanceText.setVisibility(View.VISIBLE);
    			break;
    		case 10061:
    			Toast.makeText(MyWalletActivity.this, "我的充值当前不可用", Toast.LENGTH_SHORT).show();
    			break;
    		case 10062:
    			Intent intent = new Intent(MyWalletActivity.this,ChargeActivity.class);
    			// The array travels as its JSON text, read from the field that the worker thread
    			// set just before sending 10062.
    			intent.putExtra("goodsList", goodsList.toString());
    			MyWalletActivity.this.startActivity(intent);
    			break;
    		case 10100:
    			if (pd !=null) {
    				if (!pd.isShowing()) {
						pd.show();
					}
				}
    			break;
    		case 10101:
    			if (pd !=null) {
    				if (pd.isShowing()) {
						pd.dismiss();
					}
				}
    			break;
    		default:
    			break;
    		}
    		super.handleMessage(msg);
    	}
    };
	
}
