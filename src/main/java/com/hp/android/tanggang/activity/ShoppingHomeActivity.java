/*
 * Builds a shopping home screen with three auto-rotating image carousels and three grids of goods,
 * all fed by a signed "querySpecialGoods" request that runs on a background thread. The worker
 * sorts the returned list by the first letter of each item's specialType, saves the raw JSON for
 * offline use, and hands the new lists to the UI thread through the shared handler, which then
 * redraws the single-row list. onResume rebuilds the cart badge from stored cart JSON, fetches
 * goods only while none are loaded, and starts a three-second carousel tick that onPause stops.
 * Tapping an item either fetches the list again, when cached data is on screen, or requests that
 * item's details and opens the detail screen.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Cart;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.GoodsInfo;
import com.hp.android.tanggang.common.SpecialGoods;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingHomeActivity extends BaseActivity{

	private ListView listView;
	private PullToRefreshListView pullToRefreshListView;
	private ShoppingHomeAdapter adapter;
	private FrameLayout cart_indicator;
	private TextView cart_num_text;
	private RelativeLayout sellerField;
	private RelativeLayout cartField;
	private RelativeLayout billField;
	private ImageView home_img;
	private TextView home_text;
	private ViewPager selfPager;
	private ViewPager hotPager;
	private ViewPager specialPager;
	/**
	 * Full list from the last fetch or cached fallback; onResume fetches only while it is empty.
	 */
	private ArrayList<SpecialGoods> goods = new ArrayList<SpecialGoods>();
	/**
	 * Category lists filled from goods; click listeners index into them using the ids that getView
	 * gives each view.
	 */
	private ArrayList<SpecialGoods> selfGoods = new ArrayList<SpecialGoods>();
	private ArrayList<SpecialGoods> hotGoods = new ArrayList<SpecialGoods>();
	private ArrayList<SpecialGoods> specialGoods = new ArrayList<SpecialGoods>();
	/**
	 * Cart entries parsed from stored JSON in onResume; used here only to total item counts.
	 */
	private HashMap<String, Cart> cart=new HashMap<String, Cart>();
	/**
	 * Sum of goodsCnt over every cart entry; zero makes the cart tab show a toast instead of
	 * opening the cart.
	 */
	private int cart_num=0;
	/**
	 * Written on the worker thread just before message 10084 is sent; the handler case reads it to
	 * pass the details on.
	 */
	private String commonGoods;
	public static final String scope="C000002";
	/**
	 * userId read by getUserInfo; keeps its previous value, initially null, when the stored user
	 * info can't be parsed.
	 */
	private String id;
	/**
	 * Set when the cached list is shown after a failed fetch; while set, item taps fetch again
	 * instead of opening details, and the next successful load clears it.
	 */
	private boolean isOffline=false;

	/**
	 * Carousel tick; its handler case reposts it every 3000 ms, so it runs as a chain until
	 * removed.
	 */
	private final static int MESSAGE_VIEW_PAGE_SCROLL = 81001;

	/**
	 * Sent for every failed special-goods fetch, including empty responses, server errors and JSON
	 * parse errors.
	 */
	private final static int MESSAGE_FETCH_SPECIAL_GOODS_FAILED = 81002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_home);
		// Must follow setContentView, since initUI looks up views from that layout.
		initUI();
	}

	private void initUI() {
		cart_indicator=(FrameLayout) findViewById(R.id.num_field);
		cart_num_text=(TextView) findViewById(R.id.num_text);
		home_img=(ImageView) findViewById(R.id.home_img);
		home_text=(TextView) findViewById(R.id.home_text);
		sellerField=(RelativeLayout) findViewById(R.id.seller_field);
		cartField=(RelativeLayout) findViewById(R.id.cart_field);
		billField=(RelativeLayout) findViewById(R.id.bill_field);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Runs after the bottom-bar views are looked up above, because it uses them.
		setBottomBar();
		pullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.listView1);
		// Pull from the top only; each pull fetches again, and every result case in the handler
		// ends the refresh spinner.
		pullToRefreshListView.setMode(Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				querySpecialGoods();
			}
		});
		listView=pullToRefreshListView.getRefreshableView();
		// The adapter has exactly one row whose getView builds all three sections and assigns the
		// three pager fields.
		adapter=new ShoppingHomeAdapter();
		listView.setAdapter(adapter);
		
	}
	
	
	
	/**
	 * notifyDataSetChanged makes the list call getView again, which rebuilds every section from
	 * the current lists.
	 */
	private void setGoodsImg() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Fetches one item's details on a worker thread: an empty or "error" response or a JSON error
	 * sends 10001, a non-success errorCode sends 10002 with errorMsg, and success stores the whole
	 * response in commonGoods and sends 10084.
	 */
	private void queryGoodsInfo(final String goodsCode) {
		new Thread(){
			@Override
			public void run() {
				JSONObject json=new JSONObject();
				// Refreshes id on this worker thread so the request carries the current user.
				getUserInfo();
				try {
					json.put("goodsCode", goodsCode);
					json.put("userId", id);
					String response=HttpUtil.prePostWithSign(ShoppingHomeActivity.this, "/api/platform.proc?", "queryGoodsInfo", json.toString(), handler, true);
					if(StringUtils.isEmpty(response)||StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					}else {
						JSONObject resultJson=new JSONObject(response);
						String errCode=resultJson.getString("errorCode");
						if(!StringUtils.equals("00000000",errCode)) {
							Message msg=handler.obtainMessage();
							msg.what=10002;
							msg.obj=resultJson.getString("errorMsg");
							handler.sendMessage(msg);
						}else {
							commonGoods=resultJson.toString();
							handler.sendEmptyMessage(10084);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
		
		
	}
	
	
	/**
	 * Marks the home tab as selected and wires the seller, cart and bill tabs to their screens.
	 */
	private void setBottomBar() {
		home_img.setImageResource(R.drawable.icon_shopping1_w);
		home_text.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		findViewById(R.id.home_field).setBackgroundResource(R.color.bottom_shopping_selected);
		sellerField.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ShoppingHomeActivity.this,ShoppingSellerActivity.class);
				startActivity(i);
			}
		});
		cartField.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cart_num comes from the last onResume, so a cart changed on another screen is
				// counted again on return.
				if(cart_num==0) {
					Toast.makeText(ShoppingHomeActivity.this, "购物车内没有商品,请先添加商品至购物车", Toast.LENGTH_SHORT).show();
				}else {
					Intent i=new Intent(ShoppingHomeActivity.this,ShoppingCartActivity.class);
					startActivity(i);
				}
			}
		});
		billField.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent(ShoppingHomeActivity.this,ShoppingBillActivity.class);
				startActivity(i);
			}
		});
		
	}
	
	/**
	 * Reloads the cart from storage on every resume so changes made on other screens show in the
	 * badge.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Gson gson=new Gson();
		String tmp=InformationUtil.getCommonStorageData(this, "shopping_cart");
		Type listType=new TypeToken<HashMap<String, Cart>>(){}.getType();
		// A stored value replaces the map; with nothing stored the current map is emptied, so the
		// badge drops to zero.
		if(!StringUtils.isEmpty(tmp)) {
			cart=gson.fromJson(tmp, listType);
		}else {
			cart.clear();
		}
		cart_num=0;
		// Local id hides the field and serves as the key variable for both loops.
		String id=null;
		Iterator<String> it=cart.keySet().iterator();
		while(it.hasNext()) {
			id=it.next();
			Cart c=cart.get(id);
			HashMap<String, GoodsInfo> map=c.g;
			Iterator<String> mapIt=map.keySet().iterator();
			while(mapIt.hasNext()) {
				id=mapIt.next();
				GoodsInfo g=map.get(id);
				// Counts units, not entries: two carts holding goods with counts 3, 2 and 1 give a
				// badge of 6.
				cart_num+=g.goods.goodsCnt;
			}
		}
		if(cart_num>0) {
			// Values above 99 are capped in the text, so 120 shows "99+".
			if(cart_num<=99) {
				cart_num_text.setText(String.valueOf(cart_num));
			}else {
				cart_num_text.setText("99+");
			}
			cart_indicator.setVisibility(View.VISIBLE);
			findViewById(R.id.vSpace).setVisibility(View.VISIBLE);
		}else {
			cart_indicator.setVisibility(View.GONE);
			findViewById(R.id.vSpace).setVisibility(View.GONE);
		}
		// Returning from another screen keeps loaded lists; once a cached fallback has filled
		// goods, only a pull or an item tap fetches again.
		if (goods.size() == 0) {
			querySpecialGoods();
		}
		// Starts the tick chain; onPause removes it, and the tick case clears pending ticks before
		// reposting so one chain runs.
		handler.sendEmptyMessageDelayed(MESSAGE_VIEW_PAGE_SCROLL, 3000);
	}
	
	/**
	 * Fetches the special-goods list on a worker thread and reports success with message 10078 or
	 * failure with MESSAGE_FETCH_SPECIAL_GOODS_FAILED.
	 */
	private void querySpecialGoods() {
		new Thread(){
			@Override
			public void run() {
				try {
					// The lists are built in locals and put in place on the UI thread, which reads
					// them.
					getUserInfo();
					JSONObject json=new JSONObject();
					json.put("userId", id);
					String response=HttpUtil.prePostWithSign(ShoppingHomeActivity.this,"/api/platform.proc?","querySpecialGoods",json.toString(),handler,true);
					if(StringUtils.isEmpty(response)||StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(MESSAGE_FETCH_SPECIAL_GOODS_FAILED);
					}else {
						JSONObject resultJson=new JSONObject(response);
						String errCode=resultJson.getString("errorCode");
						if(!StringUtils.equals(errCode,"00000000")) {
							Message msg=handler.obtainMessage();
							msg.what=MESSAGE_FETCH_SPECIAL_GOODS_FAILED;
							// The failure case shows its own fixed toast and doesn't read this
							// error text.
							msg.obj=resultJson.get("errorMsg");
							handler.sendMessage(msg);
						}else {
							// A missing "specialGoodsList" throws JSONException, which goes to the
							// failure message below.
							JSONArray list=resultJson.getJSONArray("specialGoodsList");
							Gson gson=new Gson();
							Type listType=new TypeToken<ArrayList<SpecialGoods>>(){}.getType();
							String specialGoodsListStr = list.toString();
							Data[] data = {new Data("specialGoodsList", specialGoodsListStr)};
							// Caches the raw array under "specialGoodsList" before parsing; the
							// failure case reads it back.
							InformationUtil.setCommonStorageData(ShoppingHomeActivity.this, data);
							final ArrayList<SpecialGoods> newGoods=gson.fromJson(specialGoodsListStr, listType);
							final ArrayList<SpecialGoods> newSelfGoods=new ArrayList<SpecialGoods>();
							final ArrayList<SpecialGoods> newHotGoods=new ArrayList<SpecialGoods>();
							final ArrayList<SpecialGoods> newSpecialGoods=new ArrayList<SpecialGoods>();
							// Sorts by the first character only: 'A' goes to self, 'B' to special,
							// 'C' to hot, and any other letter stays only in goods. Types "A1",
							// "C", "B", "D" give one item per section and four in goods.
							char t;
							SpecialGoods g;
							for(int i=0;i<newGoods.size();i++) {
								g=newGoods.get(i);
								t=g.specialType.charAt(0);
								switch(t) {
								case 'A':
									newSelfGoods.add(g);
									break;
								case 'B':
									newSpecialGoods.add(g);
									break;
								case 'C':
									newHotGoods.add(g);
									break;
								}
							}
							// The swap and the 10078 message go to the same handler queue in that
							// order, so the lists are replaced before the redraw.
							handler.post(new Runnable() {
								@Override
								public void run() {
									goods=newGoods;
									selfGoods=newSelfGoods;
									hotGoods=newHotGoods;
									specialGoods=newSpecialGoods;
								}
							});
							handler.sendEmptyMessage(10078);
						}
					}
					
				} catch (JSONException e) {
					handler.sendEmptyMessage(MESSAGE_FETCH_SPECIAL_GOODS_FAILED);
				}
			}
		}.start();
	}
	
	/**
	 * Reads user.userId from the stored "userInfo" JSON; on JSONException the trace is printed and
	 * id keeps its old value.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the carousel chain while the screen is not in front.
		handler.removeMessages(MESSAGE_VIEW_PAGE_SCROLL);
	}

	/**
	 * Created as the activity is built on the main thread, so every case runs on the UI thread and
	 * may touch views and the lists.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(final Message msg) {
			switch(msg.what) {
			// network error
			case 10001:
				if(pullToRefreshListView.isRefreshing()){
					pullToRefreshListView.onRefreshComplete();
				}
				Toast.makeText(ShoppingHomeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			// request failed, msg.obj holds the error message
			case 10002:
				if(pullToRefreshListView.isRefreshing()){
					pullToRefreshListView.onRefreshComplete();
				}
				Toast.makeText(ShoppingHomeActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// special goods loaded
			case 10078:
				if(pullToRefreshListView.isRefreshing()){
					pullToRefreshListView.onRefreshComplete();
				}
				// The success toast appears only when this load replaces cached data shown after a
				// failure.
				if (isOffline) {
					Toast.makeText(ShoppingHomeActivity.this, "刷新便民采购商品成功", Toast.LENGTH_SHORT).show();
					isOffline = false;
				}
				setGoodsImg();
				break;
			// goods details loaded
			case 10084: {
				// Opens the detail screen with the raw JSON saved by queryGoodsInfo.
				Intent i=new Intent(ShoppingHomeActivity.this,ProductDetailActivity.class);
				i.putExtra("goods", commonGoods);
				i.putExtra("type", 1);
				i.putExtra("which", 0);
				i.putExtra("merchant", " ");
				startActivity(i);
				break;
			}
			// dismiss progress dialog
			case 10101:
				if(pd!=null){
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
				break;
			// show progress dialog
			case 10100:
				if(pd!=null){
					if (!pd.isShowing()) {
						pd.show();
					}
				}
				break;
			case MESSAGE_VIEW_PAGE_SCROLL:
				// Clears duplicates so repeated ticks can't stack into parallel chains.
				handler.removeMessages(MESSAGE_VIEW_PAGE_SCROLL);

				// Each pager steps forward and wraps: with 3 pages, index 2 goes to 0 and index 1
				// goes to 2.
				int nextItem = selfPager.getCurrentItem();
				if (nextItem == selfPager.getAdapter().getCount() -1) {
					selfPager.setCurrentItem(0);
				} else {
					selfPager.setCurrentItem(nextItem+1);
				}

				nextItem = hotPager.getCurrentItem();
				if (nextItem == hotPager.getAdapter().getCount() -1) {
					hotPager.setCurrentItem(0);
				} else {
					hotPager.setCurrentItem(nextItem+1);
				}

				nextItem = specialPager.getCurrentItem();
				if (nextItem == specialPager.getAdapter().getCount() -1) {
					specialPager.setCurrentItem(0);
				} else {
					specialPager.setCurrentItem(nextItem+1);
				}

				// Reschedules the next tick, keeping the chain going until onPause removes it.
				handler.sendEmptyMessageDelayed(MESSAGE_VIEW_PAGE_SCROLL, 3000);

				break;
				case MESSAGE_FETCH_SPECIAL_GOODS_FAILED:{
					if (pullToRefreshListView.isRefreshing()) {
						pullToRefreshListView.onRefreshComplete();
					}
					// Only a non-empty cache switches to offline mode. With no cache the sections
					// and their lists are left as they were.
					Toast.makeText(ShoppingHomeActivity.this, "网络异常,请先下拉刷新", Toast.LENGTH_SHORT).show();
					// fall back to the cached list
					Gson gson=new Gson();
					// Reads the array that the last successful fetch cached.
					String tmp=InformationUtil.getCommonStorageData(ShoppingHomeActivity.this, "specialGoodsList");
					if (!StringUtils.isEmpty(tmp)) {
						isOffline = true;
						Type listType=new TypeToken<ArrayList<SpecialGoods>>(){}.getType();
						goods = gson.fromJson(tmp, listType);
						// Refills the existing lists in place with the same first-letter sorting
						// the worker uses.
						selfGoods.clear();
						hotGoods.clear();
						specialGoods.clear();
						char t;
						SpecialGoods g;
						for(int i=0;i<goods.size();i++) {
							g=goods.get(i);
							t=g.specialType.charAt(0);
							switch(t) {
								case 'A':
									selfGoods.add(g);
									break;
								case 'B':
									specialGoods.add(g);
									break;
								case 'C':
									hotGoods.add(g);
									break;
							}
						}
						setGoodsImg();
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Single-row adapter holding all three sections; it ignores the recycled view, so every redraw
	 * builds new pagers and reassigns the pager fields.
	 */
	class ShoppingHomeAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View itemView=LayoutInflater.from(ShoppingHomeActivity.this).inflate(R.layout.activity_shopping_home_listitem, null);
			// Slots 0 to 4 are new ImageViews used as carousel pages, at most five; slots 5 to 8
			// are the layout's four grid images.
			ImageView[] selfImg=new ImageView[9];
			ImageView[] hotImg=new ImageView[9];
			ImageView[] specialImg=new ImageView[9];
			int[] selfImgResources={R.id.self_img5,R.id.self_img6,R.id.self_img7,R.id.self_img8};
			int[] hotImgResources={R.id.hot_img5,R.id.hot_img6,R.id.hot_img7,R.id.hot_img8};
			int[] specialImgResources={R.id.special_img5,R.id.special_img6,R.id.special_img7,R.id.special_img8};

			TextView[] tvSelfDesc = new TextView[4];
			TextView[] tvSelfPrice = new TextView[4];
			// Typed as View, since only the id, visibility and click listener are set on these
			// buttons.
			View[] tvSelfButton = new TextView[4];
			int[] selfDescIds = {R.id.tvSelfDesc5,R.id.tvSelfDesc6,R.id.tvSelfDesc7,R.id.tvSelfDesc8};
			int[] selfPriceIds = {R.id.tvSelfPrice5,R.id.tvSelfPrice6,R.id.tvSelfPrice7,R.id.tvSelfPrice8};
			int[] selfButtonIds = {R.id.tvSelfButton5,R.id.tvSelfButton6,R.id.tvSelfButton7,R.id.tvSelfButton8};

			TextView[] tvHotDesc = new TextView[4];
			TextView[] tvHotPrice = new TextView[4];
			View[] tvHotButton = new TextView[4];
			int[] hotDescIds = {R.id.tvHotDesc5,R.id.tvHotDesc6,R.id.tvHotDesc7,R.id.tvHotDesc8};
			int[] hotPriceIds = {R.id.tvHotPrice5,R.id.tvHotPrice6,R.id.tvHotPrice7,R.id.tvHotPrice8};
			int[] hotButtonIds = {R.id.tvHotButton5,R.id.tvHotButton6,R.id.tvHotButton7,R.id.tvHotButton8};

			TextView[] tvSpecialDesc = new TextView[4];
			TextView[] tvSpecialPrice = new TextView[4];
			View[] tvSpecialButton = new TextView[4];
			int[] specialDescIds = {R.id.tvSpecialDesc5,R.id.tvSpecialDesc6,R.id.tvSpecialDesc7,R.id.tvSpecialDesc8};
			int[] specialPriceIds = {R.id.tvSpecialPrice5,R.id.tvSpecialPrice6,R.id.tvSpecialPrice7,R.id.tvSpecialPrice8};
			int[] specialButtonIds = {R.id.tvSpecialButton5,R.id.tvSpecialButton6,R.id.tvSpecialButton7,R.id.tvSpecialButton8};

			int i;
			for(i=0;i<5;i++) {
				selfImg[i]=new ImageView(ShoppingHomeActivity.this);
				hotImg[i]=new ImageView(ShoppingHomeActivity.this);
				specialImg[i]=new ImageView(ShoppingHomeActivity.this);
			}
			for(i=0;i<4;i++) {
				selfImg[i+5]=(ImageView) itemView.findViewById(selfImgResources[i]);
				hotImg[i+5]=(ImageView) itemView.findViewById(hotImgResources[i]);
				specialImg[i+5]=(ImageView) itemView.findViewById(specialImgResources[i]);
				tvSelfDesc[i] = (TextView) itemView.findViewById(selfDescIds[i]);
				tvSelfPrice[i] = (TextView) itemView.findViewById(selfPriceIds[i]);
				tvSelfButton[i]=itemView.findViewById(selfButtonIds[i]);

				tvHotDesc[i] = (TextView) itemView.findViewById(hotDescIds[i]);
				tvHotPrice[i] = (TextView) itemView.findViewById(hotPriceIds[i]);
				tvHotButton[i]=itemView.findViewById(hotButtonIds[i]);

				tvSpecialDesc[i] = (TextView) itemView.findViewById(specialDescIds[i]);
				tvSpecialPrice[i] = (TextView) itemView.findViewById(specialPriceIds[i]);
				tvSpecialButton[i]=itemView.findViewById(specialButtonIds[i]);
			}
			selfPager = (ViewPager) itemView.findViewById(R.id.self_pager);
			hotPager = (ViewPager) itemView.findViewById(R.id.hot_pager);
			specialPager = (ViewPager) itemView.findViewById(R.id.special_pager);
			
			
			int k=0;
			List<View> selfViews = new ArrayList<View>();
			CirclePageIndicator self_indicator=(CirclePageIndicator) itemView.findViewById(R.id.self_indicator);
			// The carousel takes the first five items that have a specialImage; items without one
			// use no slot. With seven items where item 1 has no image, the pages come from items
			// 0, 2, 3, 4 and 5.
			for(i=0;i<selfGoods.size()&&k<5;i++) {
				SpecialGoods g=selfGoods.get(i);
				if(!StringUtils.isEmpty(g.specialImage)) {
					String url = HttpUtil.SERVER + "/file/download?attachType=E&idKey=" + g.specialCode + "&rd=" + g.specialImage;
					// The view id is the item's index in selfGoods, which selfListener reads back;
					// hot and special ids add 100 and 200.
					selfImg[k].setId(i);
					selfImg[k].setScaleType(ScaleType.FIT_XY);
					selfImg[k].setOnClickListener(selfListener);
					selfImg[k].setVisibility(View.VISIBLE);
					Glide.with(ShoppingHomeActivity.this).load(url).error(R.drawable.defaultpic01).into(selfImg[k]);
					selfViews.add(selfImg[k]);
					k++;
				}
			}

			// The grid shows the last four items: size 6 starts at 2 and fills slots 5 to 8 with
			// items 2 to 5; size 2 starts at 0 and fills only slots 5 and 6.
			int selfGoodsStart = selfGoods.size() - 4;
			if (selfGoodsStart < 0){
				selfGoodsStart = 0;
			}
			for(k =5 ;k< 9&&selfGoodsStart<selfGoods.size();k++,selfGoodsStart++){
				SpecialGoods g = selfGoods.get(selfGoodsStart);
				String url = HttpUtil.SERVER + "/file/download?attachType=E&idKey=" + g.specialCode + "&rd=" + g.specialImage;
				selfImg[k].setId(selfGoodsStart);
				selfImg[k].setScaleType(ScaleType.FIT_XY);
				selfImg[k].setOnClickListener(selfListener);
				selfImg[k].setVisibility(View.VISIBLE);
				Glide.with(ShoppingHomeActivity.this).load(url).error(R.drawable.defaultpic01).into(selfImg[k]);
				// Name and price are set only when non-empty, and the price gets a currency sign;
				// other text views keep the layout's defaults.
				if (!TextUtils.isEmpty(g.goodsName)) {
					tvSelfDesc[k-5].setText(g.goodsName);
					tvSelfDesc[k-5].setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(g.goodsPrice)) {
					tvSelfPrice[k-5].setText("￥"+g.goodsPrice);
					tvSelfPrice[k-5].setVisibility(View.VISIBLE);
				}
				// The button shares the image's id and listener, so either one opens the same
				// item.
				tvSelfButton[k-5].setId(selfGoodsStart);
				tvSelfButton[k-5].setVisibility(View.VISIBLE);
				tvSelfButton[k-5].setOnClickListener(selfListener);
			}

			// The pager shows the carousel views directly, and the indicator follows its page
			// count.
			MyPagerAdapter self_adapter  = new MyPagerAdapter(selfViews);
			selfPager.setAdapter(self_adapter);
			self_indicator.setViewPager(selfPager);

			k=0;
			List<View> hotViews = new ArrayList<View>();
			CirclePageIndicator hot_indicator=(CirclePageIndicator) itemView.findViewById(R.id.hot_indicator);
			for(i=0;i<hotGoods.size()&&k<5;i++) {
				SpecialGoods g=hotGoods.get(i);
				if(!StringUtils.isEmpty(g.specialImage)) {
					String url = HttpUtil.SERVER + "/file/download?attachType=E&idKey=" + g.specialCode + "&rd=" + g.specialImage;
					hotImg[k].setScaleType(ScaleType.FIT_XY);
					// The 100 offset is removed by hotListener: hot index 3 becomes id 103.
					hotImg[k].setId(100+i);
					hotImg[k].setOnClickListener(hotListener);
					hotImg[k].setVisibility(View.VISIBLE);
					Glide.with(ShoppingHomeActivity.this).load(url).error(R.drawable.defaultpic01).into(hotImg[k]);
					hotViews.add(hotImg[k]);
					k++;
				}
			}

			// Same last-four rule as the self grid.
			int hotGoodsStart = hotGoods.size() - 4;
			if (hotGoodsStart < 0){
				hotGoodsStart = 0;
			}
			for(k =5 ;k< 9&&hotGoodsStart<hotGoods.size();k++,hotGoodsStart++){
				SpecialGoods g = hotGoods.get(hotGoodsStart);
				String url = HttpUtil.SERVER + "/file/download?attachType=E&idKey=" + g.specialCode + "&rd=" + g.specialImage;
				hotImg[k].setScaleType(ScaleType.FIT_XY);
				hotImg[k].setId(100+hotGoodsStart);
				hotImg[k].setOnClickListener(hotListener);
				hotImg[k].setVisibility(View.VISIBLE);
				Glide.with(ShoppingHomeActivity.this).load(url).error(R.drawable.defaultpic01).into(hotImg[k]);
				if (!TextUtils.isEmpty(g.goodsName)) {
					tvHotDesc[k-5].setText(g.goodsName);
					tvHotDesc[k-5].setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(g.goodsPrice)) {
					tvHotPrice[k-5].setText("￥"+g.goodsPrice);
					tvHotPrice[k-5].setVisibility(View.VISIBLE);
				}
				tvHotButton[k-5].setId(100+hotGoodsStart);
				tvHotButton[k-5].setVisibility(View.VISIBLE);
				tvHotButton[k-5].setOnClickListener(hotListener);
			}
			MyPagerAdapter hot_adapter  = new MyPagerAdapter(hotViews);
			hotPager.setAdapter(hot_adapter);
			hot_indicator.setViewPager(hotPager);

			k=0;
			List<View> specialViews = new ArrayList<View>();
			CirclePageIndicator special_indicator=(CirclePageIndicator) itemView.findViewById(R.id.special_indicator);
			for(i=0;i<specialGoods.size()&&k<5;i++) {
				SpecialGoods g=specialGoods.get(i);
				if(!StringUtils.isEmpty(g.specialImage)) {
					String url = HttpUtil.SERVER + "/file/download?attachType=E&idKey=" + g.specialCode + "&rd=" + g.specialImage;
					// The 200 offset is removed by specialListener: special index 2 becomes id
					// 202.
					specialImg[k].setId(200+i);
					specialImg[k].setScaleType(ScaleType.FIT_XY);
					specialImg[k].setOnClickListener(specialListener);
					specialImg[k].setVisibility(View.VISIBLE);
					Glide.with(ShoppingHomeActivity.this).load(url).error(R.drawable.defaultpic01).into(specialImg[k]);
					specialViews.add(specialImg[k]);
					k++;
				}
			}

			// Same last-four rule as the self grid.
			int specialGoodsStart = specialGoods.size() - 4;
			if (specialGoodsStart < 0){
				specialGoodsStart = 0;
			}
			for(k =5 ;k< 9&&specialGoodsStart<specialGoods.size();k++,specialGoodsStart++){
				SpecialGoods g = specialGoods.get(specialGoodsStart);
				String url = HttpUtil.SERVER + "/file/download?attachType=E&idKey=" + g.specialCode + "&rd=" + g.specialImage;
				specialImg[k].setId(200+specialGoodsStart);
				specialImg[k].setScaleType(ScaleType.FIT_XY);
				specialImg[k].setOnClickListener(specialListener);
				specialImg[k].setVisibility(View.VISIBLE);
				Glide.with(ShoppingHomeActivity.this).load(url).error(R.drawable.defaultpic01).into(specialImg[k]);
				if (!TextUtils.isEmpty(g.goodsName)) {
					tvSpecialDesc[k-5].setText(g.goodsName);
					tvSpecialDesc[k-5].setVisibility(View.VISIBLE);
				}
				if (!TextUtils.isEmpty(g.goodsPrice)) {
					tvSpecialPrice[k-5].setText("￥"+g.goodsPrice);
					tvSpecialPrice[k-5].setVisibility(View.VISIBLE);
				}
				tvSpecialButton[k-5].setId(200+specialGoodsStart);
				tvSpecialButton[k-5].setVisibility(View.VISIBLE);
				tvSpecialButton[k-5].setOnClickListener(specialListener);
			}
			MyPagerAdapter sepcial_adapter  = new MyPagerAdapter(specialViews);
			specialPager.setAdapter(sepcial_adapter);
			special_indicator.setViewPager(specialPager);


			return itemView;
		}
		
	}
	
	/**
	 * When cached data is on screen it fetches again; otherwise the view id is an index into
	 * selfGoods and that item's goodsCode is looked up.
	 */
	OnClickListener selfListener=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if(isOffline) {
				querySpecialGoods();
			}else {
				int i=view.getId();
				queryGoodsInfo(selfGoods.get(i).goodsCode);
			}
		}
	};
	
	OnClickListener hotListener=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (isOffline) {
				querySpecialGoods();
			} else {
				// Removes the 100 offset: id 103 selects hotGoods index 3.
				int i = view.getId()-100;
				queryGoodsInfo(hotGoods.get(i).goodsCode);
			}
		}
	};
	
	OnClickListener specialListener=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (isOffline) {
				querySpecialGoods();
			} else {
				// Removes the 200 offset: id 202 selects specialGoods index 2.
				int i = view.getId() - 200;
				queryGoodsInfo(specialGoods.get(i).goodsCode);
			}
		}
	};

	/**
	 * Pager adapter whose pages are the supplied views: instantiateItem adds the view to the pager
	 * and returns it as the page key, isViewFromObject matches by identity, and destroyItem
	 * removes the view again.
	 */
	public class MyPagerAdapter extends PagerAdapter{
		public List<View> mListViews;
		
		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public int getCount() {
			// A null list gives zero pages instead of throwing.
			return mListViews==null?0:mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(mListViews.get(position));
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==((View)object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No page state is saved, and restoreState does nothing, so pages are rebuilt from the
			// list each time.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}
}
