/*
 * First step of the insurance quote flow, opened by the query button on the insurance tab. It
 * reads the user id and wires up back, cancel and next. Next hands over to the basic step and
 * finishes this screen, so only one step of the flow sits on the back stack at a time.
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

public class CarInsuranceQueryFillInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled from the stored user JSON by getUserInfo; it stays null if parsing fails.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_insurance_query);

        getUserInfo();
        initUI();
        initData();
    }

    private void initUI() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvCancel).setOnClickListener(this);
        findViewById(R.id.tvNext).setOnClickListener(this);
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvCancel:
                finish();
                break;
            // Only next moves forward. Back and cancel end the flow and return to the screen that
            // opened it.
            case R.id.tvNext:
                if (isValid()) {
                    Intent intent = new Intent(CarInsuranceQueryFillInfoActivity.this,
                            CarInsuranceQueryBasicActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    private boolean isValid() {
        return true;
    }

}
