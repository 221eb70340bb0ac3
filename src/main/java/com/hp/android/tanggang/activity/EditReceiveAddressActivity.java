/*
 * Lets the user edit one saved delivery address. The address being edited arrives as JSON in the
 * intent and fills the form. The stored address list from common storage is used to reject
 * duplicates. Confirm copies the city spinner, the district spinner and the address text into
 * fields, then updateAddr posts them on a background thread with operType U. That thread reports
 * back only through the handler's message codes, which show toasts and, on success, close the
 * screen. The default-address flag lives in default_state and is toggled by tapping its row.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.AdvCommunity;
import com.hp.android.tanggang.common.ReceiveAddrInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class EditReceiveAddressActivity extends BaseActivity {

	private Context context;
	/**
	 * Every address in local storage, replaced in onCreate by the parsed receiveAddrinfos JSON; it
	 * is used only for the duplicate check on confirm.
	 */
	private ArrayList<ReceiveAddrInfo> addrinfos=new ArrayList<ReceiveAddrInfo>();
	/**
	 * Whether the address should be the default: seeded from defaultInd, flipped by the default
	 * row, and sent as Y or N.
	 */
	private boolean default_state=false;
	private ImageView defaultImg;
	private Spinner unit1Spinner;
	private Spinner unit2Spinner;
	/**
	 * unit1, unit2 and cell are copied from the form on the UI thread before updateAddr starts,
	 * and the worker thread reads them from these fields.
	 */
	private String unit1;
	private String unit2;
	private String cell;
	private String id;
	private EditText addressText;
	private String [] city={"唐山市"};
	private String [] district={ "路北区",  " 路南区", "古冶区", "开平区", "丰润区", "丰南区" };
	private ArrayAdapter<String> adapter; 
	private ArrayAdapter<String> adapter2;
	private ReceiveAddrInfo addrinfo;
	private AdvCommunity community;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editreceiveaddress);
		
		String tmp=InformationUtil.getCommonStorageData(this, "receiveAddrinfos");
		Gson gson=new Gson();
		// The address being edited arrives as JSON in the receiveAddrinfo extra; initUI reads it,
		// so it must be parsed first.
		addrinfo=gson.fromJson(getIntent().getExtras().getString("receiveAddrinfo"), ReceiveAddrInfo.class);
		// TypeToken keeps the generic element type, so Gson builds ReceiveAddrInfo objects rather
		// than maps.
		Type listType=new TypeToken<ArrayList<ReceiveAddrInfo>>(){}.getType();
		addrinfos=gson.fromJson(tmp, listType);
		
		initUI();
		context=this;
	}

	private void initUI() {
		default_state=false;
		defaultImg=(ImageView) findViewById(R.id.default_state);
		RelativeLayout default_field=(RelativeLayout) findViewById(R.id.default_field);
		unit1Spinner=(Spinner) findViewById(R.id.city);
		unit2Spinner=(Spinner) findViewById(R.id.district);
		addressText=(EditText) findViewById(R.id.receive_address);
		addressText.setText(addrinfo.addressLine);
		addressText.setOnClickListener(new View.OnClickListener() {
			
			// Flag held per listener: only the first tap turns the text black, and later taps do
			// nothing.
			boolean firstClick=true;
			@Override
			public void onClick(View v) {
				if(firstClick){
					addressText.setTextColor(getResources().getColor(R.color.black));
					firstClick=false;
				}
			}
		});
		
		if(StringUtils.equals("Y", addrinfo.defaultInd)){
			default_state=true;
			defaultImg.setImageResource(R.drawable.check_icon);
		}else{
			default_state=false;
			defaultImg.setImageResource(R.drawable.uncheck_icon);
		}
		ImageView confirm=(ImageView) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				unit1=unit1Spinner.getSelectedItem().toString().trim();
				unit2=unit2Spinner.getSelectedItem().toString().trim();
				cell=addressText.getText().toString();
				// Only the address text is checked here, because both spinners are filled from
				// fixed non-empty arrays and so always have a selection.
				if(StringUtils.isEmpty(cell)){
					Toast.makeText(EditReceiveAddressActivity.this, "请输入完整的信息", Toast.LENGTH_SHORT).show();
				}else{
					// If the text, city and district all equal the original, only the default flag
					// can have changed, so the update is sent without the duplicate check.
					if(StringUtils.equals(addrinfo.addressLine, cell)&&StringUtils.equals(unit1, addrinfo.cityName)&&StringUtils.equals(unit2, addrinfo.district)){
						updateAddr();
					}else{
						//判断重复
						boolean mark=false;
						// Rejects the edit if any stored address has the same text, city and
						// district. For example, moving to a district already saved with the same
						// text stops here with a toast.
						for(int i=0;i<addrinfos.size();i++){
							ReceiveAddrInfo addinfo=addrinfos.get(i);
							if(StringUtils.equals(cell, addinfo.addressLine)&&StringUtils.equals(unit1, addinfo.cityName)&&StringUtils.equals(unit2, addinfo.district)){
								mark=true;
								break;
							}
						}
						if(!mark){
							updateAddr();
						}else{
							Toast.makeText(EditReceiveAddressActivity.this, "您的地址簿里已经有该地址,不能修改", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
		ImageView backArrow=(ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EditReceiveAddressActivity.this.finish();
			}
		});
		default_field.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(default_state){
					//当前为选中 ,更换未选中图片
					defaultImg.setImageResource(R.drawable.uncheck_icon);
				}else{
					//当前未选中 , 更换选中图片
					defaultImg.setImageResource(R.drawable.check_icon);
				}
				default_state=!default_state;
			}
		});
		adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, city);     
	     //第三步：为适配器设置下拉列表下拉时的菜单样式。  
	    adapter.setDropDownViewResource(           android.R.layout.simple_spinner_dropdown_item);  
	     //第四步：将适配器添加到下拉列表上  
	    unit1Spinner=(Spinner) findViewById(R.id.city); 
	    unit1Spinner.setAdapter(adapter);     
	        
	       //第二步：为下拉列表定义一个适配器  
	    adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, district);  
	     //第三步：为适配器设置下拉列表下拉时的菜单样式。  
	    adapter2.setDropDownViewResource(           android.R.layout.simple_spinner_dropdown_item);  
	     //第四步：将适配器添加到下拉列表上  
	    unit2Spinner=(Spinner) findViewById(R.id.district);  
	    unit2Spinner.setAdapter(adapter2);  
	        
		// The city array has a single entry, so index 0 is the only choice.
		unit1Spinner.setSelection(0);//默认选中第0项  
		// Selects the district whose trimmed name equals the stored one. For example, a stored 路南区
		// matches index 1, whose entry carries a leading space. With no match, the spinner keeps
		// its initial selection.
		int k=adapter2.getCount();  
		for(int i=0;i<k;i++){
			// 保存的区名已去掉首尾空格
			if(addrinfo.district.equals(adapter2.getItem(i).toString().trim())){
				unit2Spinner.setSelection(i, true);
				break;
			}
		}
	}
	
	private void updateAddr() {
		new Thread(){
			public void run(){
				String result="";
				JSONObject json=new JSONObject();
				// Reads the user id from stored userInfo just before building the request; if
				// parsing fails, id stays as it was.
				getUserInfo();
				try {
					json.put("addrCode", addrinfo.addrCode);
					json.put("stateName", "河北省");
					json.put("cityName", unit1);
					json.put("district", unit2);
					json.put("addressLine", cell);
					json.put("userId", id);
					json.put("operType", "U");
					if(default_state){
						json.put("defaultInd", "Y");
					}else{
						json.put("defaultInd", "N");
					}
					// Signed POST of the receiveAddrMag action, with the handler passed along with
					// the request.
					result=HttpUtil.prePostWithSign(EditReceiveAddressActivity.this, "/api/platform.proc?", "receiveAddrMag", json.toString(), handler, true);
					// An empty result or the literal error counts as a network failure. Otherwise
					// errorCode 00000000 means success, and any other code forwards errorMsg to a
					// toast.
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
								handler.sendEmptyMessage(10021);
							}
						}
				} catch (JSONException e) {
					// A reply that cannot be parsed, or that lacks errorCode or errorMsg, is also
					// reported as a network failure.
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();	
	}
	
	/**
	 * Created on the UI thread, so the worker thread's codes become toasts there; 10100 and 10101
	 * show and hide the inherited pd dialog.
	 */
	private Handler handler=new Handler() {
		public void handleMessage(Message msg) {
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
				Toast.makeText(EditReceiveAddressActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10021:
				Toast.makeText(EditReceiveAddressActivity.this, "修改收件地址成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 10002:
				Toast.makeText(EditReceiveAddressActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10015:
				Toast.makeText(EditReceiveAddressActivity.this, "该小区下没有楼号及房号信息", Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	private void hiddenIMEKeyboard() {
		InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null){
			// Uses the decor view's window token, so the keyboard hides whichever field has focus.
			imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
	
	private void getUserInfo() {
		String userinfo=InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id=new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//单个小区选择返回
		if(200==requestCode&&100==resultCode){
			Gson gson=new Gson();
			// Result code 100 for request 200 carries the chosen community as JSON, and its name
			// replaces the address text.
			community=gson.fromJson(data.getExtras().getString("community"), AdvCommunity.class);
			addressText.setText(community.commName);
			handler.sendEmptyMessage(10020);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
