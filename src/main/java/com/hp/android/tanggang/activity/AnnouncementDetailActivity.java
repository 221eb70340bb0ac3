/*
 * Shows a single notice passed in the Intent's "notice" extra: its title in both the header and
 * the body, the date part of its time, and its content in a non-editable text field. The back
 * arrow only finishes the activity.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Notice;

public class AnnouncementDetailActivity extends Activity {

	private Notice notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_announce_detail);

		notice = (Notice) getIntent().getExtras().getSerializable("notice");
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
		TextView date = (TextView) findViewById(R.id.date);
		TextView title = (TextView) findViewById(R.id.title);
		EditText detail = (EditText) findViewById(R.id.detail);
		// read-only text field
		detail.setCursorVisible(false);
		detail.setFocusable(false);
		detail.setFocusableInTouchMode(false);
		// Keeps only the text before the first space, so "A B" shows as "A"; a time with no space
		// is shown whole.
		date.setText(notice.noticeTime.split(" ")[0]);
		title.setText(notice.noticeTitle);
		titleText.setText(notice.noticeTitle);
		detail.setText(notice.noticeContent);
	}
}
