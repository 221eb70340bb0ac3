/*
 * Shows the signed-in user's account screen. It has a list of profile fields filled from the
 * stored "userInfo" JSON, a head image loaded from internal storage, and a logout button.
 * getUserInfo reads that JSON into account, id and headImage. onCreate calls it before initUI so
 * the adapter gets data, and onResume calls it again so edits made in the child screens show on
 * return. The back arrow and the back key both open MyselfActivity and finish this screen, while a
 * confirmed logout clears the current user's autoLogin flag and restarts at SplashActivity.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.MyAccountAdapter;
import com.hp.android.tanggang.dialog.LogoutDialog;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述:菜单：我的账户
 */
public class MyAccountActivity extends Activity{
	
	private HeadImage head;
	private MyAccountAdapter adapter;
	private JSONObject account;
	private RelativeLayout bg;
	///头像
	private String headImage="";
	///用户ID
	private String id;
	//应用内部存储路径
	private String internalStorage;
	///退出确认框
	private LogoutDialog logoutDlg;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        // internalStorage must be set here because onResume builds the head image path from it.
        internalStorage=this.getApplicationContext().getFilesDir().getAbsolutePath();
        // getUserInfo has to run before initUI, which hands account to the adapter.
        getUserInfo();
        initUI();    
    }
	
	private void initUI(){
		head=(HeadImage) this.findViewById(R.id.iv_head);
		bg=(RelativeLayout) this.findViewById(R.id.relativeLayout2);		
		ListView listview=(ListView) this.findViewById(R.id.listView1);		
		adapter=new MyAccountAdapter(this);
		adapter.setAccountInfo(account);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent;
				
				// Rows are matched by position alone, so position 2 and any position above 6 start
				// nothing.
				if(position==0){//跳转到更改昵称界面
					intent=new Intent(MyAccountActivity.this,EditNickNameActivity.class);
					startActivity(intent);
				}else if(position==1){//跳转到更改真实姓名界面
					intent=new Intent(MyAccountActivity.this,EditRealNameActivity.class);
					startActivity(intent);
				}else if(position==3){//跳转到编辑性别界面
					intent=new Intent(MyAccountActivity.this,EditSexActivity.class);
					startActivity(intent);
				}else if(position==4){//跳转到选择爱好界面
					intent=new Intent(MyAccountActivity.this,EditHobbyActivity.class);
					startActivity(intent);
				}else if(position==5){//跳转到选择职业界面
					intent=new Intent(MyAccountActivity.this,EditJobActivity.class);
					startActivity(intent);
				}else if(position==6){//跳转到修改密码界面
					intent=new Intent(MyAccountActivity.this,SelectPasswordTypeActivity.class);
					startActivity(intent);
				}					
			}			
		});
		
		ImageView backArrow=(ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//返回我的界面
				Intent intent=new Intent(MyAccountActivity.this,MyselfActivity.class);
				startActivity(intent);
				MyAccountActivity.this.finish();
			}
		});
		//添加头像改变的点击动作
		head.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//修改头像
				Intent intent=new Intent(MyAccountActivity.this,EditHeadImageActivity.class);
				startActivity(intent);
				// The edit screen enters with the top animation and this screen gets no exit
				// animation.
				MyAccountActivity.this.overridePendingTransition(R.anim.top,0);
			}
		});		
		//退出登录
		logoutDlg= new LogoutDialog(this);
		// The dialog is created once and reused, and its dismiss listener, not a button handler,
		// carries out the logout.
		logoutDlg.getWindow().setGravity(Gravity.TOP);
		logoutDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dialog is dismissed for either choice, and only when isLogout reports true
				// are the flag cleared and the screen left.
				if(logoutDlg.isLogout()){
				String user=InformationUtil.getStorageInfo(MyAccountActivity.this, "user");
				String userinfo=InformationUtil.getCommonStorageData(MyAccountActivity.this, "userInfo");
				try {
					JSONObject userjo=new JSONObject(user);
					JSONObject userinfojo=new JSONObject(userinfo);
					// The "user" store is keyed by userId, so only the entry for the current uid
					// gets autoLogin set to 0 and every other key is written back as it was.
					String uid=userinfojo.getJSONObject("user").getString("userId");
					//用户名改为不记录auto登录记录
					JSONObject userjo2=userjo.getJSONObject(uid);
					userjo2.put("autoLogin", 0);
					userjo.put(uid, userjo2);
					InformationUtil.setStorageInfo(MyAccountActivity.this, "user", userjo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
					// 页面跳转
					Intent intent=new Intent(MyAccountActivity.this,SplashActivity.class);
					startActivity(intent);
					MyAccountActivity.this.finish();
				}
				
			}
		});
		View logout=this.findViewById(R.id.logout_btn);
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// 显示确认框
				logoutDlg.show();
			}
		});
	}
	
	protected void onResume(){
    	super.onResume();
    	getUserInfo();
    	adapter.setAccountInfo(account);
    	adapter.notifyDataSetChanged();
    	//加载本地头像
    	if(!StringUtils.isEmpty(headImage)){
    		File f = new File(internalStorage+"/head/",id+".png");
    		if(f.exists())
    		head.setImageBitmap(BitmapFactory.decodeFile(internalStorage+"/head/"+id+".png"));
    	}    	
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the view references to the background drawable and head bitmap before requesting
		// garbage collection.
		bg.setBackgroundDrawable(null);
		head.setImageBitmap(null);
		System.gc();
	}
	
	/**
	 * 获取用户信息
	 */
	private void getUserInfo(){
		String userinfo=InformationUtil.getCommonStorageData(this, "userInfo");
		try {			
			JSONObject userinfojo=new JSONObject(userinfo);
			account=userinfojo;
			// account is assigned before these lookups, so a missing "user" or "customer" object
			// throws after account changes while id and headImage keep their earlier values;
			// headImage is also kept when the key is absent.
			id = userinfojo.getJSONObject("user").getString("userId");
			JSONObject customerjo =userinfojo.getJSONObject("customer");
			if(customerjo.has("headImage")){
	    	   headImage=customerjo.getString("headImage");
	    	}						
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean handled;
		// The back key repeats the back arrow's behaviour instead of the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, MyselfActivity.class);
			startActivity(intent);
			this.finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	
}
