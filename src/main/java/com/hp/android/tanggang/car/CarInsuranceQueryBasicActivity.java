/*
 * Middle step of the insurance quote flow, opened by the fill-info step and also by the order
 * screen's edit button. It underlines three link labels and wires up back, cancel and next. Next
 * starts the addition step and finishes this one, so each step replaces the previous one and back
 * skips the finished steps.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInsuranceQueryBasicActivity extends BaseActivity implements View.OnClickListener {
    private String id;
    /**
     * These three are kept as fields only to set their underline; no click listener is attached to
     * them.
     */
    private TextView tvLinkDlw;
    private TextView tvLinkThird;
    private TextView tvLinkPassenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_insurance_query_basic);

        getUserInfo();
        initUI();
        initData();
    }

    private void initUI() {
        tvLinkDlw = (TextView) findViewById(R.id.tvLinkDlw);
        tvLinkThird = (TextView) findViewById(R.id.tvLinkThird);
        tvLinkPassenger = (TextView) findViewById(R.id.tvLinkPassenger);

        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvCancel).setOnClickListener(this);
        findViewById(R.id.tvNext).setOnClickListener(this);

        // Underlines the three link labels by setting the flags of each view's own paint.
        tvLinkDlw.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvLinkThird.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tvLinkPassenger.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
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
            case R.id.tvNext:
                // Only next moves forward. Back and cancel close this step and return to whatever
                // screen lies below.
                if (isValid()) {
                    Intent intent = new Intent(CarInsuranceQueryBasicActivity.this,
                            CarInsuranceQueryAdditionActivity.class);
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
