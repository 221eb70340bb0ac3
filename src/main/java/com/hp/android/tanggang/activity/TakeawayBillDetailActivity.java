/*
 * Shows the details of one order and lets the user act on it. Each time the screen resumes, a
 * worker thread sends a signed "queryOrderInfo" request, parses the order, the merchant and the
 * two goods arrays into fields, then posts 10043. The main-thread handler then fills the text
 * views and shows the action area that fits the order's status letter. Buttons either open another
 * screen with the order data and close this one, or call changeOrderStatus, which closes the
 * screen once the server accepts. Transport or parse failures post 10001, and server rejections
 * post 10002 carrying the server's message.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.OrderGoodsBeanList;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeawayBillDetailActivity extends BaseActivity {
	/**
	 * Indexed by status position: 0 for A, 1 for B, 2 for C, 3 for D (except types B and H), 4 to
	 * 8 for E to I. Statuses J and N use literal text instead.
	 */
	private int[] state_text_resource = { R.string.wait_pay_text,
			R.string.wait_deliver_text, R.string.wait_confirm_text,
			R.string.completed_text, R.string.refunding_text,
			R.string.refunding_money_text, R.string.refunding_failed_text,
			R.string.refunding_money_success_text, R.string.canceld_text };

	public RelativeLayout pay_btn, judge_field, judge_btn, del_btn,
			delete_btn, confirm_field, confirm_btn, refund_btn, refundBtn,
			pay_field, cancel_btn;
	/**
	 * orderid and judgeStatus come from the launching intent, while id is refilled from stored
	 * user info by getUserInfo before every request.
	 */
	private String orderid, id, judgeStatus;
	private TextView memo, date, title, money, phone, state, goodsText;
	private Merchant merchant;
	private Order order;

	/**
	 * Both lists are replaced wholesale by the query; genGoodsText pairs them by index, so
	 * orderGoodsList needs at least as many entries as goodsList.
	 */
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private ArrayList<OrderGoodsBeanList> orderGoodsList = new ArrayList<OrderGoodsBeanList>();

	/**
	 * Built in a field initializer, so it runs on the main thread's looper and lets worker threads
	 * hand UI updates back to the main thread. It is also passed to HttpUtil.prePostWithSign, and
	 * codes 10100 and 10101 show and hide the inherited progress dialog pd.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(TakeawayBillDetailActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;

			case 10043:
				if (merchant != null) {
					title.setText(merchant.merchantName);
					phone.setText("联系电话:" + merchant.contactMobileNo);
				}
				// For order types H and J, the order's own phone number (when present) replaces
				// the merchant's, and cancel is greyed out and made unclickable.
				if (StringUtils.equals("H", order.orderType)
						|| StringUtils.equals("J", order.orderType)) {
					if (!StringUtils.isEmpty(order.phoneNo)) {
						phone.setText("联系电话:" + order.phoneNo);
					}
					cancel_btn
							.setBackgroundResource(R.color.cancel_btn_gray);
					cancel_btn.setClickable(false);
				}

				date.setText(order.orderTime);
				money.setText("￥" + order.actAmt);
				// This is the default text, so any status letter not matched below keeps the
				// "waiting to confirm" label.
				state.setText(state_text_resource[2]);
				goodsText.setText(genGoodsText());

				// Only the first character of orderStatus picks the branch, and each branch
				// reveals at most the one area that fits that state.
				switch (order.orderStatus.charAt(0)) {
				case 'A':// 待付款
					state.setText(state_text_resource[0]);
					pay_field.setVisibility(View.VISIBLE);
					break;
				case 'B':
					state.setText(state_text_resource[1]);
					refundBtn.setVisibility(View.VISIBLE);
					break;
				case 'C':// 待确认
					state.setText(state_text_resource[2]);
					confirm_field.setVisibility(View.VISIBLE);
					break;
				case 'D':// 已完成
					// Types B and H are payments rather than purchases, so a completed order reads
					// "paid" instead of the completed text.
					if (!StringUtils.equals(order.orderType, "B")
							&& !StringUtils.equals(order.orderType, "H")) {
						state.setText(state_text_resource[3]);
					} else {
						state.setText("已缴费");
					}
					judge_field.setVisibility(View.VISIBLE);
					// The review button stays active only when judgeStatus is exactly "N"; a
					// missing value also disables it.
					if (!StringUtils.equals("N", judgeStatus)) {
						judge_btn.setBackgroundResource(R.color.cancel_btn_gray);
						judge_btn.setClickable(false);
					}
					break;
				case 'E':// 退款中
					state.setText(state_text_resource[4]);
					break;
				case 'F':// 同意退款
					state.setText(state_text_resource[5]);
					memo.setVisibility(View.VISIBLE);
					memo.setText("商家同意退款 " + order.memo);
					break;
				case 'G':// 拒绝退款
					state.setText(state_text_resource[6]);
					delete_btn.setVisibility(View.VISIBLE);
					break;
				case 'H':// 退款成功
					state.setText(state_text_resource[7]);
					delete_btn.setVisibility(View.VISIBLE);
					memo.setVisibility(View.VISIBLE);
					memo.setText("退款成功,理由 " + order.memo);
					break;
				case 'I':// 已取消
					state.setText(state_text_resource[8]);
					delete_btn.setVisibility(View.VISIBLE);
					memo.setVisibility(View.VISIBLE);
					memo.setText("订单已取消 " + order.memo);
					break;
				case 'J':// 已删除
					state.setText("已删除");
					break;
				case 'N':// 待兑换
					state.setText("待兑换");
					break;
				}

				break;
			case 10002:
				// msg.obj carries the server's errorMsg, set by the worker thread.
				Toast.makeText(TakeawayBillDetailActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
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
			case 10065:
				Toast.makeText(TakeawayBillDetailActivity.this, "操作成功",
						Toast.LENGTH_SHORT).show();
				// Reached only after a status change succeeded, so the now stale detail screen
				// closes.
				finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeaway_bill_detail);
		// Assumes the launching intent carries extras; judgeStatus may be absent and is then null.
		orderid = getIntent().getExtras().getString("orderid");
		judgeStatus = getIntent().getExtras().getString("judgeStatus");
		initUI();
	}

	private void initUI() {
		title = (TextView) findViewById(R.id.detail);
		date = (TextView) findViewById(R.id.date);
		money = (TextView) findViewById(R.id.money);
		state = (TextView) findViewById(R.id.state);
		memo = (TextView) findViewById(R.id.memo);
		phone = (TextView) findViewById(R.id.phone);
		pay_btn = (RelativeLayout) findViewById(R.id.pay_btn);
		judge_field = (RelativeLayout) findViewById(R.id.judge_field);
		judge_btn = (RelativeLayout) findViewById(R.id.judge_btn);
		del_btn = (RelativeLayout) findViewById(R.id.del_btn);
		delete_btn = (RelativeLayout) findViewById(R.id.delete_btn);
		confirm_field = (RelativeLayout) findViewById(R.id.confirm_field);
		confirm_btn = (RelativeLayout) findViewById(R.id.confirm_btn);
		refund_btn = (RelativeLayout) findViewById(R.id.refund_btn);
		refundBtn = (RelativeLayout) findViewById(R.id.refundBtn);
		pay_field = (RelativeLayout) findViewById(R.id.pay_field);
		cancel_btn = (RelativeLayout) findViewById(R.id.cancel_btn);
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		goodsText = (TextView) findViewById(R.id.goodsList);

		backarrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		pay_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(TakeawayBillDetailActivity.this,
						PaymentConfirmActivity.class);
				// Intent.putExtra takes the whole Order object, which therefore travels as
				// Serializable or Parcelable data to the payment screen.
				in.putExtra("order", order);
				startActivity(in);
				finish();
			}
		});
		judge_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(TakeawayBillDetailActivity.this,
						PayEvaluationActivity.class);
				in.putExtra("orderid", order.orderId);
				startActivity(in);
				finish();
			}
		});
		confirm_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(TakeawayBillDetailActivity.this,
						ConfirmPayActivity.class);
				in.putExtra("orderid", order.orderId);
				in.putExtra("price", order.actAmt);
				startActivity(in);
				finish();
			}
		});
		// Both refund buttons open the same refund screen and differ only in the type passed: "E"
		// here and "F" from refundBtn, which is shown for status B.
		refund_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(TakeawayBillDetailActivity.this,
						TakeawayRefundActivity.class);
				in.putExtra("orderid", order.orderId);
				in.putExtra("type", "E");
				startActivity(in);
				finish();
			}
		});
		refundBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent(TakeawayBillDetailActivity.this,
						TakeawayRefundActivity.class);
				in.putExtra("orderid", order.orderId);
				in.putExtra("type", "F");
				startActivity(in);
				finish();
			}
		});
		// Cancel asks the server for status I, while both delete buttons ask for status J.
		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeOrderStatus("I");
			}
		});
		del_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeOrderStatus("J");
			}
		});
		delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeOrderStatus("J");
			}
		});
	}

	/**
	 * For every type except H, this writes one line per goods entry: the name, an optional "(spec
	 * color taste)" suffix, then price and count. A null Goods entry still writes its price line.
	 * Freight follows, plus the packing charge for type C.
	 */
	private String genGoodsText() {
		StringBuilder sb = new StringBuilder();
		if (!StringUtils.equals("H", order.orderType)) {
			for (int i = 0; i < goodsList.size(); i++) {
				OrderGoodsBeanList orderGoodsBean = orderGoodsList.get(i);
				if (goodsList.get(i) != null) {
					if (orderGoodsBean.goodsProp == null) {
						sb.append(goodsList.get(i).goodsName);
					} else {
						sb.append(goodsList.get(i).goodsName).append("(")
								.append(orderGoodsBean.goodsProp.goodsSpec)
								.append(" ")
								.append(orderGoodsBean.goodsProp.goodsColor)
								.append(" ")
								.append(orderGoodsBean.goodsProp.goodsTaste)
								.append(")");
					}
				}

				sb.append(" ￥").append(orderGoodsBean.orderGoods.price)
						.append(" x ")
						.append(orderGoodsBean.orderGoods.goodsCount)
						.append("\n");
			}

			sb.append("运费:￥" + order.freight);
			if (StringUtils.equals("C", order.orderType)) {
				sb.append("\n打包费:￥" + order.packCharge);
			}
		} else {
			// repair orders: freight holds the labor fee, the rest of the amount is material
			BigDecimal laborFee = new BigDecimal(order.freight);
			// For example, an amount of 35 with freight 20 shows labor 20 and material 15;
			// toPlainString keeps exponent notation out of the text.
			BigDecimal materialFee = new BigDecimal(order.actAmt).subtract(laborFee);
			sb.append("维修人工费:￥").append(laborFee.toPlainString()).append("\n")
					.append("维修材料费:￥").append(materialFee.toPlainString());
		}
		return sb.toString();
	}

	private void queryOrderInfo() {
		// The network call must run off the main thread, so results reach the UI only through
		// handler messages.
		new Thread() {
			@Override
			public void run() {
				try {
					// Runs first so the request carries the current user id.
					getUserInfo();
					JSONObject json = new JSONObject();
					json.put("orderId", orderid);
					json.put("userId", id);
					String response = HttpUtil.prePostWithSign(
							TakeawayBillDetailActivity.this,
							"/api/platform.proc?", "queryOrderInfo",
							json.toString(), handler, true);
					// An empty body or the literal "error" is treated as a transport failure, not
					// a server reply.
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response))
						handler.sendEmptyMessage(10001);
					else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than "00000000" counts as a server rejection.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.get("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONObject o = new JSONObject();
							JSONObject m = new JSONObject();
							JSONArray gl = null;
							JSONArray ogl = null;
							o = json1.getJSONObject("order");
							// The merchant is optional. Without it, m stays an empty object, and
							// the length check below keeps the previous merchant (null on the
							// first load).
							if (json1.has("merchant")) {
								m = json1.getJSONObject("merchant");
							}
							// getJSONArray throws when either array is missing, which ends in
							// 10001, so both arrays are required.
							gl = json1.getJSONArray("goodsList");
							ogl = json1.getJSONArray("orderGoodsBeanList");
							Gson gson = new Gson();
							if (o != null)
								order = gson.fromJson(o.toString(),
										Order.class);
							if (m != null && m.length() > 0)
								merchant = gson.fromJson(m.toString(),
										Merchant.class);

							if (gl != null) {
								// The TypeToken keeps the generic element type, so Gson builds
								// Goods objects instead of maps.
								Type listType = new TypeToken<List<Goods>>() {
								}.getType();
								goodsList = gson.fromJson(gl.toString(),
										listType);
							}
							if (ogl != null) {
								Type listType = new TypeToken<List<OrderGoodsBeanList>>() {
								}.getType();
								orderGoodsList = gson.fromJson(ogl.toString(),
										listType);
							}
							// The fields are written on this worker thread and read by the handler
							// only after this message is delivered.
							handler.sendEmptyMessage(10043);
						}
					}

				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Uses the same request and response pattern as queryOrderInfo, but posts 10065 on success,
	 * which closes the screen.
	 */
	private void changeOrderStatus(final String status) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderId", orderid);
					json.put("orderStatus", status);
					String response = HttpUtil.prePostWithSign(
							TakeawayBillDetailActivity.this,
							"/api/platform.proc?", "updateOrderStatus",
							json.toString(), handler, true);
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response))
						handler.sendEmptyMessage(10001);
					else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10065);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();

	}

	@Override
	protected void onResume() {
		super.onResume();
		queryOrderInfo();
	}

	private void getUserInfo() {
		// Reads the cached "userInfo" JSON and takes user.userId from it. If parsing fails, id
		// keeps its previous value (null at first), and the request still goes out with it.
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString(
					"userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
