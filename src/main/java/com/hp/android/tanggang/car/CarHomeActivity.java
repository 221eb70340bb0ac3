/*
 * Shows the signed-in user's car details on the "my car" tab of a three-tab bottom bar, and links
 * to the insurance and maintenance tabs. onCreate binds the views, reads the user id from stored
 * JSON, and then sends that id to the auto service. The reply callback fills the text views from
 * the first car returned. getUserInfo must run before showAutoInfo because the request carries
 * userId. Switching tabs starts the other activity and finishes this one, so tabs replace each
 * other rather than stack; the edit button opens its screen on top instead.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.model.AutoInfo;
import com.hp.android.tanggang.model.RequestUserId;
import com.hp.android.tanggang.model.ResponseListAuto;
import com.hp.android.tanggang.net.ApiService;
import com.hp.android.tanggang.net.RestClient;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CarHomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set by getUserInfo from the stored user JSON. It stays null if that JSON fails to parse, and
     * the request then carries a null id.
     */
    private String userId;
    private ImageView ivBanner;
    private TextView tvCompletePercent;
    private TextView tvCarCategory;
    private TextView tvCarBrand;
    private TextView tvCarModel;
    private TextView tvCarLicensePlateNumber;
    private TextView tvCarRegisteryDate;
    private TextView tvCarMileage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_home);

        // Views must be bound here, before the network callback can write to them.
        initUI();
        getUserInfo();
        showAutoInfo();
    }

    private void initUI() {
        tvCompletePercent = (TextView) findViewById(R.id.tvCompletePercent);
        tvCarCategory = (TextView) findViewById(R.id.tvCarCategory);
        tvCarBrand = (TextView) findViewById(R.id.tvCarBrand);
        tvCarModel = (TextView) findViewById(R.id.tvCarModel);
        tvCarLicensePlateNumber = (TextView) findViewById(R.id.tvCarLicensePlateNumber);
        tvCarRegisteryDate = (TextView) findViewById(R.id.tvCarRegisteryDate);
        tvCarMileage = (TextView) findViewById(R.id.tvCarMileage);
        ivBanner = (ImageView) findViewById(R.id.ivBanner);

        // select my car
        findViewById(R.id.rlMyCar).setBackgroundColor(getResources().getColor(R.color.bottom_car_selected));
        ((ImageView) findViewById(R.id.ivMyCar)).setImageResource(R.drawable.icon_bottom_car_car_selected);
        ((TextView) findViewById(R.id.tvMyCar)).setTextColor(Color.WHITE);

        // All four clickable views share this activity as their listener; onClick dispatches on
        // the view id.
        findViewById(R.id.ivBack).setOnClickListener(this);
        findViewById(R.id.rlCarInsurance).setOnClickListener(this);
        findViewById(R.id.rlCarMaintenance).setOnClickListener(this);
        findViewById(R.id.tvEditButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBack:
                finish();
                break;
            case R.id.tvEditButton:
                // Edit opens on top without finishing, so back returns here. The car data is
                // fetched only in onCreate.
                Intent intent = new Intent(CarHomeActivity.this, EditMyCarActivity.class);
                startActivity(intent);
                break;
            case R.id.rlCarInsurance:
                intent = new Intent(CarHomeActivity.this, CarInsuranceHomeActivity.class);
                startActivity(intent);
                // Finishing after starting the sibling tab keeps a single tab activity on the back
                // stack.
                finish();
                break;
            case R.id.rlCarMaintenance:
                intent = new Intent(CarHomeActivity.this, CarServiceHomeActivity.class);
                startActivity(intent);
                finish();
                break;
        }

    }

    private void showAutoInfo() {
        // pd is shown only when it exists and is not already showing.
        if (pd != null && !pd.isShowing()) {
            pd.show();
        }

        ApiService service = RestClient.getService();
        RequestUserId request = new RequestUserId();
        request.setUserId(userId);
        // The call is asynchronous: Retrofit delivers the reply later through this Callback, so
        // onCreate returns before any car data appears.
        service.getAuto(request, new Callback<ResponseListAuto>() {

            @Override
            public void failure(RetrofitError error) {
                // Any transport or conversion failure lands here. It shows a fixed network-error
                // toast, then dismisses pd if it is showing.
                Toast.makeText(CarHomeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }

            @Override
            public void success(ResponseListAuto resp, Response response) {
                if (resp != null) {
                    // Only the error code "00000000" is taken as success; any other code shows the
                    // server's error message instead.
                    if ("00000000".equals(resp.getErrorCode())) {
                        ArrayList<AutoInfo> autoList = resp.getAutoInfoList();
                        // With an empty list the fields keep their layout text. With several cars,
                        // only the first (index 0) is shown.
                        if (autoList.size() > 0) {
                            AutoInfo autoInfo = autoList.get(0);
                            // The category is a fixed string, not a field read from AutoInfo.
                            tvCarCategory.setText("小汽车");
                            tvCarBrand.setText(autoInfo.getAutoBrand());
                            tvCarModel.setText(autoInfo.getAutoModel());
                            tvCarLicensePlateNumber.setText(autoInfo.getAutoNumber());
                            tvCarRegisteryDate.setText(autoInfo.getRegisterDate());
                            tvCarMileage.setText(autoInfo.getRoadHaul());
                        }

                    } else {
                        Toast.makeText(CarHomeActivity.this, resp.getErrorMsg(), Toast.LENGTH_SHORT).show();
                    }
                }

                // Reached for a null body, an error code and a success alike, so pd is dismissed
                // whatever the reply held.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }
        });
    }

    private void getUserInfo() {
        // Reads the "userInfo" entry, expected as JSON shaped like {"user":{"userId":...}}. A JSON
        // error is only printed, leaving userId unset.
        String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
        try {
            JSONObject jObj = new JSONObject(userinfo);
            JSONObject juser = jObj.getJSONObject("user");
            this.userId = juser.getString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
