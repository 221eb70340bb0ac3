/*
 * Insurance tab of the car section. It shows a car summary, a list of current insurance items and
 * a list of past insurance requests, all filled from fixed values in initData. Two instances of
 * the same row adapter drive the two lists. onCreate runs getUserInfo, initUI and initData in that
 * order, and initData needs the adapters that initUI creates. Tapping a history row opens the
 * order screen, the query button starts the multi-step quote flow, and the other tabs replace this
 * activity.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInsuranceHomeActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Filled from the stored user JSON by getUserInfo; it stays null if parsing fails.
     */
    private String id;
    private TextView tvCarNumber;
    private TextView tvCarOwner;
    private TextView tvInsuranceCompany;
    private ListView lvInsuranceItem;
    private ListView lvInsuranceHistory;
    /**
     * Both lists use the same adapter class, but each adapter gets its own list, so rows are not
     * shared.
     */
    private CarInsuranceInfoAdapter adapterItem;
    private CarInsuranceInfoAdapter adapterHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_insurance_home);

        getUserInfo();
        initUI();
        initData();
    }

    private void initUI() {
        tvCarNumber = (TextView) findViewById(R.id.tvCarNumber);
        tvCarOwner = (TextView) findViewById(R.id.tvCarOwner);
        tvInsuranceCompany = (TextView) findViewById(R.id.tvInsuranceCompany);
        lvInsuranceItem = (ListView) findViewById(R.id.lvInsuranceItem);
        adapterItem = new CarInsuranceInfoAdapter(this);
        lvInsuranceItem.setAdapter(adapterItem);
        lvInsuranceHistory = (ListView) findViewById(R.id.lvInsuranceHistory);
        adapterHistory = new CarInsuranceInfoAdapter(this);
        lvInsuranceHistory.setAdapter(adapterHistory);
        // Only the history list reacts to taps; the item list has no click listener.
        lvInsuranceHistory.setOnItemClickListener(this);

        // select car insurance
        findViewById(R.id.rlCarInsurance).setBackgroundColor(getResources().getColor(R.color.bottom_car_selected));
        ((ImageView) findViewById(R.id.ivCarInsurance)).setImageResource(R.drawable.icon_bottom_car_insurance_selected);
        ((TextView) findViewById(R.id.tvCarInsurance)).setTextColor(Color.WHITE);

        findViewById(R.id.rlMyCar).setOnClickListener(this);
        findViewById(R.id.rlCarMaintenance).setOnClickListener(this);
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvQueryInsuranceButton).setOnClickListener(this);
    }

    private void getUserInfo() {
        String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
        try {
            JSONObject jObj = new JSONObject(userinfo);
            JSONObject juser = jObj.getJSONObject("user");
            this.id = juser.getString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvQueryInsuranceButton:
                // Starts the quote flow on top of this tab. The tab stays alive, so backing out of
                // the flow returns here.
                Intent intent = new Intent(CarInsuranceHomeActivity.this, CarInsuranceQueryFillInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.rlMyCar:
                intent = new Intent(CarInsuranceHomeActivity.this, CarHomeActivity.class);
                startActivity(intent);
                // Finishing keeps a single tab activity on the back stack.
                finish();
                break;
            case R.id.rlCarMaintenance:
                intent = new Intent(CarInsuranceHomeActivity.this, CarServiceHomeActivity.class);
                startActivity(intent);
                finish();
                break;
        }

    }

    private void initData() {
        // show my car info
        tvCarNumber.setText("沪AXX123");
        tvCarOwner.setText("胡歌");
        tvInsuranceCompany.setText("中国平安");

        // show insurance item list
        ArrayList<CarInsuranceInfoItem> itemList = new ArrayList<CarInsuranceInfoItem>();
        // In this list, field1 is the item name and field2 and field3 are two dates. setChecked
        // makes the adapter show the check mark for that row.
        CarInsuranceInfoItem item = new CarInsuranceInfoItem();
        item.setField1("车辆损失险");
        item.setField2("2013-10-1");
        item.setField3("2014-10-1");
        itemList.add(item);
        item = new CarInsuranceInfoItem();
        item.setField1("全车盗抢");
        item.setField2("2013-10-1");
        item.setField3("2014-10-1");
        item.setChecked(true);
        itemList.add(item);
        // A bare item adds a trailing row with no fields set.
        itemList.add(new CarInsuranceInfoItem());
        // The adapter keeps this list by reference.
        adapterItem.setDatalist(itemList);
        // setDatalist only stores the list; notifyDataSetChanged makes the ListView ask the
        // adapter for rows again.
        adapterItem.notifyDataSetChanged();

        // show history insurance list
        ArrayList<CarInsuranceInfoItem> historyList = new ArrayList<CarInsuranceInfoItem>();
        item = new CarInsuranceInfoItem();
        // In the history list, field3 holds a status text instead of a second date, so the same
        // adapter columns mean different things per list.
        item.setField1("保险询价");
        item.setField2("2013-10-1");
        item.setField3("已回复");
        historyList.add(item);
        item = new CarInsuranceInfoItem();
        item.setField1("保险下单");
        item.setField2("2011-10-3");
        item.setField3("已结单");
        historyList.add(item);
        historyList.add(new CarInsuranceInfoItem());
        adapterHistory.setDatalist(historyList);
        adapterHistory.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        Intent intent = new Intent(CarInsuranceHomeActivity.this, CarInsuranceOrderActivity.class);
        startActivity(intent);
    }
}
