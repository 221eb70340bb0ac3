/*
 * Shows laundry service categories in a grid and the services of the selected category in an
 * expandable list, and keeps a basket of chosen goods keyed by goods code. A background thread
 * fetches the category tree for the stored community. It builds the names, selection flags and
 * per-category child arrays, then posts a message so the main-thread handler hands them to both
 * adapters. Row buttons and the quantity dialog change the basket map and post messages that
 * refresh the badge and the list. The basket is written as JSON to common storage when the screen
 * is left and read back in onResume, which replaces the in-memory map.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.adapter.ClothesAdapter;
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Goods;
import com.hp.android.tanggang.dialog.InputDialog;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaundryHomeActivity extends BaseActivity {

	public static final String scope = "C000019";

	private GridView category;
	private ExpandableListView listView;

	public String[] categorys;
	public String[] categorys_tmp;
	public boolean[] state;

	private ClothesAdapter adapter;
	private ClothesDetailAdapter listAdapter;

	/**
	 * Basket keyed by goodsCode. onResume replaces the whole map, while click listeners and the
	 * handler change entries on the main thread.
	 */
	private HashMap<String, Goods> cart = new HashMap<String, Goods>();

	private FrameLayout cart_indicator;
	private TextView cart_num_text;
	private RelativeLayout cart_btn;
	private int cart_num = 0;

	private CommunityInfo community;

	/**
	 * Holds one JSONArray per real category, in the same order as categorys. A grid position is
	 * used directly as the index into it.
	 */
	private ArrayList<JSONArray> clothesArray = new ArrayList<JSONArray>();

	/**
	 * The dismiss listener reads dialog and currentKey after the click handler has returned, so
	 * they live in fields; each tap on a count field overwrites both.
	 */
	private InputDialog dialog; // 修改购物车加购数量
	private String currentKey;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_laundry_home);
		SdyApplication.getInstance().addTmpActivity(this);
		// The community JSON is stored under "tmpcomm". Its commCode is sent with the category
		// query, so it must parse before onResume starts that query.
		String tmp = InformationUtil.getCommonStorageData(this, "tmpcomm");
		community = new Gson().fromJson(tmp, CommunityInfo.class);
		initUI();
	}

	private void initUI() {
		category = (GridView) findViewById(R.id.gridView1);
		adapter = new ClothesAdapter(this);
		category.setAdapter(adapter);

		listView = (ExpandableListView) findViewById(R.id.expandableListView1);
		listAdapter = new ClothesDetailAdapter(this);
		listView.setAdapter(listAdapter);

		cart_indicator = (FrameLayout) findViewById(R.id.num_field);
		cart_num_text = (TextView) findViewById(R.id.num_text);

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);

		cart_btn = (RelativeLayout) findViewById(R.id.cart_btn);
		cart_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cart.size() == 0) {
					Toast.makeText(LaundryHomeActivity.this, "您还没有任何衣物加入到洗衣篮中", Toast.LENGTH_SHORT).show();
				} else {
					saveCart();
					Intent i = new Intent(LaundryHomeActivity.this,
							LaundryCartActivity.class);
					startActivity(i);
				}
			}
		});

		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveCart();
				finish();
			}
		});

		category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int idx,
					long id) {
				// Tapping the selected category or a padding slot does nothing. Padding slots are
				// never assigned and stay null, which isEmpty treats as empty, so clothesArray.get
				// below only sees real indices. With 6 categories and 8 slots, taps on positions 6
				// and 7 return here.
				if (state[idx] || StringUtils.isEmpty(categorys[idx])) {
					return;
				} else {
					// Only real categories are visited; the padding flags keep the false they got
					// in generateCategory.
					for (int i = 0; i < categorys_tmp.length; i++) {
						if (i == idx) {
							state[i] = true;
						} else {
							state[i] = false;
						}
					}
					adapter.setStateDataSource(state);
					adapter.notifyDataSetChanged();

					JSONArray array = clothesArray.get(idx);
					// An empty category still replaces the list data, so services from the
					// previously selected category disappear.
					if (array.length() == 0) {
						Toast.makeText(LaundryHomeActivity.this,
								"该分类下目前没有可用的洗衣服务", Toast.LENGTH_SHORT).show();
					}
					listAdapter.setListData(array);
					listAdapter.notifyDataSetChanged();
				}
			}

		});
	}

	/**
	 * Serializes the whole map under the key that onResume reads. It runs before opening the
	 * basket screen, on the back arrow and on the back key, so changes made here are kept.
	 */
	private void saveCart() {
		Gson gson = new Gson();
		String cartTmp = gson.toJson(cart);
		Data[] datas = { new Data("laundry_cart", cartTmp) };
		InformationUtil.setCommonStorageData(this, datas);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Gson gson = new Gson();
		String tmp = InformationUtil.getCommonStorageData(this, "laundry_cart");
		Type listType = new TypeToken<HashMap<String, Goods>>() {
		}.getType();
		// When nothing is stored, the map stays empty and the badge below is hidden.
		cart.clear();
		if (!StringUtils.isEmpty(tmp)) {
			cart = gson.fromJson(tmp, listType);
		}
		cart_num = cart.size();
		if (cart_num > 0) {
			cart_num_text.setText(String.valueOf(cart_num));
			cart_indicator.setVisibility(View.VISIBLE);
		} else {
			cart_indicator.setVisibility(View.INVISIBLE);
		}

		// Categories are fetched once per activity instance. Later resumes only redraw the list,
		// so counts reloaded from storage show up in the rows.
		if (categorys == null || categorys.length == 0) {
			queryClothesCategory();
		} else {
			listAdapter.notifyDataSetChanged();
		}
	}

	private void queryClothesCategory() {
		new Thread() {
			public void run() {
				JSONObject json = new JSONObject();
				try {
					// Cleared first so a repeated query cannot append after old arrays and shift
					// category indices.
					clothesArray.clear();
					json.put("commCode", community.community.commCode);

					String response = HttpUtil.prePostWithSign(
							LaundryHomeActivity.this,
							"/api/platform.proc?",
							"xyCategoryList", json.toString(), handler,
							true);

					// An empty body or the literal "error" is treated as a network failure.
					if (StringUtils.isEmpty(response)
							|| StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001); // 网络异常
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// Any errorCode other than the compared value shows the server's errorMsg
						// as a toast instead of parsing the list.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							JSONArray list = json1.getJSONArray("list");
							if (list == null || list.length() == 0) {
								handler.sendEmptyMessage(10089);
							} else {
								generateCategory(list);
								// Sent only after generateCategory has finished, so the handler
								// hands complete data to the adapters before they are refreshed.
								handler.sendEmptyMessage(10090);
							}
						}
					}

				} catch (JSONException e) {
					// JSON parse failures get the same network toast as a failed request.
					handler.sendEmptyMessage(10001); // 网络异常
				} catch (NumberFormatException e) {
					handler.sendEmptyMessage(10001); // 网络异常
				}
			}
		}.start();
	}

	/**
	 * Runs on the query thread and only builds the category data; message 10090 hands it to the
	 * adapters and refreshes the grid and list later, on the main thread. The name array is
	 * rounded up to a multiple of 4: 6 categories give 6/4 = 1 and 6%4 = 1, so (1+1)*4 = 8 slots.
	 */
	private void generateCategory(JSONArray list) throws JSONException {
		categorys_tmp = new String[list.length()];
		int i = categorys_tmp.length / 4;
		int j = categorys_tmp.length % 4 == 0 ? 0 : 1;
		categorys = new String[(i + j) * 4];
		state = new boolean[categorys.length];

		for (i = 0; i < list.length(); i++) {
			JSONObject json = list.getJSONObject(i);
			if (i >= categorys_tmp.length) {
				categorys[i] = "";
			} else {
				categorys_tmp[i] = json.getString("name");
				categorys[i] = categorys_tmp[i];
			}
			// The first category starts selected, which matches the list data 10090 sets.
			if (i == 0) {
				state[i] = true;
			} else {
				state[i] = false;
			}

			if (json.has("children")) {
				clothesArray.add(json.getJSONArray("children"));
			} else {
				clothesArray.add(new JSONArray());
			}
		}
	}

	private Handler handler = new Handler() {

		// The handler was created on the main thread, so every case runs there and may touch
		// views. Background code and click listeners talk to it only through the message codes
		// handled below.
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(LaundryHomeActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(LaundryHomeActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10100:
				// The 10100 and 10101 cases show and hide the inherited pd dialog, and do nothing
				// if it is null or already in the wanted state.
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			case 2000: { // 加入到洗衣篮中
				JSONObject goods = (JSONObject) msg.obj;
				try {
					String goodsCode = goods.getString("goodsCode");
					// Only absent codes are added, so a second tap on add does not reset a count
					// already changed with the plus or minus buttons.
					if (cart.size() == 0 || !cart.containsKey(goodsCode)) {
						cart.put(goodsCode,
								new Gson().fromJson(goods.toString(),
										Goods.class));
						Toast.makeText(
								LaundryHomeActivity.this,
								goods.getString("goodsName") + "加入到洗衣篮中",
								Toast.LENGTH_SHORT).show();

						// The badge is refreshed here instead of through 2001 because the toast
						// above is specific to adding.
						cart_num = cart.size();
						if (cart_num > 0) {
							cart_num_text.setText(String.valueOf(cart_num));
							cart_indicator.setVisibility(View.VISIBLE);
						}
					}
					listAdapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				break;
			case 2001: // 刷新购物车显示
				cart_num = cart.size();
				if (cart_num > 0) {
					cart_num_text.setText(String.valueOf(cart_num));
					cart_indicator.setVisibility(View.VISIBLE);
				} else {
					// Here an empty basket hides the badge with GONE, while onResume uses
					// INVISIBLE.
					cart_indicator.setVisibility(View.GONE);
				}
				listAdapter.notifyDataSetChanged();
				break;
			case 10090:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// Installs the data built by generateCategory. The list starts on
				// clothesArray.get(0), which matches the first flag being true.
				adapter.setTextDataSource(categorys);
				adapter.setStateDataSource(state);
				listAdapter.setListData(clothesArray.get(0));
				adapter.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
				break;
			case 10089:
				Toast.makeText(LaundryHomeActivity.this, "洗衣功能目前不可用,请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key saves the basket and finishes, and returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveCart();
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class ClothesDetailAdapter extends BaseExpandableListAdapter {

		private JSONArray listData;

		private Context mContext;

		public class ParentViewHolder {
			public TextView title;
			public ImageView arrow;
		}

		public class ChildrenViewHolder {
			public TextView sub_title;
			public TextView price;
			public ImageView add;
			public ImageView numadd;
			public ImageView minus;
			public View split;
			public EditText cnt;
			public RelativeLayout numField;
		}

		public ClothesDetailAdapter(Context context) {
			this.mContext = context;
		}

		public void setListData(JSONArray data) {
			this.listData = data;
		}

		/**
		 * Rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 + 0.5 = 5.0, which becomes 5.
		 */
		public int dip2px(Context context, float dpValue) {
			final float scale = context.getResources().getDisplayMetrics().density;
			return (int) (dpValue * scale + 0.5f);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			Object jsonObject;
			try {
				jsonObject = listData.getJSONObject(groupPosition)
						.getJSONArray("children").getJSONObject(childPosition);
			} catch (JSONException e) {
				// On missing data this returns an Integer 0 instead of a JSONObject, so callers
				// cannot cast the result without checking.
				jsonObject = 0;
			}
			return jsonObject;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int n = 0;
			try {
				// A group without a "children" array counts as having no children instead of
				// failing.
				n = listData.getJSONObject(groupPosition)
						.getJSONArray("children").length();
			} catch (JSONException e) {
			}
			return n;
		}

		@Override
		public Object getGroup(int groupPosition) {
			JSONObject jsonObject = null;
			try {
				jsonObject = listData.getJSONObject(groupPosition);
			} catch (JSONException e) {
			}
			return jsonObject;
		}

		@Override
		public int getGroupCount() {
			// listData is null until 10090 or a category tap sets it, and the list is empty until
			// then.
			return listData == null ? 0 : listData.length();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, and listData is swapped on every category change, so they
			// are not stable.
			return false;
		}

		@Override
		public View getGroupView(int position, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ParentViewHolder viewHolder = null;
			// View holders are created only for fresh views. The tag is set at the end for both
			// fresh and reused views, so getTag always finds the holder.
			if (convertView == null) {
				viewHolder = new ParentViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.clothes_expand_layout, null);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.title);
				viewHolder.arrow = (ImageView) convertView
						.findViewById(R.id.arrow);
			} else {
				viewHolder = (ParentViewHolder) convertView.getTag();
			}
			try {
				viewHolder.title.setText(listData.getJSONObject(position)
						.getString("name"));
			} catch (JSONException e) {
				viewHolder.title.setText("");
			}
			// The arrow is chosen on every bind because a recycled group view may come from a row
			// in the opposite state.
			if (isExpanded) {
				viewHolder.arrow.setImageResource(R.drawable.drop_down);
			} else {
				viewHolder.arrow.setImageResource(R.drawable.drop_up);
			}
			convertView.setTag(viewHolder);
			return convertView;
		}

		@Override
		public View getChildView(int idx1, int idx2, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ChildrenViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ChildrenViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.clothes_expand_children_layout, null);
				viewHolder.sub_title = (TextView) convertView
						.findViewById(R.id.sub_title);
				viewHolder.price = (TextView) convertView
						.findViewById(R.id.price);
				viewHolder.add = (ImageView) convertView.findViewById(R.id.add);
				viewHolder.split = convertView.findViewById(R.id.top_split);
				viewHolder.numadd = (ImageView) convertView
						.findViewById(R.id.increase);
				viewHolder.minus = (ImageView) convertView
						.findViewById(R.id.decrease);
				viewHolder.cnt = (EditText) convertView
						.findViewById(R.id.editNum);
				viewHolder.numField = (RelativeLayout) convertView
						.findViewById(R.id.num_field);
			} else {
				viewHolder = (ChildrenViewHolder) convertView.getTag();
			}

			if (idx2 == 0) {
				viewHolder.split.setVisibility(View.VISIBLE);
			} else {
				viewHolder.split.setVisibility(View.INVISIBLE);
			}
			// Both controls are hidden first because a recycled row may carry the previous goods'
			// state. The block below shows exactly one of them once the goods data parses.
			viewHolder.numField.setVisibility(View.INVISIBLE);
			viewHolder.add.setVisibility(View.INVISIBLE);
			try {
				JSONObject json = listData.getJSONObject(idx1);
				if (json.has("children")) {
					JSONObject mesGoods = json.getJSONArray("children")
							.getJSONObject(idx2).getJSONObject("mesGoods");
					try {
						viewHolder.sub_title.setText(mesGoods
								.getString("goodsName"));
					} catch (JSONException e) {
						viewHolder.sub_title.setText("");
					}
					viewHolder.price.setText("￥"
							+ mesGoods.getString("goodsCost"));

					// The add button's tag carries the mesGoods JSON itself. The 2000 case reads
					// goodsCode and goodsName from it and turns it into a Goods with Gson.
					viewHolder.add.setTag(mesGoods);
					viewHolder.add.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Object goods = v.getTag();
							Message msg = handler.obtainMessage();
							msg.obj = goods;
							msg.what = 2000;
							handler.sendMessage(msg);
						}
					});
					final String goodsCode = mesGoods.getString("goodsCode");
					viewHolder.numadd.setTag(goodsCode);
					viewHolder.numadd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Changes the count in the shared Goods entry in place, then 2001
							// redraws the badge and the row.
							cart.get(v.getTag()).goodsCnt++;
							handler.sendEmptyMessage(2001);
						}
					});

					viewHolder.minus.setTag(mesGoods.getString("goodsCode"));
					viewHolder.minus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String key = v.getTag().toString();
							// When the count reaches zero the entry is removed, and after the 2001
							// refresh the row shows the add button again.
							cart.get(key).goodsCnt--;
							if (cart.get(key).goodsCnt == 0) {
								cart.remove(key);
							}
							handler.sendEmptyMessage(2001);
						}
					});
					viewHolder.cnt.setTag(mesGoods.getString("goodsCode"));
					viewHolder.cnt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String key = v.getTag().toString();
							currentKey = key;
							// The dialog gets 1, 999 and the current count. On dismiss, any result
							// other than -1 replaces the count of the entry named by currentKey.
							dialog = new InputDialog(LaundryHomeActivity.this,
									1, 999, cart.get(key).goodsCnt);
							dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dlg) {
									int num = dialog.getInputNumber();
									if (num != -1) {
										cart.get(currentKey).goodsCnt = num;
										handler.sendEmptyMessage(2001);
									}
								}
							});
							dialog.show();
						}
					});

					// A code already in the basket shows the quantity field with its count;
					// otherwise the add button is shown.
					if (cart.containsKey(mesGoods.getString("goodsCode"))) {
						viewHolder.numField.setVisibility(View.VISIBLE);
						viewHolder.cnt
								.setText(String.valueOf(cart
										.get(mesGoods.getString("goodsCode")).goodsCnt));
					} else {
						viewHolder.add.setVisibility(View.VISIBLE);
					}
				} else {
					// A group without children renders blank rows, and the add button is left
					// non-clickable.
					viewHolder.sub_title.setText("");
					viewHolder.price.setText("");
					viewHolder.add.setClickable(false);
				}
			} catch (JSONException e) {
				viewHolder.sub_title.setText("");
				viewHolder.price.setText("");
				viewHolder.add.setClickable(false);
			}

			convertView.setTag(viewHolder);
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Child rows report no selection, so the add, plus, minus and count controls are the
			// only way to interact with them.
			return false;
		}
	}

}
