/*
 * Shows and manages the user's two kinds of addresses, property (house) addresses and receiving
 * addresses, in one ListView that switches between them through the isProperty flag. Each query or
 * delete runs on its own worker thread: it reads the user id, posts a signed request, parses the
 * JSON reply, caches results through InformationUtil, and reports back to the UI thread only by
 * message codes sent to handler. The handler then redraws the list, shows toasts, re-queries after
 * a delete, or starts a delete when an adapter sends code 10022 with the row position in arg1.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理地址
 */
public class ManageAddressActivity extends BaseActivity {

	/**
	 * Both adapters share the same ListView and the same handler; only the one matching isProperty
	 * is attached at a time.
	 */
	private AddressAdapter adapter;
	private ReceiveAddressAdapter receiveAdapter;
	private TextView addBottom;
	/**
	 * Replaced from worker threads by the parsed server reply and read on the UI thread when the
	 * list is redrawn or a row is clicked.
	 */
	private List<AddrInfo> addrinfos = new ArrayList<AddrInfo>();
	private List<ReceiveAddrInfo> receiveAddrinfos = new ArrayList<ReceiveAddrInfo>();
	private ListView listview;
	private TextView propertyAddress;
	private TextView receiveAddress;
	/**
	 * Created once and added once to the ListView, so both adapters show the same "add address"
	 * row as the last list position.
	 */
	private View footView;
	/**
	 * True shows property addresses and false shows receiving addresses; every click, resume and
	 * handler branch chooses its adapter, list and target screen from this flag.
	 */
	private Boolean isProperty = true;
	/**
	 * User id read from the cached "userInfo" JSON by getUserInfo; if parsing fails it keeps its
	 * previous value.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manageaddress);
		initUI();
	}

	/**
	 * Wires the add button, back arrow, row clicks and the two mode tabs; the adapters are built
	 * here, so handler must already exist, which holds because it is a field initializer.
	 */
	private void initUI() {
		ImageView add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The add button opens a different creation screen for each mode.
				Intent i = null;
				if (isProperty) {
					i = new Intent(ManageAddressActivity.this, AddAddressActivity.class);
				} else {
					i = new Intent(ManageAddressActivity.this, AddReceiveAddressActivity.class);
				}
				startActivity(i);
			}
		});
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ManageAddressActivity.this.finish();
			}
		});
		listview = (ListView) findViewById(R.id.listView1);
		adapter = new AddressAdapter(ManageAddressActivity.this, handler);
		receiveAdapter = new ReceiveAddressAdapter(ManageAddressActivity.this, handler);
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the last row is the "add address" footer
				if (position == listview.getCount() - 1) {
					Intent i = null;
					if (isProperty) {
						i = new Intent(ManageAddressActivity.this, AddAddressActivity.class);
					} else {
						i = new Intent(ManageAddressActivity.this, AddReceiveAddressActivity.class);
					}
					startActivity(i);
				}
				else {
					// Any row other than the footer indexes the list its adapter shows, so the list
					// must have no header rows.
					if (isProperty) {
						// Collects the house code of every property address so the edit screen
						// receives the full set alongside the chosen one.
						List<String> houseCodeList = new ArrayList<String>();
						Gson gson = new Gson();
						for (AddrInfo addrinfo : addrinfos) {
							houseCodeList.add(addrinfo.houseCode);
						}
						Intent i = new Intent(ManageAddressActivity.this, EditAddressActivity.class);
						String json = gson.toJson(adapter.getItem(position));
						i.putExtra("addrinfo", json);
						// The cast relies on ArrayList being Serializable, which lets the list
						// travel as an Intent extra.
						i.putExtra("houseCodeList", (Serializable)houseCodeList);
						startActivity(i);						
					} else {
						Gson gson = new Gson();
						Intent i = new Intent(ManageAddressActivity.this, EditReceiveAddressActivity.class);
						// The chosen address is passed as a Gson JSON string rather than as an
						// object.
						String json = gson.toJson(receiveAdapter.getItem(position));
						i.putExtra("receiveAddrinfo", json);
						startActivity(i);
					}
				}
			}
		});
		
		propertyAddress = (TextView) findViewById(R.id.property_address);
		receiveAddress = (TextView) findViewById(R.id.receive_address);
		
		propertyAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Colours are swapped only when the mode actually changes, so tapping the active
				// tab again just reloads its list.
				if (!isProperty) {
					propertyAddress.setTextColor(ManageAddressActivity.this.getResources().getColor(R.color.white));
					propertyAddress.setBackgroundColor(ManageAddressActivity.this.getResources().getColor(R.color.title_blue));
					receiveAddress.setTextColor(ManageAddressActivity.this.getResources().getColor(R.color.black));
					receiveAddress.setBackgroundColor(ManageAddressActivity.this.getResources().getColor(R.color.white));
				}
				// The flag is set before the query starts, because the handler reads it when the
				// reply arrives to pick the list to redraw.
				isProperty = true;
				getUserInfo();
				queryAddrInfo();
				setAddrList();
			}
		});
		
		receiveAddress.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isProperty) {
					receiveAddress.setTextColor(ManageAddressActivity.this.getResources().getColor(R.color.white));
					receiveAddress.setBackgroundColor(ManageAddressActivity.this.getResources().getColor(R.color.title_blue));
					propertyAddress.setTextColor(ManageAddressActivity.this.getResources().getColor(R.color.black));
					propertyAddress.setBackgroundColor(ManageAddressActivity.this.getResources().getColor(R.color.white));
				}
				// Same order as the property tab: switch the flag first, then query, then show the
				// cached list at once.
				isProperty = false;
				getUserInfo();
				queryReceiveAddrInfo();
				setReceiveAddrList();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the active list each time the screen returns, for example after an add or edit
		// screen closes.
		getUserInfo();
		if (isProperty) {
			queryAddrInfo();
			// Redraws right away with whatever list is cached; the fresh reply redraws it again
			// through message 10018.
			setAddrList();
		} else {
			queryReceiveAddrInfo();
			setReceiveAddrList();
		}
	}
	
	/**
	 * Hands the current property list to its adapter and attaches that adapter to the ListView.
	 */
	private void setAddrList() {
		adapter.setAddrInfoList(addrinfos, false);
		// The footer is inflated and added only on the first call, before setAdapter, so switching
		// modes never stacks a second footer.
		if (footView == null) {
			footView = this.getLayoutInflater().inflate(
					R.layout.address_add_button, null);
			listview.addFooterView(footView);
		}	
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Mirror of setAddrList for receiving addresses, reusing the same footer view.
	 */
	private void setReceiveAddrList() {
		receiveAdapter.setAddrInfoList(receiveAddrinfos, false);
		if (footView == null) {
			footView = this.getLayoutInflater().inflate(
					R.layout.address_add_button, null);
			listview.addFooterView(footView);
		}	
		listview.setAdapter(receiveAdapter);
		receiveAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Fetches the property addresses on a worker thread; with a non-empty list it caches it,
	 * records the default address and goes on to fetch that address's community.
	 */
	private void queryAddrInfo() {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				// Refreshes id on this thread so the request carries the latest user id.
				getUserInfo();
				try {
					json.put("userId", id);
					
					String response = HttpUtil.prePostWithSign(ManageAddressActivity.this,
							"/api/platform.proc?", "queryAddrInfos",
							json.toString(), handler,false);
					// An empty reply or the literal "error" is reported as a network failure
					// (10001).
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						
						String errCode = json1.getString("errorCode");
						// Any error code other than "00000000" is a server-side failure, and its
						// errorMsg text is sent to the handler for a toast.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler
									.obtainMessage(10002);
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray addrInfos = json1
									.getJSONArray("addrInfos");

							// With no addresses, only the 10019 toast is sent; addrinfos keeps its
							// earlier content and no 10018 redraw is sent.
							if (null != addrInfos
									&& addrInfos.length() != 0) {
								Gson gson = new Gson();
								Type listType = new TypeToken<List<AddrInfo>>() {
								}.getType();

								// Gson needs the TypeToken to build a List<AddrInfo> instead of a
								// list of raw maps.
								addrinfos = gson.fromJson(addrInfos.toString(),
										listType);
								// The raw JSON array is cached under "addrinfos" before the
								// default address is searched for.
								Data[] d = { new Data("addrinfos", addrInfos.toString())};
								InformationUtil.setCommonStorageData(ManageAddressActivity.this, d);
								for (int i = 0; i < addrinfos.size(); i++) {
									AddrInfo tmp = addrinfos.get(i);
									// Only the first address marked "Y" is taken as the default;
									// the loop stops there.
									if (StringUtils.equals("Y", tmp.defaultInd)) {
										Data[] datas = new Data[2];
										datas[0] = new Data("addrinfo", gson.toJson(tmp));
										String userinfo = InformationUtil.getCommonStorageData(ManageAddressActivity.this,"userInfo");
										JSONObject info = new JSONObject();
										try {
											info = new JSONObject(userinfo);
											// Copies the default house code into the cached
											// userInfo's customer object; if the JSON cannot be
											// parsed, an empty object is stored under "userInfo".
											info.getJSONObject("customer").put("houseCode", tmp.houseCode);
										} catch (JSONException e) {
											e.printStackTrace();
										}
										datas[1] = new Data("userInfo", info.toString());
										InformationUtil.setCommonStorageData(ManageAddressActivity.this, datas);
										// Runs on this worker thread, so the community request is
										// made only after the address data has been stored.
										queryCommunity(tmp.commCode);
										break;
									}
								}
							} else {									
								// Tells the user that no address exists yet and to create one from
								// the top-right button.
								handler.sendEmptyMessage(10019);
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
	 * Fetches the receiving addresses; unlike the property query it does not touch userInfo, and
	 * it sends 10018 after any successful reply.
	 */
	private void queryReceiveAddrInfo() {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					
					String response = HttpUtil.prePostWithSign(ManageAddressActivity.this,
							"/api/platform.proc?", "queryReceiveAddrs",
							json.toString(), handler,false);
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler
									.obtainMessage(10002);
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// The reply may leave out "addressList", which is handled the same as
							// an empty list.
							JSONArray tempAddrInfos=null;
							if(json1.has("addressList")){
								tempAddrInfos = json1
									.getJSONArray("addressList");							
							}
							if (null != tempAddrInfos
									&& tempAddrInfos.length() != 0) {
								Gson gson = new Gson();
								Type listType = new TypeToken<List<ReceiveAddrInfo>>() {
								}.getType();

								receiveAddrinfos = gson.fromJson(tempAddrInfos.toString(),
										listType);
								Data[] d = { new Data("receiveAddrinfos", tempAddrInfos.toString())};
								InformationUtil.setCommonStorageData(ManageAddressActivity.this, d);
								for (int i = 0; i < receiveAddrinfos.size(); i++) {
									ReceiveAddrInfo tmp = receiveAddrinfos.get(i);
									if (StringUtils.equals("Y", tmp.defaultInd)) {
										Data[] datas = {new Data("receiveAddrinfo", gson.toJson(tmp))};
										InformationUtil.setCommonStorageData(ManageAddressActivity.this, datas);
										break;
									}
								}
							} else {									
								// Clears the list so that, for example, deleting the last address
								// leaves the redraw empty rather than showing stale rows.
								receiveAddrinfos = new ArrayList<ReceiveAddrInfo>();
								handler.sendEmptyMessage(10019);
							}
							// Sent for both the empty and the non-empty case, so the list is
							// redrawn after every successful reply.
							handler.sendEmptyMessage(10018);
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
	 * Called from queryAddrInfo's worker thread and makes its request on that thread; it stores
	 * the whole community reply under "community".
	 */
	private void queryCommunity(final String commCode){
		getUserInfo();
		JSONObject json = new JSONObject();
		try {
			json.put("commCode", commCode);
			String response = HttpUtil.prePostWithSign(ManageAddressActivity.this,
					"/api/platform.proc?", "queryCommunity", json.toString(),
					handler,false);
			if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
				JSONObject json1 = new JSONObject(response);
				
				String errCode = json1.getString("errorCode");
				if (!StringUtils.equals("00000000", errCode)) {
					Message msg = handler
							.obtainMessage(10002);
					msg.obj = json1.getString("errorMsg");
					handler.sendMessage(msg);
				} else {
					Data[] datas = { new Data("community", json1.toString())};
					InformationUtil.setCommonStorageData(ManageAddressActivity.this, datas);
					// The list redraw for the property mode comes from here, after the default
					// address's community has been stored.
					handler.sendEmptyMessage(10018);
				}
			} else {
				handler.sendEmptyMessage(10001);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}
	}
	
	/**
	 * Deletes one property address, identified by house code and community code, by sending
	 * operation type "D" to the save endpoint.
	 */
	private void delAddr(final String houseCode, final String commCode) {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("houseCode", houseCode);
					json.put("commCode", commCode);
					json.put("userId", id);
					json.put("operType", "D");
					String response = HttpUtil.prePostWithSign(ManageAddressActivity.this,
							"/api/platform.proc?", "saveAddrInfos",
							json.toString(), handler,true);
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler
									.obtainMessage(10002);
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// A successful delete sends 10023, which reloads the list of the
							// current mode.
							handler.sendEmptyMessage(10023);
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
	 * Deletes one receiving address by its address code through the receiving address endpoint,
	 * with the same reply handling as delAddr.
	 */
	private void delReceiveAddr(final String addressCode) {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("addrCode", addressCode);
					json.put("userId", id);
					json.put("operType", "D");
					String response = HttpUtil.prePostWithSign(ManageAddressActivity.this,
							"/api/platform.proc?", "receiveAddrMag",
							json.toString(), handler,true);
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler
									.obtainMessage(10002);
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10023);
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
	 * Runs on the thread that created the activity, so every list and toast update from the worker
	 * threads goes through here.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// After a delete, the active list is queried again; that query later sends 10018 to
			// redraw.
			case 10023:{
				if (isProperty) {
					queryAddrInfo();					
				} else {
					queryReceiveAddrInfo();
				}
			}
				break;

			// Redraws with the list the worker thread has just stored in the field.
			case 10018:{
				if (isProperty) {
					setAddrList();					
				} else {
					setReceiveAddrList();
				}
			}
				break;
			case 10019:{
				Toast.makeText(ManageAddressActivity.this, "您当前还没有收件地址,请点击右上角新建地址", Toast.LENGTH_SHORT).show();
			}
				break;
			case 10001:{
					Toast.makeText(ManageAddressActivity.this,
							"网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				}
				break;
			// Shows the server's errorMsg text carried in msg.obj.
			case 10002:{
					Toast.makeText(ManageAddressActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			// 10100 and 10101 show and hide pd, guarded against null and against showing or hiding
			// it twice.
			case 10100:{
				if(null!=pd&&!pd.isShowing()){
					pd.show();					
				}
			}
				break;			
			case 10101:{
				if(null!=pd&&pd.isShowing()){
					pd.dismiss();
				}
			}
				break;			
			// An adapter requests a delete with the row position in arg1; the address marked as
			// default is refused with a toast and never sent to the server.
			case 10022:{
				int position = msg.arg1;
				if (isProperty) {
					if (StringUtils.equals("Y", ((AddrInfo) adapter.getItem(position)).defaultInd)) {
						Toast.makeText(ManageAddressActivity.this, "默认地址不能删除", Toast.LENGTH_SHORT).show();
					} else {						
						delAddr(((AddrInfo) adapter.getItem(position)).houseCode, ((AddrInfo) adapter.getItem(position)).commCode);
					}
				} else {
					if (StringUtils.equals("Y", ((ReceiveAddrInfo) receiveAdapter.getItem(position)).defaultInd)) {
						Toast.makeText(ManageAddressActivity.this, "默认地址不能删除", Toast.LENGTH_SHORT).show();
					} else {						
						delReceiveAddr(((ReceiveAddrInfo) receiveAdapter.getItem(position)).addrCode);
					}
				}
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Reads the cached "userInfo" JSON and takes user.userId into id; a JSONException is printed
	 * and id is left unchanged.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				ManageAddressActivity.this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
