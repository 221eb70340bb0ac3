/*
 * Shows a grid of recharge goods taken from the JSON array in the "goodsList" intent extra, and
 * turns the chosen one into a server order. The first or tapped item is marked selected, and the
 * description, computed amount and cached image of that item are shown. Selection state is shared
 * between selectedIdx, goodsId, imgName and the text_list/state_list arrays that ChargeAdapter
 * reads. Image downloads and order creation run on background threads and report back through
 * handler message codes. A successful order is parsed with Gson into order and passed to
 * PaymentConfirmActivity. calcActualNum has to run for the selected item before genOrder, because
 * offAmt is derived from sum.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.ChargeAdapter;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Type ChargeActivity
 * @Desc 充值Activity
 */
public class ChargeActivity extends BaseActivity {

	/**
	 * Each element is expected to hold a "goods" object and a "goodsDiscountList" array. The array
	 * stays empty if the extra fails to parse.
	 */
	private JSONArray goodsList = new JSONArray();						//充值列表
	private int selectedIdx;									//选中充值项下标
	private String goodsId;
	private TextView chargeNum;
	private TextView rule;
	private ImageView goodsImage;
	private String imgName;
	/**
	 * Parallel to goodsList and resized in initUI. text_list holds display names and state_list
	 * holds selection flags, and both are handed to the adapter.
	 */
	private String[] text_list = {""};
	private boolean[] state_list = new boolean[1];
	private String id;
	/**
	 * Amount shown for the selected item. It is set by calcActualNum and read from the genOrder
	 * thread, and it stays null until calcActualNum first reaches its assignment.
	 */
	private Float sum;
	private String sdcard;
	private Order order;
	private ChargeAdapter adapter;
	/**
	 * Created on the main thread, so background threads post codes here and all UI work happens on
	 * that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(ChargeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10100:
				if(pd!=null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10002:
				Toast.makeText(ChargeActivity.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			case 10038: // 获取商品图片
				// msg.obj carries only the file name, and the bitmap is decoded from the cache
				// directory that downloadGoodsImg writes to.
				Bitmap bitmap = BitmapFactory.decodeFile(sdcard
						+ "/sdy/goodsImg/" + msg.obj.toString());
				goodsImage.setImageBitmap(bitmap);
				break;
			case 10056: // 确认订单
				Intent i = new Intent(ChargeActivity.this, PaymentConfirmActivity.class);
				// order is assigned on the genOrder thread before 10056 is sent, so it is already
				// set when this case runs.
				i.putExtra("order", order);
				startActivity(i);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge);
		// If this string is not valid JSON, goodsList stays empty and the grid shows nothing.
		String tmp =  getIntent().getExtras().getString("goodsList");
		try {
			goodsList = new JSONArray(tmp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sdcard = Environment.getExternalStorageDirectory().getPath();
		selectedIdx = 0;
		// initUI fills goodsId and imgName for item 0, and onResume, which runs after this, uses
		// them to load the first image.
		initUI();
	}

	/**
	 * @return void
	 * @see 初始化页面
	 */
	private void initUI() {
		RelativeLayout confirmBtn = (RelativeLayout) findViewById(R.id.confirm_btn);
		goodsImage = (ImageView) findViewById(R.id.goodsImg);
		rule = (TextView) findViewById(R.id.textview1);
		GridView gridView = (GridView) findViewById(R.id.gridView1);
		chargeNum = (TextView) findViewById(R.id.charge_num);
		
		confirmBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try {
					// With an empty goodsList, getJSONObject throws JSONException, which is caught
					// here, so no order is generated.
					genOrder(goodsList.getJSONObject(selectedIdx).getJSONObject("goods"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// Both arrays are sized to the number of goods so that index i in the grid matches element
		// i of goodsList.
		text_list = new String[goodsList.length()];
		state_list = new boolean[goodsList.length()];
		for(int i =0 ;i<text_list.length; i++){
			try {
				JSONObject obj = goodsList.getJSONObject(i);
				text_list[i] = obj.getJSONObject("goods").getString("goodsName");
				// Item 0 is the default selection, and this branch mirrors the click handler so
				// the screen starts with its name, description and amount shown.
				if(i==0){
					selectedIdx = 0;
					state_list[i] = true;
					goodsId = obj.getJSONObject("goods").getString("goodsCode");
					imgName = obj.getJSONObject("goods").getString("goodsImage");
					rule.setText(obj.getJSONObject("goods").getString("goodsDesc"));
					calcActualNum(obj);
				}else{
					state_list[i] = false;
				}
			} catch (JSONException e) {
				
			}
		}
		
		adapter = new ChargeAdapter(this);
		adapter.setStateDataSource(state_list); // 设置状态数据源
		adapter.setTextDataSource(text_list); // 将数据源传入
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx,
					long arg3) {
			
				// Rebuilds the flags so only the tapped idx is true, then refreshes the detail
				// fields from that element.
				for(int i =0 ;i<text_list.length; i++){
					try {
						JSONObject obj = goodsList.getJSONObject(i);
						text_list[i] = obj.getJSONObject("goods").getString("goodsName");
						if(i==idx){
							selectedIdx = i;
							state_list[i] = true;
							goodsId = obj.getJSONObject("goods").getString("goodsCode");
							imgName = obj.getJSONObject("goods").getString("goodsImage");
							rule.setText(obj.getJSONObject("goods").getString("goodsDesc"));
							calcActualNum(obj);
						}else{
							state_list[i] = false;
						}
					} catch (JSONException e) {
						
					}
				}
				adapter.setStateDataSource(state_list); // 设置状态数据源
				adapter.notifyDataSetChanged();
				// The image for the new selection is loaded here. The first selection's image is
				// loaded from onResume instead.
				downloadGoodsImg(imgName, goodsId);
			}
		});
	}
	
	/**
	 * @param obj
	 * @see 计算实际充值金额
	 */
	private void calcActualNum(JSONObject obj) {
		try {
			// Example: goodsCost "100" with a type A discount of scale "0.05" and a type B
			// discount of amount "10" gives sum = 100, then 100 + 0.05 * 100 = 105, then 105 + 10
			// = 115, displayed as "￥115.00".
			float basePrice = Float.parseFloat(obj.getJSONObject("goods").getString("goodsCost"));
			sum = basePrice;
			JSONArray discounts = obj.getJSONArray("goodsDiscountList");
			for (int i = 0; i < discounts.length(); i++) {
				JSONObject tmp = discounts.getJSONObject(i);
				// Type A adds a fraction of the base price and type B adds a fixed amount. Any
				// other discountType is ignored.
				if(StringUtils.equals("A", tmp.getString("discountType"))) {
					sum += Float.parseFloat(tmp.getString("discountScale"))*basePrice;
				}else if(StringUtils.equals("B", tmp.getString("discountType"))) {
					sum += Float.parseFloat(tmp.getString("discountAmt"));
				}
			}
			chargeNum.setText("￥"+String.format("%.2f", sum));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads the image for the current selection each time the screen returns to the
		// foreground.
		downloadGoodsImg(imgName, goodsId);
	}
	
	/**
	 * @param goodsId 
	 * @see 下载商品图片
	 */
	private void downloadGoodsImg(final String imgName, final String goodsId) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The cache directory is created on first use.
					File dir = new File(sdcard+"/sdy/goodsImg/");
					if(!dir.exists()) {
						dir.mkdirs();
					}
					File f = new File(sdcard+"/sdy/goodsImg/", imgName);
					// A cached file skips the network entirely and is decoded by the handler.
					if(f.exists()) {
						Message msg = handler.obtainMessage();
						msg.what = 10038;
						msg.obj = imgName;
						handler.sendMessage(msg);
					}else{
						// Server-relative download path keyed by the goodsCode.
						String url = "/file/download?attachType=C&idKey="+goodsId;
						Bitmap bitmap = HttpUtil.loadImageFromUrl(url, handler, false);
						if(bitmap!=null) {
							FileOutputStream out = new FileOutputStream(f);
							try {
								// PNG is lossless, so the quality value of 90 has no effect.
								bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
								out.flush();
							} finally {
								out.close();
							}
							// The bitmap can be recycled because the handler decodes a fresh copy
							// from the saved file.
							if(!bitmap.isRecycled()){
								bitmap.recycle();
							}
							Message msg = handler.obtainMessage();
							msg.what = 10038;
							msg.obj = imgName;
							// When loadImageFromUrl returns null, no message is sent and the image
							// view is left unchanged.
							handler.sendMessage(msg);
						}
					}
				} catch (Exception e) {
					// Any exception, including file I/O errors, is reported with the same network
					// error toast.
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * @return void
	 * @see 生成订单，以便支付
	 */
	private void genOrder(final JSONObject obj) {
		new Thread() {
			@Override
			public void run() {
				// Runs first so that id holds the stored userId before the request is built.
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					String extCode = " ";
					json.put("userId", id);
					json.put("orderType", "F");						//交易类型
					json.put("freight", "0.00");						//运费
					json.put("addrDesc", " ");						//收货地址
					json.put("extCode", extCode);						//扩展码
					// This local list shadows the field, and the order always contains exactly one
					// line of quantity 1.
					JSONArray goodsList = new JSONArray();
					JSONObject listItem = new JSONObject();
					JSONObject tmp = new JSONObject();
					tmp.put("goodsCode", obj.getString("goodsCode"));			//物品代码
					tmp.put("goodsPropId", "0");							//属性标识
					listItem.put("id", tmp);
					listItem.put("merchantCode", obj.getString("merchantCode"));
					listItem.put("goodsDesc", obj.getString("goodsDesc"));
					listItem.put("goodsCount", "1");
					listItem.put("price", obj.getString("goodsCost"));
					// The amount over the base price is sent as offAmt. With the example from
					// calcActualNum, 115 − 100 gives "15.00".
					float offAmt = sum - Float.parseFloat(obj.getString("goodsCost"));
					listItem.put("offAmt", String.format("%.2f", offAmt));
					listItem.put("totalPrice", obj.getString("goodsCost"));
					goodsList.put(listItem);
					json.put("orderGoodsList", goodsList);
					String response = HttpUtil.prePostWithSign(
							ChargeActivity.this, "/api/platform.proc?",
							"genOrderInfo", json.toString(), handler, true);
					// An empty response or the literal "error" is treated as a network failure.
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Only "00000000" counts as success. Any other code shows the server's
						// errorMsg through 10002.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							Gson gson = new Gson();
							// Only the first entry of genOrderList is used.
							order = gson.fromJson(json1.getJSONArray("genOrderList").getJSONObject(0)
									.getJSONObject("order").toString(), Order.class);
							handler.sendEmptyMessage(10056);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}catch (NumberFormatException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * @see 获取用户信息
	 */
	private void getUserInfo() {
		// Reads the stored userInfo JSON and takes user.userId. If parsing fails, id keeps its
		// previous value.
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
