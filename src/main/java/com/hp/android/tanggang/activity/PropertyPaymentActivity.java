/*
 * Loads the signed-in owner's unpaid property bills, lets the owner select some of them, and turns
 * the selection into an order before opening the bill screen with the new order id. onCreate reads
 * the stored user and address data, and initUI wires the views. Each onResume starts a
 * worker-thread query whose result comes back to the main thread as a Handler message that
 * replaces bills and rebuilds state_list through setList. state_list runs parallel to bills: flag
 * i marks bill i as selected, and the select-all, item-click and pay handlers all read the two
 * together. Paying runs genOrder on a worker thread, which builds extCode and the grouped goods
 * list from the selected indexes and, on success, stores orderId and sends message 10056.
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.PropertyPaymentAdapter;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.common.EstateBill;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyPaymentActivity extends BaseActivity{

	private TextView detail;
	private ImageView payment_img;
	private TextView payment_txt;
	private RelativeLayout management_home;
	private RelativeLayout repair;
	
	private ArrayList<EstateBill> bills = new ArrayList<EstateBill>();
	private AddrInfo addrinfo;
	private String customerName = "";
	private String id;
	
	private ListView listView;
	private PropertyPaymentAdapter adapter;
	/**
	 * Selection flags index-aligned with bills. The array stays empty until setList sizes it to
	 * the latest bill list, so select-all before the first successful query totals nothing.
	 */
	private boolean[] state_list = {};
	private View select_all;
	private RelativeLayout selectFiled;
	private View pay_btn ;
	/**
	 * Total of the selected needPayAmt values. Every select-all or item click recomputes it from
	 * scratch instead of adjusting it.
	 */
	private float sum ;
	private TextView pay_num;
	/**
	 * The genOrder worker thread writes this before sending 10056, and the handler then reads it
	 * on the main thread for the "orderId" extra.
	 */
	private String orderId;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so the
	 * worker threads below post results here to update views.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both worker threads send 10001 for an empty or "error" response and for parse
			// failures.
			case 10001:
				Toast.makeText(PropertyPaymentActivity.this,
						"网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			// msg.obj is the parsed List<EstateBill>. The list, pay button and select row become
			// visible, the shown total resets to 0.00, and setList starts every bill unselected.
			case 10045:
				bills = (ArrayList<EstateBill>) msg.obj;
				detail.setText("您好,您的物业各项欠费如下，请及时缴费，谢谢");
				pay_num.setText("0.00元");
				listView.setVisibility(View.VISIBLE);
				pay_btn.setVisibility(View.VISIBLE);
				selectFiled.setVisibility(View.VISIBLE);
				setList();
				break;
			// Sent when the query succeeds but returns no bills, so the selection controls are
			// hidden.
			case 10046:
				detail.setText("您当前没有有需要缴纳的费用");
				listView.setVisibility(View.GONE);
				pay_btn.setVisibility(View.GONE);
				selectFiled.setVisibility(View.GONE);
				break;
			case 10002:
				// msg.obj is the server's errorMsg string.
				Toast.makeText(PropertyPaymentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10100:
				// The isShowing guards keep a repeated 10100 or 10101 from showing or dismissing
				// pd twice.
				if(pd != null && !pd.isShowing())
					pd.show();
				break;
			case 10101:
				if(pd != null && pd.isShowing())
					pd.dismiss();
				break;
			case 10056:
				Intent i = new Intent(PropertyPaymentActivity.this, PropertyBillActivity.class);
				i.putExtra("orderId", orderId);
				startActivity(i);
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
		setContentView(R.layout.activity_property_pay);
		
		Gson gson = new Gson();
		// Must run before initUI, because the title needs customerName and addrinfo, and the later
		// requests need id.
		getUserInfo();
		addrinfo = gson.fromJson(InformationUtil.getCommonStorageData(this, "addrinfo"),AddrInfo.class);
		
		initUI();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Querying here refreshes the bills whenever the screen returns to the front, for example
		// after coming back from PropertyBillActivity. Each refresh clears the selection through
		// setList.
		queryEstateBill();
	}

	private void initUI(){
	
		TextView title = (TextView)findViewById(R.id.title);
		title.setText("尊敬的"+addrinfo.getAddressString()+"业主"+customerName+"您好:");
		
		selectFiled = (RelativeLayout)findViewById(R.id.item_field);
		
		detail = (TextView)findViewById(R.id.detail);
		payment_img = (ImageView)findViewById(R.id.management_money_img);
		payment_txt = (TextView)findViewById(R.id.management_text);
		management_home = (RelativeLayout)findViewById(R.id.infirm_field);
		repair = (RelativeLayout)findViewById(R.id.repair_field);
		
		pay_num = (TextView)findViewById(R.id.pay_num);
		select_all = findViewById(R.id.select_all);
		pay_num.setText("0.00元");
		ImageView backArrow = (ImageView)findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Marks every bill and sums all amounts. For example, bills of "120.50" and "35.00" show
		// "155.50元".
		select_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				sum = 0;
				for(int i=0; i< state_list.length; i ++){
					state_list[i] = true;
					sum += Float.parseFloat(bills.get(i).needPayAmt);
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
				pay_num.setText(String.format("%.2f", sum)+"元");
			}
		});
		
		listView = (ListView)findViewById(R.id.listView1);
		adapter = new PropertyPaymentAdapter(this);
		// Toggles one flag and re-sums every selected bill. With amounts 10.00, 5.00 and 2.50 and
		// bills 0 and 2 selected, the total shown is "12.50元".
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx,
					long arg3) {
				state_list[idx] = !state_list[idx];
				sum = 0;
				for(int i=0; i< state_list.length; i ++){
					if(state_list[i]){
						sum += Float.parseFloat(bills.get(i).needPayAmt);
					}
				}
				pay_num.setText(String.format("%.2f", sum)+"元");
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});
		
		pay_btn = findViewById(R.id.pay_btn);
		pay_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// At least one flag must be set before genOrder runs, which also keeps extCode
				// non-empty when genOrder trims its trailing comma.
				boolean hasSelected = false;
				for(boolean aState_list:state_list){
					if(aState_list){
						hasSelected = true;
					break;
					}
				}
				if(!hasSelected){
					Toast.makeText(PropertyPaymentActivity.this, "请至少选择一个账单进行支付", Toast.LENGTH_SHORT).show();
				}else{
					genOrder();
				}
			}
		});
		
		// These stay hidden until a query result arrives.
		listView.setVisibility(View.GONE);
		pay_btn.setVisibility(View.GONE);
		selectFiled.setVisibility(View.GONE);
		
		setBottomBar();
	}
	
	private void setList(){
		// Sized to the new bills so that click indexes line up. Every flag starts false.
		state_list = new boolean[bills.size()];
		for (int i = 0; i < state_list.length; i++) {
			state_list[i] = false;
		}
		adapter.setBillList(bills);
		adapter.setStateDataSource(state_list);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Highlights the payment tab. Home only finishes this screen, while the repair and photo tabs
	 * start their activity and finish this one so it does not stay on the back stack.
	 */
	private void setBottomBar(){
		findViewById(R.id.management_money_field).setBackgroundColor(getResources().getColor(R.color.title_blue));
		payment_img.setImageResource(R.drawable.management_money_click);
		payment_txt.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		
		management_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		repair.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(PropertyPaymentActivity.this,PropertyRepairActivity.class);
				startActivity(i);
				finish();
			}
		});
		findViewById(R.id.rlSuishoupai).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PropertyPaymentActivity.this,PropertyTakePictureActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	/**
	 * Posts userId and payedInd to queryEstateAcctBill off the main thread. An errorCode of
	 * "00000000" leads to the bill list, any other code shows errorMsg, and an empty or "error"
	 * response counts as a network failure.
	 */
	private void queryEstateBill(){
		new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try{
					json.put("userId", id);
					json.put("payedInd", "N");		//N表示支付状态为未支付（即欠费状态）
					String response = HttpUtil.prePostWithSign(PropertyPaymentActivity.this, "/api/platform.proc?", "queryEstateAcctBill" , json.toString(),handler,true);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{//succ
							JSONArray list = json1.getJSONArray("estateAcctBillList");
							// A missing "estateAcctBillList" key makes getJSONArray throw a
							// JSONException, which leads to 10001. An empty array sends 10046.
							if(list == null || list.length() == 0){
								handler.sendEmptyMessage(10046);
							}else{
								Gson gson = new Gson();
								Type listType = new TypeToken<List<EstateBill>>(){}.getType();
								// The parsed list travels in message 10045, and bills is replaced
								// and bound to the adapter only on the main thread.
								Message msg = handler.obtainMessage();
								msg.what = 10045;
								msg.obj = gson.fromJson(list.toString(), listType);
								handler.sendMessage(msg);
							}
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				}catch(JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * Parses the stored "userInfo" JSON. Both nested objects are read before either field is set,
	 * so any JSONException leaves id null and customerName empty.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			JSONObject customer = json.getJSONObject("customer");
			id = user.getString("userId");
			customerName = customer.getString("customerName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds and sends the genOrderInfo request from the current selection, on a worker thread.
	 */
	private void genOrder(){
		new Thread(){
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try{
					// Collects the estateBillNo of each selected bill, each followed by a comma.
					// For example, "B1,B3," is sent as "B1,B3" after the last character is
					// dropped.
					String extCode = "";
					for(int i=0; i<state_list.length; i++){
						if(state_list[i]){
							extCode += bills.get(i).estateBillNo+",";
						}
					}
					
					json.put("userId", id);
					json.put("orderType", "B");

					json.put("freight", "0.00");
					// The address text joins commName, towerNo + "号" and houseNo + "室".
					json.put("addrDesc", addrinfo.commName+addrinfo.towerNo+"号"+addrinfo.houseNo+"室");
					json.put("extCode", extCode.substring(0, extCode.length()-1));
					json.put("orderGoodsList", genGoodsList());
					
					String response = HttpUtil.prePostWithSign(PropertyPaymentActivity.this, "/api/platform.proc?", "genOrderInfo" , json.toString(),handler,true);
					
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{//succ
							JSONArray list = json1.getJSONArray("genOrderList");
							// Only the first genOrderList entry is read. orderId is set before the
							// message so that the handler sees it.
							orderId = list.getJSONObject(0).getJSONObject("order").getString("orderId");
							handler.sendEmptyMessage(10056);
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				}catch(JSONException e){
					handler.sendEmptyMessage(10001);
				} catch (NumberFormatException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * Merges the selected bills into one goods entry per goodsCode, in the order each code first
	 * appears among the selected bills.
	 */
	private JSONArray genGoodsList()throws NumberFormatException,JSONException{
		
		// goodsCode -> 1-based position of its entry in goodsList
		HashMap<String,Integer> map = new HashMap<String,Integer>();
		JSONArray goodsList = new JSONArray();
		Gson gson = new Gson();
		// The merchant code is read from the stored "community" JSON each time an order is built.
		CommunityInfo community = gson.fromJson(InformationUtil.getCommonStorageData(this, "community"),CommunityInfo.class);
		
		for(int i=0; i< state_list.length; i ++){
			if(state_list[i]){
				EstateBill bill = bills.get(i);
				
				if(map.size()>0 && map.containsKey(bill.goodsCode)){
					// Turns the stored position back into the JSONArray index.
					int idx = map.get(bill.goodsCode)-1;
					int count = Integer.parseInt(goodsList.getJSONObject(idx).getString("goodsCount"));
					goodsList.getJSONObject(idx).put("goodsCount", String.valueOf(count+1));
					// The price stays that of the first selected bill with this goodsCode, and the
					// total adds each bill's amount. For example, "120.50" and then "35.00"
					// give goodsCount "2" and totalPrice "155.50".
					float totalPrice = Float.parseFloat(goodsList.getJSONObject(idx).getString("totalPrice")) + Float.parseFloat(bill.needPayAmt);
					goodsList.getJSONObject(idx).put("totalPrice", String.format("%.2f", totalPrice));
					
				}else{
					JSONObject listItem = new JSONObject();
					JSONObject tmp = new JSONObject();
					tmp.put("goodsCode", bill.goodsCode);
					tmp.put("goodsPropId", "0");
					listItem.put("id", tmp);
					listItem.put("merchantCode", community.estate.merchantCode);	// 商户编码
					listItem.put("goodsDesc", bill.billDesc);
					listItem.put("goodsCount", "1");					
					// The first bill of a goodsCode sets both price and the starting totalPrice.
					listItem.put("price", bill.needPayAmt);
					listItem.put("offAmt", "0.00");
					listItem.put("totalPrice", bill.needPayAmt);
					
					goodsList.put(listItem);
					// The length after put equals the new entry's index plus one.
					map.put(bill.goodsCode, goodsList.length());
				}
			}
		}
		return goodsList;
	}
}
