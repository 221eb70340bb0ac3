/*
 * Lets the user pick one address, either a property address (the default tab) or a receive
 * address, and returns it to the caller with result code 100 or 101. The isProperty flag decides
 * which list is shown, which server query runs, which screen the add button opens and how a tapped
 * row is packaged. The receive tab only reacts to clicks when the starting intent sets
 * fromShoppingOrTakeaway. Queries run on worker threads: they read the user id from the stored
 * userInfo, post to the platform API, parse the JSON into the list fields, cache results through
 * InformationUtil and post message codes to handler. The handler then shows toasts or redraws the
 * list on the main thread. onResume re-queries the active list, so addresses added in the other
 * screens appear on return.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AddressAdapter;
import com.hp.android.tanggang.adapter.ReceiveAddressAdapter;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.ReceiveAddrInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收件地址信息
 *
 */
public class SelectReceiveAddressActivity extends BaseActivity {
	private ListView listview;
	private AddressAdapter adapter;
	private ReceiveAddressAdapter receiveAdapter;
	private Context mContext;
	/**
	 * Replaced as a whole by queryAddrInfo on a worker thread and read by setAddrList on the main
	 * thread through the 10018 message.
	 */
	private List<AddrInfo> addrinfos = new ArrayList<AddrInfo>();
	private TextView propertyAddress;// 物业地址
	private TextView receiveAddress;// 收件地址
	/**
	 * True selects the property list. It also drives the add target, the item-click result,
	 * onResume and the handler's redraw and re-query choices.
	 */
	private Boolean isProperty = true;
	private List<ReceiveAddrInfo> receiveAddrinfos = new ArrayList<ReceiveAddrInfo>();
	/**
	 * userId taken from the stored userInfo by getUserInfo; keeps its previous value if that JSON
	 * cannot be read.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectreceiveaddress);
		mContext = this;
		initUI();
	}

	

	private void initUI() {
		ImageView add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i;
				// Opens the adder for the list currently shown; onResume re-queries that list when
				// this screen comes back.
				if (isProperty) {
					i = new Intent(SelectReceiveAddressActivity.this,
							AddAddressActivity.class);
				} else {
					i = new Intent(SelectReceiveAddressActivity.this,
							AddReceiveAddressActivity.class);
				}
				startActivity(i);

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
		// Both adapters get the same handler, whose 10023 case re-queries whichever list is
		// active.
		adapter = new AddressAdapter(SelectReceiveAddressActivity.this, handler);
		receiveAdapter = new ReceiveAddressAdapter(
				SelectReceiveAddressActivity.this, handler);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent data = new Intent();

				if (position == -1) {
					Toast.makeText(SelectReceiveAddressActivity.this, "请先选择一个地址",
							Toast.LENGTH_SHORT).show();
				} else {
					if (isProperty) {
						// The cast matches the adapter set for the current tab. The result joins
						// commName and the address string and passes the row position as idx.
						AddrInfo info = (AddrInfo) arg0.getItemAtPosition(position);
						data.putExtra(
								"addressLine",
								info.commName
										+ info.getAddressString());
						data.putExtra("commCode",info.commCode);
						data.putExtra("idx", position);
						// Code 100 marks a property address and also carries commCode; the receive
						// branch returns code 101 without it.
						setResult(100, data);
						finish();
					} else {
						ReceiveAddrInfo info = (ReceiveAddrInfo) arg0
								.getItemAtPosition(position);
						// Parts are joined with no separator: cityName "A", district "B",
						// addressLine "C" give "ABC".
						data.putExtra("addressLine", info.cityName
								+ info.district + info.addressLine);
						data.putExtra("idx", position);
						setResult(101, data);
						finish();
					}

				}
			}
		});

		
		propertyAddress = (TextView) findViewById(R.id.property_address);
		receiveAddress = (TextView) findViewById(R.id.receive_address);
		propertyAddress.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Colours are swapped only when actually switching tabs; the reload below runs on
				// every click.
				if (isProperty == false) {
					propertyAddress.setTextColor(getResources().getColor(
							R.color.white));
					propertyAddress.setBackgroundColor(getResources().getColor(
							R.color.title_blue));
					receiveAddress.setTextColor(getResources().getColor(
							R.color.black));
					receiveAddress.setBackgroundColor(getResources().getColor(
							R.color.white));
				}
				isProperty = true;
				getUserInfo();
				queryAddrInfo();
				// Shows the list held now at once; the worker's 10018 message redraws it when
				// fresh data arrives.
				setAddrList();
			}

		});
		
		// Without this extra the receive tab gets no listener, so isProperty stays true and only
		// property addresses are reachable.
		boolean booleanExtra = getIntent().getBooleanExtra("fromShoppingOrTakeaway", false);//如果是从购物或者外卖来的
		
		if(booleanExtra){
			receiveAddress.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isProperty) {
						receiveAddress.setTextColor(getResources().getColor(
								R.color.white));
						receiveAddress.setBackgroundColor(getResources().getColor(
								R.color.title_blue));
						propertyAddress.setTextColor(getResources().getColor(
								R.color.black));
						propertyAddress.setBackgroundColor(getResources().getColor(
								R.color.white));
					}
					isProperty = false;
					getUserInfo();
					queryReceiveAddrInfo();
					setReceiveAddrList();
				}

			});
		}
		
		
		

	}

	@Override
	protected void onResume() {
		super.onResume();

		getUserInfo();
		if (isProperty) {
			queryAddrInfo();
		} else {
			queryReceiveAddrInfo();
		}
	}

	private void setAddrList() {
		// setAdapter is called each time, so switching tabs swaps both the data and the row layout
		// of the one ListView.
		adapter.setAddrInfoList(addrinfos, true);
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void setReceiveAddrList() {
		receiveAdapter.setAddrInfoList(receiveAddrinfos, true);
		listview.setAdapter(receiveAdapter);
		receiveAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs on the main thread. 10001 is a network failure toast, 10002 shows the server's
	 * errorMsg, 10018 redraws, 10019 reports an empty list and 10023 re-queries. 10100 and 10101
	 * show or dismiss pd only when it is non-null and not already in that state.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(SelectReceiveAddressActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(SelectReceiveAddressActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10018:
				// isProperty is read when the message is handled, so a reply arriving after a tab
				// switch redraws the list that is active now.
				if (isProperty) {
					setAddrList();
				} else {
					setReceiveAddrList();
				}
				break;
			case 10019:
				Toast.makeText(SelectReceiveAddressActivity.this,
						"您当前还没有收件地址,请点击右上角新建地址",
						Toast.LENGTH_SHORT).show();
				break;
			case 10023:
				if (isProperty) {
					queryAddrInfo();
				} else {
					queryReceiveAddrInfo();
				}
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
		};
	};

	private void queryAddrInfo() {
		// Network work is kept off the main thread; every outcome is reported back through handler
		// messages.
		new Thread() {
			public void run() {
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("userId", id);
					String response = HttpUtil.prePostWithSign(
							SelectReceiveAddressActivity.this, "/api/platform.proc?",
							"queryAddrInfos", json.toString(), handler, true);
					// An empty reply or the literal "error" is treated as a network failure.
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than "00000000" is a server-side failure, and its
						// errorMsg is toasted.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// getJSONArray throws if the key is absent, which lands in the catch
							// as 10001, unlike the has() check in queryReceiveAddrInfo.
							JSONArray addrInfos = json1
									.getJSONArray("addrInfos");
							if (addrInfos == null || addrInfos.length() == 0) {
								// An empty list only toasts; no 10018 is sent, so the view keeps
								// its previous rows.
								handler.sendEmptyMessage(10019);
							} else {
								Gson gson = new Gson();
								Type listType = new TypeToken<List<AddrInfo>>() {
								}.getType();
								addrinfos = gson.fromJson(
										addrInfos.toString(), listType);

								// The raw array is cached under "addrinfos" before the default
								// entry is looked for.
								Data[] storage = new Data[1];
								storage[0] = new Data("addrinfos",
										addrInfos.toString());
								InformationUtil
								.setCommonStorageData(mContext, storage);
								
								
								// Only the first entry with defaultInd "Y" is used. It is cached
								// as "addrinfo", and its houseCode is written into the cached
								// userInfo's customer object.
								for (int i=0; i<addrinfos.size(); i++) {
									AddrInfo tmp = addrinfos.get(i);
									if (StringUtils.equals("Y", tmp.defaultInd)) {
										Data[] datas = new Data[2];
										datas[0] = new Data("addrinfo",
												gson.toJson(tmp));

										String userinfo = InformationUtil
												.getCommonStorageData(
														mContext, "userInfo");
										JSONObject info = new JSONObject();
										try {
											info = new JSONObject(userinfo);
											JSONObject j = info
													.getJSONObject("customer");
											j.put("houseCode", tmp.houseCode);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										datas[1] = new Data("userInfo",
												info.toString());
										InformationUtil.setCommonStorageData(
												mContext, datas);
										// Runs on this same worker thread. The list is redrawn
										// after the loop whether or not an entry is marked default.
										queryCommunity(tmp.commCode);
										break;
									}
								}
								handler.sendEmptyMessage(10018);
							}
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}

	private void queryReceiveAddrInfo() {
		new Thread() {
			public void run() {
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("userId", id);
					String response = HttpUtil.prePostWithSign(
							SelectReceiveAddressActivity.this, "/api/platform.proc?",
							"queryReceiveAddrs", json.toString(), handler, true);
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
							JSONArray addrInfos = null;
							// A missing "addressList" is treated like an empty list instead of
							// raising an exception.
							if (json1.has("addressList")) {
								addrInfos = json1.getJSONArray("addressList");
							}

							if (addrInfos == null || addrInfos.length() == 0) {
								handler.sendEmptyMessage(10019);
							} else {
								Gson gson = new Gson();
								Type listType = new TypeToken<List<ReceiveAddrInfo>>() {
								}.getType();
								receiveAddrinfos = gson.fromJson(
										addrInfos.toString(), listType);

								Data[] storage = new Data[1];
								storage[0] = new Data("receiveAddrinfos",
										addrInfos.toString());
								InformationUtil
										.setCommonStorageData(mContext, storage);
								// Only the first default receive address is cached, as
								// "receiveAddrinfo"; userInfo is not touched here.
								for (int i=0; i< receiveAddrinfos.size(); i++) {
									ReceiveAddrInfo tmp = receiveAddrinfos.get(i);
									if (StringUtils.equals("Y", tmp.defaultInd)) {
										Data[] datas = new Data[1];
										datas[0] = new Data("receiveAddrinfo",gson.toJson(tmp));
										InformationUtil.setCommonStorageData(mContext, datas);
										break;
									}
								}
							}
							// Sent even after 10019 for an empty list, so the redraw uses whatever
							// receiveAddrinfos already held.
							handler.sendEmptyMessage(10018);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}

	/**
	 * Runs on the caller's thread, the queryAddrInfo worker. On success it caches the whole reply
	 * under "community" and sends 10018, so that query path can redraw the list twice.
	 */
	private void queryCommunity(final String commCode) {
		getUserInfo();
		JSONObject json = new JSONObject();
		try {
			json.put("commCode", commCode);

			String response = HttpUtil.prePostWithSign(mContext,
					"/api/platform.proc?", "queryCommunity", json.toString(),
					handler, true);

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
					Data[] datas = new Data[1];
					datas[0] = new Data("community", json1.toString());
					InformationUtil.setCommonStorageData(mContext, datas);
					handler.sendEmptyMessage(10018);
				}
			}

		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}
	}

	/**
	 * Reads the stored userInfo JSON and takes user.userId into id. On a JSON error it prints the
	 * trace and leaves id unchanged.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				SelectReceiveAddressActivity.this, "userInfo");
		try {
			JSONObject userinfoJson = new JSONObject(userinfo);
			JSONObject user = userinfoJson.getJSONObject("user");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
}
