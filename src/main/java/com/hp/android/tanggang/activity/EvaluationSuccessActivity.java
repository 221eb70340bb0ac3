/*
 * Shown after an evaluation succeeds. It registers itself with the application's
 * temporary-activity list and offers two ways out.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;

/**
 * 评价成功界面
 * 
 */

public class EvaluationSuccessActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evalution_success);
		SdyApplication.getInstance().addTmpActivity(this);
		initUI();
	}
	
	private void initUI() {
		RelativeLayout checkBill=(RelativeLayout) this.findViewById(R.id.check_bill);
		RelativeLayout goHome=(RelativeLayout) this.findViewById(R.id.go_home);
		
		goHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(EvaluationSuccessActivity.this,HomeActivity.class);
				// CLEAR_TOP brings an existing HomeActivity forward and removes the activities
				// above it; this screen also finishes.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
		checkBill.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only closes this screen, returning to the previous one in the back stack.
				finish();
			}
		});
	}
}
