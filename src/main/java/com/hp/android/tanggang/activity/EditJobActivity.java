/*
 * Lets the user pick exactly one job from a list stored locally under "employInfo" and save it to
 * the server. getUserInfo runs first so the stored businessId can mark the matching row as
 * selected. Item clicks keep the selection flags in state_list, which is the same array the
 * adapter draws from. The confirm button sends the chosen id as profileId on a worker thread. The
 * worker reports back only through handler, which shows toasts on the main thread and closes the
 * screen on success.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditJobActivity extends BaseActivity {

	private ListView listview ;
	/**
	 * Placeholder lists; initUI replaces all three when "employInfo" parses as a JSON array,
	 * otherwise it empties all three.
	 */
	private String text_list[] = {"律师","教师","设计师","教练","作家"};
	private boolean state_list[] = {true, false, false, false, false};
	private String id_list[] = {"A","B"};
	private HobbyAdapter adapter ;
	/**
	 * id is the stored userId sent with each update; job is the stored businessId and is used only
	 * to decide which row starts selected.
	 */
	private String id, job;
	/**
	 * Set on the UI thread by the confirm click just before the worker thread starts, then read by
	 * updateUserJob as profileId.
	 */
	private String selectItemsId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editjob);
		initUI();
	}


	/**
	 * getUserInfo must run before the list is built so job is known when state_list is filled.
	 */
	private void initUI(){

		getUserInfo();

		String tmp = InformationUtil.getCommonStorageData(this, "employInfo");

		JSONArray items;
		try {
			// Each element needs a name and a nested id object holding id. For example
			// [{"name":"A","id":{"id":"7"}}] with businessId "7" gives text_list {"A"}, id_list
			// {"7"} and state_list {true}. A missing key in any element throws, and the catch
			// empties all three arrays.
			items = new JSONArray(tmp);
			text_list = new String[items.length()];
			state_list = new boolean[items.length()];
			id_list = new String[items.length()];
			
			for(int i=0; i<items.length(); i++){
				text_list[i] = items.getJSONObject(i).getString("name");
				id_list[i] = items.getJSONObject(i).getJSONObject("id").getString("id");
				state_list[i] = StringUtils.equals(job, id_list[i]) ? true : false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			text_list = new String[0];
			state_list = new boolean[0];
			id_list = new String[0];
		}

		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean selected = false;
				// Takes the first true flag, and the item click leaves at most one flag set, so
				// this is the tapped row. With empty lists nothing is found and only the toast
				// appears.
				for(int i=0; i<state_list.length; i++){
					if(state_list[i]){
						selectItemsId = id_list[i];
						selected = true;
						break;
					}
				}
				if(!selected){
					Toast.makeText(EditJobActivity.this, "请先选择一种职业", Toast.LENGTH_SHORT).show();
				}else{
					// The network call runs off the main thread, and its outcome reaches the UI
					// only through handler messages.
					new Thread(){
		            	public void run() {
		            		updateUserJob();
		            	};
		            }.start();
				}
			}
		});

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listview = (ListView) findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);
		adapter.setTextDataSource(text_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				listview.requestFocus();
				hiddenIMEKeyboard();

				// Rewrites the array the adapter already holds so that exactly one row is marked.
				// For example, tapping position 2 of 5 gives {false,false,true,false,false}.
				for(int i=0; i<state_list.length; i++){
					state_list[i] = (i == position) ? true : false;
				}
				adapter.setStateDataSource(state_list);

				adapter.notifyDataSetChanged();
			}
		});

	}

	private void hiddenIMEKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null){
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * Created as a field during construction on the main thread, so every case here runs on the UI
	 * thread. Case 10002 expects msg.obj to carry the server's errorMsg, and 10011 closes the
	 * screen.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(EditJobActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10100:
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10011:
				Toast.makeText(EditJobActivity.this, "职业修改成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 10002:
				Toast.makeText(EditJobActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * If userInfo fails to parse or lacks a key, id and job keep their previous values, which are
	 * null before the first successful read.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		JSONObject json = null;
		try {
			json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			JSONObject customer = json.getJSONObject("customer");
			id = user.getString("userId");
			job = customer.getString("businessId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread and re-reads userInfo so id is current. An empty or "error"
	 * response, or bad JSON, sends 10001. An errorCode other than the expected success code sends
	 * 10002 with errorMsg. Otherwise the response is stored and 10011 is sent.
	 */
	private void updateUserJob(){
		JSONObject json = new JSONObject();
		JSONObject json1 = null;
		getUserInfo();
		try{
			json.put("userId", id);
			json.put("profileId", selectItemsId);
			String response = HttpUtil.prePostWithSign(this, "/api/platform.proc?", "updateUserInfo", json.toString(), handler, true);

			if(StringUtils.isEmpty(response) || StringUtils.equals("error", response)){
				handler.sendEmptyMessage(10001);
				return;
			}
			json1 = new JSONObject(response);
			String errCode = json1.getString("errorCode");
			if(!StringUtils.equals("00000000", errCode)){
				Message msg = handler.obtainMessage();
				msg.what = 10002;
				msg.obj = json1.getString("errorMsg");
				handler.sendMessage(msg);
				return;
			}

			// The whole response replaces the stored userInfo, and the getUserInfo methods of
			// these edit screens later parse it for its user and customer objects.
			Data[] datas = new Data[]{new Data("userInfo", json1.toString())};
			InformationUtil.setCommonStorageData(this, datas);
			handler.sendEmptyMessage(10011);
		}catch (JSONException e){
			handler.sendEmptyMessage(10001);
			return;
		}
	}
}
