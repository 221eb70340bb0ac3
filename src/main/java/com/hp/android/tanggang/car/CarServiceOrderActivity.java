/*
 * Lists the car services that can be ordered, with a cart counter, and routes the user onward.
 * initData loads fixed sample services into CarServiceItemAdapter. Tapping any row opens
 * CarServiceAddActivity, and tapping the cart area opens CarServiceShoppingCartActivity. Both
 * routes finish this screen, so it is not left underneath.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarServiceOrderActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private String id;
	private ListView lvServiceList;
	private CarServiceItemAdapter adapter;
	private TextView tvCartNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_service_order);
		
		getUserInfo();
		initUI();
		initData();
	}

	private void initUI(){
		tvCartNumber = (TextView)findViewById(R.id.tvCartNumber);
		lvServiceList 	= (ListView)findViewById(R.id.lvServiceList);
		adapter 		= new CarServiceItemAdapter(this);
		lvServiceList.setAdapter(adapter);
		
		findViewById(R.id.ivBack).setOnClickListener(this);
		lvServiceList.setOnItemClickListener(this);
		findViewById(R.id.llShoppingCart).setOnClickListener(this);	// 购物车
	}

	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initData() {
		ArrayList<CarServiceItemInfo> dataList = new ArrayList<CarServiceItemInfo>();
		CarServiceItemInfo item = new CarServiceItemInfo("电脑洗车", "0.5", "30-80");
		dataList.add(item);
		item = new CarServiceItemInfo("全车打蜡", "2", "200-400");
		dataList.add(item);
		// This entry has no fields set and shows as a blank trailing row.
		item = new CarServiceItemInfo();
		dataList.add(item);
		
		adapter.setDatalist(dataList);
		adapter.notifyDataSetChanged();
		
		// The count is the list size minus one, which leaves out the trailing blank entry: three
		// entries give "2".
		tvCartNumber.setText(String.valueOf(dataList.size()-1));
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.llShoppingCart:
			Intent intent = new Intent(this, CarServiceShoppingCartActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, CarServiceAddActivity.class);
		startActivity(intent);
		finish();
	}
	
}
