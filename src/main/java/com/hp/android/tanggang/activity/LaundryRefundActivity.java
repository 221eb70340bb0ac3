/*
 * Shows one laundry order and lets the user ask for a refund. Each time the screen resumes, a
 * worker thread fetches the order, merchant and goods, and the handler then fills the views. The
 * refund button sends a status change together with the reason text. Worker threads write the
 * fields order, merchant, goodsList, orderGoodsList and id, and the main thread reads them only
 * after message 10043 arrives. Every network outcome reaches the UI as a handler message: a toast
 * on failure, the server's error text on rejection, and closing the screen once the refund is
 * accepted.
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

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaundryRefundActivity extends BaseActivity {
	private TextView title; //商家名称
	private TextView date; //订单日期
	private TextView money; //支付金额
	private TextView state; //订单状态
	private TextView goodsText; //商品列表
	private EditText reason; //退款原因
	private Merchant merchant;  //商家
	private Order order; //用户订单
	/**
	 * Order key taken from the launching intent and sent in both requests.
	 */
	private String orderid;
	private ArrayList<Goods> goodsList = new ArrayList<Goods>(); //商品列表
	private ArrayList<OrderGoodsBeanList> orderGoodsList = new ArrayList<OrderGoodsBeanList>(); //订单商品列表
	/**
	 * Preset refund reasons; the first is put in the reason box at startup, and the picker dialog
	 * lists all three.
	 */
	private String[] reasonArray = {"需要重新选择衣物","等不到上门收件","其他"};
	/**
	 * User id read from stored user info by getUserInfo on each worker thread before a request is
	 * built.
	 */
	private String id;
	private int reasonIdx = 0;
	
	/**
	 * Runs on the main thread, so worker threads touch views only by sending it a message code;
	 * codes with no case here fall through to the default handling.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10101: {
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
			case 10100: {
				if(pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			}
			case 10001: {
				Toast.makeText(LaundryRefundActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			}
			case 10002: {
				// The message object is the errorMsg value from a response whose errorCode was not
				// the success string.
				Toast.makeText(LaundryRefundActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
			case 10065: {
				//确认退款
				Toast.makeText(LaundryRefundActivity.this, "申请成功,请等待商家处理", Toast.LENGTH_SHORT).show();
				LaundryRefundActivity.this.finish();
				break;
			}
			case 10043: {
				// Runs only after queryOrderInfo has filled order and merchant. The amount gets a
				// yuan prefix, so an actAmt of 25 shows as "￥25", and the status text is always
				// the fixed literal.
				title.setText(merchant.merchantName);
				date.setText(order.orderTime);
				money.setText("￥"+order.actAmt);
				state.setText("待揽件");
				goodsText.setText(genGoodsText());
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads both lists by the same index, so orderGoodsList must have at least as many entries as
	 * goodsList. Item i gives a line such as "Shirt ￥20 x 2", taking the name from goodsList and
	 * the price and count from orderGoodsList.
	 */
	private String genGoodsText() {
		StringBuilder sb =new StringBuilder();
		for(int i=0;i<goodsList.size();i++) {
			sb.append(goodsList.get(i).goodsName).append(" ￥").append(orderGoodsList.get(i).orderGoods.totalPrice).append(" x ").append(orderGoodsList.get(i).orderGoods.goodsCount).append("\n");
		}
		return sb.toString();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeaway_refund);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras with an "orderid"; getExtras returns null when
        // there are none.
        orderid = extras.getString("orderid");
        initUI();
    }

    private void initUI() {
    	title = (TextView)findViewById(R.id.detail);
    	date = (TextView)findViewById(R.id.date);
    	money = (TextView)findViewById(R.id.money);
    	state = (TextView)findViewById(R.id.state);
    	reason = (EditText)findViewById(R.id.editReason);
    	
    	TextView rTitle = (TextView)findViewById(R.id.apply_refund_text);
    	TextView btnText = (TextView)findViewById(R.id.refund_text);
    	TextView reasonText = (TextView)findViewById(R.id.refund_reason_text);
    	rTitle.setText("申请退款");
    	btnText.setText("申请退款");
    	reasonText.setText("退款理由");
    	
    	goodsText = (TextView)findViewById(R.id.goodsList);
    	reason.setText(reasonArray[0]);
    	
    	RelativeLayout refund_btn = (RelativeLayout)findViewById(R.id.refund_btn);
    	ImageView backarrow = (ImageView)findViewById(R.id.back_arrow);
    	backarrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LaundryRefundActivity.this.finish();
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
    			AlertDialog.Builder builder = new  AlertDialog.Builder(new ContextThemeWrapper(LaundryRefundActivity.this, R.style.AlertDialogCustom));
    			builder.setTitle("请选择理由");
    			builder.setItems(reasonArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only a real position (0 to 2) is used to index reasonArray. Picking a
						// reason overwrites the box, but the user can still edit the text
						// afterwards.
						if(which != -1) {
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
		    		// Fills id before the request body is built; if the stored user info fails to
		    		// parse, id keeps its earlier value.
		    		getUserInfo();
		    		JSONObject json = new JSONObject();
		    		json.put("orderId", orderid);
		    		json.put("userId", id);
		    		String response = HttpUtil.prePostWithSign(LaundryRefundActivity.this, "/api/platform.proc?", "queryOrderInfo", json.toString(), handler, true);
		    		// An empty body or the literal "error" counts as a network failure, not a
		    		// server reply.
		    		if(StringUtils.isEmpty(response)||StringUtils.equals("error", response)) {
		    			handler.sendEmptyMessage(10001);
		    			return;
		    		}
		    		JSONObject json1 = new JSONObject(response);
		    		String errCode = json1.getString("errorCode");
		    		// Any errorCode other than the eight-zero string is passed to the UI as the
		    		// server's message.
		    		if(!StringUtils.equals("00000000", errCode)) {
		    			Message msg = handler.obtainMessage();
		    			msg.what = 10002;
		    			msg.obj = json1.get("errorMsg");
		    			handler.sendMessage(msg);
		    			return;
		    		}
		    		// getJSONObject and getJSONArray throw JSONException when a key is missing, so
		    		// a missing section ends up in the network-failure toast.
		    		JSONObject o = json1.getJSONObject("order");
		    		JSONObject m = json1.getJSONObject("merchant");
		    		JSONArray gl = json1.getJSONArray("goodsList");
		    		JSONArray ogl = json1.getJSONArray("orderGoodsBeanList");
		    		Gson gson = new Gson();
		    		if(null != o) {
		    			order = gson.fromJson(o.toString(), Order.class);
		    		}
		    		if(null != m) {
		    			merchant = gson.fromJson(m.toString(), Merchant.class);
		    		}
		    		if(null != gl) {
		    			Type listType = new TypeToken<java.util.List<Goods>>(){}.getType();
		    			// Replaces the list rather than appending to it, so fetching again on each
		    			// resume never duplicates rows.
		    			goodsList = gson.fromJson(gl.toString(), listType);
		    		}
		    		if(null != ogl) {
		    			Type listType = new TypeToken<java.util.List<OrderGoodsBeanList>>(){}.getType();
		    			orderGoodsList = gson.fromJson(ogl.toString(), listType);
		    		}
		    		// Sent only after all four fields are assigned, so the handler never renders
		    		// half-updated data.
		    		handler.sendEmptyMessage(10043);
		    	} catch (JSONException e) {
		    		handler.sendEmptyMessage(10001);
		    	}
    		}
    	}.start();
    }
    
    private void changeOrderStatus() {
    	final String memo = reason.getText().toString();
    	new Thread() {
    		@Override
    		public void run() {
		    	JSONObject json = new JSONObject();
		    	getUserInfo();
		    	try {
		    		json.put("userId", id);
		    		json.put("orderId", orderid);
		    		// Both the status code and the memo go to the updateOrderStatus call.
		    		json.put("orderStatus", "E");
		    		// The memo is the text in the reason EditText, read on the main thread.
		    		json.put("memo", memo);
		    		String response = HttpUtil.prePostWithSign(LaundryRefundActivity.this, "/api/platform.proc?", "updateOrderStatus", json.toString(), handler, true);
		    		if(StringUtils.isEmpty(response)||StringUtils.equals("error", response)) {
		    			handler.sendEmptyMessage(10001);
		    			return;
		    		}
		    		JSONObject json1 = new JSONObject(response);
		    		String errCode = json1.getString("errorCode");
		    		if(!StringUtils.equals("00000000", errCode)) {
		    			Message msg = handler.obtainMessage();
		    			msg.what = 10002;
		    			msg.obj = json1.getString("errorMsg");
		    			handler.sendMessage(msg);
		    			return;
		    		}
		    		// The handler shows the success toast and closes the screen.
		    		handler.sendEmptyMessage(10065);
		    	} catch (JSONException e) {
		    		handler.sendEmptyMessage(10001);
		    	}
    		}
    	}.start();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate means the views already exist, and the data is
        // refreshed each time the screen comes back to the foreground.
        queryOrderInfo();
    }
    
    /**
     * Expects stored JSON shaped like {"user":{"userId":...}} under the "userInfo" key; a parse
     * failure is only printed.
     */
    private void getUserInfo() {
    	String userinfo = InformationUtil.getCommonStorageData(LaundryRefundActivity.this, "userInfo");
		try {
			JSONObject userInfoJson = new JSONObject(userinfo);
			JSONObject userJson = userInfoJson.getJSONObject("user");
			id = userJson.getString("userId");
		} catch(JSONException e) {
			e.printStackTrace();
		}
    }
}
