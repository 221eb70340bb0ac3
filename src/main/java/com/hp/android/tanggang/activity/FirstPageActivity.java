/*
 * Routes app start: a stored "first" value other than "Y" goes to SplashActivity, while an empty
 * value or "Y" stores "N" and opens FirstStartActivity.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;

public class FirstPageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String first = InformationUtil.getStorageInfo(this, "first");
		// The first launch has no value and shows the intro; because "N" is stored, later launches
		// go to the splash.
		if(!StringUtils.isEmpty(first) && !StringUtils.equals("Y", first)){
			Intent i = new Intent(FirstPageActivity.this, SplashActivity.class);
			startActivity(i);
			finish();
		}else{
			InformationUtil.setStorageInfo(this, "first", "N");
			Intent i = new Intent(FirstPageActivity.this, FirstStartActivity.class);
			startActivity(i);
			finish();
		}
	}
}
