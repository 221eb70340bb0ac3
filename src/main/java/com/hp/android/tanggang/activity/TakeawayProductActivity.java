/*
 * Shows one takeaway merchant's goods in a pull-to-refresh list and keeps a shopping cart for
 * them. A background thread posts the merchant's goods, address and phone to the UI handler. The
 * handler stores them in goodsList, and setList filters them by category into goodsList_show. A
 * cart of all merchants (cart) is read from shared storage in onResume and written back by
 * saveCart before each screen change. This merchant's lines are mirrored in goodsMap, which the
 * row steppers, the bottom bar totals and the order popup all read and edit. Goods with variants
 * are sent to the detail screen rather than added directly.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

public class TakeawayProductActivity extends BaseActivity {

	private Context ctx;
	private TextView tvStoreName;
	private TextView tvStoreAddress;
	private TextView tvStorePhoneNo;
	private View tvStoreGoodsCategory;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * User id read from stored userInfo by getUserInfo on the query thread and sent with every
	 * goods query.
	 */
	private String id;

	/**
	 * Message code posted by a row's add button; arg1 carries the row's index in goodsList_show.
	 */
	private final int PRODUCT_ADDED = 1001;// 加此商品btn
	/** 订单详情pop **/
	private PopupWindow orderPopup;
	/**
	 * Built in initUI only when there is at least one category besides the leading 全部 entry;
	 * otherwise it stays null and its trigger view is hidden.
	 */
	private PopupWindow popupCategory;
	private int wHeight;
	/** 父级容器 **/
	private RelativeLayout anchor;
	/** 前往购物车(底部栏) **/
	private TextView gotoCart1;
	/**
	 * Parallel lists indexed by current_category_idx: codes drive the filtering in setList, and
	 * names label the popup rows. Index 0 is the WHOLE / 全部 entry.
	 */
	private ArrayList<String> category_code = new ArrayList<String>();
	private ArrayList<String> category_name = new ArrayList<String>();
	/** 商品列表 **/
	private ProductAdapter adapter;
	/** 购物车 **/
	private TextView numText, priceText, freightHint;
	private TextView numText1, priceText1, freightHint1;
	/**
	 * Index of the active filter in category_code. onResume resets it to 0 when it reloads the
	 * goods.
	 */
	private int current_category_idx = 0;
	private int cart_num = 0;
	/** 数量输入框 **/
	private InputDialog dialog;
	/**
	 * Cart key of the row whose count dialog is open. The dialog's dismiss listener reads it to
	 * know which entry to update.
	 */
	private String currentKey;
	private EditText editFilter;
	/** 公告文字 **/
	private TextView announce;
	/**
	 * Renders merchant_cart, the snapshot of this merchant's cart lines shown in the order popup.
	 */
	private PopupOrderAdapter orderAdapter;
	/** 下方bottom **/
	private View numField, confirmBtn, confirmBtn1;
	/**
	 * Parsed from the merchant intent extra in onCreate. Most methods dereference
	 * merchant.merchant.merchantCode, so the extra must be present and complete.
	 */
	private MerchantInfo merchant;
	/**
	 * Full goods list from the last successful query. goodsList_show holds the category-filtered
	 * view of it that the list adapter reads.
	 */
	private ArrayList<GoodsInfo> goodsList = new ArrayList<GoodsInfo>();
	/** 筛选后的商品 **/
	private ArrayList<GoodsInfo> goodsList_show = new ArrayList<GoodsInfo>();
	/** 购物车 **/
	private HashMap<String, Cart> cart = new HashMap<String, Cart>();
	private HashMap<String, Cart> cart1 = new HashMap<String, Cart>();
	/**
	 * Rebuilt from goodsMap's values each time the order popup is opened.
	 */
	private ArrayList<GoodsInfo> merchant_cart = new ArrayList<GoodsInfo>();
	/**
	 * This merchant's cart lines, keyed by goodsCode&goodsPropId. The values are the same objects
	 * held in this merchant's Cart inside cart, so count edits made through goodsMap reach the
	 * stored cart. Removals, however, must be applied to both maps.
	 */
	private HashMap<String, GoodsInfo> goodsMap = new HashMap<String, GoodsInfo>();

	/**
	 * Built on the UI thread, so every case below runs there. The query thread and the row buttons
	 * post to it whenever views must change.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case PRODUCT_ADDED: {
				int idx = msg.arg1;
				Gson gson = new Gson();
				// The row's GoodsInfo is copied through a JSON round trip, so the cart gets its
				// own object. Later count edits then leave the list item untouched.
				String tmp = gson.toJson(goodsList_show.get(idx));
				// 深拷贝
				GoodsInfo goods = gson.fromJson(tmp, GoodsInfo.class);
				// 有商品属性
				if (goods.goodsPropList != null
						&& goods.goodsPropList.size() != 0) {
					// Goods with variants are not added here; the detail screen is opened so a
					// variant can be chosen. The cart is saved first so the stored copy matches
					// the current counts.
					saveCart();
					Intent i = new Intent(TakeawayProductActivity.this,
							ProductDetailActivity.class);
					i.putExtra("goods", new Gson().toJson(goods));
					i.putExtra("type", 2);
					i.putExtra("which", 1);
					i.putExtra("merchant", new Gson().toJson(merchant));
					startActivity(i);
					overridePendingTransition(R.anim.top, 0);
				} else {
					// 加入购物车
					if (cart.containsKey(merchant.merchant.merchantCode)) {
						// The cart key is goodsCode + "&" + goodsPropId. A null goodsPropId
						// concatenates as the text null, so code A1 with no variant gives A1&null.
						// An existing key is overwritten.
						cart.get(merchant.merchant.merchantCode).g
								.put(goods.goods.goodsCode + "&"
										+ goods.goods.goodsPropId,
										goods);
					} else {
						// First line for this merchant: a new Cart entry holding the merchant and
						// a fresh goods map is created and stored under merchantCode.
						Cart c = new Cart();
						c.m = merchant;
						c.g = new HashMap<String, GoodsInfo>();
						c.g.put(
								goods.goods.goodsCode + "&"
										+ goods.goods.goodsPropId,
								goods);
						cart.put(merchant.merchant.merchantCode, c);
					}
					// The same object goes into goodsMap, so both maps share it. The bottom totals
					// and the row's stepper are then refreshed.
					goodsMap.put(
							goods.goods.goodsCode + "&"
									+ goods.goods.goodsPropId, goods);
					generateBottomField();
					adapter.notifyDataSetChanged();
				}
				break;
			}
			case 10078:
				// The new goods list arrives in msg.obj. Address and phone are shown only when
				// non-empty; otherwise their views keep their earlier visibility. The spinner is
				// stopped only if a pull started it.
				goodsList = (ArrayList<GoodsInfo>) msg.obj;
				if (!TextUtils.isEmpty(sellerAddres)) {
					tvStoreAddress.setText(sellerAddres);
					tvStoreAddress.setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(sellerPhone)) {
					tvStorePhoneNo.setText(sellerPhone);
					tvStorePhoneNo.setVisibility(View.VISIBLE);
				}
				setList();
				if (pullToRefreshListView.isRefreshing())
					pullToRefreshListView.onRefreshComplete();
				break;
			case 10079:
				// No goods were found. The address and phone are still shown, but goodsList keeps
				// its previous contents and the list is not refiltered.
				if (!TextUtils.isEmpty(sellerAddres)) {
					tvStoreAddress.setText(sellerAddres);
					tvStoreAddress.setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(sellerPhone)) {
					tvStorePhoneNo.setText(sellerPhone);
					tvStorePhoneNo.setVisibility(View.VISIBLE);
				}
				Toast.makeText(TakeawayProductActivity.this, "未找到商品",
						Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing())
					pullToRefreshListView.onRefreshComplete();
				break;
			// Network or parse failure from queryMerchantsGoods. The pull spinner is stopped so
			// the list does not stay in the refreshing state.
			case 10001:
				Toast.makeText(TakeawayProductActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing())
					pullToRefreshListView.onRefreshComplete();
				break;
			// msg.obj carries the server's errorMsg text, which is shown as is.
			case 10002:
				Toast.makeText(TakeawayProductActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing())
					pullToRefreshListView.onRefreshComplete();
				break;
			// The 10100 and 10101 cases only show or hide pd. The null checks turn them into
			// no-ops when pd was never created.
			case 10100:
				if (pd != null && !pd.isShowing())
					pd.show();
				break;
			case 10101:
				if (pd != null && pd.isShowing())
					pd.dismiss();
				break;
			}
			super.handleMessage(msg);
		}

	};
	private String sellerAddres;
	private String sellerPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeaway_product);
		ctx = this;
		// 获取数据
		String tmp = getIntent().getStringExtra("merchant");
		Gson gson = new Gson();
		merchant = gson.fromJson(tmp, MerchantInfo.class);
		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		// wHeight is first read with getHeight, then overwritten with DisplayMetrics.heightPixels;
		// only the second value is kept.
		wHeight = wm.getDefaultDisplay().getHeight();
		Log.e("Height", "Height 1:" + wHeight);

		wm.getDefaultDisplay().getMetrics(dm);

		wHeight = dm.heightPixels;
		Log.e("Height", "Height 2:" + wHeight);
		// 初始化界面
		initUI();
		((SdyApplication) getApplication()).takeawayProductNeedRefresh = true;
	}

	/*
	 * 初始化界面
	 */
	private void initUI() {
		// 转化商品品类(后台的逗号分隔字符串转化为List)
		generateCategory();
		tvStoreName = (TextView) findViewById(R.id.tvStoreName);

		tvStoreGoodsCategory = findViewById(R.id.tvStoreGoodsCategory);
		tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddress);
		tvStorePhoneNo = (TextView) findViewById(R.id.tvStorePhoneNo);
		// Dials only when a phone number was shown. ACTION_DIAL opens the dialer with the number
		// filled in and places no call. The cart is saved before leaving.
		tvStorePhoneNo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String number = tvStorePhoneNo.getText().toString();
				if (!TextUtils.isEmpty(number)) {
					saveCart();
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + tvStorePhoneNo.getText().toString()));
					startActivity(intent);
				}
			}
		});
		tvStoreName.setText(merchant.merchant.merchantName);
		// The category popup makes sense only with at least one real category besides 全部, so the
		// size must exceed 1.
		if (category_name.size() > 1) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_seller_category, null);
			ListView category_list = (ListView) view
					.findViewById(R.id.category_list);
			PopupCategoryAdapter categoryAdapter = new PopupCategoryAdapter();
			category_list.setAdapter(categoryAdapter);
			// Each row is given 40dp, so three categories give a 120dp tall popup, converted to
			// pixels by dip2px.
			int heightDp = category_name.size() * 40;
			popupCategory = new PopupWindow(view, dip2px(200), dip2px(heightDp));
			popupCategory.setOutsideTouchable(true);
			popupCategory.setFocusable(true);
			// 动画
			popupCategory.setAnimationStyle(R.style.AnimationPreview);
			// A background drawable, together with setOutsideTouchable, lets a touch outside the
			// popup dismiss it.
			popupCategory.setBackgroundDrawable(new BitmapDrawable());
			category_list
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View itemView, int idx, long id) {
							// Tapping the already active category leaves the popup open. Only a
							// change refilters the list and closes it.
							if (current_category_idx != idx) {
								current_category_idx = idx;
								setList();
								popupCategory.dismiss();
							}
						}
					});
			tvStoreGoodsCategory.setVisibility(View.VISIBLE);
			tvStoreGoodsCategory.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					popupCategory.showAsDropDown(view, 0, 0);
				}
			});
		} else
			tvStoreGoodsCategory.setVisibility(View.GONE);
		// 公告
		announce = (TextView) findViewById(R.id.announce_text);
		View announceField = findViewById(R.id.announce);
		// The announcement bar is shown only when the merchant's delivery memo is non-empty;
		// otherwise its view stays as laid out.
		if (merchant != null && merchant.deliverySet != null
				&& !StringUtils.isEmpty(merchant.deliverySet.memo)) {
			announceField.setVisibility(View.VISIBLE);
			announce.setText(merchant.deliverySet.memo);
			announce.requestFocus();
			announce.requestFocusFromTouch();
		}
		// 筛选商品
		View search_field = findViewById(R.id.search_field);
		editFilter = (EditText) findViewById(R.id.editFilter);
		// 返回键
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveCart();
				finish();
			}
		});
		// 底部栏
		numText = (TextView) findViewById(R.id.cart_num_text);
		priceText = (TextView) findViewById(R.id.total_price_text);
		freightHint = (TextView) findViewById(R.id.freight_hint);
		// listview
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView1);
		// 设置下拉刷新模式
		pullToRefreshListView.setMode(Mode.PULL_FROM_START);
		// Only pull-from-start is enabled, so the pull-up callback is left empty.
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// 更新文本label
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// 查询商家商品
				SdyApplication.productCache.removeCache(merchant.merchant.merchantCode);
				// The cached goods for this merchant are dropped before an unfiltered query. A
				// successful query then writes a fresh cache entry.
				queryMerchantsGoods("");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}

		});
		ListView listView = pullToRefreshListView.getRefreshableView();
		adapter = new ProductAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView,
					int idx, long id) {
				saveCart();
				// The list reports positions counted from its pull header row, so idx - 1 indexes
				// goodsList_show.
				GoodsInfo g = goodsList_show.get(idx - 1);
				String key = g.goods.goodsCode + "&"
						+ g.goods.goodsPropId;
				GoodsInfo goods = new GoodsInfo();
				// The cart's copy is preferred when this line is in the cart, so the detail screen
				// receives the current count rather than the list item.
				if (goodsMap.containsKey(key)) {
					goods = goodsMap.get(key);
				} else {
					goods = g;
				}
				Intent i = new Intent(TakeawayProductActivity.this,
						ProductDetailActivity.class);
				i.putExtra("goods", new Gson().toJson(goods));
				i.putExtra("type", 2);
				i.putExtra("merchant", new Gson().toJson(merchant));
				startActivity(i);
			}
		});
		// 搜索商品
		search_field.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The search text is sent as goodsName. An empty text runs the unfiltered query,
				// and only that kind of query updates the cache. The keyboard is hidden before the
				// request starts.
				String name = editFilter.getEditableText().toString();
				hiddenIMEKeyboard();
				queryMerchantsGoods(name);
			}
		});
		// 订单详情
		anchor = (RelativeLayout) findViewById(R.id.root);
		// The order popup and its footer views are built once. generateBottomField keeps the
		// footer's count, price and freight text in step with the main bottom bar.
		View view = LayoutInflater.from(this).inflate(
				R.layout.popup_order_list, null);
		ListView order_list = (ListView) view.findViewById(R.id.order_list);
		orderAdapter = new PopupOrderAdapter();
		order_list.setAdapter(orderAdapter);

		numText1 = (TextView) view.findViewById(R.id.cart_num_text);
		priceText1 = (TextView) view.findViewById(R.id.total_price_text);
		freightHint1 = (TextView) view.findViewById(R.id.freight_hint);

		confirmBtn1 = view.findViewById(R.id.confirm_btn);
		// gotoCart
		gotoCart1 = (TextView) view.findViewById(R.id.bill_confirm_text);
		gotoCart1.setText("购物车");
		// Full width and 300dp tall, shown at the bottom of the root layout.
		orderPopup = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				dip2px(300));
		orderPopup.setOutsideTouchable(true);
		orderPopup.setFocusable(true);
		orderPopup.setBackgroundDrawable(new BitmapDrawable());
		orderPopup.setAnimationStyle(R.style.AnimBottom);
		orderPopup
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						// Undoes the 0.5 dimming applied when the popup was opened, however it was
						// dismissed.
						setBackgroundAlpha(1f);
					}
				});
		// 底部栏
		numField = findViewById(R.id.num_field);
		numField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty cart, tapping the count area does nothing.
				if (goodsMap.size() != 0) {
					merchant_cart.clear();
					// The popup lists goodsMap's values in HashMap iteration order, which need not
					// match the order items were added.
					Iterator<String> it = goodsMap.keySet().iterator();
					while (it.hasNext()) {
						GoodsInfo g = goodsMap.get(it.next());
						merchant_cart.add(g);
					}
					orderPopup.showAtLocation(anchor, Gravity.BOTTOM
							| Gravity.CENTER_HORIZONTAL, 0, 0);
					setBackgroundAlpha(0.5f);
				}
			}
		});
		// Both confirm buttons save and open the cart screen. generateBottomField turns their
		// clickability off while the cart is empty.
		confirmBtn = findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCart();
				Intent i = new Intent(TakeawayProductActivity.this,
						TakeawayCartActivity.class);
				startActivity(i);
			}
		});
		confirmBtn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCart();
				Intent i = new Intent(TakeawayProductActivity.this,
						TakeawayCartActivity.class);
				startActivity(i);
				orderPopup.dismiss();
			}
		});
		// Unlike the other exits, opening the bill screen also finishes this activity, after
		// saving the cart.
		ImageView mybill = (ImageView) findViewById(R.id.mybill);
		mybill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCart();
				Intent i = new Intent(TakeawayProductActivity.this,
						TakeawayBillActivity.class);
				startActivity(i);
				TakeawayProductActivity.this.finish();
			}
		});
	}

	/**
	 * Serializes the whole cart map, covering all merchants, to the storage key takeaway_cart.
	 * onResume reads it back, so each path that leaves this screen calls this first.
	 */
	public void saveCart() {
		String cartTmp = new Gson().toJson(cart);
		Data[] datas = { new Data("takeaway_cart", cartTmp) };
		InformationUtil.setCommonStorageData(this, datas);
	}

	public void generateDirectOrderItem() {
		cart1.clear();
		Iterator<String> it = cart.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Cart c = cart.get(key);
			Iterator<String> it1 = c.g.keySet().iterator();
			while (it1.hasNext()) {
				if (StringUtils.equals(merchant.merchant.merchantCode,
						key))
					// 选中该商家下所有提交
					c.g.get(it1.next()).isSelected = true;
				else
					c.g.get(it1.next()).isSelected = false;
			}
			cart1.put(key, c);
		}
		// 存入本地
		String cartTmp = new Gson().toJson(cart1);
		Data[] datas = { new Data("takeaway_cart", cartTmp) };
		InformationUtil.setCommonStorageData(this, datas);
	}

	/**
	 * Dims the whole window: 0.5 while the order popup is open, and 1 restores it.
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0f-1.0f;
		getWindow().setAttributes(lp);
	}

	/**
	 * Rounds to the nearest pixel. At density 2.0, 40dp gives 80.5, truncated to 80; at density
	 * 1.5, 35dp gives 53.
	 */
	public int dip2px(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Must run before initUI reads the category lists. A goodsType of "a,b" gives codes [WHOLE, a,
	 * b] and the same names, because no display names exist yet.
	 */
	private void generateCategory() {
		// 加入全部
		category_code.add("WHOLE");
		category_name.add("全部");
		if (merchant.deliverySet != null
				&& !StringUtils.isEmpty(merchant.deliverySet.goodsType)) {
			String[] tmp = merchant.deliverySet.goodsType.split(",");
			for (int i = 0; i < tmp.length; i++) {
				category_code.add(tmp[i]);
				// 暂时无中文描述
				category_name.add(tmp[i]);
			}
		}
	}

	/*
	 * 关闭系统键盘
	 */
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(
					this.getWindow().getDecorView().getWindowToken(), 0);

	}

	/**
	 * Rebuilds goodsList_show from goodsList for the active category and redraws the list.
	 */
	private void setList() {
		goodsList_show.clear();
		String current_category = category_code.get(current_category_idx);
		// For WHOLE the list is replaced by a shallow copy rather than aliased. A later clear
		// therefore empties only the copy and leaves goodsList intact.
		if (StringUtils.equals("WHOLE", current_category))
			goodsList_show = (ArrayList<GoodsInfo>) goodsList.clone();
		else {
			// Other categories keep only goods whose goods.goodsType equals the selected code
			// exactly.
			for (int i = 0; i < goodsList.size(); i++) {
				GoodsInfo g = goodsList.get(i);
				if (StringUtils.equals(g.goods.goodsType,
						current_category))
					goodsList_show.add(g);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Rebuilds cart and goodsMap from storage on every resume, so the counts saved before leaving
	 * are what this screen shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Gson gson = new Gson();
		String tmp = InformationUtil.getCommonStorageData(this, "takeaway_cart");
		// goodsMap is cleared first, so a missing stored cart, or one without this merchant,
		// leaves this merchant's cart empty.
		goodsMap.clear();
		if (!StringUtils.isEmpty(tmp)) {
			Type listType = new TypeToken<HashMap<String, Cart>>() {
			}.getType();
			cart = gson.fromJson(tmp, listType);
			// HashMap.clone is shallow: goodsMap gets its own key set but shares the GoodsInfo
			// objects with cart.
			if (cart.containsKey(merchant.merchant.merchantCode))
				goodsMap = (HashMap<String, GoodsInfo>) cart.get(
						merchant.merchant.merchantCode).g
						.clone();
		} else
			cart.clear();
		cart_num = goodsMap.size();
		generateBottomField();
		// onCreate sets the refresh flag, so the first resume always reloads the goods with no
		// filter and the 全部 category. Later resumes only redraw rows with the reloaded counts.
		if (goodsList_show == null
				|| ((SdyApplication) getApplication()).takeawayProductNeedRefresh) {
			editFilter.setText("");
			current_category_idx = 0;
			((SdyApplication) getApplication()).takeawayProductNeedRefresh = false;
			SdyApplication.productCache.getCache(merchant.merchant.merchantCode);
			queryMerchantsGoods("");
		} else
			adapter.notifyDataSetChanged();
	}

	/**
	 * Recomputes the cart count and total and writes them to both the bottom bar and the order
	 * popup footer.
	 */
	private void generateBottomField() {
		// 订单总价
		cart_num = goodsMap.size();
		numText.setText(String.valueOf(cart_num));
		numText1.setText(String.valueOf(cart_num));
		double totalPrice = 0;
		if (cart_num > 0) {
			Iterator<String> it = goodsMap.keySet().iterator();
			while (it.hasNext()) {
				GoodsInfo gi = goodsMap.get(it.next());
				// Total is the sum of goodsCnt × goodsCost, so every goodsCost must parse as a
				// double. For example, 2 × "12.50" + 1 × "5" gives 30.00.
				totalPrice += (gi.goods.goodsCnt * (Double
						.parseDouble(gi.goods.goodsCost)));
			}
			// A non-empty cart enables both confirm buttons; an empty one greys them out and makes
			// them unclickable.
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
		double freightFee;
		// 运费计算
		if (merchant.deliverySet != null
				&& !StringUtils.isEmpty(merchant.deliverySet.freightAmt)) {
			freightFee = Double
					.parseDouble(merchant.deliverySet.freightAmt);
			if (freightFee > 0) {
				if (!StringUtils.isEmpty(merchant.deliverySet.freeFreightAmt)) {
					double freeFee = Double.parseDouble(merchant
							.deliverySet.freeFreightAmt);
					if (totalPrice >= freeFee) {
						freightHint.setText("免运费");
						priceText.setText("￥"
								+ String.format("%.2f", totalPrice));
						// for popup
						freightHint1.setText("免运费");
						priceText1.setText("￥"
								+ String.format("%.2f", totalPrice));
					} else {
						freightHint
								.setText(Html
										.fromHtml("还差"
												+ "<font color='#ff361b'>"
												+ String.format("%.2f",
														(freeFee - totalPrice))
												+ "</font>" + "元免运费"));
						// for popup
						freightHint1.setText(Html
								.fromHtml("还差"
										+ "<font color='#ff361b'>"
										+ String.format("%.2f",
												(freeFee - totalPrice))
										+ "</font>" + "元免运费"));
						totalPrice += freightFee;
						priceText
								.setText("￥" + String.format("%.2f", totalPrice)
										+ "(含运费)");
						// for popup
						priceText1
								.setText("￥" + String.format("%.2f", totalPrice)
										+ "(含运费)");
					}
				} else {
					// No free-shipping threshold is set, so the freight is always added to the
					// total.
					freightHint.setText("运费￥"
							+ String.format("%.2f", freightFee));
					// for popup
					freightHint1.setText("运费￥"
							+ String.format("%.2f", freightFee));
					totalPrice += freightFee;
					priceText
							.setText("￥" + String.format("%.2f", totalPrice)
									+ "(含运费)");
					// for popup
					priceText1
							.setText("￥" + String.format("%.2f", totalPrice)
									+ "(含运费)");
				}
			} else {
				freightHint.setText("无运费");
				priceText.setText("￥" + String.format("%.2f", totalPrice));
				// for popup
				freightHint1.setText("无运费");
				priceText1.setText("￥" + String.format("%.2f", totalPrice));
			}
		} else {
			priceText.setText("￥" + String.format("%.2f", totalPrice));
			freightHint.setText("无运费");
			// for popup
			priceText1.setText("￥" + String.format("%.2f", totalPrice));
			freightHint1.setText("无运费");
		}
	}

	/**
	 * Back saves the cart and finishes. Returning true consumes the key so the default handling
	 * does not run as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveCart();
			finish();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/*
	 * 以商家编号查询商品列表
	 */
	private void queryMerchantsGoods(final String gName) {
		((SdyApplication) getApplication()).takeawayProductNeedRefresh = false;
		// Network and parsing run on a plain thread. Results reach the views only through handler
		// messages, one per outcome.
		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				// Runs on this thread before the request. If the stored user info fails to parse,
				// id keeps whatever value it had before.
				getUserInfo();
				try {
					json.put("merchantCode", merchant.merchant.merchantCode);
					if (!StringUtils.isEmpty(gName))
						json.put("goodsName", gName);
					json.put("userId", id);
					String response = HttpUtil.prePostWithSign(
							TakeawayProductActivity.this,
							"/api/platform.proc?", "queryMerchantGoods",
							json.toString(), handler, true);
					// An empty response or the text error is reported as a network failure.
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Only this errorCode leads to parsing the goods. Any other code sends
						// 10002 with the server's errorMsg.
						if (StringUtils.equals("00000000", errCode)) {
							// 获取地址与商家电话
							try {
								// A missing address or phone becomes an empty string, so the
								// handler leaves those views hidden.
								sellerAddres = json1.getJSONObject("address").getString("addressLine");// 地址
							} catch (Exception e) {
								sellerAddres = "";
							}
							try {
								sellerPhone = json1.getJSONObject("merchant").getString("servicePhone");// 电话
							} catch (Exception e) {
								sellerPhone = "";
							}
							// getJSONArray throws JSONException when goodsList is absent, and that
							// is reported as a network failure. An empty array sends 10079
							// instead.
							JSONArray list = json1.getJSONArray("goodsList");
							if (list == null || list.length() == 0)
								handler.sendEmptyMessage(10079);
							else {
								// 更新cache
								if (StringUtils.isEmpty(gName))
									SdyApplication.productCache.setCache(
											merchant.merchant.merchantCode,
											list.toString());
								// sellerAddres and sellerPhone are set before the 10078 message is
								// sent, which is why the handler can read them; the new goods list
								// travels in the message.
								Gson gson = new Gson();
								// TypeToken keeps the generic element type, so Gson builds
								// GoodsInfo items rather than plain maps.
								Type listType = new TypeToken<ArrayList<GoodsInfo>>() {
								}.getType();
								ArrayList<GoodsInfo> newList = gson.fromJson(list.toString(),
										listType);
								// 产生地址与电话号码
								handler.sendMessage(handler.obtainMessage(10078, newList));
							}
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					// Any JSON problem, including a missing errorCode, ends with the generic
					// network toast.
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}

	/**
	 * Expects stored JSON of the form {"user":{"userId":...}}. On a parse failure it only prints
	 * the stack trace.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject ob = json.getJSONObject("user");
			id = ob.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows come from goodsList_show. getItem returns null, so click handlers work from positions
	 * and view tags.
	 */
	class ProductAdapter extends BaseAdapter {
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

		/**
		 * Each row shows exactly one of three states for plain goods: sold out, a stepper for
		 * goods in the cart, or the add button. Goods with variants show the add button plus one
		 * stepper row per variant in the cart.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			UserInfoViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new UserInfoViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.product_item_layout, null);
				viewHolder.title = (TextView) view
						.findViewById(R.id.product_title);
				viewHolder.price = (TextView) view
						.findViewById(R.id.product_price);
				viewHolder.merchantName = (TextView) view
						.findViewById(R.id.sales_num);
				viewHolder.add = view.findViewById(R.id.add);
				viewHolder.img = (ImageView) view.findViewById(R.id.product_img);
				viewHolder.numadd = (ImageView) view.findViewById(R.id.increase);
				viewHolder.minus = (ImageView) view.findViewById(R.id.decrease);
				viewHolder.cnt = (EditText) view.findViewById(R.id.editNum);
				viewHolder.numField = view.findViewById(R.id.num_field);
				viewHolder.contentField = (RelativeLayout) view
						.findViewById(R.id.content_field);
				// 售罄
				viewHolder.salesout = (TextView) view.findViewById(R.id.salesout);
				view.setTag(viewHolder);
			} else {
				viewHolder = (UserInfoViewHolder) view.getTag();
			}
			// 清空
			viewHolder.numField.setVisibility(View.INVISIBLE);
			// Recycled rows keep their old state, so every optional part is hidden before binding.
			viewHolder.add.setVisibility(View.INVISIBLE);
			viewHolder.salesout.setVisibility(View.INVISIBLE);
			// Variant rows are added dynamically below, so any left from a previous binding are
			// removed first.
			viewHolder.contentField.removeAllViews();
			GoodsInfo g = goodsList_show.get(position);
			String key = g.goods.goodsCode + "&"
					+ g.goods.goodsPropId;
			viewHolder.title.setText(g.goods.goodsName);
			// 加是否售罄的处理
			if (g.goodsPropList == null
					|| g.goodsPropList.size() == 0) {
				// goodsCount must parse as an int. A stock of zero or less marks the goods sold
				// out, even if the goods is already in the cart.
				viewHolder.price.setText("￥" + g.goods.goodsCost);
				// 售罄处理
				if (Integer.parseInt(g.goods.goodsCount) <= 0)
					viewHolder.salesout.setVisibility(View.VISIBLE);
				else if (goodsMap.containsKey(key)) {
					viewHolder.numField.setVisibility(View.VISIBLE);
					viewHolder.cnt
							.setText(String.valueOf(goodsMap.get(key).goods
									.goodsCnt));
				} else {
					viewHolder.add.setVisibility(View.VISIBLE);
				}
			} else {
				// The price shows the range over all variants, and the add button always opens the
				// detail screen for a new choice.
				viewHolder.price.setText("￥"
						+ getPriceRange(g.goodsPropList));
				viewHolder.add.setVisibility(View.VISIBLE);
				// j numbers only the variants found in the cart, starting at 1, so their generated
				// rows stack one below another without gaps.
				int j = 1;
				for (int i = 0; i < g.goodsPropList.size(); i++) {
					String k = g.goods.goodsCode + "&"
							+ g.goodsPropList.get(i).goodsPropId;
					if (goodsMap.containsKey(k)) {
						viewHolder.contentField
								.addView(generateContentView(j, position + 1,
										goodsMap.get(k), Integer
												.parseInt(g.goodsPropList
														.get(i).goodsCount)));
						j++;
					}
				}
			}
			// Keys live in view tags, so each listener reads the key of the row it is bound to at
			// click time.
			viewHolder.numadd.setTag(key);
			viewHolder.numadd.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = v.getTag().toString();
					int num = goodsMap.get(key).goods.goodsCnt;
					num++;
					// 判断有无库存
					if (num <= Integer.parseInt(goodsMap.get(key).goods
							.goodsCount) && num <= 999) {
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
					// Going from 1 to 0 removes the line instead of storing 0.
					if (num > 0) {
						goodsMap.get(key).goods.goodsCnt = num;
					} else {
						// The line is removed from both maps because they share only values, not
						// keys. The merchant's Cart entry is dropped once its last line is
						// removed.
						goodsMap.remove(key);
						cart.get(merchant.merchant.merchantCode)
								.g.remove(key);
						if (cart.get(merchant.merchant.merchantCode)
								.g.size() == 0)
							cart.remove(merchant.merchant.merchantCode);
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
					// The dialog receives the stock parsed from goodsCount and the current count.
					dialog = new InputDialog(TakeawayProductActivity.this, 1,
							Integer.parseInt(goodsMap.get(key).goods
									.goodsCount), num);
					dialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							int num = dialog.getInputNumber();
							// A result of -1 leaves the count unchanged. Any other result replaces
							// the count for currentKey.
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
			viewHolder.price.setTextColor(getResources().getColor(
					R.color.price_red));
			viewHolder.merchantName
					.setText(merchant.merchant.merchantName);
			// The add button carries its position, which the handler uses as arg1 to index
			// goodsList_show.
			viewHolder.add.setTag(position);
			viewHolder.add.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer) v.getTag();
					Message msg = handler.obtainMessage();
					msg.what = PRODUCT_ADDED;
					msg.arg1 = idx;
					handler.sendMessage(msg);
				}
			});
			// Images are fetched by goodsCode from the server's download path, and defaultpic01 is
			// shown on error. Without goodsImage, no load is started.
			if (!StringUtils.isEmpty(g.goods.goodsImage)) {
				String url = HttpUtil.SERVER + "/file/download?attachType=C&idKey="
						+ g.goods.goodsCode;
				Glide.with(TakeawayProductActivity.this).load(url).error(R.drawable.defaultpic01)
						.into(viewHolder.img);
			}
			view.setTag(viewHolder);
			return view;
		}

		public class UserInfoViewHolder {
			public TextView title;
			public TextView price;
			public TextView merchantName;
			public View add;
			// 售罄
			public TextView salesout;
			public ImageView img;
			public ImageView numadd;
			public EditText cnt;
			public ImageView minus;
			public View numField;
			public RelativeLayout contentField;
		}

		/**
		 * Builds one stepper row for a variant that is in the cart. Child ids are derived from id
		 * × 100 + idx, so RelativeLayout rules can refer to siblings.
		 */
		public RelativeLayout generateContentView(int idx, int id,
				GoodsInfo g, int propCount) {
			RelativeLayout root = new RelativeLayout(ctx);
			String key = g.goods.goodsCode + "&"
					+ g.goods.goodsPropId;
			// 根节点
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dip2px(40));
			// With row position 2 (id 3) and idx 1, the ids are 301 for the row, 10301 for minus,
			// 20301 for the count box, 30301 for the stepper group and 40301 for the label.
			root.setId(id * 100 + idx);
			root.setBackgroundResource(R.color.white);
			// The first variant row sits at the top of the container, and each later row is placed
			// below the row with the previous idx.
			if (idx == 1) {
				rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			} else
				rl.addRule(RelativeLayout.BELOW, id * 100 + idx - 1);
			root.setLayoutParams(rl);
			// 数量容器
			RelativeLayout numfield = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dip2px(40));
			rl1.addRule(RelativeLayout.CENTER_VERTICAL);
			rl1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			rl1.setMargins(0, 0, dip2px(10), 0);
			numfield.setLayoutParams(rl1);
			numfield.setId(id * 100 + idx + 30000);
			numfield.setClickable(true);
			// 减号数量container
			ImageView img = new ImageView(ctx);
			RelativeLayout.LayoutParams rl2 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dip2px(40));
			rl2.addRule(RelativeLayout.CENTER_VERTICAL);
			rl2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			img.setScaleType(ScaleType.CENTER_INSIDE);
			img.setLayoutParams(rl2);
			img.setImageResource(R.drawable.small_subtract);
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
						cart.get(merchant.merchant.merchantCode)
								.g.remove(key);
						if (cart.get(merchant.merchant.merchantCode)
								.g.size() == 0)
							cart.remove(merchant.merchant.merchantCode);
					}
					generateBottomField();
					adapter.notifyDataSetChanged();
				}
			});
			numfield.addView(img);
			// 数量展示
			RelativeLayout edit = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl3 = new RelativeLayout.LayoutParams(
					dip2px(35), dip2px(20));
			// The count box sits right of the minus icon, found by that icon's offset id.
			rl3.addRule(RelativeLayout.RIGHT_OF, id * 100 + idx + 10000);
			rl3.addRule(RelativeLayout.CENTER_VERTICAL);
			rl3.setMargins(dip2px(5), 0, 0, 0);
			edit.setLayoutParams(rl3);
			edit.setBackgroundResource(R.drawable.phoneedit_unfocused_bg);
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
					dialog = new InputDialog(TakeawayProductActivity.this, 1,
							propCount, num);
					dialog.setOnDismissListener(new OnDismissListener() {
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
			// 加号数量container
			ImageView img1 = new ImageView(ctx);
			RelativeLayout.LayoutParams rl5 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, dip2px(40));
			rl5.addRule(RelativeLayout.CENTER_VERTICAL);
			rl5.addRule(RelativeLayout.RIGHT_OF, id * 100 + idx + 20000);
			rl5.setMargins(dip2px(5), 0, 0, 0);
			img1.setScaleType(ScaleType.CENTER_INSIDE);
			img1.setLayoutParams(rl5);
			img1.setImageResource(R.drawable.small_add);
			img1.setTag(key);
			img1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String key = v.getTag().toString();
					int num = goodsMap.get(key).goods.goodsCnt;
					num++;
					// 判断库存
					if (num <= propCount && num <= 999) {
						goodsMap.get(key).goods.goodsCnt = num;
						generateBottomField();
						adapter.notifyDataSetChanged();
					}
				}
			});
			numfield.addView(img1);
			root.addView(numfield);
			// 商品属性
			RelativeLayout leftField = new RelativeLayout(ctx);
			RelativeLayout.LayoutParams rl6 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			rl6.addRule(RelativeLayout.CENTER_VERTICAL);
			// The label area fills the space left of the stepper group.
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
			t.setEllipsize(TruncateAt.END);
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
			// divider
			View v = new View(ctx);
			// A 1px divider, inset 15dp from the left, along the top of each variant row.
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
		 * Returns the lowest and highest goodsPrice as text. Prices 8, 12 and 10 give 8.0-12.0.
		 * Equal prices give a single value such as 8.0, and an empty list gives 0.0.
		 */
		public String getPriceRange(ArrayList<GoodsInfo.GoodsPropList> pro) {
			double min = 0;
			double max = 0;
			double price;
			for (int i = 0; i < pro.size(); i++) {
				price = Double.parseDouble(pro.get(i).goodsPrice);
				// The first price seeds both min and max, so a negative or zero price is still
				// handled correctly.
				if (i == 0) {
					min = price;
					max = price;
				} else {
					if (price <= min)
						min = price;
					if (price >= max)
						max = price;
				}
			}
			if (min == max)
				return String.valueOf(min);
			else
				return String.valueOf(min) + "-" + String.valueOf(max);
		}
	}

	/*
	 * 品类adapter
	 */
	class CategoryAdapter extends BaseAdapter {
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.popup_seller_category_item, null);
				viewHolder.category_title = (TextView) view
						.findViewById(R.id.category_title);
				viewHolder.root = (RelativeLayout) view.findViewById(R.id.root);
				view.setTag(viewHolder);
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

	/*
	 * 品类adapter(popup)
	 */
	class PopupCategoryAdapter extends BaseAdapter {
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.popup_seller_category_item, null);
				viewHolder.category_title = (TextView) view
						.findViewById(R.id.category_title);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder.category_title.setText(category_name.get(position));
			// The row at current_category_idx gets the selected background; every other row gets
			// the plain one.
			if (current_category_idx == position) {
				viewHolder.category_title
						.setBackgroundColor(getResources().getColor(
								R.color.shopping_popup_bg_selected));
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

	/*
	 * 详细订单adapter
	 */
	class PopupOrderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Rows are built from merchant_cart, which is rebuilt just before the order popup is
			// shown.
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
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(ctx).inflate(
						R.layout.popup_order_item_layout, null);
				viewHolder.title = (TextView) view.findViewById(R.id.title);
				viewHolder.price = (TextView) view.findViewById(R.id.price);
				viewHolder.num = (TextView) view.findViewById(R.id.num);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// Plain goods are told apart by goodsPropId holding the text "null", its default. For
			// those, only the goods name is shown; otherwise the variant description goes on a
			// second line.
			GoodsInfo g = merchant_cart.get(position);
			// 商品名称
			if (StringUtils.equals(g.goods.goodsPropId, "null"))
				viewHolder.title.setText(g.goods.goodsName);
			else
				viewHolder.title.setText(g.goods.goodsName + "\n"
						+ g.goods.goodsPropDesc);
			// 价格
			viewHolder.price.setText("￥" + g.goods.goodsCost);
			// The price shown is the unit goodsCost, and the row shows the count after an x, as in
			// x2.
			viewHolder.price.setTextColor(getResources().getColor(
					R.color.price_red));
			// 数量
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
}
