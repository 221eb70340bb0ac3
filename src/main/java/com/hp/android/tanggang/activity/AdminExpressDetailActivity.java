/*
 * Shows the sender and receiver details of an express shipment passed in under "expressinfo", with
 * the "woMemo" extra shown in the company field. It only displays data, and the back arrow closes
 * the screen.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.OutExpress;

public class AdminExpressDetailActivity extends BaseActivity{

	private String customerName;
	private OutExpress express;
	private String workOrderId;
	private String price;
	private String id;
	private String woMemo;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_express_detail);
		// getExtras() must be non-null and hold an OutExpress under "expressinfo", or initUI fails
		// when it reads express.
		express = (OutExpress) getIntent().getExtras().getSerializable("expressinfo");
		workOrderId = getIntent().getExtras().getString("workOrderId");
		woMemo = getIntent().getExtras().getString("woMemo");
		initUI();
	}
	
	private void initUI(){
		TextView sender_name = (TextView) findViewById(R.id.sender_name);
		TextView sender_phone = (TextView) findViewById(R.id.sender_phone);
		TextView sender_address = (TextView) findViewById(R.id.sender_address);
		TextView recivier_name = (TextView) findViewById(R.id.recivier_name);
		TextView recivier_phone = (TextView) findViewById(R.id.recivier_phone);
		TextView recivier_address = (TextView) findViewById(R.id.recivier_address);
		TextView companyText = (TextView) findViewById(R.id.express_company);
		sender_name.setText(express.SName);
		sender_phone.setText(express.SSmsNo);
		sender_address.setText(express.SAddressLine);
		recivier_name.setText(express.RName);
		recivier_phone.setText(express.RSmsNo);
		recivier_address.setText(express.RAddressLine);
		// The company field shows the woMemo extra, not a field of express.
		companyText.setText(woMemo);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener(){

			public void onClick(View arg0) {
				AdminExpressDetailActivity.this.finish();
			}
		});
	}
	
}
