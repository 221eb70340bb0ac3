/*
 * Shows a read-only detail of one sent express. onCreate takes womemo, price and an OutExpress
 * from the intent extras and loads the sender's name and id from stored user info. initUI then
 * fills the views: the title and the receiver and sender-address fields come from the express, the
 * sender name and phone come from storage, and the company view shows womemo.
 */
package com.hp.android.tanggang.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.OutExpress;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SendedExpressDetailActivity extends BaseActivity {

	private OutExpress express;
	private String womemo;
	private String price;
	private String customerName;
	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sended_express_detail);

		// All three values come from the same extras bundle, which must be present; the express
		// object is read directly by initUI.
		womemo = getIntent().getExtras().getString("womemo");
		price = getIntent().getExtras().getString("price");
		express = (OutExpress) getIntent().getExtras().getSerializable("express");

		getUserInfo();
		initUI();
	}

	private void initUI() {
		TextView title = (TextView) findViewById(R.id.title);
		TextView sender_name = (TextView) findViewById(R.id.sender_name);
		TextView sender_phone = (TextView) findViewById(R.id.sender_phone);
		TextView sender_address = (TextView) findViewById(R.id.sender_address);
		TextView recivier_name = (TextView) findViewById(R.id.recivier_name);
		TextView recivier_phone = (TextView) findViewById(R.id.recivier_phone);
		TextView recivier_address = (TextView) findViewById(R.id.recivier_address);
		TextView priceText = (TextView) findViewById(R.id.price);
		TextView companyText = (TextView) findViewById(R.id.express_company);
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);

		RelativeLayout priceField = (RelativeLayout) findViewById(R.id.bottom_field);

		// 回退
		backArrow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title.setText("收件人:" + express.RName);
		sender_name.setText(customerName);
		sender_phone.setText(id);
		sender_address.setText(express.SAddressLine);
		recivier_name.setText(express.RName);
		recivier_phone.setText(express.RSmsNo);
		recivier_address.setText(express.RAddressLine);
		companyText.setText(womemo);
		// The price row is made visible only for a non-empty price; otherwise it keeps the
		// visibility set by the layout.
		if (!StringUtils.isEmpty(price)) {
			priceField.setVisibility(View.VISIBLE);
			priceText.setText(price);
		}

	}

	/**
	 * Reads customer.customerName and user.userId from the stored userInfo JSON. On a
	 * JSONException the fields not yet set stay null, and the matching views receive null text.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			JSONObject customer = json.getJSONObject("customer");
			customerName = customer.getString("customerName");
			JSONObject user = json.getJSONObject("user");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
