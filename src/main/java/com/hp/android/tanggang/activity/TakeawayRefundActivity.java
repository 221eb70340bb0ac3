/*
 * Shows the refund or return request screen for one order and submits the request. onCreate reads
 * "orderid" and "type" from the extras, and initUI sets the wording and the reason list according
 * to whether type equals "E". Each onResume starts a worker thread that fetches the order,
 * merchant and goods with a signed POST, stores them in fields and posts 10043 so the handler
 * fills the views. The submit button posts the entered reason on another thread. Worker threads
 * never touch views: every result or error reaches the UI as a handler message.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeawayRefundActivity extends BaseActivity {
	private String orderid;
	private String id;
	private String type;
	private Merchant merchant;
	private Order order;
	private TextView title, date, money, state;
	private EditText reason;
	/**
	 * Indexed by position; only index 2 is read, for orders whose type is "E".
	 */
	private int[] state_text_resource = {R.string.wait_pay_text,
			R.string.completed_text, R.string.wait_confirm_text,
			R.string.wait_deliver_text,
			R.string.refunding_text};
	private TextView goodsText;
	/**
	 * goodsList and orderGoodsList are replaced whole by queryOrderInfo and read pairwise by
	 * genGoodsText, so entry i of each must describe the same item.
	 */
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	private ArrayList<OrderGoodsBeanList> orderGoodsList = new ArrayList<OrderGoodsBeanList>();
    /**
     * Placeholder until initUI swaps in a four-entry array.
     */
    private String []reasonArray = {"其他"};
    private int reasonIdx = 0;

	/**
	 * Emits one line per goods item: name "Rice" with totalPrice 12 and goodsCount 2 gives "Rice
	 * ￥12 x 2". The loop runs over goodsList, so orderGoodsList needs at least as many entries or
	 * get throws.
	 */
	private String genGoodsText() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < goodsList.size(); i++) {
			sb.append(goodsList.get(i).goodsName)
					.append(" ￥")
					.append(orderGoodsList.get(i).orderGoods.totalPrice)
					.append(" x ")
					.append(orderGoodsList.get(i).orderGoods.goodsCount)
					.append("\n");
		}
		return sb.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeaway_refund);
		// getExtras must be non-null; a missing "type" gives null, which StringUtils.equals treats
		// as not "E", so refund wording is used.
		orderid = getIntent().getExtras().getString("orderid");
        type = getIntent().getExtras().getString("type");
		initUI();
	
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * worker threads report only through it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(TakeawayRefundActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(TakeawayRefundActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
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
			// Relies on queryOrderInfo having set merchant, order and both lists before posting
			// this code.
			case 10043:
				title.setText(merchant.merchantName);
				date.setText(order.orderTime);
				money.setText("￥" + order.actAmt);
				if (StringUtils.equals("E", type)) {
                    state.setText(state_text_resource[2]);
                }else {
                    state.setText("待发货");
                }
				goodsText.setText(genGoodsText());
				break;
			case 10065:
				Toast.makeText(TakeawayRefundActivity.this,"申请成功,请等待商家处理", Toast.LENGTH_SHORT)
				.show();
				// The request has been accepted, so the screen closes instead of staying open for
				// a second submission.
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void initUI() {
		title = (TextView) findViewById(R.id.detail);
		date = (TextView) findViewById(R.id.date);
		money = (TextView) findViewById(R.id.money);
		state = (TextView) findViewById(R.id.state);
		reason = (EditText) findViewById(R.id.editReason);
        TextView rTitle = (TextView) findViewById(R.id.apply_refund_text);
        TextView btnText = (TextView) findViewById(R.id.refund_text);
        TextView reasonText = (TextView) findViewById(R.id.refund_reason_text);
        // Type "E" selects return wording and reasons, any other type selects refund wording; in
        // both lists "其他" is the last entry.
        if (StringUtils.equals("E", type)) {
            rTitle.setText("申请退货");
            btnText.setText("申请退货");
            reasonText.setText("退货理由");
            reasonArray = new String[4];
            reasonArray[0] = "等待时间太久";
            reasonArray[1] = "不是想要的货物";
            reasonArray[2] = "质量有问题";
            reasonArray[3] = "其他";
        }else {
            rTitle.setText("申请退款");
            btnText.setText("申请退款");
            reasonText.setText("退款理由");
            reasonArray = new String[4];
			reasonArray[0] = "等待时间太久";
			reasonArray[1] = "不想买了";
			reasonArray[2] = "其他地方有更便宜的";
			reasonArray[3] = "其他";
        }
		goodsText = (TextView) findViewById(R.id.goodsList);
		RelativeLayout refund_btn = (RelativeLayout) findViewById(R.id.refund_btn);
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		refund_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeOrderStatus();
			}
		});


        ImageView reasonSelect = (ImageView)findViewById(R.id.imageView2);
        reasonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TakeawayRefundActivity.this, R.style.AlertDialogCustom));
                builder.setTitle("请选择理由");
                // reasonArray is read when the icon is tapped, after initUI has replaced it.
                builder.setItems(reasonArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which != DialogInterface.BUTTON_POSITIVE){
                            // The choice is only copied into the editable field; submission reads
                            // the field, so the user can still edit it.
                            reason.setText(reasonArray[which]);
                            reasonIdx = which;
                        }

                    }
                });
                builder.show();
            }
        });
	}

	private void queryOrderInfo() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Sets id before the request body is built; if the stored user info fails to
					// parse, id keeps its previous value.
					getUserInfo();
					JSONObject json = new JSONObject();
					json.put("orderId", orderid);
					json.put("userId", id);
					String response = HttpUtil.prePostWithSign(
							TakeawayRefundActivity.this,
							"/api/platform.proc?", "queryOrderInfo",
							json.toString(), handler, true);
					// An empty response or the literal "error" is reported as a network failure
					// through 10001.
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than "00000000" shows the server's errorMsg through
						// 10002.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.get("errorMsg");
							handler.sendMessage(msg);

						} else {
							// org.json's getJSONObject and getJSONArray throw on a missing key
							// instead of returning null, so an absent part ends in the catch and
							// message 10001.
							JSONObject o = json1.getJSONObject("order");
							JSONObject m = json1.getJSONObject("merchant");
							JSONArray gl = json1.getJSONArray("goodsList");
							JSONArray ogl = json1
									.getJSONArray("orderGoodsBeanList");
							Gson gson = new Gson();
							if (o != null) {
								order = gson.fromJson(o.toString(),Order.class);
							}
							if (m != null) {
								merchant = gson.fromJson(m.toString(),
										Merchant.class);
							}
							if (gl != null) {
								Type listType =new TypeToken<List<Goods>>() {
								}.getType();
								goodsList = gson.fromJson(gl.toString(),listType);
							}
							if (ogl != null) {
								Type listType = new TypeToken<List<OrderGoodsBeanList>>() {
								}.getType();
								orderGoodsList = gson.fromJson(ogl.toString(),listType);
							}
							// The fields are written on this thread first; sending the message
							// afterwards hands them to the main thread in that order.
							handler.sendEmptyMessage(10043);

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

	private void changeOrderStatus() {
		// Read on the UI thread before the worker starts, because views must not be touched from
		// the worker.
		final String memo = reason.getText().toString();
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderId", orderid);
					// The same status "E" is sent whether the screen is in refund or return mode;
					// only the memo text differs.
					json.put("orderStatus", "E");
                    // 记录退货或者退款的理由
                    json.put("memo", memo);
					String response = HttpUtil.prePostWithSign(
							TakeawayRefundActivity.this,
							"/api/platform.proc?", "updateOrderStatus",json.toString(), handler, true);
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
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
					} else {
						handler.sendEmptyMessage(10001);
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
		// Runs on every resume, so returning to this screen refetches the order.
		queryOrderInfo();
	}

	/**
	 * Takes user.userId from the stored "userInfo" JSON; parse errors are only printed and leave
	 * id unchanged.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		try {
			JSONObject u = new JSONObject(userinfo);
			JSONObject j = u.getJSONObject("user");

			id = j.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
