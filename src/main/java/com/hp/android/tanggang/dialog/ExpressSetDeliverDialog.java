/*
 * Lets the user pick one of two time options passed in by the caller, each shown as a row with a
 * select or unselect icon, and reports the choice through getSelectIdx() after dismissal.
 * selectIdx is 0 until a row is tapped and becomes 1 or 2 for the tapped row. Cancel resets it to
 * 0, while confirm dismisses without changing it, so confirming with no row tapped also yields 0.
 * The status argument only chooses the title string.
 */
package com.hp.android.tanggang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.tanggang.R;

public class ExpressSetDeliverDialog extends Dialog {

	private static int theme = R.style.Translucent_dialog;
	/**
	 * 0 means no choice or cancelled; 1 and 2 match the first and second rows.
	 */
	private int selectIdx = 0;

	private String time1;
	private String time2;
	private ImageView state1;
	private ImageView state2;
	private int status = 0;

	public ExpressSetDeliverDialog(Context context, String time1,String time2,int status) {
		super(context, theme);
		this.time1 = time1;
		this.time2 = time2;
		this.status = status;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_expresstime);

		FrameLayout cancelBtn = (FrameLayout) findViewById(R.id.cancel_btn);
		FrameLayout confirmBtn = (FrameLayout) findViewById(R.id.confirm_btn);
		
		RelativeLayout type1 = (RelativeLayout) findViewById(R.id.type_field1);
		RelativeLayout type2 = (RelativeLayout) findViewById(R.id.type_field2);
		state1 = (ImageView) findViewById(R.id.state1);
		state2 = (ImageView) findViewById(R.id.state2);
		TextView text1 = (TextView) findViewById(R.id.text1);
		TextView text2 = (TextView) findViewById(R.id.text2);
		TextView title = (TextView) findViewById(R.id.title);

		text1.setText(time1);
		text2.setText(time2);
		
		// Status 1 shows the select-time title, and any other value shows the change-time title.
		if(status == 1){
			title.setText(R.string.select_time_text);
		}else{
			title.setText(R.string.change_time_text);
		}

		type1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectIdx = 1;
				// Both icons are set on each tap, so the tapped row shows as selected and the
				// other as unselected, whatever was chosen before.
				state1.setImageResource(R.drawable.select);
				state2.setImageResource(R.drawable.unselect);
			}
		});

		type2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				selectIdx = 2;
				state2.setImageResource(R.drawable.select);
				state1.setImageResource(R.drawable.unselect);
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel clears any earlier choice, so the caller sees 0 just as when nothing was
				// selected.
				selectIdx = 0;
				dismiss();
			}
		});

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public int getSelectIdx() {
		return selectIdx;
	}

}
