/*
 * Backs a list of communities, with each row showing the name and a checked or unchecked icon from
 * a parallel flag array. The list comes from setCommunityList and the flags from
 * setStateDataSource. getCount follows the list, so the flag array must cover every list position.
 * Each row's distance is formatted as metre or kilometre text, although the distance view is then
 * hidden.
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
import com.hp.android.tanggang.common.AdvCommunity;

import java.util.ArrayList;
import java.util.List;

public class CommunityAdapter extends BaseAdapter {

    public static class ViewHolder {
        public TextView name;
        public ImageView state;
        public TextView distance;
    }

    private Context mContext;
    /**
     * Static, so all instances share one flag array. It starts empty, so flags must be set before
     * any row is drawn.
     */
    private static boolean[] item_state_list = new boolean[0];//记忆每一列的状态
    private List<AdvCommunity> communities = new ArrayList<AdvCommunity>();

    public void clearList() {
        communities.clear();
    }

    public CommunityAdapter(Context context) {
        this.mContext = context;
    }

    public int getCount() {
        return communities.size();
    }

    public void setCommunityList(List<AdvCommunity> artworkDTOList) {
        // Keeps the caller's list itself rather than a copy, so clearList empties that same list.
        this.communities = artworkDTOList;
    }
    
    public void setStateDataSource(boolean[] state_list) {
        this.item_state_list = state_list.clone();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup arg2) {

        ViewHolder viewHolder = null;

        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.commnuity_item_layout, null);
            viewHolder.name = (TextView) view.findViewById(R.id.community_name);
            viewHolder.state = (ImageView) view.findViewById(R.id.select_state);
            viewHolder.distance = (TextView) view.findViewById(R.id.distance);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        AdvCommunity community = communities.get(position);
        viewHolder.name.setText(community.commName);
        if(item_state_list[position]){
            viewHolder.state.setImageResource(R.drawable.check_icon);
        }else{
            viewHolder.state.setImageResource(R.drawable.uncheck_icon);
        }
        viewHolder.distance.setText(transferDistance(community.distance));
        viewHolder.distance.setVisibility(View.GONE);

        view.setTag(viewHolder);
        return view;
    }

    public String transferDistance(String distance) {
        String result;
        // Double.valueOf throws NumberFormatException for text that is not a number.
        double tempDis = Double.valueOf(distance);
        if (tempDis >= 1000) {
            tempDis = tempDis / 1000;
            // 保留1位小数
            result = String.valueOf(String.format("%.1f", tempDis)) + "km";
        } else {
            if (distance.contains(".")) {
                // Below 1000 the fraction is cut off, not rounded: 356.78 becomes 356m.
                String[] tempDisA = distance.split("\\.");
                result = String.valueOf(tempDisA[0]) + "m";
            } else {
                result = String.valueOf(distance) + "m";
            }
        }
        return result;
    }
}
