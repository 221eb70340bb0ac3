/*
 * Shows one laundry order fetched from the server, in a different form for admins and ordinary
 * users. onResume and the refresh button start queryOrderInfo on a background thread. It reads the
 * stored user id, posts orderId and userId to the queryOrderInfo API, and parses the order, an
 * optional merchant and two parallel lists with Gson. Results reach the main thread through
 * handler: a posted Runnable swaps in the lists, then message 10043 runs setUI, which fills the
 * header views, maps the first letter of orderStatus to a label and, for non-admins in states B, K
 * and L, draws a QR code. The adapter reads both lists at the same position.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.OrderGoodsBeanList;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaundryBillDetailActivity extends BaseActivity {
	private String orderid;
	private String id;
	private ImageView qrImg;
	private int qrwidth;
	private ArrayList<Goods> goodsList=new ArrayList<Goods>();
	private ArrayList<OrderGoodsBeanList> orderGoodsList=new ArrayList<OrderGoodsBeanList>();
	private Context ctx;
	private ListView listView;
	private Order order;
	private Merchant merchant;
	private boolean isAdmin;

	DetailAdapter adapter;
	private String sdcard;

	private TextView title;
	private TextView date;
	private TextView money;
	private TextView state;
	private TextView contact;
	private TextView memo;
	private RelativeLayout qrfield;
	private TextView hint;
	private View split;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laundry_bill_detail);
		// getExtras() returns null when the intent carries no extras, so this activity must be
		// started with an "orderid" string and an "isAdmin" boolean.
		orderid = this.getIntent().getExtras().getString("orderid");
		isAdmin=this.getIntent().getExtras().getBoolean("isAdmin");
		// Root of external storage; createQRImage saves its PNG under this path.
		sdcard=Environment.getExternalStorageDirectory().getPath();
		ctx = this;
		
		initUI();
	}

	private void initUI() {
		title=(TextView)findViewById(R.id.detail);
		date=(TextView)findViewById(R.id.date);
		money=(TextView)findViewById(R.id.money);
		state=(TextView)findViewById(R.id.state);
		contact=(TextView)findViewById(R.id.contact);
		memo=(TextView)findViewById(R.id.memo);
		listView = (ListView) findViewById(R.id.listView1);
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView refresh=(ImageView) findViewById(R.id.refresh);
		// Admins get no refresh button; for other users a tap re-runs the same query that onResume
		// starts.
		if(isAdmin){
			refresh.setVisibility(View.GONE);
		}else{
			refresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					queryOrderInfo();
				}
			});
		}

		qrfield=(RelativeLayout)findViewById(R.id.qrfield);
		qrImg=(ImageView)findViewById(R.id.imageView3);
		hint=(TextView)findViewById(R.id.hint);
				
		adapter = new DetailAdapter();
		listView.setAdapter(adapter);
		
		DisplayMetrics metrics = new DisplayMetrics(); 
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen width in inches. For example, 1080 px at 400 xdpi gives 2.7.
		float scale=(float)metrics.widthPixels/(metrics.xdpi*1.0F);
		// the split view gets id 1 so the QR field can be placed below it
		split = findViewById(R.id.bottom_split1);  
		split.setId(1);
		// With the numbers above, (400 - 80) * 2.7 = 864 px, which becomes both the QR field's
		// side and the QR bitmap's size in createQRImage.
		qrwidth=(int)((metrics.xdpi-80)*scale);
		Log.i("Layout width", "width:"+qrwidth);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(qrwidth, qrwidth);  
		qrfield.setLayoutParams(rlParams);
		rlParams.addRule(RelativeLayout.BELOW,1);
		// At scale 2.7 this gives side margins of 108 px and a top margin of 13 px (5 * 2.7 =
		// 13.5, truncated).
		rlParams.setMargins((int)(40*scale),(int)(5*scale),(int)(40*scale),0);
		// Stays hidden until setUI meets a state that needs the QR code.
		qrfield.setVisibility(View.GONE);
		hint.setVisibility(View.GONE);
	}

	/**
	 * Runs only from message 10043, after the background thread has assigned order, so order is
	 * non-null here.
	 */
	private void setUI() {

		if(isAdmin){
			title.setText("业主地址:"+order.addrDesc);
		}else{
			title.setText("订单编号:"+orderid);
		}
		if(isAdmin){
			contact.setText("联系方式:"+order.phoneNo);
		}else{
			contact.setVisibility(View.GONE);
		}
		date.setText("下单时间:"+order.orderTime);
		money.setText("￥"+order.actAmt);
		// Reset on every run, so a refresh that moves the order from B to C hides a QR code shown
		// earlier.
		qrfield.setVisibility(View.GONE);
		hint.setVisibility(View.GONE);
		
		// The memo is only ever made visible here; an empty memo leaves its view as it was.
		if(!StringUtils.isEmpty(order.memo)){
			memo.setText("订单取消,理由:"+order.memo);
			memo.setVisibility(View.VISIBLE);
		}
		
		// Only the first character is read; an empty orderStatus would throw here.
		char statusCode=order.orderStatus.charAt(0);
		switch (statusCode) {
		case 'A':
			state.setText("待支付");
			break;
		case 'B':
			state.setText("揽件中");
			if(!isAdmin){
				// The QR content includes the current status, so the code is rebuilt on each
				// refresh.
				createQRImage();
				qrfield.setVisibility(View.VISIBLE);
				hint.setText("揽件时请扫描二维码");
				hint.setVisibility(View.VISIBLE);
			}
			break;
		case 'C':
			state.setText("已揽件");
			break;
		case 'D':
			state.setText("已完成");
			break;
		case 'E':
			state.setText("退款中");
			break;
		case 'F':
			state.setText("退款中");
			break;
		case 'G':
			state.setText("退款失败");
			break;
		case 'H':
			state.setText("退款成功");
			break;
		case 'I':
			state.setText("已取消");
			break;
		case 'J':
			state.setText("已删除");
			break;
		case 'K':
			state.setText("待取件");
			if(!isAdmin){
				createQRImage();
				qrfield.setVisibility(View.VISIBLE);
				hint.setText("领取时请扫描二维码");
				hint.setVisibility(View.VISIBLE);
			}
			break;
		case 'L':
			state.setText("待派送");
			if(!isAdmin){
				createQRImage();
				qrfield.setVisibility(View.VISIBLE);
				hint.setText("领取时请扫描二维码");
				hint.setVisibility(View.VISIBLE);
			}
			break;
		case 'M':
			state.setText("洗衣中");
			break;

		// Unknown letters leave the state text unchanged.
		default:
			break;
		}

		// The lists were replaced on the main thread just before message 10043. This runs after it
		// and makes the list re-read them.
		adapter.notifyDataSetChanged();

	}

	class DetailAdapter extends BaseAdapter {
		public DetailAdapter() {
			super();
		}
		
		/**
		 * Rounds to the nearest pixel by adding 0.5 before truncating: 9 dp at density 1.5 gives
		 * 13.5 + 0.5 = 14 px.
		 */
		public int dip2px(Context context, float dpValue) {
	        final float scale = context.getResources().getDisplayMetrics().density;
	        return (int) (dpValue * scale + 0.5f);
	    }

		@Override
		public int getCount() {
			// getView indexes orderGoodsList with the same position, so both lists must have the
			// same length and order.
			return goodsList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfoViewHolder viewHolder;
			// The holder built here is stored as the tag at the end of getView, so recycled rows
			// reuse its views.
			if (convertView == null) {
				viewHolder = new UserInfoViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.laundry_bill_detail_item_layout, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.price = (TextView) convertView.findViewById(R.id.price);
				viewHolder.cnt=(TextView) convertView.findViewById(R.id.cnt);
			} else {
				viewHolder = (UserInfoViewHolder) convertView.getTag();
			}

			Goods goods = goodsList.get(position);
			OrderGoodsBeanList og=orderGoodsList.get(position);
			viewHolder.title.setText(goods.goodsName);
			// Unit price after discount: totalPrice "30.00", offAmt "6.00" and goodsCount "3" give
			// 24 / 3 = 8.0, shown as "￥8.00". Because the division is on a double, a count of "0"
			// yields Infinity rather than an exception.
			double aver=(Double.parseDouble(og.orderGoods.totalPrice)-Double.parseDouble(og.orderGoods.offAmt))/Integer.parseInt(og.orderGoods.goodsCount);
			viewHolder.price.setText("￥"+String.format("%.2f",aver));
			viewHolder.cnt.setText("X"+og.orderGoods.goodsCount);
			convertView.setTag(viewHolder);
			return convertView;
		}

		public class UserInfoViewHolder {
			public TextView title;
			public TextView price;
			public TextView cnt;
		}
	}

	/**
	 * Created on the main thread at field init, so every message and posted Runnable below runs on
	 * the UI thread in the order it was queued.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 10043:
				setUI();
				break;
			case 10001://网络异常
				Toast.makeText(LaundryBillDetailActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002://错误信息
				// obj carries the server's errorMsg value from queryOrderInfo.
				Toast.makeText(LaundryBillDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;	
			case 10100:
				// 10100 and 10101 call show and dismiss on pd only when its current showing state
				// calls for it.
				if(pd!=null&&!pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd!=null&&pd.isShowing()){
					pd.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Each call starts a new thread, so a resume followed by a refresh tap can have two requests
	 * in flight.
	 */
	private void queryOrderInfo(){
		new Thread(){

			@Override
			public void run() {
				try{
				// Sets id before the request is built; if the stored user info fails to parse, id
				// keeps its earlier value.
				getUserInfo();
				JSONObject json=new JSONObject();
				json.put("orderId", orderid);
				json.put("userId", id);
				String response=HttpUtil.prePostWithSign(LaundryBillDetailActivity.this, "/api/platform.proc?", "queryOrderInfo", json.toString(),handler,true);
				// An empty body or the literal "error" is treated as a network failure and becomes
				// 10001.
				if(!StringUtils.isEmpty(response)&&!StringUtils.equals("error", response)){
					JSONObject orderList=new JSONObject(response);
					String errCode=orderList.getString("errorCode");
					// Only "00000000" counts as success; any other code is shown to the user
					// through 10002.
					if(!StringUtils.equals("00000000", errCode)){
						Message msg=handler.obtainMessage();
						msg.what=10002;
						msg.obj=orderList.get("errorMsg");
						handler.sendMessage(msg);
					}else{
						JSONObject orderJ=new JSONObject();
						JSONObject mer=new JSONObject();
						orderJ=orderList.getJSONObject("order");
						// The merchant is optional; without it mer stays an empty object and
						// merchant is left as it was.
						if(orderList.has("merchant"))
							mer=orderList.getJSONObject("merchant");
						
						// getJSONArray throws when a key is missing, which lands in the catch
						// below and becomes 10001.
						JSONArray array=orderList.getJSONArray("goodsList");
						JSONArray gList=orderList.getJSONArray("orderGoodsBeanList");
						Gson gson=new Gson();
						if(orderJ!=null)
							order=gson.fromJson(orderJ.toString(), Order.class);
						if(mer!=null&&mer.length()>0)
							merchant=gson.fromJson(mer.toString(), Merchant.class);
						// The lists are built here and put in place on the main thread, just before
						// 10043 is handled.
						ArrayList<Goods> goods=null;
						ArrayList<OrderGoodsBeanList> orderGoods=null;
						if(array!=null){
							Type type = new TypeToken<List<Goods>>(){}.getType();
							goods=(ArrayList<Goods>)gson.fromJson(array.toString(), type);
						}
						if(gList!=null){
							Type type = new TypeToken<List<OrderGoodsBeanList>>(){}.getType();
							orderGoods=(ArrayList<OrderGoodsBeanList>)gson.fromJson(gList.toString(), type);
						}
						final ArrayList<Goods> newGoods=goods;
						final ArrayList<OrderGoodsBeanList> newOrderGoods=orderGoods;
						handler.post(new Runnable(){
							public void run(){
								if(newGoods!=null)
									goodsList=newGoods;
								if(newOrderGoods!=null)
									orderGoodsList=newOrderGoods;
							}
						});
						// Sent after the post on the same handler, so the queue runs the list swap
						// before setUI.
						handler.sendEmptyMessage(10043);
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
	 * Also fires on first display right after onCreate, so data is reloaded whenever the screen
	 * returns to the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		queryOrderInfo();
	}
	
	public void createQRImage() {
		try {
			// The UTF-8 character set and a one-module quiet zone are passed to the QR encoder.
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hints.put(EncodeHintType.MARGIN, 1);
			// Payload is four fields joined by semicolons: the marker laundry_detail, the order
			// id, the status letter and commCode.
			String laundry_detail="laundry_detail;"+orderid+";"+order.orderStatus+";"+order.commCode;
			BitMatrix bitMatrix = new QRCodeWriter().encode(laundry_detail, BarcodeFormat.QR_CODE, qrwidth,
					qrwidth, hints);
			// Row-major ARGB buffer: index y * qrwidth + x, set modules opaque black, all others
			// opaque white.
			int[] pixels = new int[qrwidth * qrwidth];

			for (int y = 0; y < qrwidth; y++) {
				for (int x = 0; x < qrwidth; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * qrwidth + x] = 0xff000000;
					} else {
						pixels[y * qrwidth + x] = 0xffffffff;
					}

				}
			}
			Bitmap bitmap = Bitmap.createBitmap(qrwidth, qrwidth,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, qrwidth, 0, 0, qrwidth, qrwidth);
			qrImg.setImageBitmap(bitmap);
			
			// Also saves a copy to a fixed file under sdy/temp, deleting any old one first; write
			// errors are only printed, and the on-screen image is already set.
			File parent = new java.io.File(sdcard+"/sdy/temp/");
			if (!parent.exists()) {
				parent.mkdirs();
			}
			File file = new java.io.File(sdcard+"/sdy/temp/","laundrtDetailQR.png");
			if (file.exists()) {
				file.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 90 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException oe) {
				oe.printStackTrace();
			}

		} catch (WriterException e) {
			e.printStackTrace();
		}
		return;

	}
	/**
	 * Expects the stored "userInfo" value to be JSON with a "user" object holding "userId"; parse
	 * errors are printed and leave id unchanged.
	 */
	private void getUserInfo(){
		String userinfo=InformationUtil.getCommonStorageData(LaundryBillDetailActivity.this, "userInfo");
		try {
			JSONObject object=new JSONObject(userinfo);
			id=object.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
