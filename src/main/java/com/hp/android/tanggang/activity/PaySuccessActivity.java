/*
 * Shows the screen after a payment for an Order passed in the launching Intent's extras under
 * "order", with the amount paid and the account balance. onCreate reads the order and builds the
 * views. onResume starts a background thread that sends a signed "queryAcctBal" request and
 * reports back only through message codes posted to the main-thread handler. A "check bill" row
 * leads to a follow-up screen, chosen from the order type and the "payfrom" value in common
 * storage. The back key is consumed, so that row is the way out.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySuccessActivity extends BaseActivity {

    private Order order;
    private TextView accountBalanceText;
    private String id;
    /**
     * Shown until a balance query succeeds; written on the query thread and read on the main
     * thread when message 10057 arrives.
     */
    private String balance = "0.00";

    /**
     * Runs on the main thread, so the query thread never touches views directly. 10057 refreshes
     * the balance text, 10001 and 10002 show toasts, and 10100 and 10101 show or dismiss the
     * inherited progress dialog pd if it exists.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10057:
                    accountBalanceText.setText("账户余额:" + balance + "元");
                    break;
                case 10001:
                    Toast.makeText(PaySuccessActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                case 10002:
                    // Needs a non-null msg.obj; queryBalance fills it with the server's errorMsg.
                    Toast.makeText(PaySuccessActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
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

        setContentView(R.layout.activity_paysuccess);
        // Precondition: the caller must put a Serializable Order under "order". getExtras()
        // returns null when the Intent carries no extras, and the cast fails for any other type.
        order = (Order) getIntent().getExtras().getSerializable("order");
        initUI();
    }

    private void initUI() {
        TextView checkBillText = (TextView) findViewById(R.id.check_bill_text);
        TextView payAmountText = (TextView) findViewById(R.id.pay_amount_text);
        payAmountText.setText("支付金额:" + order.actAmt + "元");
        accountBalanceText = (TextView) findViewById(R.id.account_balance1_text);
        accountBalanceText.setText("账户余额:" + balance + "元");

        RelativeLayout checkBill = (RelativeLayout) findViewById(R.id.check_bill);
        // Type C marks the application's takeaway product list for refresh and type G the shopping
        // list. Other types set no flag.
        if (StringUtils.equals("C", order.orderType)) {
            ((SdyApplication) getApplication()).takeawayProductNeedRefresh = true;
        } else if (StringUtils.equals("G", order.orderType)) {
            ((SdyApplication) getApplication()).shoppingProductNeedRefresh = true;
        }

        checkBill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than cached, so the stored value current at the moment
                // of the tap decides the route.
                String from = InformationUtil.getCommonStorageData(PaySuccessActivity.this, "payfrom");
                // Empty or "other" routes by order type alone, for example B to property payment
                // and X to laundry bills.
                if (StringUtils.isEmpty(from) || StringUtils.equals("other", from)) {
                    Intent i = new Intent();
                    if (StringUtils.equals("B", order.orderType)) {
                        i = new Intent(PaySuccessActivity.this, PropertyPaymentActivity.class);
                    } else if (StringUtils.equals("C", order.orderType)) {
                        i = new Intent(PaySuccessActivity.this, TakeawayBillActivity.class);
                    } else if (StringUtils.equals("H", order.orderType)) {
                        i = new Intent(PaySuccessActivity.this, PropertyRepairActivity.class);
                    } else if (StringUtils.equals("F", order.orderType)) {
                        i = new Intent(PaySuccessActivity.this, MyWalletActivity.class);
                    } else if (StringUtils.equals("J", order.orderType)) {
                        i = new Intent(PaySuccessActivity.this, MyExpressActivity.class);
                    } else if (StringUtils.equals("G", order.orderType)) {
                        i = new Intent(PaySuccessActivity.this, ShoppingBillActivity.class);
                    } else if (StringUtils.equals("X", order.orderType)) {
                        i = new Intent(PaySuccessActivity.this, LaundryBillActivity.class);
                    }
                    // An order type not listed above leaves the Intent without a component, so the
                    // tap does nothing and the screen stays, with back still blocked.
                    if (i.getComponent() == null) {
                        return;
                    }
                    // If the target is already in the back stack, CLEAR_TOP removes the activities
                    // above it; finish() then removes this screen as well.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                } else {
                    // Merged payments navigate only for order type "Z"; any other type makes the
                    // tap a no-op.
                    if (StringUtils.equals("shoppingMerge", from)) {
                        if (StringUtils.equals(order.orderType, "Z")) {
                            Intent i = new Intent(PaySuccessActivity.this, ShoppingBillActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else if (StringUtils.equals("takeawayMerge", from)) {
                        if (StringUtils.equals(order.orderType, "Z")) {
                            Intent i = new Intent(PaySuccessActivity.this, TakeawayBillActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    } else {
                        // Any other payfrom value sends laundry orders to their query screen and
                        // every other type to BillQueryActivity, which receives the type as the
                        // "type" extra.
                        if (StringUtils.equals(order.orderType, "X")) {
                            Intent i = new Intent(PaySuccessActivity.this, LaundryBillQueryActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        } else {
                            Intent i = new Intent(PaySuccessActivity.this, BillQueryActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("type", order.orderType);
                            startActivity(i);
                            finish();
                        }
                    }
                }
            }
        });

        // The label follows the same branching as the click handler. An unlisted type with an
        // empty or "other" source keeps the layout's default text.
        String from = InformationUtil.getCommonStorageData(this, "payfrom");
        if (StringUtils.isEmpty(from) || StringUtils.equals("other", from)) {
            if (StringUtils.equals("B", order.orderType)) {
                checkBillText.setText("查看物业账单");
            } else if (StringUtils.equals("C", order.orderType)) {
                checkBillText.setText("查看外卖订单");
            } else if (StringUtils.equals("H", order.orderType)) {
                checkBillText.setText("查看报修单");
            } else if (StringUtils.equals("F", order.orderType)) {
                checkBillText.setText("查看我的钱包");
            } else if (StringUtils.equals("J", order.orderType)) {
                checkBillText.setText("查看我的快递");
            } else if (StringUtils.equals("G", order.orderType)) {
                checkBillText.setText("查看购物订单");
            } else if (StringUtils.equals("X", order.orderType)) {
                checkBillText.setText("查看洗衣订单");
            }
        } else {
            checkBillText.setText("查看我的订单");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the balance is fetched again each time the screen returns to
        // the foreground.
        queryBalance();
    }

    /**
     * Fills id from the stored "userInfo" JSON at user.userId. On JSONException id keeps its
     * previous value, which is null on first use.
     */
    private void getUserInfo() {
        String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
        JSONObject user = null;
        try {
            user = new JSONObject(userinfo).getJSONObject("user");
            id = user.getString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The request runs on a new thread because prePostWithSign returns its result synchronously.
     * An empty or "error" result or a JSONException (for example, no errorCode) posts 10001. An
     * errorCode other than "00000000" posts 10002 with errorMsg. Otherwise it posts 10057.
     */
    private void queryBalance() {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    getUserInfo();
                    JSONObject json = new JSONObject();
                    json.put("userId", id);
                    String result = HttpUtil.prePostWithSign(PaySuccessActivity.this,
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
                    // Without acctBalance the previous value stays, and 10057 still redraws it.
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
     * Returns true for the back key, consuming it; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        //不允许按返回键返回
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
