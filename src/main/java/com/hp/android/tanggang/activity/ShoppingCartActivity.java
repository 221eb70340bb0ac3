/*
 * Loads the shopping cart saved as JSON under "shopping_cart" and shows it as an expandable list
 * with one group per merchant. The user can select goods, change their counts and remove them, and
 * the cart is saved back before the screen is left or the confirm screen opens. The cart is held
 * in two forms: the map `cart`, keyed by merchant code with goods keyed by
 * "goodsCode&goodsPropId", and the parallel `merchants` list and `cartArray` rows that the adapter
 * reads by position. transMaptoArray rebuilds the positional form from the map, and
 * transArraytoMap rebuilds the map before saving. Removals edit the map and then rebuild the rows,
 * while selection and count changes edit the rows in place and refresh the totals.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.Cart;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.GoodsInfo;
import com.hp.android.tanggang.common.MerchantInfo;
import com.hp.android.tanggang.dialog.InputDialog;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

/**
 * 购物车界面
 */
public class ShoppingCartActivity extends Activity
{

	/**
	 * Made clickable with the active colour only while at least one selected good exists;
	 * generatePriceField sets this state.
	 */
	private RelativeLayout confirmBtn;

	private ExpandableListView listView;

	private TextView totalPrice;

	/**
	 * Merchant code to that merchant's goods; onResume replaces it with the parsed stored JSON.
	 */
	private HashMap<String, Cart> cart = new HashMap<String, Cart>();

	/**
	 * Row i holds the goods of merchants.get(i); transArraytoMap pairs rows and merchants by
	 * index, so both must be filled in the same order.
	 */
	private GoodsInfo[][] cartArray = new GoodsInfo[0][0];

	private ArrayList<MerchantInfo> merchants = new ArrayList<MerchantInfo>();

	private ShoppingCartAdapter adapter;

	private InputDialog dialog;

	/**
	 * Group and child position of the row whose count dialog is open, read back when the dialog is
	 * dismissed.
	 */
	private int selectedGroupIndex;

	private int selectedChildIndex;

	private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);
		SdyApplication.getInstance().addTmpActivity(this);
		ctx = this;
		initUI();
	}

	/**
	 * 初始化UI
	 */
	private void initUI()
	{
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Rebuilds the map from the displayed rows so the saved JSON matches what the list
				// shows, then leaves.
				transArraytoMap();
				Gson gson = new Gson();
				String cartTmp = gson.toJson(cart);
				Data[] datas = { new Data("shopping_cart", cartTmp) };
				InformationUtil.setCommonStorageData(ShoppingCartActivity.this, datas);
				ShoppingCartActivity.this.finish();
			}
		});
		listView = (ExpandableListView) findViewById(R.id.expandableListView1);
		adapter = new ShoppingCartAdapter();
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id)
			{
				// Consuming group clicks stops taps from collapsing groups; generatePriceField
				// expands every group, so all stay open.
				return true;
			}
		});
		totalPrice = (TextView) findViewById(R.id.total_price_text);

		confirmBtn = (RelativeLayout) findViewById(R.id.confirmOrder);
		confirmBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Saves before opening the confirm screen without finishing; onResume reloads the
				// stored cart on return.
				transArraytoMap();
				Gson gson = new Gson();
				String cartTmp = gson.toJson(cart);
				Data[] datas = { new Data("shopping_cart", cartTmp) };
				InformationUtil.setCommonStorageData(ShoppingCartActivity.this, datas);
				Intent i = new Intent(ShoppingCartActivity.this, ShoppingConfirmActivity.class);
				startActivity(i);
			}
		});
	}

	/**
	 * 把cartArray的对象整合到cart里
	 */
	private void transArraytoMap()
	{
		// Rebuilt from scratch, with goods keyed as goodsCode "&" goodsPropId, for example code
		// "A1" with prop "7" gives "A1&7", the same key the minus handler removes by.
		cart.clear();
		for (int i = 0; i < merchants.size(); i++)
		{
			Cart c = new Cart();
			MerchantInfo m = merchants.get(i);
			c.g = new HashMap<String, GoodsInfo>();
			for (int j = 0; j < cartArray[i].length; j++)
			{
				c.g.put(cartArray[i][j].goods.goodsCode + "&" +
						cartArray[i][j].goods.goodsPropId, cartArray[i][j]);
			}
			c.m = m;
			cart.put(m.merchant.merchantCode, c);
		}
	}

	/**
	 * 把cart中的对象提取到cartArray
	 */
	private void transMaptoArray()
	{
		// Group order follows the map's key iteration order, and merchants and rows are appended
		// in the same pass so their indices stay aligned.
		cartArray = new GoodsInfo[cart.size()][];
		merchants.clear();
		int i = 0;
		Iterator<String> it = cart.keySet().iterator();
		while (it.hasNext())
		{
			String key = it.next();
			Cart c = cart.get(key);
			merchants.add(c.m);
			HashMap<String, GoodsInfo> map = c.g;
			cartArray[i] = new GoodsInfo[map.size()];
			int j = 0;
			Iterator<String> it1 = map.keySet().iterator();
			while (it1.hasNext())
			{
				cartArray[i][j] = map.get(it1.next());
				j++;
			}
			i++;
		}
		// Refresh the list before the totals; generatePriceField closes the screen when the map is
		// empty.
		adapter.notifyDataSetChanged();
		generatePriceField();
	}

	/**
	 * 生成总额、是否能提交的按钮状态
	 */
	private void generatePriceField()
	{
		// An empty map stores an empty string as the cart, shows a toast and finishes the
		// activity.
		if (cart.size() != 0)
		{
			int num = 0;
			double price = 0.0;
			for (int i = 0; i < cartArray.length; i++)
			{
				for (int j = 0; j < cartArray[i].length; j++)
				{
					if (cartArray[i][j].isSelected)
					{
						num += cartArray[i][j].goods.goodsCnt;
						// Only selected goods count: cost "12.50" with count 2 selected plus cost
						// "3" with count 1 unselected gives num 2 and "￥25.00".
						price += (Double.parseDouble(cartArray[i][j].goods.goodsCost) * cartArray[i][j].goods.goodsCnt);
					}
				}
			}
			if (num == 0)
			{
				confirmBtn.setClickable(false);
				confirmBtn.setBackgroundResource(R.color.cancel_btn_gray);
			}
			else
			{
				confirmBtn.setClickable(true);
				confirmBtn.setBackgroundResource(R.color.shopping_font_color);
			}
			totalPrice.setText("￥" + String.format("%.2f", price));
			for (int i = 0; i < merchants.size(); i++)
			{
				listView.expandGroup(i);
			}
		}
		else
		{
			Data[] datas = { new Data("shopping_cart", "") };
			InformationUtil.setCommonStorageData(this, datas);
			Toast.makeText(this, "购物车被清空,请重新选择商品", Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		Gson gson = new Gson();
		String tmp = InformationUtil.getCommonStorageData(this, "shopping_cart");
		// A missing or empty stored value clears the map, so transMaptoArray reaches the empty
		// branch and the screen closes at once.
		if (!StringUtils.isEmpty(tmp))
		{
			Type listType = new TypeToken<HashMap<String, Cart>>()
			{
			}.getType();
			cart = gson.fromJson(tmp, listType);
		}
		else
		{
			cart.clear();
		}
		transMaptoArray();
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
	{
		// The hardware back key saves the same way as the back arrow and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			transArraytoMap();
			Gson gson = new Gson();
			String cartTmp = gson.toJson(cart);
			Data[] datas = { new Data("shopping_cart", cartTmp) };
			InformationUtil.setCommonStorageData(ShoppingCartActivity.this, datas);
			ShoppingCartActivity.this.finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Reads cartArray and merchants by position; ids are positions, which is why hasStableIds
	 * returns false.
	 */
	public class ShoppingCartAdapter extends BaseExpandableListAdapter
	{

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return cartArray[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return cartArray[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return merchants.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return merchants.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(final int position, boolean isExpanded, View view, ViewGroup parent)
		{
			ParentViewHolder viewHolder;
			// Recycled rows reuse the holder kept in the view tag, which is set again at the end
			// of this method.
			if (view == null)
			{
				viewHolder = new ParentViewHolder();
				view = LayoutInflater.from(ctx).inflate(R.layout.cart_expand_layout, null);
				viewHolder.title = (TextView) view.findViewById(R.id.title);
				viewHolder.delete = (ImageView) view.findViewById(R.id.delete);
				viewHolder.select = (ImageView) view.findViewById(R.id.select);
				viewHolder.split = view.findViewById(R.id.split);
				viewHolder.price = (TextView) view.findViewById(R.id.price);
				viewHolder.num = (TextView) view.findViewById(R.id.num);
				viewHolder.selectField = (RelativeLayout) view.findViewById(R.id.select_field);
			}
			else
			{
				viewHolder = (ParentViewHolder) view.getTag();
			}
			// The divider is hidden above the first group only.
			if (position == 0)
			{
				viewHolder.split.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.split.setVisibility(View.VISIBLE);
			}
			// num sums cost times count of selected goods, and cnt sums their counts; the merchant
			// flag stays true only if every good in the group is selected.
			double num = 0;
			int cnt = 0;
			boolean isSelected = true;
			for (int i = 0; i < cartArray[position].length; i++)
			{
				if (cartArray[position][i].isSelected)
				{
					num += Double.parseDouble(cartArray[position][i].goods.goodsCost) *
							cartArray[position][i].goods.goodsCnt;
					cnt += cartArray[position][i].goods.goodsCnt;
				}
				else
				{
					isSelected = false;
				}
			}
			merchants.get(position).isSelected = isSelected;
			MerchantInfo m = merchants.get(position);
			viewHolder.title.setText(m.merchant.merchantName);
			if (m.isSelected)
			{
				viewHolder.select.setImageResource(R.drawable.selected);
			}
			else
			{
				viewHolder.select.setImageResource(R.drawable.unselected);
			}
			// The listener reads the position from the tag at click time, so a recycled view
			// always acts on its current group.
			viewHolder.delete.setTag(position);
			viewHolder.delete.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(final View v)
				{
					int idx = (Integer) v.getTag();
					// Removing the merchant from the map and rebuilding the rows drops the whole
					// group; removing the last one closes the screen.
					cart.remove(merchants.get(idx).merchant.merchantCode);
					transMaptoArray();
				}
			});
			viewHolder.selectField.setTag(position);
			viewHolder.selectField.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(final View view)
				{
					int idx = (Integer) view.getTag();
					// Toggles the merchant flag and copies it to all its goods, so the group check
					// and the goods checks agree.
					merchants.get(idx).isSelected = !merchants.get(idx).isSelected;
					boolean isSelected = merchants.get(idx).isSelected;
					for (int i = 0; i < cartArray[idx].length; i++)
					{
						cartArray[idx][i].isSelected = isSelected;
					}
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});
			viewHolder.price.setText("总价:￥" + String.format("%.2f", num));
			viewHolder.num.setText(cnt + "件商品");
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}

		@Override
		public View getChildView(int idx1, int idx2, boolean isExpanded, View view, ViewGroup parent)
		{
			ChildrenViewHolder viewHolder;
			if (view == null)
			{
				viewHolder = new ChildrenViewHolder();
				view = LayoutInflater.from(ctx).inflate(R.layout.cart_expand_children_item_layout,
						null);
				viewHolder.title = (TextView) view.findViewById(R.id.title);
				viewHolder.price = (TextView) view.findViewById(R.id.price);
				viewHolder.prop = (TextView) view.findViewById(R.id.prop);
				viewHolder.add = (ImageView) view.findViewById(R.id.increase);
				viewHolder.minus = (ImageView) view.findViewById(R.id.decrease);
				viewHolder.cnt = (EditText) view.findViewById(R.id.editNum);
				viewHolder.select = (ImageView) view.findViewById(R.id.select);
				viewHolder.leftField = (RelativeLayout) view.findViewById(R.id.left_field);
			}
			else
			{
				viewHolder = (ChildrenViewHolder) view.getTag();
			}

			GoodsInfo g = cartArray[idx1][idx2];
			viewHolder.title.setText(g.goods.goodsName);
			viewHolder.price.setText("单价:￥" + g.goods.goodsCost);
			if (g.isSelected)
			{
				viewHolder.select.setImageResource(R.drawable.selected);
			}
			else
			{
				viewHolder.select.setImageResource(R.drawable.unselected);
			}
			if (!StringUtils.isEmpty(g.goods.goodsPropDesc))
			{
				viewHolder.prop.setText("规格:" + g.goods.goodsPropDesc);
			}
			else
			{
				viewHolder.prop.setText("");
			}
			viewHolder.cnt.setText(String.valueOf(g.goods.goodsCnt));
			// Each clickable child view carries "group;child" as its tag, which the listeners
			// split to find the row.
			viewHolder.leftField.setTag(idx1 + ";" + idx2);
			viewHolder.leftField.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					String[] tmp = v.getTag().toString().split(";");
					int idx1 = Integer.parseInt(tmp[0]);
					int idx2 = Integer.parseInt(tmp[1]);
					cartArray[idx1][idx2].isSelected = !cartArray[idx1][idx2].isSelected;
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});
			viewHolder.add.setTag(idx1 + ";" + idx2);
			viewHolder.add.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					String[] tmp = v.getTag().toString().split(";");
					int idx1 = Integer.parseInt(tmp[0]);
					int idx2 = Integer.parseInt(tmp[1]);
					GoodsInfo gi = cartArray[idx1][idx2];
					int count = gi.goods.goodsCnt;
					count++;
					// Stock comes from the goodsPropList entry whose goodsPropId matches, unless
					// the prop id is the literal string "null", in which case goods.goodsCount is
					// used.
					if (!StringUtils.equals("null", gi.goods.goodsPropId))
					{
						for (int i = 0; i < gi.goodsPropList.size(); i++)
						{
							if (StringUtils.equals(gi.goods.goodsPropId,
									gi.goodsPropList.get(i).goodsPropId)
									&& count <= Integer.parseInt(gi.goodsPropList.get(i).goodsCount))
							{
								cartArray[idx1][idx2].goods.goodsCnt = count;
								break;
							}
						}
					}
					else
					{
						if (count <= Integer.parseInt(gi.goods.goodsCount))
						{
							cartArray[idx1][idx2].goods.goodsCnt = count;
						}
					}
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});
			viewHolder.minus.setTag(idx1 + ";" + idx2);
			viewHolder.minus.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					String[] tmp = v.getTag().toString().split(";");
					int idx1 = Integer.parseInt(tmp[0]);
					int idx2 = Integer.parseInt(tmp[1]);
					int count = cartArray[idx1][idx2].goods.goodsCnt;
					count--;
					// Counts above zero are simply decremented; reaching zero removes the good
					// instead of storing 0.
					if (count > 0)
					{
						cartArray[idx1][idx2].goods.goodsCnt = count;
						adapter.notifyDataSetChanged();
						generatePriceField();
					}
					else if (count == 0)
					{
						// If the good is the merchant's only one, the whole merchant entry is
						// removed so no empty group remains.
						if (cartArray[idx1].length > 1)
						{
							cart.get(merchants.get(idx1).merchant.merchantCode).g.remove(cartArray[idx1][idx2].goods.goodsCode +
									"&" + cartArray[idx1][idx2].goods.goodsPropId);
						}
						else
						{
							cart.remove(merchants.get(idx1).merchant.merchantCode);
						}
						transMaptoArray();
					}
				}
			});

			viewHolder.cnt.setTag(idx1 + ";" + idx2);
			viewHolder.cnt.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					String[] tmp = v.getTag().toString().split(";");
					int idx1 = Integer.parseInt(tmp[0]);
					int idx2 = Integer.parseInt(tmp[1]);
					selectedGroupIndex = idx1;
					selectedChildIndex = idx2;
					GoodsInfo gi = cartArray[selectedGroupIndex][selectedChildIndex];
					// max starts at 1 and is replaced by the matching prop entry's goodsCount, or
					// by goods.goodsCount when the prop id is the string "null".
					int max = 1;
					if (!StringUtils.equals("null", gi.goods.goodsPropId))
					{
						for (int i = 0; i < gi.goodsPropList.size(); i++)
						{
							if (StringUtils.equals(gi.goods.goodsPropId,
									gi.goodsPropList.get(i).goodsPropId))
							{
								max = Integer.parseInt(gi.goodsPropList.get(i).goodsCount);
								break;
							}
						}
					}
					else
					{
						max = Integer.parseInt(gi.goods.goodsCount);
					}
					// The dialog gets 1, the stock limit and the current count.
					dialog = new InputDialog(ShoppingCartActivity.this, 1, max,
							cartArray[selectedGroupIndex][selectedChildIndex].goods.goodsCnt);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
					{

						@Override
						public void onDismiss(DialogInterface dialogInterface)
						{
							int num = dialog.getInputNumber();
							// A result of -1 leaves the count unchanged; any other value replaces
							// it and refreshes the totals.
							if (num != -1)
							{
								cartArray[selectedGroupIndex][selectedChildIndex].goods.goodsCnt = num;
								adapter.notifyDataSetChanged();
								generatePriceField();
							}
						}
					});
					dialog.show();
				}
			});
			view.setTag(viewHolder);
			return view;
		}

		public int dip2px(Context context, float dpValue)
		{
			final float scale = context.getResources().getDisplayMetrics().density;
			// Multiplies by screen density and adds 0.5 before truncating to round: 3dp at density
			// 1.5 gives 4.5 + 0.5 = 5px.
			return (int) (dpValue * scale + 0.5f);
		}

		/**
		 * Views of one merchant group row, cached in the row's tag so recycled rows skip
		 * findViewById.
		 */
		public class ParentViewHolder
		{

			public TextView title;

			public ImageView delete;

			public ImageView select;

			public RelativeLayout selectField;

			public View split;

			public TextView price;

			public TextView num;
		}

		/**
		 * Views of one goods row, cached in the row's tag in the same way.
		 */
		public class ChildrenViewHolder
		{

			public TextView title;

			public TextView price;

			public TextView prop;

			public ImageView add;

			public EditText cnt;

			public ImageView minus;

			public ImageView select;

			public RelativeLayout leftField;
		}
	}

}
