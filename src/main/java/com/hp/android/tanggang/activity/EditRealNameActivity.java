/*
 * Edits the user's real name, which is stored as customerName in the customer object of userInfo.
 * getUserInfo runs before initUI, so the text field starts with the current name. The confirm
 * button sends the new value on a worker thread. The worker reports only through handler, which
 * shows toasts on the main thread. On success it hides the keyboard and finishes after the
 * response has been saved as userInfo.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditRealNameActivity extends BaseActivity {
	
	private EditText realnameEdit;
	private String id;
	private String realName;
	/**
	 * Read from the field on the UI thread before the worker starts, then sent by
	 * changeUserRealname.
	 */
	private String newRealName;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editrealname);
		getUserInfo();
		initUI();
	}
	
	private void initUI(){
		realnameEdit = (EditText) findViewById(R.id.edit_realname);
		// The field stays blank when no name was read. Otherwise the cursor goes after the last
		// character, e.g. position 3 for a three-character name.
		if(!StringUtils.isEmpty(realName)){
			realnameEdit.setText(realName);
			realnameEdit.setSelection(realName.length());
		}
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newRealName = realnameEdit.getEditableText().toString();
				
				// Only empty text is rejected; text made only of whitespace still goes to the
				// server.
				if(StringUtils.isEmpty(newRealName)){
					Toast.makeText(EditRealNameActivity.this, "输入的姓名不能为空", Toast.LENGTH_SHORT).show();
				}else{
					new Thread(){
		            	public void run() {
		            		changeUserRealname();
		            	};
		            }.start();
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
	
	/**
	 * id is assigned before customer is looked up, so a missing customer object still leaves id
	 * set. realName then keeps its earlier value.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		JSONObject json = null;
		try {
			json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			id = user.getString("userId");
			JSONObject customer = json.getJSONObject("customer");
			realName = customer.getString("customerName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the worker thread and re-reads userInfo for the current id. An empty or "error"
	 * response, or bad JSON, sends 10001. A non-success errorCode sends 10002 with errorMsg.
	 * Success stores the whole response as userInfo, then sends 10011.
	 */
	private void changeUserRealname(){
		JSONObject json = new JSONObject();
		JSONObject json1 = null;
		getUserInfo();
		try{
			json.put("userId", id);
			json.put("customerName", newRealName);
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
			
			Data[] datas = new Data[]{new Data("userInfo", json1.toString())};
			InformationUtil.setCommonStorageData(this, datas);
			handler.sendEmptyMessage(10011);
		}catch (JSONException e){
			handler.sendEmptyMessage(10001);
			return;
		}
	}
	
	/**
	 * Created as a field on the main thread, so every case here runs on the UI thread. Case 10002
	 * expects msg.obj to hold the server's errorMsg.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(EditRealNameActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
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
				// Dismisses the soft keyboard opened for the text field before finish closes the
				// screen.
				hiddenIMEKeyboard();
				Toast.makeText(EditRealNameActivity.this, "真实姓名修改成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 10002:
				Toast.makeText(EditRealNameActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	private void hiddenIMEKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null){
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
