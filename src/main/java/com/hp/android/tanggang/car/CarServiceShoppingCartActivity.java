/*
 * Shows the service cart. The activity owns the list of CarServiceCartItem entries and shares that
 * same list with CarServiceCartItemAdapter, which calls removeCartItemAt when a row's remove label
 * is tapped. Each change is followed by notifyDataSetChanged and a recount of the cart badge. The
 * back-button text reopens the order list, while the top back icon and the reserve button only
 * close the screen.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarServiceShoppingCartActivity extends BaseActivity implements View.OnClickListener {

	private String id;
	private ListView lvServiceList;
	private CarServiceCartItemAdapter adapter;
	private TextView tvCartNumber;
	
	/**
	 * The same list object is given to the adapter, so removals made here are what the adapter
	 * displays.
	 */
	private ArrayList<CarServiceCartItem> dataList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_service_cart);

		getUserInfo();
		initUI();
		initData();
	}

	private void initUI() {
		tvCartNumber = (TextView) findViewById(R.id.tvCartNumber);
		lvServiceList = (ListView) findViewById(R.id.lvServiceList);
		adapter = new CarServiceCartItemAdapter(this);
		lvServiceList.setAdapter(adapter);

		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.tvBackButton).setOnClickListener(this); // 返回
		findViewById(R.id.tvReserveButton).setOnClickListener(this); // 预约
	}

	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString(
					"userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		dataList = new ArrayList<CarServiceCartItem>();
		CarServiceCartItem item = new CarServiceCartItem("电脑洗车", "小型轿车");
		dataList.add(item);
		item = new CarServiceCartItem("全车打蜡", "龟牌丝光蜡");
		dataList.add(item);
		// This entry has no fields set, so it shows as a blank trailing row with no remove label
		// and cannot be removed.
		item = new CarServiceCartItem();
		dataList.add(item);

		adapter.setDatalist(dataList);
		adapter.notifyDataSetChanged();
		
		// The trailing blank entry is left out of the count, so two items plus the blank one show
		// "2".
		tvCartNumber.setText(String.valueOf(dataList.size()-1));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.tvBackButton:
			Intent intent = new Intent(this, CarServiceOrderActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tvReserveButton:
			finish();
			break;
		}
	}

	/**
	 * The position comes from the tapped row's tag. Removing an item shifts later items down by
	 * one; for example, removing index 0 from three entries leaves two and the badge reads "1".
	 */
	public void removeCartItemAt(int position) {
		dataList.remove(position);
		adapter.setDatalist(dataList);
		adapter.notifyDataSetChanged();
		tvCartNumber.setText(String.valueOf(dataList.size()-1));
	}

}
