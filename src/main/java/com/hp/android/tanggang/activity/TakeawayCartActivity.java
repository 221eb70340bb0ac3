/*
 * Shows the takeaway shopping cart that is stored as JSON under the "takeaway_cart" key, grouped
 * by merchant with each merchant's goods as child rows, and lets the user select items, change
 * quantities and delete entries. onResume loads the stored map into cart, and transMaptoArray
 * flattens it into the merchants list and the matching rows of cartArray, which the adapter reads
 * by position. Selection and quantity edits are made through cartArray, and transArraytoMap
 * rebuilds the map from them before each save on the back arrow, the back key or confirm.
 * Deletions go the other way: they remove entries from the map and then flatten it again.
 * generatePriceField recomputes the totals after every change, and when the map is empty it clears
 * storage and closes the screen.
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

public class TakeawayCartActivity extends Activity{
	private ExpandableListView listView;
	private TextView totalPrice;
	private RelativeLayout confirmBtn;
	private Context ctx;
	/**
	 * Keyed by merchantCode. Each Cart holds the merchant in m and its goods in g, keyed as
	 * goodsCode + "&" + goodsPropId.
	 */
	private HashMap<String, Cart> cart = new HashMap<String, Cart>();
	/**
	 * Row i holds the goods of merchants.get(i). transMaptoArray fills both in one pass, so their
	 * order and length stay in step.
	 */
	private GoodsInfo[][] cartArray = new GoodsInfo[0][0];
	private ArrayList<MerchantInfo> merchants = new ArrayList<MerchantInfo>();
	private ShoppingCartAdapter adapter;
	private InputDialog dialog;
	/**
	 * Position of the item whose quantity dialog is open. It is read again when that dialog is
	 * dismissed.
	 */
	private int selectedGroup;
	private int selectedChild;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_takeaway_cart);
		SdyApplication.getInstance().addTmpActivity(this);
		ctx = this;
		initUI();
	}
	
	private void initUI() {
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuild and save before finishing so the selection and count changes made
				// through cartArray are kept.
				transArraytoMap();
				Gson gson = new Gson();
				String cartTmp = gson.toJson(cart);
				Data[] datas = { 
					new Data("takeaway_cart", cartTmp) 
				};
				InformationUtil.setCommonStorageData(
						TakeawayCartActivity.this, datas);
				finish();
			}
		});
		
		listView = (ExpandableListView) findViewById(R.id.expandableListView1);
		adapter = new ShoppingCartAdapter();
		listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()  
        {  
           @Override  
           public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)  
           {  
               // Returning true consumes group clicks, so groups cannot be collapsed.
               // generatePriceField expands them all after each change.
               return true;  
           }  
         });  
		totalPrice = (TextView) findViewById(R.id.total_price_text);
		confirmBtn = (RelativeLayout) findViewById(R.id.confirmOrder);
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the edited cart first so the stored copy matches the screen before the
				// next activity starts.
				transArraytoMap();
				Gson gson = new Gson();
				String cartTmp = gson.toJson(cart);
				Data[] datas = { 
					new Data("takeaway_cart", cartTmp) 
				};
				InformationUtil.setCommonStorageData(
						TakeawayCartActivity.this, datas);
				Intent i = new Intent(TakeawayCartActivity.this, TakeawayConfirmActivity.class);
				startActivity(i);
			}
		});
	}
	
	/**
	 * Rebuilds the map from merchants and cartArray and assumes both have the same number of rows.
	 * For example, goodsCode "A1" with goodsPropId "3" is stored under "A1&3". A merchant with no
	 * rows still gets an entry with an empty goods map.
	 */
	private void transArraytoMap() {
		cart.clear();
		for(int i=0; i<merchants.size(); i++) {
			Cart c = new Cart();
			MerchantInfo ms = merchants.get(i);
			c.g = new HashMap<String, GoodsInfo>();
			for(int j=0; j<cartArray[i].length; j++) {
				c.g.put(cartArray[i][j].goods.goodsCode+"&"+cartArray[i][j].goods.goodsPropId, 
						cartArray[i][j]);
			}
			c.m = ms;
			cart.put(ms.merchant.merchantCode, c);
		}
	}
	
	private void transMaptoArray() {
		// The HashMap's iteration order sets the group order, so group positions can change after
		// a reload or a deletion. The GoodsInfo objects put into cartArray are the same instances
		// held in the map, so edits made through the array also show in the map.
		cartArray = new GoodsInfo[cart.size()][];
		merchants.clear();
		Iterator<String> it= cart.keySet().iterator();
		int i=0;
		int j;
		while(it.hasNext()) {
			String id= it.next();
			Cart c = cart.get(id);
			merchants.add(c.m);
			HashMap<String, GoodsInfo> map= c.g;
			cartArray[i] = new GoodsInfo[map.size()];
			Iterator<String> it2= map.keySet().iterator();
			j = 0;
			while(it2.hasNext()) {
				cartArray[i][j] = map.get(it2.next()); 
				j++;
			}
			i++;
		}
		// Refreshes the list, then the totals. If the map has become empty, generatePriceField
		// closes the screen.
		adapter.notifyDataSetChanged();
		generatePriceField();
	}
	
	/**
	 * 生成总价和数量
	 */
	private void generatePriceField() {
		// Only selected items count. Each adds (goodsCost + packCharge) × goodsCnt to the price
		// and goodsCnt to the unit count. For example, cost "12.5", pack charge "1" and count 2
		// add 27.0. The cost strings must parse as doubles.
		if(cart.size()!=0) {
			int num = 0;
			double price = 0;
			for(int i=0; i<cartArray.length; i++) {
				for(int j=0; j<cartArray[i].length; j++) {
					if(cartArray[i][j].isSelected) {
						num += cartArray[i][j].goods.goodsCnt;
						price += (Double.parseDouble(cartArray[i][j].goods.goodsCost)
								+Double.parseDouble(cartArray[i][j].goods.packCharge)) 
								* cartArray[i][j].goods.goodsCnt;
					}
				}
			}
			// Confirm can only be clicked while at least one unit is selected.
			if(num==0) {
				confirmBtn.setClickable(false);
				confirmBtn.setBackgroundResource(R.color.cancel_btn_gray);
			} else {
				confirmBtn.setClickable(true);
				confirmBtn.setBackgroundResource(R.color.shopping_font_color);
			}
			totalPrice.setText("￥"+String.format("%.2f", price));
			for(int i = 0; i < merchants.size(); i++) {
				listView.expandGroup(i);
			}
		} else {
			// An empty cart is stored as an empty string, which onResume reads back as an empty
			// map.
			Data[] datas = { 
				new Data("takeaway_cart", "") 
			};
			InformationUtil.setCommonStorageData(
					TakeawayCartActivity.this, datas);
			Toast.makeText(TakeawayCartActivity.this, 
					"购物车被清空,请重新选择商品", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Gson gson = new Gson();
		String tmp = InformationUtil.getCommonStorageData(
				TakeawayCartActivity.this, "takeaway_cart");
		// A missing or empty stored string gives an empty map. transMaptoArray then passes it on
		// to generatePriceField, which shows the toast and finishes.
		if(!StringUtils.isEmpty(tmp)) {
			// A TypeToken keeps the generic HashMap<String, Cart> type, so Gson builds Cart values
			// rather than plain maps.
			Type listType = new TypeToken<HashMap<String, Cart>>(){}.getType();
			cart = gson.fromJson(tmp, listType);
		} else {
			cart.clear();
		}
		transMaptoArray();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		boolean result=true;
		// The back key saves the cart the same way the back arrow does. All other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			transArraytoMap();
			Gson gson = new Gson();
			String cartTmp = gson.toJson(cart);
			Data[] datas = { 
				new Data("takeaway_cart", cartTmp) 
			};
			InformationUtil.setCommonStorageData(
					TakeawayCartActivity.this, datas);
			finish();
		} else {
			result=super.onKeyDown(keyCode, event);
		}

		return result;
		}
	
	public class ShoppingCartAdapter extends BaseExpandableListAdapter {
		
		/**
		 * Converts dp to pixels and rounds to the nearest whole pixel. For example, 10dp at
		 * density 1.5 gives 15.
		 */
		public int dip2px(Context context, float dipValue) {
			float scale = context.getResources().getDisplayMetrics().density;
			return (int) (dipValue * scale + 0.5f);
		}
		
		public class ParentViewHolder {
			public TextView title;
			public TextView price;
			public TextView num;
			public ImageView select;
			public ImageView delete;
			public View split;
			public RelativeLayout selectField;
		}
		
		public class ChildrenViewHolder {
			public TextView title;
			public ImageView select;
			public RelativeLayout leftField;
			public ImageView minus;
			public ImageView add;
			public EditText cnt;
			public TextView price;
			public TextView prop;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Group and child positions index straight into cartArray, and the positions also
			// serve as IDs. That is why hasStableIds returns false.
			return cartArray[groupPosition][childPosition];
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return cartArray[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return merchants.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return merchants.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ParentViewHolder viewHolder;
			// A holder is created only for a newly inflated view. It is attached with setTag at
			// the end and found again through getTag when the view is recycled.
			if(convertView == null) {
				viewHolder = new ParentViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.cart_expand_layout, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.delete = (ImageView) convertView.findViewById(R.id.delete);
				viewHolder.select = (ImageView) convertView.findViewById(R.id.select);
				viewHolder.split = convertView.findViewById(R.id.split);
				viewHolder.price = (TextView) convertView.findViewById(R.id.price);
				viewHolder.num = (TextView) convertView.findViewById(R.id.num);
				viewHolder.selectField = (RelativeLayout) convertView.findViewById(R.id.select_field);
			} else {
				viewHolder = (ParentViewHolder) convertView.getTag();
			}
			// The divider is hidden above the first merchant only.
			if(groupPosition==0) {
				viewHolder.split.setVisibility(View.GONE);
			} else {
				viewHolder.split.setVisibility(View.VISIBLE);
			}
			// num holds the group's selected price total and cnt its selected unit count. Any
			// unselected child clears isSelected, so the merchant box shows as ticked only when
			// every child is selected, or when there are no children.
			double num = 0;
			int cnt = 0;
			boolean isSelected = true;
			for(int i=0; i<cartArray[groupPosition].length; i++) {
				if(cartArray[groupPosition][i].isSelected) {
					num += (Double.parseDouble(cartArray[groupPosition][i].goods.goodsCost)
							+Double.parseDouble(cartArray[groupPosition][i].goods.packCharge)) 
							* cartArray[groupPosition][i].goods.goodsCnt;
					cnt += cartArray[groupPosition][i].goods.goodsCnt;
				} else {
					isSelected = false;
				}
			}
			// The computed state is written back to the merchant so that a tap on selectField
			// toggles from what is shown.
			merchants.get(groupPosition).isSelected = isSelected;
			MerchantInfo ms = merchants.get(groupPosition);
			viewHolder.title.setText(ms.merchant.merchantName);
			if(ms.isSelected) {
				viewHolder.select.setImageResource(R.drawable.selected);
			} else {
				viewHolder.select.setImageResource(R.drawable.unselected);
			}
			// The position is stored in the tag so the listener reads it at click time rather than
			// from the recycled view's earlier binding.
			viewHolder.delete.setTag(groupPosition);
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer) v.getTag();
					// Removing a merchant edits the map and flattens it again. Count and selection
					// edits survive because the array and the map share the same GoodsInfo
					// objects.
					cart.remove(merchants.get(idx).merchant.merchantCode);
					transMaptoArray();
				}
			});
			viewHolder.selectField.setTag(groupPosition);
			viewHolder.selectField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = (Integer) v.getTag();
					// Flipping the merchant box sets every child of that merchant to the new
					// state.
					merchants.get(idx).isSelected = !merchants.get(idx).isSelected;
					boolean isSelected = merchants.get(idx).isSelected;
					for(int i=0; i<cartArray[idx].length; i++) {
						cartArray[idx][i].isSelected = isSelected;
					}
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});
			viewHolder.price.setText("总价:￥"+String.format("%.2f", num));
			viewHolder.num.setText(cnt+"件商品");
			convertView.setTag(viewHolder);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildrenViewHolder viewHolder;
			if(convertView == null) {
				viewHolder = new ChildrenViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.cart_expand_children_item_layout, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.price = (TextView) convertView.findViewById(R.id.price);
				viewHolder.prop = (TextView) convertView.findViewById(R.id.prop);
				viewHolder.add = (ImageView) convertView.findViewById(R.id.increase);
				viewHolder.minus = (ImageView) convertView.findViewById(R.id.decrease);
				viewHolder.cnt = (EditText) convertView.findViewById(R.id.editNum);
				viewHolder.select = (ImageView) convertView.findViewById(R.id.select);
				viewHolder.leftField = (RelativeLayout) convertView.findViewById(R.id.left_field);
			} else {
				viewHolder = (ChildrenViewHolder) convertView.getTag();
			}
			GoodsInfo g = cartArray[groupPosition][childPosition];
			viewHolder.title.setText(g.goods.goodsName);
			viewHolder.price.setText("单价:￥"+g.goods.goodsCost+"\n"+"打包费:￥"+g.goods.packCharge);
			if(g.isSelected) {
				viewHolder.select.setImageResource(R.drawable.selected);
			} else {
				viewHolder.select.setImageResource(R.drawable.unselected);
			}
			if(!StringUtils.isEmpty(g.goods.goodsPropDesc)) {
				viewHolder.prop.setText("规格:"+g.goods.goodsPropDesc);
			} else {
				viewHolder.prop.setText("");
			}
			viewHolder.cnt.setText(String.valueOf(g.goods.goodsCnt));
			// Child tags hold "group;child", and each listener splits and parses it when clicked.
			viewHolder.leftField.setTag(groupPosition+";"+childPosition);
			viewHolder.leftField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] tmp = v.getTag().toString().split(";");
					int idx1 = Integer.parseInt(tmp[0]);
					int idx2 = Integer.parseInt(tmp[1]);
					// Toggles one item. Redrawing the group then recomputes the merchant box and
					// the group totals.
					cartArray[idx1][idx2].isSelected = !cartArray[idx1][idx2].isSelected;
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});
			viewHolder.add.setTag(groupPosition+";"+childPosition);
			viewHolder.add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] tmp = v.getTag().toString().split(";");
					int idx1 = Integer.parseInt(tmp[0]);
					int idx2 = Integer.parseInt(tmp[1]);
					GoodsInfo goodsInfo = cartArray[idx1][idx2];
					// The count only rises if the new value is within stock. When goodsPropId is
					// not the literal string "null", the limit is the goodsCount of the
					// goodsPropList entry with the same goodsPropId, and with no matching entry
					// nothing changes. Otherwise the limit is goods.goodsCount. For example, count
					// 3 with stock "3" stays 3.
					int count = goodsInfo.goods.goodsCnt;
					count++;
					if(!StringUtils.equals("null", goodsInfo.goods.goodsPropId)) {
						for(int i=0; i<goodsInfo.goodsPropList.size(); i++) {
							if(StringUtils.equals(goodsInfo.goods.goodsPropId, goodsInfo.goodsPropList.get(i).goodsPropId)
									&& count <= Integer.parseInt(goodsInfo.goodsPropList.get(i).goodsCount)) {
								cartArray[idx1][idx2].goods.goodsCnt = count;
								break;
							}
						}
					} else {
						if(count <= Integer.parseInt(goodsInfo.goods.goodsCount)) {
							cartArray[idx1][idx2].goods.goodsCnt = count;
						}
					}
					adapter.notifyDataSetChanged();
					generatePriceField();
				}
			});
			viewHolder.minus.setTag(groupPosition+";"+childPosition);
			viewHolder.minus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] tmp = v.getTag().toString().split(";");
					int idx1 = Integer.parseInt(tmp[0]);
					int idx2 = Integer.parseInt(tmp[1]);
					int count = cartArray[idx1][idx2].goods.goodsCnt;
					count--;
					// Above zero the count simply drops. At zero the item's "code&prop" key is
					// removed, or the whole merchant is removed when it was that merchant's only
					// item, and the map is flattened again.
					if(count>0) {
						cartArray[idx1][idx2].goods.goodsCnt = count;
						adapter.notifyDataSetChanged();
						generatePriceField();
					} else if(count==0) {
						if(cartArray[idx1].length>1) {
							cart.get(merchants.get(idx1).merchant.merchantCode).g.
								remove(cartArray[idx1][idx2].goods.goodsCode
								+"&"
								+cartArray[idx1][idx2].goods.goodsPropId);
						} else {
							cart.remove(merchants.get(idx1).merchant.merchantCode);
						}
						transMaptoArray();
					}
				}
			});
			viewHolder.cnt.setTag(groupPosition+";"+childPosition);
			viewHolder.cnt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String[] tmp = v.getTag().toString().split(";");
					selectedGroup = Integer.parseInt(tmp[0]);
					selectedChild = Integer.parseInt(tmp[1]);
					GoodsInfo goodsInfo = cartArray[selectedGroup][selectedChild];
					// Stays 1 when the item has a property but no matching goodsPropList entry.
					int maxCount = 1;
					if(!StringUtils.equals("null", goodsInfo.goods.goodsPropId)) {
						for(int i=0; i<goodsInfo.goodsPropList.size(); i++) {
							if(StringUtils.equals(goodsInfo.goods.goodsPropId, goodsInfo.goodsPropList.get(i).goodsPropId)) {
								maxCount = Integer.parseInt(goodsInfo.goodsPropList.get(i).goodsCount);
								break;
							}
						}
					} else {
						maxCount = Integer.parseInt(goodsInfo.goods.goodsCount);
					}
					// Passes 1, maxCount and the current count to the dialog. The chosen value is
					// applied when the dialog is dismissed.
					dialog = new InputDialog(TakeawayCartActivity.this, 1, 
							maxCount, 
							cartArray[selectedGroup][selectedChild].goods.goodsCnt);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							// A result of -1 leaves the count unchanged. Any other value is stored
							// on the item at the saved selectedGroup and selectedChild, and the
							// totals are recomputed.
							int num = dialog.getInputNumber();
							if(num!=-1) {
								cartArray[selectedGroup][selectedChild].goods.goodsCnt = num;
								adapter.notifyDataSetChanged();
								generatePriceField();
							}
						}
					});
					dialog.show();
				}
			});
			convertView.setTag(viewHolder);
			return convertView;
		}
	}
}
