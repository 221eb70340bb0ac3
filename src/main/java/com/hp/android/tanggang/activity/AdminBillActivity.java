/*
 * Lists a merchant's orders and lets the operator act on them. onResume starts a background query
 * whose result reaches the main thread as a message to handler, which replaces orders and rebinds
 * the list through setBillList. Row actions arrive as BILLACTION messages: accepting actions send
 * a status update on a worker thread and, on success, trigger a fresh query, while refusals open a
 * separate screen and the list reloads when this screen resumes. orders is only assigned on the
 * main thread, inside handler.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AdminBillAdapter;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *订单管理界面
 */
public class AdminBillActivity extends BaseActivity {

    /**
     * Message code for a row action; arg1 holds the row index into orders and arg2 the action
     * number.
     */
    private final static int BILLACTION = 2000;

    private ListView listView;
    
    /**
     * The list currently shown; row clicks and row actions index into it, so it must stay the same
     * list last handed to the adapter.
     */
    private ArrayList<Order> orders = new ArrayList<Order>();
    private AdminBillAdapter adapter;
    private Merchant merchant;

    /**
     * userId taken from stored user info by getUserInfo just before each status update.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_bill);
        // The merchant must arrive as a Serializable extra named merchant; its merchantCode drives
        // every query, and it is passed on to the search screen.
        merchant = (Merchant) getIntent().getExtras().getSerializable("merchant");
        initUI();
    }

    private void initUI() {
        ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
        backarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView search = (ImageView) findViewById(R.id.bill_search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AdminBillActivity.this, AdminBillQueryActivity.class);
                i.putExtra("merchant", merchant);
                startActivity(i);
            }
        });
        adapter = new AdminBillAdapter(AdminBillActivity.this, handler);
        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3) {
                Intent i = new Intent(AdminBillActivity.this, AdminBillDetailActivity.class);
                // idx is the row position and is used directly as an index into orders, which is
                // the same list setBillList gives the adapter.
                i.putExtra("orderid", orders.get(idx).orderId);
                i.putExtra("customerId", orders.get(idx).phoneNo);
                startActivity(i);
            }
        });
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case BILLACTION:
                // 订单操作
                int idx = msg.arg1;
                int action = msg.arg2;
                switch (action) {
                case 1:
                    // 接单
                    changeOrderStatus(orders.get(idx).orderId, "C");
                    break;
                case 2:
                    // 拒绝接单
                    Intent i3 = new Intent(AdminBillActivity.this, AdminRefuseBillActivity.class);
                    i3.putExtra("orderid", orders.get(idx).orderId);
                    i3.putExtra("orderstatus", "I");
                    startActivity(i3);
                    break;
                case 3:
                    // 接单并开始配送
                    changeOrderStatus(orders.get(idx).orderId, "F");
                    break;
                case 4:
                    // 确认送达
                    changeOrderStatus(orders.get(idx).orderId, "G");
                    break;
                case 5:
                    // 拒绝配送
                    Intent i5 = new Intent(AdminBillActivity.this, AdminRefuseBillActivity.class);
                    i5.putExtra("orderid", orders.get(idx).orderId);
                    i5.putExtra("orderstatus", "F");
                    startActivity(i5);
                    break;
                default:
                    break;
                }
                break;
            // 10100 and 10101 only show or hide pd; each check avoids showing it twice or
            // dismissing it when it is not up.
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
            // 10001 (no usable reply or bad JSON) and 10002 (server errorMsg in obj) hide the
            // dialog, show a toast and redraw from the orders already held.
            case 10001:
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(AdminBillActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                setBillList();
                break;
            case 10002:
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(AdminBillActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                setBillList();
                break;
            // 10034 and 10035 carry a new list in obj; for 10035 it is empty, so the list is
            // cleared and the empty-list toast is shown.
            case 10034:
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                orders = (ArrayList<Order>) msg.obj;
                setBillList();
                break;
            case 10035:
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
                Toast.makeText(AdminBillActivity.this, "没有订单信息", Toast.LENGTH_SHORT).show();
                orders = (ArrayList<Order>) msg.obj;
                setBillList();
                break;
            // Sent after a successful status change, so the list is fetched again and shows the
            // new status.
            case 10065:
                queryOrder();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Hands the current list to the adapter and binds it again, so each result or error redraws
     * the rows from orders.
     */
    private void setBillList() {
        adapter.setOrders(orders);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        queryOrder();
    }

    private void queryOrder() {
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("merchantCode", merchant.merchantCode);
                    json.put("between", 1);
                    // prePostWithSign blocks this worker thread until the reply; an empty reply or
                    // the string error is treated as a network failure.
                    String response = HttpUtil.prePostWithSign(AdminBillActivity.this, "/api/platform.proc?", "queryMerchantOrders", json.toString(), handler, true);
                    if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
                        JSONObject json1 = new JSONObject(response);
                        String errCode = json1.getString("errorCode");
                        // Any errorCode other than 00000000 is a server failure, and its errorMsg
                        // becomes the toast text.
                        if (!StringUtils.equals("00000000", errCode)) {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        } else {
                            JSONArray orderArray = json1.getJSONArray("orderList");
                            // orders is replaced only after the server answers with success, so
                            // failures keep the previous list. The new list is built here and put
                            // in place by the handler on the main thread.
                            ArrayList<Order> newOrders = new ArrayList<Order>();
                            if (orderArray == null || orderArray.length() == 0) {
                                handler.sendMessage(handler.obtainMessage(10035, newOrders));
                            } else {
                                Gson gson = new Gson();
                                Type listType = new TypeToken<List<Order>>() {
                                }.getType();
                                ArrayList<Order> tmp = gson.fromJson(orderArray.toString(), listType);
                                // Orders whose orderType is X are left out. Example: three
                                // returned orders of types A, X and B give a list of two.
                                for (int i=0;i<tmp.size();i++) {
                                    Order o = tmp.get(i);
                                    if (!StringUtils.equals("X", o.orderType)) {
                                        newOrders.add(o);
                                    }
                                }
                                handler.sendMessage(handler.obtainMessage(10034, newOrders));
                            }
                        }
                    } else {
                        handler.sendEmptyMessage(10001);
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }

    private void changeOrderStatus(final String orderId, final String status) {
        // The dialog is shown on the calling main thread before the worker starts; the 10001 or
        // 10002 message, or the result of the follow-up query, hides it.
        if (!pd.isShowing()) {
            pd.show();
        }
        new Thread() {
            public void run() {
                JSONObject json = new JSONObject();
                // User info is read again on the worker before every update; if it does not parse,
                // id keeps its previous value.
                getUserInfo();
                try {
                    json.put("userId", id);
                    json.put("orderId", orderId);
                    json.put("orderStatus", status);
                    String response = HttpUtil.prePostWithSign(AdminBillActivity.this, "/api/platform.proc?", "updateOrderStatus", json.toString(), handler, false);
                    if (!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)) {
                        JSONObject json1 = new JSONObject(response);
                        String errCode = json1.getString("errorCode");
                        if (!StringUtils.equals("00000000", errCode)) {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        } else {
                            // Success leaves orders untouched here; 10065 makes the handler run
                            // queryOrder, which replaces the list.
                            handler.sendEmptyMessage(10065);
                        }
                    } else {
                        handler.sendEmptyMessage(10001);
                    }
                } catch (JSONException e) {
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }

    /**
     * Parses the stored userInfo JSON and takes user.userId into id; on a parse failure the trace
     * is printed and id is left unchanged.
     */
    private void getUserInfo() {
        String userinfo = InformationUtil.getCommonStorageData(AdminBillActivity.this, "userInfo");
        try {
            JSONObject json = new JSONObject(userinfo);
            json = json.getJSONObject("user");
            this.id = json.getString("userId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
