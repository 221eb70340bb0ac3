/*
 * Shows one merchant's goods in a pull-to-refresh list and lets the user put items into a cart
 * stored on the device. The merchant arrives as JSON in the launching intent, and the goods list
 * comes from a signed server request run on a background thread. The results reach the UI thread
 * as Handler messages, which fill goodsList; setList then filters it by category into
 * goodsList_show for the list adapter. Cart state is reloaded from common storage in onResume and
 * written back by saveCart on pause, on back and before each jump to another screen. goodsMap
 * holds this merchant's items keyed by goods code and property id, and every count change
 * recomputes the bottom total bar.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.Cart;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.GoodsInfo;
import com.hp.android.tanggang.common.MerchantInfo;
import com.hp.android.tanggang.dialog.InputDialog;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters: onCreate parses the merchant and builds the views, onResume reloads the
 * stored cart and may reload goods, and onPause writes the cart back.
 */
public class ShoppingProductActivity extends BaseActivity {
	private int wHeight;

	/**
	 * Same value as ProductAdapter's own PRODUCT_ADDED, so add-button taps from list rows land in
	 * the handler's add-to-cart branch.
	 */
	private final int PRODUCT_ADDED = 1001;

	private Context ctx;
	private RelativeLayout anchor;
	private PopupWindow popupCategory;
	private PopupOrderAdapter orderAdapter;
	private PopupWindow orderPopup;
	/**
	 * Parallel to category_name: the same index names the same category, and index 0 is always the
	 * "WHOLE" entry added first by generateCategory.
	 */
	private ArrayList<String> category_code = new ArrayList<String>();

	private ArrayList<String> category_name = new ArrayList<String>();
	/**
	 * Index into category_code and category_name for the filter now applied; onResume sets it back
	 * to 0 when it reloads goods.
	 */
	private int current_category_idx = 0;

	private MerchantInfo merchant;
	private PullToRefreshListView pullToRefreshListView;
	private int cart_num = 0;
	/**
	 * Full goods list from the last successful load, after items of class X are dropped;
	 * goodsList_show is the category-filtered subset that ProductAdapter draws.
	 */
	private ArrayList<GoodsInfo> goodsList = new ArrayList<GoodsInfo>();
	private ArrayList<GoodsInfo> goodsList_show = new ArrayList<GoodsInfo>();
	/**
	 * Whole stored cart across all merchants, keyed by merchant code; each Cart holds the merchant
	 * in m and its items in g, keyed the same way as goodsMap.
	 */
	private HashMap<String, Cart> cart = new HashMap<String, Cart>();
	/**
	 * Used only by generateDirectOrderItem as the map it serializes.
	 */
	private HashMap<String, Cart> cart1 = new HashMap<String, Cart>();
	private ProductAdapter adapter;
	/**
	 * Snapshot of goodsMap's values for the order popup, rebuilt each time the popup is opened.
	 */
	private ArrayList<GoodsInfo> merchant_cart = new ArrayList<GoodsInfo>();

	// 以商品编码与商品属性id组成的串为key用于进出购物车
	private HashMap<String, GoodsInfo> goodsMap = new HashMap<String, GoodsInfo>();
	private TextView tvStoreName, tvStoreAddress, tvStorePhoneNo;
	private View tvStoreGoodsCategory;
	private EditText editFilter;
	private TextView numText;
	private TextView priceText;
	private TextView freightHint;
	private TextView numText1;
	private TextView priceText1;
	private TextView freightHint1;
	private View confirmBtn;
	private View confirmBtn1;
	private InputDialog dialog;
	/**
	 * Key of the item whose count dialog is open; the dialog's dismiss listener reads this field
	 * to know which entry to update.
	 */
	private String currentKey;
	/**
	 * sellerAddres and sellerPhone are written on the request thread before the result message is
	 * sent, then read on the UI thread in the handler.
	 */
	private String sellerAddres;

	private String sellerPhone;
	/**
	 * User id read by getUserInfo and sent with each goods query.
	 */
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_product);

		ctx = this;
		String tmp = this.getIntent().getStringExtra("merchant");
		Gson gson = new Gson();
		merchant = gson.fromJson(tmp, MerchantInfo.class);

		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();

		wHeight = wm.getDefaultDisplay().getHeight();
		Log.e("Height", "Height 1:" + wHeight);
		wm.getDefaultDisplay().getMetrics(dm);

		// This second read replaces the first, so wHeight ends up as the metrics' heightPixels.
		wHeight = dm.heightPixels;
		Log.e("Height", "Height 2:" + wHeight);

		initUI();
		((SdyApplication) getApplication()).shoppingProductNeedRefresh = true;
	}

	private void initUI() {
		// Runs before the views are built because the category popup is only created when this
		// leaves more than one entry.
		generateCategory();

		tvStoreName = (TextView) findViewById(R.id.tvStoreName);
		tvStoreGoodsCategory = findViewById(R.id.tvStoreGoodsCategory);
		tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddress);
		tvStorePhoneNo = (TextView) findViewById(R.id.tvStorePhoneNo);
		tvStorePhoneNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = tvStorePhoneNo.getText().toString();
				if (!TextUtils.isEmpty(number)) {
					// ACTION_DIAL opens the dialer with the number filled in; it does not place
					// the call.
					Intent intent = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:"
									+ tvStorePhoneNo.getText().toString()));
					startActivity(intent);
				}
			}
		});
		tvStoreName.setText(merchant.merchant.merchantName);

		// The popup and its button only appear when the merchant declares at least one category
		// besides "全部".
		if (category_name.size() > 1) { // 设置分类
			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_seller_category, null);
			ListView category_list = (ListView) view
					.findViewById(R.id.category_list);
			PopupCategoryAdapter categoryAdapter = new PopupCategoryAdapter();
			category_list.setAdapter(categoryAdapter);

			// Each row gets 40 dp: with three categories the popup is 200 by 120 dp, converted to
			// pixels by dip2px.
			int heightDp = category_name.size() * 40;
			popupCategory = new PopupWindow(view, dip2px(200), dip2px(heightDp));
			popupCategory.setOutsideTouchable(true);
			popupCategory.setFocusable(true);

			popupCategory.setAnimationStyle(R.style.AnimationPreview);
			// PopupWindow needs a background drawable for outside touches to dismiss it.
			popupCategory.setBackgroundDrawable(new BitmapDrawable());

			category_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int idx, long itemId) {
							// Tapping the already selected category does nothing and leaves the
							// popup open.
							if (current_category_idx != idx) {
								current_category_idx = idx;
								setList();

								popupCategory.dismiss();
							}
						}
					});
			tvStoreGoodsCategory.setVisibility(View.VISIBLE);
			tvStoreGoodsCategory.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					popupCategory.showAsDropDown(view, 0, 0);
				}
			});
		} else {
			tvStoreGoodsCategory.setVisibility(View.GONE);
		}
		TextView announce = (TextView) findViewById(R.id.announce_text);
		View announceField = findViewById(R.id.announce);
		if (merchant != null && merchant.deliverySet != null
				&& !StringUtils.isEmpty(merchant.deliverySet.memo)) {
			announceField.setVisibility(View.VISIBLE);
			announce.setText(merchant.deliverySet.memo);

			announce.requestFocus();
			announce.requestFocusFromTouch();
		}

		View search_field = findViewById(R.id.search_field);
		editFilter = (EditText) findViewById(R.id.editFilter);

		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCart();
				finish();
			}
		});

		numText = (TextView) findViewById(R.id.cart_num_text);
		priceText = (TextView) findViewById(R.id.total_price_text);
		freightHint = (TextView) findViewById(R.id.freight_hint);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView1);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// Dropping this merchant's cached list first makes the refresh take its
						// data from the server.
						SdyApplication.productCache
								.removeCache(merchant.merchant.merchantCode);
						queryMerchantsGoods("");
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}
				});
		ListView listView = pullToRefreshListView.getRefreshableView();
		adapter = new ProductAdapter();
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int idx, long itemId) {
				// Saving before leaving makes the stored cart match what the list shows.
				saveCart();
				// The pull-to-refresh list puts a header row at position 0, so idx - 1 is the
				// index into goodsList_show.
				GoodsInfo g = goodsList_show.get(idx - 1);
				String key = g.goods.goodsCode + "&" + g.goods.goodsPropId;
				GoodsInfo goods = new GoodsInfo();
				// The cart's copy is preferred so the detail screen gets the chosen count and
				// property; otherwise the plain list item is sent.
				if (goodsMap.containsKey(key)) {
					goods = goodsMap.get(key);
				} else {
					goods = g;
				}
				Intent i = new Intent(ShoppingProductActivity.this,
						ProductDetailActivity.class);
				i.putExtra("goods", new Gson().toJson(goods));
				i.putExtra("type", 1);
				i.putExtra("merchant", new Gson().toJson(merchant));
				startActivity(i);
			}
		});

		search_field.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A search by name fills the list but, as queryMerchantsGoods shows, is not
				// written to the product cache.
				String name = editFilter.getEditableText().toString();
				hiddenIMEKeyboard();
				queryMerchantsGoods(name);
			}
		});

		anchor = (RelativeLayout) findViewById(R.id.root);
		View view = LayoutInflater.from(this).inflate(
				R.layout.popup_order_list, null);
		ListView order_list = (ListView) view.findViewById(R.id.order_list);
		orderAdapter = new PopupOrderAdapter();
		order_list.setAdapter(orderAdapter);
		numText1 = (TextView) view.findViewById(R.id.cart_num_text);
		priceText1 = (TextView) view.findViewById(R.id.total_price_text);
		freightHint1 = (TextView) view.findViewById(R.id.freight_hint);
		confirmBtn1 = view.findViewById(R.id.confirm_btn);

		// Full-width popup, 300 dp tall; its dismiss listener undoes the dimming set when it was
		// opened.
		orderPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				dip2px(300));
		orderPopup.setOutsideTouchable(true);
		orderPopup.setFocusable(true);
		orderPopup.setBackgroundDrawable(new BitmapDrawable());
		orderPopup.setAnimationStyle(R.style.AnimBottom);
		orderPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setBackgroundAlpha(1f);
			}
		});

		View numField = findViewById(R.id.num_field);
		numField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens only when this merchant has cart items; merchant_cart is refilled from
				// goodsMap so the popup lists current counts.
				if (goodsMap.size() != 0) {
					merchant_cart.clear();
					for (Iterator<String> it = goodsMap.keySet().iterator(); it
							.hasNext();) {
						String key = (String) it.next();
						GoodsInfo g = goodsMap.get(key);
						merchant_cart.add(g);
					}

					orderPopup.showAtLocation(anchor, Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL, 0, 0);
					setBackgroundAlpha(0.5f);
				}
			}
		});
		confirmBtn = findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves first so the cart screen reads the same contents shown here.
				saveCart();
				Intent i = new Intent(ShoppingProductActivity.this,
						ShoppingCartActivity.class);
				startActivity(i);
			}
		});
		confirmBtn1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveCart();
				Intent i = new Intent(ShoppingProductActivity.this,
						ShoppingCartActivity.class);
				startActivity(i);
				orderPopup.dismiss();
			}
		});
	}

	/**
	 * Serializes the whole cart map, all merchants included, under "shopping_cart". Since goodsMap
	 * and this merchant's Cart.g hold the same GoodsInfo objects, count changes made through
	 * goodsMap are part of what is saved.
	 */
	public void saveCart() {
		String cartTmp = new Gson().toJson(cart);
		Data[] datas = { new Data("shopping_cart", cartTmp) };

		InformationUtil.setCommonStorageData(this, datas);
	}

	/**
	 * Marks every item of the current merchant as selected and every other merchant's items as
	 * unselected, then stores the result under "shopping_cart". The flags are set on the Cart
	 * objects inside cart itself, and cart1 holds those same objects.
	 */
	public void generateDirectOrderItem() {
		cart1.clear();
		for (Iterator<String> it = cart.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Cart c = cart.get(key);
			for (Iterator<String> it1 = c.g.keySet().iterator(); it1
					.hasNext();) {
				// The test uses the outer merchant key, so all items of one merchant get the same
				// flag.
				if (StringUtils.equals(merchant.merchant.merchantCode, key)) {
					c.g.get(it1.next()).isSelected = true;
				} else {
					c.g.get(it1.next()).isSelected = false;
				}
			}
			cart1.put(key, c);
		}

		String cartTmp = new Gson().toJson(cart1);
		Data[] datas = { new Data("shopping_cart", cartTmp) };
		InformationUtil.setCommonStorageData(this, datas);
	}

	/**
	 * Sets the window's alpha, used to dim the screen to 0.5 behind the order popup and restore it
	 * to 1.
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	/**
	 * Rounds to the nearest pixel: at density 2.0, 40 dp gives 80.5, truncated to 80.
	 */
	public int dip2px(float paramFloat) {
		float f = getResources().getDisplayMetrics().density;
		return (int) (0.5F + paramFloat * f);
	}

	/**
	 * Builds the category lists with code and name equal: goodsType "水果,蔬菜" gives codes WHOLE, 水果,
	 * 蔬菜 and names 全部, 水果, 蔬菜.
	 */
	private void generateCategory() {
		category_code.add("WHOLE");
		category_name.add("全部");
		if (merchant.deliverySet != null
				&& !StringUtils.isEmpty(merchant.deliverySet.goodsType)) {
			String[] tmp = merchant.deliverySet.goodsType.split(",");
			for (int i = 0; i < tmp.length; i++) {
				category_code.add(tmp[i]);
				category_name.add(tmp[i]);
			}
		}
	}

	// 隐藏软键盘
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}

	/**
	 * Fills goodsList_show from goodsList: the WHOLE category takes every item, any other keeps
	 * only items whose goods.goodsType equals the category code; then the list redraws.
	 */
	private void setList() {
		goodsList_show.clear();

		String current_category = category_code.get(current_category_idx);
		if (StringUtils.equals("WHOLE", current_category)) {
			// The clone replaces the field's list object; the adapter reads the field on each
			// call, so it sees the new list.
			goodsList_show = (ArrayList<GoodsInfo>) goodsList.clone();
		} else {
			for (int i = 0; i < goodsList.size(); i++) {
				GoodsInfo g = goodsList.get(i);
				if (StringUtils.equals(g.goods.goodsType, current_category)) {
					goodsList_show.add(g);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause so count changes survive when another screen opens or the app goes
		// to the background.
		saveCart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Gson gson = new Gson();
		String tmp = InformationUtil.getCommonStorageData(this, "shopping_cart");
		goodsMap.clear();
		if (!StringUtils.isEmpty(tmp)) {
			Type listType = new TypeToken<HashMap<String, Cart>>() {
			}.getType();
			cart = gson.fromJson(tmp, listType);
			if (cart.containsKey(merchant.merchant.merchantCode)) {
				// HashMap.clone is shallow, so goodsMap shares its GoodsInfo objects with cart's
				// entry for this merchant; that link is what lets saveCart pick up count edits.
				goodsMap = (HashMap<String, GoodsInfo>) cart.get(
						merchant.merchant.merchantCode).g.clone();
			}
		} else {
			cart.clear();
		}

		cart_num = goodsMap.size();
		generateBottomField();

		// Reloads goods when the app-wide flag is set (onCreate sets it, so the first resume
		// always loads), clearing the search text and category; otherwise it only redraws rows
		// with the reloaded counts.
		if (goodsList_show == null
				|| ((SdyApplication) getApplication()).shoppingProductNeedRefresh) {
			editFilter.setText("");
			current_category_idx = 0;
			((SdyApplication) getApplication()).shoppingProductNeedRefresh = false;
			SdyApplication.productCache.getCache(merchant.merchant.merchantCode);
			queryMerchantsGoods("");
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sums goodsCnt times goodsCost over goodsMap, enables the two confirm buttons only when the
	 * cart is not empty, and writes the count, total and freight hint to both the main bar and the
	 * popup bar.
	 */
	private void generateBottomField() {
		cart_num = goodsMap.size();
		numText.setText(String.valueOf(cart_num));
		numText1.setText(String.valueOf(cart_num));
		double totalPrice = 0;
		if (cart_num > 0) {
			for (Iterator<String> it = goodsMap.keySet().iterator(); it
					.hasNext();) {
				String key = (String) it.next();
				GoodsInfo gi = goodsMap.get(key);
				// goodsCost is text parsed as a double: 2 of "3.50" plus 1 of "5" gives 12.00.
				totalPrice = totalPrice + gi.goods.goodsCnt
						* Double.parseDouble(gi.goods.goodsCost);
			}
			confirmBtn.setBackgroundResource(R.color.shopping_font_color);
			confirmBtn.setClickable(true);
			confirmBtn1.setBackgroundResource(R.color.shopping_font_color);
			confirmBtn1.setClickable(true);
		} else {
			confirmBtn.setBackgroundResource(R.color.cancel_btn_gray);
			confirmBtn.setClickable(false);
			confirmBtn1.setBackgroundResource(R.color.cancel_btn_gray);
			confirmBtn1.setClickable(false);
		}

		// With freightAmt "5" and freeFreightAmt "20", a 12.00 total shows "还差8.00元免运费" and
		// "￥17.00(含运费)". With no free threshold the 5 is always added, and a freight of 0 or less
		// shows "无运费".
		if (merchant.deliverySet != null
				&& !StringUtils.isEmpty(merchant.deliverySet.freightAmt)) {
			double freightFee = Double
					.parseDouble(merchant.deliverySet.freightAmt);

			if (freightFee > 0) {
				if (!StringUtils
						.isEmpty(merchant.deliverySet.freeFreightAmt)) {
					double freeFee = Double
							.parseDouble(merchant.deliverySet.freeFreightAmt);
					// The threshold is inclusive: a total of exactly 20.00 ships free.
					if (totalPrice >= freeFee) {
						freightHint.setText("免运费");
						priceText.setText("￥"
								+ String.format("%.2f", totalPrice));
						freightHint1.setText("免运费");
						priceText1.setText("￥"
								+ String.format("%.2f", totalPrice));
					} else {
						freightHint.setText(Html
								.fromHtml("还差"
										+ "<font color='#ff361b'>"
										+ String.format("%.2f", freeFee
												- totalPrice) + "</font>"
										+ "元免运费"));
						freightHint1.setText(Html
								.fromHtml("还差"
										+ "<font color='#ff361b'>"
										+ String.format("%.2f", freeFee
												- totalPrice) + "</font>"
										+ "元免运费"));
						totalPrice = totalPrice + freightFee;
						priceText.setText("￥"
								+ String.format("%.2f", totalPrice) + "(含运费)");
						priceText1.setText("￥"
								+ String.format("%.2f", totalPrice) + "(含运费)");
					}
				} else {
					freightHint.setText("运费￥" + String.format("%.2f", freightFee));
					freightHint1.setText("运费￥"
							+ String.format("%.2f", freightFee));
					totalPrice = totalPrice + freightFee;
					priceText.setText("￥" + String.format("%.2f", totalPrice)
							+ "(含运费)");
					priceText1.setText("￥" + String.format("%.2f", totalPrice)
							+ "(含运费)");
				}
			} else {
				freightHint.setText("无运费");
				priceText.setText("￥" + String.format("%.2f", totalPrice));
				freightHint1.setText("无运费");
				priceText1.setText("￥" + String.format("%.2f", totalPrice));
			}
		} else {
			priceText.setText("￥" + String.format("%.2f", totalPrice));
			freightHint.setText("无运费");
			priceText1.setText("￥" + String.format("%.2f", totalPrice));
			freightHint1.setText("无运费");
		}
	}

	/**
	 * Clears the refresh flag right away, then fetches this merchant's goods on a new thread,
	 * optionally filtered by name. Results and errors go back as handler messages: 10078 with the
	 * list, 10079 for no goods, 10002 with the server's message, 10001 for any other failure.
	 */
	private void queryMerchantsGoods(final String gName) {
		((SdyApplication) getApplication()).shoppingProductNeedRefresh = false;
		// 请求成功之后需要把当前的数据放如缓存中
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				// Reads the user id on the worker thread just before building the request; if
				// stored user info can't be parsed, id keeps its earlier value.
				getUserInfo();
				try {
					json.put("merchantCode",
							merchant.merchant.merchantCode);
					if (!StringUtils.isEmpty(gName)) {
						json.put("goodsName", gName);
					}
					json.put("userId", id);
					// A blocking call, which is why it runs off the UI thread; the handler is
					// passed to the call as well.
					String response = HttpUtil
							.prePostWithSign(
									ShoppingProductActivity.this,
									"/api/platform.proc?",
									"queryMerchantGoods",
									json.toString(),
									handler,
									true);
					// An empty reply or the literal "error" is treated as a network failure
					// (10001).
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any error code other than "00000000" is shown to the user through
						// message 10002.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// Address and phone are optional in the reply; when either is missing
							// it becomes "", and the handler leaves that view hidden.
							try {
								sellerAddres = json1.getJSONObject("address")
										.getString("addressLine");
							} catch (Exception e) {
								sellerAddres = "";
							}
							try {
								sellerPhone = json1.getJSONObject("merchant")
										.getString("servicePhone");
							} catch (Exception e) {
								sellerPhone = "";
							}
							JSONArray list = json1.getJSONArray("goodsList");
							if (list == null || list.length() == 0) {
								handler.sendEmptyMessage(10079);
							} else {
								// Only the unfiltered list is cached under the merchant code, so a
								// name search never replaces the full cached list.
								if (StringUtils.isEmpty(gName)) { // 未按名称搜索时，才把当前缓存刷新
									SdyApplication.productCache
											.setCache(
													merchant.merchant.merchantCode,
													list.toString());
								}
								ArrayList<GoodsInfo> loaded = new ArrayList<GoodsInfo>();
								Gson gatewayGson = new Gson();
								Type listType = new TypeToken<ArrayList<GoodsInfo>>() {
								}.getType();
								ArrayList<GoodsInfo> tmp = gatewayGson
										.fromJson(list.toString(), listType);
								// 移除 goodsClass 为 X 的商品
								for (int i = 0; i < tmp.size(); i++) {
									GoodsInfo gi = tmp.get(i);
									// The comparison ignores case, so "x" is dropped as well;
									// items with a null class are kept.
									if (!StringUtils.equalsIgnoreCase(
											gi.goods.goodsClass, "X")) {
										loaded.add(gi);
									}
								}
								// The filtered list is handed to the UI thread as the message
								// object; goodsList itself is only changed there.
								handler.obtainMessage(10078, loaded).sendToTarget();
							}
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException je) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Parses the stored "userInfo" JSON and takes user.userId; a parse failure only prints the
	 * stack trace.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			id = json.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread. Each result branch also ends a running pull-to-refresh so the
	 * spinner stops whether the load worked or not.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001: // 请求列表失败
				Toast.makeText(ShoppingProductActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			case 10002:
				Toast.makeText(ShoppingProductActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			case 10079: // 请求成功，无商品
				if (!TextUtils.isEmpty(sellerAddres)) {
					tvStoreAddress.setText(sellerAddres);
					tvStoreAddress.setVisibility(View.VISIBLE);
				}

				if (!TextUtils.isEmpty(sellerPhone)) {
					tvStorePhoneNo.setText(sellerPhone);
					tvStorePhoneNo.setVisibility(View.VISIBLE);
				}
				Toast.makeText(ShoppingProductActivity.this, "未找到商品",
						Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			case 10078: // 请求列表成功
				if (!TextUtils.isEmpty(sellerAddres)) {
					tvStoreAddress.setText(sellerAddres);
					tvStoreAddress.setVisibility(View.VISIBLE);
				}

				if (!TextUtils.isEmpty(sellerPhone)) {
					tvStorePhoneNo.setText(sellerPhone);
					tvStorePhoneNo.setVisibility(View.VISIBLE);
				}
				goodsList.clear();
				// Replaces the full list, then setList applies the current category filter and
				// redraws.
				goodsList.addAll((ArrayList<GoodsInfo>) msg.obj);
				setList();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			case 10100:
				// Shows or hides pd on request, checking its state first so repeated messages do
				// nothing extra.
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case PRODUCT_ADDED: { // 产品加入购物车事件
				// arg1 is the row position in goodsList_show, set by the add button's tag.
				int idx = msg.arg1;
				Gson gson = new Gson();
				// The Gson round trip makes a separate copy, so cart entries never share objects
				// with the list rows.
				String tmp = gson.toJson(goodsList_show.get(idx));
				GoodsInfo goods = gson.fromJson(tmp, GoodsInfo.class);
				if (goods.goodsPropList == null
						|| goods.goodsPropList.size() == 0) {
					// 对应是否含商品属性
					if (cart.containsKey(merchant.merchant.merchantCode)) {
						// The same copy goes into the stored cart and into goodsMap, keeping the
						// two linked for later count edits.
						cart.get(merchant.merchant.merchantCode).g.put(
								goods.goods.goodsCode + "&"
										+ goods.goods.goodsPropId, goods);
					} else {
						Cart c = new Cart();
						c.m = merchant;
						c.g = new HashMap<String, GoodsInfo>();
						c.g.put(goods.goods.goodsCode + "&"
								+ goods.goods.goodsPropId, goods);
						cart.put(merchant.merchant.merchantCode, c);
					}

					goodsMap.put(goods.goods.goodsCode + "&"
							+ goods.goods.goodsPropId, goods);
					generateBottomField();
					adapter.notifyDataSetChanged();
				} else {
					// Items with properties can't be added directly; the cart is saved and the
					// detail screen opens with "which" set to 1 so a property can be chosen.
					saveCart();
					// 调出详细页面,选择商品属性
					Intent i = new Intent(ShoppingProductActivity.this,
							ProductDetailActivity.class);
					i.putExtra("goods", new Gson().toJson(goods));
					i.putExtra("type", 1);
					i.putExtra("which", 1);
					i.putExtra("merchant", new Gson().toJson(merchant));
					startActivity(i);
					overridePendingTransition(R.anim.top, 0);
				}
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the cart and finishes, like the on-screen back arrow; other keys keep their
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveCart();
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Category list adapter that draws the selected row as white text on blue and the other rows
	 * as black on white.
	 */
	class CategoryAdapter extends BaseAdapter {
		public CategoryAdapter() {
		}

		@Override
		public int getCount() {
			return category_name.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			// The holder is kept as the view's tag so recycled rows skip the findViewById calls.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.popup_seller_category_item, null);
				viewHolder.category_title = (TextView) view
						.findViewById(R.id.category_title);

				viewHolder.root = (RelativeLayout) view.findViewById(R.id.root);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.category_title.setText(category_name.get(position));
			if (current_category_idx == position) {
				viewHolder.category_title.setTextColor(getResources().getColor(
						R.color.white));

				viewHolder.root.setBackgroundResource(R.color.title_blue);
			} else {
				viewHolder.category_title.setTextColor(getResources().getColor(
						R.color.black));

				viewHolder.root.setBackgroundResource(R.color.white);
			}

			view.setTag(viewHolder);
			return view;
		}

		public class ViewHolder {
			public TextView category_title;
			public RelativeLayout root;
		}
	}

	/**
	 * Adapter for the category popup: one row per category_name entry, with the selected one
	 * marked by a different background color.
	 */
	class PopupCategoryAdapter extends BaseAdapter {
		public PopupCategoryAdapter() {
		}

		@Override
		public int getCount() {
			return category_name.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.popup_seller_category_item, null);
				viewHolder.category_title = (TextView) view
						.findViewById(R.id.category_title);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.category_title.setText(category_name.get(position));
			if (current_category_idx == position) {
				viewHolder.category_title.setBackgroundColor(getResources()
						.getColor(R.color.shopping_popup_bg_selected));
			} else {
				viewHolder.category_title.setBackgroundColor(getResources()
						.getColor(R.color.shopping_popup_bg));
			}

			view.setTag(viewHolder);
			return view;
		}

		public class ViewHolder {
			public TextView category_title;
		}
	}

	/**
	 * Adapter for the order popup, listing merchant_cart with name, property text, unit price and
	 * count.
	 */
	class PopupOrderAdapter extends BaseAdapter {
		public PopupOrderAdapter() {
		}

		@Override
		public int getCount() {
			return merchant_cart.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.popup_order_item_layout, null);
				viewHolder.title = (TextView) view.findViewById(R.id.title);
				viewHolder.price = (TextView) view.findViewById(R.id.price);
				viewHolder.num = (TextView) view.findViewById(R.id.num);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			GoodsInfo g = merchant_cart.get(position);
			// Compares with the text "null", not a null reference; only then is the property line
			// left out.
			if (StringUtils.equals(g.goods.goodsPropId, "null")) {
				viewHolder.title.setText(g.goods.goodsName);
			} else {
				viewHolder.title.setText(g.goods.goodsName + "\n"
						+ g.goods.goodsPropDesc);
			}

			viewHolder.price.setText("￥" + g.goods.goodsCost + "/"
					+ g.goods.goodsUnit);
			viewHolder.num.setText("x" + g.goods.goodsCnt);
			view.setTag(viewHolder);
			return view;
		}

		public class ViewHolder {
			public TextView title;
			public TextView price;
			public TextView num;
		}
	}

	/**
	 * Adapter for the goods list. Items without properties get an add button or an inline counter;
	 * items with properties get a price range, an add button and one generated row per property
	 * already in goodsMap.
	 */
	class ProductAdapter extends BaseAdapter {
		/**
		 * Same value as the activity's constant, which the handler switch matches.
		 */
		private final static int PRODUCT_ADDED = 1001;

		public ProductAdapter() {
		}

		@Override
		public int getCount() {
			return goodsList_show.size();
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
		public View getView(final int position, View view, ViewGroup parent) {
			UserInfoViewHolder viewHolder;
			if (view == null) {
				viewHolder = new UserInfoViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.product_item_layout, null);
				viewHolder.title = (TextView) view
						.findViewById(R.id.product_title);
				viewHolder.price = (TextView) view
						.findViewById(R.id.product_price);
				viewHolder.salesNum = (TextView) view
						.findViewById(R.id.sales_num);
				viewHolder.add = view.findViewById(R.id.add);
				viewHolder.img = (ImageView) view.findViewById(R.id.product_img);
				viewHolder.numadd = (ImageView) view.findViewById(R.id.increase);
				viewHolder.minus = (ImageView) view.findViewById(R.id.decrease);
				viewHolder.cnt = (EditText) view.findViewById(R.id.editNum);
				viewHolder.numField = view.findViewById(R.id.num_field);
				viewHolder.contentField = (RelativeLayout) view
						.findViewById(R.id.content_field);

				viewHolder.salesout = (TextView) view
						.findViewById(R.id.salesout);
			} else {
				viewHolder = (UserInfoViewHolder) view.getTag();
			}

			// Rows are recycled, so every optional part is hidden and the property rows removed
			// before this item's state is applied.
			viewHolder.numField.setVisibility(View.GONE);
			viewHolder.add.setVisibility(View.GONE);
			viewHolder.salesout.setVisibility(View.GONE);
			viewHolder.contentField.removeAllViews();
			GoodsInfo g = goodsList_show.get(position);
			String key = g.goods.goodsCode + "&" + g.goods.goodsPropId;
			viewHolder.title.setText(g.goods.goodsName);
			if (g.goodsPropList == null || g.goodsPropList.size() == 0) {
				viewHolder.price.setText("￥" + g.goods.goodsCost + "/"
						+ g.goods.goodsUnit);

				// goodsCount is stock as text; 0 or less shows the sold-out label and neither the
				// add button nor the counter.
				if (Integer.parseInt(g.goods.goodsCount) <= 0) {
					viewHolder.salesout.setVisibility(View.VISIBLE);
				} else {
					if (goodsMap.containsKey(key)) {
						viewHolder.numField.setVisibility(View.VISIBLE);
						viewHolder.cnt.setText(String
								.valueOf(goodsMap.get(key).goods.goodsCnt));
					} else {
						viewHolder.add.setVisibility(View.VISIBLE);
					}
				}
			} else {
				viewHolder.price.setText("￥" + getPriceRange(g.goodsPropList)
						+ "/" + g.goods.goodsUnit);
				viewHolder.add.setVisibility(View.VISIBLE);
				// j numbers the added property rows from 1 so generateContentView can chain each
				// row below the previous one.
				int j = 1;
				for (int i = 0; i < g.goodsPropList.size(); i++) {
					String k = g.goods.goodsCode + "&"
							+ g.goodsPropList.get(i).goodsPropId;
					if (goodsMap.containsKey(k)) {
						viewHolder.contentField.addView(generateContentView(j,
								(position + 1), goodsMap.get(k), Integer
										.parseInt(g.goodsPropList.get(i).goodsCount)));
						j++;
					}
				}
			}
			viewHolder.salesNum.setText("月销量" + g.goods.monthSales);
			// The position travels in the tag because this listener object is created for each
			// bind.
			viewHolder.add.setTag(position);
			viewHolder.add.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 加入购物车
					int idx = Integer.parseInt(v.getTag().toString());

					Message msg = handler.obtainMessage();
					msg.what = PRODUCT_ADDED;
					msg.arg1 = idx;
					handler.sendMessage(msg);
				}
			});

			// The plus, minus and count views carry the cart key so their shared handling finds
			// the goodsMap entry.
			viewHolder.numadd.setTag(key);
			viewHolder.numadd.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String key = v.getTag().toString();
					int num = goodsMap.get(key).goods.goodsCnt;
					num++;
					// Capped by stock and by 999: with stock 5 and count 5, a tap computes 6 and
					// leaves the count alone.
					if (num <= Integer.parseInt(goodsMap.get(key).goods.goodsCount)
							&& num <= 999) {
						goodsMap.get(key).goods.goodsCnt = num;
						generateBottomField();
						adapter.notifyDataSetChanged();
					}
				}
			});

			viewHolder.minus.setTag(key);
			viewHolder.minus.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String key = v.getTag().toString();
					int num = goodsMap.get(key).goods.goodsCnt;
					num--;
					// Reaching 0 removes the item from goodsMap and from the stored cart, and
					// drops the merchant's entry once its item map is empty.
					if (num > 0) {
						goodsMap.get(key).goods.goodsCnt = num;
					} else {
						goodsMap.remove(key);
						cart.get(merchant.merchant.merchantCode).g
								.remove(key);
						if (cart.get(merchant.merchant.merchantCode).g
								.size() == 0) {
							cart.remove(merchant.merchant.merchantCode);
						}
					}

					generateBottomField();
					adapter.notifyDataSetChanged();
				}
			});

			viewHolder.cnt.setTag(key);
			viewHolder.cnt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = v.getTag().toString();
					currentKey = key;
					int num = goodsMap.get(key).goods.goodsCnt;
					// Opens the number dialog with 1, the item's stock and the current count.
					dialog = new InputDialog(ShoppingProductActivity.this,
							1,
							Integer.parseInt(goodsMap
									.get(key).goods.goodsCount),
							num);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							int num = dialog.getInputNumber();
							// -1 from the dialog leaves the count unchanged; any other value
							// replaces it and refreshes the totals.
							if (num != -1) {
								goodsMap.get(currentKey).goods.goodsCnt = num;

								generateBottomField();
								adapter.notifyDataSetChanged();
							}
						}
					});
					dialog.show();
				}
			});

			// The image URL is built from the goods code, not from goodsImage, which only decides
			// whether to load; a failed load shows defaultpic01.
			if (!StringUtils.isEmpty(g.goods.goodsImage)) {
				String url = HttpUtil.SERVER + "/file/download?attachType=C&idKey="
						+ g.goods.goodsCode;
				Glide.with(ShoppingProductActivity.this)
						.load(url)
						.error(R.drawable.defaultpic01).into(viewHolder.img);
			}
			view.setTag(viewHolder);
			return view;
		}

		// 根据商品属性列表生成显示的商品属性列表
		public RelativeLayout generateContentView(int idx, int id,
				GoodsInfo g, final int propCount) {
			// View ids are derived from id (row position + 1) and idx (1-based property row):
			// position 2, third row gives root 303, minus 10303, count box 20303, counter group
			// 30303 and description 40303. idx must stay below 100 for rows of neighbouring
			// products to get different ids.
			RelativeLayout root = new RelativeLayout(ctx);
			final String key = g.goods.goodsCode + "&" + g.goods.goodsPropId;
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dip2px(40));

			root.setId(id * 100 + idx);
			root.setBackgroundResource(R.color.white);
			if (idx == 1) {
				rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else {
				// Every row after the first is placed below the previous row's root id, for
				// example 303 below 302.
				rl.addRule(RelativeLayout.BELOW, (id * 100 + idx - 1));
			}
			root.setLayoutParams(rl);

			RelativeLayout numfield = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dip2px(40));
			rl1.addRule(RelativeLayout.CENTER_VERTICAL);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl1.setMargins(0, 0, dip2px(10), 0);
			numfield.setLayoutParams(rl1);
			numfield.setId(id * 100 + idx + 30000);
			numfield.setClickable(true);

			ImageView img = new ImageView(ctx);
			RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl2.addRule(RelativeLayout.CENTER_VERTICAL);
			rl2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			img.setScaleType(ScaleType.CENTER_INSIDE);
			img.setLayoutParams(rl2);
			img.setImageResource(R.drawable.icon_minus);
			img.setId(id * 100 + idx + 10000);
			img.setTag(key);
			img.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String key = v.getTag().toString();
					int num = goodsMap.get(key).goods.goodsCnt;
					num--;
					if (num > 0) {
						goodsMap.get(key).goods.goodsCnt = num;
					} else {
						goodsMap.remove(key);
						cart.get(merchant.merchant.merchantCode).g
								.remove(key);
						if (cart.get(merchant.merchant.merchantCode).g
								.size() == 0) {
							cart.remove(merchant.merchant.merchantCode);
						}
					}

					generateBottomField();
					adapter.notifyDataSetChanged();
				}
			});
			numfield.addView(img);

			RelativeLayout edit = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(
					dip2px(40), dip2px(25));
			// The count box sits right of the minus icon, found by its derived id.
			rl3.addRule(RelativeLayout.RIGHT_OF, id * 100 + idx + 10000);
			rl3.addRule(RelativeLayout.CENTER_VERTICAL);
			rl3.setMargins(dip2px(5), 0, 0, 0);
			edit.setLayoutParams(rl3);
			edit.setBackgroundResource(R.drawable.bg_white_border_blue);

			TextView tt = new TextView(ctx);
			RelativeLayout.LayoutParams rl4 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl4.addRule(RelativeLayout.CENTER_IN_PARENT);
			tt.setText(String.valueOf(g.goods.goodsCnt));
			tt.setTextColor(ctx.getResources().getColor(R.color.sex_text_gray));
			tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			tt.setLayoutParams(rl4);

			edit.addView(tt);
			edit.setId(id * 100 + idx + 20000);
			edit.setTag(key);

			edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String key = v.getTag().toString();
					currentKey = key;
					int num = goodsMap.get(key).goods.goodsCnt;
					dialog = new InputDialog(ShoppingProductActivity.this,
							1,
							propCount,
							num);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							int num = dialog.getInputNumber();
							if (num != -1) {
								goodsMap.get(currentKey).goods.goodsCnt = num;

								generateBottomField();
								adapter.notifyDataSetChanged();
							}
						}
					});
					dialog.show();
				}
			});

			numfield.addView(edit);

			ImageView img1 = new ImageView(ctx);
			RelativeLayout.LayoutParams rl5 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl5.addRule(RelativeLayout.CENTER_VERTICAL);
			rl5.addRule(RelativeLayout.RIGHT_OF, id * 100 + idx + 20000);
			rl5.setMargins(dip2px(5), 0, 0, 0);
			img1.setScaleType(ScaleType.CENTER_INSIDE);
			img1.setLayoutParams(rl5);
			img1.setImageResource(R.drawable.icon_plus);
			img1.setTag(key);
			img1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					String key = v.getTag().toString();
					int num = goodsMap.get(key).goods.goodsCnt;
					num++;
					// Uses the property's own stock, passed in as propCount, and the same 999 cap
					// as plain items.
					if (num <= propCount && num <= 999) {
						goodsMap.get(key).goods.goodsCnt = num;
						generateBottomField();
						adapter.notifyDataSetChanged();
					}
				}
			});

			numfield.addView(img1);
			root.addView(numfield);

			RelativeLayout leftField = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl6 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rl6.addRule(RelativeLayout.CENTER_VERTICAL);
			// The text block fills the space left of the counter group, and its description is cut
			// to one line with an ellipsis.
			rl6.addRule(RelativeLayout.LEFT_OF, id * 100 + idx + 30000);
			rl6.setMargins(dip2px(15), 0, 0, 0);
			leftField.setLayoutParams(rl6);

			TextView t = new TextView(ctx);
			RelativeLayout.LayoutParams rl7 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			t.setText(g.goods.goodsPropDesc);
			t.setTextColor(ctx.getResources().getColor(R.color.sex_text_gray));
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			t.setSingleLine();
			t.setEllipsize(TextUtils.TruncateAt.END);
			t.setLayoutParams(rl7);
			t.setId(id * 100 + idx + 40000);

			leftField.addView(t);

			TextView t1 = new TextView(ctx);
			RelativeLayout.LayoutParams rl8 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl8.addRule(RelativeLayout.BELOW, id * 100 + idx + 40000);
			rl8.addRule(RelativeLayout.ALIGN_LEFT, id * 100 + idx + 40000);
			rl8.setMargins(dip2px(3), 0, 0, 0);
			t1.setText("￥" + g.goods.goodsCost);
			t1.setTextColor(ctx.getResources().getColor(R.color.price_red));
			t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			t1.setLayoutParams(rl8);

			leftField.addView(t1);

			root.addView(leftField);

			View v = new View(ctx);
			// One-pixel divider along the top of the row, indented 15 dp.
			rl = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
			rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			v.setBackgroundResource(R.color.split_gray);
			rl.setMargins(dip2px(15), 0, 0, 0);
			v.setLayoutParams(rl);
			root.addView(v);

			root.setClickable(true);
			return root;
		}

		/**
		 * Returns the lowest and highest property prices joined by "-", formatted by
		 * String.valueOf: prices "3.5", "2", "5" give "2.0-5.0", all equal give one value, and an
		 * empty list gives "0.0".
		 */
		public String getPriceRange(
				ArrayList<GoodsInfo.GoodsPropList> propList) {
			double min = 0;
			double max = 0;
			for (int i = 0; i < propList.size(); i++) {
				double price = Double.parseDouble(propList.get(i).goodsPrice);
				if (i == 0) {
					min = price;
					max = price;
				} else {
					if (price <= min) {
						min = price;
					}

					if (price >= max) {
						max = price;
					}
				}
			}

			if (min == max) {
				return String.valueOf(min);
			} else {
				return String.valueOf(min) + "-" + max;
			}
		}

		/**
		 * Holds the views of one goods row so that getView can rebind a recycled row without
		 * looking its views up again.
		 */
		public class UserInfoViewHolder {
			public TextView title;
			public TextView price;
			public TextView salesNum;
			public View add;
			public ImageView img;

			public ImageView numadd;
			public ImageView minus;
			public EditText cnt;
			public View numField;
			public RelativeLayout contentField;

			public TextView salesout;
		}
	}
}
