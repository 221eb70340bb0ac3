/*
 * Shows the payment confirmation for an Order from the launching Intent, splitting actAmt into a
 * product amount and freight, then hands off to a payment-method screen. onCreate loads the stored
 * user info before initUI, because initUI uses payPwdSetInd to decide whether to show the
 * payment-password hint. onResume queries the balance on a background thread. Until a query
 * succeeds, each resume retries. On success the handler sets balanceChecked and fills the money
 * breakdown through setMoneyDisplay. Confirm passes the balance and order on to
 * PaymentSelectActivity.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmActivity extends BaseActivity {

    private Order order;
    private String balance = "0.00";
    private String id;
    private TextView billMoneyText, productMoneyText, deliverFeeText, actualPayment;
    private RelativeLayout tipField;
    /**
     * Any value other than "Y", including this empty default, keeps the password-setup hint
     * visible.
     */
    private String payPwdSetInd = "";
    /**
     * Set only by message 10057. Once true, onResume stops querying, so returning from later
     * screens does not refresh the balance.
     */
    private boolean balanceChecked = false;
    private String payPwd;
    private String url;

    /**
     * Same message codes as the query thread sends. Only 10057 differs from a plain toast or
     * dialog toggle: it fills the product, freight and actual-payment fields, which keep their
     * layout defaults until then.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10057:
                    balanceChecked = true;
                    setMoneyDisplay();
                    break;
                case 10001:
                    Toast.makeText(PaymentConfirmActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    Toast.makeText(PaymentConfirmActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 10100:
                    if (pd != null && !pd.isShowing()) {
                        pd.show();
                    }
                    break;
                case 10101:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_confirm);
        // Precondition: a Serializable Order must be in the extras under "order"; with no extras,
        // getExtras() returns null.
        order = (Order) getIntent().getExtras().getSerializable("order");
        getUserInfo();
        initUI();
    }

    private void initUI() {
        // 　不同订单修改显示
        if (StringUtils.equals("H", order.orderType)) {
            // Repair orders (type H) reuse the two breakdown rows, relabelled with repair-fee
            // strings.
            TextView product_money_text = (TextView) findViewById(R.id.product_money_text);
            TextView deliver_money_text = (TextView) findViewById(R.id.deliver_money_text);
            product_money_text.setText(R.string.repair_fee2_text);
            deliver_money_text.setText(R.string.repair_fee1_text);
        }

        TextView orderIdText = (TextView) findViewById(R.id.title);
        orderIdText.setText("订单号:" + order.orderId);
        billMoneyText = (TextView) findViewById(R.id.bill_money_text);
        // The total appears at once; the breakdown waits for the balance query.
        billMoneyText.setText("￥" + order.actAmt);
        TextView setPaymentPwd = (TextView) findViewById(R.id.payment_pwd_text);

        productMoneyText = (TextView) findViewById(R.id.product_money);
        deliverFeeText = (TextView) findViewById(R.id.deliver_money);
        actualPayment = (TextView) findViewById(R.id.actual_payment);
        tipField = (RelativeLayout) findViewById(R.id.pay_pwd_field);

        // Visibility is set only here, from the value loaded in onCreate. Later reloads of
        // payPwdSetInd inside queryBalance do not reapply it.
        if (StringUtils.equals("Y", payPwdSetInd)) {
            tipField.setVisibility(View.GONE);
        } else {
            tipField.setVisibility(View.VISIBLE);
        }

        RelativeLayout confirmBtn = (RelativeLayout) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PaymentConfirmActivity.this, PaymentSelectActivity.class);
                // Before a successful query this passes the default "0.00"; the button is enabled
                // regardless.
                i.putExtra("balance", balance);
                i.putExtra("order", order);
                startActivity(i);
                // Plays R.anim.top for the incoming screen and no animation for this one.
                overridePendingTransition(R.anim.top,0);
            }
        });

        setPaymentPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(PaymentConfirmActivity.this, PaymentPwdSetupActivity.class);
                startActivity(i);
            }
        });

        ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!balanceChecked) {
            queryBalance();
        }
    }

    private void getUserInfo() {
        String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
        JSONObject user = null;
        try {
            // userId is nested under "user" while payPwdSetInd is top-level. If userId is missing,
            // the exception skips reading payPwdSetInd, which keeps its prior value.
            user = new JSONObject(userinfo);
            id = user.getJSONObject("user").getString("userId");
            payPwdSetInd = user.getString("payPwdSetInd");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void queryBalance() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    getUserInfo();
                    JSONObject json = new JSONObject();
                    json.put("userId", id);
                    String result = HttpUtil.prePostWithSign(PaymentConfirmActivity.this,
                            "/api/platform.proc?", "queryAcctBal", json.toString(), handler, true);
                    if (StringUtils.isEmpty(result) || StringUtils.equals("error", result)) {
                        handler.sendEmptyMessage(10001);
                        return;
                    }
                    JSONObject responseJson = new JSONObject(result);

                    String errCode = responseJson.getString("errorCode");
                    if (!StringUtils.equals("00000000", errCode)) {
                        Message msg = handler.obtainMessage();
                        msg.what = 10002;
                        msg.obj = responseJson.get("errorMsg");
                        handler.sendMessage(msg);
                        return;
                    }
                    if (responseJson.has("acctBalance")) {
                        balance = responseJson.getString("acctBalance");
                    }
                    handler.sendEmptyMessage(10057);
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            }
        };
        t.start();
    }

    /**
     * actAmt and freight must be numeric strings; a parse failure is not caught here. Example:
     * actAmt "25.00" and freight "3.00" give product ￥22.00, freight ￥3.00 and actual ￥25.00. With
     * freight above actAmt, the product amount is shown negative, for example 2.00 − 5.00 gives
     * ￥-3.00.
     */
    private void setMoneyDisplay() {
        billMoneyText.setText("￥" + order.actAmt);

        float deliverFee = Float.parseFloat(order.freight);
        float productMoney = Float.parseFloat(order.actAmt) - deliverFee;
        productMoneyText.setText("￥" + String.format("%.2f", productMoney));
        deliverFeeText.setText("￥" + String.format("%.2f", deliverFee));

        float bal = Float.parseFloat(balance);
        // Adding the parts back rebuilds actAmt in float precision, so the actual payment equals
        // the bill total up to rounding.
        float actualPay = productMoney + deliverFee;

        // Negative only when actAmt itself is negative, for example "-1.00" displays ￥0.00.
        if (actualPay < 0) {
            actualPay = 0;
        }

        actualPayment.setText("￥" + String.format("%.2f", actualPay));
    }
}
