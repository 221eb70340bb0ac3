/*
 * Shows the merchant list for the community read from storage, with a cart count badge and a
 * bottom navigation bar. Each user action resets or advances the shared paging state: a tab, a
 * pull, a search, a category pick or a location confirm. That state is pageNum, selectIdx,
 * current_category_idx and isAllLoad. Each action then either reads a cached page or starts a
 * worker thread: queryMerchantsList asks for one page, and queryAllMerchantsList asks for the
 * whole unpaged list. Replies reach the UI thread through the handler, where setList derives
 * merchants_show from merchants and the adapter draws rows from it.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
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
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.GoodsInfo;
import com.hp.android.tanggang.common.MerchantInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists nearby merchants with paging, sort tabs, a category filter and name search. Pages come
 * from the server or from SdyApplication.shoppingSellerCache under keys
 * "merchant_<filter>_<page>". Workers hand their pages to handler message 10076, which adds them
 * to merchants and rebuilds the visible list on the UI thread.
 */
public class ShoppingSellerActivity extends BaseActivity {

	private PullToRefreshListView pullToRefreshListView;
	private ListView listView;
	private ShoppingSellerAdapter adapter;
	private Context ctx;
	private TextView seller_text;
	private ImageView seller_img;
	private RelativeLayout homeField;
	private RelativeLayout cartField;
	private RelativeLayout billField;
	private EditText editFilter;
	/**
	 * Minutes since midnight at the last setList, e.g. 14:35 gives 875; getView compares it with
	 * each store's opening hours.
	 */
	private int current_time = 0;
	private FrameLayout cart_indicator;
	private TextView cart_num_text;
	private TextView detailText;

	/**
	 * Root views of the four header tabs; initUI tags them 3, 0, 1, 2, where 3 opens the category
	 * popup and 0 to 2 are sort orders passed as filter.
	 */
	private int[] selectedTabIds = { R.id.rlSelectTab1, R.id.rlSelectTab2,
			R.id.rlSelectTab3, R.id.rlSelectTab4 };
	/**
	 * Two labels per tab, unselected then selected, so tab i owns entries i*2 and i*2+1.
	 */
	private int[] selectedTabItems = { R.id.tvTab1unSelected,
			R.id.tvTab1Selected, R.id.tvTab2unSelected, R.id.tvTab2Selected,
			R.id.tvTab3unSelected, R.id.tvTab3Selected, R.id.tvTab4unSelected,
			R.id.tvTab4Selected };
	private View[] selectTabs = new View[selectedTabIds.length];
	private View[] selectTabItems = new View[selectedTabItems.length];
	/**
	 * Cart contents reloaded from storage in each onResume; here they are only read to count
	 * goods.
	 */
	private HashMap<String, Cart> cart = new HashMap<String, Cart>();
	/**
	 * Sum of goodsCnt over every goods entry in every cart, computed in onResume; zero keeps the
	 * cart entry from opening the cart screen.
	 */
	private int cart_num = 0;
	private TextView cell;
	/**
	 * Every merchant loaded so far for the current tab, appended page by page, or the whole list
	 * after a category pick.
	 */
	private ArrayList<MerchantInfo> merchants = new ArrayList<MerchantInfo>();
	/**
	 * What the adapter draws: a copy of merchants, or the subset whose merchantClass matches the
	 * chosen category code.
	 */
	private ArrayList<MerchantInfo> merchants_show = new ArrayList<MerchantInfo>();
	private PopupWindow category_popup;
	private PopupWindow msg_popup;
	private int widthOffset;
	private int heightOffset;
	/**
	 * Current sort: 0 default, 1 attention score, 2 star level, 3 default order with the category
	 * tab highlighted. Also part of the cache key and of the stale-reply check in the handler.
	 */
	private int selectIdx;
	/**
	 * Page last asked for, starting at 1; pull-up increments it and a failed request can give it
	 * back.
	 */
	private int pageNum;
	private CommunityInfo community;
	/**
	 * Parallel to category_name: index 0 is the WHOLE entry and the rest are class ids from
	 * storage.
	 */
	private ArrayList<String> category_code = new ArrayList<String>();
	private ArrayList<String> category_name = new ArrayList<String>();
	/**
	 * Index into category_code and category_name; non-zero means the full unpaged list is shown
	 * filtered and pull-up does not page.
	 */
	private int current_category_idx = 0;
	private LocationClient mLocationClient;
	private BDLocation location;
	/**
	 * The timer thread uses this code to get the feature popup closed on the UI thread.
	 */
	private final int MSGPOPUP_DISMISS = 2000;
	private final int GOT_LOCATION = 2001;
	private int msgboxHeight;
	/**
	 * Set once the user accepts the located address; from then on requests use the device location
	 * instead of the community coordinates.
	 */
	private boolean useLocation = false;
	/**
	 * Page size sent to the server; a page with fewer items marks the end of the list.
	 */
	private int pageSize = 10;
	/**
	 * Holds the single pending auto-dismiss timer so a newer popup can cancel the older countdown.
	 */
	private Timer timer;

	/**
	 * Reads the community saved under tmpcomm before building the UI, since initUI shows its name
	 * and every query uses its coordinates; initUI needs it non-null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_seller);
		
		String tmp = InformationUtil.getCommonStorageData(this, "tmpcomm");
		
		ctx = this;
		
		Gson gson = new Gson();
		community = gson.fromJson(tmp, CommunityInfo.class);
		
		initUI();
	}

	
	/**
	 * Binds all views and listeners once; generateCategory runs before the category popup is sized
	 * because the popup height depends on the number of categories. Loading starts in onResume,
	 * not here.
	 */
	private void initUI() {

		int i = 0;
		for (i = 0; i < selectTabs.length; i++) {
			selectTabs[i] = findViewById(selectedTabIds[i]);
			selectTabs[i].setOnClickListener(listener);
		}

		for (i = 0; i < selectTabItems.length; i++) {
			selectTabItems[i] = findViewById(selectedTabItems[i]);
		}

		// Tags map each tab to a selectIdx value; the first tab, tag 3, only opens the category
		// popup.
		selectTabs[0].setTag(3);
		selectTabs[1].setTag(0);
		selectTabs[2].setTag(1);
		selectTabs[3].setTag(2);

		generateCategory();
		
		// Feature popup sizing: at density 3, msgboxHeight is 60 px, so the popup shifts 20 px
		// left and 120 px up from its anchor's bottom edge.
		msgboxHeight = dip2px(20);
		widthOffset = msgboxHeight / -3;
		heightOffset = msgboxHeight * -2;
		seller_img = (ImageView) findViewById(R.id.seller_img);
		seller_text = (TextView) findViewById(R.id.seller_text);
		homeField = (RelativeLayout) findViewById(R.id.home_field);
		cartField = (RelativeLayout) findViewById(R.id.cart_field);
		billField = (RelativeLayout) findViewById(R.id.bill_field);
		cart_indicator = (FrameLayout) findViewById(R.id.num_field);
		cart_num_text = (TextView) findViewById(R.id.num_text);

		// cart_num is still 0 at this point; onResume sets the badge from storage.
		if (cart_num > 0) {
			cart_num_text.setText(String.valueOf(cart_num));
			cart_indicator.setVisibility(View.VISIBLE);
		}

		// The location client belongs to the application; this activity only stops it in onStop.
		mLocationClient = ((SdyApplication) getApplication()).mLocationClient;
		selectIdx = 0;
		
		editFilter = (EditText) findViewById(R.id.editFilter);
		
		cell = (TextView) findViewById(R.id.cell_text);
		cell.setText(community.community.commName);
		
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView1);
		pullToRefreshListView.setMode(Mode.BOTH);
		pullToRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Pull-down restarts from page 1. With all categories it drops every
						// cached page so the server is asked again and returns to default order
						// (selectIdx 3); with a category chosen it reloads the full list instead.
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						pageNum = 1;
						isAllLoad = false;
						merchants.clear();
						if(current_category_idx == 0){
							SdyApplication.shoppingSellerCache.clearShoppinSellerCache();
							selectIdx = 3;
							queryMerchantsList(0,"");
						}else{
							queryAllMerchantsList();
						}
						
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						
						// Nothing more to page when the last page was short, or when a category
						// shows the full unpaged list; message 3000 tells the user and stops the
						// spinner.
						if(isAllLoad || current_category_idx != 0){
							handler.sendEmptyMessage(3000);
						}else{
							String label = DateUtils.formatDateTime(
									getApplicationContext(),
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);

							refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
									label);
							// Example: after page 2 on tab 1 this looks up merchant_1_3; a cache
							// hit is appended directly, a miss starts a request for page 3.
							pageNum++;
							String mStr = SdyApplication.shoppingSellerCache.getCache("merchant_" + selectIdx + "_" + pageNum);
							if(StringUtils.isEmpty(mStr)){
								queryMerchantsList(selectIdx,"");
							}else{
								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<MerchantInfo>>() {}.getType();
								ArrayList<MerchantInfo> mtmp = gson.fromJson(mStr, listType);
								// A short cached page, e.g. 7 items with pageSize 10, is the last
								// one.
								if (mtmp.size() < pageSize) {
									isAllLoad = true;
								}
								merchants.addAll(mtmp);
								// Empty message: the page is already in merchants, so the handler
								// only rebuilds the shown list.
								handler.sendEmptyMessage(10076);
							}
							
						}
					}
				});
		
		// Both scroll listeners close the feature popup, which is anchored to a row icon and would
		// otherwise stay in place while rows move.
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (msg_popup != null && msg_popup.isShowing()) {
					msg_popup.dismiss();
				}
			}
		});

		listView = pullToRefreshListView.getRefreshableView();
		adapter = new ShoppingSellerAdapter();
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (msg_popup != null && msg_popup.isShowing()) {
					msg_popup.dismiss();
				}
			}
		});

		findViewById(R.id.search_field).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// An empty name does nothing. A search resets to page 1 on the default
						// sort; the server returns matches without paging and they are not cached.
						String name = editFilter.getEditableText().toString();
						if(!StringUtils.isEmpty(name)){
							hiddenIMEKeyboard();
							selectIdx = 0;
							pageNum = 1;
							isAllLoad = false;
							merchants.clear();
							queryMerchantsList(0,name);
						}
					}
				});

		View categoryView = LayoutInflater.from(this).inflate(R.layout.popup_seller_category, null);
		ListView category_list = (ListView) categoryView.findViewById(R.id.category_list);
		PopupCategoryAdapter categoryAdapter = new PopupCategoryAdapter();
		category_list.setAdapter(categoryAdapter);
		
		// Each category row gets 40 dp; e.g. five categories give 200 dp, which is 400 px at
		// density 2.
		int heightDp = category_name.size() * 40;
		category_popup = new PopupWindow(categoryView, dip2px(160), dip2px(heightDp));
		category_popup.setOutsideTouchable(true);
		category_popup.setFocusable(true);
		category_popup.setAnimationStyle(R.style.AnimationPreview);
		category_popup.setBackgroundDrawable(new BitmapDrawable());
		
		category_list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int idx, long id) {
				// Picking a category always sets selectIdx to 3 so the category tab is
				// highlighted. Index 0 reloads the paged list; any other index fetches the full
				// list, which generateShownList then filters by category code.
				current_category_idx = idx;
				selectIdx = 3;
				if (idx == 0) {
					pageNum = 1;
					isAllLoad = false;
					merchants.clear();
					queryMerchantsList(0, "");
				}else{
					handleMerchantsCategory();
				}
				category_popup.dismiss();
			}
		});

		View featuresView = LayoutInflater.from(this).inflate(R.layout.popup_seller_features, null);
		// The feature popup is not focusable and ignores outside touches; it closes on scroll,
		// when another popup opens, or after three seconds.
		msg_popup = new PopupWindow(featuresView, ViewGroup.LayoutParams.WRAP_CONTENT, msgboxHeight);
		msg_popup.setOutsideTouchable(false);
		msg_popup.setFocusable(false);
		msg_popup.setBackgroundDrawable(new BitmapDrawable());
		detailText = (TextView) featuresView.findViewById(R.id.detail_text);
		ImageView locationView = (ImageView) findViewById(R.id.location);

		setBottomBar();
	}

	/**
	 * Marks the shopping entry as current in the bottom bar and wires the other entries. Each of
	 * them finishes this activity, except the cart entry when the cart is empty, which only shows
	 * a toast.
	 */
	private void setBottomBar(){
		seller_img.setImageResource(R.drawable.icon_shopping2_w);
		seller_text.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		findViewById(R.id.seller_field).setBackgroundResource(R.color.bottom_shopping_selected);
		
		homeField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		cartField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(cart_num == 0){
					Toast.makeText(ShoppingSellerActivity.this, "购物车内没有商品,请先添加商品至购物车", Toast.LENGTH_SHORT).show();
				}else{
					Intent i = new Intent(ShoppingSellerActivity.this,ShoppingCartActivity.class);
					startActivity(i);
					finish();
				}
			}
		});
		billField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(ShoppingSellerActivity.this,ShoppingBillActivity.class);
				startActivity(i);
				finish();
			}
		});
	}
	
	/**
	 * Builds the category lists from the merchantClass JSON array in storage, keeping only entries
	 * whose nested id starts with C. A stored value of "empty" skips parsing. A parse error stops
	 * the loop but keeps entries already added, and the WHOLE entry is always first.
	 */
	private void generateCategory(){
		category_code.add("WHOLE");
		category_name.add("全部分类");
		
		String item = InformationUtil.getCommonStorageData(this, "merchantClass");
		if(!StringUtils.equals("empty", item)){
			try {
				JSONArray items = new JSONArray(item);
				JSONObject json;
				String id;
				for(int j=0;j<items.length();j++){
					json = items.getJSONObject(j);
					id = json.getJSONObject("id").getString("id");
					if(id.charAt(0)=='C'){
						category_name.add(json.getString("name"));
						category_code.add(id);
					}
				}
			} catch (JSONException e) {

			}
		}
	}
	
	/**
	 * Hides the soft keyboard using the window's token, so the list is visible after a search.
	 */
	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}
	}
	
	/**
	 * Rounds to the nearest pixel: 20 dp at density 1.5 is 30, plus 0.5 gives 30.5, cast to 30; 15
	 * dp at 1.5 is 22.5, plus 0.5 gives 23.
	 */
	private int dip2px(float dp) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	/**
	 * The TimerTask runs on the timer's own thread, so it only sends MSGPOPUP_DISMISS, and the
	 * handler closes the popup after 3000 ms. Cancelling the previous timer keeps an older
	 * countdown from closing a newer popup early.
	 */
	private void msgPopupAutoDismiss() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSGPOPUP_DISMISS);
			}
		}, 3000);

	}

	/**
	 * Reuses the single feature popup: closes it if open, swaps the text, reopens it at the tapped
	 * icon, then restarts the countdown.
	 */
	private void msgPopupShow(View v, String text) {
		if (msg_popup.isShowing()) {
			msg_popup.dismiss();
		}
		detailText.setText(text);
		msg_popup.showAsDropDown(v, widthOffset, heightOffset);
		msgPopupAutoDismiss();
	}

	/**
	 * Rebuilds merchants_show, refreshes the clock used for open/closed badges before the adapter
	 * redraws, then updates the tab highlight.
	 */
	private void setList() {
		generateShownList();
		Date d = new Date();
		current_time = d.getHours() * 60 + d.getMinutes();
		adapter.notifyDataSetChanged();

		Log.e("time 3", new Date().getTime() + "");

		selectTab();

		Log.e("time 4", new Date().getTime() + "");

	}

	private void generateShownList() {

		merchants_show.clear();

		// current_category_idx must be a valid index into category_code; index 0 always exists.
		String current_category = category_code.get(current_category_idx);

		if (StringUtils.equals("WHOLE", current_category)) {
			// A shallow copy, so later appends to merchants do not change the shown list until the
			// next setList.
			merchants_show = (ArrayList<MerchantInfo>) merchants.clone();
		} else {
			// Keeps the order of merchants and only those whose merchantClass equals the chosen
			// code.
			for (int i = 0; i < merchants.size(); i++) {
				MerchantInfo m = merchants.get(i);
				if (StringUtils.equals(m.merchant.merchantClass,current_category)) {
					merchants_show.add(m);
				}
			}

		}

		Log.e("time 2", new Date().getTime() + "");
	}

	/**
	 * Picks up the stored cart on every return, and loads page 1 only while nothing is shown, so
	 * coming back to a filled list keeps its tab, page and category.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Gson gson = new Gson();
		String tmp = InformationUtil.getCommonStorageData(this,
				"shopping_cart");
		Type listType = new TypeToken<HashMap<String, Cart>>() {
		}.getType();
		// An empty stored value clears the in-memory cart instead of parsing.
		if (!StringUtils.isEmpty(tmp)) {
			cart = gson.fromJson(tmp, listType);
		} else {
			cart.clear();
		}

		cart_num = 0;
		Iterator<String> it = cart.keySet().iterator();
		while (it.hasNext()) {
			Cart c = cart.get(it.next());
			HashMap<String, GoodsInfo> map = c.g;
			Iterator<String> goodsIt = map.keySet().iterator();
			while (goodsIt.hasNext()) {
				GoodsInfo g = map.get(goodsIt.next());
				cart_num = cart_num + g.goods.goodsCnt;
			}
		}

		// The badge caps at 99+, e.g. 120 goods show 99+.
		if (cart_num > 0) {
			if (cart_num <= 99) {
				cart_num_text.setText(String.valueOf(cart_num));
			} else {
				cart_num_text.setText("99+");
			}
			cart_indicator.setVisibility(View.VISIBLE);
			findViewById(R.id.vSpace).setVisibility(View.VISIBLE);
		} else {
			cart_indicator.setVisibility(View.GONE);
			findViewById(R.id.vSpace).setVisibility(View.GONE);
		}
		
		// The first page of the default list is cached as merchant_0_1 because it is requested
		// with filter 0, even though selectIdx is set to 3 here.
		if (merchants_show == null || merchants_show.size() == 0) {
			selectIdx = 3;
			current_category_idx = 0;
			editFilter.setText("");
			pageNum = 1;
			merchants.clear();
			isAllLoad = false;
			String mStr = SdyApplication.shoppingSellerCache.getCache("merchant_0_1");
			if(StringUtils.isEmpty(mStr)){
				queryMerchantsList(0,"");
			}else{
				Gson cacheGson = new Gson();
				Type listCacheType = new TypeToken<ArrayList<MerchantInfo>>() {}.getType();
				ArrayList<MerchantInfo> mtmp = cacheGson.fromJson(mStr, listCacheType);
				if (mtmp.size() < pageSize) {
					isAllLoad = true;
				}
				merchants.addAll(mtmp);
				handler.sendEmptyMessage(10076);
			}
			
		}

	}

	/**
	 * Stops location updates and hands this activity's handler to the application, so messages
	 * sent through that field, such as GOT_LOCATION, reach handleMessage here.
	 */
	@Override
	protected void onStop() {
		mLocationClient.stop();
		((SdyApplication) getApplication()).handler = handler;
		super.onStop();
	}

	/**
	 * Draws one row per merchants_show entry; it reads the outer fields on every call, so a
	 * replaced merchants_show is used on the next notifyDataSetChanged.
	 */
	class ShoppingSellerAdapter extends BaseAdapter {

		public class UserInfoViewHolder {
			public TextView title;
			public TextView special;
			public TextView distance;
			public TextView attentionScore;
			public ImageView img;
			public ImageView openStatus;
			public ImageView icon1;
			public ImageView icon2;
			public ImageView icon3;
			public ImageView icon4;
			public ImageView icon5;
			public View touchField;
			/**
			 * Five star views, filled in order from rate_resources.
			 */
			public ImageView rates[] = new ImageView[5];
		}

		private int rate_resources[] = { R.id.star1, R.id.star2, R.id.star3,
				R.id.star4, R.id.star5 };

		public ShoppingSellerAdapter() {
		}

		@Override
		public int getCount() {
			return merchants_show.size();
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
			final UserInfoViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new UserInfoViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(R.layout.shopping_store_item,null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.seller_title);
				viewHolder.special = (TextView) convertView.findViewById(R.id.seller_special);
				viewHolder.distance = (TextView) convertView.findViewById(R.id.seller_distance);
				viewHolder.attentionScore = (TextView) convertView.findViewById(R.id.attention_score);
				viewHolder.openStatus = (ImageView) convertView.findViewById(R.id.openstatus);
				viewHolder.icon1 = (ImageView) convertView.findViewById(R.id.img1);
				viewHolder.icon2 = (ImageView) convertView.findViewById(R.id.img2);
				viewHolder.icon3 = (ImageView) convertView.findViewById(R.id.img3);
				viewHolder.icon4 = (ImageView) convertView.findViewById(R.id.img4);
				viewHolder.icon5 = (ImageView) convertView.findViewById(R.id.img5);
				viewHolder.img = (ImageView) convertView.findViewById(R.id.seller_img);
				viewHolder.touchField = (View) convertView
						.findViewById(R.id.touch_field);
				for (int i = 0; i < viewHolder.rates.length; i++) {
					viewHolder.rates[i] = (ImageView) convertView
							.findViewById(rate_resources[i]);
				}
			} else {
				// Recycled row: the holder was stored as the view's tag at the end of the earlier
				// getView.
				viewHolder = (UserInfoViewHolder) convertView.getTag();
			}

			MerchantInfo m = merchants_show.get(position);

			// All feature icons start hidden so a recycled row shows only the current merchant's
			// icons.
			viewHolder.icon1.setVisibility(View.GONE);
			viewHolder.icon2.setVisibility(View.GONE);
			viewHolder.icon3.setVisibility(View.GONE);
			viewHolder.icon4.setVisibility(View.GONE);
			viewHolder.icon5.setVisibility(View.GONE);
			
			// attentionScore arrives as a string; values above 99, e.g. 150, are shown as 99+.
			if(Integer.parseInt(m.merchant.attentionScore) > 99){
				viewHolder.attentionScore.setText("99+");
			}else{
				viewHolder.attentionScore.setText(m.merchant.attentionScore);
			}
			
			viewHolder.title.setText(m.merchant.merchantName);
			viewHolder.special.setText("月销量" + m.merchant.monthSales + "/浏览"
					+ m.merchant.pageView);
			viewHolder.distance.setText(transferDistance(m.distance));

			if (m.deliverySet == null) {
				viewHolder.openStatus.setImageResource(R.drawable.closed);
				
			} else {
				// Open when the current minute lies in the inclusive range; e.g. hours 08:30 to
				// 21:00 give 510 to 1260, so 875 (14:35) shows open.
				if (current_time >= getStoreOpenTime(m.deliverySet.openStartTime,0)
						&& current_time <= getStoreOpenTime(m.deliverySet.openEndTime, 1)) {
					viewHolder.openStatus.setImageResource(R.drawable.open);
				} else {
					viewHolder.openStatus.setImageResource(R.drawable.closed);
				}

				if (StringUtils.equals("Y", m.deliverySet.onlinePayInd)) {
					viewHolder.icon1.setVisibility(View.VISIBLE);
					viewHolder.icon1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							msgPopupShow(arg0, "可在线支付");
						}
					});
				}

				if (StringUtils.equals("Y", m.deliverySet.drawBillInd)) {
					viewHolder.icon2.setVisibility(View.VISIBLE);
					viewHolder.icon2.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							msgPopupShow(arg0, "可开发票");
						}
					});
				}

				if (StringUtils.equals("Y", m.merchant.benefitInd)) {
					viewHolder.icon3.setVisibility(View.VISIBLE);
					viewHolder.icon3.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							msgPopupShow(arg0, "有优惠活动");
						}
					});
				}
				
				// The amounts are kept in each icon's tag so the listener shows the value for the
				// merchant currently in this row.
				if (!StringUtils.isEmpty(m.deliverySet.freeFreightAmt)) {
					viewHolder.icon4.setVisibility(View.VISIBLE);
					viewHolder.icon4.setTag(m.deliverySet.freeFreightAmt);
					viewHolder.icon4.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							String fee = arg0.getTag().toString();
							msgPopupShow(arg0, "满"+fee+"元,免运费");
						}
					});
				}

				if (!StringUtils.equals("0", m.deliverySet.freightAmt)) {
					viewHolder.icon5.setVisibility(View.VISIBLE);
					viewHolder.icon5.setTag(m.deliverySet.freightAmt);
					viewHolder.icon5.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							String fee = arg0.getTag().toString();
							msgPopupShow(arg0, "运费"+fee+"元");
							detailText.setText("运费"+fee+"元");
						}
					});
				}
				
			}
			// Star level is rounded half up and clamped to 0..5; e.g. 3.5 gives four yellow stars
			// and one gray, and 4.4 gives four yellow.
			int rate = new BigDecimal(m.merchant.starLevel).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			if(rate>5){
				rate = 5;
			}else if(rate < 0){
				rate = 0;
			}
			for(int i =0;i<5;i++){
				if(i<rate){
					viewHolder.rates[i].setImageResource(R.drawable.icon_store_star_y);
				}else{
					viewHolder.rates[i].setImageResource(R.drawable.icon_store_star_g);
				}
			}


			// The image URL is the server base plus the image name as a download query.
			if (!StringUtils.isEmpty(m.merchant.merchantImage)) {
				String url = HttpUtil.SERVER + "/file/download/new?attachType=D&imageName="
						+ m.merchant.merchantImage;
				Glide.with(ShoppingSellerActivity.this).load(url).error(R.drawable.defaultpic01).into(viewHolder.img);
			}

			// The position in the tag lets the listener open the product screen for the row's
			// current merchant, passed as JSON.
			viewHolder.touchField.setTag(position);

			viewHolder.touchField.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int idx = (Integer) arg0.getTag();
					Intent i = new Intent(ShoppingSellerActivity.this,ShoppingProductActivity.class);
					i.putExtra("merchant", new Gson().toJson(merchants_show.get(idx)));
					startActivity(i);
				}
			});

			convertView.setTag(viewHolder);
			return convertView;
		}

		/**
		 * Formats a distance given in meters. From 1000 up it shows kilometers with one decimal,
		 * e.g. 2345.6 gives 2.3km; below that it cuts off the decimal part of the text, e.g. 123.9
		 * gives 123m. The string must parse as a double.
		 */
		public String transferDistance(String distance) {

			String s;
			double d = Double.valueOf(distance);
			if (d >= 1000) {
				d = d / 1000;
				s = String.valueOf(String.format("%.1f", d)) + "km";
			} else {
				if (distance.contains(".")) {
					s = String.valueOf(distance.split("\\.")[0]) + "m";
				} else {
					s = String.valueOf(distance) + "m";
				}
			}

			return s;
		}

		/**
		 * Converts HH:mm into minutes since midnight, e.g. 08:30 gives 510. Any failure, such as
		 * null, a missing colon or non-digits, takes the catch branch.
		 */
		public int getStoreOpenTime(String time,int type) {
			int  i = 0;
			try {
				String[] tmp = time.split(":");
				i = Integer.parseInt(tmp[0]) * 60
						+ Integer.parseInt(tmp[1]);
			} catch (Exception e) {
				// unparsable time: default to 9:00 for opening, 24:00 for closing
				if(type == 0){
					i = 540;
				}else{
					i = 1440;
				}
			}

			return i;

		}

	}
	
	/**
	 * Requests one page, or all matches for a name, on a new thread. filter picks the sort sent to
	 * the server and the cache key prefix. reqPage and reqIdx are copied at call time, so the
	 * reply carries the page and tab it was for.
	 */
	private void queryMerchantsList(final int filter,final String mName) {

		final int reqPage = pageNum;
		final int reqIdx = selectIdx;
		// A failed pull-up gives its page back, so the next pull-up asks for the same page.
		final Runnable pageBack = new Runnable() {
			public void run() {
				// Runs on the UI thread. Only a page past the first that is still current is given
				// back; if the list was reset or the tab changed meanwhile, pageNum belongs to the
				// new state.
				if (reqPage > 1 && reqPage == pageNum && reqIdx == selectIdx) {
					pageNum--;
				}
			}
		};
		new Thread() {
			@Override
			public void run() {

				JSONObject json = new JSONObject();
				try {
					json.put("merchantType", "C");
					json.put("merStatus", "C");
					 
					// A name search omits pageNo and pageSize.
					if (!StringUtils.isEmpty(mName)) {
						json.put("merchantName", mName);
					} else {
						json.put("pageNo", reqPage);
						json.put("pageSize", pageSize);
					}
					
					// Coordinates come from the community unless the user accepted device
					// location; with neither available, no position or distance is sent.
					if (!useLocation) {
						if(!StringUtils.isEmpty(community.addressdata.latitude) && !StringUtils.isEmpty(community.addressdata.longitude)){
							json.put("latitude",
									community.addressdata.latitude);
							json.put("longitude",
									community.addressdata.longitude);
							
							json.put("distance", "50000");
						}
					} else {
						if(location != null){
							json.put("latitude", String.valueOf(location.getLatitude()));
							json.put("longitude",	String.valueOf(location.getLongitude()));
							json.put("distance", "50000");
						}
					}

					// Filters 0 and 3 add no sort field.
					if (filter == 1) {
						json.put("attentionScore", "DESC");
					} else if (filter == 2) {
						json.put("starLevel", "DESC");
					}
					String response = null;
					response = HttpUtil.prePostWithSign(
							ShoppingSellerActivity.this, "/api/platform.proc?",
							"queryMerchantList", json.toString(), handler, true);
					// pageBack is posted before the error message, so pageNum is restored before
					// the toast is handled.
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.post(pageBack);
						handler.sendEmptyMessage(10001);

					} else {
						JSONObject resultJson = new JSONObject(response);
						String errCode = resultJson.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = resultJson.getString("errorMsg");
							handler.post(pageBack);
							handler.sendMessage(msg);
						} else {

							Log.e("time 4", new Date().getTime() + "");

							JSONArray list = resultJson
									.getJSONArray("merchantBeanList");

							// An empty page ends paging and shows the not-found toast; merchants
							// is left as it was.
							if (list == null || list.length() == 0) {
								isAllLoad = true;
								handler.sendEmptyMessage(10077);
							} else {
								// Only paged results are cached, under the filter and page asked
								// for; search results are marked complete so pull-up does not ask
								// again.
								if(StringUtils.isEmpty(mName)){
									SdyApplication.shoppingSellerCache.setCache("merchant_" + filter + "_" + reqPage,
											list.toString());
								}else{
									isAllLoad = true;
								}
								
								
								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<MerchantInfo>>() {}.getType();
								ArrayList<MerchantInfo> mtmp = gson.fromJson(list.toString(), listType);
								if (mtmp.size() < pageSize) {
									isAllLoad = true;
								}
								Log.e("time 5", new Date().getTime() + "");

								// arg1 and arg2 carry reqPage and reqIdx for the stale check in
								// the handler, which appends the page on the UI thread.
								handler.sendMessage(handler.obtainMessage(10076, reqPage, reqIdx, mtmp));
							}

						}
					}

				} catch (JSONException e) {
					// A malformed reply is handled like a network failure.
					handler.post(pageBack);
					handler.sendEmptyMessage(10001);
				}
			}

		}.start();
	}
	
	
	/**
	 * Writes each name/value pair into the sdy_shopping_merchants preferences; commit writes
	 * synchronously, and this is called from the worker thread in queryAllMerchantsList.
	 */
	public void setCommonStorageData(Context ctx, Data[] datas) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				"sdy_shopping_merchants", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		for (Data data : datas) {
			editor.putString(data.name, data.value);
		}

		editor.commit();
	}

	/**
	 * Returns an empty string when the name was never stored.
	 */
	public String getCommonStorageData(Context ctx, String name) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				"sdy_shopping_merchants", Context.MODE_PRIVATE);
		return sharedPreferences.getString(name, "");
	}

	/**
	 * Clears every entry in the same preferences file; it uses the ctx field, so onCreate must
	 * have run.
	 */
	public void cleanStorageData() {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences(
				"sdy_shopping_merchants", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Loads the data for a non-zero category pick; the filtering itself happens in
	 * generateShownList once the list arrives.
	 */
	private void handleMerchantsCategory() {
		getCommonStorageData(ctx, "all_shopping_merchants");
		// the stored list is ignored so that the full list is always fetched again
		String mStr = null;
		if (StringUtils.isEmpty(mStr)) {
			queryAllMerchantsList();
		} else {
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<MerchantInfo>>() {
			}.getType();
			ArrayList<MerchantInfo> mtmp = gson.fromJson(mStr, listType);
			merchants.clear();
			merchants.addAll(mtmp);
			setList();
		}

	}
	
	
	/**
	 * Fetches every merchant in range without paging or sort, on a new thread, and stores the raw
	 * array under all_shopping_merchants. An empty reply shows the not-found toast and keeps
	 * merchants unchanged. isAllLoad is not touched, because this runs only while a category is
	 * chosen and pull-up is already blocked then.
	 */
	private void queryAllMerchantsList() {

		new Thread() {
			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("merchantType", "C");
					json.put("merStatus", "C");
					
					if (!useLocation) {
						if (!StringUtils.isEmpty(community.addressdata.latitude)
								&& !StringUtils.isEmpty(community.addressdata.longitude)) {
							json.put("latitude",
									community.addressdata.latitude);
							json.put("longitude",
									community.addressdata.longitude);
							json.put("distance", "50000");
						}
					} else {
						if(location != null){
							json.put("latitude", String.valueOf(location.getLatitude()));
							json.put("longitude",
									String.valueOf(location.getLongitude()));
							json.put("distance", "50000");
						}
					}

					String response = null;
					response = HttpUtil.prePostWithSign(
							ShoppingSellerActivity.this, "/api/platform.proc?",
							"queryMerchantList", json.toString(), handler, true);
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject resultJson = new JSONObject(response);
						String errCode = resultJson.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = resultJson.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray list = resultJson
									.getJSONArray("merchantBeanList");


							if (list == null || list.length() == 0) {
								handler.sendEmptyMessage(10077);
							} else {

								Data[] datas = new Data[] { new Data(
										"all_shopping_merchants",
										list.toString()) };
								setCommonStorageData(
										ShoppingSellerActivity.this, datas);

								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<MerchantInfo>>() {
								}.getType();
								final ArrayList<MerchantInfo> mtmp = gson
										.fromJson(list.toString(), listType);
								// Posted before 10076 is sent, so on the UI thread merchants is
								// replaced before the handler rebuilds the shown list.
								handler.post(new Runnable() {
									@Override
									public void run() {
										merchants.clear();
										merchants.addAll(mtmp);
									}
								});
								handler.sendEmptyMessage(10076);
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
	 * Maps selectIdx to the tab position set in initUI: 0 to tab 1, 1 to tab 2, 2 to tab 3, and
	 * anything else (3) to tab 0, the category tab. The chosen tab gets the highlight color and
	 * its selected label; every other tab shows its unselected label.
	 */
	private void selectTab() {
		int index = 0;
		if (selectIdx == 0) {
			index = 1;
		} else if (selectIdx == 1) {
			index = 2;
		} else if (selectIdx == 2) {
			index = 3;
		}
		for (int i = 0; i < selectTabs.length; i++) {
			if (i == index) {
				selectTabs[i].setBackgroundResource(R.color.shopping_font_color);
				selectTabItems[i * 2].setVisibility(View.GONE);
				selectTabItems[i * 2 + 1].setVisibility(View.VISIBLE);
			} else {
				selectTabs[i].setBackgroundResource(R.color.white);
				selectTabItems[i * 2].setVisibility(View.VISIBLE);
				selectTabItems[i * 2 + 1].setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Handles the header tabs by their tag. Tag 3 opens the category popup under the tab. Tapping
	 * the sort tab already active does nothing; another sort tab clears the category, search text
	 * and loaded list, then takes page 1 from cache key merchant_<tag>_1 or from the server.
	 */
	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			int idx = (Integer) arg0.getTag();
			if (idx == 3) {
				category_popup.showAsDropDown(arg0, 0, 0);
			}else{
				if (idx == selectIdx)
					return;
				current_category_idx = 0;
				selectIdx = idx;
				editFilter.setText("");
				pageNum = 1;
				isAllLoad = false;
				merchants.clear();
				
				String mStr = SdyApplication.shoppingSellerCache.getCache("merchant_" + selectIdx + "_1");
				if(StringUtils.isEmpty(mStr)){
					queryMerchantsList(idx,"");
				}else{
					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<MerchantInfo>>() {}.getType();
					ArrayList<MerchantInfo> mtmp = gson.fromJson(mStr, listType);
					if (mtmp.size() < pageSize) {
						isAllLoad = true;
					}
					merchants.addAll(mtmp);
					handler.sendEmptyMessage(10076);
				}
			}
			
		}
	};
	
	/**
	 * True once no further page is expected: the last page was short or empty, or the list came
	 * from a name search. Written by worker threads as well as the UI thread.
	 */
	private boolean isAllLoad = false;
	/**
	 * One row per category name; the row at current_category_idx gets the selected background.
	 */
	class PopupCategoryAdapter extends BaseAdapter {

		public class ViewHolder {
			public TextView category_title;
		}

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
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(R.layout.popup_seller_category_item, null);
				viewHolder.category_title = (TextView) convertView.findViewById(R.id.category_title);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.category_title.setText(category_name.get(position));
			
			if(current_category_idx == position){
				viewHolder.category_title.setBackgroundColor(getResources().getColor(
								R.color.shopping_popup_bg_selected));
			}else{
				viewHolder.category_title.setBackgroundColor(getResources().getColor(
								R.color.shopping_popup_bg));
			}

			convertView.setTag(viewHolder);
			return convertView;
		}

	}
	
	/**
	 * Receives worker replies on the main thread; the error, end and list messages also stop the
	 * pull-to-refresh spinner when it is running.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
				case 3000:
					Toast.makeText(ShoppingSellerActivity.this, "所有数据已加载",Toast.LENGTH_SHORT).show();
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					break;
					
				case 10001:
					Toast.makeText(ShoppingSellerActivity.this, "网络异常,请稍后重试",Toast.LENGTH_SHORT).show();
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					break;
				case 10002:
					Toast.makeText(ShoppingSellerActivity.this, msg.obj.toString(),Toast.LENGTH_SHORT).show();
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					break;

				case MSGPOPUP_DISMISS:
					if (msg_popup.isShowing()) {
						msg_popup.dismiss();
					}
					break;

				// The location in obj is kept, and the user is asked before switching from the
				// community to that address.
				case GOT_LOCATION:
					location = (BDLocation) msg.obj;
					AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingSellerActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("提醒");
					builder.setMessage("定位到您位于" + location.getAddrStr() + ",是否查看附近的商家?");
					builder.setPositiveButton("确定",newDialogInterface());
					builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {@Override
					public void onClick(DialogInterface arg0, int arg1) {}});
					builder.show();
					break;

				case 10100:
					Log.e("time p start",new Date().getTime() + "");
					// Shows pd only when it exists and is not already showing; 10101 is the
					// matching hide.
					if (pd != null && !pd.isShowing()) {
						pd.show();
					}
					break;
				
				case 10076:
					// obj holds a page from queryMerchantsList, with the page and tab it asked for in
					// arg1 and arg2. A page asked for before the list was reset is dropped.
					if (msg.obj != null && (msg.arg1 != pageNum || msg.arg2 != selectIdx)) {
						// A stale page is dropped before the spinner is stopped, so the newer
						// request still owns it.
						break;
					}
					Log.e("time 1", new Date().getTime() + "");
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					if (msg.obj != null) {
						merchants.addAll((ArrayList<MerchantInfo>) msg.obj);
					}
					setList();

					break;
				case 10077:
					Toast.makeText(ShoppingSellerActivity.this, "未找到商铺",Toast.LENGTH_SHORT).show();
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					// Redraws from merchants_show as it stands; it is not rebuilt here.
					adapter.notifyDataSetChanged();
					break;

				case 10101:
					Log.e("time p stop",new Date().getTime() + "");
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					break;

			}
			super.handleMessage(msg);
		}

		// On confirm, switches to device location: the header shows the address instead of the
		// community name. Every cached page is dropped, because those pages were fetched around
		// the community's coordinates, and page 1 is fetched again.
		private DialogInterface.OnClickListener newDialogInterface() {

			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					selectIdx = 3;
					current_category_idx = 0;
					editFilter.setText("");
					useLocation = true;
					cell.setText(location.getAddrStr());
					pageNum = 1;
					isAllLoad = false;
					merchants.clear();
					SdyApplication.shoppingSellerCache.clearShoppinSellerCache();
					queryMerchantsList(0,"");
				}
			};
		}

	};

}
