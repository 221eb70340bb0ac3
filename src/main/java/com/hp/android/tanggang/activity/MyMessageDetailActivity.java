/*
 * Shows one PushMessage taken from the "message" extra: the sender name, title, content and send
 * time each go into a TextView, and the back arrow closes the screen.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.PushMessage;

public class MyMessageDetailActivity extends Activity {

	private PushMessage message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymessage_detail);
		// Callers must supply this Serializable extra; MyMessageActivity puts the tapped list item
		// here.
		message = (PushMessage) this.getIntent().getExtras().getSerializable("message");
		initUI();
	}

	private void initUI() {
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.title_text);
		TextView title = (TextView) findViewById(R.id.title);
		TextView detail = (TextView) findViewById(R.id.detail);
		TextView date = (TextView) findViewById(R.id.date);
		title.setText("发件人:" + message.createCustName);
		titleText.setText(message.pushTitle);
		detail.setText(message.pushContent);
		date.setText("发送时间:" + message.pushTime);

	}
}
