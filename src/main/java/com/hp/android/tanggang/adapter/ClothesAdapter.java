/*
 * Feeds a four-column grid of text cells. Each cell shows white text on blue when its flag is set,
 * and black on white otherwise. Callers load labels with setTextDataSource and flags with
 * setStateDataSource before the grid asks for views. getCount follows the label array, and getView
 * indexes both arrays by position. Cell width is a quarter of the screen width and cell height is
 * 40 dp, both fixed in the constructor.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.tanggang.R;

public class ClothesAdapter extends BaseAdapter {

    public class UserInfoViewHolder {

        public TextView category;
        public RelativeLayout rl;
        public View top_split;
        public View vertical_split;
    }
    /**
     * Both arrays are static, so every instance shares them, and the last setter call on any
     * instance replaces them for all.
     */
    private static String[] item_text_list;
    private static boolean[] item_state_list;
    private int width;   
    private int height;
    
    private Context mContext;

    public ClothesAdapter(Context context) {
        this.mContext = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = wm.getDefaultDisplay().getWidth();
        // On a 1080 px wide display each cell gets 270 px, which matches the four columns that
        // getView assumes when it places the split lines.
        width = screenWidth / 4;
        height = dip2px(context, 40);
    }
    
    /** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */   
     /**此方法用于将dp转化px值*/
     public int dip2px(Context context, float dpValue) {
      final float scale = context.getResources().getDisplayMetrics().density;   
      // Adding 0.5 before the cast rounds to the nearest pixel: 40 dp at density 1.5 gives 60.5,
      // which is stored as 60.
      return (int) (dpValue * scale + 0.5f);   
     }   

    public int getCount() {
        // Returns zero before any labels are set, so the grid shows nothing instead of indexing a
        // null array.
        return item_text_list == null ? 0 : item_text_list.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup arg2) {

        UserInfoViewHolder viewHolder = null;

        if (view == null) {

            viewHolder = new UserInfoViewHolder();
            view = LayoutInflater.from(mContext)
                    .inflate(R.layout.clothes_item_layout, null);
            viewHolder.category = (TextView) view.findViewById(R.id.category_text);
            viewHolder.rl = (RelativeLayout)view.findViewById(R.id.bg);
            viewHolder.top_split = view.findViewById(R.id.top_split);
            viewHolder.vertical_split = view.findViewById(R.id.vertical_split);
        } else {
            viewHolder = (UserInfoViewHolder) view.getTag();
        }
        viewHolder.category.setText(item_text_list[position]);
        // The flag array must be at least as long as the label array, because every label position
        // is looked up here.
        if(item_state_list[position]){
            viewHolder.category.setTextColor(mContext.getResources().getColor(R.color.white));
            viewHolder.rl.setBackgroundColor(mContext.getResources().getColor(R.color.title_blue));
        }else{
            viewHolder.category.setTextColor(mContext.getResources().getColor(R.color.black));
            viewHolder.rl.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        }
        
        // hide the top split in the first row and the vertical split in the first column
        viewHolder.top_split.setVisibility(position / 4 == 0 ? View.INVISIBLE : View.VISIBLE);
        // Position 5 is row 1, column 1, so both lines show; position 4 is row 1, column 0, so
        // only the top line shows.
        viewHolder.vertical_split.setVisibility(position % 4 == 0 ? View.INVISIBLE : View.VISIBLE);
        view.setTag(viewHolder);
        view.setLayoutParams(new AbsListView.LayoutParams(width, height));
        return view;
    }
    
    public void setStateDataSource(boolean[] gridList) {
        item_state_list = gridList.clone();
    }
    
    public void setTextDataSource(String[] gridList) {
        item_text_list = gridList.clone();
    }
}
