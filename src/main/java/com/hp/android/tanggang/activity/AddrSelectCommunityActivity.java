/*
 * Lets the user pick one community and hands it back to the calling screen as JSON. On creation it
 * reads the city names from stored JSON. It then either queries nearby communities with a network
 * fix under a minute old, or requests location updates whose listener starts that query unless a
 * keyword search has already run. Both queries run on background threads and post results or error
 * codes to the handler, which rebuilds communities and state_list on the UI thread. Item clicks
 * mark a single selection; confirm returns it with result code 100, and back returns 101.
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

public class AddrSelectCommunityActivity extends BaseActivity {
	/**
	 * Replaced wholesale by transferQueryResultToList; communitySelectIdx indexes into it and
	 * state_list holds one flag per entry.
	 */
	private List<AdvCommunity> communities = new ArrayList<>();
	private ListView listView;
	private CommunityAdapter adapter;
	private TextView city;
	/**
	 * Stays null if the stored text fails to parse as a JSON array; then the city picker does
	 * nothing and the city label is left unset.
	 */
	private String[] city_list;
	/**
	 * Null until the first result list arrives; the item click handler keeps exactly one flag
	 * true.
	 */
	private boolean[] state_list;
	/**
	 * Result codes passed to setResult: SELECTCOMMUNITY comes with the chosen community extra,
	 * SELECTNOTHING with an empty intent.
	 */
	private static final int SELECTCOMMUNITY = 100;
	private static final int SELECTNOTHING = 101;
	/**
	 * Radio clicks in the city dialog write this directly, before the user confirms, so cancel
	 * must restore it from lastCityIdx.
	 */
	private int citySelectIdx;
	/**
	 * -1 means nothing chosen; confirm reads it only when listSelected is true.
	 */
	private int communitySelectIdx;
	private EditText cellEdit;
	private LocationManager locationManager;
	private Location location;
	/**
	 * Set once a keyword search starts, so a late location fix does not replace the search results
	 * with nearby ones.
	 */
	private boolean listQueryed = false;
	private boolean listSelected = false;
	/**
	 * Snapshot of citySelectIdx taken when the dialog opens, used both to undo on cancel and to
	 * detect a real city change.
	 */
	private int lastCityIdx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr_selectcommunity);
		String tmp = InformationUtil.getCommonStorageData(this, "cityName");
		/* 初始化城市选择控件的数据源 */
		try {
			JSONArray cities = new JSONArray(tmp);
			city_list = new String[cities.length()];
			for (int i = 0; i < city_list.length; i++) {
				city_list[i] = cities.getJSONObject(i).getString("name");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initUI();
		/* 获取定位信息 */
		try{
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// A cached network fix counts as fresh only within 60 * 1000 ms. For example, a fix
			// taken 90 s ago falls to the else branch and a new fix is requested.
			if (location != null && System.currentTimeMillis() - location.getTime() <= 60 * 1000) {
				queryNearCell();
			}
			/* 定位信息不存在或已过期,请求重新定位 */
			else {
				if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
					Toast.makeText(this,"正在定位您的位置,可能需要一些时间",Toast.LENGTH_SHORT).show();
					// Zero minimum time and distance ask for the first available update; the
					// listener removes itself after handling one fix.
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				} else if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
					Toast.makeText(this,"正在定位您的位置,可能需要一些时间",Toast.LENGTH_SHORT).show();
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
				} else {
					Toast.makeText(this,"您的手机无法获取位置信息,请自行搜索小区",Toast.LENGTH_SHORT).show();
				}
			}
		}catch(Exception e){
			Toast.makeText(this,"您的手机无法获取位置信息,请自行搜索小区",Toast.LENGTH_SHORT).show();
		}

	}

	private void initUI() {
		// The first city is the default, matching the label set just below.
		citySelectIdx = 0;
		cellEdit = (EditText) findViewById(R.id.input_cell);
		city = (TextView) findViewById(R.id.city_name);
		if (city_list != null) {
			city.setText(city_list[0]);
		}
		RelativeLayout searchBtn = (RelativeLayout) findViewById(R.id.search_btn);
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		RelativeLayout city_field = (RelativeLayout) findViewById(R.id.city_field);
		ImageView backArrow = (ImageView)findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				setResult(SELECTNOTHING, data);
				finish();
			}
		});
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hiddenIMEKeyboard();
				if (!listSelected) {
					Toast.makeText(AddrSelectCommunityActivity.this, "请至少选择一个小区", Toast.LENGTH_SHORT)
							.show();
				} else {
					Intent data = new Intent();
					Gson gson = new Gson();
					// listSelected guards this get, so the -1 index is never used; the entry is
					// serialized with Gson under the "community" extra.
					data.putExtra("community", gson.toJson(communities.get(communitySelectIdx)));
					setResult(SELECTCOMMUNITY, data);
					finish();
				}
			}
		});

		/* 修改城市列表 */
		city_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (city_list == null) {
					return;
				}
				// Remembered before the dialog changes citySelectIdx.
				lastCityIdx = citySelectIdx;
				new AlertDialog.Builder(AddrSelectCommunityActivity.this).setTitle("请选择").setIcon(R.drawable.ic_launcher)
						.setSingleChoiceItems(city_list, citySelectIdx, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								citySelectIdx = which;
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (citySelectIdx != -1) {
									city.setText(city_list[citySelectIdx]);
									// A different city clears the shown list and the selection,
									// since those communities came from the previous query.
									// Picking the same city again keeps them.
									if (lastCityIdx != citySelectIdx) {
										adapter.clearList();
										adapter.notifyDataSetChanged();
										listSelected = false;
										communitySelectIdx = -1;
									}
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Undoes the live updates made by the radio clicks.
								citySelectIdx = lastCityIdx;
							}
						}).show();

			}
		});

		/* 关键字过滤小区列表 */
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty keyword is sent without commName, so the query then filters only on
				// city and, if known, location.
				String key = cellEdit.getEditableText().toString();
				hiddenIMEKeyboard();
				listQueryed = true;
				queryCellByFilter(key);
			}
		});

		/* config list view */
		listView = (ListView) findViewById(R.id.listView1);
		adapter = new CommunityAdapter(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/* 单选按钮 */
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Rebuilds the flags so only the clicked row is true; e.g. position 2 of 4 gives
				// false, false, true, false.
				for (int i = 0; i < state_list.length; i++) {
					if (i == position) {
						state_list[i] = true;
					} else {
						state_list[i] = false;
					}
				}
				listSelected = true;
				communitySelectIdx = position;
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * 根据关键字过滤小区
	 * 
	 * @param keyword
	 *            过滤使用的关键字
	 */
	private void queryCellByFilter(final String keyword) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					// The city label text is used, so the query follows whatever the dialog last
					// confirmed.
					json.put("cityName", city.getText());
					if (!StringUtils.isEmpty(keyword)) {
						json.put("commName", keyword);
					}
					// Location is attached only when a fix exists, so a search works before or
					// without one.
					if (location != null) {
						json.put("latitude", String.valueOf(location.getLatitude()));
						json.put("longitude", String.valueOf(location.getLongitude()));
					}
					String response = HttpUtil.prePostWithSign(AddrSelectCommunityActivity.this, "/api/platform.proc?",
							"queryLikeCommunity", json.toString(), handler, true);
					// An empty body or the literal "error" is treated as a network failure
					// (10001).
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					}
					JSONObject json1 = new JSONObject(response);
					String errCode = json1.getString("errorCode");
					// Any errorCode other than this value sends the server's errorMsg to the
					// handler as 10002.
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
							/* 未根据关键词查询到小区信息 */
							msg.arg1 = 2;
							handler.sendMessage(msg);
						} else {
							// Hands comns to the handler; communities and state_list are replaced
							// on the UI thread when the 10013 message arrives.
							Message msg = handler.obtainMessage();
							msg.obj = comns;
							/* 结果达到20个时提示用户输入更精确的关键字 */
							if (comns.length() < 20) {
								msg.arg1 = 1;
							} else {
								msg.arg1 = 2;
							}
							msg.what = 10013;
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					// Parse failures, including a missing errorCode or comns key, are reported
					// like network errors.
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Runs on the UI thread from the 10013 message. Both the list and the flag array are built
	 * from the same JSONArray, so their lengths match: Gson maps each element to one AdvCommunity.
	 */
	private void transferQueryResultToList(JSONArray comns) throws JSONException {
		communities.clear();
		Gson gson = new Gson();
		state_list = new boolean[comns.length()];
		Type listType = new TypeToken<List<AdvCommunity>>() {
		}.getType();
		communities = gson.fromJson(comns.toString(), listType);
		/* 全部初始化为false */
		for (int i = 0; i < comns.length(); i++) {
			state_list[i] = false;
		}
	}

	/**
	 * 根据经纬度查询最近小区
	 * 
	 */
	private void queryNearCell() {
		// Reads location on the background thread; it is called only after a non-null fix has been
		// stored.
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("latitude", String.valueOf(location.getLatitude()));
					json.put("longitude", String.valueOf(location.getLongitude()));
					json.put("distance", "20000");
					String response = HttpUtil.prePostWithSign(AddrSelectCommunityActivity.this, "/api/platform.proc?",
							"queryNearCommunity", json.toString(), handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					}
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
							msg.arg1 = 1;
							handler.sendMessage(msg);
						} else {
							/* 最多显示5个小区 */
							Message msg = handler.obtainMessage();
							msg.what = 10013;
							// Only the first five are kept; e.g. 8 results copy indices 0 to 4
							// into a new array.
							if (comns.length() > 5) {
								JSONArray tmp = new JSONArray();
								for (int i = 0; i < 5; i++) {
									tmp.put(comns.getJSONObject(i));
								}
								msg.obj = tmp;
							} else {
								msg.obj = comns;
							}
							// The message leaves arg1 at 0, so no hint toast follows nearby
							// results.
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
	 * 更新列表的数据源
	 */
	private void setCommunityList() {
		// New data invalidates any earlier pick, so confirm needs a fresh selection.
		listSelected = false;
		communitySelectIdx = -1;
		adapter.setCommunityList(communities);
		adapter.setStateDataSource(state_list);
		// Attaches the adapter on the first result; later calls reattach the same adapter with its
		// updated sources.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Both queries send results here, so list mutation happens only on the UI thread.
			if (msg.what == 10013) {
				try {
					transferQueryResultToList((JSONArray) msg.obj);
				} catch (JSONException e) {
					sendEmptyMessage(10001);
					return;
				}
				setCommunityList();
				// Only a keyword search with 20 or more results sets arg1 to 2.
				if (msg.arg1 == 2) {
					Toast.makeText(AddrSelectCommunityActivity.this, "若您的小区不在下方列表中,请输入更精确的关键字进行搜索", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (msg.what == 10014) {
				// arg1 1 comes from the nearby query and 2 from the keyword search.
				if (msg.arg1 == 1) {
					Toast.makeText(AddrSelectCommunityActivity.this, "未通过位置信息找到小区信息,请输入小区名进行搜索", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(AddrSelectCommunityActivity.this, "未根据您输入的关键字找到小区信息，请更改关键字后再次尝试搜索", Toast.LENGTH_SHORT)
							.show();
				}
			}else if (msg.what == 10001){
				Toast.makeText(AddrSelectCommunityActivity.this,"网络异常,请稍后重试",Toast.LENGTH_SHORT).show();
			}else if (msg.what == 10002){
				// obj holds the server's errorMsg string.
				Toast.makeText(AddrSelectCommunityActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
			}else if(msg.what == 10100){
				if(pd!=null && !pd.isShowing()){
					pd.show();
				}
			} else if(msg.what == 10101){
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
			}
			super.handleMessage(msg);
		}
	};

	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Unregistering first means only one fix is ever handled per request.
			locationManager.removeUpdates(locationListener);
			AddrSelectCommunityActivity.this.location = location;
			if (AddrSelectCommunityActivity.this.location == null) {
				Toast.makeText(AddrSelectCommunityActivity.this, "定位失败,请手动搜索小区", Toast.LENGTH_SHORT).show();
			} else {
				// A keyword search already in progress or done takes precedence over nearby
				// results.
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

	@Override
	protected void onDestroy() {
		// The null check covers a failure before the manager was obtained; removing the listener
		// stops fixes arriving after destruction.
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
		super.onDestroy();
	}

	/* 收起软键盘 */
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The decor view's token hides the keyboard whichever field has focus.
			imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
