/*
 * Collects a shop application and sends it to the server. The form holds a shop name, a mobile
 * number, an optional landline, an address and a contact person, plus a city and a service type
 * chosen in separate picker screens. Tapping confirm checks the required fields on the UI thread,
 * then newStore posts the data as JSON from a worker thread. Results come back to the UI thread as
 * handler messages keyed by integer codes. The pickers return through onActivityResult, which
 * fills city_name, service_type and service_id for the submit path to read.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewStoreActivity extends BaseActivity {
	private EditText storeEdit, phoneEdit,telEdit, addressEdit,etContactor;

	/**
	 * Request codes for the two picker screens; onActivityResult compares against them to decide
	 * which field a returned result belongs to.
	 */
	private static int SELECT_CITY = 300;
	private static int SELECT_SERVICE = 400;
	private TextView city, service;
	/**
	 * Copied out of the views on each confirm tap, so the worker thread in newStore sends the
	 * values as they were at that tap; city_name and service_type are also set by
	 * onActivityResult.
	 */
	private String storename, phone, tel, address, city_name, service_type;
	/**
	 * id comes from stored user info through getUserInfo. service_id comes only from the service
	 * picker and is sent as serviceType, while service_type is just the name shown on screen.
	 */
	private String id,service_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newstore);
		initUI();
	}

	private void initUI() {
		RelativeLayout cityField = (RelativeLayout) findViewById(R.id.field2);
		RelativeLayout serviceField = (RelativeLayout) findViewById(R.id.field3);
		storeEdit = (EditText) findViewById(R.id.edit_store_name);
		phoneEdit = (EditText) findViewById(R.id.edit_phone);
		telEdit = (EditText) findViewById(R.id.edit_tel);
		addressEdit = (EditText) findViewById(R.id.edit_address);
		etContactor =(EditText)findViewById(R.id.etContactor);
		city = (TextView) findViewById(R.id.city_name);
		service = (TextView) findViewById(R.id.service_type);
		
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				storename = storeEdit.getEditableText().toString();
				phone = phoneEdit.getEditableText().toString();
				tel = telEdit.getEditableText().toString();
				address = addressEdit.getEditableText().toString();
				city_name = city.getText().toString();
				service_type = service.getText().toString();
				String contactor=etContactor.getText().toString();

				// tel is left out of this check because phoneNo is optional in newStore. Any other
				// empty field, including a city or service never picked, shows a toast instead of
				// submitting.
				if (!TextUtils.isEmpty(storename)
						&& !TextUtils.isEmpty(phone)
						&& !TextUtils.isEmpty(address)
						&& !TextUtils.isEmpty(city_name)
						&& !TextUtils.isEmpty(service_type)
						&& !TextUtils.isEmpty(contactor)) {
					newStore();
				}else {
					Toast.makeText(NewStoreActivity.this, "请输入完整的信息",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				finish();
			}
		});
		
		cityField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				Intent intent = new Intent(NewStoreActivity.this,
						SelectCityActivity.class);
				startActivityForResult(intent, SELECT_CITY);
			}
		});
		
		serviceField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				Intent intent = new Intent(NewStoreActivity.this,
						SelectServiceTypeActivity.class);
				startActivityForResult(intent, SELECT_SERVICE);
			}
		});
	}

	/**
	 * Runs on a new thread because the HTTP call blocks. The UI learns the outcome only through
	 * handler messages: 10002 carries the server's errorMsg when errorCode is not "00000000",
	 * 10024 is sent for that exact code, and 10001 covers an empty or "error" response and any
	 * JSON failure.
	 */
	private void newStore() {

		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// Reloaded on every submit so id holds the stored userId; if parsing fails, id
				// keeps its earlier value, which is null the first time.
				getUserInfo();
				try {
					json.put("merchantName", storename);
					json.put("userId", id);
					json.put("serviceType", service_id);
					json.put("cityName", city_name);
					json.put("addressLine", address);
					json.put("mobileNo", phone);
					json.put("servicePerson", etContactor.getText().toString());
					if(!StringUtils.isEmpty(tel)){ //联系电话 非必填字段，
						json.put("phoneNo", tel);
					}
					String response = HttpUtil.prePostWithSign(
							NewStoreActivity.this, "/api/platform.proc?",
							"applyShop", json.toString(), handler, true);
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) { 
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10024);
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}

			} 
 
		}.start();
	}

	/**
	 * Parses the "userInfo" string from common storage and takes user.userId from it; a missing or
	 * malformed entry is only logged.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject info = json.getJSONObject("user");
			id = info.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A selection counts only when a picker returns result code 200; any other result leaves
		// the field and its label unchanged.
		int SELECTED_ONE = 200;
		if (SELECT_CITY == requestCode) {
			if (SELECTED_ONE == resultCode) {
				city_name=data.getExtras().getString("cityname");
				city.setText(city_name);
			}
		} else if (SELECT_SERVICE == requestCode) {
			if (SELECTED_ONE == resultCode) {
				service_type=data.getExtras().getString("servicename");
				service_id=data.getExtras().getString("serviceId");
				service.setText(service_type);
			}
		} else {
			// Requests other than the two pickers are passed on to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Created while the activity is constructed, so it handles messages on the UI thread and can
	 * show toasts and call finish. 10100 and 10101 show or dismiss pd only when that changes its
	 * state. 10024 shows the success toast and closes the form.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(NewStoreActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(NewStoreActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10100:
				if (pd != null && !pd.isShowing())
					pd.show();
				break;
			case 10101:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				break;
			case 10024:
				Toast.makeText(NewStoreActivity.this, "开店申请已经提交,请等待审核",
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Uses the decor view's window token, so the keyboard hides whichever field has focus; called
	 * before every submit or screen change.
	 */
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}
}
