/*
 * Lets the user find a community, either near the device's network location or by city and name
 * keyword, then pick one and open RegistrationActivity with it as JSON. onCreate loads the city
 * names and asks for location updates; the first fix runs queryNearCell unless a manual search has
 * already started. Both query methods post to the server on a worker thread and fill communities
 * and state_list through transferQueryResultToList. They report back only through handler
 * messages, which redraw the list or show toasts on the main thread. Choosing another city clears
 * the list, and row taps track one selection.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.adapter.CommunityAdapter;
import com.hp.android.tanggang.common.AdvCommunity;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCommunityActivity extends BaseActivity {

	private TextView city;
	private EditText cellEdit;
	private ListView listView;
	/**
	 * Index into city_list of the name shown in city; it starts at 0 to match the first name set
	 * in initUI.
	 */
	private int citySelectIdx;
	/**
	 * Position in communities of the tapped row; it is reset to -1 each time a new list is shown.
	 */
	private int communitySelectIdx;
	private CommunityAdapter adapter;
	private List<AdvCommunity> communities = new ArrayList<AdvCommunity>();
	private String[] city_list;
	private LocationManager locationManager;
	private Location location;
	/**
	 * The city index from before the dialog opened, restored when the dialog is cancelled.
	 */
	private int lastCityIdx;
	private boolean[] state_list;
	/**
	 * Set once the search button is pressed, which stops a later location fix from replacing the
	 * manual results with nearby ones.
	 */
	private boolean listQueryed = false;
	/**
	 * Guards the register button, so communities.get is reached only after a row tap on the
	 * current list.
	 */
	private boolean listSelected = false;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_selectcommunity);
		SdyApplication.getInstance().addLoginActivity(this);
		String tmp = InformationUtil.getCommonStorageData(this, "cityName");
		try {
			// A null or malformed stored value lands in the catch and leaves city_list null;
			// initUI and the city dialog both check for that.
			JSONArray cities = new JSONArray(tmp);
			city_list = new String[cities.length()];
			for (int i = 0; i < city_list.length; i++) {
				city_list[i] = cities.getJSONObject(i).getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		initUI();
		// One location fix starts the nearby search; without one, communities are searched by name.
		try{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Updates come from the network provider with zero time and distance limits; the
			// listener removes itself on its first callback.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		}catch(Exception e){
			Toast.makeText(this,"您的手机无法获取位置信息,请自行搜索小区",Toast.LENGTH_SHORT).show();
		}
	}

	private void initUI() {

		citySelectIdx = 0;
		cellEdit = (EditText) this.findViewById(R.id.input_cell);

		city = (TextView) this.findViewById(R.id.city_name);
		if (city_list != null && city_list.length > 0) {
			city.setText(city_list[0]);
		}

		View searchBtn = this.findViewById(R.id.search_btn);
		View registBtn = this.findViewById(R.id.regist_btn);
		RelativeLayout city_field = (RelativeLayout) this.findViewById(R.id.city_field);
		ImageView backArrow = (ImageView) this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		registBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				if (!listSelected) {
					Toast.makeText(SelectCommunityActivity.this, "请至少选择一个小区", Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(SelectCommunityActivity.this, RegistrationActivity.class);
					Gson gson = new Gson();
					// The selected community is serialized with Gson so RegistrationActivity
					// receives it as a string extra.
					String c = gson.toJson(communities.get(communitySelectIdx));
					i.putExtra("community", c);
					startActivity(i);
				}
			}
		});
		city_field.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (city_list != null) {
					lastCityIdx = citySelectIdx;
					new AlertDialog.Builder(SelectCommunityActivity.this).setTitle("请选择").setIcon(R.drawable.ic_launcher)
							.setSingleChoiceItems(city_list, citySelectIdx, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the index changes here; the city label and the list
									// change when the positive button is pressed.
									citySelectIdx = which;
								}
							}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									if (citySelectIdx != -1) {
										city.setText(city_list[citySelectIdx]);
										// The shown results belong to the old city, so a real
										// change drops the list and the selection, while picking
										// the same city keeps them.
										if (lastCityIdx != citySelectIdx) {
											listSelected = false;
											adapter.clearList();
											adapter.notifyDataSetChanged();
										}
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									citySelectIdx = lastCityIdx;
								}
							}).show();
				}
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String key = cellEdit.getEditableText().toString();
				hiddenIMEKeyboard();
				// Set before the query starts, so a location fix arriving during the search does
				// not run the nearby query.
				listQueryed = true;
				queryCellByFilter(key);
			}
		});

		listView = (ListView) this.findViewById(R.id.listView1);

		adapter = new CommunityAdapter(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
				// state_list is the array built by the latest transferQueryResultToList, and only
				// the tapped row is left true.
				for (int i = 0; i < state_list.length; i++) {
					state_list[i] = (i == idx) ? true : false;
				}
				listSelected = true;
				communitySelectIdx = idx;
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});

	}

	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location l) {
			// Removing the listener first means at most one fix is handled per screen.
			locationManager.removeUpdates(locationListener);
			location = l;
			if (location == null) {
				Toast.makeText(SelectCommunityActivity.this, "定位失败,请手动搜索小区", Toast.LENGTH_SHORT).show();
			} else {
				if (!listQueryed) {
					queryNearCell();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 10013 redraws from communities and state_list, and arg1 2 adds a hint to narrow the
			// keyword. For 10014, arg1 picks the empty-result toast: 1 comes from the nearby
			// query, 2 from the keyword query. 10001 covers empty or "error" responses and JSON
			// failures, and 10002 shows the server's errorMsg.
			if (msg.what == 10013) {
				setCommunityList();
				if (msg.arg1 == 2) {
					Toast.makeText(SelectCommunityActivity.this, "若您的小区不在下方列表中,请输入更精确的关键字进行搜索", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 10014) {
				if (msg.arg1 == 1) {
					Toast.makeText(SelectCommunityActivity.this, "未通过位置信息找到小区信息,请输入小区名进行搜索", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SelectCommunityActivity.this, "未根据您输入的关键字找到小区信息，请更改关键字后再次尝试搜索", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == 10001) {
				Toast.makeText(SelectCommunityActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 10002) {
				Toast.makeText(SelectCommunityActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 10100) {
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
			} else if (msg.what == 10101) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
			super.handleMessage(msg);
		}
	};

	private void queryNearCell() {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("latitude", String.valueOf(location.getLatitude()));
					json.put("longitude", String.valueOf(location.getLongitude()));
					// The radius is sent as the string "20000", in the same string form as the
					// coordinates.
					json.put("distance", String.valueOf(20000));
					String response = HttpUtil.prePostWithSign(SelectCommunityActivity.this, "/api/platform.proc?", "queryNearCommunity",
							json.toString(), handler, true);
					// An empty body or the literal "error" is reported as 10001 without being
					// parsed.
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than "00000000" sends the server's errorMsg to the
						// handler instead of a list.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray comns = json1.getJSONArray("comns");
							if (comns == null || comns.length() == 0) {
								Message msg = handler.obtainMessage();
								msg.what = 10014;
								msg.arg1 = 1;
								handler.sendMessage(msg);
							} else if (comns.length() > 5) {
								JSONArray tmp = new JSONArray();
								for (int i = 0; i < 5; i++) {
									tmp.put(comns.getJSONObject(i));
								}
								transferQueryResultToList(tmp);
								handler.sendEmptyMessage(10013);
							} else {
								transferQueryResultToList(comns);
								handler.sendEmptyMessage(10013);
							}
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
	
	private void queryCellByFilter(final String keyword) {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("cityName", city.getText());
					// An empty keyword is left out, so the request then carries only the city name
					// and any coordinates.
					if (!StringUtils.isEmpty(keyword))
						json.put("commName", keyword);
					// Coordinates are added only after a fix has arrived; otherwise the search
					// goes by city and name alone.
					if (location != null) {
						json.put("latitude", String.valueOf(location.getLatitude()));
						json.put("longitude", String.valueOf(location.getLongitude()));
					}
					String response = HttpUtil.prePostWithSign(SelectCommunityActivity.this, "/api/platform.proc?", "queryLikeCommunity",
							json.toString(), handler, true);
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray comns = json1.getJSONArray("comns");
							if (comns == null || comns.length() == 0) {
								Message msg = handler.obtainMessage();
								msg.what = 10014;
								msg.arg1 = 2;
								handler.sendMessage(msg);
							} else {
								transferQueryResultToList(comns);
								Message msg = handler.obtainMessage();
								// Fewer than 20 results gives arg1 1, and 20 or more gives arg1 2,
								// which makes the handler add the hint. For example, 25 results
								// shows the list plus the hint toast.
								if (comns.length() < 20)
									msg.arg1 = 1;
								else
									msg.arg1 = 2;
								msg.what = 10013;
								handler.sendMessage(msg);
							}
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
	 * Replaces communities with the Gson-parsed array and makes a fresh all-false state_list of
	 * the same length, keeping both index-aligned. It runs on the query thread before the 10013
	 * message is sent.
	 */
	private void transferQueryResultToList(JSONArray comns) throws JSONException {
		communities.clear();
		Gson gson = new Gson();
		state_list = new boolean[comns.length()];
		Type listType = new TypeToken<List<AdvCommunity>>() {
		}.getType();
		communities = gson.fromJson(comns.toString(), listType);
		for (int i = 0; i < comns.length(); i++) {
			state_list[i] = false;
		}
	}

	private void setCommunityList() {
		listSelected = false;
		// Resetting here matches the new all-false state_list, so the register button cannot use
		// an index from the previous list.
		communitySelectIdx = -1;
		adapter.setCommunityList(communities);
		adapter.setStateDataSource(state_list);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		if (locationManager != null) {
			// Stops updates that are still pending when no fix arrived before the screen closed.
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
