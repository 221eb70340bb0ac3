/*
 * Lets a staff user pick one chargeable goods item for a repair work order, then hands the work
 * order and the chosen goods code to AdminRepairFixPriceActivity. Each onResume finds the merchant
 * code, either from the cached "workcomm" record or by fetching it with queryWorkingComm, and then
 * queryMerchantsGoods loads that merchant's goods. Both requests run on their own threads and
 * report back only through handler message codes, so all view and list changes happen on the main
 * thread. The list rows and the state_list flags share their indices with goodsList, and setList
 * rebuilds both after each load.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminRepairProductSelectActivity extends BaseActivity {

	private ListView listview;
	private HobbyAdapter adapter;
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	/**
	 * Holds one checked flag per row, at the same index as in goodsList. It stays null until the
	 * first goods list arrives, so the confirm button does nothing before then.
	 */
	private boolean[] state_list;

	/**
	 * Holds the full queryEstateEmp response. The worker thread assigns it before posting 10053,
	 * and the handler then reads merchantCode from its top level.
	 */
	private JSONObject workcomm;

	private String merchantCode;

	private String customerId;
	private String id;
	private String goodsCode = "";
	private String workOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_admin_repair_product);
		workOrder = getIntent().getExtras().getString("workOrder");

		initUI();
	}

	private void initUI() {
		ImageView confirm = (ImageView) findViewById(R.id.confirm);

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The lowest checked index wins; for example, flags [false, true, false] select
				// goodsList.get(1).goodsCode.
				boolean hasSelected = false;
				if (state_list != null && state_list.length > 0) {
					for (int i = 0; i < state_list.length; ++i) {
						if (state_list[i]) {
							hasSelected = true;
							goodsCode = goodsList.get(i).goodsCode;
							break;
						}
					}

					if (hasSelected) {
						Intent intent = new Intent(AdminRepairProductSelectActivity.this,
								AdminRepairFixPriceActivity.class);
						intent.putExtra("workOrder", workOrder);
						intent.putExtra("goodsCode", goodsCode);
						startActivity(intent);
					} else {
						Toast.makeText(AdminRepairProductSelectActivity.this, "请先选择一个收费项目", Toast.LENGTH_SHORT).show();
					}
				}

			}

		});

		listview = (ListView) findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// single selection: only the tapped item stays checked
				for (int i = 0; i < state_list.length; ++i) {
					// For example, tapping position 2 of three rows leaves [false, false, true].
					// Rows exist only after setList has set the adapter, so state_list is non-null
					// here.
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

	@Override
	protected void onResume() {
		super.onResume();

		// A non-empty cache skips the employee lookup; the 10053 branch writes this cache from the
		// response that queryWorkingComm fetched.
		String workingCommunity = InformationUtil.getCommonStorageData(this, "workcomm");
		if (StringUtils.isEmpty(workingCommunity)) {
			queryWorkingComm();
		} else {
			try {
				workcomm = new JSONObject(workingCommunity);
				merchantCode = workcomm.getString("merchantCode");
				queryMerchantsGoods();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(AdminRepairProductSelectActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			// Codes 10100 and 10101 show or hide pd only when its visibility differs, so a
			// repeated message changes nothing.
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

			case 10002:
				Toast.makeText(AdminRepairProductSelectActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			case 10053:
				// cache the working community, then load its goods
				Data[] datas = new Data[1];
				datas[0] = new Data("workcomm", workcomm.toString());
				InformationUtil.setCommonStorageData(AdminRepairProductSelectActivity.this, datas);
				try {
					merchantCode = workcomm.getString("merchantCode");
					queryMerchantsGoods();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;

			case 10054:
				Toast.makeText(AdminRepairProductSelectActivity.this, "您还不是任何一个小区的物业工作人员", Toast.LENGTH_SHORT)
						.show();
				break;

			case 10078:
				// Swaps in the fresh list built on the worker thread. setList then resets every
				// flag to unchecked, so a reload clears any earlier choice.
				goodsList = (ArrayList<Goods>) msg.obj;
				setList();
				break;

			case 10079:
				Toast.makeText(AdminRepairProductSelectActivity.this, "未找到商品,不能进行定价", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	private void setList() {

		// Row text is each goods name in list order.
		String[] textList = new String[goodsList.size()];
		state_list = new boolean[textList.length];

		for (int i = 0; i < goodsList.size(); ++i) {
			textList[i] = goodsList.get(i).goodsName;
			state_list[i] = false;
		}

		adapter.setTextDataSource(textList);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
	}

	/**
	 * Fills customerId and id from the cached "userInfo" JSON, running on whichever worker thread
	 * is about to build a request. If parsing fails, the fields keep their earlier values.
	 */
	private void getUserInfo() {
		String userInfo = InformationUtil.getCommonStorageData(this, "userInfo");

		try {
			JSONObject json = new JSONObject(userInfo);
			customerId = json.getJSONObject("customer").getString("customerId");
			id = json.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void queryMerchantsGoods() {
		new Thread() {

			@Override
			public void run() {

				JSONObject json = new JSONObject();
				getUserInfo();

				try {
					json.put("merchantCode", merchantCode);
					json.put("userId", id);

					// This blocking call runs on the worker thread; an empty or "error" reply
					// shows the network toast through code 10001.
					String returnValue = HttpUtil.prePostWithSign(AdminRepairProductSelectActivity.this,
							"/api/platform.proc?", "queryMerchantGoods", json.toString(), handler, true);

					if (StringUtils.isEmpty(returnValue) || StringUtils.equals("error", returnValue)) {
						handler.sendEmptyMessage(10001);

					} else {
						JSONObject json1 = new JSONObject(returnValue);
						String error_code = json1.getString("errorCode");
						// Any errorCode other than "00000000" shows the server's errorMsg through
						// code 10002.
						if (!StringUtils.equals("00000000", error_code)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);

						} else {
							JSONArray list = json1.getJSONArray("goodsList");
							if (list == null || list.length() == 0) {
								handler.sendEmptyMessage(10079);
							} else {
								Gson gson = new Gson();
								// Filled into a fresh list so repeated resumes do not duplicate
								// entries; the main thread swaps it in.
								ArrayList<Goods> newList = new ArrayList<Goods>();
								for (int i = 0; i < list.length(); ++i) {
									// Each array element nests its goods fields under a "goods"
									// key, which Gson maps onto Goods.
									JSONObject obj = list.getJSONObject(i).getJSONObject("goods");
									Goods goods = gson.fromJson(obj.toString(), Goods.class);
									newList.add(goods);
								}
								Message msg = handler.obtainMessage();
								msg.what = 10078;
								msg.obj = newList;
								handler.sendMessage(msg);
							}
						}
					}
				} catch (JSONException e) {
					// A reply with malformed or missing fields is reported the same way as a
					// network failure.
					handler.sendEmptyMessage(10001);
				}

			}

		}.start();
	}

	private void queryWorkingComm() {
		new Thread() {
			@Override
			public void run() {

				getUserInfo();

				JSONObject json = new JSONObject();
				try {
					json.put("customerId", customerId);

					String returnValue = HttpUtil.prePostWithSign(AdminRepairProductSelectActivity.this,
							"/api/platform.proc?", "queryEstateEmp", json.toString(), handler, true);

					if (StringUtils.isEmpty(returnValue) || StringUtils.equals("error", returnValue)) {
						handler.sendEmptyMessage(10001);

					} else {
						JSONObject json1 = new JSONObject(returnValue);
						String error_code = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", error_code)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);

						} else {
							JSONObject employee = json1.getJSONObject("estateEmp");
							// An empty estateEmp object means the user is not staff in any
							// community (code 10054), and nothing is cached.
							if (employee == null || employee.length() == 0) {
								handler.sendEmptyMessage(10054);
							} else {
								workcomm = json1;
								handler.sendEmptyMessage(10053);
							}
						}
					}

				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}

		}.start();

	}
}
