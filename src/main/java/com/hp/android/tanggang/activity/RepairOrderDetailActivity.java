/*
 * Shows one repair work order passed as Gson JSON in the "workOrder" extra, with a greeting built
 * from the stored owner's name and address. In onResume the embedded order, if any, is converted
 * to an Order and rendered through handler code 10043 as freight, remaining fee and total, with a
 * pay button only when orderStatus is "A"; without an order it lists the repair description and
 * memo and hides the fee rows. queryOrderInfo fetches an order on a worker thread and sends the
 * same 10043 code, so the display is updated on the main thread.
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
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.WorkOrder;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @RepairOrderDetailActivity.
 * 功能描述：查看报修记录
 */
public class RepairOrderDetailActivity extends BaseActivity {
	private RelativeLayout pay_btn;
	private TextView fee1, fee2, pay_num, detail;
	private WorkOrder workOrder;
	private Order order;
	/**
	 * Defaults to empty so the greeting still builds when stored user info lacks a customer name.
	 */
	private String customerName = "";

	/**
	 * userId from stored user info, sent with order queries.
	 */
	private String id;
	private AddrInfo addrinfo;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10100: // 显示进度框
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101: // 关闭进度框
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 10001: // 网络异常
				Toast.makeText(RepairOrderDetailActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002: // 服务端返回错误信息
				Toast.makeText(RepairOrderDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// Requires order to hold numeric freight and totalPrice strings: with freight "12.5"
			// and totalPrice "100", fee1 shows ￥12.50, fee2 ￥87.50 and pay_num 总计:￥100.
			case 10043: // 订单信息就绪
			    float price = Float.parseFloat(order.freight);
			    float totalPrice = Float.parseFloat(order.totalPrice);
			    fee1.setText("￥" + String.format("%.2f", price));
                fee2.setText("￥" + String.format("%.2f", (totalPrice - price)));
                pay_num.setText("总计:￥" + order.totalPrice);
				// Only status "A" shows the pay button and the payment prompt; any other status
				// shows the completed text.
				if(StringUtils.equals("A", order.orderStatus)){
					pay_btn.setVisibility(View.VISIBLE);
					detail.setText("您好,您在" + workOrder.workOrderTime + "报修的费用如下,请及时缴纳,谢谢");
				}else{
					pay_btn.setVisibility(View.GONE);
					detail.setText("您好,您在" + workOrder.workOrderTime + "报修的订单已完成,下面是费用详情,谢谢");
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_repair_detail);
		Gson gson = new Gson();
		// User info and address must load before initUI, because the title line is built from
		// addrinfo and customerName.
		getUserInfo();
		addrinfo = gson.fromJson(InformationUtil.getCommonStorageData(RepairOrderDetailActivity.this, "addrinfo"), AddrInfo.class);
		String tmp = getIntent().getExtras().getString("workOrder");
		workOrder = gson.fromJson(tmp, WorkOrder.class);
		initUI();
		
	}

	private void initUI() {
		TextView title = (TextView) findViewById(R.id.title);
    	title.setText("尊敬的" + addrinfo.getAddressString() + "业主" + customerName + "您好:");
		detail = (TextView) findViewById(R.id.detail);
		fee1 = (TextView) findViewById(R.id.fee1);
		fee2 = (TextView) findViewById(R.id.fee2);
		pay_num = (TextView) findViewById(R.id.pay_num);
		ImageView backArrow = (ImageView)findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		pay_btn = (RelativeLayout) findViewById(R.id.pay_btn);
		pay_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(RepairOrderDetailActivity.this, PaymentConfirmActivity.class);
				// Passes the order currently held, as last set by onResume or queryOrderInfo.
				it.putExtra("order", order);
				startActivity(it);
			}
		});
	}

	/**
	 * Expects stored JSON with a user object holding userId and a customer object holding
	 * customerName; both objects are looked up before either field is assigned, and a
	 * JSONException leaves unassigned fields at their previous values.
	 */
	private void getUserInfo() {
        String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
        JSONObject json;
        try {
            json = new JSONObject(userinfo);
            JSONObject user = json.getJSONObject("user");
            JSONObject customer = json.getJSONObject("customer");
            id = user.getString("userId");
            customerName = customer.getString("customerName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	protected void onResume() {
		super.onResume();

		Gson gson = new Gson();
		// Round-trips workOrder.order through JSON to get an Order on every resume; when it is
		// null, Gson writes "null" and reads back null, which selects the no-order branch.
		order = gson.fromJson(gson.toJson(workOrder.order), Order.class);
		if(order != null) {
            // Rendering goes through the handler so this path and queryOrderInfo share one display
            // routine.
            handler.sendEmptyMessage(10043);
		}else{
			detail.setText("报修内容为：" + "\n" + workOrder.woDesc + "\n" + workOrder.woMemo);
			findViewById(R.id.repair_fee1_text).setVisibility(View.GONE);
			findViewById(R.id.repair_fee2_text).setVisibility(View.GONE);
			pay_btn.setVisibility(View.GONE);
		}
	}
	
	//查询订单信息
	
	private void queryOrderInfo(final String orderId) {
		new Thread() //网络连接访问方法
		{
			public void run() {
				try {
					// Reloads userId from storage so the request carries the current user.
					getUserInfo();
					JSONObject json = new JSONObject();
					json.put("orderId", orderId);
					json.put("userId", id);

					// Signed request; an empty or "error" response or a JSONException maps to
					// 10001, and an errorCode other than "00000000" maps to 10002 with errorMsg.
					String response = HttpUtil.prePostWithSign(RepairOrderDetailActivity.this, "/api/platform.proc?",
							"queryOrderInfo", json.toString(), handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					}
					JSONObject json1 = new JSONObject(response);
					
					String errCode = json1.getString("errorCode");
					if (!StringUtils.equals("00000000", errCode)) {
						Message msg = handler.obtainMessage();
						msg.what = 10002;
						msg.obj = json1.get("errorMsg");
						handler.sendMessage(msg);
						return;
					}
					
					Gson gson = new Gson();
					// Replaces order from the response's order object before sending 10043, so the
					// handler reads the new value.
					order = gson.fromJson(json1.getJSONObject("order").toString(), Order.class);
					handler.sendEmptyMessage(10043);
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
					return;
				}
			}
		}.start(); 
	}
}
