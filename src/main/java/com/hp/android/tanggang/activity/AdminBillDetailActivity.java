/*
 * Shows one order to the merchant. onCreate reads the ids and shows the order number from the
 * extra at once, then queryOrderInfo fetches the order on a worker thread. The worker parses the
 * reply into order, goodsList and orderGoodsList, then posts 10043, so showOrder reads those
 * fields on the main thread only after all three are set. An empty or "error" reply and JSON
 * errors post 10001, and a non-zero errorCode posts 10002 with the server's errorMsg; in both
 * cases the detail fields stay blank.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.OrderGoodsBeanList;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merchant's view of one order (extras "orderid", "customerId"), loaded with queryOrderInfo.
 */
public class AdminBillDetailActivity extends BaseActivity {
	/**
	 * Indexed by the first letter of orderStatus: 'A' is 0, through 'I' at 8, the last of the nine
	 * entries.
	 */
	private int[] state_text_resource = { R.string.wait_pay_text,
			R.string.wait_deliver_text, R.string.wait_confirm_text,
			R.string.completed_text, R.string.refunding_text,
			R.string.refunding_money_text, R.string.refunding_failed_text,
			R.string.refunding_money_success_text, R.string.canceld_text };

	/**
	 * id is the logged-in user's id, filled by getUserInfo on the worker thread.
	 */
	private String orderid, customerId, id;
	private TextView orderIdText, state, date, goodsText, money, address, phone,
			deliveryTime, leaveMsg;
	private Order order;
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private ArrayList<OrderGoodsBeanList> orderGoodsList = new ArrayList<OrderGoodsBeanList>();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 10100 and 10101 are not posted by code in this class; the handler is passed to
			// HttpUtil.prePostWithSign.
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
			case 10001:
				Toast.makeText(AdminBillDetailActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				// msg.obj holds the errorMsg text taken from the reply.
				Toast.makeText(AdminBillDetailActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10043:
				showOrder();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_bill_detail);
		orderid = getIntent().getStringExtra("orderid");
		customerId = getIntent().getStringExtra("customerId");
		initUI();
		queryOrderInfo();
	}

	private void initUI() {
		ImageView back = (ImageView) findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		orderIdText = (TextView) findViewById(R.id.order_id);
		state = (TextView) findViewById(R.id.state);
		date = (TextView) findViewById(R.id.date);
		goodsText = (TextView) findViewById(R.id.goodsList);
		money = (TextView) findViewById(R.id.money);
		address = (TextView) findViewById(R.id.address);
		phone = (TextView) findViewById(R.id.phone);
		deliveryTime = (TextView) findViewById(R.id.deliveryTime);
		leaveMsg = (TextView) findViewById(R.id.leaveMsg);
		// The extra's id is shown until the loaded order replaces it in showOrder.
		orderIdText.setText("订单号:" + orderid);
	}

	private void showOrder() {
		// Must run only after 10043, because order is null until queryOrderInfo succeeds.
		orderIdText.setText("订单号:" + order.orderId);
		date.setText("下单时间:" + order.orderTime);
		state.setText(stateText(order.orderStatus));

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < orderGoodsList.size(); i++) {
			OrderGoodsBeanList bean = orderGoodsList.get(i);
			if (bean == null || bean.orderGoods == null) {
				continue;
			}
			// goodsList is paired with orderGoodsBeanList by index; the goods description stands
			// in when no name is there.
			Goods goods = i < goodsList.size() ? goodsList.get(i) : null;
			sb.append(goods != null ? goods.goodsName : bean.orderGoods.goodsDesc);
			if (bean.goodsProp != null) {
				sb.append("(").append(bean.goodsProp.goodsSpec).append(" ")
						.append(bean.goodsProp.goodsColor).append(" ")
						.append(bean.goodsProp.goodsTaste).append(")");
			}
			// A row reads, for example, "name(spec color taste) ￥12.5 x 2"; the trim below removes
			// the last newline.
			sb.append(" ￥").append(bean.orderGoods.price).append(" x ")
					.append(bean.orderGoods.goodsCount).append("\n");
		}
		goodsText.setText(sb.toString().trim());

		StringBuilder amt = new StringBuilder();
		// Total and discount lines appear only when non-empty, freight always, the packing charge
		// only for orderType "C", and the amount paid last with no trailing newline.
		if (!StringUtils.isEmpty(order.totalPrice)) {
			amt.append("商品金额:￥").append(order.totalPrice).append("\n");
		}
		if (!StringUtils.isEmpty(order.offAmt)) {
			amt.append("优惠:￥").append(order.offAmt).append("\n");
		}
		amt.append("运费:￥").append(order.freight).append("\n");
		if (StringUtils.equals("C", order.orderType)) {
			amt.append("打包费:￥").append(order.packCharge).append("\n");
		}
		amt.append("实付:￥").append(order.actAmt);
		money.setText(amt.toString());

		address.setText("收货地址:" + order.addrDesc);
		phone.setText("联系电话:" + order.phoneNo);
		setOptional(deliveryTime, "配送时间:", order.deliveryTime);
		setOptional(leaveMsg, "买家留言:", order.leaveMsg);
	}

	private void setOptional(TextView view, String label, String value) {
		// An empty or null value hides the row instead of leaving a bare label.
		if (StringUtils.isEmpty(value)) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(label + value);
			view.setVisibility(View.VISIBLE);
		}
	}

	/** Same labels as AdminBillAdapter; an unknown letter shows nothing. */
	private String stateText(String status) {
		if (StringUtils.isEmpty(status)) {
			return "";
		}
		// Only the first character counts: "E…" maps to index 4, refunding_text.
		char c = status.charAt(0);
		if (c >= 'A' && c <= 'I') {
			return getString(state_text_resource[c - 'A']);
		} else if (c == 'J') {
			return "已删除";
		} else if (c == 'N') {
			return "待兑换";
		}
		return "";
	}

	private void getUserInfo() {
		// Reads the stored "userInfo" JSON and takes user.userId; on a JSON error id keeps its old
		// value.
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order is looked up for its customer; without a customerId the merchant's own id is
	 * sent.
	 */
	private void queryOrderInfo() {
		new Thread() {
			@Override
			public void run() {
				try {
					getUserInfo();
					JSONObject json = new JSONObject();
					json.put("orderId", orderid);
					// An empty customerId falls back to the merchant's own id from getUserInfo.
					json.put("userId", StringUtils.isEmpty(customerId) ? id : customerId);
					String response = HttpUtil.prePostWithSign(AdminBillDetailActivity.this,
							"/api/platform.proc?", "queryOrderInfo", json.toString(), handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					}
					JSONObject j = new JSONObject(response);
					// Any code other than "00000000" is treated as a server error.
					if (!StringUtils.equals("00000000", j.getString("errorCode"))) {
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = j.getString("errorMsg");
						handler.sendMessage(msg);
						return;
					}
					Gson gson = new Gson();
					Order o = gson.fromJson(j.getJSONObject("order").toString(), Order.class);
					ArrayList<Goods> gl = new ArrayList<Goods>();
					ArrayList<OrderGoodsBeanList> ogl = new ArrayList<OrderGoodsBeanList>();
					// A missing key leaves an empty list, so showOrder simply shows no goods rows.
					if (j.has("goodsList")) {
						gl = gson.fromJson(j.getJSONArray("goodsList").toString(),
								new TypeToken<ArrayList<Goods>>() {
								}.getType());
					}
					if (j.has("orderGoodsBeanList")) {
						ogl = gson.fromJson(j.getJSONArray("orderGoodsBeanList").toString(),
								new TypeToken<ArrayList<OrderGoodsBeanList>>() {
								}.getType());
					}
					// The three fields are swapped in together just before posting 10043, so the
					// main thread never sees a half-parsed reply.
					order = o;
					goodsList = gl;
					orderGoodsList = ogl;
					handler.sendEmptyMessage(10043);
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
}
