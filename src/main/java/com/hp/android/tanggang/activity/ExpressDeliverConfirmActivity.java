/*
 * Confirms an express delivery, showing the parcel title and either the delivery time or a
 * cancellation notice, all taken from intent extras.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.R;

/**
 * 快递派送确认界面
 *
 */
public class ExpressDeliverConfirmActivity extends Activity {
	
	private String title;
	private String time;
	private int type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_deliver_confirm);
		// The extras keys odrdeid, delivertime and type are read as spelled here, and getExtras
		// must not return null.
		title=(String) getIntent().getExtras().getString("odrdeid");
		time=(String) getIntent().getExtras().getString("delivertime");
		type=getIntent().getExtras().getInt("type");
		initUI();
	}
	
	private void initUI() {
		ImageView confirmArrow=(ImageView)this.findViewById(R.id.confirm);
		confirmArrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Confirm only closes the screen.
				ExpressDeliverConfirmActivity.this.finish();
			}
		});
		
		TextView titleText=(TextView) this.findViewById(R.id.title);
		TextView timeText=(TextView) this.findViewById(R.id.time);
		
		titleText.setText("您的快递:"+title);
		// Type 1 shows the time in blue through an HTML font tag. Any other type, including 0 when
		// the extra is absent, shows the self-pickup notice.
		if(type==1){
			timeText.setText(Html.fromHtml("将于<font color='#3498f9'>"+time+"上门</font>送件"));
		}else{
			timeText.setText("已取消派送,请去物业办公室自取");
		}
	}

}
