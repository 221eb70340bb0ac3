/*
 * Collects recipient details for an outgoing express shipment and submits them as an application.
 * onCreate reads the chosen company from the intent extras, loads the saved address list and the
 * current address from common storage with Gson, reads the user info, and then builds the UI. The
 * confirm button checks the inputs and the licence flag, then sendExpressApply posts JSON on a
 * worker thread. Results return to the handler as message codes that show toasts, bump a stored
 * counter and close the screen. The sender-address row opens SelectAddressActivity, and
 * onActivityResult swaps selectedAddr by the index it returns.
 */
package com.hp.android.tanggang.activity;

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
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.OutExpressCompany;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SendExpressSecondActivity extends BaseActivity {

	private TextView sender_address;
	private EditText recivier_name;
	private EditText recivier_phone;
	private EditText recivier_address;

	private OutExpressCompany company;
	private String customerName;
	private String id;
	private String customerId;

	private String name;
	private String phone;
	private String address;

	private boolean agreelicence;
	private boolean type1;

	/**
	 * Request code for the address picker; onActivityResult acts only on results carrying this
	 * code.
	 */
	private static int SELECTADDRESS = 300;

	private AddrInfo selectedAddr;
	/**
	 * Replaced in onCreate by the stored list; the "idx" returned by the picker is an index into
	 * this list.
	 */
	private List<AddrInfo> addrinfos = new ArrayList<AddrInfo>();

	private ImageView type1Img;
	private ImageView type2Img;
	private ImageView licenceImg;

	/**
	 * Built on the activity's thread, so messages sent from the submit thread are handled here,
	 * where toasts and the dialog can be touched.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(SendExpressSecondActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(SendExpressSecondActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10070:
				Toast.makeText(SendExpressSecondActivity.this, "代发快递申请已成功提交", Toast.LENGTH_SHORT).show();
				// 更新已申请信息
				String num = InformationUtil.getCommonStorageData(SendExpressSecondActivity.this, "s_e_num");
				// A missing stored value starts the count at 0, so the first success stores "1"; a
				// stored "4" becomes "5".
				int i = 0;
				if (!StringUtils.isEmpty(num)) {
					i = Integer.parseInt(num);
				}
				i++;
				Data[] data = { new Data("s_e_num", String.valueOf(i)) };
				InformationUtil.setCommonStorageData(SendExpressSecondActivity.this, data);
				finish();
				break;
			case 10100:
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sendexpress_second);

		// The company must be in the extras, because the title and the request's company fields
		// read it.
		company = (OutExpressCompany) getIntent().getExtras().getSerializable("company");

		Gson gson = new Gson();
		// The anonymous TypeToken subclass keeps the generic type List<AddrInfo>, so Gson builds
		// AddrInfo elements.
		Type listType = new TypeToken<List<AddrInfo>>() {
		}.getType();
		String tmp = InformationUtil.getCommonStorageData(this, "addrinfos");
		addrinfos = gson.fromJson(tmp, listType);
		tmp = InformationUtil.getCommonStorageData(this, "addrinfo");
		selectedAddr = gson.fromJson(tmp, AddrInfo.class);

		// Must run before initUI, which shows customerName and id.
		getUserInfo();
		initUI();
	}

	private void initUI() {
		// Defaults are receive type A and licence agreed, so a user who touches neither can
		// submit.
		type1 = true;
		agreelicence = true;

		TextView title = (TextView) findViewById(R.id.title);
		TextView sender_name = (TextView) findViewById(R.id.sender_name);
		TextView sender_phone = (TextView) findViewById(R.id.sender_phone);
		sender_address = (TextView) findViewById(R.id.sender_address);

		TextView licenceText = (TextView) findViewById(R.id.express_licence);

		title.setText(company.expName);
		sender_name.setText(customerName);
		// id holds the stored userId and is shown in the sender phone field.
		sender_phone.setText(id);
		setSenderAddress();

		recivier_name = (EditText) findViewById(R.id.recivier_name);
		recivier_phone = (EditText) findViewById(R.id.recivier_phone);
		recivier_address = (EditText) findViewById(R.id.recivier_address);

		type1Img = (ImageView) findViewById(R.id.select_type1);
		type2Img = (ImageView) findViewById(R.id.select_type2);
		licenceImg = (ImageView) findViewById(R.id.agree_state);

		// 收件方式A
		RelativeLayout type1Field = (RelativeLayout) findViewById(R.id.field7);
		// 收件方式B
		RelativeLayout type2Field = (RelativeLayout) findViewById(R.id.field8);
		// 选择寄件人
		RelativeLayout addressField = (RelativeLayout) findViewById(R.id.field3);
		// 确认提交
		RelativeLayout confirmField = (RelativeLayout) findViewById(R.id.confirm_btn);

		// 收件方式A
		type1Field.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// type1 is read when the request is built: true sends receiveType "A", false sends
				// "B".
				type1 = true;
				type1Img.setImageResource(R.drawable.check_icon);
				type2Img.setImageResource(R.drawable.uncheck_icon);
			}
		});

		// 收件方式B
		type2Field.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				type1 = false;
				type2Img.setImageResource(R.drawable.check_icon);
				type1Img.setImageResource(R.drawable.uncheck_icon);
			}
		});

		// 同意协议
		licenceImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the flag; confirm refuses to submit while it is false.
				agreelicence = !agreelicence;
				if (agreelicence) {
					licenceImg.setImageResource(R.drawable.check_icon);
				} else {
					licenceImg.setImageResource(R.drawable.uncheck_icon);
				}
			}
		});

		// 选择寄件人
		addressField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SendExpressSecondActivity.this, SelectAddressActivity.class);
				startActivityForResult(i, SELECTADDRESS);
			}
		});

		// 确认提交
		confirmField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				// Copied into fields on the UI thread because the worker thread in
				// sendExpressApply reads name, phone and address.
				name = recivier_name.getEditableText().toString();
				phone = recivier_phone.getEditableText().toString();
				address = recivier_address.getEditableText().toString();
				// Empty fields are reported before the licence check, so only one toast shows per
				// tap.
				if (StringUtils.isEmpty(name) || StringUtils.isEmpty(phone) || StringUtils.isEmpty(address)) {
					Toast.makeText(SendExpressSecondActivity.this, "请输入完整的信息", Toast.LENGTH_SHORT).show();
				} else if (!agreelicence) {
					Toast.makeText(SendExpressSecondActivity.this, "您必须同意国内快递服务协议才可以继续", Toast.LENGTH_SHORT).show();
				} else {
					sendExpressApply();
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

		licenceText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(SendExpressSecondActivity.this, UserAgreementActivity.class);
				i.putExtra("type", 2);
				startActivity(i);
			}
		});

	}

	private void sendExpressApply() {
		// The network call runs off the main thread, and all user feedback goes back through
		// handler messages.
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				// Reloads customerId, customerName and id from storage right before the body is
				// built.
				getUserInfo();
				try {
					json.put("customerId", customerId);
					json.put("workTime", "立即");
					json.put("commCode", selectedAddr.commCode);
					json.put("companyNo", company.expressCode);
					json.put("companyName", company.expName);
					// Sends the text made by setSenderAddress, so a new pick in the address picker
					// changes what is submitted.
					json.put("SAddressLine", sender_address.getText());
					json.put("SName", customerName);
					json.put("SSmsNo", id);
					json.put("RName", name);
					json.put("RSmsNo", phone);
					json.put("RAddressLine", address);
					if (type1) {
						json.put("receiveType", "A");
					} else {
						json.put("receiveType", "B");
					}

					String response = HttpUtil.prePostWithSign(SendExpressSecondActivity.this, "/api/platform.proc?",
							"outExp", json.toString(), handler, true);
					// An empty response or the literal "error" is treated the same as a network
					// failure (10001).
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Only this errorCode counts as success (10070); any other code shows the
						// server's errorMsg through 10002.
						if (StringUtils.equals("00000000", errCode)) {
							handler.sendEmptyMessage(10070);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}
					}

				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Joins the address parts, adding a suffix to each part that is not empty: 省 for the province,
	 * 市 for the city, 区 for the district. The province is left out when the city is 上海. For
	 * example, state 江苏, city 南京, district 鼓楼 gives "江苏省南京市鼓楼区", followed by the line, commName, a
	 * space and getAddressString().
	 */
	private void setSenderAddress() {
		String state = "";
		String city = "";
		String district = "";
		String line = "";
		if (!StringUtils.isEmpty(selectedAddr.address.stateName)
				&& !StringUtils.equals("上海", selectedAddr.address.cityName)) {
			state = selectedAddr.address.stateName + "省";
		}
		if (!StringUtils.isEmpty(selectedAddr.address.cityName)) {
			city = selectedAddr.address.cityName + "市";
		}
		if (!StringUtils.isEmpty(selectedAddr.address.district)) {
			district = selectedAddr.address.district + "区";
		}
		if (!StringUtils.isEmpty(selectedAddr.address.addressLine)) {
			line = selectedAddr.address.addressLine;
		}
		sender_address.setText(state + city + district + line + selectedAddr.commName + " "
				+ selectedAddr.getAddressString());
	}

	/**
	 * Reads the stored userInfo JSON: user.userId goes to id, and customer.customerName and
	 * customer.customerId go to their fields. On a JSONException it prints the trace, and the
	 * fields it had not yet reached keep their earlier values.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			JSONObject customer = json.getJSONObject("customer");
			id = user.getString("userId");
			customerName = customer.getString("customerName");
			customerId = customer.getString("customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode 100 means the picker returned a list index under "idx"; any other result
		// leaves the selection unchanged.
		if (SELECTADDRESS == requestCode) {
			int SELECTED_ONE = 100;
			if (SELECTED_ONE == resultCode) {
				int idx = data.getExtras().getInt("idx");
				selectedAddr = addrinfos.get(idx);
				setSenderAddress();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 隐藏软键盘
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
