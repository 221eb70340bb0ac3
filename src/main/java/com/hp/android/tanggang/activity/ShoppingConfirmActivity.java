/*
 * Builds the order-confirmation screen from a shopping cart stored as JSON in common storage.
 * onCreate loads the addresses, the cart and the user id, keeps only the selected goods of each
 * merchant in act_cart, lists them through the adapter, and shows a grand total that includes each
 * merchant's freight. Delivery times and addresses come back through onActivityResult, and each
 * row's memo is written into its cart entry as the user types. Pressing confirm checks each
 * merchant in turn, then genOrder posts the order on a worker thread and reports through handler
 * message codes. On success the handler removes the ordered goods from the stored cart, saves it,
 * and opens the bill screen with the returned order.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.Cart;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.GoodsInfo;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.ReceiveAddrInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 确认订单
 */
public class ShoppingConfirmActivity extends BaseActivity {
	private ShoppingConfirmAdapter adapter;
	private Context ctx;
	private ListView listView1;
	private TextView totalPriceText;
	private TextView addressText;
	private EditText phoneEdit;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
	 * delivery-time picker (SELECTTIME) apart from the address picker (SELECTADDRESS).
	 */
	private static int SELECTTIME = 400;
	private static int SELECTADDRESS = 300;
	/**
	 * Both address lists are reloaded from storage in onCreate and again in onActivityResult, so
	 * an index returned by the picker is looked up in the latest saved list.
	 */
	private List<AddrInfo> addrinfos = new ArrayList<AddrInfo>();
	private List<ReceiveAddrInfo> receiveAddrinfos = new ArrayList<ReceiveAddrInfo>();
	private AddrInfo selectedAddr;
	private ReceiveAddrInfo selectedReceiveAddr;
	private String address;
	/**
	 * User id read by getUserInfo from the stored userInfo JSON; it fills the phone field and is
	 * sent as both userId and phoneNo.
	 */
	private String id;
	/**
	 * Freight charged to each act_cart entry, in the same index order; generateTotalPrice fills it
	 * and genOrder sends it as masFreight.
	 */
	private double[] mFreight = {};

	/**
	 * The full stored cart, looked up by merchant code in reGenerateCart; it also holds unselected
	 * goods, and it is written back to storage after an order succeeds.
	 */
	private HashMap<String, Cart> cart = new HashMap<String, Cart>();
	/**
	 * Merchants with at least one selected good, each holding a new map of only those goods; list
	 * rows, totals and order lines all index into this list.
	 */
	private ArrayList<Cart> act_cart = new ArrayList<Cart>();

	private Order order;

	/**
	 * Guards against submitting twice: set before genOrder starts, cleared by the failure codes
	 * 10001 and 10002; on success the activity finishes instead.
	 */
	private boolean mOrdering = false;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Gson gson = new Gson();
		Type listType;
		String tmp;
		// The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds a
		// List of AddrInfo rather than untyped maps.
		listType = new TypeToken<List<AddrInfo>>() {
		}.getType();
		tmp = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "addrinfos");
		addrinfos = gson.fromJson(tmp, listType);
		tmp = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "addrinfo");
		selectedAddr = gson.fromJson(tmp, AddrInfo.class);

		listType = new TypeToken<List<ReceiveAddrInfo>>() {
		}.getType();
		tmp = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "receiveAddrinfos");
		receiveAddrinfos = gson.fromJson(tmp, listType);
		tmp = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "receiveAddrinfo");
		selectedReceiveAddr = gson.fromJson(tmp, ReceiveAddrInfo.class);

		// The layout must be set before initUI looks up its views.
		setContentView(R.layout.activity_shopping_confirm);

		ctx = this;
		SdyApplication.getInstance().addTmpActivity(this);

		tmp = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "shopping_cart");
		listType = new TypeToken<HashMap<String, Cart>>() {
		}.getType();

		// An empty stored value leaves cart as the empty map from its initializer, so the screen
		// shows no rows and a total of ￥0.00.
		if (!StringUtils.isEmpty(tmp))
			cart = gson.fromJson(tmp, listType);

		// Order matters here: id must be loaded before initUI puts it into the phone field,
		// act_cart must exist before the adapter reads it, and generateTotalPrice needs
		// totalPriceText from initUI.
		getUserInfo();
		generateActCart();
		initUI();
		generateTotalPrice();
	}

	private void initUI() {
		addressText = (TextView) findViewById(R.id.addText);
		phoneEdit = (EditText) findViewById(R.id.editText1);
		phoneEdit.setText(id);
		setReceiveAddress();
		RelativeLayout addressField = (RelativeLayout) findViewById(R.id.address_field);
		RelativeLayout payBtn = (RelativeLayout) findViewById(R.id.confirmOrder);

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// Opens the address picker with the fromShoppingOrTakeaway flag; its answer comes back
		// through onActivityResult with SELECTADDRESS.
		addressField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ShoppingConfirmActivity.this, SelectReceiveAddressActivity.class);
				i.putExtra("fromShoppingOrTakeaway", true);
				startActivityForResult(i, SELECTADDRESS);
			}
		});

		totalPriceText = (TextView) findViewById(R.id.total_price_text);
		listView1 = (ListView) findViewById(R.id.listView1);
		adapter = new ShoppingConfirmAdapter();
		listView1.setAdapter(adapter);

		payBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The address is taken from the label text, so a chosen address is known only
				// through what setAddress or setReceiveAddress wrote there.
				address = addressText.getText().toString();
				boolean t = true;
				if (!StringUtils.isEmpty(address)) {
					// Stops at the first merchant with no deliverySet or no chosen time, shows one
					// toast naming that merchant, and blocks the order.
					for (int i = 0; i < act_cart.size(); i++) {
						Cart cc = act_cart.get(i);
						if (cc.m.deliverySet == null) {
							Toast.makeText(ShoppingConfirmActivity.this,
									"商家" + cc.m.merchant.merchantName + "无法派送",
									Toast.LENGTH_SHORT).show();
							t = false;
							break;
						}

						if (StringUtils.isEmpty(cc.m.t)) {
							Toast.makeText(ShoppingConfirmActivity.this,
									"还未选择商家" + cc.m.merchant.merchantName + "的货物派送时间",
									Toast.LENGTH_SHORT).show();
							t = false;
							break;
						}
					}

					// mOrdering drops extra taps while a request is already running.
					if (t && !mOrdering) {
						mOrdering = true;
						genOrder();
					}
				} else {
					Toast.makeText(ShoppingConfirmActivity.this, "请选择收货地址", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * For each merchant in act_cart, removes every key of its goods map from the same merchant's
	 * entry in cart, then drops the merchant from cart once nothing is left; unselected goods stay
	 * behind for a later order.
	 */
	private void reGenerateCart() {
		for (int i = 0; i < act_cart.size(); i++) {
			Cart c = act_cart.get(i);
			Iterator<String> it1 = c.g.keySet().iterator();
			while (it1.hasNext())
				cart.get(c.m.merchant.merchantCode).g.remove(it1.next());
			if (cart.get(c.m.merchant.merchantCode).g.size() == 0)
				cart.remove(c.m.merchant.merchantCode);
		}
	}

	/**
	 * Copies only goods flagged isSelected into a new map keyed goodsCode + "&" + goodsPropId, for
	 * example "A12&3"; a merchant with none selected gets no entry. c1.m is the same object as in
	 * cart, not a copy, so writes to m.t and m.m made on this screen are also visible through
	 * cart.
	 */
	private void generateActCart() {
		Iterator<String> it = cart.keySet().iterator();
		while (it.hasNext()) {
			Cart c = cart.get(it.next());
			Cart c1 = new Cart();

			Iterator<String> it1 = c.g.keySet().iterator();
			HashMap<String, GoodsInfo> item = new HashMap<String, GoodsInfo>();
			while (it1.hasNext()) {
				GoodsInfo g = c.g.get(it1.next());
				if (g.isSelected)
					item.put(g.goods.goodsCode + "&" + g.goods.goodsPropId, g);
			}
			if (item.size() > 0) {
				c1.g = item;
				c1.m = c.m;
				act_cart.add(c1);
			}
		}
	}

	/**
	 * Sums cost × count per merchant, adds freight, and stores each merchant's freight in
	 * mFreight. Double.parseDouble throws NumberFormatException on a non-numeric goodsCost or
	 * freight amount.
	 */
	private void generateTotalPrice() {
		double price = 0;
		// 每个商家的费用
		double[] prices = new double[act_cart.size()];
		mFreight = new double[prices.length];
		int i;
		for (i = 0; i < act_cart.size(); i++) {
			Cart c = act_cart.get(i);
			Iterator<String> it = c.g.keySet().iterator();
			while (it.hasNext()) {
				GoodsInfo g = c.g.get(it.next());
				prices[i] = prices[i] + g.goods.goodsCnt * Double.parseDouble(g.goods.goodsCost);
			}
			double freight = 0;
			// With a free-freight threshold, freight is added only when the goods subtotal is
			// below it. Without a threshold, freightAmt is always added, and a merchant with no
			// deliverySet pays none. Example: 2 × 12.50 = 25.00 against a threshold of 30 with
			// freightAmt 5 gives 30.00; goods worth exactly 30.00 also stay at 30.00.
			if (c.m.deliverySet != null && !StringUtils.isEmpty(c.m.deliverySet.freeFreightAmt)) {
				double freeFreight = Double.parseDouble(c.m.deliverySet.freeFreightAmt);// 当前商家免运费价格
				if (prices[i] < freeFreight) {
					freight = Double.parseDouble(c.m.deliverySet.freightAmt);
					prices[i] += freight;
				}
			} else {
				freight = c.m.deliverySet != null ? Double
						.parseDouble(c.m.deliverySet.freightAmt) : 0;
				prices[i] += freight;
			}

			// Records 0 when the threshold is met, so masFreight matches what the row shows.
			mFreight[i] = freight;
		}

		for (i = 0; i < prices.length; i++) {
			price += prices[i];
		}

		totalPriceText.setText("￥" + String.format("%.2f", price));
	}

	/**
	 * Builds and posts the order on a new thread so the network call stays off the main thread;
	 * every outcome goes back through handler, because only the main thread may touch views.
	 */
	private void genOrder() {
		new Thread() {
			@Override
			public void run() {
				// Reads id again so the request uses the currently stored user.
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					String extCode = " ";
					json.put("userId", id);
					json.put("orderType", "G");
					json.put("phoneNo", id);
					// The order-level freight is always "0.00"; actual freight goes per merchant
					// in masFreight.
					json.put("freight", "0.00");
					json.put("addrDesc", address);
					json.put("extCode", extCode);

					JSONArray goodsList = new JSONArray();
					JSONArray merchantList = new JSONArray();
					for (int i = 0; i < act_cart.size(); i++) {
						Cart c = act_cart.get(i);
						JSONObject mTmp = new JSONObject();
						mTmp.put("merchantCode", c.m.merchant.merchantCode);
						mTmp.put("deliveryTime", c.m.t);
						mTmp.put("leaveMsg", c.m.m);
						// mFreight[i] matches act_cart.get(i) because generateTotalPrice filled
						// both in the same loop order.
						mTmp.put("masFreight", String.format("%.2f", mFreight[i]));
						merchantList.put(mTmp);

						HashMap<String, GoodsInfo> map = c.g;
						for (Entry<String, GoodsInfo> stringGoodsEntry : map.entrySet()) {
							JSONObject listItem = new JSONObject();
							JSONObject tmp = new JSONObject();
							GoodsInfo g = map.get(stringGoodsEntry.getKey());
							tmp.put("goodsCode", g.goods.goodsCode);
							// A goodsPropId stored as the text "null" is sent as "0".
							if (StringUtils.equals("null", g.goods.goodsPropId))
								tmp.put("goodsPropId", "0");
							else
								tmp.put("goodsPropId", g.goods.goodsPropId);
							listItem.put("id", tmp);
							listItem.put("merchantCode", g.goods.merchantCode);
							listItem.put("goodsDesc", g.goods.goodsDesc);
							listItem.put("goodsCount", String.valueOf(g.goods.goodsCnt));
							listItem.put("price", g.goods.goodsCost);
							listItem.put("offAmt", "0.00");
							// The line total is cost × count, formatted to two decimals, for
							// example "12.50" × 2 gives "25.00"; offAmt is always "0.00".
							listItem.put(
									"totalPrice",
									String.format("%.2f",
											Double.parseDouble(g.goods.goodsCost) * g.goods.goodsCnt));
							goodsList.put(listItem);
						}
					}

					json.put("merchantOrderSetList", merchantList);
					json.put("orderGoodsList", goodsList);
					String response;

					response = HttpUtil.prePostWithSign(ShoppingConfirmActivity.this,
							"/api/platform.proc?", "genOrderInfo", json.toString(), handler, true);


					// An empty reply or the literal "error" is reported as 10001, which shows the
					// network toast and allows another try.
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {

						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// order is assigned before 10056 is sent, so the handler can pass it to
						// the bill screen; it comes from the first element of genOrderList.
						if (StringUtils.equals("00000000", errCode)) {
							Gson gson = new Gson();
							order = gson.fromJson(json1.getJSONArray("genOrderList").getJSONObject(0)
									.getJSONObject("order").toString(), Order.class);
							handler.sendEmptyMessage(10056);
						} else {
							// For any other errorCode, the server's errorMsg travels in msg.obj
							// and is shown by case 10002.
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}
					}

				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (NumberFormatException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	};

	/**
	 * Takes user.userId from the stored userInfo JSON; on a JSONException it prints the trace and
	 * leaves id unchanged, which is null if it was never set.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			json = json.getJSONObject("user");

			id = json.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Formats a community address, for example commName "X", towerNo "5", houseNo "301" gives "X
	 * 5号301室".
	 */
	private void setAddress() {
		addressText.setText(selectedAddr.commName + " " + selectedAddr.towerNo + "号" + selectedAddr.houseNo + "室");
	}

	/**
	 * Joins state, city, district and address line with no separators; with no selection the label
	 * keeps whatever text it already has.
	 */
	private void setReceiveAddress() {
		if (selectedReceiveAddr != null) {
			addressText.setText(selectedReceiveAddr.stateName + selectedReceiveAddr.cityName
					+ selectedReceiveAddr.district + selectedReceiveAddr.addressLine);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Gson gson = new Gson();
		Type listType;
		String tmp;
		listType = new TypeToken<List<AddrInfo>>() {
		}.getType();
		tmp = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "addrinfos");
		addrinfos = gson.fromJson(tmp, listType);

		listType = new TypeToken<List<ReceiveAddrInfo>>() {
		}.getType();
		tmp = InformationUtil.getCommonStorageData(ShoppingConfirmActivity.this, "receiveAddrinfos");
		receiveAddrinfos = gson.fromJson(tmp, listType);
		if (SELECTADDRESS == requestCode) {
			int SELECTED_ONE = 100;
			if (SELECTED_ONE == resultCode) {
				int idx = data.getExtras().getInt("idx");
				selectedAddr = addrinfos.get(idx);
				setAddress();
			}
			if (resultCode == 101) {
				int idx = data.getExtras().getInt("idx");
				selectedReceiveAddr = receiveAddrinfos.get(idx);

				setReceiveAddress();
			}

		} else {
			if (SELECTTIME == requestCode) {
				if (resultCode == 100) {
					String deliveryTime = data.getExtras().getString("time");
					// position is the index the adapter put in the intent (viewHolder.ref), so the
					// picked time lands in that act_cart entry's m.t; notifyDataSetChanged then
					// redraws the row's time text.
					act_cart.get(data.getExtras().getInt("position")).m.t = deliveryTime;
					adapter.notifyDataSetChanged();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);

		}
	}

	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * update views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears mOrdering so the confirm button works again after a failure.
			case 10001:
				mOrdering = false;
				Toast.makeText(ShoppingConfirmActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;

			// 10100 shows pd and 10101 hides it, each only if pd exists and is not already in that
			// state.
			case 10100:
				if (pd != null) {
					if (!pd.isShowing())
						pd.show();
				}
				break;
			case 10101:
				if (pd != null) {
					if (pd.isShowing())
						pd.dismiss();
				}
				break;

			case 10002:
				mOrdering = false;
				Toast.makeText(ShoppingConfirmActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// On success: remove the ordered goods from cart, save cart under "shopping_cart",
			// open the bill screen with order, and finish this screen.
			case 10056:
				reGenerateCart();
				Gson gson = new Gson();
				Data[] datas = { new Data("shopping_cart", gson.toJson(cart)) };
				InformationUtil.setCommonStorageData(ShoppingConfirmActivity.this, datas);

				Toast.makeText(ShoppingConfirmActivity.this, "订单已生成,请尽快支付", Toast.LENGTH_SHORT).show();

				Intent i = new Intent(ShoppingConfirmActivity.this, ShoppingBillActivity.class);
				i.putExtra("order", order);
				startActivity(i);

				finish();

				break;

			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Shows one row per act_cart entry; getItem is not used because rows read act_cart directly by
	 * position.
	 */
	class ShoppingConfirmAdapter extends BaseAdapter {

		public ShoppingConfirmAdapter() {
		}

		@Override
		public int getCount() {
			return act_cart.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Uses the view-holder pattern: a new view is inflated and its holder is stored with
		 * setTag at the end, so a recycled view brings its holder back through getTag.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			final UserInfoViewHolder viewHolder;
			if (view == null) {
				viewHolder = new UserInfoViewHolder();
				view = LayoutInflater.from(ctx).inflate(R.layout.shopping_confirm_item_layout, null);

				viewHolder.title = (TextView) view.findViewById(R.id.title);

				viewHolder.time = (TextView) view.findViewById(R.id.timeText);
				viewHolder.timeField = (RelativeLayout) view.findViewById(R.id.time_field);

				viewHolder.phoneNo = (TextView) view.findViewById(R.id.phoneText);
				viewHolder.callField = (RelativeLayout) view.findViewById(R.id.call_field);

				viewHolder.memo = (EditText) view.findViewById(R.id.memo_edit);

				viewHolder.contentField = (RelativeLayout) view.findViewById(R.id.content_field);
				viewHolder.priceText = (TextView) view.findViewById(R.id.priceText);
				viewHolder.freightText = (TextView) view.findViewById(R.id.freightText);
				viewHolder.sumPriceText = (TextView) view.findViewById(R.id.sumPrice);
			} else
				viewHolder = (UserInfoViewHolder) view.getTag();

			// ref is refreshed on every bind; the time picker and the memo watcher read it when an
			// event happens, so they follow the row the view shows now.
			viewHolder.ref = position;

			final Cart c = act_cart.get(position);

			viewHolder.title.setText(c.m.merchant.merchantName);
			viewHolder.phoneNo.setText(c.m.merchant.contactMobileNo);

			HashMap<String, GoodsInfo> gl = c.g;

			Iterator<String> it = gl.keySet().iterator();
			int i = 1;
			double price = 0;
			// A recycled view still holds the previous merchant's goods, so they are cleared
			// before this merchant's goods are added.
			viewHolder.contentField.removeAllViews();

			while (it.hasNext()) {
				GoodsInfo g = gl.get(it.next());
				// i counts goods from 1 and position + 1 is passed as id; generateContentView uses
				// both to build unique view ids.
				viewHolder.contentField.addView(generateContentView(i, position + 1, g));
				price += Double.parseDouble(g.goods.goodsCost) * g.goods.goodsCnt;
				i++;
			}
			viewHolder.priceText.setText("￥" + String.format("%.2f", price));

			// Uses the same freight rule as generateTotalPrice, for display; at or above the
			// threshold it shows ￥0.00 with the threshold amount.
			double freight = 0;
			if (c.m.deliverySet != null && !StringUtils.isEmpty(c.m.deliverySet.freeFreightAmt)) {
				double freeFreight = Double.parseDouble(c.m.deliverySet.freeFreightAmt);// 当前商家免运费价格
				if (price >= freeFreight) {
					viewHolder.freightText.setText("￥0.00(满" + c.m.deliverySet.freeFreightAmt + "免运费)");
					viewHolder.sumPriceText.setText("￥" + String.format("%.2f", price));
				} else {
					freight = Double.parseDouble(c.m.deliverySet.freightAmt);
					viewHolder.freightText.setText("￥" + String.format("%.2f", freight));
					viewHolder.sumPriceText.setText("￥" + String.format("%.2f", price + freight));
				}
			} else {
				freight = c.m.deliverySet != null ? Double
						.parseDouble(c.m.deliverySet.freightAmt) : 0;
				viewHolder.freightText.setText("￥" + String.format("%.2f", freight));
				viewHolder.sumPriceText.setText("￥" + String.format("%.2f", price + freight));
			}

			listView1.requestFocus();

			if (StringUtils.isNotEmpty(c.m.t)) {
				viewHolder.time.setText(c.m.t);
			} else {
				viewHolder.time.setText("请选择配送时间");
			}

			// The time field reacts only for a merchant with a deliverySet; otherwise the listener
			// is cleared so a recycled view does not keep an old one.
			if (c.m.deliverySet != null) {
				viewHolder.timeField.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(ShoppingConfirmActivity.this, ShoppingSelectDeliveryTime.class);
						i.putExtra("position", viewHolder.ref);
						i.putExtra("merchantInfo", act_cart.get(position).m);
						startActivityForResult(i, SELECTTIME);
					}
				});
			} else {
				viewHolder.timeField.setOnClickListener(null);
			}

			// Removing the previous watcher before setText stops watchers from piling up on a
			// recycled EditText and stops setText from firing a stale one.
			if (viewHolder.watcher != null)
				viewHolder.memo.removeTextChangedListener(viewHolder.watcher);
			viewHolder.memo.setText(act_cart.get(position).m.m);
			viewHolder.watcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					// Stores the memo in the m.m field of the act_cart entry at ref; genOrder
					// sends it as leaveMsg.
					act_cart.get(viewHolder.ref).m.m = s.toString();
				}
			};
			viewHolder.memo.addTextChangedListener(viewHolder.watcher);

			// The row index travels in the view tag; the click opens the dialer with the
			// merchant's contactMobileNo filled in rather than placing the call.
			viewHolder.callField.setTag(position);
			viewHolder.callField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int i = (Integer) v.getTag();
					Toast.makeText(ctx, "联系" + act_cart.get(i).m.merchant.merchantName,
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + act_cart.get(i).m.merchant.contactMobileNo));
					startActivity(intent);
				}
			});
			view.setTag(viewHolder);
			return view;
		}

		public class UserInfoViewHolder {
			public TextView title;
			public RelativeLayout contentField;

			public TextView time;
			public RelativeLayout timeField;

			public TextView phoneNo;
			public RelativeLayout callField;

			public EditText memo;

			public TextView priceText;
			public TextView freightText;
			public TextView sumPriceText;
			public int ref;
			public TextWatcher watcher;
		}

		/**
		 * Builds one 60dp goods line. Its id is id * 100 + idx, and each line after the first is
		 * laid out below the line before it. Example: the second good of row 0 gets id 102 and
		 * sits below 101.
		 */
		public RelativeLayout generateContentView(int idx, int id, GoodsInfo g) {
			RelativeLayout root = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					dip2px(60));
			root.setId(id * 100 + idx);
			root.setBackgroundResource(R.color.white);

			if (idx == 1) {
				rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				rl.addRule(RelativeLayout.BELOW, id * 100 + idx - 1);
			}

			root.setLayoutParams(rl);

			ImageView img = new ImageView(ctx);
			RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(dip2px(80),
					dip2px(55));
			rl1.addRule(RelativeLayout.CENTER_VERTICAL);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rl1.setMargins(dip2px(10), 0, 0, 0);

			img.setScaleType(ImageView.ScaleType.CENTER_CROP);

			img.setLayoutParams(rl1);

			// The image is requested only when goodsImage is not empty; the URL uses goodsCode as
			// idKey, and defaultpic01 is shown if loading fails.
			if (!StringUtils.isEmpty(g.goods.goodsImage)) {
				String url = HttpUtil.SERVER + "/file/download?attachType=C&idKey="
						+ g.goods.goodsCode;
				Glide.with(ShoppingConfirmActivity.this).load(url).error(R.drawable.defaultpic01).into(img);
			}

			root.addView(img);

			TextView t = new TextView(ctx);
			RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(dip2px(150),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl2.addRule(RelativeLayout.CENTER_VERTICAL);
			rl2.setMargins(dip2px(100), 0, 0, 0);
			// Appends the property description unless goodsPropId is the text "null".
			if (StringUtils.equals("null", g.goods.goodsPropId)) {
				t.setText(g.goods.goodsName);
			} else {
				t.setText(g.goods.goodsName + "(" + g.goods.goodsPropDesc + ")");
			}
			t.setTextColor(ctx.getResources().getColor(R.color.black));
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

			t.setLayoutParams(rl2);
			root.addView(t);

			TextView t1 = new TextView(ctx);
			rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl2.addRule(RelativeLayout.CENTER_VERTICAL);
			rl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl2.setMargins(0, 0, dip2px(5), 0);
			t1.setText("￥" + g.goods.goodsCost);
			t1.setTextColor(ctx.getResources().getColor(R.color.black));
			t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			t1.setGravity(Gravity.RIGHT);
			t1.setLayoutParams(rl2);
			// The price label gets id idx + 10000 + id * 100, for example 10102, so the count
			// label below can anchor to it with BELOW.
			t1.setId(idx + 10000 + id * 100);
			root.addView(t1);

			t1 = new TextView(ctx);
			rl2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl2.addRule(RelativeLayout.BELOW, idx + 10000 + id * 100);
			rl2.setMargins(0, dip2px(3), dip2px(5), 0);
			t1.setText("x" + g.goods.goodsCnt);
			t1.setTextColor(ctx.getResources().getColor(R.color.sex_text_gray));
			t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			t1.setGravity(Gravity.RIGHT);
			t1.setLayoutParams(rl2);
			root.addView(t1);

			// A 1px line at the bottom of each goods line separates it from the next.
			View v = new View(ctx);
			rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			v.setBackgroundResource(R.color.split_gray);

			v.setLayoutParams(rl);
			root.addView(v);

			return root;
		}

		/**
		 * Converts dp to pixels using the screen density, rounded to the nearest pixel: 60dp at
		 * density 2.0 gives (int) 120.5 = 120.
		 */
		public int dip2px(float dpValue) {
			float scale = getResources().getDisplayMetrics().density;
			return (int) (dpValue * scale + 0.5f);
		}
	}

}
