/*
 * Intro shown on first launch; its start button opens SplashActivity and closes this screen.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hp.android.tanggang.R;

/**
 * First-launch intro: one short page whose "立即体验" button opens the splash.
 */
public class FirstStartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_start);

		findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(FirstStartActivity.this, SplashActivity.class);
				startActivity(i);
				// Finishing here keeps Back on the splash from returning to the intro.
				finish();
			}
		});
	}
}
