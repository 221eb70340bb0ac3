/*
 * Shows one of two agreement texts under a back arrow, chosen by the "type" extra.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;

/**
 * Shows an agreement text. Extra "type": 1 = 用户注册协议, 2 = 快递寄件协议.
 */
public class UserAgreementActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_agreement);

		// The default is 1, and any value other than 2 shows the registration agreement.
		int type = getIntent().getIntExtra("type", 1);
		TextView title = (TextView) findViewById(R.id.title_text);
		TextView content = (TextView) findViewById(R.id.content);
		if (type == 2) {
			title.setText(R.string.agreement_express_title);
			content.setText(R.string.agreement_express_text);
		} else {
			title.setText(R.string.agreement_register_title);
			content.setText(R.string.agreement_register_text);
		}

		ImageView back = (ImageView) findViewById(R.id.back_arrow);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
