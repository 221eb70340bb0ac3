/*
 * Shows the car service home tab: a list of service records and a bottom bar that draws the
 * maintenance tab as selected. initData fills the list with fixed sample records, hands them to
 * CarServiceRecordAdapter and refreshes it. The other tabs open the my-car and insurance screens
 * and finish this one. The reserve button opens the service order list on top of this screen.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarServiceHomeActivity extends BaseActivity implements View.OnClickListener {
	
	private String id;
	private ListView lvServiceRecord;
	private CarServiceRecordAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_service_home);
		
		getUserInfo();
		initUI();
		initData();
	}

	private void initUI(){
		lvServiceRecord = (ListView)findViewById(R.id.lvServiceRecord);
		adapter 		= new CarServiceRecordAdapter(this);
		lvServiceRecord.setAdapter(adapter);
		
		// Marks this screen's own tab as current by its colour, icon and white text. The other
		// tabs keep their layout defaults and only receive click listeners.
		findViewById(R.id.rlCarMaintenance).setBackgroundColor(getResources().getColor(R.color.bottom_car_selected));
		((ImageView)findViewById(R.id.ivCarMaintenance)).setImageResource(R.drawable.icon_bottom_car_maintenace_selected);
		((TextView)findViewById(R.id.tvCarMaintenance)).setTextColor(Color.WHITE);

		findViewById(R.id.rlMyCar).setOnClickListener(this);
		findViewById(R.id.rlCarInsurance).setOnClickListener(this);
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.tvAddReserve).setOnClickListener(this);
	}

	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The adapter holds this list by reference, and nothing is drawn from it until
	 * notifyDataSetChanged runs below.
	 */
	private void initData() {
		ArrayList<CarServiceRecord> dataList = new ArrayList<CarServiceRecord>();
		CarServiceRecord item = new CarServiceRecord();
		item.setProject("普通洗车");
		item.setOutlet("服务中心");
		item.setDate("13-10-1");
		item.setTime("10AM");
		item.setState("已完成");
		dataList.add(item);
		
		item = new CarServiceRecord();
		item.setProject("全车上蜡");
		item.setOutlet("服务中心");
		item.setDate("13-10-3");
		item.setTime("10AM");
		item.setState("已报价");
		dataList.add(item);
		
		// This record has every field unset, so it shows as a row with no text after the two
		// filled ones.
		item = new CarServiceRecord();
		dataList.add(item);
		
		adapter.setDatalist(dataList);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.ivBack:
			finish();
			break;
		case R.id.rlMyCar:
			intent = new Intent(this, CarHomeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.rlCarInsurance:
			intent = new Intent(this, CarInsuranceHomeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.tvAddReserve:
			// No finish here, so backing out of the order list returns to this screen.
			intent = new Intent(this, CarServiceOrderActivity.class);
			startActivity(intent);
			break;
		}
	}
	
}
