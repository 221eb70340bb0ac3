/*
 * Lets the user pick their sex from a single-choice list and saves it to the server. The options
 * come from the stored sex JSON array, each with a name and a nested id. The option whose id
 * equals the stored customerSex starts checked. If that array cannot be parsed at all, the
 * built-in two options stay, with the first checked. Tapping a row makes it the only checked one,
 * and confirm sends the checked id on a background thread, storing the reply as the new userInfo
 * on success.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

/**
 * 性别设置界面
 *
 */
public class EditSexActivity extends BaseActivity{
	
	private HobbyAdapter adapter;
	private String id;
	private String selectItemsId;
	private String [] text_list={"男","女"};
	private String sex;
	private String [] id_list={"0","1"};
	/**
	 * Parallel by index to text_list and id_list; the adapter renders it, and a row click leaves
	 * exactly one entry true.
	 */
	private boolean[] state_list={true,false};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editsex);
		
		// Must run before parsing, since it sets sex, which decides the initially checked row.
		getUserInfo();
		String tmp=InformationUtil.getCommonStorageData(this, "sex");
		try {
			JSONArray jsonarr=new JSONArray(tmp);
			// The arrays are resized to the JSON length first, so a failure partway through leaves
			// the later entries null or false.
			text_list=new String[jsonarr.length()];
			state_list=new boolean[jsonarr.length()];
			id_list=new String[jsonarr.length()];
			for(int i=0;i<jsonarr.length();i++){
				text_list[i]=jsonarr.getJSONObject(i).getString("name");
				id_list[i]=jsonarr.getJSONObject(i).getJSONObject("id").getString("id");
				state_list[i]=StringUtils.equals(sex, id_list[i]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initUI();
	}


	private void initUI() {
		ImageView confirm=(ImageView) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				boolean mark=false;
				// Takes the first checked row's id; with none checked, a toast asks for a choice
				// and nothing is sent.
				for(int i=0;i<state_list.length;i++){
					if(state_list[i]){
						//保存对应的id
						selectItemsId=id_list[i];
						mark=true;
						break;
					}
				}
				if(!mark){
					Toast.makeText(EditSexActivity.this, "请先选择一种性别", Toast.LENGTH_SHORT).show();
				}else{
					//调用接口
					new Thread(){
						public void run(){
							updateUserSex();
						};
					}.start();
				}
			}
		});
		ImageView backArrow=(ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EditSexActivity.this.finish();				
			}
		});
		ListView listview=(ListView) findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);
		
		adapter.setTextDataSource(text_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx,
					long arg3) {
				// Radio-style selection: for example, tapping index 1 of two rows gives {false,
				// true}.
				for(int i=0;i<state_list.length;i++){
					if(i==idx){
						state_list[i]=true;
					}else{
						state_list[i]=false;
					}
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
			
		});
	}
	
	//更新用户信息
	private void updateUserSex () {
		
		String result="";
		JSONObject json=new JSONObject();
		// Re-reads userId from storage so the request uses the currently stored user.
		getUserInfo();
		try {
			json.put("userId", id);
			json.put("sex", selectItemsId);
			result=HttpUtil.prePostWithSign(this, "/api/platform.proc?", "updateUserInfo", json.toString(), handler, true);
			// An empty or error result, like any JSON failure below, shows the network-error
			// toast; errorCode 00000000 means success, and other codes forward errorMsg.
			if (StringUtils.isEmpty(result) || StringUtils.equals("error", result)) {
				// 网络异常
				handler.sendEmptyMessage(10001);
			} else {
				JSONObject json1 = new JSONObject(result);
				String errCode=json1.getString("errorCode");
				if(!StringUtils.equals("00000000", errCode)){
					Message msg=handler.obtainMessage();
					msg.what=10002;
					msg.obj=json1.getString("errorMsg");
					handler.sendMessage(msg);
					}else{
						// On success the whole response replaces userInfo, so later reads of user
						// and customer come from this reply.
						Data[] userData={new Data("userInfo",json1.toString())};
						InformationUtil.setCommonStorageData(this, userData);
						handler.sendEmptyMessage(10011);
					}
				}
			
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}
	}
	
	/**
	 * Turns the worker thread's codes into toasts on the UI thread; 10011 also closes the screen.
	 */
	private Handler handler=new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 10100:
				if(pd!=null&&!pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd!=null&&pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10001:
				Toast.makeText(EditSexActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(EditSexActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10011:
				Toast.makeText(EditSexActivity.this, "性别修改成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	private void getUserInfo() {
		String userinfo=InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json=new JSONObject(userinfo);
			JSONObject user=json.getJSONObject("user");
			// A missing user or customer object throws here and leaves id or sex as they were, in
			// which case no option may start checked.
			JSONObject customer=json.getJSONObject("customer");
			id=user.getString("userId");
			sex=customer.getString("customerSex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
