/*
 * Lets the user pick a delivery time slot from the merchant's opening hours and returns it as a
 * result. onCreate turns the opening and closing times into minutes since midnight, steps between
 * them by the delivery interval, and keeps only slots starting after the current time. The
 * picker's select listener stores the chosen label in its tag, and confirm returns that label with
 * the incoming position under result code 100.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.MerchantInfo;
import com.hp.android.tanggang.view.TimePicker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TakeawaySelectDeliveryTime extends Activity {
	
	private TimePicker time_pv;
	private TextView confirm;
	private TextView cancel;
	private int position;
	private int start;
	private int end;
	private MerchantInfo m;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takeaway_select_deliverytime);
		time_pv = (TimePicker) findViewById(R.id.time_pv);
		position = getIntent().getIntExtra("position", 0);
        m = (MerchantInfo)getIntent().getExtras().getSerializable("merchantInfo");
		TextView suggestion = (TextView) findViewById(R.id.suggestion);
		suggestion.setText(" ");
		confirm = (TextView) findViewById(R.id.confirm_btn);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				// The tag holds the last text passed to onSelect, or null if nothing was selected.
				data.putExtra("time", (String) time_pv.getTag());
				data.putExtra("position", position);
				setResult(100, data);
				finish();
			}
		});
		cancel = (TextView) findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		List<String> data = new ArrayList<String>();
		// Example: "09:00" gives 540, "21:30" gives 1290, interval 30 yields "09:00-09:30" up to
		// "21:00-21:30"; with interval 45 the last slot is cut off at 21:30.
		start = getStoreOpenTime(m.deliverySet.openStartTime,0);
		end = getStoreOpenTime(m.deliverySet.openEndTime,1);
		int span = Integer.parseInt(m.deliverySet.deliveryIntervalTime);

        Date date = new Date();
        // Minutes since local midnight, the same unit as start and end.
        int currentTime = date.getHours()*60 + date.getMinutes();

		for (int i = start; i < end; i += span) {
			String timeStr = transIntToString(i) + "-";
			if (i + span > end)
				timeStr += transIntToString(end);
			else
				timeStr += transIntToString(i + span);
            // Strictly later than now, so a slot starting this minute is dropped.
            if (i>currentTime)
            data.add(timeStr);
		}
        // With no future slot left before closing, a single slot from now until closing is offered.
        if (data.size() ==0 && currentTime < end) {
            String ts = transIntToString(currentTime);
            data.add(ts + "-" + transIntToString(end));
        }

		time_pv.setOnSelectListener(new TimePicker.onSelectListener() {

			@Override
			public void onSelect(String text) {
				time_pv.setTag(text);
			}
		});
		time_pv.setData(data);
	}

	/**
	 * Parses "H:MM" into minutes since midnight; any failure, including null or a missing colon,
	 * falls back to 540 for type 0 and 1440 for any other type.
	 */
	public int getStoreOpenTime(String time,int type){
		int openTime = 0;
		try{
			String[] tmp = time.split(":");
			openTime = (Integer.parseInt(tmp[0])*60)+Integer.parseInt(tmp[1]);
		}catch(Exception e){
			if(type == 0){
				openTime = 540;
			}else{
				openTime = 24*60;
			}
		}	
		return openTime;
	}
	
	/**
	 * Zero-pads both parts: 545 gives "09:05" and 1440 gives "24:00".
	 */
	public String transIntToString(int time){
		String str = "";
		int hours = time/60;
        String sh;
        if (hours == 0)
            sh = "00";
        else if (hours<10)
            sh = "0" + hours;
        else
            sh = String.valueOf(hours);
		int minutes = time % 60;
        String sm;
        if (minutes == 0)
            sm = "00";
        else if (minutes<10)
            sm = "0" + minutes;
        else sm = String.valueOf(minutes);
        str +=  sh + ":" + sm;
		return str;
	}
}
