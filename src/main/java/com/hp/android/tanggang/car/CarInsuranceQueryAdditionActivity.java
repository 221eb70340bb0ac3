/*
 * Final step of the insurance quote flow, opened by the basic step. Back and cancel close the
 * screen, and submit closes it once isValid passes. It reads the user id on create like the other
 * screens, but loads no data and sends no request.
 */
package com.hp.android.tanggang.car;

import android.os.Bundle;
import android.view.View;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CarInsuranceQueryAdditionActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Filled from the stored user JSON by getUserInfo; it stays null if parsing fails.
     */
    private String id;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_insurance_query_addition);

        getUserInfo();
        initUI();
        initData();
    }

    private void initUI() {
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.tvCancel).setOnClickListener(this);
        findViewById(R.id.tvSubmit).setOnClickListener(this);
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
        // Back, cancel and submit all end in finish. The earlier steps finished themselves, so
        // this returns to the screen that opened the flow.
        switch(v.getId()){
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvCancel:
                finish();
                break;
            case R.id.tvSubmit:
                if(isValid()){
                    finish();
                }
                break;
        }
    }
    private boolean isValid(){
        return true;
    }

}
