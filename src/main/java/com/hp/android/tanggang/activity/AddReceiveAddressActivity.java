/*
 * Lets a user add a free-text receiving address and save it to the server through the
 * "receiveAddrMag" call. initUI binds two spinners to fixed in-memory arrays, with one city and
 * six districts. The confirm handler reads both selections and the address line, requires the
 * address line to be non-empty, and then addAddr posts on a background thread with a constant
 * province. Outcomes return to the UI thread as Handler messages, and message 10021 shows success
 * and finishes the activity. A community picked through request 200 fills in the address line.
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
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.AdvCommunity;
import com.hp.android.tanggang.common.ReceiveAddrInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddReceiveAddressActivity extends BaseActivity {
	private ImageView defaultImg;
	private EditText addressText;
	/**
	 * cell holds the typed address line, unit1 the selected city and unit2 the selected district.
	 * The worker thread reads all three after the confirm click sets them.
	 */
	private String cell, unit1,unit2, id;
	private AdvCommunity community;
	private ArrayList<ReceiveAddrInfo> addrinfos = new ArrayList<ReceiveAddrInfo>();
	private boolean default_state = false;	
	private Context context;
	ArrayAdapter<String> adapter;
	ArrayAdapter<String> adapter2;
	private Spinner unit1Spinner,unit2Spinner;
	/**
	 * With a single entry, the city spinner always yields this value.
	 */
	private String[] city = new String[]{"唐山市"}; 
	/**
	 * The second entry begins with a space. The trim() in the confirm handler strips it, so " 路南区"
	 * is sent as "路南区".
	 */
	private String[] district = new String[]{"路北区"," 路南区","古冶区","开平区","丰润区","丰南区"}; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addreceiveaddress);
		String tmp = InformationUtil.getCommonStorageData(AddReceiveAddressActivity.this, "addrinfos");
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<AddrInfo>>(){}.getType();  
		addrinfos = gson.fromJson(tmp, listType);
		
		initUI();
		// context is assigned only after initUI has returned.
		context = this;
	}

	private void initUI() {
		default_state = false;
		this.defaultImg = (ImageView) this.findViewById(R.id.default_state);
		RelativeLayout default_field = (RelativeLayout) this
				.findViewById(R.id.default_field);
		this.unit1Spinner = (Spinner) this.findViewById(R.id.city);
		this.unit2Spinner = (Spinner) this.findViewById(R.id.district);
		this.addressText = (EditText) this.findViewById(R.id.receive_address);

		ImageView confirm = (ImageView) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				// getSelectedItem is not null here because both adapters have entries and a
				// Spinner selects position 0 by default.
				unit1 = unit1Spinner.getSelectedItem().toString().trim();
				unit2 = unit2Spinner.getSelectedItem().toString().trim();
				cell = addressText.getText().toString();
				// Only the address line is checked. The spinners cannot be left empty.
				if (StringUtils.isEmpty(cell)) {					
					Toast.makeText(AddReceiveAddressActivity.this, "请输入完整的信息", Toast.LENGTH_SHORT).show();
				} else {									
					addAddr();				
				}
			}
		});

		ImageView backArrow = (ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		default_field.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (default_state) {
					defaultImg.setImageResource(R.drawable.uncheck_icon);
				} else {
					defaultImg.setImageResource(R.drawable.check_icon);
				}
				default_state = !default_state;
			}
		});
		
		// simple_spinner_item draws the closed spinner and simple_spinner_dropdown_item draws the
		// open list.
		adapter = new ArrayAdapter<String>
		(this,android.R.layout.simple_spinner_item,city);
		adapter.setDropDownViewResource
		(android.R.layout.simple_spinner_dropdown_item);
		unit1Spinner.setAdapter(adapter);
		
		adapter2 = new ArrayAdapter<String>
		(this,android.R.layout.simple_spinner_item,district);
		adapter2.setDropDownViewResource
		(android.R.layout.simple_spinner_dropdown_item);
		unit2Spinner.setAdapter(adapter2);

	}

	private void addAddr() {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					// The province is a constant and does not depend on the city spinner.
					json.put("stateName", "河北省");
					json.put("cityName", unit1);
					json.put("district", unit2);
					json.put("addressLine", cell);
					json.put("userId", id);
					json.put("operType", "A");
					// The default-field toggle sets this flag, which becomes defaultInd "Y" or
					// "N".
					if(default_state){
						json.put("defaultInd", "Y");
					}else{
						json.put("defaultInd", "N");
					}
					String response = HttpUtil.prePostWithSign(
							AddReceiveAddressActivity.this, "/api/platform.proc?",
							"receiveAddrMag", json.toString(), handler, false);
					// An empty body or the literal "error" is treated as a network failure
					// (10001).
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						Message msg;
						// Any errorCode other than "00000000" sends 10002 with the server's
						// errorMsg for display.
						if (!StringUtils.equals("00000000", errCode)) {
							msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {									
							handler.sendEmptyMessage(10021);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Bound to the main looper because it is built during construction on the main thread, so
	 * toasts and finish() run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 10100: // show loading dialog
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101: // hide loading dialog
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 10001: // network error
				Toast.makeText(AddReceiveAddressActivity.this,
						"网络异常,请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;
			case 10002: // server reported failure
				Toast.makeText(AddReceiveAddressActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10015:
				Toast.makeText(AddReceiveAddressActivity.this, "该小区下没有楼号及房号信息", Toast.LENGTH_SHORT).show();
				break;
			case 10021: // address added
				Toast.makeText(AddReceiveAddressActivity.this, "添加收件地址成功", Toast.LENGTH_SHORT).show();
				finish();
				break;			
			}
			super.handleMessage(msg);
		}
	};

	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Reads userId from stored JSON shaped like {"user":{"userId":...}}. On failure it prints the
	 * trace and id keeps its earlier value.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				AddReceiveAddressActivity.this, "userInfo");
		try {
			JSONObject obj = new JSONObject(userinfo);
			JSONObject user = obj.getJSONObject("user");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (200 == requestCode) {
			// The chosen community's name replaces whatever was typed in the address line.
			if (100 == resultCode) {// 小区					
				Gson gson = new Gson();
				community = gson.fromJson(data.getExtras().getString("community"),
						AdvCommunity.class);
				addressText.setText(community.commName);
				handler.sendEmptyMessage(10020);										
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

}
