/*
 * Order summary screen of the insurance flow. It lists label/value pairs for the total, the start
 * date, each coverage, vehicle tax and discount, taken from fixed values in initData. Edit sends
 * the user back to the basic query step and closes this screen; the order button closes it when
 * isValid passes. onCreate reads the user id, builds the views and then fills the list. The
 * adapter must exist before initData hands it the data.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInsuranceOrderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled from the stored user JSON by getUserInfo; it stays null if parsing fails.
     */
    private String id;
    private ListView lvOrderInfo;
    private CarInsuranceOrderItemAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_insurance_order);

        // getUserInfo does not touch views, so it can run before initUI; initData must come after
        // initUI.
        getUserInfo();
        initUI();
        initData();
    }

    private void initUI() {
        lvOrderInfo = (ListView) findViewById(R.id.lvOrderInfo);
        adapter = new CarInsuranceOrderItemAdapter(this);
        lvOrderInfo.setAdapter(adapter);

        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvEdit).setOnClickListener(this);
        findViewById(R.id.tvOrder).setOnClickListener(this);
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

    private void initData() {
        ArrayList<CarInsuranceOrderItem> dataList = new ArrayList<CarInsuranceOrderItem>();
        // Each row is a label and a preformatted value string with its unit already attached. No
        // arithmetic is done on these values.
        CarInsuranceOrderItem item = new CarInsuranceOrderItem("总价", "3000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("商业险生效日期", "2015-10-1");
        dataList.add(item);
        item = new CarInsuranceOrderItem("车辆损失险", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("三者险", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("全车盗抢", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("司机座位责任", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("乘客座位责任", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("交强险", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("不计免赔特约条款", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("自燃险", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("玻璃单独破碎险", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("车身划痕险", "100000.00元");
        dataList.add(item);
        item = new CarInsuranceOrderItem("车船税", "400.00元");
        dataList.add(item);
        // The discount is a bare number string with no unit, unlike the other rows.
        item = new CarInsuranceOrderItem("折扣", "6.5");
        dataList.add(item);

        adapter.setDatalist(dataList);
        // Makes the ListView re-read the adapter after the new list is set.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvEdit:
                // Edit restarts at the basic query step and closes this screen, so back from that
                // step does not return here.
                Intent intent = new Intent(CarInsuranceOrderActivity.this, CarInsuranceQueryBasicActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.tvOrder:
                // With isValid as written, every tap on the order button closes the screen.
                if (isValid()) {
                    finish();
                }
                break;
        }
    }

    private boolean isValid() {
        return true;
    }
}
