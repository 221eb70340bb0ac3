/*
 * Lists a staff member's laundry orders for one community and lets them switch community, filter
 * by tab, load more pages, confirm pickup or delivery, reject orders and confirm refunds. onCreate
 * calls initUI, which starts queryWorkingComm on a worker thread; its result reaches the handler,
 * which picks the first community and calls queryLaundryOrder. Each parsed page comes back as
 * message 10049 and is merged into orders, getOrders, sendOrders and orderMap, after which
 * generateOrderList copies the current tab's list into orders_show for the adapter. Row buttons
 * and QR scans run completeWorkOrder or changeOrderStatus on worker threads, and their replies
 * (10094, 10065) update order status in place through orderMap.
 */
package com.hp.android.tanggang.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.decoding.CaptureActivity;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every network call runs on a new Thread and only posts Messages; all list and view changes
 * happen in handleMessage or in UI callbacks, so they stay on the main thread.
 */
public class AdminLaundryActivity extends BaseActivity {
	private Context ctx;
	
	private RelativeLayout cellField;
	private TextView cellText;
	
	/**
	 * Parallel arrays filled together by queryWorkingComm: index i holds the display name and the
	 * code of the same community, and commIdx indexes both.
	 */
	private String[] commNameList;
	private String[] commCodeList;
	/**
	 * User id read by getUserInfo from stored user info; sent as userId in the xyEmpInfo and
	 * updateOrderStatus requests.
	 */
	private String id;
	/**
	 * Code of the chosen community; sent with each order query and compared with the fourth field
	 * of a scanned QR code.
	 */
	private String commCode;
	private TextView send_text;
	private TextView get_text;
	private TextView whole_text;
	private View tab_split0;
	private View tab_split1;
	private View tab_split2;
	private ListView listView;
	private PullToRefreshListView pullListView;
	private AdminLaundryAdapter adapter;
	/**
	 * One-based page number. A pull-up raises it before the request is made, and the handler
	 * lowers it again when that page turns out empty or fails.
	 */
	private int page=1;
	
	/**
	 * Result code that CaptureActivity must return for the scan to be handled; SCANFORSIGN is the
	 * request code used to start it.
	 */
	private static final int SELECTED_ONE = 200;
	private static final int SCANFORSIGN = 1002;
	
	/**
	 * Every loaded order except those with status J, in arrival order; orderMap maps each orderId
	 * to its index here.
	 */
	private ArrayList<Order> orders = new ArrayList<Order>();
	/**
	 * Orders loaded with status B, shown on tab 1; the same objects also sit in orders.
	 */
	private ArrayList<Order> getOrders = new ArrayList<Order>();
	/**
	 * Orders loaded with status L, shown on tab 2.
	 */
	private ArrayList<Order> sendOrders = new ArrayList<Order>();
	/**
	 * Shallow copy of the list for the current tab; the adapter reads only this list, so positions
	 * in click handlers index into it.
	 */
	private ArrayList<Order> orders_show = new ArrayList<Order>();
	/**
	 * orderId to index in orders. Both are cleared together and orders is only appended to, so a
	 * stored index stays valid until the next page-1 load.
	 */
	private HashMap<String,Integer> orderMap = new HashMap<String,Integer>();
	
	/**
	 * Order whose row button was pressed, or null after the camera icon; when it is set, a scanned
	 * code must name this order.
	 */
	private Order selectedOrder;
	/**
	 * Current tab: 0 shows all orders, 1 pickups (B), 2 deliveries (L).
	 */
	private int whichList=0;
	private int commIdx=0;
	public static final String scope="C000019";
	/**
	 * Reject reasons shown in the dialog; the chosen text is sent as the memo.
	 */
	private String[] reasonArray = new String[]{"洗衣服务不可用","其他"};
	/**
	 * Position in orders_show of the row whose reason dialog is open; the dialog callback reads it
	 * later.
	 */
	private int currentIdx;
	
	private String customerId;
	private final int LASTPAGE =2001;
	/**
	 * Created during construction on the main thread, so it runs there. The codes are shared with
	 * the worker threads below: 10001 network or parse failure, 10002 server error text in obj,
	 * 10049 a parsed page, 10050 empty first page, 10053/10054 communities found or not, 10094
	 * pickup/delivery confirmed, 10065 status changed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LASTPAGE:
				// Undoes the pull-up increment: if page 3 was asked for and came back empty, page
				// returns to 2, so the next pull-up asks for page 3 again.
				if(page>1){
					page--;
				}
				if(pullListView.isRefreshing())  {
  		   			pullListView.onRefreshComplete();
  		   		}
				Toast.makeText(AdminLaundryActivity.this, "已显示全部洗衣订单", Toast.LENGTH_SHORT).show();
				break;
			// Communities loaded: select the first one and load its first page; page is still 1
			// here.
			case 10053:
				cellText.setText(commNameList[0]);
				commCode= commCodeList[0];
				commIdx = 0;
				if(pd!=null && !pd.isShowing()){
					pd.show();
				}
				queryLaundryOrder();
				break;
			case 10054:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				cellText.setText("未找到小区");
				Toast.makeText(AdminLaundryActivity.this, "您不是任何一家店铺的员工", Toast.LENGTH_SHORT).show();
				// Without a community there is nothing to page through, so pull-to-load is turned
				// off.
				pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
				break;
			case 10002:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				// arg1 carries the page the failed order query asked for; other senders leave it
				// 0, so nothing rolls back. Example: a pull-up to page 3 fails with arg1=3 while
				// page is 3, so page becomes 2. If the user has since reset page to 1, arg1 no
				// longer equals page and page is left alone.
				if(msg.arg1>1 && msg.arg1==page){
					page--;
				}
				if(pullListView.isRefreshing())
		   		{
					pullListView.onRefreshComplete();
		   		}
				Toast.makeText(AdminLaundryActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10001:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				if(msg.arg1>1 && msg.arg1==page){
					page--;
				}
				if(pullListView.isRefreshing())
		   		{
					pullListView.onRefreshComplete();
		   		}
				Toast.makeText(AdminLaundryActivity.this, "网络异常,请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 10050:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				// queryLaundryOrder already emptied the lists for page 1, so the rebuild shows an
				// empty list.
				Toast.makeText(AdminLaundryActivity.this, "当前没有待处理洗衣工单", Toast.LENGTH_SHORT).show();
				generateOrderList();
				break;
			case 10100:
				if(pd!=null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10094:
				// The confirmed order may not be among the loaded orders (for example a scanned
				// one), in which case only the toast is shown.
				if(orderMap.containsKey(msg.obj)){
					int idx = orderMap.get(msg.obj);
					if(msg.arg1 ==0){
						Toast.makeText(AdminLaundryActivity.this, "洗衣揽件成功", Toast.LENGTH_SHORT).show();
						// orders and getOrders hold the same Order object, so this status change
						// is also seen in getOrders; the loop then takes the order off the pickup
						// tab. For arg1 1 (delivery), it becomes D and leaves sendOrders.
						orders.get(idx).orderStatus = "C";
						String oid = orders.get(idx).orderId;
						for(int i=0;i<getOrders.size();i++){
							if(StringUtils.equals(oid, getOrders.get(i).orderId)){
								getOrders.remove(i);
								break;
							}
						}
					}
					else{
						Toast.makeText(AdminLaundryActivity.this, "洗衣派送成功", Toast.LENGTH_SHORT).show();
						orders.get(idx).orderStatus = "D";
						String oid = orders.get(idx).orderId;
						for(int i=0;i<sendOrders.size();i++){
							if(StringUtils.equals(oid, sendOrders.get(i).orderId)){
								sendOrders.remove(i);
								break;
							}
						}
					}
					generateOrderList();
				}
				else {
					if(msg.arg1 ==0){
						Toast.makeText(AdminLaundryActivity.this, "洗衣揽件成功", Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(AdminLaundryActivity.this, "洗衣派送成功", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 10065:
				if(!orderMap.containsKey(msg.obj)){
					Toast.makeText(AdminLaundryActivity.this, "拒绝订单成功", Toast.LENGTH_SHORT).show();
					break;
				}
				int idx = orderMap.get(msg.obj);
				if(msg.arg1==0){
					orders.get(idx).orderStatus="H";
					String orderid = orders.get(idx).orderId;
					for(int i=0;i<getOrders.size();i++){
						if(StringUtils.equals(orderid, getOrders.get(i).orderId)){
							getOrders.remove(i);
							break;
						}
					}
				}
				else {
					orders.get(idx).orderStatus="I";
				}
				Toast.makeText(AdminLaundryActivity.this, "拒绝订单成功", Toast.LENGTH_SHORT).show();
				generateOrderList();
				break;
			// A page was parsed. obj holds its orders, which are added to the lists here before
			// the display is rebuilt.
			case 10049:
				if(pd!=null && pd.isShowing()){
					pd.dismiss();
				}
				if(pullListView.isRefreshing())
		   		{
		   			pullListView.onRefreshComplete();
		   		}
				for(Order o : (ArrayList<Order>) msg.obj){
					// Orders with status J are dropped entirely and never enter orderMap.
					if(!StringUtils.equals("J", o.orderStatus))
					{
						orders.add(o);
						// The index just appended, so orderMap.get(id) returns this order in
						// orders.
						orderMap.put(o.orderId, orders.size()-1);
						if(StringUtils.equals("B", o.orderStatus)){
							getOrders.add(o);
						}
						else if(StringUtils.equals("L", o.orderStatus)){
							sendOrders.add(o);
						}
					}
				}
				generateOrderList();
				break;
			default:break;	
			}
			super.handleMessage(msg);
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_laundry);
		ctx=  this;
		initUI();
	}
	

	private void initUI() {
		RelativeLayout tab0_field = (RelativeLayout) findViewById(R.id.tab0_field);
		RelativeLayout tab1_field = (RelativeLayout) findViewById(R.id.tab1_field);
		RelativeLayout tab2_field = (RelativeLayout) findViewById(R.id.tab2_field);
		get_text = (TextView) findViewById(R.id.get_text);
		send_text = (TextView) findViewById(R.id.send_text);
		whole_text = (TextView) findViewById(R.id.whole_text);
		
		cellText = (TextView) findViewById(R.id.cell_text);
		cellField = (RelativeLayout) findViewById(R.id.relativeLayout1);
		cellText.setText("查询中……");

		cellField.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Community picker. Choosing the community already shown does nothing; any other
				// choice resets to the all tab and page 1 and reloads.
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AdminLaundryActivity.this, R.style.AlertDialogCustom));
	        	builder.setTitle("请选择工作小区");
	        	builder.setItems(commNameList, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which!=commIdx && which!=-1){
						commCode = commCodeList[which];
						commIdx = which;
						cellText.setText(commNameList[which]);
						whichList=0;
						if(pd!=null && !pd.isShowing()){
							pd.show();
						}
						page=1;
						queryLaundryOrder();
					}
	        		}
				});
	      builder.show();
				
			}
			
		});
		tab_split0 = findViewById(R.id.tab0_split);
		tab_split1 = findViewById(R.id.tab1_split);
		tab_split2 = findViewById(R.id.tab2_split);
		// The tabs only re-filter orders already loaded; no request is made.
		tab0_field.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				whichList=0;
				generateOrderList();
			}
			
		});
		tab1_field.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				whichList=1;
				generateOrderList();
			}
			
		});
		tab2_field.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				whichList=2;
				generateOrderList();
			}
			
		});
		ImageView backarrow = (ImageView) findViewById(R.id.back_arrow);
		backarrow.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				AdminLaundryActivity.this.finish();
			}
		});
		ImageView camera = (ImageView) findViewById(R.id.camera);
		camera.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Clearing the selection lets a scan confirm any order of this community, with no
				// row to match.
				selectedOrder =null;
				scanQRCode();
			}
			
		});
		pullListView = (PullToRefreshListView)findViewById(R.id.listView1);
		// In PULL_FROM_END mode only the pull-up gesture fires, so onPullUpToRefresh is the path
		// that loads more pages.
		pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				page = 1;
				queryLaundryOrder();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Increment first so the request asks for the next page; LASTPAGE or a failure
				// rolls it back.
				page++;
				queryLaundryOrder();
			}
		});
		listView = pullListView.getRefreshableView();
		registerForContextMenu(listView);
		adapter = new AdminLaundryAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int idx, long id) {
				Intent i = new Intent(AdminLaundryActivity.this, LaundryBillDetailActivity.class);
				// the pull-to-refresh header takes position 0
				i.putExtra("orderid", orders_show.get(idx-1).orderId);
				i.putExtra("isAdmin", true);
				startActivity(i);
				
			}
			
		});
		// Starts the chain: communities, then the first page of orders.
		queryWorkingComm();
		
	}
	
	
	/**
	 * Rebuilds orders_show from the list chosen by whichList, highlights that tab and greys the
	 * other two, then notifies the adapter. clone copies only the list, so edits to an Order show
	 * up in every list.
	 */
	private void generateOrderList(){
		orders_show.clear();
		if(whichList==0){
			orders_show = (ArrayList<Order>) orders.clone();
			tab_split0.setBackgroundColor(getResources().getColor(R.color.title_blue));
			whole_text.setTextColor(getResources().getColor(R.color.title_blue));
			tab_split1.setBackgroundColor(getResources().getColor(R.color.split_gray));
			get_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
			tab_split2.setBackgroundColor(getResources().getColor(R.color.split_gray));
			send_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
		}
		else if(whichList==1){
			orders_show = (ArrayList<Order>) getOrders.clone();
			tab_split1.setBackgroundColor(getResources().getColor(R.color.title_blue));
			get_text.setTextColor(getResources().getColor(R.color.title_blue));
			tab_split2.setBackgroundColor(getResources().getColor(R.color.split_gray));
			send_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
			tab_split0.setBackgroundColor(getResources().getColor(R.color.split_gray));
			whole_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
		}
		else if(whichList==2){
			orders_show = (ArrayList<Order>) sendOrders.clone();
			tab_split2.setBackgroundColor(getResources().getColor(R.color.title_blue));
			send_text.setTextColor(getResources().getColor(R.color.title_blue));
			tab_split1.setBackgroundColor(getResources().getColor(R.color.split_gray));
			get_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
			tab_split0.setBackgroundColor(getResources().getColor(R.color.split_gray));
			whole_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs the network call on a worker thread. getUserInfo fills id first; on success the arrays
	 * are written before 10053 is posted, so the handler reads them only after they are complete.
	 */
	private void queryWorkingComm(){
		if(pd!=null && !pd.isShowing()){
			pd.show();
		}
		new Thread(){

			@Override
			public void run() {
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("userId", id);
					String response = HttpUtil.prePostWithSign(AdminLaundryActivity.this,"/api/platform.proc?", "xyEmpInfo", json.toString(), handler, false);
					// An empty body or the literal "error" counts as a network failure (10001).
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						// "00000000" is the only success code; any other code passes errorMsg to
						// the user through 10002.
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// A missing or empty commList means the user works in no community
							// (10054).
							if (!json1.has("commList")) {
								handler.sendEmptyMessage(10054);
							}
							else {
								JSONArray comms = json1.getJSONArray("commList");
								if (comms.length()==0) {
									handler.sendEmptyMessage(10054);
								}
								else {
									commCodeList = new String[comms.length()];
									commNameList = new String[commCodeList.length];
									for(int i=0;i<commCodeList.length;i++){
										commCodeList[i] = comms.getJSONObject(i).getString("commCode");
										commNameList[i] = comms.getJSONObject(i).getString("commName");
									}
									handler.sendEmptyMessage(10053);
								}
							}
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
			
		}.start();
	}
	
	
	/**
	 * Loads page `page` of orders for commCode. A page-1 load first clears every list and the map
	 * on the calling thread, so a refresh or community switch starts empty. reqPage keeps the page
	 * number this request is for, even if page changes while it runs.
	 */
	private void queryLaundryOrder(){
		if (page==1) {
			orders.clear();
			orderMap.clear();
			getOrders.clear();
			sendOrders.clear();
		}
		final int reqPage = page;
		new Thread(){

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				try {
					json.put("commCode",commCode);
					json.put("pageNo", reqPage);
					json.put("pageSize", 40);
					String response = HttpUtil.prePostWithSign(AdminLaundryActivity.this,"/api/platform.proc?", "xyEmpQueryOrders", json.toString(), handler, false);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						// reqPage goes in arg1 so the handler can roll page back only if it still
						// equals the failed page.
						handler.sendMessage(handler.obtainMessage(10001, reqPage, 0));
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.arg1 = reqPage;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							if (!json1.has("orderInfoList")) {
								// An empty answer on page 1 means no orders (10050); on a later
								// page it means the end of the data (LASTPAGE).
								if (reqPage==1) {
									handler.sendEmptyMessage(10050);
								}
								else {
									handler.sendEmptyMessage(LASTPAGE);
								}
							}
							else {
								JSONArray list = json1.getJSONArray("orderInfoList");
								if(list.length()==0){
									if (reqPage==1){
										handler.sendEmptyMessage(10050);
									}
									else {
										handler.sendEmptyMessage(LASTPAGE);
									}
								}
								else {
									Gson gson = new Gson();
									ArrayList<Order> parsed = new ArrayList<Order>();
									for(int i=0;i<list.length();i++){
										JSONObject obj = list.getJSONObject(i);
										// Entries without an "order" object are skipped. If all
										// are skipped, an empty page is still posted and the
										// display is simply rebuilt.
										if(obj.has("order")){
											Order o = gson.fromJson(obj.getJSONObject("order").toString(), Order.class);
											parsed.add(o);
										}
									}
									// Parsing happens here on the worker thread; the lists are
									// changed only when the handler receives 10049.
									handler.sendMessage(handler.obtainMessage(10049, parsed));
								}
							}
						}
					}
				} catch (JSONException e) {
					handler.sendMessage(handler.obtainMessage(10001, reqPage, 0));
				}
			}
			
		}.start();
	}
	
	/**
	 * The scan result comes back in onActivityResult with request code SCANFORSIGN.
	 */
	private void scanQRCode(){
		Intent intent = new Intent(this,CaptureActivity.class);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, SCANFORSIGN);
	}
	
	/**
	 * isGet true sends xyGetConfirm (pickup), false sends xySendConfirm (delivery). On success it
	 * posts 10094 with arg1 0 or 1 and the orderId in obj, which the handler uses to update local
	 * status.
	 */
	private void completeWorkOrder(final String orderId,final boolean isGet){
		new Thread(){

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				String action;
				if(isGet){
					action = "xyGetConfirm";
				}
				else {
					action = "xySendConfirm";
				}
				try {
					json.put("customerId", customerId);
					json.put("orderId", orderId);
					String response = HttpUtil.prePostWithSign(AdminLaundryActivity.this,"/api/platform.proc?", action, json.toString(), handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 10094;
							if(isGet){
								msg.arg1=0;
							}
							else {
								msg.arg1 =1;
							}
							msg.obj = orderId;
							handler.sendMessage(msg);
							
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
				
				
				
			}
			
		}.start();
	}

	/**
	 * Reads the stored userInfo JSON and takes customer.customerId and user.userId. On a
	 * JSONException the fields keep their earlier values, null at first. It is called from the
	 * worker threads before each request that needs them.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			customerId = json.getJSONObject("customer").getString("customerId");
			id = json.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only results with code SELECTED_ONE are handled; other results of this request are
		 // ignored.
		 if (SCANFORSIGN == requestCode) {
	            if (SELECTED_ONE == resultCode) {
	            	String rst = data.getExtras().getString("data");
	            		// expected form: laundry_detail;orderId;status;commCode
	            		if(StringUtils.indexOf(rst, "laundry_detail")!=0){
	            			Toast.makeText(this, "您扫描的二维码不是正确的洗衣二维码", Toast.LENGTH_SHORT).show();
	            		}
	            		else {
	            			String[] tmp = rst.split(";");
	            			// Example: "laundry_detail;X1;B;C2" splits into 4 parts: order id X1,
	            			// status B, community C2.
	            			if(tmp.length!=4){
	            				Toast.makeText(this, "您扫描的二维码不是正确的洗衣二维码", Toast.LENGTH_SHORT).show();
	            			}
	            			else {
	            				// The code's community must be the one currently selected.
	            				if(!StringUtils.equals(commCode, tmp[3])){
	            					Toast.makeText(this, "该洗衣订单不是您所在小区的", Toast.LENGTH_SHORT).show();
	            				}
	            				else{
	    	    	            	if(selectedOrder==null){
	    	    	            		// Status B in the code means a pickup confirmation; any
	    	    	            		// other status is treated as a delivery.
	    	    	            		if(StringUtils.equals("B", tmp[2])){
	    	    	            			completeWorkOrder(tmp[1],true);
	    	    	            		}
	    	    	            		else {
	    	    	            			completeWorkOrder(tmp[1],false);
	    	    	            		}
	    	    	            	}
	    	    	            	else {
	    	    	            		// After a row button, the scanned code must name the same
	    	    	            		// order as that row.
	    	    	            		if(!StringUtils.equals(tmp[1], selectedOrder.orderId)){
	    	    	            			Toast.makeText(this, "您扫描的二维码和您选择的工单不匹配", Toast.LENGTH_SHORT).show();
	    	    	            		}
	    	    	            		else {
	    	    	            			if(StringUtils.equals("B", tmp[2])){
	    	    		            			completeWorkOrder(tmp[1],true);
	    		    	    	            }
	    		    	    	           else {
	    		    	    	        	   completeWorkOrder(tmp[1],false);
	    		    	    	           }
	    	    	            		}
	    	    	            		
	    	    	            	}
	    	            		}
	            			}
	            			
	            		}
	            }
	        } else {
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	}
	
	
	/**
	 * Sends updateOrderStatus with the new status and, only when memo is not empty, the memo. On
	 * success it posts 10065 with the orderId, and arg1 1 when status is I, otherwise 0.
	 */
	private void changeOrderStatus(final String orderid,final String memo,final String status){
		new Thread(){

			@Override
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("userId", id);
					json.put("orderId", orderid);
					json.put("orderStatus", status);
					if(!StringUtils.isEmpty(memo)){
						json.put("memo", memo);
					}
					String response = HttpUtil.prePostWithSign(AdminLaundryActivity.this,"/api/platform.proc?", "updateOrderStatus", json.toString(), handler, true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					} else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 10065;
							if(StringUtils.equals("I", status)){
								msg.arg1=1;
							}
							else {
								msg.arg1=0;
							}
							msg.obj = orderid;
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
				
			}
			
		}.start();
	}

	
	
	/**
	 * getItem returns null; rows find their order by position in orders_show, which is stored as a
	 * view tag.
	 */
	class AdminLaundryAdapter extends BaseAdapter{
		
		public AdminLaundryAdapter() {
			
		}		
		@Override
		public int getCount() {
			return orders_show.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			UserInfoViewHolder viewHolder = null;
			// New rows build a holder; recycled rows reuse the one saved with setTag at the end of
			// this method.
			if (convertView == null) {
				viewHolder = new UserInfoViewHolder();
				convertView = LayoutInflater.from(ctx).inflate(
						R.layout.admin_laundry_item_layout, null);
				viewHolder.title = (TextView) convertView.findViewById(R.id.detail);
				viewHolder.state = (TextView) convertView.findViewById(R.id.state);
				viewHolder.contact = (TextView) convertView.findViewById(R.id.contact);
				viewHolder.price = (TextView) convertView.findViewById(R.id.price);
				viewHolder.action_btn = (RelativeLayout) convertView.findViewById(R.id.action_btn);
				viewHolder.action_field = (RelativeLayout) convertView.findViewById(R.id.action_field);
				viewHolder.get_btn= (RelativeLayout)convertView.findViewById(R.id.get_btn);
				viewHolder.cancel_btn = (RelativeLayout) convertView.findViewById(R.id.cancel_btn);
				viewHolder.action_text = (TextView) convertView.findViewById(R.id.action_text);
				viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			} else {
				viewHolder = (UserInfoViewHolder) convertView.getTag();

			}
			// A recycled row may still show buttons or a time line from another status, so these
			// are hidden first and each case shows only what it needs.
			viewHolder.action_btn.setVisibility(View.GONE);
			viewHolder.action_field.setVisibility(View.GONE);
			Order order = orders_show.get(position);
			viewHolder.title.setText(order.addrDesc + "业主的洗衣订单");
			viewHolder.contact.setText("联系电话:"+order.phoneNo);
			viewHolder.price.setText("洗衣费用:￥"+order.actAmt);
			viewHolder.time.setVisibility(View.GONE);
			char statusCode;
			// An empty status shows as 'Z' (unknown); otherwise only the first character of the
			// status picks the case.
			if(StringUtils.isEmpty(order.orderStatus)){
				statusCode = 'Z';
			}
			else {
				statusCode = order.orderStatus.charAt(0);
			}
			switch(statusCode){
			// A pending-payment order can be rejected; the chosen reason is sent with status I.
			case 'A':
				viewHolder.state.setText("待支付");
				viewHolder.action_btn.setVisibility(View.VISIBLE);
				viewHolder.action_text.setText("拒绝订单");
				// The position is kept on the button and read at click time, and copied into
				// currentIdx because the dialog callback runs later.
				viewHolder.action_btn.setTag(position);
				viewHolder.action_btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						int idx = (Integer) view.getTag();
						currentIdx = idx;
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AdminLaundryActivity.this, R.style.AlertDialogCustom));
			        	builder.setTitle("请选择理由");
			        	builder.setItems(reasonArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(which!=-1){
								changeOrderStatus(orders_show.get(currentIdx).orderId, reasonArray[which],"I");
							}
			        		}
						});
			      builder.show();
						
					}
					
				});
				break;
			
			case 'B':
				viewHolder.state.setText("揽件中");
				// With no service time, the owner brings the clothes in themselves; otherwise the
				// worker collects them at that time.
				if(StringUtils.isEmpty(order.serviceTime))
				{
					viewHolder.time.setText("业主选择将衣物送至阳光智慧社区小屋");
				}
				else {
					viewHolder.time.setText("请在"+order.serviceTime+"上门领取业主衣物");
				}
				viewHolder.action_field.setVisibility(View.VISIBLE);
				viewHolder.get_btn.setTag(position);
				// Confirms pickup straight from the row, with no scan.
				viewHolder.get_btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						int idx = (Integer) view.getTag();
						selectedOrder = orders_show.get(idx);
						completeWorkOrder(selectedOrder.orderId,true);
					}
					
				});
				viewHolder.cancel_btn.setTag(position);
				// Cancelling a pickup asks for a reason and sends status F.
				viewHolder.cancel_btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						int idx = (Integer) view.getTag();
						currentIdx = idx;
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AdminLaundryActivity.this, R.style.AlertDialogCustom));
			        	builder.setTitle("请选择理由");
			        	builder.setItems(reasonArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(which!=-1){
								changeOrderStatus(orders_show.get(currentIdx).orderId, reasonArray[which],"F");
							}
			        		}
						});
			      builder.show();
					}
				});
				viewHolder.time.setVisibility(View.VISIBLE);
				break;
			case 'C':
				viewHolder.state.setText("已揽件");
				break;
			case 'D':
				viewHolder.state.setText("已完成");
				break;
			case 'E':
				viewHolder.state.setText("退款中");
				viewHolder.action_btn.setVisibility(View.VISIBLE);
				viewHolder.action_text.setText("确认退款");
				viewHolder.action_btn.setTag(position);
				viewHolder.action_btn.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View view) {
						int idx = (Integer) view.getTag();
						currentIdx = idx;
						// Confirming a refund sends F with an empty memo, so no memo is added to
						// the request.
						changeOrderStatus(orders_show.get(currentIdx).orderId,"" ,"F");
					}
					
				});
				break;
			case 'F':
				viewHolder.state.setText("退款中");
				break;
			case 'G':
				viewHolder.state.setText("退款失败");
				break;
			case 'H':
				viewHolder.state.setText("退款成功");
				break;
			case 'I':
				viewHolder.state.setText("已取消");
				break;
			case 'J':
				viewHolder.state.setText("已删除");
				break;
			case 'K':
				viewHolder.state.setText("待取件");
				viewHolder.time.setText("业主选择自己前往阳光智慧社区小屋取件");
				viewHolder.time.setVisibility(View.VISIBLE);
				break;
			case 'L':
				viewHolder.state.setText("待派送");
				viewHolder.time.setText("请在"+order.serviceTime+"派送衣物");
				viewHolder.action_btn.setVisibility(View.VISIBLE);
				viewHolder.action_text.setText("派件");
				viewHolder.action_btn.setTag(position);
				// Confirms delivery straight from the row, with no scan.
				viewHolder.action_btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						int idx = (Integer) view.getTag();
						selectedOrder = orders_show.get(idx);
						completeWorkOrder(selectedOrder.orderId, false);
					}
				});
				viewHolder.time.setVisibility(View.VISIBLE);
				break;
			case 'M':
				viewHolder.state.setText("洗衣中");
				break;
			case 'Z':
				viewHolder.state.setText("未知状态");
				break;
			}
			// Saves the holder so a recycled row can find its views without looking them up again.
			convertView.setTag(viewHolder);
			return convertView;
		}

		/**
		 * Holds the row's views so getView looks them up only once for each inflated row.
		 */
		public class UserInfoViewHolder {
			public TextView title;
			public TextView state;
			public TextView contact;
			public TextView price;
			public TextView time;
			public RelativeLayout action_btn;
			public TextView action_text;
			public RelativeLayout action_field;
			public RelativeLayout get_btn;
			public RelativeLayout cancel_btn;
			
		}

	}


}
