/*
 * Shows the orders the server returns for goods type "G" and status "A" as a selectable list, and
 * lets the user pay one order, merge several into one payment, or cancel one. onResume starts
 * queryOrder on a worker thread. Its result, like the results of mergeOrder and changeOrderStatus,
 * comes back as a numbered message to the handler on the main thread. The handler replaces or
 * edits the shared orders list, refreshes the adapter and calls generatePriceField to redraw the
 * pay bar. The isSelected flag on each order, toggled in the adapter, sets both the pay-bar total
 * and whether the pay button merges or pays directly.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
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
import android.widget.RelativeLayout.LayoutParams;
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

public class ShoppingBillActivity extends BaseActivity {

	/**
	 * The adapter reads orders directly, so every change to that list has to be followed by
	 * notifyDataSetChanged, as each handler case does.
	 */
	private ShoppingBillAdapter adapter;
	private ListView listView;
	private RelativeLayout payBtn;
	private TextView payText;
	private TextView priceText;
	/**
	 * Filled by getUserInfo at the start of each worker thread. It keeps its previous value (null
	 * at first) if the stored user JSON fails to parse.
	 */
	private String id;
	private Context ctx;
	/**
	 * Set only by generatePriceField: true when two or more orders are selected, false otherwise.
	 * The pay button reads it to choose between merging and paying directly.
	 */
	private boolean multiPay = false;
	private static final int BILLACTION = 2000;
	/**
	 * Index of the order whose delete icon was tapped last. Both the confirm dialog and the 10065
	 * handler case read it, so it must still point at the same order when the cancel request
	 * finishes.
	 */
	private int orderIdx = -1;

	/**
	 * Replaced wholesale when a 10034 message arrives and cleared on 10035. It is read and changed
	 * only on the main thread; mergeOrder copies what it needs before starting its thread.
	 */
	private ArrayList<OrderInfoList> orders = new ArrayList<OrderInfoList>();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_bill);
		ctx = this;
		SdyApplication.getInstance().removeTmpActivity();
		initUI();
	}

	private void initUI(){

		ImageView backarrow = (ImageView)findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageView search = (ImageView)findViewById(R.id.bill_search);
		search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(ShoppingBillActivity.this,ShoppingBillQueryActivity.class);
				startActivity(i);
			}
		});

		adapter = new ShoppingBillAdapter();
		listView = (ListView)findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		// The click position is used directly as an index into orders, which works because the
		// adapter's count is orders.size().
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent i = new Intent(ShoppingBillActivity.this,TakeawayBillDetailActivity.class);
				i.putExtra("orderid", orders.get(arg2).order.orderId);
				i.putExtra("judgeStatus", orders.get(arg2).order.judged);
				startActivity(i);
			}
		});

		payBtn = (RelativeLayout)findViewById(R.id.payBtn);
		payText = (TextView)findViewById(R.id.payText);
		priceText =  (TextView)findViewById(R.id.total_price_text);
		payBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With exactly one order selected, the loop below finds that order. The button is
				// made unclickable when none is selected, so the default new Order is normally
				// replaced.
				if(multiPay == true) {
					//合并支付
					mergeOrder();
				} else {
					//直接支付
					Order order = new Order();
					for(int i = 0;i < orders.size();i ++) {
						if(orders.get(i).isSelected == true) {
							order = orders.get(i).order;
							break;
						}
					}
					Intent i = new Intent(ShoppingBillActivity.this,PaymentConfirmActivity.class);
					i.putExtra("order",order);
					startActivity(i);
				}
			}
		});
		
		// orders is still empty here, so the bar starts grey and unclickable at ￥0.00 until the
		// first query returns.
		generatePriceField();
	}

	/**
	 * Sums actAmt over the selected orders and picks one of three bar states from the count. For
	 * example, selected amounts "12.5" and "7" give a count of 2, a label of "￥19.50", the text
	 * "合并支付" (merge payment) and multiPay set to true.
	 */
	private void generatePriceField(){
		double price = 0;
		int num = 0;
		for(int i = 0;i < orders.size();i ++) {
			OrderInfoList o = orders.get(i);
			if(o.isSelected == true){
				price += Double.parseDouble(o.order.actAmt);
				num ++;
			}
		}
		if(num == 0) {
			payBtn.setBackgroundResource(R.color.cancel_btn_gray);
			payBtn.setClickable(false);
			payText.setText("支付");
			priceText.setText("￥0.00");
			multiPay = false;
		} else if(num == 1){
			payBtn.setBackgroundResource(R.color.shopping_font_color);
			payBtn.setClickable(true);
			payText.setText("支付");
			priceText.setText("￥" + String.format("%.2f", price));
			multiPay = false;
		} else {
			payBtn.setBackgroundResource(R.color.shopping_font_color);
			payBtn.setClickable(true);
			payText.setText("合并支付");
			priceText.setText("￥" + String.format("%.2f", price));
			multiPay = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-queries on every return to this screen, so the list is rebuilt from freshly parsed
		// server objects each time.
		queryOrder();
	}
	
	/**
	 * Codes 10100 and 10101 only show or hide pd. The handler is also passed into
	 * HttpUtil.prePostWithSign. 10001 (network error) and 10002 (server errorMsg) show a toast and
	 * redraw the bar. 10034 and 10035 carry query results, 10065 follows a cancel, and 10095
	 * follows a merge.
	 */
	private Handler handler =  new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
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
			case 10001:{
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ShoppingBillActivity.this, "网络异常,请稍后重试",Toast.LENGTH_SHORT).show();
				generatePriceField();
				break;
			}
			case 10002:{
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ShoppingBillActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
				generatePriceField();
				break;
			}
			case 10034:{
				// This unchecked cast relies on queryOrder putting an ArrayList<OrderInfoList>
				// into msg.obj for this code.
				orders = (ArrayList<OrderInfoList>) msg.obj;
				adapter.notifyDataSetChanged();
				generatePriceField();
				
				break;
			}
			case 10035:{
				
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ShoppingBillActivity.this, "没有待支付订单信息",Toast.LENGTH_SHORT).show();
				orders.clear();
				adapter.notifyDataSetChanged();
				generatePriceField();
				break;
			}
			case 10065:{
				// Removes the cancelled order locally instead of re-querying. This relies on
				// orderIdx and the list order being unchanged since the delete tap.
				orders.remove(orderIdx);
				adapter.notifyDataSetChanged();
				generatePriceField();
				break;
			}
			// Stores payfrom=shoppingMerge before opening the payment screen. onDestroy writes
			// "other" back. This case has no break, but it is the last one, so control falls
			// through to super.handleMessage.
			case 10095 :{
				// 跳转到支付页面
				Data[] datas = new Data[] { new Data("payfrom", "shoppingMerge") };
				InformationUtil.setCommonStorageData(ShoppingBillActivity.this, datas);
				Order order = ((Order) msg.obj);
				Intent i = new Intent(ShoppingBillActivity.this, PaymentConfirmActivity.class);
				i.putExtra("order", order);
				startActivity(i);
			}
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onDestroy() {
		// Resets the shared payfrom marker that the 10095 case may have set to shoppingMerge.
		Data[] datas = new Data[]{new Data("payfrom","other")};
		InformationUtil.setCommonStorageData(this,datas);
		super.onDestroy();
	}
	
	private void mergeOrder() {
		// The selected order ids are collected on the calling thread, so the worker thread reads
		// only this snapshot and never the orders list.
		final JSONArray orderList = new JSONArray();
		for(int i = 0;i < orders.size();i ++) {
			OrderInfoList o = orders.get(i);
			if(o.isSelected == true) {
				orderList.put(o.order.orderId);
			}
		}
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				String response = "";
				JSONObject json1 = null;
				try {
					json.put("userId", id);
					json.put("orderIdList", orderList);
					response = HttpUtil.prePostWithSign(ShoppingBillActivity.this,
					"/api/platform.proc?",
					"mergeOrder", json.toString(),
					handler, true);
					// An empty response or the literal "error" is reported as 10001. A reply whose
					// errorCode is not "00000000" is reported as 10002 with its errorMsg. A
					// JSONException anywhere also ends in 10001.
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler
									.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// On success, the server's merged "order" object is parsed into one
							// Order and handed to the payment screen through the 10095 message.
							Order order = new Gson().fromJson(json1.getJSONObject("order")
									.toString(), Order.class);
							Message msg = handler.obtainMessage();
							msg.what = 10095;
							msg.obj = order;
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
	private void queryOrder() {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				String response = "";
				JSONObject json1 = null;
				try {
					json.put("userId", id);
					// These fixed filters define which orders this screen lists; the same request
					// is sent on every resume.
					json.put("orderType", "G");
					json.put("orderStatus", "A");
					json.put("between",1);
					response = HttpUtil.prePostWithSign(ShoppingBillActivity.this,
					"/api/platform.proc?",
					"queryUserOrders", json.toString(),
					handler, true);
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler
									.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray orderArray = json1.getJSONArray("orderInfoList");
							// An empty orderInfoList sends 10035, which clears the list and shows
							// the "no orders awaiting payment" toast instead of rendering nothing.
							if(orderArray == null || orderArray.length() == 0) {
								handler.sendEmptyMessage(10035);
							} else {
								Gson gson = new Gson();
								// The TypeToken subclass keeps the generic element type, so Gson
								// builds OrderInfoList objects rather than untyped maps.
								Type listType = new TypeToken<ArrayList<OrderInfoList>>()
								{}.getType();
								ArrayList<OrderInfoList> parsed = gson.fromJson(orderArray.toString(),listType);
								Message msg = handler.obtainMessage();
								msg.what = 10034;
								msg.obj = parsed;
								handler.sendMessage(msg);
							}
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
	/**
	 * Reads the stored "userInfo" JSON and takes user.userId into the id field. It is called from
	 * worker threads, so id is written off the main thread just before each request uses it.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		JSONObject json;
		try {

			json = new JSONObject(userinfo);
			JSONObject userInfo = json.getJSONObject("user");
			id = userInfo.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Posts updateOrderStatus for one order. The delete dialog calls it with status "I". On a
	 * "00000000" reply it sends 10065, which removes orders[orderIdx]; failures follow the same
	 * 10001/10002 paths as the other requests.
	 */
	private void changeOrderStatus(final String orderId,final String status) {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				String response = "";
				JSONObject json1 = null;
				try {
					json.put("userId", id);
					json.put("orderId", orderId);
					json.put("orderStatus", status);
					response = HttpUtil.prePostWithSign(ShoppingBillActivity.this,
					"/api/platform.proc?",
					"updateOrderStatus", json.toString(),
					handler, true);
					if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
						json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler
									.obtainMessage();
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
			};
		}.start();
	}

	class ShoppingBillAdapter extends BaseAdapter{
		public ShoppingBillAdapter() {
		}
		@Override
		public int getCount() {
			return orders.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns null, so every listener here indexes orders by position instead of using
			// getItem.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			UserInfoViewHolder viewHolder;
			// The holder is attached with setTag at the end of every getView call, so a recycled
			// convertView always carries its holder.
			if (convertView == null) {
			    viewHolder = new UserInfoViewHolder();
			    convertView = LayoutInflater.from(ctx).inflate(R.layout.shopping_bill_item_layout, null);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.price = (TextView) convertView
						.findViewById(R.id.total_price_text);
				viewHolder.num = (TextView) convertView
						.findViewById(R.id.product_num_text);
				viewHolder.state = (ImageView) convertView
						.findViewById(R.id.select);
				viewHolder.delete = (ImageView) convertView
						.findViewById(R.id.delete);
				viewHolder.payBtn = (RelativeLayout) convertView
						.findViewById(R.id.payBtn);
				viewHolder.selectField = (RelativeLayout) convertView
						.findViewById(R.id.select_field);
				viewHolder.contentField = (RelativeLayout) convertView
						.findViewById(R.id.content_field);
			} else {
			    viewHolder = (UserInfoViewHolder) convertView.getTag();
			}

			OrderInfoList o = orders.get(position);
			
			viewHolder.title.setText(o.merchant.merchantName);
			// freight is parsed as a number. A positive value appends "(含运费)" (shipping included)
			// to the amount.
			if(Double.parseDouble(o.order.freight) > 0) {
				viewHolder.price.setText("￥" + o.order.actAmt + "(含运费)");
			} else {
				viewHolder.price.setText("￥" + o.order.actAmt);
			}

			if (o.isSelected == true){
				viewHolder.state.setImageResource(R.drawable.selected);
			} else {
				viewHolder.state.setImageResource(R.drawable.unselected);
			}
			
			// A recycled row still holds the goods views of the order it showed before, so they
			// are removed before rebuilding.
			viewHolder.contentField.removeAllViews();
			
			
			// j is the 1-based goods index and position+1 is the row key passed to
			// generateContentView. For example, the third goods of the first order gets root id
			// 103 and is placed below view 102.
			int j = 1;
			int num = 0;
			// goodsList and orderGoodsBeanList are read in parallel by the same index. The item
			// count shown is the sum of the goodsCount strings parsed as ints, not the number of
			// lines.
			for(int i = 0;i < o.goodsList.size();i ++) {
				viewHolder.contentField.addView(generateContentView(j,position+1,o.goodsList.get(i),o.orderGoodsBeanList.get(i)));
				num += Integer.parseInt(o.orderGoodsBeanList.get(i).orderGoods.goodsCount);
				j ++;
			}
			viewHolder.num.setText(num + "件商品");

			// Position is stored in the tag on every bind, so a recycled view's listener reads the
			// row it currently shows.
			viewHolder.selectField.setTag(position);
			viewHolder.selectField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer)v.getTag();
					// Flips the selection, then redraws the checkmark icons and recomputes the
					// total and the pay-button mode.
					orders.get(idx).isSelected = !(orders.get(idx).isSelected);
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});

			viewHolder.payBtn.setTag(position);
			viewHolder.payBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer)v.getTag();
					Intent i = new Intent(ShoppingBillActivity.this,PaymentConfirmActivity.class);
					i.putExtra("order",orders.get(idx).order);
					startActivity(i);
				}
			});

			viewHolder.delete.setTag(position);
			viewHolder.delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stored in the field before the dialog opens, because the confirm callback
					// and the later 10065 removal both read orderIdx.
					orderIdx = (Integer)v.getTag();
					AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingBillActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("提醒");
					builder.setMessage("确定要取消该订单?");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							changeOrderStatus(orders.get(orderIdx).order.orderId,"I");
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

		public class UserInfoViewHolder {
			public TextView title;
			public TextView price;
			public TextView num;
			public ImageView state;
			public ImageView delete;
			public RelativeLayout payBtn;
			public RelativeLayout selectField;
			public RelativeLayout contentField;
		}
		
		/**
		 * Builds one 60dp goods row: an image on the left, the name at 100dp from the left, the
		 * price on the right, the quantity below the price and a 1px divider at the bottom. The
		 * root id is id*100+idx and the price id is that plus 10000; for id 2 and idx 1 these are
		 * 201 and 10201. Rows after the first are laid out below the previous root id.
		 */
		public RelativeLayout generateContentView(int idx,int id,Goods g,OrderGoodsBeanList og){
			RelativeLayout root = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dip2px(60));
			root.setId(id * 100 + idx);
			root.setBackgroundResource(R.color.white);
			if(idx == 1) {
				rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				rl.addRule(RelativeLayout.BELOW, (id * 100 + idx - 1));
			}
			root.setLayoutParams(rl);
			
			ImageView img = new ImageView(ctx);
			RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
					dip2px(80), dip2px(55));
			rl1.addRule(RelativeLayout.CENTER_VERTICAL);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			rl1.setMargins(dip2px(10), 0, 0, 0);
			img.setScaleType(ScaleType.CENTER_CROP);
			img.setLayoutParams(rl1);
			// 加载图片
			if (!StringUtils.isEmpty(g.goodsImage)) {
				String url = HttpUtil.SERVER + "/file/download?attachType=C&idKey="
						+ g.goodsCode;
				Glide.with(ShoppingBillActivity.this).load(url).error(R.drawable.defaultpic01).into(img);
			}
			root.addView(img);
			
			TextView t = new TextView(ctx);
			RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
					dip2px(150), LayoutParams.WRAP_CONTENT);
			rl2.addRule(RelativeLayout.CENTER_VERTICAL);
			rl2.setMargins(dip2px(100), 0, 0, 0);
			// When goodsProp is present, its spec, colour and taste are appended in parentheses,
			// separated by spaces.
			if(og.goodsProp == null) {
				t.setText(g.goodsName);
			} else {
				t.setText(g.goodsName + "(" + og.goodsProp.goodsSpec + " " + og.goodsProp.goodsColor + " " + og.goodsProp.goodsTaste + ")");
			}
			t.setTextColor(ctx.getResources().getColor(R.color.black));
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			t.setLayoutParams(rl2);
			root.addView(t);
			
			TextView t1 = new TextView(ctx);
			RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl3.addRule(RelativeLayout.CENTER_VERTICAL);
			rl3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl3.setMargins(0, 0, dip2px(5), 0);
			t1.setText("￥" + og.orderGoods.price);
			t1.setTextColor(ctx.getResources().getColor(R.color.black));
			t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
			t1.setGravity(Gravity.RIGHT);
			t1.setLayoutParams(rl3);
			t1.setId(id * 100 + idx + 10000);
			root.addView(t1);
			
			TextView t2 = new TextView(ctx);
			RelativeLayout.LayoutParams rl4 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl4.addRule(RelativeLayout.BELOW, id * 100 + idx + 10000);
			rl4.setMargins(0, dip2px(3), dip2px(5), 0);
			t2.setText("x" + og.orderGoods.goodsCount);
			t2.setTextColor(ctx.getResources().getColor(R.color.sex_text_gray));
			t2.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
			t2.setGravity(Gravity.RIGHT);
			t2.setLayoutParams(rl4);
			root.addView(t2);

			View v = new View(ctx);
			rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,1);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			v.setBackgroundResource(R.color.split_gray);
			v.setLayoutParams(rl);
			root.addView(v);
			
			return root;
		}
		
		/**
		 * Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating.
		 * For example, at density 1.5, 55dp gives 82.5 + 0.5 = 83.
		 */
		public int dip2px(float dp) {
			return (int) (ShoppingBillActivity.this.getResources()
					.getDisplayMetrics().density * dp + 0.5f);
		}
	}
}
