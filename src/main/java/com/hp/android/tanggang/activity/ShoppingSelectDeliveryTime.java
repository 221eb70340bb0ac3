/*
 * Builds a list of delivery time slots from a merchant's delivery opening hours, shows it in a
 * picker and returns the picked text to the caller. Open and close times are turned into minutes
 * since midnight, and three slots are derived from them. Today's slots appear only while they have
 * not ended, followed by all three slots for each of the next two days. The picker's select
 * listener stores the chosen text as the view's tag, and the confirm button reads that tag back
 * into the result intent.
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
import java.util.Calendar;
import java.util.List;

public class ShoppingSelectDeliveryTime extends Activity {

	private TimePicker time_pv;
	private TextView confirm, cancel;
	private int position;
	private MerchantInfo merchantInfo;
	/**
	 * Bounds in minutes since midnight: start/end hold the parsed opening hours, and the numbered
	 * pairs are the early, middle and late slots.
	 */
	private int start,end,start1,end1,start2,end2,start3,end3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takeaway_select_deliverytime);
		time_pv = (TimePicker) findViewById(R.id.time_pv);
		// Echoed back unchanged in the result so the caller can tell which entry the chosen time
		// belongs to.
		position = getIntent().getIntExtra("position", 0);
		merchantInfo = (MerchantInfo)getIntent().getExtras().getSerializable("merchantInfo");
		
		TextView suggestion = (TextView) findViewById(R.id.suggestion);
		suggestion.setText(" ");
		confirm = (TextView) findViewById(R.id.confirm_btn);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent data = new Intent();
				// The tag is written only by the select listener set further down in onCreate.
				data.putExtra("time", (String) time_pv.getTag());
				data.putExtra("position", position);
				setResult(100, data);
				finish();
			}
		});
		cancel = (TextView) findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		List<String> data = new ArrayList<String>();
		// Type 0 and type 1 pick different fallbacks when the text can't be parsed: 09:00 for the
		// start and 24:00 for the end.
		start = getStoreOpenTime(merchantInfo.deliverySet.openStartTime,0);
		end = getStoreOpenTime(merchantInfo.deliverySet.openEndTime,1);
		
		// Early slot begins one hour after opening, never before 09:00. Opening at 08:00 (480)
		// gives 540, so the slot is 09:00-10:00.
		start1 = start+60; 
		start1 = (start1 < 9*60)?9*60:start1;
		end1 = start1+60;
		
		// Late slot begins three hours before closing, never after 17:00, and lasts two hours.
		// Closing at 22:00 (1320) gives 1140, which is capped to 1020, so the slot is 17:00-19:00.
		start3 = end-4*60+60;
		start3 = (start3 > 17*60)?17*60:start3;
		end3 = start3+2*60;
		
		// Middle slot begins on the whole hour at or below the midpoint of the other two starts,
		// because integer division by 60 drops the minutes: (540+1020)/2 = 780, so the slot is
		// 13:00-14:00.
		start2 = (start1+start3)/2/60*60;
		end2 = start2+60;
		
		Calendar c = Calendar.getInstance();
		int currentTime = c.get(Calendar.HOUR_OF_DAY)* 60 + c.get(Calendar.MINUTE);
		// A slot for today is offered only if the current time is before that slot's end.
		if(currentTime < end1){
			// Entries read year.month.day start-end. Calendar months are zero-based, hence the +1,
			// and month and day are not zero-padded.
			data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start1)+"-"+transIntToString(end1));
		}
		if(currentTime < end2){
			data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start2)+"-"+transIntToString(end2));
		}	
		if(currentTime < end3){
			data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start3)+"-"+transIntToString(end3));
		}
		
		// Calendar.add rolls over month and year ends, so the next two days come out right on any
		// date.
		c.add(Calendar.DATE, 1);
		
		data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start1)+"-"+transIntToString(end1));
		data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start2)+"-"+transIntToString(end2));
		data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start3)+"-"+transIntToString(end3));
	
		c.add(Calendar.DATE, 1);
		
		data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start1)+"-"+transIntToString(end1));
		data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start2)+"-"+transIntToString(end2));
		data.add(c.get(Calendar.YEAR)+"."+(c.get(Calendar.MONTH)+1)+"."+c.get(Calendar.DAY_OF_MONTH)+" "+transIntToString(start3)+"-"+transIntToString(end3));
		
		time_pv.setOnSelectListener(new TimePicker.onSelectListener() {

			@Override
			public void onSelect(String text) {
				time_pv.setTag(text);
			}
		});
		time_pv.setData(data);
	}
	
	/**
	 * Parses "H:M" into minutes since midnight, so "08:30" gives 510. Any failure, such as null
	 * text, a missing colon or a non-number, falls back to 540 for type 0 or 1440 for any other
	 * type.
	 */
	public int getStoreOpenTime(String time,int type){
		int i = 0;
		try{
			String[] tmp = time.split(":");
			i = Integer.parseInt(tmp[0])*60+Integer.parseInt(tmp[1]);
		}catch(Exception e){
			if(type == 0)
				i = 9*60;
			else
				i = 24*60;
		}
		return i;
	}
	
	/**
	 * Formats minutes since midnight as two-digit hours and minutes: 545 gives "09:05" and 1440
	 * gives "24:00". Hours are not wrapped at 24.
	 */
	public String transIntToString(int minutes){
		int hour = minutes/60;
		int minute = minutes%60;
		String h;
		String m;
		if(hour == 0)
			h = "00";
		else if(hour<10)
			h = "0"+hour;
		else
			h = String.valueOf(hour);
		
		if(minute == 0)
			m = "00";
		else if(minute<10)
			m = "0"+minute;
		else
			m = String.valueOf(minute);
		return h+":"+m;
	}
}
