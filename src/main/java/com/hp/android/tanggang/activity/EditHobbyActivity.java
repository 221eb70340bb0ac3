/*
 * Lets the user choose interests from the list stored under "interestGrp", with those already in
 * their interestInfoList preselected, and submits the chosen ids. initUI builds three parallel
 * arrays (names, ids, selection flags) from the stored JSON. List clicks toggle the flags, and
 * confirm joins the selected ids with commas and calls updateUserHobby on a background thread. On
 * success the server response replaces stored userInfo, and a main-thread handler turns result
 * codes into toasts, closing the page on success.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditHobbyActivity extends BaseActivity {
	private ListView listview;
	private HobbyAdapter adapter;

	// item数据源
	private String[] text_list = { "高尔夫", "游泳", "跑步", "拉丁舞" };
	// item选择状态数据源
	private boolean[] state_list = { true, false, false, false };
	/**
	 * Defaults, replaced in initUI; index i refers to the same item in text_list, state_list and
	 * id_list.
	 */
	private String[] id_list = { "A", "B" };

	private String id;
	/**
	 * JSON text of the user's interestInfoList, searched as a plain string for preselection.
	 */
	private String hobby;
	/**
	 * Comma-joined selected ids, set on the UI thread before the worker starts and read by
	 * updateUserHobby.
	 */
	private String selectItemsId;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edithobby);
		initUI();
	}

	private void initUI() {
		getUserInfo();
		String tmp = InformationUtil.getCommonStorageData(this, "interestGrp");
		try {
			JSONArray items = new JSONArray(tmp);
			text_list = new String[items.length()];
			state_list = new boolean[items.length()];
			id_list = new String[items.length()];
			for (int i = 0; i < items.length(); i++) {
				text_list[i] = items.getJSONObject(i).getString("name");
				id_list[i] = items.getJSONObject(i).getJSONObject("id")
						.getString("id");
				// An item is preselected when hobby contains "interestgrpId":"<its id>". With
				// hobby null, nothing is preselected.
				state_list[i] = hobby != null && hobby.contains("\"interestgrpId\":\""
						+ id_list[i] + "\"");
			}
		} catch (JSONException e1) {
			// A parse failure empties all three arrays, so the list shows no rows and confirm
			// always reports no selection.
			text_list = new String[0];
			state_list = new boolean[0];
			id_list = new String[0];
			e1.printStackTrace();
		}
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean noSelect = true;
				StringBuilder sb = new StringBuilder();
				// For selected ids A and C the builder holds "A,C,", and the substring below drops
				// the trailing comma to give "A,C".
				for (int i = 0; i < state_list.length; i++) {
					if (state_list[i]) {
						sb.append(id_list[i]).append(",");
						noSelect = false;
					}
				}
				if (noSelect) {
					Toast.makeText(EditHobbyActivity.this, "请至少选择一种兴趣",
							Toast.LENGTH_SHORT).show();
				} else {
					selectItemsId = sb.toString();
					selectItemsId = selectItemsId.substring(0, selectItemsId.length() - 1);
					new Thread() {
						@Override
						public void run() {
							updateUserHobby();
						}

					}.start();
				}
			}
		});

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listview = (ListView) findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);
		adapter.setTextDataSource(text_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				listview.requestFocus();
				hiddenIMEKeyboard();
				// Toggles only the clicked row's flag; the adapter is given the same array again
				// and told to redraw.
				for (int index = 0; index < state_list.length; index++) {
					if (position == index) {
						state_list[index] = !state_list[index];
					}
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void hiddenIMEKeyboard() {
		// 隐藏输入法键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	/**
	 * If interestInfoList is missing, the exception comes after id is set, so hobby keeps its
	 * previous value.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				EditHobbyActivity.this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			id = json.getJSONObject("user").getString("userId");
			JSONArray ins = json.getJSONArray("interestInfoList");
			hobby = ins.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the worker thread and re-reads id before building the userId/interestId request.
	 */
	private void updateUserHobby() {
		JSONObject json = new JSONObject();
		getUserInfo();
		try {
			json.put("userId", id);
			json.put("interestId", selectItemsId);
			String response = HttpUtil.prePostWithSign(EditHobbyActivity.this,
					"/api/platform.proc" + "?",
					"updateUserInfo", json.toString(), handler,
					true);

			if (!StringUtils.isEmpty(response)
					&& !StringUtils.equals("error", response)) {
				JSONObject json1 = new JSONObject(response);
				String errCode = json1.getString("errorCode");
				if (StringUtils.equals("00000000", errCode)) {
					Data[] userData = new Data[1];
					// The whole response JSON replaces the stored userInfo.
					userData[0] = new Data("userInfo", json1.toString());
					// 更新个人信息，爱好
					InformationUtil.setCommonStorageData(
							EditHobbyActivity.this, userData);
					handler.sendEmptyMessage(10011);
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 10002;
					msg.obj = json1.getString("errorMsg");
					handler.sendMessage(msg);
				}
			} else {
				handler.sendEmptyMessage(10001);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(EditHobbyActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(EditHobbyActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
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
			// Success toast, then the page closes.
			case 10011:
				Toast.makeText(EditHobbyActivity.this, "爱好修改成功",
						Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
}
