/*
 * Shows notices as rows with a title, shortened content and an icon chosen only by row position,
 * reusing row views through a holder kept in each view's tag. setNoticeArray must be called before
 * the list asks for rows, and getCount follows the size of the copied list.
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
import com.hp.android.tanggang.common.Notice;

import java.util.ArrayList;

public class AnounncementAdapter extends BaseAdapter{
	private ArrayList<Notice> notices = new ArrayList<>();
	private Context mContext;
	public AnounncementAdapter(Context context){
		mContext = context;
	}
	public void setNoticeArray(ArrayList<Notice> al){
		notices = (ArrayList<Notice>) al.clone();
	}
	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	public class UserInfoViewHolder{
		public TextView mainTitle;
		public TextView detail;
		public ImageView icon;
	}
	/**
	 * This array is indexed by list position, repeating from the start after position 3. Each value
	 * selects an entry in icon_list.
	 */
	private static int[] icon_type = {1, 0, 2, 1};
	private static int[] icon_list = {R.drawable.icon_notice_water, R.drawable.icon_notice_electricity, R.drawable.icon_notice_fire};
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserInfoViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new UserInfoViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.announcement_item_layout, null);
			viewHolder.mainTitle = (TextView) convertView.findViewById(R.id.announce_title);
			viewHolder.detail = (TextView) convertView.findViewById(R.id.announce_detail);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.announce_type);
		}else{
			viewHolder = (UserInfoViewHolder) convertView.getTag();
		}
		Notice notice = notices.get(position);
		viewHolder.mainTitle.setText(notice.noticeTitle);
		// Content longer than 40 characters is cut: a 50-character text shows its first 40
		// characters plus "...", while a text of exactly 40 characters shows in full.
		if(notice.noticeContent.length()>40){
			viewHolder.detail.setText(notice.noticeContent.substring(0, 40) + "...");
		}else{
			viewHolder.detail.setText(notice.noticeContent);
		}
		// Worked example: position 5 gives 5 % 4 = 1, icon_type[1] is 0, so icon_list[0] is drawn.
		// The notice's own data plays no part in the choice.
		viewHolder.icon.setImageResource(icon_list[icon_type[position % icon_type.length]]);
		convertView.setTag(viewHolder);
		return convertView;
	}
}
