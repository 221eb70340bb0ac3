/*
 * Shows the saved addresses as a single-choice list and returns the chosen one to the caller.
 * onCreate reads the JSON list stored under "addrinfos" into addrinfos, and initUI builds one
 * label and one false flag for each entry. A row tap makes state_list true at that position only.
 * The confirm button then takes the first true flag and returns that address's fields in an intent
 * with result code 100.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SelectAddressActivity extends BaseActivity {

	private ListView listview;
	private HobbyAdapter adapter;
	private boolean[] state_list;
	private ArrayList<AddrInfo> addrinfos = new ArrayList<AddrInfo>();

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_selectaddress);
		String infos = InformationUtil.getCommonStorageData(this, "addrinfos");
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<AddrInfo>>() {
		}.getType();
		// Gson returns null for a null or empty string, so the fallback below gives an empty list
		// and the screen shows no rows instead of failing in initUI.
		addrinfos = gson.fromJson(infos, listType);
		if (addrinfos == null) {
			addrinfos = new ArrayList<AddrInfo>();
		}
		initUI();
	}

	private void initUI() {
		String[] text_list = new String[addrinfos.size()];
		state_list = new boolean[addrinfos.size()];
		for (int i = 0; i < text_list.length; i++) {
			AddrInfo info = addrinfos.get(i);
			// For commName "A", towerNo 3 and houseNo 502 the label is "A3号502室". text_list and
			// state_list stay index-aligned with addrinfos.
			text_list[i] = info.commName + info.towerNo + "号" + info.houseNo + "室";
			state_list[i] = false;
		}
		ImageView confirm = (ImageView) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				// -1 stays only when no row has been tapped yet, which shows the toast instead of
				// returning a result.
				int idx = -1;
				for (int i = 0; i < state_list.length; i++) {
					if (state_list[i]) {
						idx = i;
						break;
					}
				}
				if (idx == -1) {
					Toast.makeText(SelectAddressActivity.this, "请先选择一个地址", Toast.LENGTH_SHORT).show();
				} else {
					Intent data = new Intent();
					AddrInfo info = addrinfos.get(idx);
					data.putExtra("addressLine", info.commName + info.getAddressString());
					data.putExtra("commCode", info.commCode);
					// idx is the position in addrinfos, which keeps the order of the stored list.
					data.putExtra("idx", idx);
					data.putExtra("latitude", info.address.latitude);
					data.putExtra("longitude", info.address.longitude);
					data.putExtra("name", info.commName);
					setResult(100, data);
					finish();
				}
			}
		});

		ImageView backArrow = (ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Back finishes without setResult, so this path hands no data to the caller.
				finish();
			}
		});

		listview = (ListView) this.findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);
		adapter.setTextDataSource(text_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
				listview.requestFocus();
				hiddenIMEKeyboard();
				for (int i = 0; i < state_list.length; i++) {
					// Clearing every other flag keeps at most one true entry, which the confirm
					// loop relies on when it stops at the first true flag.
					state_list[i] = (i == idx) ? true : false;
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});

	}

	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

}
