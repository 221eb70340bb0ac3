/*
 * Offers a short list of time slots that depends on the current hour and returns the one the user
 * picks to the calling activity. initUI builds the labels from a Calendar, moving to the next day
 * after 18:00, and keeps a parallel array of selection flags. Both arrays go to a HobbyAdapter.
 * Tapping a row leaves only that flag set and redraws the list. Confirm returns the label of the
 * selected row under "repairtime" with result code 100, and the back arrow just closes the screen.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.HobbyAdapter;

import java.util.Calendar;

public class SelectTimeActivity extends Activity {
	/**
	 * initUI overwrites both arrays before the adapter sees them, because its four hour ranges
	 * together cover every hour from 0 to 23.
	 */
	private String[] text_list = { "立即", "上午", "下午3点", "晚上8点" };
	private boolean[] state_list = { true,false,false,false};
	private HobbyAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selecttime);
		initUI();

	}

	private void initUI() {

		Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		if (hour >= 0 && hour < 12) {
			// Calendar.MONTH is zero-based, hence the +1, and no field is zero-padded, so a month
			// field of 0 and a day of 5 give "1" and "5" joined by dots.
			String time = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + ".";
			time += c.get(Calendar.DATE);
			text_list = new String[] { "立即", time + " 上午", time + " 下午", time + " 晚上18:00" };

		} else if (hour >= 12 && hour < 16) {
			String time = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + ".";
			time += c.get(Calendar.DATE);
			// Example: at 14:30 the hour is 14, so this branch builds three entries: the fixed
			// first option plus today's afternoon and 18:00 slots.
			text_list = new String[] { "立即", time + " 下午", time + " 晚上18:00" };

		} else if (hour >= 16 && hour < 18) {
			String time = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + ".";
			time += c.get(Calendar.DATE);
			text_list = new String[] { "立即", time + " 晚上18:00" };
		} else if (hour >= 18 && hour < 24) {
			// After 18:00 the offered slots are for the next day
			c.add(Calendar.DATE, 1);
			String time = c.get(Calendar.YEAR) + "." + (c.get(Calendar.MONTH) + 1) + ".";
			time += c.get(Calendar.DATE);
			text_list = new String[] { "立即", time + " 上午", time + " 下午", time + " 晚上18:00" };
		}
		// Rebuilt to match the length the chosen branch produced. Entry 0 starts selected, so
		// confirm has a choice even if the user taps nothing.
		state_list = new boolean[text_list.length];
		for (int i = 0; i < state_list.length; i++) {
			state_list[i] = false;
		}
		state_list[0] = true;
		ImageView confirm = (ImageView) findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the first set flag. The item listener keeps at most one flag set, so this
				// is the user's pick.
				int index=-1;
				for(int i = 0;i<state_list.length;i++){
					if(state_list[i]){
						index=i;
						break;
					}
				}
				if(index==-1){
					Toast.makeText(SelectTimeActivity.this, "请先选择一个维修时间", Toast.LENGTH_SHORT).show();
				}else{
					Intent data = new Intent();
					data.putExtra("repairtime", text_list[index]);
					setResult(100, data);
					finish();
				}
			}
		});
		ImageView back_img = (ImageView) findViewById(R.id.back_arrow);
		back_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView listview = (ListView) findViewById(R.id.listView1);
		adapter = new HobbyAdapter(this);
		adapter.setTextDataSource(text_list);
		adapter.setStateDataSource(state_list);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Makes the tapped position the only selected entry, then hands the flags back and
				// redraws.
				for (int i = 0; i < state_list.length; i++) {
					if (i == arg2) {
						state_list[i] = true;
					} else {
						state_list[i] = false;
					}
				}
				adapter.setStateDataSource(state_list);
				adapter.notifyDataSetChanged();
			}
		});
	}
}
