/*
 * Lays out labelled check boxes, one per key of a caller-supplied map, in rows whose column count
 * comes from the widest item, and lets the user select one at a time. setData stores the map and
 * padding. initView then inflates and measures every item, and addItem packs the items into
 * horizontal rows sized from the screen width read once in the constructor. Every box shares one
 * click listener, which unchecks the others and reports the selected index, or -1, to the
 * OnSelectListener; that listener must be set before the first click.
 */
package com.hp.android.tanggang.uiwidget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.hp.android.tanggang.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SingleSelectCheckBoxs extends LinearLayout {

	private Context mContext;
	private LayoutInflater mLayoutInflater;

	@SuppressLint("UseSparseArrays")
	private Map<String, Integer> mData = new HashMap<String, Integer>();
	
	/**
	 * -1 means nothing is selected, and it is also what the listener receives when a box is
	 * unchecked.
	 */
	private int mSelectPosition = -1;
	private List<View> mItemViews = new ArrayList<View>();

	public OnSelectListener mOnSelectListener;
	
	private LinearLayout mLlytRoot;
	/**
	 * Widest natural item width in pixels seen so far; it is the divisor for the per-row item
	 * count.
	 */
	private int maxItemW;
	
	private WindowManager wm;
	private int mSrcW;
	private int maxOneRowItemCount = -1;
	
	/**
	 * Horizontal padding in dp, converted to pixels and subtracted from the screen width before
	 * the width is divided into columns.
	 */
	private int padding;

	public interface OnSelectListener {
		public void onSelect(int position);
	}

	public SingleSelectCheckBoxs(Context context) {
		this(context, null);
	}

	public SingleSelectCheckBoxs(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// Read once here and reused by every layout pass.
		mSrcW = wm.getDefaultDisplay().getWidth();
	}

	private void initView() {
		mItemViews.clear();
		
		// Inflating with this view as root attaches the container layout here; its rows are then
		// cleared so only the items built below are shown.
		View root = mLayoutInflater.inflate(R.layout.view_single_select_chk, this);
		mLlytRoot = (LinearLayout)root.findViewById(R.id.single_select_root);
		mLlytRoot.removeAllViews();
		
		// With no data the container stays empty and the per-row count is not recomputed.
		if(mData == null || mData.size() == 0){
			return;
		}
		
		Set<String> keySet = mData.keySet();
		Iterator<String> iter = keySet.iterator();
		int iCount = 0;
		while (iter.hasNext()) {
			View itemView = mLayoutInflater.inflate(R.layout.item_single_select, null);
			CheckBox chk = (CheckBox) itemView.findViewById(R.id.single_select_chk);
			chk.setOnClickListener(new OnChkClickEvent());

			String key = iter.next();
			chk.setText(key);
			
			// 2: disabled, 0: unchecked, otherwise checked
			int status = mData.get(key);
			if(status == 2){
				chk.setEnabled(false);
				chk.setTextColor(getResources().getColor(R.color.myaccount_item_gray));
			}else{
				chk.setEnabled(true);
				if(status == 0){
					chk.setChecked(false);
					chk.setTextColor(getResources().getColor(R.color.myaccount_item_gray));
				}else{
					chk.setChecked(true);
					chk.setTextColor(getResources().getColor(R.color.white));
				}
			}
			// The check box tag is the item's index, read back on click to report the position;
			// the item view tag keeps the raw status.
			chk.setTag(iCount);
			itemView.setTag(status);
			
			mItemViews.add(itemView);
			
			// Unspecified measure specs give the item's natural width, used to find the widest
			// label.
			measureView(itemView);
			int w = itemView.getMeasuredWidth();
			if(w>maxItemW){
				maxItemW = w;
			}
			
			iCount++;
		}
		
		// Example: screen 1080px, padding 20dp at density 3 (60px), widest item 250px:
		// (1080-60)/250 = 4 items per row; the floor of 1 covers items wider than the screen.
		maxOneRowItemCount = (mSrcW-dip2px(mContext, padding))/maxItemW;
		if(maxOneRowItemCount == 0){
			maxOneRowItemCount = 1;
		}
		addItem();
	}
	
	private void addItem(){
		// Example with 10 items and 4 per row: 2 full rows, a remainder of 2, and each column
		// 1020/4 = 255px wide.
		int wholeRowCount = mItemViews.size()/maxOneRowItemCount;
		int residualItemCount = mItemViews.size()%maxOneRowItemCount;
		int itemW = (mSrcW-dip2px(mContext, padding))/maxOneRowItemCount;
		
		LinearLayout llytRow = null;
		for(int i = 0; i<wholeRowCount; i++){
			llytRow = getNewRow();
			for(int j = 0; j<maxOneRowItemCount; j++){
				View itemView = mItemViews.get(i*maxOneRowItemCount+j);
				resetItemWidth(itemView, itemW);
				llytRow.addView(itemView);
			}
			mLlytRoot.addView(llytRow);
		}
		
		// A partial last row is added only after at least one full row; when every item fits in
		// one row, the else branch spreads them evenly instead.
		if(residualItemCount != 0 && wholeRowCount>0){
			llytRow = getNewRow();
			for(int k = 0; k<residualItemCount; k++){
				View itemView = mItemViews.get(maxOneRowItemCount*wholeRowCount+k);
				resetItemWidth(itemView, itemW);
				llytRow.addView(itemView);
			}
			mLlytRoot.addView(llytRow);
		}else if(wholeRowCount == 0){
			LinearLayout single_Row = getNewRow();
			for(int j = 0; j<this.mData.size(); j++){
				View itemView = mItemViews.get(j);
				// Example: 3 items with 4 per row gives no full row, so each item gets 1020/3 =
				// 340px rather than a quarter of the width.
				itemW = (mSrcW-dip2px(mContext, padding))/this.mData.size();
				resetItemWidth(itemView, itemW);
				single_Row.addView(itemView);
			}
			mLlytRoot.addView(single_Row);
		}
		
	}
	
	/**
	 * Fixes the item's inner root to the column width and full height, so every item in a row is
	 * equally wide whatever its label.
	 */
	private void resetItemWidth(View itemView, int itemW){
		LinearLayout itemViewRoot = (LinearLayout)itemView.findViewById(R.id.item_single_select_root);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemW, LayoutParams.MATCH_PARENT);
		itemViewRoot.setLayoutParams(lp);	
	}
	
	private LinearLayout getNewRow(){
		LinearLayout llytRow = new LinearLayout(mContext);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llytRow.setOrientation(LinearLayout.HORIZONTAL);
		llytRow.setLayoutParams(lp);
		return llytRow;
	}

	public void setData(Map<String, Integer> data, int padding) {
		mData = data;
		this.padding = padding;
		initView();
	}

	private class OnChkClickEvent implements OnClickListener {

		@Override
		public void onClick(View v) {
			CheckBox chk = (CheckBox) v;
			// isChecked already reflects the state after this click toggled the box.
			if (chk.isChecked()) {
				mSelectPosition = (Integer) chk.getTag();
				notifyAllItemView(mSelectPosition);
				chk.setTextColor(getResources().getColor(R.color.white));
			} else {
				mSelectPosition = -1;
				chk.setTextColor(getResources().getColor(R.color.myaccount_item_gray));
			}
			
			// Called on every click, including unchecks, so the listener must not be null.
			mOnSelectListener.onSelect(mSelectPosition);
		}
	}

	/**
	 * Unchecks and greys every box whose tag differs from the selected index, leaving only the
	 * clicked one checked; disabled boxes are included.
	 */
	private void notifyAllItemView(int selectPosition) {
		for (View view : mItemViews) {
			CheckBox chk = (CheckBox) view.findViewById(R.id.single_select_chk);
			if ((Integer) chk.getTag() != mSelectPosition) {
				chk.setChecked(false);
				chk.setTextColor(getResources().getColor(R.color.myaccount_item_gray));
			}
		}
	}

	/**
	 * position is the index in key iteration order, the same value passed to onSelect.
	 */
	public View getItemView(int position) {
		return mItemViews.get(position);
	}

	public void setOnSelectListener(OnSelectListener l) {
		mOnSelectListener = l;
	}
	
	public void measureView(View v){
		if(v==null){
			return;
		}
		int w = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		v.measure(w, h);
	}
	
    /**
     * Rounds to the nearest pixel: 20dp at density 2.0 gives 40.5, truncated to 40.
     */
    public int dip2px(Context context, float dipValue){  
        final float scale = context.getResources().getDisplayMetrics().density;  
        return (int) (dipValue * scale + 0.5f);  
    }  
}
