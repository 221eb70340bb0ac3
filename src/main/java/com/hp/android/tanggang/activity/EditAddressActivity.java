/*
 * Lets the user edit one saved delivery address, received as JSON in the "addrinfo" intent extra,
 * and checks it against the address list kept in local storage. Confirm either updates the record
 * in place (operType "U") or adds a new record ("A") and then deletes the old one ("D"). Each
 * request runs on its own thread against the same "saveAddrInfos" action and reports back through
 * message codes to the handler, which shows toasts, finishes the screen or starts the delete.
 * Input snapshots, default_state and currentCommCode are written on the UI thread and read by
 * those worker threads.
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

/**
 * 编辑地址界面
 */
public class EditAddressActivity extends BaseActivity {

	/**
	 * Mirrors the check icon and is sent as "Y" or "N" in add and update requests; it changes only
	 * through initUI and the default_field click.
	 */
	private boolean default_state;
	private RelativeLayout default_field;
	private ImageView defaultImg, confirm, back_btn;
	private EditText unitNoEdit, unit1Edit, unit2Edit;
	private RelativeLayout communityField;
	/**
	 * cell, unit1, unit2 and unitNo are copied from the inputs on confirm so worker threads read
	 * fixed values; id is filled by getUserInfo on each worker thread.
	 */
	private String cell, unit1, unit2, id, unitNo;
	private TextView communityText;
	private AddrInfo addrinfo;
	/**
	 * Starts equal to addrinfo.commCode, so confirm treats the community as unchanged until
	 * another one is picked.
	 */
	private String currentCommCode;// 用来存放改变小区之后的小区编码
	/**
	 * Replaced in onCreate by the list stored under "addrinfos"; used only for the duplicate check
	 * on confirm.
	 */
	private ArrayList<AddrInfo> addrinfos = new ArrayList<AddrInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editaddress);
		Gson gson = new Gson();
		// The caller must put an "addrinfo" extra; its commCode, houseCode and other fields stay
		// as the original record for the whole screen.
		addrinfo = gson.fromJson(getIntent().getExtras().getString("addrinfo"),
				AddrInfo.class);
		Type listType = new TypeToken<ArrayList<AddrInfo>>() {
		}.getType();
		String tmp = InformationUtil.getCommonStorageData(
				EditAddressActivity.this, "addrinfos");
		addrinfos = (ArrayList<AddrInfo>) gson.fromJson(tmp, listType);
		currentCommCode = addrinfo.commCode;
		initUI();
	}

	private void initUI() {
		default_state = false;
		defaultImg = (ImageView) findViewById(R.id.default_state);
		default_field = (RelativeLayout) findViewById(R.id.default_field);
		communityText = (TextView) findViewById(R.id.cell_name);
		unit1Edit = (EditText) findViewById(R.id.input_room1);
		unit2Edit = (EditText) findViewById(R.id.input_room2);
		unitNoEdit = (EditText) findViewById(R.id.inputUnitNo);
		communityField = (RelativeLayout) findViewById(R.id.field3);
		communityText.setText(addrinfo.commName);
		// Only an exact "Y" counts as default; any other value, null included, shows the unchecked
		// icon.
		if (StringUtils.equals("Y", addrinfo.defaultInd)) {
			default_state = true;
			defaultImg.setImageResource(R.drawable.check_icon);
		} else {
			default_state = false;
			defaultImg.setImageResource(R.drawable.uncheck_icon);
		}
		unit1Edit.setText(addrinfo.towerNo);
		unit2Edit.setText(addrinfo.houseNo);
		if (!TextUtils.isEmpty(addrinfo.unitNo)) {
			unitNoEdit.setText(addrinfo.unitNo);
		}
		communityField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(EditAddressActivity.this,
						AddrSelectCommunityActivity.class);
				// Request code 200 is matched in onActivityResult, together with result code 100.
				startActivityForResult(i, 200);

			}
		});
		confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				cell = communityText.getText().toString();
				unit1 = unit1Edit.getEditableText().toString().trim();
				unit2 = unit2Edit.getEditableText().toString().trim();
				unitNo = unitNoEdit.getEditableText().toString().trim();
				// Community name, tower and house are required; the unit number may be empty.
				if (StringUtils.isEmpty(cell) || StringUtils.isEmpty(unit1)
						|| StringUtils.isEmpty(unit2)) {
					Toast.makeText(EditAddressActivity.this, "请输入完整的信息",
							Toast.LENGTH_SHORT).show();
				} else {
					// Example: changing only the unit number or the default flag keeps community
					// "C1", tower "3" and house "101" equal, so the record is updated under its
					// houseCode; changing tower "3" to "5" takes the add-then-delete path.
					if (StringUtils.equals(addrinfo.commCode, currentCommCode)
							&& StringUtils.equals(unit1, addrinfo.towerNo)
							&& StringUtils.equals(unit2, addrinfo.houseNo)) {
						updateAddr();
					} else {
						// A changed community, tower or house cannot be updated in place. A new
						// record is added and then the old one is deleted, but only if no saved
						// address already has the same community, tower and house.
						boolean newAddr = true;
						// Since at least one of the three values differs from the original here,
						// an entry identical to the edited address cannot match; only another
						// saved address can block the change.
						for (int i = 0; i < addrinfos.size(); i++) {
							AddrInfo addr = addrinfos.get(i);
							if (StringUtils.equals(addr.commCode,
									currentCommCode)
									&& StringUtils.equals(unit1, addr.towerNo)
									&& StringUtils.equals(unit2, addr.houseNo)) {
								newAddr = false;
								break;
							}
						}
						if(newAddr){
							addAddr();
						}else{
							Toast.makeText(EditAddressActivity.this, "您的地址簿里已经有该地址,不能修改", Toast.LENGTH_SHORT).show();
						}
						
					}
				}
			}
		});
		back_btn = (ImageView) findViewById(R.id.back_arrow);
		back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Only flips the flag and icon; nothing is sent until confirm.
		default_field.setOnClickListener(new OnClickListener() {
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
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tower, house and unit inputs are cleared because they belonged to the previous
		// community; picking the same community again leaves currentCommCode equal to the original
		// code.
		if (200 == requestCode && 100 == resultCode) {
			unit1Edit.setText("");
			unit2Edit.setText("");
			unitNoEdit.setText("");
			Gson gson = new Gson();
			AdvCommunity community = gson.fromJson(data.getExtras().getString(
					"community"), AdvCommunity.class);
			currentCommCode = community.commCode;
			communityText.setText(community.commName);
			handler.sendEmptyMessage(10020);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The worker threads below send their toasts, finish() and the follow-up delete through this
	 * handler rather than touching views directly.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// 显示进度框
			case 10100:
				// The null and isShowing checks turn a repeated show or hide message into a no-op.
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			// 隐藏进度框
			case 10101:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			// 网络异常
			case 10001:
				Toast.makeText(EditAddressActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			// 编辑成功
			case 10021:
				Toast.makeText(EditAddressActivity.this, "编辑收件地址成功",
						Toast.LENGTH_SHORT).show();
				// Ends both the update path and the add-then-delete path; on the second path it is
				// sent only by delCurrentAddr, so a failed delete keeps the screen open with the
				// new record already added.
				finish();
				break;
			// 服务端返回的错误信息
			case 10002:
				// msg.obj carries the server's errorMsg text.
				Toast.makeText(EditAddressActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// 新地址添加后删除旧地址
			case 10023:
				// This runs only after the add has succeeded. If the add fails, nothing is
				// deleted and the original address stays.
				delCurrentAddr();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Deletes by the original houseCode and commCode from addrinfo, not by currentCommCode, so the
	 * newly added record is not the one removed.
	 */
	private void delCurrentAddr() {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// Fills id on this thread before it goes into the request; if the stored user info
				// cannot be parsed, id keeps its previous value.
				getUserInfo();
				try {
					json.put("houseCode", addrinfo.houseCode);
					json.put("commCode", addrinfo.commCode);
					json.put("userId", id);
					json.put("operType", "D");
					String response = HttpUtil
							.prePostWithSign(EditAddressActivity.this,
									"/api/platform.proc?", "saveAddrInfos",
									json.toString(), handler, true);
					// An empty reply or the literal "error" is reported as a network failure; a
					// parsed reply succeeds only when errorCode equals the expected code,
					// otherwise the server's errorMsg is shown.
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10021);
						}
					}
				} catch (JSONException e) {
					// Covers failures in building the request and in parsing the reply, including
					// a reply without errorCode or errorMsg.
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}

	// 添加修改后的地址
	private void addAddr() {
		// The new record is sent without a houseCode and under currentCommCode. On success,
		// message 10023 deletes the old record.
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("towerNo", unit1);
					json.put("houseNo", unit2);
					json.put("unitNo", unitNo);
					// Uses currentCommCode, so the new record belongs to the community picked on
					// this screen.
					json.put("commCode", currentCommCode);
					if (default_state) {
						json.put("defaultInd", "Y");
					} else {
						json.put("defaultInd", "N");
					}
					json.put("userId", id);
					json.put("operType", "A");
					String response = HttpUtil
							.prePostWithSign(EditAddressActivity.this,
									"/api/platform.proc?", "saveAddrInfos",
									json.toString(), handler, true);
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// Success here does not finish the screen; the handler starts the
							// delete of the old record instead.
							handler.sendEmptyMessage(10023);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}

	/**
	 * Keeps the original houseCode and commCode so the server updates the same record; it is only
	 * reached when tower and house are unchanged, so in effect only the unit number and default
	 * flag change.
	 */
	private void updateAddr() {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("houseCode", addrinfo.houseCode);
					json.put("towerNo", unit1);
					json.put("houseNo", unit2);
					json.put("unitNo", unitNo);
					json.put("commCode", addrinfo.commCode);
					if (default_state) {
						json.put("defaultInd", "Y");
					} else {
						json.put("defaultInd", "N");
					}
					json.put("userId", id);
					json.put("operType", "U");
					String response = HttpUtil
							.prePostWithSign(EditAddressActivity.this,
									"/api/platform.proc?", "saveAddrInfos",
									json.toString(), handler, true);
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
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
			};
		}.start();
	}

	// 隐藏系统输入键盘
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The decor view's token hides the keyboard whichever input has focus.
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	private void getUserInfo() {
		// Reads the stored "userInfo" JSON and takes user.userId; a parse failure only prints the
		// stack trace.
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject j = new JSONObject(userinfo);
			id = j.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
