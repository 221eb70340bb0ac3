/*
 * Shows the orders of one order type for the user stored under userInfo as a paged pull-to-refresh
 * list, filtered by a row of time-range tabs and a row of status tabs. Tab clicks, pull-down,
 * pull-up and each return to the screen reset or extend the shared orders, merchants, orderMap and
 * orderMap1 fields, either from pages kept in SdyApplication.orderCache or from a queryUserOrders
 * request on a worker thread. Worker threads report to handler by message code; 10034 first
 * fetches evaluateInd for orders in status D through queryOrderJudgeStatus, and the list is then
 * drawn by setBillList through BillAdapter. Row actions arrive as BILLACTION messages that open a
 * payment, refund or evaluation screen or post updateOrderStatus, and the cache is cleared before
 * the list is loaded again. While the screen exists, common storage holds payfrom=billquery.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.adapter.BillAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.Merchant;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillQueryActivity extends BaseActivity
{
    /**
     * The inner ListView of pullToRefreshListView; its click handler maps list position p to
     * orders[p - 1].
     */
    private ListView listView;
    /**
     * Orders of every page loaded so far for the current tabs, in page order; BILLACTION's arg1
     * and the orderMap keys are indexes into it.
     */
    private ArrayList<Order> orders;
    /**
     * Merchants of the loaded rows; a row without a merchant object adds nothing, so this list can
     * be shorter than orders.
     */
    private ArrayList<Merchant> merchants;
    /**
     * User id that getUserInfo reads from stored userInfo at the start of each request thread; it
     * keeps its old value if parsing fails.
     */
    private String id;
    /**
     * Order type from the launching intent's "type" extra; it is sent as orderType and is part of
     * every cache tag, so each type keeps its own cached pages.
     */
    private String type;
    private BillAdapter adapter;
    /**
     * Dismissed by both scroll listeners whenever it is showing.
     */
    private PopupWindow msg_popup;
    
    /**
     * Handler code for a row action: arg1 is the index into orders and arg2 picks one of the seven
     * actions handled in handleMessage.
     */
    private static final int BILLACTION = 2000;
    
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Parallel tables for the time row: field i is the clickable tab whose tag is set to i, and
     * text i is its label, turned red while selected; index i also picks between_list[i].
     */
    private int[] type_field1_resource = {R.id.type1, R.id.type2, R.id.type3, R.id.type4};
    private int[] type_text1_resource = {R.id.all_text, R.id.recent_1month_text, R.id.recent_3month_text, R.id.recent_6month_text};
    /**
     * Parallel tables for the status row, paired the same way with status_list.
     */
    private int[] type_field2_resource = {R.id.type2_1, R.id.type2_2, R.id.type2_3, R.id.type2_4, R.id.type2_5, R.id.type2_6};
    private int[] type_text2_resource = {R.id.all_text1, R.id.wait_pay_text, R.id.wait_deliver_text, R.id.wait_confirm_text, R.id.refunding_text, R.id.completed_text};
    /**
     * Index of the selected tab in each row; both start at 0 and both are part of the cache tag.
     */
    private int selectIdx1, selectIdx2;
    /**
     * Months-back filter sent as between; 0, from the first time tab, leaves the field out of the
     * request.
     */
    private int between;
    /**
     * Months for each time tab, e.g. the tab at index 2 sends between=3.
     */
    private int between_list[] = {0, 1, 3, 6};
    /**
     * Status code for each status tab; "X", the first tab, leaves orderStatus out of the request,
     * and "D", the code of the completed tab, also marks the rows whose evaluateInd is fetched.
     */
    private String status, status_list[] = {"X", "A", "B", "C", "E", "D"};
    private TextView[] type_text1;
    private TextView[] type_text2;
    /**
     * Row index to orderId for each loaded order in status D, joined into the queryEvaluateInd
     * request; orderMap1 is the reverse map, used to find the row whose judged field is set. Both
     * grow with each page and are cleared on every reset.
     */
    private HashMap<Integer , String>  orderMap = new HashMap<Integer , String>();
    private HashMap<String , Integer>  orderMap1 = new HashMap<String , Integer>();
    /**
     * pageNum is the 1-based page last requested or taken from cache; it starts at 0, but
     * onResume's handleOrderStr sets it to 1 before any request is made.
     */
    private int pageSize = 10, pageNum = 0;
    /**
     * Set once a page comes back shorter than pageSize or empty; a pull-up then only sends 3000.
     * Every reset of the list sets it back to false.
     */
    private boolean isAllLoad = false;
    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takeaway_bill_query);
        // getExtras() must be non-null here, so the launching intent has to carry the "type" extra
        // or onCreate fails.
        type = getIntent().getExtras().getString("type");
        // 添加到唯一的实例
        SdyApplication.getInstance().addTmpActivity(this);
        
        // Stores payfrom=billquery in common storage for as long as this screen lives; onDestroy
        // writes "other" back.
        Data[] datas = {new Data("payfrom", "billquery")};
        InformationUtil.setCommonStorageData(this, datas);
        
        // No orders are loaded here; the first load happens in onResume.
        initUI();
    }
    
    protected void onDestroy()
    {
        Data[] datas = {new Data("payfrom", "other")};
        InformationUtil.setCommonStorageData(this, datas);
        super.onDestroy();
    }
    
    private void initUI()
    {
        // Both rows start on their first tab: no time range and status "X", so the first request
        // sends no filters.
        between = 0;
        status = "X";
        selectIdx1 = 0;
        selectIdx2 = 0;
        
        RelativeLayout type_field1[] = new RelativeLayout[4];
        type_text1 = new TextView[4];
        for (int i = 0; i < 4; i++)
        {
            // The tag carries the tab's index, which listener1 reads back to choose the tab; the
            // status row does the same for listener2.
            type_field1[i] = (RelativeLayout)findViewById(type_field1_resource[i]);
            type_field1[i].setTag(i);
            type_text1[i] = (TextView)findViewById(type_text1_resource[i]);
            type_field1[i].setOnClickListener(listener1);
        }
        
        RelativeLayout type_field2[] = new RelativeLayout[6];
        type_text2 = new TextView[6];
        for (int i = 0; i < 6; i++)
        {
            type_field2[i] = (RelativeLayout)findViewById(type_field2_resource[i]);
            type_field2[i].setTag(i);
            type_text2[i] = (TextView)findViewById(type_text2_resource[i]);
            type_field2[i].setOnClickListener(listener2);
        }
        
        ImageView backarrow = (ImageView)findViewById(R.id.back_arrow);
        backarrow.setOnClickListener(new OnClickListener()
        {
            public void onClick(View arg0)
            {
                finish();
            }
        });
        
        // The first tab of each row starts highlighted, matching selectIdx1 and selectIdx2.
        type_text1[0].setTextColor(getResources().getColor(R.color.filter_red));
        type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));
        
        orders = new ArrayList<Order>();
        merchants = new ArrayList<Merchant>();
        // The adapter is given this activity's handler, whose BILLACTION case runs row actions by
        // index.
        adapter = new BillAdapter(this, handler);
        
        pullToRefreshListView = (PullToRefreshListView)findViewById(R.id.listView1);
        // BOTH enables pull-down, which reloads page 1 from the server, and pull-up, which adds
        // the next page.
        pullToRefreshListView.setMode(Mode.BOTH);
        pullToRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // 刷新
                String label =
                    DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Paging starts over at page 1 with no rows and empty maps.
                pageNum = 1;
                isAllLoad = false;
                orders.clear();
                orderMap.clear();
                orderMap1.clear();
                merchants.clear();
                
                // Every cached page is dropped, for all tabs, so the query below goes to the
                // server and tab pairs seen before are fetched again.
                SdyApplication.orderCache.clearShoppinSellerCache();
                
                // Both rows of tabs go back to their first tab, "all", as queryOrder sends.
                type_text1[selectIdx1].setTextColor(getResources().getColor(R.color.black));
                type_text2[selectIdx2].setTextColor(getResources().getColor(R.color.black));
                type_text1[0].setTextColor(getResources().getColor(R.color.filter_red));
                type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));
                selectIdx1 = 0;
                selectIdx2 = 0;
                // With both indexes at 0 this gives between 0 and status "X", so queryOrder sends
                // no filters.
                between = between_list[selectIdx1];
                status = status_list[selectIdx2];
                queryOrder();
            }
            
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Once the last page was seen no request is made; 3000 shows the all-loaded toast
                // and ends the refresh animation.
                if (isAllLoad)
                {
                    handler.sendEmptyMessage(3000);
                }
                else
                {
                    // 加载更多
                    String label =
                        DateUtils.formatDateTime(getApplicationContext(),
                            System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // pageNum advances before the request; if that request fails, queryOrder's
                    // pageBack steps it back.
                    pageNum++;
                    
                    // Cache key for this page, e.g. type T, tabs 1 and 0, page 2 gives
                    // "order_T_1_0_2".
                    String tag = "order_" + type + "_" + selectIdx1 + "_" + selectIdx2 + "_" + pageNum;
                    String oStr = SdyApplication.orderCache.getCache(tag);
                    
                    // A page fetched earlier under the same type and tabs is rebuilt from cache
                    // with no request; on a miss queryOrder fetches it.
                    if (StringUtils.isEmpty(oStr))
                    {
                    	queryOrder();
                    }
                    else
                    {
                    	try
                    	{
                            JSONArray orderArray;
                            Gson gson = new Gson();
                            JSONObject json = new JSONObject();
                            Type type = new TypeToken<ArrayList<Order>>(){}.getType();
                            json = new JSONObject(oStr);
                            orderArray = json.getJSONArray("orderInfoList");
                            // Rows are appended after those already loaded, so the orderMap key
                            // orders.size() - 1 is the new row's index, e.g. the first row of page
                            // 2 after 10 rows gets key 10.
                            for (int i = 0; i < orderArray.length(); i++)
                            {
                            	JSONObject obj = orderArray.getJSONObject(i);
                                Order order = gson.fromJson(obj.getJSONObject("order").toString(), Order.class);
                                orders.add(order);
                                if (StringUtils.equals("D", order.orderStatus))
                                {
                                    orderMap.put(orders.size() - 1, order.orderId);
                                    orderMap1.put(order.orderId, orders.size() - 1);
                                }
                                if (obj.has("merchant"))
                                {
                                    Merchant merchant = gson.fromJson(obj.getJSONObject("merchant").toString(), Merchant.class);
                                    merchants.add(merchant);
                                }
                            }
                            
                            handler.sendEmptyMessage(10034);
                    	}
                    	catch(Exception e)
                    	{
                    		
                    	}
                    }
                }
            }
        });
        pullToRefreshListView.setOnScrollListener(new OnScrollListener()
        {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Any scroll hides msg_popup if it is showing; the inner list's listener below
                // repeats the same check.
                if (msg_popup != null && msg_popup.isShowing())
                {
                    msg_popup.dismiss();
                }
            }
        });
        listView = pullToRefreshListView.getRefreshableView();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new OnScrollListener()
        {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (msg_popup != null && msg_popup.isShowing())
                {
                    msg_popup.dismiss();
                }
            }
            
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }
        });
        listView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int idx, long arg3)
            {
                Log.d("kaka", "idx:" + idx);
                
                Intent i = new Intent(BillQueryActivity.this, TakeawayBillDetailActivity.class);
                // The list position runs one ahead of the orders index, so position 1 opens
                // orders[0]; the detail screen gets the order id and its judged value.
                i.putExtra("orderid", orders.get(idx - 1).orderId);
                i.putExtra("judgeStatus", orders.get(idx - 1).judged);
                
                startActivity(i);
            }
        });
    }
    
    private void setBillList()
    {
        adapter.setOrders(orders);
        adapter.setMerchants(merchants);
        // The adapter is set on the list again only while at most one page is loaded (10 or fewer
        // orders with pageSize 10); after later pages only notifyDataSetChanged runs.
        if (orders.size() <= pageSize)
        {
        	listView.setAdapter(adapter);
        }
        
        adapter.notifyDataSetChanged();
    }
    
    @SuppressWarnings({"deprecation", "unchecked"})
    protected void onResume()
    {
        super.onResume();
        // Runs every time the screen comes back. It redraws page 1 of the selected tabs from the
        // cache, or fetches it when clearCache emptied the cache before leaving.
        handleOrderStr(selectIdx1, selectIdx2);
    }
    
    private void queryOrder()
    {
        if (pd != null && !pd.isShowing())
        {
            pd.show();
        }
        
        // The page and tabs this request asks for. Its rows are dropped if a reset or tab switch
        // has changed them by the time they would be appended.
        final int reqPage = pageNum, reqIdx1 = selectIdx1, reqIdx2 = selectIdx2;
        // A failed pull-up gives its page back, so the next pull-up asks for the same page.
        final Runnable pageBack = new Runnable()
        {
            public void run()
            {
                // E.g. a pull-up raised pageNum from 2 to 3 and page 3 failed: pageNum goes back
                // to 2, so the next pull-up asks for 3 again. Page 1 is never stepped back, and
                // nothing changes if a reset or tab switch has moved pageNum or the tabs
                // meanwhile.
                if (reqPage > 1 && reqPage == pageNum && reqIdx1 == selectIdx1 && reqIdx2 == selectIdx2)
                {
                    pageNum--;
                }
            }
        };
        new Thread()
        {
            public void run()
            {
                JSONObject json = new JSONObject();
                
                // getUserInfo sets id on this worker thread before it goes into the request.
                getUserInfo();
                
                try
                {
                    json.put("userId", id);
                    json.put("orderType", type);
                    json.put("pageNo", reqPage);
                    json.put("pageSize", pageSize);
                    // Filters are added only when set: between for the last three time tabs,
                    // orderStatus for any status other than "X".
                    if (between > 0)
                    {
                        json.put("between", between);
                    }
                    
                    if (!StringUtils.equals("X", status))
                    {
                        json.put("orderStatus", status);
                    }
                    
                    // The call returns the reply body as a string, so it is made here, off the
                    // main thread, and its result is passed back through handler.
                    String response =
                        HttpUtil.prePostWithSign(BillQueryActivity.this,
                            "/api/platform.proc?",
                            "queryUserOrders",
                            json.toString(),
                            handler,
                            false);
                    // An empty reply or the literal "error" counts as a network failure: the page
                    // is given back and 10001 shows the network toast.
                    if (StringUtils.isEmpty(response) || StringUtils.equals("error", response))
                    {
                        handler.post(pageBack);
                        handler.sendEmptyMessage(10001);
                    }
                    else
                    {
                        json = new JSONObject(response);
                        // Any errorCode other than "00000000" is a server failure; errorMsg rides
                        // in msg.obj for the 10002 toast.
                        if (!StringUtils.equals("00000000", (String)json.getString("errorCode")))
                        {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json.getString("errorMsg");
                            handler.post(pageBack);
                            handler.sendMessage(msg);
                        }
                        else
                        {
                            JSONArray orderArray = json.getJSONArray("orderInfoList");
                            // An empty page ends paging. With no rows loaded at all, 10035 shows
                            // the no-orders toast and draws the empty list; otherwise 3000 only
                            // shows the all-loaded toast.
                            if (orderArray == null || orderArray.length() == 0)
                            {
                                isAllLoad = true;
                                
                                if (orders.size() == 0)
                                {
                                    handler.sendEmptyMessage(10035);
                                }
                                else
                                {
                                    handler.sendEmptyMessage(3000);
                                }

                            }
                            else
                            {
                                // The raw reply is cached under the tabs and page current at this
                                // moment, so handleOrderStr and pull-up can rebuild the page later
                                // without a request.
                                String tag = "order_" + type + "_" + selectIdx1 + "_" + selectIdx2 + "_" + pageNum;
                                SdyApplication.orderCache.setCache(tag, response);
                                
                                Gson gson = new Gson();
                                // Rows are parsed into local lists here, and only the posted
                                // Runnable below touches the shared lists, on the main thread.
                                final ArrayList<Order> pageOrders = new ArrayList<Order>();
                                final ArrayList<Merchant> pageMerchants = new ArrayList<Merchant>();
                                
                                for (int i = 0; i < orderArray.length(); i++)
                                {
                                    JSONObject obj = orderArray.getJSONObject(i);
                                    Order order = gson.fromJson(obj.getJSONObject("order").toString(), Order.class);
                                    pageOrders.add(order);
                                    if (obj.has("merchant"))
                                    {
                                        Merchant merchant = gson.fromJson(obj.getJSONObject("merchant").toString(), Merchant.class);
                                        pageMerchants.add(merchant);
                                    }
                                }
                                
                                // The page is appended on the main thread, before 10034 is handled.
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        // E.g. if a pull-down reset pageNum to 1 while a page 3
                                        // request was in flight, the late page 3 reply is not
                                        // appended; its reply is still cached.
                                        if (reqPage != pageNum || reqIdx1 != selectIdx1 || reqIdx2 != selectIdx2)
                                        {
                                            return;
                                        }
                                        for (Order order : pageOrders)
                                        {
                                            orders.add(order);
                                            if (StringUtils.equals("D", order.orderStatus))
                                            {
                                                orderMap.put(orders.size() - 1, order.orderId);
                                                orderMap1.put(order.orderId, orders.size() - 1);
                                            }
                                        }
                                        // Merchants are appended in parse order, one for each row
                                        // that carried a merchant object.
                                        merchants.addAll(pageMerchants);
                                    }
                                });
                                
                                // A short page, e.g. 7 rows with pageSize 10, is the last one, so
                                // the next pull-up shows the all-loaded toast instead of asking
                                // again.
                                if (orderArray.length() < pageSize)
                                {
                                    isAllLoad = true;
                                }
                                
                                handler.sendEmptyMessage(10034);
                            }
                        }
                        
                    }
                }
                catch (JSONException e)
                {
                    // A reply that is not valid JSON or lacks an expected field ends like a
                    // network failure.
                    handler.post(pageBack);
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }
    
    /**
     * Posts updateOrderStatus with the given order id and status code on a worker thread. On
     * success 10065 clears the cache and reloads page 1 of the current tabs; failures show a toast
     * through 10001 or 10002 and redraw the list unchanged.
     */
    private void changeOrderStatus(final String orderId, final String status)
    {
        if (pd != null && !pd.isShowing())
        {
            pd.show();
        }
        
        new Thread()
        {
            public void run()
            {
                JSONObject json = new JSONObject();
                
                getUserInfo();
                
                try
                {
                    json.put("userId", id);
                    json.put("orderId", orderId);
                    json.put("orderStatus", status);
                    
                    String response =
                        HttpUtil.prePostWithSign(BillQueryActivity.this,
                            "/api/platform.proc?",
                            "updateOrderStatus",
                            json.toString(),
                            handler,
                            false);
                    if (StringUtils.isEmpty(response) || StringUtils.equals("error", response))
                    {
                        handler.sendEmptyMessage(10001);
                    }
                    else
                    {
                        json = new JSONObject(response);
                        if (!StringUtils.equals("00000000", (String)json.getString("errorCode")))
                        {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json.getString("errorMsg");
                            handler.sendMessage(msg);
                        }
                        else
                        {
                            handler.sendEmptyMessage(10065);
                        }
                    }
                }
                catch (JSONException e)
                {
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }
    
    /**
     * Asks queryEvaluateInd for the evaluateInd of the comma-separated ids in oids and writes each
     * value into the judged field of the matching loaded row. Its reply paths end in 10063, 10064,
     * 10001 or 10002, each of which ends the refresh and draws the list.
     */
    private void queryOrderJudgeStatus(final String oids)
    {        
        new Thread()
        {
            public void run()
            {
                JSONObject json = new JSONObject();
                
                getUserInfo();
                
                try
                {
                    json.put("userId", id);
                    json.put("orderIds", oids);
                    
                    String response =
                        HttpUtil.prePostWithSign(BillQueryActivity.this,
                            "/api/platform.proc?",
                            "queryEvaluateInd",
                            json.toString(),
                            handler,
                            false);
                    if (StringUtils.isEmpty(response) || StringUtils.equals("error", response))
                    {
                        handler.sendEmptyMessage(10001);
                    }
                    else
                    {
                        json = new JSONObject(response);
                        if (!StringUtils.equals("00000000", (String)json.getString("errorCode")))
                        {
                            Message msg = handler.obtainMessage();
                            msg.what = 10002;
                            msg.obj = json.getString("errorMsg");
                            handler.sendMessage(msg);
                        }
                        else
                        {
                            JSONArray evaArray = json.getJSONArray("evaluateIndBeanList");
                            
                            if (evaArray == null || evaArray.length() == 0)
                            {
                                handler.sendEmptyMessage(10064);
                            }
                            else
                            {
                                // Maps orderId to evaluateInd; an orderId listed twice keeps its
                                // last value.
                                final HashMap<String, String> judged = new HashMap<String, String>();
                                for (int i = 0; i < evaArray.length(); i++)
                                {
                                    String s = evaArray.getJSONObject(i).getString("evaluateInd");
                                    String oid = evaArray.getJSONObject(i).getString("orderId");
                                    judged.put(oid, s);
                                }
                                
                                // The flags are set on the main thread, in the list shown by then.
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        for (String oid : judged.keySet())
                                        {
                                            // Ids that are not among the loaded D orders are
                                            // skipped.
                                            if (orderMap1.containsKey(oid))
                                            {
                                                int idx = orderMap1.get(oid);
                                                orders.get(idx).judged = judged.get(oid);
                                            }
                                        }
                                    }
                                });
                                // Queued after the Runnable on the same handler, so the flags are
                                // already set when 10063 redraws the list.
                                handler.sendEmptyMessage(10063);
                            }
                        }
                        
                    }
                }
                catch (JSONException e)
                {
                    handler.sendEmptyMessage(10001);
                }
            }
        }.start();
    }
    
    
    /**
     * Reads the stored userInfo JSON and takes user.userId into id. If parsing fails the stack
     * trace is printed and id keeps its previous value, null before the first success.
     */
    private void getUserInfo()
    {
        String userinfo = InformationUtil.getCommonStorageData(BillQueryActivity.this, "userInfo");
        try
        {
            JSONObject json = new JSONObject(userinfo);
            id = json.getJSONObject("user").getString("userId");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Click handler of the time row. Clicking the selected tab does nothing; any other tab is
     * highlighted, the status row goes back to its first tab, and page 1 for the new tab pair is
     * drawn from cache or fetched.
     */
    private OnClickListener listener1 = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            int idx = (Integer)arg0.getTag();
            if (idx == selectIdx1)
            {
                return;
            }
            for (int i = 0; i < type_field1_resource.length; ++i)
            {
                if (i == idx)
                {
                    type_text1[i].setTextColor(getResources().getColor(R.color.filter_red));
                    selectIdx1 = i;
                }
                else
                {
                    type_text1[i].setTextColor(getResources().getColor(R.color.black));
                }
            }
            
            type_text2[selectIdx2].setTextColor(getResources().getColor(R.color.black));
            type_text2[0].setTextColor(getResources().getColor(R.color.filter_red));
            selectIdx2 = 0;
            
            // E.g. the tab at index 2 gives between 3 and status "X".
            between = between_list[selectIdx1];
            status = status_list[selectIdx2];
            
            handleOrderStr(selectIdx1, selectIdx2);
        }
    };
    
    /**
     * Click handler of the status row; the time range stays as it is and only status changes, e.g.
     * the tab at index 1 gives "A".
     */
    private OnClickListener listener2 = new OnClickListener()
    {
        @Override
        public void onClick(View arg0)
        {
            int idx = (Integer)arg0.getTag();
            if (idx == selectIdx2)
            {
                return;
            }
            for (int i = 0; i < type_field2_resource.length; ++i)
            {
                if (i == idx)
                {
                    type_text2[i].setTextColor(getResources().getColor(R.color.filter_red));
                    selectIdx2 = i;
                }
                else
                {
                    type_text2[i].setTextColor(getResources().getColor(R.color.black));
                }
            }
            
            status = status_list[selectIdx2];
            
            handleOrderStr(selectIdx1, selectIdx2);
        }
    };
    
    
    /**
     * Restarts the list at page 1 for tabs i1 and i2. It clears the loaded rows and both maps but
     * leaves the cache, so a tab pair seen before is drawn from its cached page 1 with no request;
     * on a miss queryOrder fetches it.
     */
    private void handleOrderStr(int i1, int i2)
    {

        Gson gson = new Gson();
        JSONObject json = new JSONObject();
        
        pageNum = 1; 
        isAllLoad = false;
        orders.clear();
        orderMap.clear();
        orderMap1.clear();
        merchants.clear();
        
        // Same tag format as queryOrder's cache write, fixed to page 1.
        String tag = "order_" + type + "_" + i1 + "_" + i2 + "_" + 1;
        String oStr = SdyApplication.orderCache.getCache(tag);
        if (StringUtils.isEmpty(oStr))
        {
            queryOrder();
        }
        else
        {
        	try
        	{
                JSONArray orderArray;
                Type type = new TypeToken<ArrayList<Order>>(){}.getType();
                json = new JSONObject(oStr);
                orderArray = json.getJSONArray("orderInfoList");
                for (int i = 0; i < orderArray.length(); i++)
                {
                	JSONObject obj = orderArray.getJSONObject(i);
                    Order order = gson.fromJson(obj.getJSONObject("order").toString(), Order.class);
                    orders.add(order);
                    if (StringUtils.equals("D", order.orderStatus))
                    {
                        // The lists were just cleared, so the loop index i equals the row's index
                        // in orders.
                        orderMap.put(i, order.orderId);
                        orderMap1.put(order.orderId, i);
                    }
                    if (obj.has("merchant"))
                    {
                        Merchant merchant = gson.fromJson(obj.getJSONObject("merchant").toString(), Merchant.class);
                        merchants.add(merchant);
                    }
                }
                // Cached rows go through the same 10034 path as a fresh reply, so their
                // evaluateInd is fetched again from the server.
                handler.sendEmptyMessage(10034);
        	}
        	catch(Exception e)
        	{
        		
        	}
        }
    }
    
    /**
     * Resets paging and the loaded rows and drops every cached page, with no request. The caller
     * either queries at once (10065) or leaves for another screen, after which onResume finds no
     * cache and queryOrder fetches page 1.
     */
    private void clearCache()
    {
        pageNum = 1;
        isAllLoad = false;
        orders.clear();
        orderMap.clear();
        orderMap1.clear();
        merchants.clear();
        SdyApplication.orderCache.clearShoppinSellerCache();
    }
    
    /**
     * Created on the main thread, so all cases run there; it takes the worker threads' results and
     * is also handed to BillAdapter and HttpUtil.prePostWithSign.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // 10100 and 10101 only call show and dismiss on pd.
                case 10100:
                	if (pd != null && !pd.isShowing())
                    {
                        pd.show();
                    }
                	break;
                case 10101:
                	if (pd != null && pd.isShowing())
                    {
                        pd.dismiss();
                    }
                    break;
                case 10034:
                	// With D orders loaded, drawing waits for queryOrderJudgeStatus, whose reply
                	// ends the refresh; e.g. entries {0:"a", 4:"b"} build "a,b," and the last
                	// comma is cut to give "a,b". The map holds every page loaded so far, so each
                	// page asks again for all of them.
                	if (orderMap.size() > 0)
                	{
                		StringBuilder sb = new StringBuilder();
                		Iterator<Integer> it = orderMap.keySet().iterator();
                		while(it.hasNext())
                		{
                		    sb.append(orderMap.get(it.next())).append(",");
                		}
                		String ss = sb.toString();
                		ss = ss.substring(0, ss.length() - 1);
                        queryOrderJudgeStatus(ss);
                	}
                	else
                    {
                        if (pd != null && pd.isShowing())
                        {
                            pd.dismiss();
                        }
                        
                        if (pullToRefreshListView.isRefreshing())
                        {
                            pullToRefreshListView.onRefreshComplete();
                        }
                        setBillList();
                    }
                	break;
                // Nothing came back at all, so the empty list is drawn after the toast.
                case 10035:
                	if (pd != null && pd.isShowing())
                    {
                        pd.dismiss();
                    }
                	Toast.makeText(BillQueryActivity.this, "没有订单信息", Toast.LENGTH_SHORT).show();
                	if (pullToRefreshListView.isRefreshing())
                    {
                        pullToRefreshListView.onRefreshComplete();
                    }
                    setBillList();
                	break;
                // Both codes end a load after the evaluateInd query, whether or not it returned
                // any flags.
                case 10063:
                case 10064:
                {
                    if (pd != null && pd.isShowing())
                    {
                        pd.dismiss();
                    }
                    
                    if (pullToRefreshListView.isRefreshing())
                    {
                        pullToRefreshListView.onRefreshComplete();
                    }
                    setBillList();
                }
                	break;
                // After a successful status change every cached page is dropped; clearCache sets
                // pageNum to 1 first, so queryOrder asks for page 1 of the current tabs.
                case 10065:
                {
                    clearCache();
                    queryOrder();
                }
                    break;
                // A failed request stops the refresh and draws the list with whatever rows were
                // already loaded.
                case 10001:
                    if (pd != null && pd.isShowing())
                    {
                        pd.dismiss();
                    }
                    Toast.makeText(BillQueryActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
                    if (pullToRefreshListView.isRefreshing())
                    {
                        pullToRefreshListView.onRefreshComplete();
                    }
                    setBillList();
                    break;
                case 10002:
                    if (pd != null && pd.isShowing())
                    {
                        pd.dismiss();
                    }
                    Toast.makeText(BillQueryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    if (pullToRefreshListView.isRefreshing())
                    {
                        pullToRefreshListView.onRefreshComplete();
                    }
                    setBillList();
                    break;
                // The list is left as it is; only the toast and the end of the refresh happen.
                case 3000:
                    if (pd != null && pd.isShowing())
                    {
                        pd.dismiss();
                    }
                    Toast.makeText(BillQueryActivity.this, "所有数据已加载", Toast.LENGTH_SHORT).show();
                    if (pullToRefreshListView.isRefreshing())
                    {
                        pullToRefreshListView.onRefreshComplete();
                    }
                    break;
                // Actions that open another screen clear the cache right after starting it, so
                // onResume fetches page 1 again on return; actions 2 and 6 post status "I" or "J"
                // instead and reload through 10065.
                case BILLACTION:
                    int idx = msg.arg1;
                    
                    switch (msg.arg2)
                    {
                        case 1:
                            Intent i1 = new Intent(BillQueryActivity.this, PaymentConfirmActivity.class);
                            // The whole order is passed as an extra, so Order must be Serializable
                            // or this cast throws.
                            i1.putExtra("order", (Serializable)orders.get(idx));
                            startActivity(i1);
                            clearCache();
                            break;
                        case 2:
                            changeOrderStatus(orders.get(idx).orderId, "I");
                            break;
                        case 3:
                            Intent i2 = new Intent(BillQueryActivity.this, ConfirmPayActivity.class);
                            i2.putExtra("orderid", orders.get(idx).orderId);
                            i2.putExtra("price", orders.get(idx).actAmt);
                            startActivity(i2);
                            clearCache();
                            break;
                        case 4:
                            Intent i3 = new Intent(BillQueryActivity.this, TakeawayRefundActivity.class);
                            i3.putExtra("orderid", orders.get(idx).orderId);
                            // The refund screen gets type "E" here and "F" from action 7.
                            i3.putExtra("type", "E");
                            startActivity(i3);
                            clearCache();
                            break;
                        case 5:
                            Intent i4 = new Intent(BillQueryActivity.this, PayEvaluationActivity.class);
                            i4.putExtra("orderid", orders.get(idx).orderId);
                            startActivity(i4);
                            clearCache();
                            break;
                        case 6:
                            changeOrderStatus(orders.get(idx).orderId, "J");
                            break;
                        case 7:
                            Intent i5 = new Intent(BillQueryActivity.this, TakeawayRefundActivity.class);
                            i5.putExtra("orderid", orders.get(idx).orderId);
                            i5.putExtra("type", "F");
                            startActivity(i5);
                            clearCache();
                            break;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    
}
