/*
 * Lists the user's unpaid takeaway orders fetched from the server and lets the user tick orders,
 * cancel one, or pay one or several together. Every request runs on its own background thread and
 * reports back by posting a numbered message to the shared handler. On the UI thread, the handler
 * then replaces or edits the orders list and calls generatePriceField to recompute the total and
 * the pay button. Selection lives in each entry's isSelected flag. The pay button reads multiPay,
 * which generatePriceField derives from how many entries are selected, to choose between paying a
 * single order and asking the server to merge the selected ones.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.OrderGoodsBeanList;
import com.hp.android.tanggang.common.OrderInfoList;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外卖订单 拼单/支付
 */
public class TakeawayBillActivity extends BaseActivity{
	
	private TextView payText;
	private ListView listView;
	private TextView priceText;
	private RelativeLayout payBtn;
	private ShoppingBillAdapter adapter;
	
	private Context ctx;
	/**
	 * Filled by getUserInfo from stored user data; each worker thread refreshes it just before
	 * building its request.
	 */
	private String id;
	/**
	 * True only when two or more orders are selected; written solely by generatePriceField and
	 * read by the bottom pay button.
	 */
	private boolean multiPay=false;
	/**
	 * Row position of the order whose cancel icon was last tapped; both the dialog's confirm
	 * button and handler case 10065 index orders with it.
	 */
	private int orderIdx=-1;
	/**
	 * Backing data for the adapter, which reads this field directly; case 10034 replaces the whole
	 * list, so code must read the field each time rather than keep an old reference.
	 */
	private ArrayList<OrderInfoList> orders=new ArrayList<OrderInfoList>();

	private static final int BILLACTION=2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeaway_bill);
		ctx=this;
		SdyApplication.getInstance().removeTmpActivity();
		initUI();
	}


	private void initUI(){
		ImageView backarrow=(ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				TakeawayBillActivity.this.finish();
			}
		});
		ImageView search=(ImageView) findViewById(R.id.bill_search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(TakeawayBillActivity.this,TakeawayBillQueryActivity.class);
				startActivity(i);
			}
		});

		// The adapter starts over an empty list; rows appear once queryOrder's result reaches the
		// handler.
		adapter = new ShoppingBillAdapter();
		listView=(ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,long idx) {
				Intent i=new Intent(TakeawayBillActivity.this,TakeawayBillDetailActivity.class);
				// Adapter rows map one to one, in order, onto orders, so the clicked position
				// indexes the list directly.
				i.putExtra("orderid", orders.get(position).order.orderId);
				i.putExtra("judgeStatus", "N");
				startActivity(i);
			}
		});

		payBtn=(RelativeLayout) findViewById(R.id.payBtn);
		payText=(TextView) findViewById(R.id.payText);
		priceText=(TextView) findViewById(R.id.total_price_text);
		payBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// With zero or one selected order, pay directly; two or more go through the server
				// merge.
				if(!multiPay){
					// When nothing is selected, generatePriceField has turned clickability off, so
					// this path runs with exactly one selection and the loop picks it.
					Order order=new Order();
					for(int i=0; i<orders.size(); i++){
						if(orders.get(i).isSelected){
							order=orders.get(i).order;
							break;
						}
					}
					Intent i = new Intent(TakeawayBillActivity.this, PaymentConfirmActivity.class);
					i.putExtra("order", order);
					startActivity(i);
				} else{
					mergeOrder();
				}
			}
		});
		// Run once while orders is still empty, so the button starts gray, unclickable and priced
		// at zero until data arrives.
		generatePriceField();
	}


	/**
	 * Sums actAmt of every selected order and sets the button from the count. For example, two
	 * selected orders with "12.5" and "8" give "￥20.50", the label 合并支付 and multiPay true; a
	 * single "12.5" gives "￥12.50" and 支付. Each actAmt must parse as a double, or parseDouble
	 * throws NumberFormatException.
	 */
	private void generatePriceField(){
		double price=0.0;
		int num=0;
		for(int i=0; i<orders.size(); i++){
			OrderInfoList o=orders.get(i);
			if(o.isSelected){
				price=price+Double.parseDouble(o.order.actAmt);
				num++;
			}
		}

		// No selection: the gray, unclickable button prevents paying with nothing chosen.
		if(num==0){
			payBtn.setBackgroundResource(R.color.cancel_btn_gray);
			payBtn.setClickable(false);
			payText.setText("支付");
			priceText.setText("￥0.00");
			multiPay=false;
		} else if(num==1){
			payBtn.setBackgroundResource(R.color.shopping_font_color);
			payBtn.setClickable(true);
			payText.setText("支付");
			priceText.setText("￥"+String.format("%.2f", price));
			multiPay=false;
		} else{
			payBtn.setBackgroundResource(R.color.shopping_font_color);
			payBtn.setClickable(true);
			payText.setText("合并支付");
			priceText.setText("￥"+String.format("%.2f", price));
			multiPay=true;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-queried on every resume, so orders paid or cancelled on other screens drop out when
		// the user comes back.
		queryOrder();
	}

	@Override
	protected void onDestroy() {
		// Overwrites the payfrom value that case 10095 sets to takeawayMerge, so the merge marker
		// does not outlive this screen.
		Data[] datas=new Data[]{
				new Data("payfrom","other")
		};
		InformationUtil.setCommonStorageData(this, datas);
		super.onDestroy();
	}


	/**
	 * Collects the selected order ids on the UI thread before starting the worker, so the thread
	 * never touches orders. It then posts mergeOrder and, on success, hands the server's merged
	 * Order to the handler as message 10095.
	 */
	private void mergeOrder(){
		final JSONArray orderList=new JSONArray();
		for(int i=0; i<orders.size(); i++){
			OrderInfoList o=orders.get(i);
			if(o.isSelected){
				orderList.put(o.order.orderId);
			}
		}
		new Thread(){
			@Override
			public void run() {
				JSONObject json=new JSONObject();
				// Loads id on this thread before it goes into the request; if parsing fails, id
				// keeps whatever value it had.
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderIdList", orderList);
					String response= HttpUtil.prePostWithSign(TakeawayBillActivity.this,
							"/api/platform.proc?",
							"mergeOrder",json.toString(),handler,true);
					// An empty body or the literal "error" is treated as a network failure.
					if(StringUtils.isEmpty(response)||StringUtils.equals("error",response)){
						handler.sendEmptyMessage(10001);
						return;
					} else{
						JSONObject json1=new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than "00000000" is reported with the server's own
						// errorMsg through case 10002.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg=handler.obtainMessage();
							msg.what=10002;
							msg.obj=json1.getString("errorMsg");
							handler.sendMessage(msg);
							return;
						} else{
							Order order=new Gson().fromJson(json1.getJSONObject("order").toString(), Order.class);
							Message msg=handler.obtainMessage();
							msg.what=10095;
							msg.obj=order;
							handler.sendMessage(msg);
							return;
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}


	/**
	 * Fetches this user's orders using fixed filter values and routes the outcome to the handler.
	 * The outcomes are a list (10034), none found (10035), a server error (10002) or a failure
	 * (10001).
	 */
	private void queryOrder(){
		new Thread(){
			@Override
			public void run() {
				JSONObject json=new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderType", "C");
					json.put("orderStatus", "A");
					json.put("between", 1);
					String response= HttpUtil.prePostWithSign(TakeawayBillActivity.this,
							"/api/platform.proc?",
							"queryUserOrders",json.toString(),handler,true);
					if(StringUtils.isEmpty(response)||StringUtils.equals("error",response)){
						handler.sendEmptyMessage(10001);
						return;
					} else{
						JSONObject json1=new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg=handler.obtainMessage();
							msg.what=10002;
							msg.obj=json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else{
							// getJSONArray throws on a missing key, which lands in the catch and
							// becomes 10001; an empty array becomes 10035.
							JSONArray orderArray=json1.getJSONArray("orderInfoList");
							if(orderArray==null||orderArray.length()==0){
								handler.sendEmptyMessage(10035);
							} else{
								Gson gson= new Gson();
								// TypeToken keeps the element type OrderInfoList that erasure
								// would drop, so Gson builds typed entries instead of maps.
								Type listType = new TypeToken<ArrayList<OrderInfoList>>(){}.getType();
								ArrayList<OrderInfoList> list=gson.fromJson(orderArray.toString(), listType);
								// The parsed list travels in the message, so orders is swapped
								// only on the UI thread, never from this worker.
								Message msg=handler.obtainMessage(10034, list);
								handler.sendMessage(msg);
							}
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}



	/**
	 * Created during activity construction on the main thread, so handleMessage runs there; the
	 * worker threads change views and orders only through it.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// show progress dialog
				case 10100:
					if(pd!=null&&!pd.isShowing()){
						pd.show();
					}
					break;
				// hide progress dialog
				case 10101:
					if(pd!=null&&pd.isShowing()){
						pd.dismiss();
					}
					break;
				case 10001:
					if(pd!=null&&pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(TakeawayBillActivity.this,"网络异常,请稍后重试",Toast.LENGTH_SHORT).show();
					// Refreshing after a failure keeps the button consistent with the current
					// selection.
					generatePriceField();
					break;
				case 10002:
					if(pd!=null&&pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(TakeawayBillActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
					generatePriceField();
					break;
				case 10034:
					orders=(ArrayList<OrderInfoList>)msg.obj;
					adapter.notifyDataSetChanged();
					generatePriceField();
					break;
				case 10035:
					if(pd!=null&&pd.isShowing()){
						pd.dismiss();
					}
					Toast.makeText(TakeawayBillActivity.this,"没有待支付订单信息",Toast.LENGTH_SHORT).show();
					// Clearing the list removes stale rows when the server reports no pending
					// orders.
					orders.clear();
					adapter.notifyDataSetChanged();
					generatePriceField();
					break;
				case 10065:
					// Follows a successful cancel: the row at orderIdx is removed locally instead
					// of re-querying the server.
					orders.remove(orderIdx);
					adapter.notifyDataSetChanged();
					generatePriceField();
					break;
				case 10095:
					// Marks the payment as coming from a merge in shared storage before opening
					// payment confirmation with the merged order.
					Data[] datas=new Data[]{
							new Data("payfrom","takeawayMerge")
					};
					InformationUtil.setCommonStorageData(TakeawayBillActivity.this, datas);
					Order order=(Order)msg.obj;
					Intent i = new Intent(TakeawayBillActivity.this, PaymentConfirmActivity.class);
					i.putExtra("order", order);
					startActivity(i);
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Reads the stored userInfo JSON and takes user.userId. On JSONException it prints the trace
	 * and leaves id unchanged. It is called from worker threads and writes the shared id field.
	 */
	private void getUserInfo(){
		String userinfo=InformationUtil.getCommonStorageData(TakeawayBillActivity.this, "userInfo");
		try {
			id=new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends updateOrderStatus for one order; the only caller passes "I" from the cancel dialog.
	 * Success posts 10065, which removes orders[orderIdx].
	 */
	private void changeOrderStatus(final String orderId, final String status) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderId", orderId);
					json.put("orderStatus", status);
					String response = HttpUtil.prePostWithSign(TakeawayBillActivity.this,
							"/api/platform.proc?",
							"updateOrderStatus", json.toString(), handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else{
							handler.sendEmptyMessage(10065);
						}
						return;
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}


	/**
	 * One row per entry in orders; because it reads the outer field, notifyDataSetChanged is
	 * enough after the list is swapped.
	 */
	class ShoppingBillAdapter extends BaseAdapter{

		public class UserInfoViewHolder{
			public TextView title;
			public ImageView state;
			public TextView price;
			public TextView num;
			public ImageView delete;
			public RelativeLayout payBtn;
			public RelativeLayout selectField;
			public RelativeLayout contentField;
		}

		@Override
		public int getCount() {
			return orders.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, matching the index into orders.
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfoViewHolder viewHolder;
			// A new holder is attached at the end by setTag; recycled views get theirs back from
			// getTag.
			if (convertView == null){
				viewHolder = new UserInfoViewHolder();
				convertView=LayoutInflater.from(ctx).inflate(R.layout.shopping_bill_item_layout, null);
				viewHolder.title=(TextView) convertView.findViewById(R.id.title);
				viewHolder.price=(TextView) convertView.findViewById(R.id.total_price_text);
				viewHolder.num=(TextView) convertView.findViewById(R.id.product_num_text);
				viewHolder.state=(ImageView) convertView.findViewById(R.id.select);
				viewHolder.delete=(ImageView) convertView.findViewById(R.id.delete);
				viewHolder.payBtn=(RelativeLayout) convertView.findViewById(R.id.payBtn);
				viewHolder.selectField=(RelativeLayout) convertView.findViewById(R.id.select_field);
				viewHolder.contentField=(RelativeLayout) convertView.findViewById(R.id.content_field);
			} else{
				viewHolder = (UserInfoViewHolder) convertView.getTag();
			}

			OrderInfoList o=orders.get(position);

			viewHolder.title.setText(o.merchant.merchantName);
			// freight is parsed as a double; for example "5" picks the label mentioning freight,
			// while "0" shows only the packing fee.
			if(Double.parseDouble(o.order.freight)>0){
				viewHolder.price.setText("￥"+o.order.actAmt+"(含打包费,运费)");
			} else{
				viewHolder.price.setText("￥"+o.order.actAmt+"(含打包费)");
			}
			if(o.isSelected){
				viewHolder.state.setImageResource(R.drawable.selected);
			} else{
				viewHolder.state.setImageResource(R.drawable.unselected);
			}

			// A recycled row may still hold another order's goods lines, so they are cleared
			// first.
			viewHolder.contentField.removeAllViews();
			int j=1;
			int num=0;
			// goodsList and orderGoodsBeanList are walked in parallel by index, so they must match
			// in length and order. The quantities are summed, for example counts "2" and "1" give
			// "3件商品".
			for(int i=0; i<o.goodsList.size(); i++){
				// j is the 1-based item number within the order and position + 1 the 1-based row
				// number; generateContentView derives view ids from both.
				viewHolder.contentField.addView(generateContentView(j, position + 1, o.goodsList.get(i), o.orderGoodsBeanList.get(i)));
				num=num+Integer.parseInt(o.orderGoodsBeanList.get(i).orderGoods.goodsCount);
				j++;
			}
			viewHolder.num.setText(num+"件商品");

			// The position rides on the view's tag so the listener reads the index at click time
			// rather than capturing it.
			viewHolder.selectField.setTag(position);
			viewHolder.selectField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int idx=(Integer)view.getTag();
					// Toggles selection, redraws the checkmarks and recomputes the total and
					// button mode.
					orders.get(idx).isSelected=!orders.get(idx).isSelected;
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});

			viewHolder.payBtn.setTag(position);
			viewHolder.payBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int idx=(Integer)view.getTag();
					Intent i = new Intent(TakeawayBillActivity.this, PaymentConfirmActivity.class);
					i.putExtra("order", orders.get(idx).order);
					startActivity(i);
				}
			});

			viewHolder.delete.setTag(position);
			viewHolder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tapped position is kept in orderIdx for the confirm button and for case
					// 10065.
					orderIdx=(Integer)view.getTag();
					Builder builder = new AlertDialog.Builder(TakeawayBillActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("提醒");
					builder.setMessage("确定要取消该订单?");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							changeOrderStatus(orders.get(orderIdx).order.orderId, "I");
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
			});

			convertView.setTag(viewHolder);
			return convertView;
		}


		/**
		 * Builds one 60dp goods line with an image, name, price, quantity and a divider. The line
		 * id is id*100+idx, so row 2, item 3 gets 203. Every item after the first is placed BELOW
		 * the previous id (202), which stacks the lines in order inside contentField.
		 */
		public RelativeLayout generateContentView(int idx, int id, Goods g, OrderGoodsBeanList og){
			RelativeLayout root=new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT
					, dip2px(60));
			root.setId(id*100+idx);
			root.setBackgroundResource(R.color.white);
			if(idx==1){
				rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else{
				rl.addRule(RelativeLayout.BELOW, id*100+idx-1);
			}
			root.setLayoutParams(rl);

			ImageView img=new ImageView(ctx);
			RelativeLayout.LayoutParams rl1=new RelativeLayout.LayoutParams(dip2px(80), dip2px(55));
			rl1.addRule(RelativeLayout.CENTER_VERTICAL);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rl1.setMargins(dip2px(10), 0, 0, 0);
			img.setScaleType(ScaleType.CENTER_CROP);
			img.setLayoutParams(rl1);
			// The image loads only when goodsImage is non-empty, but the URL is built from
			// goodsCode; a failed load shows defaultpic01.
			if(!StringUtils.isEmpty(g.goodsImage)){
				String url=HttpUtil.SERVER + "/file/download?attachType=C&idKey="+g.goodsCode;
				Glide.with(TakeawayBillActivity.this)
						.load(url)
						.error(R.drawable.defaultpic01)
						.into(img);
			}
			root.addView(img);

			TextView t=new TextView(ctx);
			RelativeLayout.LayoutParams rl2=new RelativeLayout.LayoutParams(dip2px(150), RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl2.addRule(RelativeLayout.CENTER_VERTICAL);
			rl2.setMargins(dip2px(100), 0, 0, 0);
			// Spec, color and taste are appended in brackets only when the item carries
			// properties.
			if(og.goodsProp==null){
				t.setText(g.goodsName);
			} else {
				t.setText(g.goodsName+"("+og.goodsProp.goodsSpec+" "+og.goodsProp.goodsColor+" "+og.goodsProp.goodsTaste+")");
			}
			t.setTextColor(ctx.getResources().getColor(R.color.black));
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			t.setLayoutParams(rl2);
			root.addView(t);

			TextView t1=new TextView(ctx);
			RelativeLayout.LayoutParams rl3=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
					,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl3.addRule(RelativeLayout.CENTER_VERTICAL);
			rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl3.setMargins(0, 0, dip2px(5), 0);
			t1.setText("￥"+og.orderGoods.price);
			t1.setTextColor(ctx.getResources().getColor(R.color.black));
			t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			t1.setGravity(Gravity.RIGHT);
			t1.setLayoutParams(rl3);
			// Adding 10000 gives the price its own id, so the quantity can be placed below it
			// without clashing with the line ids.
			t1.setId(id*100+idx+10000);
			root.addView(t1);

			TextView t2=new TextView(ctx);
			RelativeLayout.LayoutParams rl4=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
					,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rl4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl4.addRule(RelativeLayout.BELOW, id*100+idx+10000);
			rl4.setMargins(0, dip2px(3), dip2px(5), 0);
			t2.setText("x"+og.orderGoods.goodsCount);
			t2.setTextColor(ctx.getResources().getColor(R.color.sex_text_gray));
			t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			t2.setGravity(Gravity.RIGHT);
			t2.setLayoutParams(rl4);
			root.addView(t2);

			// A 1px divider pinned to the bottom separates this line from the next.
			View v=new View(ctx);
			rl=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			v.setBackgroundResource(R.color.split_gray);
			v.setLayoutParams(rl);
			root.addView(v);
			return root;
		}


		/**
		 * Multiplies by screen density and adds 0.5 before truncation to round to the nearest
		 * pixel; for example, 55dp at density 1.5 gives 82.5 + 0.5 = 83.
		 */
		public int dip2px(float dpValue){
			final float scale = getResources().getDisplayMetrics().density;
			return (int) (dpValue * scale + 0.5f);
		}

	}


}
