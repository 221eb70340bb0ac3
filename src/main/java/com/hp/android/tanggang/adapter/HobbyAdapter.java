/*
 * Fills a list of selectable hobbies, with each row showing a label and a check icon chosen by the
 * matching flag. Labels and flags come from setTextDataSource and setStateDataSource as copies of
 * the caller's arrays. getView indexes both arrays by position.
 */
package com.hp.android.tanggang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.R;

public class HobbyAdapter extends BaseAdapter {

    public class UserInfoViewHolder {

        public TextView mainTitle;

        public ImageView icon;
    }
    private Context mContext;
    /**
     * Static, so every instance shares these arrays, and the latest setter call from any instance
     * wins.
     */
    private static String[] item_text_list;
    private static boolean[] item_state_list;

    public HobbyAdapter(Context context) {
        this.mContext = context;
    }

    public void setTextDataSource(String[] text_list) {
        this.item_text_list = text_list.clone();
    }
    
    public void setStateDataSource(boolean[] state_list) {
        this.item_state_list = state_list.clone();
    }

    public int getCount() {
        // setTextDataSource must be called before the list asks for its count, because the array
        // starts out null.
        return item_text_list.length;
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
                    .inflate(R.layout.hobby_item_layout, null);
            viewHolder.mainTitle = (TextView) view.findViewById(R.id.item_title);
            viewHolder.icon = (ImageView) view.findViewById(R.id.select_state);
        } else {
            viewHolder = (UserInfoViewHolder) view.getTag();
        }
        viewHolder.mainTitle.setText(item_text_list[position]);
        // The flag array must be at least as long as the label array.
        if(item_state_list[position]){
            viewHolder.icon.setImageResource(R.drawable.check_icon);
        }else{
            viewHolder.icon.setImageResource(R.drawable.uncheck_icon);
        }

        view.setTag(viewHolder);
        return view;
    }
}
