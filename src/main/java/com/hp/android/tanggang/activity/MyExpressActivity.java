/*
 * Shows the logged-in customer's parcels in two lists, one of received parcels held for pickup and
 * one of sent parcels, and lets the user act on each row. Every server call runs on a new worker
 * thread. It reads the stored user info, posts a signed request and reports back only by sending a
 * numeric message to the handler. The handler runs on the main thread, where it redraws a list,
 * updates a badge count, opens a choice dialog or opens a follow-up screen. onResume loads the
 * received list each time the screen appears, the two tabs switch between the lists, and whichList
 * records which list the ListView is showing at the moment.
 */
package com.hp.android.tanggang.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.RecievedExpressAdapter;
import com.hp.android.tanggang.adapter.SendedExpressAdapter;
import com.hp.android.tanggang.common.AddrInfo;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.common.InExpress;
import com.hp.android.tanggang.common.Order;
import com.hp.android.tanggang.common.OutExpress;
import com.hp.android.tanggang.common.WorkOrder;
import com.hp.android.tanggang.dialog.ExpressSetDeliverDialog;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyExpressActivity extends BaseActivity {
	/**
	 *我的快递 
	 */
	private ImageView myexpress_img;
	private TextView myexpress_text;
	private RelativeLayout send_field,query_field;
	private TextView send_express_text,received_express_text,send_num,received_nun;
	private View tab_split1;
	private View tab_split2;
	private RecievedExpressAdapter adapter;
	private SendedExpressAdapter adapter1;
	private ListView listView;
	/**
	 * Message codes for row actions on the received and sent lists; the row index arrives in arg1,
	 * and for sent rows arg2 carries the chosen action.
	 */
	private static final int RECIEVEDEXPRESS = 2001;
	private static final int SENDEDEXPRESS = 2002;
	/**
	 * Row index of the latest row action. The dialog dismiss listeners read this field only when
	 * the dialog closes, not when it opens.
	 */
	private int which;
	private ArrayList<InExpress> recievedlist = new ArrayList<InExpress>();
	private ArrayList<OutExpress> sendedlist = new ArrayList<OutExpress>();
	/**
	 * This list, sendedlist and outExpressOrders are parallel: index i in all three is the same
	 * sent item. querySendExpress replaces them together on the UI thread, and the item click and
	 * the handler read all three with one index.
	 */
	private ArrayList<WorkOrder> outExpressWorkOrders = new ArrayList<WorkOrder>();
	private ArrayList<Order> outExpressOrders = new ArrayList<Order>();
	/**
	 * 1 while the received list is shown, 0 while the sent list is shown. It starts at 1 because
	 * onResume loads the received list first.
	 */
	private int whichList = 1;
	/**
	 * Kept in a field because each dismiss listener reads the selection through this field, so it
	 * must still point to the dialog that is closing.
	 */
	private ExpressSetDeliverDialog dialog;
	/**
	 * Filled by getUserInfo on the worker thread just before each request. If the stored user info
	 * cannot be parsed, both keep their previous values.
	 */
	private String customerId,id;
	public static final String scope = "C000003";
	/**
	 * Filled by getAddrInfo; only sendReceivedExpress reads it, for its commCode.
	 */
	private AddrInfo addrinfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myexpress);
		initUI();
	}

	private void initUI(){
		myexpress_img = (ImageView) findViewById(R.id.myexpress_img);
		myexpress_text = (TextView) findViewById(R.id.myexpress_text);
		send_field = (RelativeLayout) findViewById(R.id.send_field);
		query_field = (RelativeLayout) findViewById(R.id.query_field);
		RelativeLayout tab1_field = (RelativeLayout) findViewById(R.id.tab1_field);
		RelativeLayout tab2_field = (RelativeLayout) findViewById(R.id.tab2_field);
		send_express_text = (TextView) findViewById(R.id.send_express_text1);
		received_express_text = (TextView) findViewById(R.id.recieved_express_text);
		send_num = (TextView) findViewById(R.id.send_num);
		received_nun = (TextView) findViewById(R.id.recieved_num);
		tab_split1 = findViewById(R.id.tab1_split);
		tab_split2 = findViewById(R.id.tab2_split);
		// Shows the badge counts saved by the last setInExpressList / setOutExpressList before any
		// request returns; a missing or empty stored value shows 0.
		int num2 = 0,num1 = 0;
		String n2 = InformationUtil.getCommonStorageData(this, "r_e_num");
		String n1 = InformationUtil.getCommonStorageData(this, "s_e_num");
		if(!StringUtils.isEmpty(n2)){
			num2 = Integer.parseInt(n2);
		}
		if(!StringUtils.isEmpty(n1)){
			num1 = Integer.parseInt(n1);
		}
		received_nun.setText(String.valueOf(num2));
		send_num.setText(String.valueOf(num1));
		// Tab 1 is the sent tab. It recolors at once for feedback, and setOutExpressList applies
		// the same colors again when the data arrives.
		tab1_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tab_split1.setBackgroundColor(getResources().getColor(R.color.title_blue));
				send_express_text.setTextColor(getResources().getColor(R.color.title_blue));
				tab_split2.setBackgroundColor(getResources().getColor(R.color.split_gray));
				received_express_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
				querySendExpress();
				
			}
		});
		// Tab 2 is the received tab, and it mirrors tab 1 in the other direction.
		tab2_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				tab_split2.setBackgroundColor(getResources().getColor(R.color.title_blue));
				received_express_text.setTextColor(getResources().getColor(R.color.title_blue));
				tab_split1.setBackgroundColor(getResources().getColor(R.color.split_gray));
				send_express_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
				queryRecievedExpress();
			}
		});
		ImageView myself = (ImageView) findViewById(R.id.myself);
		ImageView home = (ImageView) findViewById(R.id.home);
		// Bottom-bar navigation finishes this activity, so leaving the screen does not stack
		// copies of it.
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MyExpressActivity.this,HomeActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
		myself.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MyExpressActivity.this,MyselfActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
		listView = (ListView) findViewById(R.id.listView1);
		// Both adapters get the handler and are created once; switching tabs swaps which adapter
		// the ListView holds, not the adapters themselves.
		adapter = new RecievedExpressAdapter(this,handler);
		adapter1 = new SendedExpressAdapter(this,handler);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int idx,
					long arg3) {
				// whichList decides which list idx points into. A received row opens the QR code
				// screen only for status A, B or D, the same statuses setInExpressList counts as
				// pending; a row with any other status does nothing.
				if(whichList == 1){
					InExpress express = recievedlist.get(idx);
					if(StringUtils.equals("A", express.expStatus) || StringUtils.equals("B", express.expStatus) || StringUtils.equals("D", express.expStatus)){
						Intent i = new Intent(MyExpressActivity.this,ExpressQrcodeActivity.class);
						i.putExtra("confirmCode", express.confirmCode);
						i.putExtra("orderid", express.expNo);
						startActivity(i);
					}
				}else if(whichList == 0){
					// The three sent lists are parallel, so the same idx gives the express, its
					// work-order memo and its order's actual amount.
					OutExpress express = sendedlist.get(idx);
					Intent i = new Intent(MyExpressActivity.this,SendedExpressDetailActivity.class);
					i.putExtra("express", express);
					i.putExtra("womemo", outExpressWorkOrders.get(idx).woMemo);
					i.putExtra("price", outExpressOrders.get(idx).actAmt);
					startActivity(i);
				}

			}
		});
		setBottomBar();
	}
	
	/**
	 * Counts the sent items still open, saves and shows that count, highlights the sent tab and
	 * gives all three parallel lists to adapter1. Statuses A, B and C count here, while the
	 * received count uses D instead of C. For statuses A, C, E the count is 2. It touches views,
	 * so it is only called from the handler.
	 */
	private void setOutExpressList(){
		int num1 = 0;
		for(int i=0;i<sendedlist.size();i++){
			OutExpress express = sendedlist.get(i);
			if(StringUtils.equals("A", express.expStatus) || StringUtils.equals("B", express.expStatus) || StringUtils.equals("C", express.expStatus)){
				num1++;
			}
		}
		Data[] data = {new Data("s_e_num", String.valueOf(num1))};
		InformationUtil.setCommonStorageData(this, data);
		send_num.setText(String.valueOf(num1));
		tab_split1.setBackgroundColor(getResources().getColor(R.color.title_blue));
		send_express_text.setTextColor(getResources().getColor(R.color.title_blue));
		tab_split2.setBackgroundColor(getResources().getColor(R.color.split_gray));
		received_express_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
		adapter1.setExpress(sendedlist);
		adapter1.setWorkOrders(outExpressWorkOrders);
		adapter1.setOrders(outExpressOrders);
		listView.setAdapter(adapter1);
		adapter1.notifyDataSetChanged();
		whichList = 0;
	}
	
	/**
	 * Counts received items with status A, B or D, saves the count under "r_e_num", shows it and
	 * binds the received adapter. For statuses A, D, C the count is 2, because C is not counted.
	 */
	private void setInExpressList(){
		int num2 = 0;
		for(int i=0;i<recievedlist.size();i++){
			InExpress express = recievedlist.get(i);
			if(StringUtils.equals("A", express.expStatus) || StringUtils.equals("B", express.expStatus) || StringUtils.equals("D", express.expStatus)){
				num2++;
			}
		}
		Data[] data = {new Data("r_e_num", String.valueOf(num2))};
		InformationUtil.setCommonStorageData(this, data);
		received_nun.setText(String.valueOf(num2));
		tab_split2.setBackgroundColor(getResources().getColor(R.color.title_blue));
		received_express_text.setTextColor(getResources().getColor(R.color.title_blue));
		tab_split1.setBackgroundColor(getResources().getColor(R.color.split_gray));
		send_express_text.setTextColor(getResources().getColor(R.color.bottom_text_gray));
		adapter.setRecievedExpressList(recievedlist);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		whichList = 1;
	}
	
	/**
	 * Created on the main thread as a field initializer, so every message and every posted
	 * Runnable below runs on the main thread, in the order it was queued.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case SENDEDEXPRESS:
				// For a sent row, arg2 picks the action: 1 cancels the work order, 3 deletes it, 2
				// opens payment for the order at the same index, and other values are ignored.
				which = msg.arg1;
				int sth = msg.arg2;
				switch(sth){
				case 1:
					cancelSendedExpress(outExpressWorkOrders.get(which).workOrderId);
					break;
				case 3:
					delOutExpress(outExpressWorkOrders.get(which).workOrderId);
					break;
				case 68:
					dialog = new ExpressSetDeliverDialog(MyExpressActivity.this,"取消派送","18:00",3);
					dialog.setCancelable(false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							int sel = dialog.getSelectIdx();//点击的选项
							if(sel == 1){
								cancelRecievedExpress(recievedlist.get(which).expNo);
							}else if(sel == 2){
								sendReceivedExpress(which, "18:00");
							}
						}
					});
					dialog.show();
					break;
					
				case 2:
					Intent intent = new Intent(MyExpressActivity.this,PaymentConfirmActivity.class);
					intent.putExtra("order", (Serializable)outExpressOrders.get(which));
					startActivity(intent);
					break;
				}
				break;
			// For a received row, the first character of expStatus picks the action, so the status
			// must be non-empty. Letters other than A, B, C and D do nothing.
			case RECIEVEDEXPRESS:
				which = msg.arg1;
				char s = recievedlist.get(which).expStatus.charAt(0);
				switch(s){
				case 'A':
				case 'B':
					// Offers the two delivery times. A selection of 1 books the first label and 2
					// the second; any other selection does nothing.
					dialog = new ExpressSetDeliverDialog(MyExpressActivity.this,"12:00","18:00",1);
					dialog.setCancelable(false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							int sel = dialog.getSelectIdx();//点击的选项
							if(sel == 1){
								sendReceivedExpress(which, "12:00");
							}else if(sel == 2){
								sendReceivedExpress(which, "18:00");
							}
						}
					});
					dialog.show();
					break;
				case 'D':
					// A parcel already set for delivery (D) offers either cancelling the delivery
					// (selection 1) or booking the 18:00 slot (selection 2).
					dialog = new ExpressSetDeliverDialog(MyExpressActivity.this,"取消派送","18:00",3);
					dialog.setCancelable(false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							int sel = dialog.getSelectIdx();//点击的选项
							if(sel == 1){
								cancelRecievedExpress(recievedlist.get(which).expNo);
							}else if(sel == 2){
								sendReceivedExpress(which, "18:00");
							}
						}
					});
					dialog.show();
					break;
				case 'C':
					// A parcel with status C is deleted at once, with no dialog.
					delRecievedExpress(recievedlist.get(which).expNo);
					break;
				}
				break;
			// The worker has already replaced recievedlist. The list is shown now, and
			// queryOrderDetail then fills in the work times of D items. The progress dialog stays
			// up until its 10052 arrives.
			case 10029:
				setInExpressList();
				queryOrderDetail();
				break;
			case 10030:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				// obj is an empty list, so the shown list is cleared and the badge becomes 0.
				recievedlist = (ArrayList<InExpress>) msg.obj;
				Toast.makeText(MyExpressActivity.this, "当前没有需要处理的代收快递", Toast.LENGTH_SHORT).show();
				setInExpressList();
				break;
			case 10052:
				setInExpressList();
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			// Sent when the response is empty, is "error", or cannot be parsed as JSON.
			case 10001:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(MyExpressActivity.this,"网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			// obj holds the server's errorMsg for any errorCode other than "00000000".
			case 10002:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(MyExpressActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// A received parcel was deleted; the list is reloaded so that both the rows and the
			// badge reflect it.
			case 10031:
				queryRecievedExpress();
				break;
			case 10032:
				// obj is the booked time and arg1 the row index. The confirm screen receives the
				// parcel number, that time and type 1.
				String time = msg.obj.toString();
				int idx = msg.arg1;
				Intent i = new Intent(MyExpressActivity.this,ExpressDeliverConfirmActivity.class);
				i.putExtra("odrdeid", recievedlist.get(idx).expNo);
				i.putExtra("delivertime", time);
				i.putExtra("type", 1);
				startActivity(i);
				break;
			case 10033:
				// obj is the parcel number. The confirm screen receives type 2, with "cancel" in
				// place of a time.
				String expNo = msg.obj.toString();
				Intent intent = new Intent(MyExpressActivity.this,ExpressDeliverConfirmActivity.class);
				intent.putExtra("odrdeid", expNo);
				intent.putExtra("delivertime", "cancel");
				intent.putExtra("type", 2);
				startActivity(intent);
				break;
			// The Runnable that swapped in the new sent lists was posted before this message, so
			// it has already run by the time the list is drawn here.
			case 10071:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				setOutExpressList();
				break;
			case 10072:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(MyExpressActivity.this, "当前没有需要处理的代发快递", Toast.LENGTH_SHORT).show();
				setOutExpressList();
				break;
			// After a sent work order is cancelled or deleted, the sent list is fetched again.
			case 10074:
			case 10073:
				querySendExpress();
				break;
			// 10100 and 10101 show and hide the progress dialog; nothing in this class sends them.
			case 10100:
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Marks the express tab as the active item in the bottom bar and wires the send and query
	 * entries, each of which replaces this activity.
	 */
	private void setBottomBar() {
		myexpress_img.setImageResource(R.drawable.my_express_click);
		myexpress_text.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		send_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MyExpressActivity.this,SendExpressFirstActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
		query_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(MyExpressActivity.this,ExpressQueryActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here also refreshes the list after returning from the QR, confirm or payment
		// screens.
		queryRecievedExpress();
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// Back goes to the home screen and finishes this one, rather than returning to whatever
		// screen came before.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent i = new Intent(this,HomeActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Fetches the received parcels and ends in exactly one message: 10029 with data, 10030 when
	 * the list is empty, 10002 on a server error or 10001 on failure.
	 */
	private void queryRecievedExpress(){
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("customerId", customerId);
					// An empty reply or the literal "error" counts as a network failure. Only
					// "00000000" in errorCode counts as success.
					String response = HttpUtil.prePostWithSign(MyExpressActivity.this, "/api/platform.proc?", "queryExpInList", json.toString(), handler, false);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							// If the "list" key is missing, getJSONArray throws, and the catch
							// reports that as 10001.
							JSONArray list = json1.getJSONArray("list");
							if(list == null || list.length() == 0){
								handler.sendMessage(handler.obtainMessage(10030, new ArrayList<InExpress>()));
							}else{
								Gson gson = new Gson();
								Type listType = new TypeToken<ArrayList<InExpress>>(){}.getType();
								// Assigned on the worker thread; sending 10029 afterwards hands
								// the display step to the main thread.
								recievedlist = gson.fromJson(list.toString(), listType);
								handler.sendEmptyMessage(10029);
							}
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	/**
	 * Fetches the sent parcels from "listOutExp" and ends in 10071 with data, 10072 when empty,
	 * 10002 or 10001. The list fields are changed only in Runnables posted to the handler.
	 */
	private void querySendExpress(){
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("customerId", customerId);
					String response = HttpUtil.prePostWithSign(MyExpressActivity.this, "/api/platform.proc?", "expOutList", json.toString(), handler, false);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							JSONArray list = json1.getJSONArray("listOutExp");
							if(list == null || list.length() == 0){
								// Clearing is posted rather than done here, so the lists held by
								// adapter1 change only on the main thread; 10072 is queued after
								// it and draws the empty list.
								handler.post(new Runnable() {
									public void run() {
										outExpressWorkOrders.clear();
										sendedlist.clear();
										outExpressOrders.clear();
									}
								});
								handler.sendEmptyMessage(10072);
							}else{
								// All three lists are built anew together, so no leftover entry
								// shifts the indexes.
								final ArrayList<WorkOrder> newWorkOrders = new ArrayList<WorkOrder>();
								final ArrayList<OutExpress> newSendedlist = new ArrayList<OutExpress>();
								final ArrayList<Order> newOrders = new ArrayList<Order>();
								Gson gson = new Gson();
								for(int i=0;i<list.length();i++){
									JSONObject obj = list.getJSONObject(i);
									// Each entry must carry "expOutexpressinfo", or the whole
									// fetch fails with 10001. The work order and order are
									// optional, and empty objects stand in for missing ones so
									// that all three lists keep the same length.
									JSONObject e = obj.getJSONObject("expOutexpressinfo");
									WorkOrder wo = new WorkOrder();
									Order order = new Order();
									if(obj.has("baseWorkorder")){
										wo = gson.fromJson(obj.getJSONObject("baseWorkorder").toString(), WorkOrder.class);
									}
									if(obj.has("baseOrder")){
										JSONObject o = obj.getJSONObject("baseOrder");
										order = gson.fromJson(o.toString(), Order.class);
									}
									OutExpress oe = gson.fromJson(e.toString(), OutExpress.class);
									newWorkOrders.add(wo);
									newSendedlist.add(oe);
									newOrders.add(order);
								}
								// All three references are swapped in one Runnable, so the item
								// click and the handler never see lists of different lengths.
								handler.post(new Runnable() {
									public void run() {
										outExpressWorkOrders = newWorkOrders;
										sendedlist = newSendedlist;
										outExpressOrders = newOrders;
									}
								});
								handler.sendEmptyMessage(10071);
							}
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	/**
	 * Deletes one received parcel by number; success sends 10031, which reloads the received list.
	 */
	private void delRecievedExpress(final String expNo){
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("customerId", customerId);
					json.put("expNo", expNo);
					String response = HttpUtil.prePostWithSign(MyExpressActivity.this, "/api/platform.proc?", "sendExpInDelete", json.toString(), handler, false);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(10031);
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	/**
	 * Deletes one sent work order; success sends 10074, which reloads the sent list.
	 */
	private void delOutExpress(final String workOrderId){
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("customerId", customerId);
					json.put("workOrderId", workOrderId);
					String response = HttpUtil.prePostWithSign(MyExpressActivity.this, "/api/platform.proc?", "sendExpOutDelete", json.toString(), handler, false);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(10074);
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	/**
	 * Books delivery of the received parcel at idx for the given time, using the community code
	 * from the stored address. Unlike the delete calls, it does not show the progress dialog
	 * itself. Success sends 10032 with the time and index.
	 */
	private void sendReceivedExpress(final int idx,final String sendTime){
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				getAddrInfo();
				try {
					json.put("customerId", customerId);
					// Reads recievedlist by idx on the worker thread, so idx must still match the
					// list that the dialog was opened on.
					json.put("expNo", recievedlist.get(idx).expNo);
					json.put("commCode", addrinfo.commCode);
					json.put("sendTime", sendTime);
					String response = HttpUtil.prePostWithSign(MyExpressActivity.this, "/api/platform.proc?", "sendExpIn", json.toString(), handler, true);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							Message msg = handler.obtainMessage();
							msg.what = 10032;
							msg.obj = sendTime;
							msg.arg1 = idx;
							handler.sendMessage(msg);
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	/**
	 * Cancels delivery of a received parcel; success sends 10033 with the parcel number, which
	 * opens the confirm screen in cancel mode.
	 */
	private void cancelRecievedExpress(final String expNo){
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();		
				getUserInfo();
				try {
					json.put("customerId", customerId);
					json.put("expNo", expNo);
					String response = HttpUtil.prePostWithSign(MyExpressActivity.this, "/api/platform.proc?", "sendExpInCancel", json.toString(), handler, true);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							Message msg = handler.obtainMessage();
							msg.what = 10033;
							msg.obj = expNo;
							handler.sendMessage(msg);
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	
	/**
	 * Cancels a sent work order; success sends 10073, which reloads the sent list.
	 */
	private void cancelSendedExpress(final String workOrderId){
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				getUserInfo();
				try {
					json.put("customerId", customerId);
					json.put("workOrderId", workOrderId);
					String response = HttpUtil.prePostWithSign(MyExpressActivity.this, "/api/platform.proc?", "sendExpOutCancel", json.toString(), handler, false);
					if(!StringUtils.isEmpty(response) && !StringUtils.equals("error", response)){
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							handler.sendEmptyMessage(10073);
						}
					}else{
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e){
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	/**
	 * For each received item with status D and a work order id, fetches that work order and copies
	 * its workTime into workOrderTime. For statuses D, A, D it makes two requests. A failed reply
	 * or a JSON error skips only that item, and 10052 is always sent at the end so that the list
	 * is redrawn and the progress dialog hidden.
	 */
	private void queryOrderDetail(){
		new Thread(){
			@Override
			public void run() {
				getUserInfo();
				for(int i=0;i<recievedlist.size();i++){
					try {
						InExpress in = recievedlist.get(i);
						if(StringUtils.equals("D", in.expStatus) && !StringUtils.isEmpty(in.workOrderId)){
							JSONObject json = new JSONObject();
							json.put("workOrderId", in.workOrderId);
							json.put("userId", id);
							json.put("customerId", customerId);
							String response = HttpUtil.prePostWithSign(
									MyExpressActivity.this,
									"/api/platform.proc?",
									"queryWorkOrderInfo",
									json.toString(),
									handler,
									false);
							if (StringUtils.isEmpty(response)|| StringUtils.equals("error", response)) {
								continue;
							}
							JSONObject json1 = new JSONObject(response);
							String errCode = json1.getString("errorCode");
							if (StringUtils.equals("00000000", errCode)) {
								recievedlist.get(i).workOrderTime = json1.getJSONObject("workOrder").getString("workTime");
							}
						}
					} catch (JSONException e) {
					}
				}
				handler.sendEmptyMessage(10052);
			}
		}.start();
	}
	
	/**
	 * Reads customer.customerId and user.userId from the stored "userInfo" JSON. On a parse error
	 * it only prints the stack trace.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			customerId  = json.getJSONObject("customer").getString("customerId");
			id = json.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the stored "addrinfo" JSON into an AddrInfo with Gson.
	 */
	private void getAddrInfo(){
		String addr = InformationUtil.getCommonStorageData(this,"addrinfo");
		Gson gson = new Gson();
		addrinfo = gson.fromJson(addr, AddrInfo.class);
	}
}
