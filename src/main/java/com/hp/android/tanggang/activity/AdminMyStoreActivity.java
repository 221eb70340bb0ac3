/*
 * Lists the stores the logged-in user owns and opens the bill screen for a store whose merStatus
 * is "C". Each onResume starts a worker thread that reads the user id from stored user info, posts
 * a signed "queryUserMerchants" request, parses the JSON reply and sends either a Merchant list or
 * an error code to the main-thread handler. The handler swaps the new list into the adapter, or
 * shows a toast. It also shows or dismisses the inherited progress dialog pd on messages 10100 and
 * 10101.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AdminMyStoreAdapter;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminMyStoreActivity extends BaseActivity { 

	public static final String scope = "C000013";
	
	/**
	 * Filled by getUserInfo on the worker thread before each query; if the stored JSON cannot be
	 * parsed it keeps its previous value.
	 */
	private String id;
	
	/**
	 * Indexed by list position in the click listener; a successful query replaces the whole
	 * reference rather than changing its contents, so setList has to pass the new list to the
	 * adapter.
	 */
	private ArrayList<Merchant> merchants= new ArrayList<Merchant>();
	
	private AdminMyStoreAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_mystore);
		initUI();
	}

	private void initUI(){
		ListView listview = (ListView)findViewById(R.id.listView1);
		ImageView arrow = (ImageView)findViewById(R.id.back_arrow);
		arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// The adapter starts bound to the empty list, so the screen is blank until the first query
		// returns.
		adapter = new AdminMyStoreAdapter(this);
		adapter.setStores(merchants);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int position,
					long arg3) {
				// StringUtils.equals is null-safe, so a null merStatus falls through to the
				// not-yet-approved toast like any other status besides "C".
				if(StringUtils.equals("C", merchants.get(position).merStatus)){
					Intent intent = new Intent(AdminMyStoreActivity.this, AdminBillActivity.class);
					// The cast throws ClassCastException unless Merchant implements Serializable.
					intent.putExtra("merchant", (Serializable) merchants.get(position));
					startActivity(intent);
				}else{
					Toast.makeText(AdminMyStoreActivity.this, "该店铺还未通过审核", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * The handler replaces the merchants field with a new list, so the adapter must be given the
	 * new reference before notify; notify alone would keep drawing the old list.
	 */
	private void setList(){
		adapter.setStores(merchants);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Querying here rather than in onCreate reloads the list each time the screen returns to the
	 * front, e.g. after coming back from AdminBillActivity.
	 */
	protected void onResume() {
		super.onResume();
		
		queryUserStore();
	}
	
 	private void queryUserStore(){
 		
 		// The request runs off the main thread; every UI effect is routed through handler messages
 		// because this thread must not touch views.
 		new Thread(){
 			public void run() {
 				
 				JSONObject json = new JSONObject();
    			String resp = "";
    			
    			getUserInfo();
    			try {
    				json.put("userId", id);
    				
    				resp = HttpUtil.prePostWithSign(AdminMyStoreActivity.this, "/api/platform.proc?", "queryUserMerchants", json.toString(), handler, true);
    				
    				// An empty reply or the literal "error" counts as a network failure (10001).
    				if(StringUtils.isEmpty(resp) || StringUtils.equals("error", resp)){
    					handler.sendEmptyMessage(10001);
    					return;
    				}
    				
    				JSONObject jObject = new JSONObject(resp);
    				
    				String errCode = jObject.getString("errorCode");
					if (!StringUtils.equals("00000000", errCode)) {
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = jObject.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					} else {

						JSONArray stores = jObject.getJSONArray("merchants");
						// An empty array sends 10077 ("no store" toast) and leaves the previously
						// shown list unchanged.
						if (stores != null && stores.length() != 0) {

							Gson gson = new Gson();
							Type type = new TypeToken<List<Merchant>>() {
							}.getType();

							// Gson builds an ArrayList for a List type token, which is what makes
							// the ArrayList assignment here and the cast in the handler work.
							ArrayList<Merchant> list = gson.fromJson(stores.toString(), type);
							handler.sendMessage(handler.obtainMessage(10076, list));
							
						} else {
							handler.sendEmptyMessage(10077);
							return;
						}
					}
    				 
    				
    			} catch (JSONException e) {
    				// Malformed JSON, or a missing errorCode or merchants key, ends up here and is
    				// reported as a network error.
    				handler.sendEmptyMessage(10001);
    			}
 			};
 		}.start();
 	}
	
	/**
	 * 获取信息储存中的userID
	 */
	private void getUserInfo() {
		// Reads userInfo → user → userId; on any parse failure it only prints the stack trace.
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject jo = new JSONObject(userinfo);
			JSONObject jou = jo.getJSONObject("user");
			id = jou.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread even
	 * though messages come from the worker.
	 */
	private Handler  handler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 10077:
				Toast.makeText(AdminMyStoreActivity.this, "您还没有店铺", Toast.LENGTH_SHORT).show();
				break;
			case 10076:
				merchants = (ArrayList<Merchant>) msg.obj;
				setList();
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
			case 10001:
				Toast.makeText(AdminMyStoreActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(AdminMyStoreActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
			
			super.handleMessage(msg);
		};
	};
}
