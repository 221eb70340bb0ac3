/*
 * Menu for choosing which password to set: gesture, input or payment. Gesture and input first
 * reload the cached user record; if its default-password flag is "Y" the setup screen opens
 * directly, otherwise the user must verify the current password in a screen started for result,
 * and onActivityResult then opens the setup screen recorded in pwdtype. Payment setup opens
 * without verification.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPasswordTypeActivity extends Activity{
	private String id;
	private String nickname="";
	/**
	 * Request code for the verification screen, matched in onActivityResult.
	 */
	private final int NEEDVERIFICATION=1000;
	/**
	 * Which setup the user asked for before verification: 1 for gesture, 2 for input. Distinct
	 * from pwdType, which comes from the cached user record.
	 */
	private int pwdtype;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectpasswordtype);
		initUI();
		getUserInfo();
	}
	
	private String defaultPwd="";
	/**
	 * Kind of the current password as stored in the user record; "B" selects gesture verification,
	 * anything else the input-password screen.
	 */
	private String pwdType="";
	
	
	private void initUI(){
		ImageView back=(ImageView)findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			
			public void onClick(View arg0) {
				SelectPasswordTypeActivity.this.finish();
			}});
		RelativeLayout gesture_field=(RelativeLayout)findViewById(R.id.gesture_field);
		
		RelativeLayout input_field=(RelativeLayout)findViewById(R.id.input_field);
		RelativeLayout payment_field=(RelativeLayout)findViewById(R.id.payment_field);
		
		gesture_field.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// Rereads the cache on each click so the decision uses the current record rather
				// than the one read in onCreate.
				getUserInfo();
				if(StringUtils.equals("Y", defaultPwd)){
					Intent i = new Intent(SelectPasswordTypeActivity.this ,GesturePwdSetupActivity.class);
					startActivity(i);
				}else{
					// the old password has to be verified first
					pwdtype=1;
					verifyOldPwd();
				}
			}
		});
		input_field.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				getUserInfo();
				if(StringUtils.equals("Y", defaultPwd)){
					Intent i = new Intent(SelectPasswordTypeActivity.this ,InputPwdSetupActivity.class);
					i.putExtra("pwd_type", 1);
					startActivity(i);
				}else{
					pwdtype=2;
					verifyOldPwd();
				}
			}
		});
		payment_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(SelectPasswordTypeActivity.this ,PaymentPwdSetupActivity.class);
				startActivity(i);
			}
		});
	}
	

	
	private void verifyOldPwd(){
		if(StringUtils.equals("B", pwdType)){	
			Intent i = new Intent(this,InputGesturePwdActivity.class);
			i.putExtra("id", id);  
			i.putExtra("nickName", nickname);
			i.putExtra("autoLogin", 1);
			i.putExtra("type", 1);
			startActivityForResult(i, NEEDVERIFICATION);	
		}else{		
			Intent i = new Intent(this,InputPwdActivity.class);
			i.putExtra("id", id);  
			i.putExtra("nickName", nickname);
			i.putExtra("autoLogin", 1);
			i.putExtra("type", 1);
			startActivityForResult(i, NEEDVERIFICATION);
		}
	}
	
	private void getUserInfo(){
		
		//读取缓存
		String userinfo = InformationUtil.getCommonStorageData(this,"userInfo");
		// A missing field throws JSONException; fields read before it keep their new values, later
		// ones their old. nickname keeps its previous value whenever nickName is absent.
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			id = user.getString("userId");
			if(user.has("nickName")){
				nickname = user.getString("nickName");
			}
			pwdType = user.getString("queryPwdType");
			defaultPwd = user.getString("dftPwdInd");
		} catch (JSONException e) {
			e.printStackTrace();
		}	
			
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(NEEDVERIFICATION == requestCode){
			// Only result code 100 opens a setup screen, chosen by the pwdtype set at click time;
			// any other result leaves the user on this menu.
			if(100 == resultCode){
				if(pwdtype==1){
					Intent i = new Intent(SelectPasswordTypeActivity.this ,GesturePwdSetupActivity.class);
					startActivity(i);
				} else if(pwdtype==2) {
					Intent i = new Intent(SelectPasswordTypeActivity.this ,InputPwdSetupActivity.class);
					i.putExtra("pwd_type", 1);
					startActivity(i);
				}
			}
		}else{ 
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
