/*
 * Lets the signed-in user set or reset a login password of at least seven characters, and shows
 * their stored id, nickname and saved head image. The screen reads the user record from common
 * storage under "userInfo" and validates the two entries on the UI thread. It then posts the
 * encrypted password from a background thread. Results come back as message codes to a handler on
 * the main thread, which shows a toast and, on success, updates the stored user flags and closes
 * the screen.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.util.SecurityUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class InputPwdSetupActivity extends BaseActivity{
	
	/**
	 * Title selector taken from the "pwd_type" extra, defaulting to 1 when absent; 1 shows the
	 * set-password title and any other value shows the reset title.
	 */
	private int type;
	private EditText pwd1Edit;
	private EditText pwd2Edit;
	/**
	 * Written by the confirm click on the UI thread and read by setPwd on the worker thread it
	 * starts.
	 */
	private String pwd1;
	private String pwd2;
	/**
	 * The user's "userId"; it is shown as the phone text and also names the head image file.
	 */
	private String id;
	private String nickname;
	private String internalStorage;
	private HeadImage head;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_inputpwdsetup);
		type = getIntent().getExtras().getInt("pwd_type",1);
		getUserInfo();
		initUI();
		Toast.makeText(this, "登陆密码最少需要输入7位,只能为数字或者字母",Toast.LENGTH_SHORT).show();
	}
	
	private void initUI(){
		//内存
		internalStorage = getApplicationContext().getFilesDir().getAbsolutePath();
		head = (HeadImage)this.findViewById(R.id.iv_head);
		
		TextView title = (TextView)this.findViewById(R.id.input_pwd_text);
		if(type == 1){
			title.setText(R.string.input_pwd_text);
		}else{
			title.setText(R.string.reset_pwd_text);
		}
		
		pwd1Edit = (EditText)this.findViewById(R.id.editPwd1);
		pwd2Edit = (EditText)this.findViewById(R.id.editPwd2);
		TextView phoneText = (TextView)this.findViewById(R.id.phone_text);
		TextView nicknameText = (TextView)this.findViewById(R.id.nickname_text);
		phoneText.setText(id);
		if(!StringUtils.isEmpty(nickname)){
			nicknameText.setText(nickname);
		}
		
		ImageView confirm = (ImageView)this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hiddenIMEKeyboard();
				pwd1 = pwd1Edit.getEditableText().toString();
				pwd2 = pwd2Edit.getEditableText().toString();
				if(StringUtils.isEmpty(pwd1)){
					Toast.makeText(InputPwdSetupActivity.this, "输入的密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				if(StringUtils.isEmpty(pwd2)){
					Toast.makeText(InputPwdSetupActivity.this, "请再次输入您的密码", Toast.LENGTH_SHORT).show();
					return;
				}
				if(!StringUtils.equals(pwd1,pwd2)){
					Toast.makeText(InputPwdSetupActivity.this, "两次输入的密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// This runs only after both fields are non-empty and equal, so the two lengths
				// match here; for example "abc123" (6 characters) is rejected.
				if(pwd1.length() < 7 || pwd2.length() < 7){
					Toast.makeText(InputPwdSetupActivity.this, "输入的密码不能小于7位", Toast.LENGTH_SHORT).show();
					return;
				}
				//验证通过，开始设置
				new Thread(){
					public void run() {
						setPwd();
					};
				}.start();
			}
		});
		
		ImageView backArrow = (ImageView)this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading the stored user refreshes id before it is used to build the head image path.
		getUserInfo();
		// internalStorage is set in initUI during onCreate, so it is ready before the first
		// onResume; the file checked is <filesDir>/head/<id>.png.
		File f = new File(internalStorage+ "/head/",id+".png");
		if(f.exists()){
			head.setImageBitmap(BitmapFactory.decodeFile(internalStorage + "/head/"+id+".png"));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the view's reference to the decoded bitmap when the screen goes away.
		head.setImageBitmap(null);
		System.gc();
	}
	
	/**
	 * After a successful set, this rewrites the stored user record with dftPwdInd "N" and
	 * queryPwdType "A" so later reads of "userInfo" see the new state; on a JSON error storage is
	 * left unchanged.
	 */
	private void setPwdType(){
		String userinfo = InformationUtil.getCommonStorageData(InputPwdSetupActivity.this, "userInfo");
		
		try {
			JSONObject json = new JSONObject(userinfo);
			json.getJSONObject("user")
			.put("dftPwdInd", "N")
			.put("queryPwdType", "A");
			Data[] datas = new Data[]{
					new Data("userInfo", json.toString())
			};
			InformationUtil.setCommonStorageData(InputPwdSetupActivity.this, datas);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(InputPwdSetupActivity.this, "userInfo");
		
		try {
			JSONObject json = new JSONObject(userinfo);
			json = json.getJSONObject("user");
			id = json.getString("userId"); //手机号码
			// nickName is optional, so when it is missing the earlier value of nickname is kept.
			if(json.has("nickName")){
				nickname = json.getString("nickName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setPwd(){
		JSONObject json = new JSONObject();
		String pwdKey = InformationUtil.getStorageData(InputPwdSetupActivity.this, "pwdKey");
		getUserInfo();
		try {
			json.put("userId", id);
			// The password is encrypted with the stored "pwdKey" string, taken as UTF-8 bytes,
			// before it leaves the device.
			json.put("password", SecurityUtil.encrypt(pwd1, pwdKey.getBytes("utf-8")));
			json.put("pwdType", "A");
			String response = HttpUtil.prePostWithSign(InputPwdSetupActivity.this,"/api/platform.proc?","userPwdSet", json.toString(), handler,true);
			// An empty reply or the literal "error" counts as a network failure, code 10001.
			if(!StringUtils.isEmpty(response) && !StringUtils.equals("error",response)){
				JSONObject json1 = new JSONObject(response);
				String errCode = json1.getString("errorCode");
				// Only errorCode "00000000" means success (10007); any other code sends 10002
				// carrying the server's errorMsg for the toast.
				if(!StringUtils.equals("00000000", errCode)){
					Message msg = handler.obtainMessage();
					msg.what = 10002;
					msg.obj = json1.getString("errorMsg");
					handler.sendMessage(msg);
				}else{
					handler.sendEmptyMessage(10007);
				}
			}else{
				handler.sendEmptyMessage(10001);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		} catch (UnsupportedEncodingException e) {
			handler.sendEmptyMessage(10001);
		}
	}
	
	/**
	 * Created when the activity is constructed, so it runs on that thread's looper; this is how
	 * worker-thread results reach the toasts and finish().
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(InputPwdSetupActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(InputPwdSetupActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10007:
				Toast.makeText(InputPwdSetupActivity.this, "密码设置成功", Toast.LENGTH_SHORT).show();
				// Storage is updated before finish() so the next screen reads the new password
				// flags.
				setPwdType();
				finish();
				break;
			case 10100:
				// Show or hide pd only when it exists and is not already in the wanted state.
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void hiddenIMEKeyboard(){
		InputMethodManager imm  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
		   // The decor view's token works whichever input field currently has focus.
		   imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

}
