/*
 * Lets a user add a community address (community, tower number, house number and optional unit
 * number) and save it to the server. onCreate loads the saved address list from common storage as
 * JSON. Tapping the community field opens AddrSelectCommunityActivity, and onActivityResult keeps
 * the community that comes back. The confirm handler checks the fields, refuses an address already
 * in the stored list, and then addAddr posts the data on a background thread. Results reach the UI
 * thread as Handler messages, and message 10021 ends the activity.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.AdvCommunity;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends BaseActivity {
	private ImageView defaultImg;
	private TextView communityText;
	private EditText unit1Edit, unit2Edit, unitNoEdit;
	/**
	 * The confirm click fills cell, unit1, unit2 and unitNo before addAddr starts its thread, and
	 * that thread reads them. getUserInfo fills id inside the worker thread.
	 */
	private String cell, unit1, unit2, id, unitNo;
	/**
	 * Only onActivityResult sets this. The duplicate check and addAddr both read its commCode.
	 */
	private AdvCommunity community;
	private ArrayList<AddrInfo> addrinfos = new ArrayList<AddrInfo>();
	/**
	 * The default-field click toggles this flag, and the request sends it as defaultInd "Y" or
	 * "N".
	 */
	private boolean default_state = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addaddress);
		String tmp = InformationUtil.getCommonStorageData(AddAddressActivity.this, "addrinfos");
		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds AddrInfo
		// objects instead of untyped maps.
		Type listType = new TypeToken<ArrayList<AddrInfo>>(){}.getType();  
		addrinfos = gson.fromJson(tmp, listType);		
		
		initUI();
	}

	private void initUI() {
		default_state = false;
		this.defaultImg = (ImageView) this.findViewById(R.id.default_state);
		RelativeLayout default_field = (RelativeLayout) this
				.findViewById(R.id.default_field);
		this.communityText = (TextView) this.findViewById(R.id.cell_name);
		this.unit1Edit = (EditText) this.findViewById(R.id.input_room1);
		this.unit2Edit = (EditText) this.findViewById(R.id.input_room2);
		this.unitNoEdit = (EditText) this.findViewById(R.id.inputUnitNo);
		
		RelativeLayout communityField = (RelativeLayout)this.findViewById(R.id.field3);
		communityField.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AddAddressActivity.this,AddrSelectCommunityActivity.class);
				// Request code 200 must match the check in onActivityResult, or the picked
				// community is ignored.
				AddAddressActivity.this.startActivityForResult(i, 200);
			}
		});

		ImageView confirm = (ImageView) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				cell = communityText.getText().toString();
				unit1 = unit1Edit.getEditableText().toString().trim();
				unit2 = unit2Edit.getEditableText().toString().trim();
				unitNo = unitNoEdit.getEditableText().toString().trim();
				// unitNo is trimmed but not required. Only the community text, tower and house
				// must be non-empty.
				if (StringUtils.isEmpty(cell) || StringUtils.isEmpty(unit1)
						|| StringUtils.isEmpty(unit2)) {
					Toast.makeText(AddAddressActivity.this, "请输入完整的信息",
							Toast.LENGTH_SHORT).show();
				} else {
					boolean alreadyAdded = false;
					// An entry counts as a duplicate only when commCode, towerNo and houseNo are
					// all equal. For example, a stored (C1, "3", "101") blocks tower "3", house
					// "101" in C1, but house "102" is still added. StringUtils.equals treats two
					// nulls as equal.
					for(int i=0;i<addrinfos.size();i++){
						AddrInfo addr = addrinfos.get(i);
						if(StringUtils.equals(addr.commCode, community.commCode)){
							if(StringUtils.equals(unit1, addr.towerNo)){
								if(StringUtils.equals(unit2, addr.houseNo)){
									alreadyAdded = true;
									break;
								}
							}
						}
					}
					if(alreadyAdded){
						Toast.makeText(AddAddressActivity.this, "您已经添加过该地址,请勿重复添加",
								Toast.LENGTH_SHORT).show();
					}else{
						addAddr();
					}
					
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
				// The icon is chosen from the old state and the flag is flipped afterwards, so the
				// icon and the flag stay in step.
				if (default_state) {
					defaultImg.setImageResource(R.drawable.uncheck_icon);
				} else {
					defaultImg.setImageResource(R.drawable.check_icon);
				}
				default_state = !default_state;
			}
		});

	}

	private void addAddr() {
		// The HTTP call runs off the UI thread. Its outcome is passed back only through handler
		// messages, never by touching views from this thread.
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// If the stored user info cannot be parsed, id keeps whatever value it held
				// before.
				getUserInfo();
				try {
					json.put("towerNo", unit1);
					json.put("houseNo", unit2);
					json.put("unitNo", unitNo);
					json.put("commCode", community.commCode);
					if(default_state){
						json.put("defaultInd", "Y");
					}else{
						json.put("defaultInd", "N");
					}
					json.put("userId", id);
					json.put("operType", "A");
					String response = HttpUtil.prePostWithSign(
							AddAddressActivity.this, "/api/platform.proc?",
							"saveAddrInfos", json.toString(), handler, false);
					// An empty body or the literal "error" is reported the same way as a network
					// failure (10001).
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						Message msg;
						// "00000000" means success. Any other code sends 10002 with the server's
						// errorMsg in obj for the toast.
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
	 * This field is created during construction on the main thread, so the no-argument Handler
	 * binds to the main looper and its toasts and finish() run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 10100: // show loading dialog
				// pd comes from BaseActivity. The isShowing checks make repeated show or hide
				// messages harmless.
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
				Toast.makeText(AddAddressActivity.this,
						"网络异常,请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;
			case 10002: // server reported failure
				Toast.makeText(AddAddressActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10015:
				Toast.makeText(AddAddressActivity.this, "该小区下没有楼号及房号信息", Toast.LENGTH_SHORT).show();
				break;
			case 10021: // address added
				Toast.makeText(AddAddressActivity.this, "添加收件地址成功", Toast.LENGTH_SHORT).show();
				// finish() after success returns the user to the previous screen.
				finish();
				break;			
			}
			super.handleMessage(msg);
		}
	};

	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// getSystemService can return null, so the keyboard is hidden only when a manager exists.
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Expects stored JSON shaped like {"user":{"userId":...}}. A parse failure only prints the
	 * stack trace and leaves id unchanged.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				AddAddressActivity.this, "userInfo");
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
			// Only result code 100 for request 200 is accepted. The "community" extra holds the
			// AdvCommunity serialized as JSON.
			if (100 == resultCode) {// 小区					
				// Tower and house belonged to the previous community, so they are cleared when a
				// new one is picked.
				unit1Edit.setText("");
				unit2Edit.setText("");
				Gson gson = new Gson();
				community = gson.fromJson(data.getExtras().getString("community"),
						AdvCommunity.class);
				communityText.setText(community.commName);
				handler.sendEmptyMessage(10020);										
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

}
