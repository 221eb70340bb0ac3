/*
 * Shows one image full screen with no title bar, loading the "imgpath" extra with Glide and
 * falling back to a default picture if loading fails; tapping the image closes the screen.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.hp.android.tanggang.R;

public class ImageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_imageview);
		Bundle bundle = getIntent().getExtras();
		String path = bundle.getString("imgpath");
		ImageView img = (ImageView) findViewById(R.id.img);
		Glide.with(this).load(path)
			.error(R.drawable.defaultpic01).into(img);
		
		img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
