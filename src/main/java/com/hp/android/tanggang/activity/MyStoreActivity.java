/*
 * Shows the signed-in user's merchants in a list that is reloaded on every resume. onResume starts
 * a worker thread that reads the user id from common storage, posts a signed queryUserMerchants
 * request and parses the reply with Gson. The thread only stores the result and sends a message
 * code. The main-thread handler then shows a toast or rebinds the adapter that initUI created.
 * Android runs onCreate before onResume, so the adapter exists before any reply arrives.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.MyStoreAdapter;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStoreActivity extends BaseActivity{
	
	private String id;
	private MyStoreAdapter adapter;
	/**
	 * Starts empty so the adapter has a list before the first reply. It is later replaced by a new
	 * list object rather than filled in place.
	 */
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();
	public static final String scope = "C000013";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_mystore);
		
		initUI();
	}

	private void initUI() {
		ListView listView = (ListView)findViewById(R.id.listView1);
		ImageView  backArrow = (ImageView)findViewById(R.id.back_arrow);

		backArrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		adapter = new MyStoreAdapter(MyStoreActivity.this);
		adapter.setStores(merchants);
		listView.setAdapter(adapter);
	}
	
	/**
	 * Rebinding is needed, not just notifying, because the merchants field may now point to a
	 * different list than the one the adapter holds.
	 */
	private void setList(){
		adapter.setStores(merchants);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		queryUserStore();
	}
	
	private void queryUserStore(){
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try{
					json.put("userId", id);
					String data = HttpUtil.prePostWithSign(MyStoreActivity.this,"/api/platform.proc?","queryUserMerchants", json.toString(),handler,true);
					// An empty or "error" result counts as a failed request. Otherwise the body is
					// JSON, and only errorCode 00000000 means success.
					if(StringUtils.isEmpty(data) || StringUtils.equals("error", data)){
						handler.sendEmptyMessage(10001);
					}else{
						JSONObject jsonObject = new JSONObject(data);
						// A reply without errorCode, or without a merchants array, throws
						// JSONException and ends in the same network toast.
						String errCode = jsonObject.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = jsonObject.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							
							JSONArray array = jsonObject.getJSONArray("merchants");
							// An empty array shows the no-store toast and clears the current list.
							if(array == null || array.length() == 0){
								handler.sendEmptyMessage(10077);
							}else{
								Gson gson = new Gson();
								Type type = new TypeToken<List<Merchant>>() {}.getType();
								// Only the field is set here; the adapter sees the new list when
								// the handler runs setList on the main thread.
								merchants=(ArrayList<Merchant>)gson.fromJson(array.toString(),type);
								handler.sendEmptyMessage(10076);
							}
						}
					}
				}catch(JSONException e){
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
    /**
     * Runs on the main thread, so every view and adapter change happens there. 10100 and 10101
     * show or hide pd only when it exists and is not already in that state.
     */
    private Handler handler = new Handler(){
    	public void handleMessage(android.os.Message msg) {
    	
    		switch (msg.what) {
    		case 10001:
    			Toast.makeText(MyStoreActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
    			break;
    		case 10002:
    			Toast.makeText(MyStoreActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
    			break;
    		case 10077:
    			merchants = new ArrayList<Merchant>();
    			setList();
    			Toast.makeText(MyStoreActivity.this, "您还没有店铺", Toast.LENGTH_SHORT).show();
    			break;
    		case 10076:
    			setList();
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
    
	private void getUserInfo(){
    	String userinfo = InformationUtil.getCommonStorageData(MyStoreActivity.this,
				"userInfo");
		try {
			// Expects stored JSON shaped as {"user":{"userId":…}}. On a JSONException, id keeps
			// its previous value, which is null on first use.
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
