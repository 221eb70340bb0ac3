/*
 * Shows fixed, read-only lock service tips and a button that opens the phone dialer with a preset
 * number; nothing is sent to a server.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hp.android.tanggang.R;

public class OpenLockActivity extends Activity {
	public static final String scope = "C000005";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_openlock);
		initUI();
	}

	private void initUI() {
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		EditText detail = (EditText) findViewById(R.id.detail);
		// Together these make the EditText display-only: it shows no cursor and cannot take focus
		// by key or touch, so no keyboard appears.
		detail.setCursorVisible(false);
		detail.setFocusable(false);
		detail.setFocusableInTouchMode(false);
		detail
				.setText("开锁换锁小贴士:\n1.咨询商家是否有上门费或者其他的附加费用;\n2.开锁分为破坏锁芯与不破坏锁芯,具体采用方式依据不同品牌锁及现场具体状况而定;\n3.开锁前请仔细检查开锁人员工作证,从业人员资格证,提防不良商家;\n4.根据规定,开锁前需提供房产证或其他证明文件;");

		RelativeLayout call = (RelativeLayout) findViewById(R.id.call);
		call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(OpenLockActivity.this, "呼叫统一开锁公司",
						Toast.LENGTH_SHORT).show();
				// ACTION_DIAL only fills in the number in the dialer; the user still has to place
				// the call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:000-00000000"));
				startActivity(intent);
			}
		});

	}
}
