/*
 * Shows a parcel's tracking history as a vertical timeline, one row per JSON object in the array
 * given to setTrackList. Each row reads the event text from the context key and the time from the
 * time key. The first row gets a distinct icon and no line above it. The last row gets no line or
 * divider below it, so the rows join into one unbroken track.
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

public class ExpressTrackAdapter extends BaseAdapter {

    public class UserInfoViewHolder {

        public TextView date;
        public TextView title;
        public ImageView img;
        public View topline;
        public View bottomline;
        public View split;
    }

    private Context mContext;

    public ExpressTrackAdapter(Context mContex) {
        this.mContext = mContex;
    }

    /**
     * Starts empty, so getCount returns 0 until a track array is set; setTrackList keeps the
     * caller's array, not a copy.
     */
    private JSONArray detail = new JSONArray();

    public void setTrackList(JSONArray detail) {
        this.detail = detail;
    }

    public int getCount() {
        return detail.length();
    }

    @Override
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
                    .inflate(R.layout.express_track_item_layout, null);
            viewHolder.date = (TextView) view.findViewById(R.id.date);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.topline = view.findViewById(R.id.top_line);
            viewHolder.bottomline = view.findViewById(R.id.bottom_line);
            viewHolder.split = view.findViewById(R.id.split);
            viewHolder.img = (ImageView) view.findViewById(R.id.img);
        } else {
            viewHolder = (UserInfoViewHolder) view.getTag();
        }
        try {
            JSONObject data = detail.getJSONObject(position);
            viewHolder.title.setText(data.getString("context"));
            viewHolder.date.setText(data.getString("time"));
            if(position==0){
                viewHolder.img.setImageResource(R.drawable.address3);
                viewHolder.topline.setVisibility(View.GONE);
            }else{
                viewHolder.topline.setVisibility(View.VISIBLE);
                viewHolder.img.setImageResource(R.drawable.expire);
            }
            // With a single entry both rules apply: the row gets the first-row icon and has no
            // lines above or below it.
            if(position<detail.length()-1){
                viewHolder.split.setVisibility(View.VISIBLE);
                viewHolder.bottomline.setVisibility(View.VISIBLE);
            }else{
                viewHolder.split.setVisibility(View.GONE);
                viewHolder.bottomline.setVisibility(View.GONE);
            }
            
            
        } catch (JSONException e) {
            // A missing key or a non-object entry only logs the error, and the row keeps whatever
            // text and lines the recycled view last had.
            e.printStackTrace();
        }
        // The holder is stored on the view so that recycled views skip the findViewById lookups.
        view.setTag(viewHolder);

        return view;
    }
}
