/*
 * Shows the result screen after a submission; tapping the confirm image closes it.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.hp.android.tanggang.R;

public class SubmitResultActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submitresult);

		initUI();
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		// Finishing is the only action wired here, and no result is set for the caller.
		ImageView confirmArrow = (ImageView) findViewById(R.id.confirm);
		confirmArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

}
