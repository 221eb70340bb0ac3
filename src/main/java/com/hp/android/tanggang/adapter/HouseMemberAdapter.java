/*
 * Lists household members from a JSON array, with each row showing the member's name, an optional
 * phone number and a check icon chosen by a parallel flag array. setTextDataSource keeps the
 * caller's array, while setStateDataSource copies the flags. Both must be set before the list asks
 * for its count or its rows.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseMemberAdapter extends BaseAdapter {

    public class UserInfoViewHolder {

        public TextView mainTitle;
        public ImageView icon;
        public TextView phone;

    }
    private Context mContext;

    private JSONArray memberArray;
    /**
     * These are per-instance fields, unlike the static arrays in HobbyAdapter, so each adapter
     * keeps its own members and flags.
     */
    private boolean[] item_state_list;

    public HouseMemberAdapter(Context context) {
        this.mContext = context;
    }

    public void setTextDataSource(JSONArray text_list) {
        this.memberArray = text_list;
    }

    public void setStateDataSource(boolean[] state_list) {
        this.item_state_list = state_list.clone();
    }

    public int getCount() {
        return memberArray.length();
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
                    .inflate(R.layout.house_member_item_layout, null);
            viewHolder.mainTitle = (TextView) view.findViewById(R.id.item_title);
            viewHolder.icon = (ImageView) view.findViewById(R.id.select_state);
            viewHolder.phone = (TextView) view.findViewById(R.id.phone);
        } else {
            viewHolder = (UserInfoViewHolder) view.getTag();
        }
        try {
            JSONObject obj = memberArray.getJSONObject(position);
            viewHolder.mainTitle.setText(obj.getString("customerName"));
            // Members without an smsMobileNo key get an empty phone text, which also clears any
            // number left on a recycled row.
            if(obj.has("smsMobileNo")){
                viewHolder.phone.setText(obj.getString("smsMobileNo"));
            }else{
                viewHolder.phone.setText("");
            }
            if (item_state_list[position]) {
                viewHolder.icon.setImageResource(R.drawable.check_icon);
            } else {
                viewHolder.icon.setImageResource(R.drawable.uncheck_icon);
            }
        } catch (JSONException e) {
            // If the entry or its customerName is missing, the phone and icon updates are skipped
            // and the row keeps its recycled content.
            e.printStackTrace();
        }
        view.setTag(viewHolder);
        return view;
    }
}
