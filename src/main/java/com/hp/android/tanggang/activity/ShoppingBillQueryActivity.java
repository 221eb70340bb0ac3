/*
 * Shows the signed-in user's shopping orders (order type "G") from the platform API, filtered by a
 * time range and an order status picked from two rows of tabs. onResume and each tab change call
 * queryOrder, which fetches and parses orders and merchants on a background thread, swaps the new
 * lists into the fields through a Runnable posted to the handler, and then sends a result code to
 * that same handler. When some orders have status "D", code 10034 starts queryOrderJudgeStatus,
 * which writes each order's judged flag on the main thread before setBillList rebinds the list.
 * Row buttons report back as BILLACTION messages, which either open another screen or call
 * changeOrderStatus; a successful status change runs queryOrder again.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.BillAdapter;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购物账单查询
 */
public class ShoppingBillQueryActivity extends BaseActivity{

    /**
     * Four parallel arrays: entry i of a field array and entry i of its text array belong to the
     * same tab, and i is also the tag that the click listeners read back.
     */
    private int[] type_field1_resource = new int[]{R.id.type1, R.id.type2, R.id.type3, R.id.type4};
    private int[] type_text1_resource = new int[]{R.id.all_text, R.id.recent_1month_text, R.id.recent_3month_text, R.id.recent_6month_text};
    private int[] type_field2_resource = new int[]{R.id.type2_1,R.id.type2_2, R.id.type2_3, R.id.type2_4, R.id.type2_5, R.id.type2_6};
    private int[] type_text2_resource = new int[]{R.id.all_text1, R.id.wait_pay_text, R.id.wait_deliver_text, R.id.wait_confirm_text, R.id.refunding_text, R.id.completed_text};
    private TextView[] type_text1;
    private TextView[] type_text2;
    /**时间**/
    private int[] between_list = {0, 1, 3, 6};
    /**
     * Months value taken from between_list for the selected time tab; 0 (the "all" tab) leaves
     * "between" out of the request.
     */
    private int between;
    private String id;
    /**
     * Code taken from status_list for the selected status tab; "X" leaves "orderStatus" out of the
     * request.
     */
    private String status;
    /**状态**/
    private String[] status_list = {"X", "A", "B", "C", "E", "D"};
    /**
     * Indexes of the highlighted tab in each row, compared with the tapped tag so that a repeated
     * tap on the same tab does not query again.
     */
    private int selectIdx1;
    private int selectIdx2;
    private PullToRefreshListView listView;
    private BillAdapter adapter;
    /**
     * orders and merchants are filled in the same loop, so merchants.get(i) belongs to
     * orders.get(i). Both are replaced on the UI thread when every query answers.
     */
    private ArrayList<Order> orders = new ArrayList<Order>();
    private ArrayList<Merchant> merchants = new ArrayList<Merchant>();
    /**某一产品的评价,存订单id**/
    private HashMap<Integer,String> orderMap = new HashMap<Integer,String>();
    /**
     * Reverse of orderMap: order id to row index in orders, used to write the judged flag back
     * into the matching Order. Both maps hold only orders whose status is "D".
     */
    private HashMap<String,Integer> orderMap1 = new HashMap<String,Integer>();
    /**
     * Handled below with msg.arg1 as the row index into orders and msg.arg2 as the action number.
     */
    private static final int BILLACTION = 2000;

    @Override
    /** 初始化Activity */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeaway_bill_query);
        // No query runs here; the first load comes from onResume, which follows onCreate.
        initUI();
    }

    /** 初始化UI */
    private void initUI() {
        // These defaults match the first tab of each row, which is highlighted at the end of this
        // method: all times, status "X".
        between = 0;
        status = "X";
        selectIdx1 = 0;
        selectIdx2 = 0;
        RelativeLayout[] type_field1 = new RelativeLayout[4];
        type_text1 = new TextView[4];
        // Each tab gets its index as tag so one shared listener per row can tell which tab was
        // tapped.
        for (int i = 0; i < 4; i++) {
            type_field1[i] = (RelativeLayout) findViewById(type_field1_resource[i]);
            type_field1[i].setTag(Integer.valueOf(i));
            type_text1[i] = (TextView) findViewById(type_text1_resource[i]);
            type_field1[i].setOnClickListener(listener1);
        }
        RelativeLayout[] type_field2 = new RelativeLayout[6];
        type_text2 = new TextView[6];
        for (int i = 0; i < 6; i++) {
            type_field2[i] = (RelativeLayout) findViewById(type_field2_resource[i]);
            type_field2[i].setTag(Integer.valueOf(i));
            type_text2[i] = (TextView) findViewById(type_text2_resource[i]);
            type_field2[i].setOnClickListener(listener2);
        }

        ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
        backarrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Initial highlight for the default selections made above.
        type_text1[0].setTextColor(getResources().getColor(R.color.filter_red));
        type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));

        // The adapter receives the handler so that row buttons can post BILLACTION messages back
        // to this activity.
        adapter = new BillAdapter(this, handler);
        listView = (PullToRefreshListView) findViewById(R.id.listView1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent i = new Intent(ShoppingBillQueryActivity.this, TakeawayBillDetailActivity.class);
                // The click position is one ahead of the orders index, so position 1 opens
                // orders.get(0).
                i.putExtra("orderid", orders.get(arg2 - 1).orderId);
                i.putExtra("judgeStatus", orders.get(arg2 - 1).judged);// 是否评论
                startActivity(i);

            }
        });
    }
    /** 设置账单数据 */
    private void setBillList() {
        // Rebinds the adapter to whatever lists the fields hold now; after a query those are the
        // lists just swapped in by putInPlace.
        adapter.setOrders(orders);
        adapter.setMerchants(merchants);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /** 查询时间类别 */
    private View.OnClickListener listener1 = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // A tap on the current time tab returns early. Any other tab moves the highlight,
            // resets the status row to its first tab and queries again; for example, tapping index
            // 2 sets between to 3 and status to "X".
            int idx = (Integer) arg0.getTag();
            if (idx != selectIdx1) {
                for (int i = 0; i < type_field1_resource.length; i++) {
                    if (i == idx) {
                        type_text1[i].setTextColor(getResources().getColor(R.color.filter_red));
                        selectIdx1 = i;
                    } else {
                        type_text1[i].setTextColor(getResources().getColor(R.color.black));
                    }
                }
            } else return;
            // Clears the old status highlight before marking tab 0, since the status filter is
            // reset whenever the time filter changes.
            type_text2[selectIdx2].setTextColor(getResources().getColor(R.color.black));
            type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));
            selectIdx2 = 0;
            between = between_list[selectIdx1];
            status = status_list[selectIdx2];
            // 查询
            queryOrder();
        }
    };

    /** 查询状态类别 */
    private View.OnClickListener listener2 = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Same highlight logic as listener1, but the time filter is kept and only status
            // changes; for example, index 3 gives status "C".
            int idx = (Integer) arg0.getTag();
            if (idx != selectIdx2) {
                for (int i = 0; i < type_field2_resource.length; i++) {
                    if (i == idx) {
                        type_text2[i].setTextColor(getResources().getColor(R.color.filter_red));
                        selectIdx2 = i;
                    } else {
                        type_text2[i].setTextColor(getResources().getColor(R.color.black));
                    }
                }
            } else return;
            status = status_list[selectIdx2];
            // 查询
            queryOrder();

        }
    };

    @Override
    protected void onResume() {
        // Reloads each time the activity returns to the foreground, including after a screen
        // started from a row action closes.
        super.onResume();
        //订单查询
        queryOrder();
    }

    /**
     * 订单查询
     */
    private void queryOrder() {
        // pd is shown only if it is not already showing; the handler cases below dismiss it when a
        // query chain ends.
        if (pd!= null && !pd.isShowing()) {
            pd.show();
        }
        // The request runs off the main thread. Every result reaches the UI only through handler,
        // so fields read by the adapter change only on the main thread.
        new Thread() {
            public void run() {
                String result;
                JSONObject json = new JSONObject();
                // Sets the id field from stored user info before it is put into the request.
                getUserInfo();
                // New lists start empty and are put in place on the UI thread just before each
                // message below, so an error or an empty reply leaves the list showing no rows.
                final ArrayList<Order> newOrders = new ArrayList<Order>();
                final ArrayList<Merchant> newMerchants = new ArrayList<Merchant>();
                final HashMap<Integer,String> newOrderMap = new HashMap<Integer,String>();
                final HashMap<String,Integer> newOrderMap1 = new HashMap<String,Integer>();
                // The handler's queue runs this Runnable before the message sent right after it,
                // so every handler case already sees the new lists and maps.
                Runnable putInPlace = new Runnable() {
                    public void run() {
                        orders = newOrders;
                        merchants = newMerchants;
                        orderMap = newOrderMap;
                        orderMap1 = newOrderMap1;
                    }
                };
                try {
                    // The time and status filters are read when this thread runs, so a second tap
                    // before that point changes the request of the first.
                    json.put("userId", id);
                    json.put("orderType","G");
                    if(between > 0) {
                        json.put("between", between);
                    }
                    if(!StringUtils.equals("X", status)) {
                        json.put("orderStatus", status);
                    }
                    // An empty reply or the literal "error" is treated as a network failure and
                    // ends in code 10001.
                    result = HttpUtil
                            .prePostWithSign(ShoppingBillQueryActivity.this, "/api/platform.proc?", "queryUserOrders", json.toString(), handler, false);
                    if (!StringUtils.isEmpty(result)
                            && !StringUtils.equals("error", result)) {
                        JSONObject json1 = new JSONObject(result);
                        String errCode = json1.getString("errorCode");
                        // "00000000" is the success code; any other code shows the server's
                        // errorMsg through code 10002.
                        if (StringUtils.equals(errCode, "00000000")) {
                            JSONArray orderArray = json1.getJSONArray("orderInfoList");
                            if (orderArray != null && orderArray.length() != 0) {
                                Gson gson = new Gson();
                                // Each array element holds an "order" object and a "merchant"
                                // object, parsed with Gson into rows at the same index. For
                                // example, a "D" order at index 3 adds 3 → its id to newOrderMap
                                // and its id → 3 to newOrderMap1.
                                for(int i = 0; i < orderArray.length(); i++) {
                                    Order order = gson.fromJson(orderArray.getJSONObject(i).getJSONObject("order").toString(), Order.class);
                                    newOrders.add(order);
                                    if(StringUtils.equals("D", order.orderStatus)) {
                                        newOrderMap.put(i,order.orderId);
                                        newOrderMap1.put(order.orderId,i);
                                    }
                                    newMerchants.add(gson.fromJson(orderArray.getJSONObject(i).getJSONObject("merchant").toString(), Merchant.class));
                                }
                                // Code 10034 either fetches the judged flags or, when no order has
                                // status "D", rebinds the list right away.
                                handler.post(putInPlace);
                                handler.sendEmptyMessage(10034);
                            } else {
                                handler.post(putInPlace);
                                // An empty orderInfoList still swaps in the empty lists, so the
                                // previous filter's rows disappear before the "no orders" toast.
                                handler.sendEmptyMessage(10035);
                            }

                        } else {
                            // The Message comes from handler.obtainMessage so that msg.obj can
                            // carry the server's errorMsg text to the toast.
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.post(putInPlace);
                            handler.sendMessage(msg);
                        }
                    } else {
                        handler.post(putInPlace);
                        handler.sendEmptyMessage(10001);
                    }
                } catch (JSONException e1) {
                    // A parse failure partway through the loop swaps in the rows added before it.
                    handler.post(putInPlace);
                    handler.sendEmptyMessage(10001);
                }

            }
        }.start();
    }
    /**
     * 订单状态修改
     */
    private void changeOrderStatus(final String orderId, final String status) {
        if (pd!= null && !pd.isShowing()) {
            pd.show();
        }
        new Thread() {
            public void run() {
                String result;
                JSONObject json = new JSONObject();
                getUserInfo();
                try {
                    json.put("userId", id);
                    json.put("orderId", orderId);
                    json.put("orderStatus", status);
                    result = HttpUtil
                            .prePostWithSign(ShoppingBillQueryActivity.this, "/api/platform.proc?", "updateOrderStatus", json.toString(), handler, false);
                    if (!StringUtils.isEmpty(result)
                            && !StringUtils.equals("error", result)) {
                        JSONObject json1 = new JSONObject(result);
                        String errCode = json1.getString("errorCode");
                        if (StringUtils.equals(errCode, "00000000")) {
                            // Code 10065 reloads the list with queryOrder. That call does not show
                            // pd again if it is still showing, so pd stays up until the reload
                            // ends.
                            handler.sendEmptyMessage(10065);

                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        }
                    } else {
                        handler.sendEmptyMessage(10001);
                    }
                } catch (JSONException e1) {
                    handler.sendEmptyMessage(10001);
                }

            }
        }.start();
    }

    /**
     * Parses the stored "userInfo" JSON and reads user.userId. On a JSONException the stack trace
     * is printed and id keeps its earlier value.
     */
    private void getUserInfo() {
        String userinfo = InformationUtil.getCommonStorageData(ShoppingBillQueryActivity.this, "userInfo");
        try {
            JSONObject userName = new JSONObject(userinfo);
            id = userName.getJSONObject("user").getString("userId");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * orderIds is the comma-joined id list built in case 10034. This method does not show pd; pd
     * is still showing from queryOrder and is dismissed by codes 10063, 10064, 10001 or 10002.
     */
    private void queryOrderJudgeStatus(final String orderIds) {
        new Thread() {
            public void run() {
                String result;
                JSONObject json = new JSONObject();
                getUserInfo();
                try {
                    json.put("userId", id);
                    json.put("orderIds", orderIds);
                    result = HttpUtil
                            .prePostWithSign(ShoppingBillQueryActivity.this, "/api/platform.proc?", "queryEvaluateInd", json.toString(), handler, false);
                    if (!StringUtils.isEmpty(result)
                            && !StringUtils.equals("error", result)) {
                        JSONObject json1 = new JSONObject(result);
                        String errCode = json1.getString("errorCode");
                        if (StringUtils.equals(errCode, "00000000")) {
                            JSONArray evaArray = json1.getJSONArray("evaluateIndBeanList");
                            if (evaArray != null && evaArray.length() != 0) {
                                // Collects orderId → evaluateInd for each returned bean; a
                                // duplicate orderId keeps the last value.
                                final HashMap<String, String> judged = new HashMap<String, String>();
                                for(int i = 0; i < evaArray.length(); i++) {
                                    String s = evaArray.getJSONObject(i).getString("evaluateInd");
                                    String oid = evaArray.getJSONObject(i).getString("orderId");
                                    judged.put(oid, s);
                                }
                                // The flags are set on the main thread, in the list shown by then.
                                handler.post(new Runnable() {
                                    public void run() {
                                        // Ids missing from orderMap1 are skipped, for example when
                                        // a newer query has already replaced the maps.
                                        for(String oid : judged.keySet()) {
                                            if(orderMap1.containsKey(oid)) {
                                                int idx = orderMap1.get(oid);
                                                orders.get(idx).judged = judged.get(oid);
                                            }
                                        }
                                    }
                                });
                                // Sent after the post, so the list is rebound only after the flags
                                // have been written.
                                handler.sendEmptyMessage(10063);
                            } else {
                                // An empty evaluateIndBeanList rebinds the list with no flags
                                // changed.
                                handler.sendEmptyMessage(10064);
                            }

                        } else {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json1.getString("errorMsg");
                            handler.sendMessage(msg);
                        }
                    } else {
                        handler.sendEmptyMessage(10001);
                    }
                } catch (JSONException e1) {
                    handler.sendEmptyMessage(10001);
                }

            }
        }.start();
    }

    /**
     * The handler is created on the main thread as a field, so every case here and every posted
     * Runnable runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Failure cases still rebind the list, which shows whatever lists the fields now
                // hold, possibly just swapped in by putInPlace.
                case 10001:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(ShoppingBillQueryActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    setBillList();
                    break;
                case 10002:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(ShoppingBillQueryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    setBillList();
                    break;
                // These two codes only show or dismiss pd and leave the list as it is.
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


                // orderMap has already been replaced by putInPlace. Its ids are joined with commas
                // and the trailing comma is cut off, so "a" and "b" become "a,b", in HashMap key
                // order.
                case 10034:
                    if (orderMap.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        for (Integer idx : orderMap.keySet()) {
                            sb.append(orderMap.get(idx)).append(",");
                        }
                        String orderIds = sb.toString();
                        orderIds = orderIds.substring(0, orderIds.length()-1);
                        queryOrderJudgeStatus(orderIds);
                    } else {
                        if (pd.isShowing()) {
                            pd.dismiss();
                        }
                        setBillList();
                    }
                    break;

                case 10063:
                case 10064:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    setBillList();
                    break;
                case 10035:
                    if (pd != null && pd.isShowing()) {
                        pd.dismiss();
                    }
                    Toast.makeText(ShoppingBillQueryActivity.this, "没有订单信息", Toast.LENGTH_SHORT).show();
                    setBillList();
                    break;

                // A status change succeeded; reload with the current filters.
                case 10065:
                    queryOrder();
                    break;
                // Maps action numbers to targets: 1 payment confirmation with the whole Order; 2
                // and 6 change the status to "I" and "J"; 3 payment screen with the id and actAmt;
                // 4 and 7 refund screen with type "E" and "F"; 5 evaluation screen. Any other
                // number is ignored.
                case BILLACTION:
                    int position = msg.arg1;
                    int mark = msg.arg2;
                    switch (mark) {
                        case 1:
                            Intent i = new Intent(ShoppingBillQueryActivity.this,PaymentConfirmActivity.class);
                            i.putExtra("order", (Serializable) orders.get(position));
                            startActivity(i);
                            break;
                        case 2:
                            changeOrderStatus(orders.get(position).orderId,"I");
                            break;
                        case 3:
                            Intent i1 = new Intent(ShoppingBillQueryActivity.this,ConfirmPayActivity.class);
                            i1.putExtra("orderid", orders.get(position).orderId);
                            i1.putExtra("price", orders.get(position).actAmt);
                            startActivity(i1);
                            break;
                        case 4:
                            Intent i2 = new Intent(ShoppingBillQueryActivity.this,TakeawayRefundActivity.class);
                            i2.putExtra("orderid", orders.get(position).orderId);
                            i2.putExtra("type", "E");
                            startActivity(i2);
                            break;
                        case 5:
                            Intent i3 = new Intent(ShoppingBillQueryActivity.this,PayEvaluationActivity.class);
                            i3.putExtra("orderid", orders.get(position).orderId);
                            startActivity(i3);
                            break;
                        case 6:
                            changeOrderStatus(orders.get(position).orderId,"J");
                            break;
                        case 7:
                            Intent i4 = new Intent(ShoppingBillQueryActivity.this,TakeawayRefundActivity.class);
                            i4.putExtra("orderid", orders.get(position).orderId);
                            i4.putExtra("type", "F");
                            startActivity(i4);
                            break;

                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Passes every message, handled or not, to the base Handler after the switch.
            super.handleMessage(msg);
        }
    };
}
