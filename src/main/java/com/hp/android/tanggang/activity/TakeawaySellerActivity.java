/*
 * Shows a paged, pull-to-refresh list of takeaway merchants around the stored community's
 * coordinates, or around a located address, with three sort tabs, a category popup filter, a name
 * search and tappable feature badges on each row. queryMerchantsList and queryAllMerchantsList
 * post to a server on worker threads and report through handler. handler's 10076 case appends
 * pages to merchants, and setList then filters them into merchants_show for the adapter and
 * highlights the active tab. Paged results are cached in SdyApplication.takeawaySellerCache under
 * keys "merchant_<filter>_<page>", and each entry point checks that cache before going to the
 * network. pageNum, selectIdx, isAllLoad and merchants are shared by every path, and each new
 * query resets them first.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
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
import com.hp.android.tanggang.common.MerchantInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TakeawaySellerActivity extends BaseActivity {

	/**
	 * Parsed from the stored "tmpcomm" JSON; while useLocation is false, its addressdata latitude
	 * and longitude are the centre of every merchant query.
	 */
	private CommunityInfo community;
	public static final String scope = "C000017";
	private ListView listView;
	private ShoppingSellerAdapter adapter;
	private TextView cell, detailText;
	private EditText editFilter;
	/**
	 * Tab index: 0, 1 and 2 are the sort tabs; 3 marks the category tab, which category picks,
	 * refreshes, location and onResume set. It is both the tag checked against returned pages and
	 * part of the pull-up cache key.
	 */
	private int selectIdx;
	private BDLocation location;
	private RelativeLayout gotoCart;
	private Context ctx;
	private PopupWindow category_popup, msg_popup;
	/**
	 * Index into category_code and category_name, where 0 is always the "WHOLE" entry, which shows
	 * every merchant.
	 */
	private int current_category_idx = 0;
	private final int MSGPOPUP_DISMISS = 2000;
	private final int GOT_LOCATION = 2001;
	/**
	 * Set only by the location dialog; after that, queries centre on location instead of the
	 * community address.
	 */
	private boolean useLocation = false;
	/**
	 * Requested page length; a page shorter than this is taken as the last one and sets isAllLoad.
	 */
	private int pageSize = 10;
	/**
	 * When true, pull-up shows the "all loaded" toast instead of requesting another page.
	 */
	private boolean isAllLoad = false;
	private int[] selectedTabIds = new int[] { R.id.rlSelectTab1, R.id.rlSelectTab2, R.id.rlSelectTab3, R.id.rlSelectTab4 };
	/**
	 * Two views per tab, in the same order as selectedTabIds: index 2i is the tab's unselected
	 * look and 2i+1 its selected look, a pairing selectTab depends on.
	 */
	private int[] selectedTabItems = new int[] { R.id.tvTab1unSelected, R.id.tvTab1Selected, R.id.tvTab2unSelected,
			R.id.tvTab2Selected, R.id.tvTab3unSelected, R.id.tvTab3Selected, R.id.tvTab4unSelected, R.id.tvTab4Selected };
	private View[] selectTabs = new View[selectedTabIds.length];
	private View[] selectTabItems = new View[selectedTabItems.length];

	private PullToRefreshListView pullToRefreshListView;
	private LocationClient mLocationClient;// 服务的核心类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_takeaway_seller);

		// community must be set before initUI, which reads its community name for the header text.
		String tmp = InformationUtil.getCommonStorageData(this, "tmpcomm");
		Gson gson = new Gson();
		ctx = this;
		community = gson.fromJson(tmp, CommunityInfo.class);
		initUI();
	}

	/**
	 * Minutes since midnight, refreshed in setList and compared by the list adapter against each
	 * merchant's opening hours.
	 */
	private int current_time = 0;
	/**
	 * Every merchant loaded for the current tab or search; merchants_show is the category-filtered
	 * view of it that the list adapter reads.
	 */
	private ArrayList<MerchantInfo> merchants = new ArrayList<MerchantInfo>();
	private ArrayList<MerchantInfo> merchants_show = new ArrayList<MerchantInfo>();
	/**
	 * Parallel lists: the code and the display name of one category share an index, filled by
	 * generateCategory.
	 */
	private ArrayList<String> category_code = new ArrayList<String>();
	private ArrayList<String> category_name = new ArrayList<String>();
	/**
	 * 1-based number of the last requested page; reset to 1 whenever the list starts over.
	 */
	private int pageNum;
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tags come from initUI: the first tab carries 3 and opens the category popup, while
			// the others carry their sort index 0–2. Clicking the tab that is already selected
			// does nothing.
			int idx = (Integer) v.getTag();
			if (idx == 3) {
				TakeawaySellerActivity.this.category_popup.showAsDropDown(v, 0, 0);
			} else if (idx != TakeawaySellerActivity.this.selectIdx) {
				TakeawaySellerActivity.this.current_category_idx = 0;
				TakeawaySellerActivity.this.selectIdx = idx;
				TakeawaySellerActivity.this.editFilter.setText("");
				TakeawaySellerActivity.this.pageNum = 1;
				TakeawaySellerActivity.this.isAllLoad = false;
				TakeawaySellerActivity.this.merchants.clear();
				// Page 1 of the newly chosen sort is looked up in the cache first; only on a miss
				// does a network request go out.
				String mStr = SdyApplication.takeawaySellerCache.getCache("merchant_" + TakeawaySellerActivity.this.selectIdx + "_1");
				if (StringUtils.isEmpty(mStr)) {
					TakeawaySellerActivity.this.queryMerchantsList(idx, "");
				} else {
					Gson gson = new Gson();
					Type listType = new TypeToken<ArrayList<MerchantInfo>>() {
					}.getType();
					ArrayList<MerchantInfo> mtmp = (ArrayList<MerchantInfo>) gson.fromJson(mStr, listType);
					if (mtmp.size() < TakeawaySellerActivity.this.pageSize) {
						TakeawaySellerActivity.this.isAllLoad = true;
					}
					TakeawaySellerActivity.this.merchants.addAll(mtmp);
					// merchants is already filled, so the message carries no obj and the handler
					// only refilters and redraws.
					TakeawaySellerActivity.this.handler.sendEmptyMessage(10076);
				}
			}
		}
	};
	/**
	 * Popup geometry for the badge tip: 20dp tall, shifted left by a third of that height and up
	 * by twice it. For example, at density 2 the height is 40px, widthOffset is -13 after integer
	 * division and heightOffset is -80.
	 */
	private int msgboxHeight, widthOffset, heightOffset;
	/**
	 * At most one pending auto-dismiss timer; msgPopupAutoDismiss cancels the old one before
	 * scheduling.
	 */
	private Timer timer;

	private void initUI() {
		for (int i = 0; i < selectTabs.length; i++) {
			selectTabs[i] = findViewById(selectedTabIds[i]);
			selectTabs[i].setOnClickListener(this.listener);
		}
		for (int i = 0; i < selectTabItems.length; i++) {
			selectTabItems[i] = findViewById(selectedTabItems[i]);
		}
		// The listener casts each tag to Integer, so every tab needs a tag before it can be
		// clicked.
		selectTabs[0].setTag(3);
		selectTabs[1].setTag(0);
		selectTabs[2].setTag(1);
		selectTabs[3].setTag(2);

		// Must run before the popup is built below, because the popup height is derived from how
		// many categories there are.
		generateCategory();

		msgboxHeight = dip2px(20);
		widthOffset = msgboxHeight / (-3);
		heightOffset = msgboxHeight * (-2);
		View search_field = findViewById(R.id.search_field);
		// The application's shared location client; onStop stops it.
		mLocationClient = ((SdyApplication) getApplication()).mLocationClient;
		selectIdx = 0;
		editFilter = (EditText) findViewById(R.id.editFilter);
		cell = (TextView) findViewById(R.id.cell_text);
		cell.setText(community.community.commName);
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);

		backarrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.listView1);
		// Both directions are enabled: pull-down restarts the list, pull-up appends the next page.
		pullToRefreshListView.setMode(Mode.BOTH);
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				TakeawaySellerActivity.this.pageNum = 1;
				TakeawaySellerActivity.this.isAllLoad = false;
				TakeawaySellerActivity.this.merchants.clear();
				// For the whole category the page cache is dropped, so page 1 is fetched fresh; a
				// narrower category refetches the full unpaged list and filters it locally.
				if (TakeawaySellerActivity.this.current_category_idx == 0) {
					SdyApplication.takeawaySellerCache.clearShoppinSellerCache();
					TakeawaySellerActivity.this.selectIdx = 3;
					TakeawaySellerActivity.this.queryMerchantsList(0, "");
				} else {
					TakeawaySellerActivity.this.queryAllMerchantsList();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A narrower category already holds the full list, so pull-up only ends the
				// refresh with the "all loaded" toast.
				if (TakeawaySellerActivity.this.isAllLoad || TakeawaySellerActivity.this.current_category_idx != 0) {
					TakeawaySellerActivity.this.handler.sendEmptyMessage(3000);
				} else {
					String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					// Update the LastUpdatedLabel
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					// The page is advanced before the lookup; if the request fails, the pageBack
					// in queryMerchantsList takes it back.
					TakeawaySellerActivity.this.pageNum++;

					String mStr = SdyApplication.takeawaySellerCache.getCache("merchant_" + TakeawaySellerActivity.this.selectIdx + "_"
							+ TakeawaySellerActivity.this.pageNum);
					if (StringUtils.isEmpty(mStr)) {
						TakeawaySellerActivity.this.queryMerchantsList(TakeawaySellerActivity.this.selectIdx, "");
					} else {
						Gson gson = new Gson();
						Type listType = new TypeToken<ArrayList<MerchantInfo>>() {
						}.getType();
						ArrayList<MerchantInfo> mtmp = (ArrayList<MerchantInfo>) gson.fromJson(mStr, listType);
						if (mtmp.size() < pageSize) {
							TakeawaySellerActivity.this.isAllLoad = true;
						}
						TakeawaySellerActivity.this.merchants.addAll(mtmp);
						TakeawaySellerActivity.this.handler.sendEmptyMessage(10076);
					}
				}
			}
		});
		pullToRefreshListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// Scrolling hides the badge tip so it never floats away from the badge it
				// described.
				if (TakeawaySellerActivity.this.msg_popup != null && TakeawaySellerActivity.this.msg_popup.isShowing()) {
					TakeawaySellerActivity.this.msg_popup.dismiss();
				}
			}
		});
		listView = pullToRefreshListView.getRefreshableView();
		adapter = new ShoppingSellerAdapter();
		listView.setAdapter(adapter);

		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (TakeawaySellerActivity.this.msg_popup != null && TakeawaySellerActivity.this.msg_popup.isShowing()) {
					TakeawaySellerActivity.this.msg_popup.dismiss();
				}
			}
		});

		// An empty search box is ignored; a name search sends no paging fields, and
		// queryMerchantsList marks the result as fully loaded.
		search_field.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = editFilter.getEditableText().toString();
				if (!StringUtils.isEmpty(name)) {
					hiddenIMEKeyboard();
					TakeawaySellerActivity.this.selectIdx = 0;
					TakeawaySellerActivity.this.pageNum = 1;
					TakeawaySellerActivity.this.isAllLoad = false;
					TakeawaySellerActivity.this.merchants.clear();
					TakeawaySellerActivity.this.queryMerchantsList(0, name);
				}
			}
		});

		ImageView mybill = (ImageView) findViewById(R.id.mybill);
		mybill.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(TakeawaySellerActivity.this, TakeawayBillActivity.class);
				startActivity(i);
			}
		});

		View view = LayoutInflater.from(this).inflate(R.layout.popup_seller_category, null);
		ListView category_list = (ListView) view.findViewById(R.id.category_list);

		PopupCategoryAdapter adapter = new PopupCategoryAdapter();
		category_list.setAdapter(adapter);
		// Each category row is given 40dp; for example, five categories make a popup 200dp tall
		// before conversion to pixels.
		int heightDp = category_name.size() * 40;

		this.category_popup = new PopupWindow(view, dip2px(160), dip2px(heightDp));
		this.category_popup.setOutsideTouchable(true);
		this.category_popup.setFocusable(true);
		this.category_popup.setAnimationStyle(R.style.AnimationPreview);
		this.category_popup.setBackgroundDrawable(new BitmapDrawable());

		// Picking a category highlights the category tab. Row 0 reloads the paged whole list,
		// while any other row needs the full merchant list so it can be filtered by merchantClass.
		category_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int idx, long id) {
				TakeawaySellerActivity.this.current_category_idx = idx;
				TakeawaySellerActivity.this.selectIdx = 3;
				if (idx == 0) {
					TakeawaySellerActivity.this.pageNum = 1;
					TakeawaySellerActivity.this.isAllLoad = false;
					TakeawaySellerActivity.this.merchants.clear();
					TakeawaySellerActivity.this.queryMerchantsList(0, "");
				} else {
					TakeawaySellerActivity.this.handleMerchantsCategory();
				}
				TakeawaySellerActivity.this.category_popup.dismiss();
			}
		});

		View view1 = LayoutInflater.from(this).inflate(R.layout.popup_seller_features, null);
		// Neither focusable nor dismissed by outside touches; it closes through the timer, a
		// scroll, or the next badge tap.
		this.msg_popup = new PopupWindow(view1, LayoutParams.WRAP_CONTENT, msgboxHeight);
		this.msg_popup.setOutsideTouchable(false);
		this.msg_popup.setFocusable(false);
		this.msg_popup.setBackgroundDrawable(new BitmapDrawable());

		this.detailText = (TextView) view1.findViewById(R.id.detail_text);
		// Its visibility is set in onResume from the stored cart.
		this.gotoCart = (RelativeLayout) findViewById(R.id.gotoCart);
		this.gotoCart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(TakeawaySellerActivity.this, TakeawayCartActivity.class);
				startActivity(i);
			}
		});

		ImageView view2 = (ImageView) findViewById(R.id.location);
	}

	private void generateCategory() {
		// The "WHOLE" entry is added first so it always sits at index 0, which other code treats
		// as "no category filter".
		category_code.add("WHOLE");
		category_name.add("全部分类");
		String item = InformationUtil.getCommonStorageData(this, "merchantClass");
		// The stored string "empty" skips parsing. A JSONException stops the loop, keeping the
		// entries added before it.
		if (!StringUtils.equals("empty", item)) {
			try {
				JSONArray items = new JSONArray(item);
				for (int j = 0; j < items.length(); j++) {
					JSONObject json = items.getJSONObject(j);
					String id = json.getJSONObject("id").getString("id");
					// Only classes whose nested id starts with 'A' become categories.
					if (id.charAt(0) == 'A') {
						category_name.add(json.getString("name"));
						category_code.add(id);
					}
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Rows of the category popup; the row at current_category_idx gets the selected background.
	 */
	class PopupCategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return TakeawaySellerActivity.this.category_name.size();
		}

		@Override
		public Object getItem(int position) {
			// Click handling works from positions, so no item object is returned.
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

				view = LayoutInflater.from(TakeawaySellerActivity.this.ctx).inflate(R.layout.popup_seller_category_item, null);
				viewHolder.category_title = (TextView) view.findViewById(R.id.category_title);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			viewHolder.category_title.setText(TakeawaySellerActivity.this.category_name.get(position));
			if (TakeawaySellerActivity.this.current_category_idx == position) {
				viewHolder.category_title.setBackgroundColor(TakeawaySellerActivity.this.getResources().getColor(
						R.color.shopping_popup_bg_selected));
			} else {
				viewHolder.category_title.setBackgroundColor(TakeawaySellerActivity.this.getResources().getColor(
						R.color.shopping_popup_bg));
			}

			// The holder is stored as the tag on every call, so a recycled view always carries
			// one.
			view.setTag(viewHolder);
			return view;
		}

		public class ViewHolder {
			public TextView category_title;
		}
	}

	/**
	 * One row per merchant in merchants_show, showing open status, feature badges, a 0–5 star
	 * rating and the logo; tapping a row opens the product screen.
	 */
	class ShoppingSellerAdapter extends BaseAdapter {

		private int[] rate_resources = new int[] { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };

		@Override
		public int getCount() {
			return TakeawaySellerActivity.this.merchants_show.size();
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
			// Recycled rows keep the previous merchant's state, so badges and the logo backdrop
			// are hidden below before this merchant's values are applied.
			UserInfoViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new UserInfoViewHolder();
				view = LayoutInflater.from(TakeawaySellerActivity.this.ctx).inflate(R.layout.shopping_store_item, null);
				viewHolder.title = (TextView) view.findViewById(R.id.seller_title);
				viewHolder.special = (TextView) view.findViewById(R.id.seller_special);
				viewHolder.distance = (TextView) view.findViewById(R.id.seller_distance);
				viewHolder.attentionScore = (TextView) view.findViewById(R.id.attention_score);
				viewHolder.openStatus = (ImageView) view.findViewById(R.id.openstatus);
				viewHolder.icon1 = (ImageView) view.findViewById(R.id.img1);
				viewHolder.icon2 = (ImageView) view.findViewById(R.id.img2);
				viewHolder.icon3 = (ImageView) view.findViewById(R.id.img3);
				viewHolder.icon4 = (ImageView) view.findViewById(R.id.img4);
				viewHolder.icon5 = (ImageView) view.findViewById(R.id.img5);

				viewHolder.img = (ImageView) view.findViewById(R.id.seller_img);
				viewHolder.touchField = view.findViewById(R.id.touch_field);
				viewHolder.disableField = (RelativeLayout) view.findViewById(R.id.disable_field);
				for (int i = 0; i < viewHolder.rates.length; i++) {
					viewHolder.rates[i] = (ImageView) view.findViewById(this.rate_resources[i]);
				}
				viewHolder.logoBack = view.findViewById(R.id.logoBack);

			} else {
				viewHolder = (UserInfoViewHolder) view.getTag();
			}
			viewHolder.logoBack.setVisibility(View.GONE);

			MerchantInfo m = TakeawaySellerActivity.this.merchants_show.get(position);
			viewHolder.icon1.setVisibility(View.GONE);
			viewHolder.icon2.setVisibility(View.GONE);
			viewHolder.icon3.setVisibility(View.GONE);
			viewHolder.icon4.setVisibility(View.GONE);
			viewHolder.icon5.setVisibility(View.GONE);

			// The score is parsed as an integer and capped for display; for example, "150" is
			// shown as "99+".
			if (Integer.parseInt(m.merchant.attentionScore) > 99) {
				viewHolder.attentionScore.setText("99+");
			} else {
				viewHolder.attentionScore.setText(m.merchant.attentionScore);
			}
			viewHolder.title.setText(m.merchant.merchantName);
			viewHolder.special.setText("月销量" + m.merchant.monthSales + "/吃货" + m.merchant.pageView);
			viewHolder.distance.setText(transferDistance(m.distance));
			// A merchant without delivery settings is shown as closed, its disabled overlay is
			// shown, and no badges are displayed.
			if (m.deliverySet == null) {
				viewHolder.openStatus.setImageResource(R.drawable.closed);
				viewHolder.disableField.setVisibility(View.VISIBLE);
			} else {
				// Open when the current minute lies within the start and end times inclusive. For
				// example, "09:30"–"21:00" gives 570–1260, so at 20:15 (1215) the store shows as
				// open.
				if (TakeawaySellerActivity.this.current_time >= getStoreOpenTime(m.deliverySet.openStartTime, 0)
						&& TakeawaySellerActivity.this.current_time <= getStoreOpenTime(m.deliverySet.openEndTime, 1)) {
					viewHolder.openStatus.setImageResource(R.drawable.open);
					viewHolder.disableField.setVisibility(View.GONE);
				} else {
					viewHolder.openStatus.setImageResource(R.drawable.closed);
					viewHolder.disableField.setVisibility(View.VISIBLE);
				}
				if (StringUtils.equals("Y", m.deliverySet.onlinePayInd)) {
					viewHolder.icon1.setVisibility(View.VISIBLE);
					viewHolder.icon1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							msgPopupShow(v, "可在线支付");
						}
					});
				}
				if (StringUtils.equals("Y", m.deliverySet.drawBillInd)) {
					viewHolder.icon2.setVisibility(View.VISIBLE);
					viewHolder.icon2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							msgPopupShow(v, "可开发票");
						}
					});
				}
				if (StringUtils.equals("Y", m.merchant.benefitInd)) {
					viewHolder.icon3.setVisibility(View.VISIBLE);
					viewHolder.icon3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							msgPopupShow(v, "有优惠活动");
						}
					});
				}
				if (!StringUtils.isEmpty(m.deliverySet.freeFreightAmt)) {
					viewHolder.icon4.setVisibility(View.VISIBLE);
					// The amount rides on the view's tag so the shared click handler can read it
					// when building the tip text.
					viewHolder.icon4.setTag(m.deliverySet.freeFreightAmt);
					viewHolder.icon4.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String fee = v.getTag().toString();
							msgPopupShow(v, "满" + fee + "元,免运费");
						}
					});
				}
				if (!StringUtils.equals("0", m.deliverySet.freightAmt)) {
					viewHolder.icon5.setVisibility(View.VISIBLE);
					viewHolder.icon5.setTag(m.deliverySet.freightAmt);
					viewHolder.icon5.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String fee = v.getTag().toString();
							msgPopupShow(v, "运费" + fee + "元");
							TakeawaySellerActivity.this.detailText.setText("运费" + fee + "元");
						}
					});
				}

			}
			// The star level is rounded half-up and clamped to 0–5. For example, "3.5" lights four
			// stars and "7" lights five.
			int rate = new BigDecimal(m.merchant.starLevel).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			if (rate > 5) {
				rate = 5;
			} else if (rate < 0) {
				rate = 0;
			}
			for (int i = 0; i < 5; i++) {
				if (i < rate) {
					viewHolder.rates[i].setImageResource(R.drawable.icon_store_star_y);
				} else {
					viewHolder.rates[i].setImageResource(R.drawable.icon_store_star_g);
				}

			}
			if (!StringUtils.isEmpty(m.merchant.merchantImage)) {
				String url = HttpUtil.SERVER + "/file/download/new?attachType=D&imageName="
						+ m.merchant.merchantImage;
				Glide.with(TakeawaySellerActivity.this).load(url).error(R.drawable.defaultpic01).into(viewHolder.img);
			}
			// The tag holds the row position, and the click handler looks the merchant up in
			// merchants_show by it.
			viewHolder.touchField.setTag(position);
			viewHolder.touchField.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int idx = (Integer) v.getTag();
					Intent i = new Intent(TakeawaySellerActivity.this, TakeawayProductActivity.class);
					Gson gson = new Gson();
					// The whole merchant is handed over as JSON in the "merchant" extra.
					i.putExtra("merchant", gson.toJson(TakeawaySellerActivity.this.merchants_show.get(idx)));
					startActivity(i);

				}
			});

			view.setTag(viewHolder);
			return view;
		}

		/**
		 * Metres become "km" with one decimal from 1000 upward, for example "1534.2" becomes
		 * "1.5km". Below that, the integer part is kept with "m", so "356.78" becomes "356m" and
		 * "80" becomes "80m".
		 */
		public String transferDistance(String distance) {
			String s;
			double d = Double.valueOf(distance);
			if (d >= 1000) {
				d = d / 1000;
				String s1 = String.valueOf(String.format("%.1f", d));
				s = new StringBuilder(s1).append("km").toString();
			} else {
				if (distance.contains(".")) {
					String s1 = String.valueOf(distance.split("\\.")[0]);
					s = new StringBuilder(s1).append("m").toString();
				} else {
					String s1 = String.valueOf(distance);
					s = new StringBuilder(s1).append("m").toString();
				}
			}
			return s;
		}

		/**
		 * Converts "HH:mm" to minutes since midnight, so "08:15" gives 495. Any failure (null, no
		 * colon, non-numeric) falls back to 540 for a start time (type 0) or 1440 for an end time,
		 * which makes the store read as open from 9:00 to midnight.
		 */
		public int getStoreOpenTime(String time, int type) {
			int i;
			try {
				String tmp[] = time.split(":");
				i = Integer.parseInt(tmp[0]) * 60 + Integer.parseInt(tmp[1]);
			} catch (Exception e) {
				if (type == 0) {
					i = 9 * 60;
				} else {
					i = 24 * 60;
				}
			}
			return i;
		}

		public class UserInfoViewHolder {
			public TextView title;
			public TextView special;
			public TextView attentionScore;
			public TextView distance;
			public ImageView openStatus;
			public ImageView icon1;
			public ImageView icon2;
			public ImageView icon3;
			public ImageView icon4;
			public ImageView icon5;
			public ImageView img;
			public View touchField;
			public RelativeLayout disableField;
			/**
			 * Five star views, filled in order from rate_resources.
			 */
			public ImageView[] rates = new ImageView[5];
			public View logoBack;
		}
	}

	private void hiddenIMEKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	private int dip2px(float dp) {
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel; for example, 20dp at density 1.5 is 30.5, which becomes 30.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * The TimerTask runs on the timer's own thread, so it sends a message and the handler
	 * dismisses the popup on the main thread after 3 seconds.
	 */
	private void msgPopupAutoDismiss() {
		if (this.timer != null) {
			this.timer.cancel();
		}
		this.timer = new Timer();
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				TakeawaySellerActivity.this.handler.sendEmptyMessage(TakeawaySellerActivity.this.MSGPOPUP_DISMISS);
			}
		}, 3000);
	}

	private void msgPopupShow(View v, String text) {
		// The popup is dismissed before it is shown again, so showing it at a new badge re-anchors
		// it there, and the timer restarts for the new tip.
		if (this.msg_popup.isShowing()) {
			this.msg_popup.dismiss();
		}
		this.detailText.setText(text);
		this.msg_popup.showAsDropDown(v, this.widthOffset, this.heightOffset);
		msgPopupAutoDismiss();
	}

	/**
	 * Created on the main thread, so every case below runs there; the worker threads use it for
	 * all UI changes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Empty result: the list is redrawn from merchants_show without refiltering.
			case 10077:
				Toast.makeText(TakeawaySellerActivity.this, "未找到商铺", Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				adapter.notifyDataSetChanged();
				break;
			// Server rejection: obj holds the server's errorMsg text.
			case 10002:
				Toast.makeText(TakeawaySellerActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			case 10001:
				Toast.makeText(TakeawaySellerActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			// Sent by the auto-dismiss timer.
			case MSGPOPUP_DISMISS:
				if (msg_popup.isShowing()) {
					msg_popup.dismiss();
				}
				break;
			// Sent on pull-up when no more pages will be requested; it also ends the pull
			// animation.
			case 3000:
				Toast.makeText(TakeawaySellerActivity.this, "所有数据已加载", Toast.LENGTH_SHORT).show();
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				break;
			// 10100 and 10101 show and hide the progress dialog pd when it exists.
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
			// obj carries a BDLocation. Confirming the dialog switches queries to that position,
			// replaces the header text with its address, clears the page cache (filled for the old
			// centre) and reloads page 1.
			case GOT_LOCATION:
				location = (BDLocation) msg.obj;
				AlertDialog.Builder builder = new AlertDialog.Builder(TakeawaySellerActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("提醒");
				builder.setMessage("定位到您位于" + location.getAddrStr() + ",是否查看附近的商家?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TakeawaySellerActivity.this.selectIdx = 3;
						TakeawaySellerActivity.this.current_category_idx = 0;
						TakeawaySellerActivity.this.editFilter.setText("");
						TakeawaySellerActivity.this.useLocation = true;
						cell.setText(TakeawaySellerActivity.this.location.getAddrStr());
						pageNum = 1;
						isAllLoad = false;
						merchants.clear();
						SdyApplication.takeawaySellerCache.clearShoppinSellerCache();
						queryMerchantsList(0, "");
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				break;
			// New data is in merchants, or in obj as a page from queryMerchantsList with the page
			// and tab it asked for in arg1 and arg2: a page asked for before the list was reset is
			// dropped, any other is appended. Then rebuild the filtered list, stamp the time and
			// refresh the tabs.
			case 10076:
				if (msg.obj != null && (msg.arg1 != pageNum || msg.arg2 != selectIdx)) {
					break;
				}
				if (pullToRefreshListView.isRefreshing()) {
					pullToRefreshListView.onRefreshComplete();
				}
				if (msg.obj != null) {
					merchants.addAll((ArrayList<MerchantInfo>) msg.obj);
				}
				setList();
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * The order matters: filter first, stamp the current minute so the open/closed badges use it,
	 * then redraw and highlight the tab.
	 */
	private void setList() {
		generateShownList();
		Date d = new Date();
		current_time = d.getHours() * 60 + d.getMinutes();
		adapter.notifyDataSetChanged();
		selectTab();
	}

	private void generateShownList() {
		merchants_show.clear();
		String current_category = category_code.get(current_category_idx);
		if (StringUtils.equals("WHOLE", current_category)) {
			// A shallow copy, so later changes to merchants do not reach the displayed list until
			// the next setList.
			merchants_show = (ArrayList<MerchantInfo>) merchants.clone();
		} else {
			for (int i = 0; i < merchants.size(); i++) {
				MerchantInfo m = merchants.get(i);
				// A merchant is kept when its merchantClass equals the chosen category code.
				if (StringUtils.equals(m.merchant.merchantClass, current_category)) {
					merchants_show.add(m);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Gson gson = new Gson();
		String tmp = InformationUtil.getCommonStorageData(this, "takeaway_cart");
		Type listType = new TypeToken<HashMap<String, Cart>>() {
		}.getType();

		// The cart button is shown only when the stored cart map has at least one entry.
		if (!StringUtils.isEmpty(tmp)) {
			HashMap<String, Cart> cart = (HashMap<String, Cart>) gson.fromJson(tmp, listType);
			if (cart.size() > 0) {
				this.gotoCart.setVisibility(View.VISIBLE);
			} else {
				this.gotoCart.setVisibility(View.GONE);
			}
		} else {
			this.gotoCart.setVisibility(View.GONE);
		}
		// Runs only when nothing is displayed, such as on first start or after an empty result;
		// returning from another screen keeps the current list.
		if (merchants_show == null || merchants_show.size() == 0) {
			TakeawaySellerActivity.this.selectIdx = 3;
			TakeawaySellerActivity.this.current_category_idx = 0;
			TakeawaySellerActivity.this.editFilter.setText("");
			TakeawaySellerActivity.this.pageNum = 1;
			TakeawaySellerActivity.this.merchants.clear();
			TakeawaySellerActivity.this.isAllLoad = false;
			// Page 1 of the unsorted list is written by queryMerchantsList under filter 0, so that
			// is the key checked here.
			String mStr = SdyApplication.takeawaySellerCache.getCache("merchant_0_1");
			if (StringUtils.isEmpty(mStr)) {
				TakeawaySellerActivity.this.queryMerchantsList(0, "");
			} else {
				Gson gson1 = new Gson();
				listType = new TypeToken<ArrayList<MerchantInfo>>() {
				}.getType();
				ArrayList<MerchantInfo> mtmp = (ArrayList<MerchantInfo>) gson1.fromJson(mStr, listType);
				if (mtmp.size() < TakeawaySellerActivity.this.pageSize) {
					TakeawaySellerActivity.this.isAllLoad = true;
				}
				TakeawaySellerActivity.this.merchants.addAll(mtmp);
				TakeawaySellerActivity.this.handler.sendEmptyMessage(10076);
			}
		}
	}

	@Override
	protected void onStop() {
		mLocationClient.stop();
		((SdyApplication) getApplication()).handler = handler;
		super.onStop();
	}

	/**
	 * Runs on a new thread and reports to handler, which appends the results to merchants. Callers
	 * reset pageNum, isAllLoad and merchants first when starting over.
	 */
	private void queryMerchantsList(final int filter, final String mName) {
		// Captured on the main thread at call time; the result message carries them, so handler
		// can drop a page that belongs to a list since reset.
		final int reqPage = TakeawaySellerActivity.this.pageNum;
		final int reqIdx = TakeawaySellerActivity.this.selectIdx;
		// A failed pull-up gives its page back, so the next pull-up asks for the same page.
		final Runnable pageBack = new Runnable() {
			public void run() {
				// Page 1 requests come only from resets that already set pageNum to 1, so only
				// later pages are stepped back. The step happens only if no reset or further pull
				// has changed pageNum or selectIdx meanwhile. Example: a failed page 3 request
				// sets pageNum back to 2, so the next pull-up asks for page 3 again.
				if (reqPage > 1 && reqPage == TakeawaySellerActivity.this.pageNum && reqIdx == TakeawaySellerActivity.this.selectIdx) {
					TakeawaySellerActivity.this.pageNum--;
				}
			}
		};
		new Thread() {

			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("merchantType", "A");
					json.put("merStatus", "C");
					// A name search replaces paging, so all matches come back in one response.
					if (!StringUtils.isEmpty(mName)) {
						json.put("merchantName", mName);
					} else {
						json.put("pageNo", reqPage);
						json.put("pageSize", TakeawaySellerActivity.this.pageSize);
					}
					if (!TakeawaySellerActivity.this.useLocation) {
						if (!StringUtils.isEmpty(TakeawaySellerActivity.this.community.addressdata.latitude)
								&& !StringUtils.isEmpty(TakeawaySellerActivity.this.community.addressdata.longitude)) {
							json.put("latitude", TakeawaySellerActivity.this.community.addressdata.latitude);
							json.put("longitude", TakeawaySellerActivity.this.community.addressdata.longitude);
							json.put("distance", "50000");
						}
					} else {
						if (TakeawaySellerActivity.this.location != null) {
							json.put("latitude", String.valueOf(TakeawaySellerActivity.this.location.getLatitude()));
							json.put("longitude", String.valueOf(TakeawaySellerActivity.this.location.getLongitude()));
							json.put("distance", "50000");
						}
					}
					// Filter 1 sorts by attentionScore and 2 by starLevel, both descending; any
					// other value adds no sort key.
					if (filter == 1) {
						json.put("attentionScore", "DESC");
					} else if (filter == 2) {
						json.put("starLevel", "DESC");
					}
					String response = HttpUtil.prePostWithSign(TakeawaySellerActivity.this, "/api/platform.proc?", "queryMerchantList",
							json.toString(), TakeawaySellerActivity.this.handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						// pageBack is queued before the error message, so the page is stepped back
						// before the error toast appears.
						TakeawaySellerActivity.this.handler.post(pageBack);
						TakeawaySellerActivity.this.handler.sendEmptyMessage(10001);
					} else {
						json = new JSONObject(response);
						String errCode = json.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = TakeawaySellerActivity.this.handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json.getString("errorMsg");
							TakeawaySellerActivity.this.handler.post(pageBack);
							TakeawaySellerActivity.this.handler.sendMessage(msg);
						} else {
							JSONArray list = json.getJSONArray("merchantBeanList");
							if (list == null || list.length() == 0) {
								// An empty list ends paging without stepping the page back.
								TakeawaySellerActivity.this.isAllLoad = true;
								TakeawaySellerActivity.this.handler.sendEmptyMessage(10077);
							} else {
								// Only paged (non-search) results are cached, keyed by filter and
								// page, which is the same key the tabs, pull-up and onResume read.
								if (StringUtils.isEmpty(mName)) {
									SdyApplication.takeawaySellerCache.setCache("merchant_" + filter + "_" + reqPage,
											list.toString());
								} else {
									TakeawaySellerActivity.this.isAllLoad = true;
								}

								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<MerchantInfo>>() {
								}.getType();
								ArrayList<MerchantInfo> mtmp = (ArrayList<MerchantInfo>) gson.fromJson(list.toString(), listType);
								if (mtmp.size() < TakeawaySellerActivity.this.pageSize) {
									TakeawaySellerActivity.this.isAllLoad = true;
								}
								Log.e("time 5", "" + new Date().getTime());
								TakeawaySellerActivity.this.handler.sendMessage(TakeawaySellerActivity.this.handler.obtainMessage(10076, reqPage, reqIdx, mtmp));

							}
						}
					}
				} catch (JSONException e) {
					TakeawaySellerActivity.this.handler.post(pageBack);
					TakeawaySellerActivity.this.handler.sendEmptyMessage(10001);
					return;
				}
			};

		}.start();
	}

	/**
	 * Writes each name/value pair into the "sdy_takeaway_merchants" preferences file with a
	 * synchronous commit.
	 */
	public void setCommonStorageData(Context ctx, Data[] datas) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("sdy_takeaway_merchants", ctx.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		for (Data data : datas) {
			editor.putString(data.name, data.value);
		}
		editor.commit();
	}

	public String getCommonStorageData(Context ctx, String name) {
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("sdy_takeaway_merchants", ctx.MODE_PRIVATE);
		// A missing key yields "".
		String data = sharedPreferences.getString(name, "");
		return data;
	}

	public void cleanStorageData() {
		// Uses the ctx field, so it can only be called after onCreate has set it.
		SharedPreferences sharedPreferences = ctx.getSharedPreferences("sdy_takeaway_merchants", ctx.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * With a non-empty stored list string, replaces merchants with that list and refilters through
	 * setList; otherwise fetches the full list from the server.
	 */
	private void handleMerchantsCategory() {
		String mStr = this.getCommonStorageData(TakeawaySellerActivity.this.ctx, "all_takeaway_merchants");
		mStr = null;
		if (StringUtils.isEmpty(mStr)) {
			queryAllMerchantsList();
		} else {
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<MerchantInfo>>() {
			}.getType();
			ArrayList<MerchantInfo> mtmp = (ArrayList<MerchantInfo>) gson.fromJson(mStr, listType);
			merchants.clear();
			merchants.addAll(mtmp);
			setList();
		}
	}

	/**
	 * Same request as queryMerchantsList but with no paging fields and no sort keys, so every
	 * merchant in range comes back at once for local category filtering. Failures send no pageBack
	 * because no page was advanced.
	 */
	private void queryAllMerchantsList() {
		new Thread() {

			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("merchantType", "A");
					json.put("merStatus", "C");
					if (!TakeawaySellerActivity.this.useLocation) {
						if (!StringUtils.isEmpty(TakeawaySellerActivity.this.community.addressdata.latitude)
								&& !StringUtils.isEmpty(TakeawaySellerActivity.this.community.addressdata.longitude)) {
							json.put("latitude", TakeawaySellerActivity.this.community.addressdata.latitude);
							json.put("longitude", TakeawaySellerActivity.this.community.addressdata.longitude);
							json.put("distance", "50000");
						}
					} else {
						if (TakeawaySellerActivity.this.location != null) {
							json.put("latitude", String.valueOf(TakeawaySellerActivity.this.location.getLatitude()));
							json.put("longitude", String.valueOf(TakeawaySellerActivity.this.location.getLongitude()));
							json.put("distance", "50000");
						}
					}
					String response = HttpUtil.prePostWithSign(TakeawaySellerActivity.this, "/api/platform.proc?", "queryMerchantList",
							json.toString(), TakeawaySellerActivity.this.handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						TakeawaySellerActivity.this.handler.sendEmptyMessage(10001);
					} else {
						json = new JSONObject(response);
						String errCode = json.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = TakeawaySellerActivity.this.handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json.getString("errorMsg");
							TakeawaySellerActivity.this.handler.sendMessage(msg);
						} else {
							JSONArray list = json.getJSONArray("merchantBeanList");
							if (list == null || list.length() == 0) {
								TakeawaySellerActivity.this.handler.sendEmptyMessage(10077);
							} else {
								// The full list is also saved in preferences under
								// "all_takeaway_merchants".
								Data[] datas = new Data[] { new Data("all_takeaway_merchants", list.toString()) };
								TakeawaySellerActivity.this.setCommonStorageData(TakeawaySellerActivity.this, datas);

								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<MerchantInfo>>() {
								}.getType();
								final ArrayList<MerchantInfo> mtmp = (ArrayList<MerchantInfo>) gson.fromJson(list.toString(), listType);
								// The replacement is posted before the 10076 message on the same
								// handler, so merchants is swapped on the main thread before that
								// message refilters it.
								TakeawaySellerActivity.this.handler.post(new Runnable() {
									@Override
									public void run() {
										merchants.clear();
										merchants.addAll(mtmp);
									}
								});
								TakeawaySellerActivity.this.handler.sendEmptyMessage(10076);
							}
						}
					}
				} catch (JSONException e) {
					TakeawaySellerActivity.this.handler.sendEmptyMessage(10001);
					return;
				}
			};

		}.start();
	}

	/**
	 * Maps selectIdx to the tab whose tag matches it: 0, 1 and 2 light tabs 1–3, and anything
	 * else, including 3, lights the category tab. For example, selectIdx 1 highlights tab 2, hides
	 * item 4 and shows item 5.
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

}
