/*
 * Lets the user pick one express company from a list and returns it to the caller as an activity
 * result. The list comes from a cached JSON string when present; otherwise a background thread
 * requests it from the server and caches the returned array. Both paths end by posting a message
 * that makes the handler call setList, which builds the adapter's names and selection flags from
 * companyList. The confirm button reads those flags to pick the company to return.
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
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.ExpressCompany;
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

public class SelectCompanyActivity extends BaseActivity{
	/**
	 * Result codes passed to setResult: SELECTED_ONE when a company is returned in the "company"
	 * extra, SELECTED_NOTHING when the back arrow closes the screen.
	 */
	private static int SELECTED_ONE = 200;
	private static int SELECTED_NOTHING = 100;
	private HobbyAdapter adapter;
	private ListView listview;
	/**
	 * Selection flags, index-aligned with companyList; null until setList has run, then rebuilt
	 * all false on each setList call.
	 */
	private boolean[] state_list;
	private ArrayList<ExpressCompany> companyList = new ArrayList<ExpressCompany>();
	/**
	 * Created during construction on the main thread, so it runs messages on the main looper; the
	 * worker thread in queryExpressComp reports through it so toasts and list updates happen on
	 * the UI thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(SelectCompanyActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10025:
				setList();				
				break;	
			case 10002:
				Toast.makeText(SelectCompanyActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.activity_selectcompany);
		
		initUI();
	}
	private void initUI() {
		ImageView confirm=(ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				boolean selected = false;
				int selectedIdx = 0;
				// Before setList has run there is nothing to choose, so the click is ignored
				// without a toast.
				if(state_list!=null && state_list.length>0){
					for(int i=0; i<state_list.length; i++){
						if(state_list[i]){
							selectedIdx = i;
							selected = true;
							break;
						}
					}
				}else{
					return;
				}
				if(selected){	
					Intent data = new Intent();
					// selectedIdx is the first set flag, which lines up with companyList because
					// setList built both arrays from it in the same order.
					data.putExtra("company", (Serializable) companyList.get(selectedIdx));
					SelectCompanyActivity.this.setResult(SELECTED_ONE, data);
					SelectCompanyActivity.this.finish();
				}else{
					Toast.makeText(SelectCompanyActivity.this, "请先选择一个快递公司", Toast.LENGTH_SHORT).show();
				}								
			}

		});
		ImageView back=(ImageView)findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			
			public void onClick(View arg0) {
				SelectCompanyActivity.this.setResult(SELECTED_NOTHING,null);
				SelectCompanyActivity.this.finish();
			}});
				
				listview=(ListView)findViewById(R.id.listView1);
				adapter = new HobbyAdapter(this);
				
				
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {					
						// Single choice: clicking row 2 of four leaves flags false, false, true,
						// false, whatever was set before.
						for (int i = 0; i < state_list.length; i++) {
							if(idx==i){
								state_list[i] = idx==i? true:false;
							}else{
								state_list[i] = false;
							}
						}
						adapter.setStateDataSource(state_list);
						adapter.notifyDataSetChanged();
					}
				});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		//读取缓存
		String list = InformationUtil.getCommonStorageData(this,"companyList");
		// onResume runs on every return to this screen, so the list is rebuilt and any selection
		// cleared each time; an empty cache triggers the network request instead.
		if(StringUtils.isEmpty(list)){
			queryExpressComp();
		}else{
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<ExpressCompany>>(){}.getType();
			companyList = gson.fromJson(list, listType);
			handler.sendEmptyMessage(10025);
		}
	}
	
	private void setList(){
		String[] company_list = new String[companyList.size()];
		state_list = new  boolean[company_list.length];
		for(int i=0; i<companyList.size(); i++){
			company_list[i] = companyList.get(i).expCorpName;
			state_list[i] = false;
		}
		adapter.setTextDataSource(company_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
	}
	
	private void queryExpressComp(){
		new Thread(){

			public void run() {
				String requestMethod = "queryAllExpCom";
				JSONObject json = new JSONObject();
				try {
					// Posts an empty JSON object as the body; an empty reply or the literal
					// "error" is treated as a network failure.
					String response = HttpUtil.prePostWithSign(SelectCompanyActivity.this, "/api/platform.proc?", requestMethod, json.toString(), handler, true);
					if(StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
						handler.sendEmptyMessage(10001);
						return;
					}
					JSONObject json1 = new JSONObject(response);	
					String errCode = json1.getString("errorCode");
					// Any other errorCode shows the server's errorMsg as a toast and leaves the
					// list unchanged.
					if(!StringUtils.equals("00000000", errCode)){
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = json1.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					}
					JSONArray array = json1.getJSONArray("expComList");
					Type listType = new TypeToken<List<ExpressCompany>>(){}.getType();
					Gson gson = new Gson();
					companyList = gson.fromJson(array.toString(), listType);
					
					// Caching the raw array under "companyList" lets later visits take the
					// parse-only path in onResume.
					Data[] datas = new Data[1];
					datas[0] = new Data("companyList", array.toString());
					InformationUtil.setCommonStorageData(SelectCompanyActivity.this, datas);
					handler.sendEmptyMessage(10025);
				} catch (JSONException e) {
					// Malformed JSON, including a missing field, gets the same toast as a network
					// failure.
					handler.sendEmptyMessage(10001);
				}				
				
			}
		}.start();
	}
	
}
