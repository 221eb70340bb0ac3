/*
 * Lists city names read from local storage and returns the one the user picks. onCreate parses the
 * stored "cityName" JSON array into the parallel city_list and state_list arrays, and initUI wires
 * a single-choice list to them. The confirm button copies the first flagged name into cityName and
 * returns it with SELECTED_ONE (200). Back returns SELECTED_NOTHING (100) with no intent.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.util.InformationUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectCityActivity extends Activity {

	private ListView listview;
	private HobbyAdapter adapter;
	private String[] city_list;
	private boolean[] state_list;
	/**
	 * The caller tells the two outcomes apart by these codes: 200 arrives with a "cityname" extra,
	 * 100 with no data.
	 */
	private static int SELECTED_ONE = 200;
	private static int SELECTED_NOTHING = 100;
	/**
	 * Set only by the confirm handler, just before it is sent back.
	 */
	private String cityName;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_selectcity);

		String tmp = InformationUtil.getCommonStorageData(this, "cityName");
		try {
			// A missing entry parses as "[]", which gives zero rows. Malformed JSON, or an element
			// without "name", falls into the catch, which also leaves empty arrays so initUI and
			// the click loops never see null.
			JSONArray cityArray = new JSONArray(tmp == null ? "[]" : tmp);
			city_list = new String[cityArray.length()];
			state_list = new boolean[city_list.length];
			for (int i = 0; i < state_list.length; i++) {
				city_list[i] = cityArray.getJSONObject(i).getString("name");
				state_list[i] = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			city_list = new String[0];
			state_list = new boolean[0];
		}

		initUI();
	}

	private void initUI() {

		ImageView confirm = (ImageView) this.findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				boolean selected = false;
				// 如果某个位置为true，则cityName为对应的值
				for (int i = 0; i < state_list.length; i++) {
					if (state_list[i]) {
						cityName = city_list[i];
						selected = true;
						break;
					}
				}
				// 没有被选中，则弹出提示
				if (selected) {
					Intent data = new Intent();
					data.putExtra("cityname", cityName);
					setResult(SELECTED_ONE, data);
					finish();
				} else {
					Toast.makeText(SelectCityActivity.this, "请先选择一个城市", Toast.LENGTH_SHORT).show();
				}
			}
		});

		ImageView backArrow = (ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setResult(SELECTED_NOTHING, null);
				finish();
			}
		});

		listview = (ListView) this.findViewById(R.id.listView1);

		adapter = new HobbyAdapter(this);
		adapter.setTextDataSource(city_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
				listview.requestFocus();
				hiddenIMEKeyboard();
				for (int i = 0; i < state_list.length; i++) {
					// Only the tapped position stays true, so the confirm loop's first match is
					// the single selection.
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
