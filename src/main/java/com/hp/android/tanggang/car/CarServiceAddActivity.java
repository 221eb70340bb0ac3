/*
 * Shows the screen for adding a car service and routes its three buttons. Back only closes it; the
 * add-to-cart button opens CarServiceOrderActivity and the reserve button opens
 * CarServiceShoppingCartActivity, and both finish this screen after starting the next one. The
 * user id is read from common storage before the views are wired.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CarServiceAddActivity  extends BaseActivity implements View.OnClickListener {

	private String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_service_add);
		
		getUserInfo();
		initUI();
		initData();
	}

	private void initUI(){
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.tvAddToCart).setOnClickListener(this);	// 添加到购物车
		findViewById(R.id.tvReserve).setOnClickListener(this);		// 预约
	}

	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			// Reads user.userId from the stored JSON. If the JSON is malformed or a key is absent,
			// the exception is only printed and id stays null.
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initData() {
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.tvAddToCart:
			intent = new Intent(this, CarServiceOrderActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tvReserve:
			intent = new Intent(this, CarServiceShoppingCartActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}
	
}
