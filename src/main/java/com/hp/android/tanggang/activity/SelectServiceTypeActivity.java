/*
 * Lets the user choose exactly one service type and returns its name and id. onCreate replaces the
 * built-in names with the "name" fields of the cached "serviceType" JSON array, all unselected.
 * Tapping a row makes it the only true flag in state_list, and the adapter shows that. Confirm
 * returns the first selected entry with result code 200; back returns 100 with no data.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.util.InformationUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 选择服务类型
 *
 */
public class SelectServiceTypeActivity extends Activity {
	private ListView listview;
	private HobbyAdapter adapter;

	/**
	 * These defaults, with the first entry preselected, remain only if the cached serviceType
	 * cannot be parsed as a JSON array.
	 */
	private String[] service_list = {"餐饮外卖", "便民采购", "开换锁", "物管维修"};

	private boolean[] state_list = new boolean[] { true, false, false, false };
	private static int SELECTED_ONE = 200;
	private static int SELECTED_NOTHING = 100;

	private String serviceName;
	private String serviceId;
	private JSONArray serviceArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectservice);

		String tmp = InformationUtil.getCommonStorageData(this, "serviceType");

		try {
			serviceArray = new JSONArray(tmp);
			// Both arrays are resized to the server list and every flag starts false, so confirm
			// needs a tap first.
			service_list = new String[serviceArray.length()];
			state_list = new boolean[service_list.length];
			for (int i = 0; i < state_list.length; i++) {
				service_list[i] = serviceArray.getJSONObject(i)
						.getString("name");
				state_list[i] = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		initUI();
	}

	private void initUI() {
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean selected = false;
				for (int i = 0; i < state_list.length; i++) {
					if (state_list[i]) {
						serviceName = service_list[i];

						try {
							// serviceArray is null when the defaults are in use, so serviceId
							// stays null and only the name is returned.
							if (serviceArray != null) {
								// The id is nested: each element's "id" object holds an "id"
								// string.
								serviceId = serviceArray.getJSONObject(i)
										.getJSONObject("id").getString("id");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						selected = true;
						break;
					}
				}

				if (selected) {
					Intent data = new Intent();
					data.putExtra("servicename", serviceName);
					data.putExtra("serviceId", serviceId);
					setResult(SELECTED_ONE, data);
					finish();
				} else {
					Toast.makeText(SelectServiceTypeActivity.this, "请先选择一个服务类别",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(SELECTED_NOTHING, null);
				finish();
			}
		});

		listview = (ListView) findViewById(R.id.listView1);
		adapter = new HobbyAdapter(SelectServiceTypeActivity.this);
		adapter.setTextDataSource(service_list);
		adapter.setStateDataSource(state_list);

		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				listview.requestFocus();
				// Single-select: the tapped row becomes true and every other flag is cleared.
				for (int i = 0; i < state_list.length; i++) {
					if (i == position) {
						state_list[i] = true;
					} else {
						state_list[i] = false;
					}
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}

		});

	}

}
