/*
 * Shows the worker's list of incoming express items. On every resume a background thread reads the
 * stored customer id, posts "empQueryExpInList", and parses the "list" array with Gson into
 * InExpress objects. Results and errors reach the main-thread handler as message codes, which
 * either fill the adapter or show a toast. The bottom bar switches to the identify or send tab and
 * finishes this screen, while the add button opens the collection screen on top of it.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.AdminInExpressAdapter;
import com.hp.android.tanggang.common.InExpress;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收件页面
 */
public class AdminInExpressActivity extends BaseActivity {
	
	//识单
	private RelativeLayout identifyField;
	//揽件
	private ImageView collectionImg;
	private TextView collectionText;
	private String customerid;
	private RelativeLayout recivingField;
	/**
	 * Replaced as a whole by the background thread; the main thread reads it only after message
	 * 10029.
	 */
	private ArrayList<InExpress> expressList=new ArrayList<InExpress>();
	private AdminInExpressAdapter adapter;
	public static final String scope = "C000011";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_inexpress);
		initUI();
	}

	private void initUI() {
		
		ImageView add = (ImageView) findViewById(R.id.add);
		add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(AdminInExpressActivity.this,AdminExpressCollectionActivity.class);
				startActivity(i);
			}
		});
		collectionImg=(ImageView) findViewById(R.id.collection);
		collectionText=(TextView) findViewById(R.id.express_collection_text1);
		recivingField=(RelativeLayout) findViewById(R.id.reciving_field);
		identifyField=(RelativeLayout) findViewById(R.id.identify_field);
		ListView listview=(ListView) findViewById(R.id.listView1);
		adapter=new AdminInExpressAdapter(AdminInExpressActivity.this);
		// The adapter is attached once here; later refreshes only swap its data in setList.
		listview.setAdapter(adapter);
		setBottomBar();
	}
	
	private void setBottomBar(){
		collectionImg.setImageResource(R.drawable.collection_of_express);
		collectionText.setTextColor(getResources().getColor(R.color.bottom_text_blue));
		
		identifyField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(AdminInExpressActivity.this,AdminExpressIdentifyActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				finish();
					
			}
		});
		
		recivingField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i=new Intent(AdminInExpressActivity.this,AdminExpressSendActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade,R.anim.hold);
				finish();
			}
		});
		
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen reloads the list, including the return from the collection
		// screen opened by the add button.
		queryEmpInExpress();
	}
	
	private void setList(){
		adapter.setExpress(expressList);
		adapter.notifyDataSetChanged();
	}
	
	private void queryEmpInExpress() {
		new Thread() {

			@Override
			public void run() {
				// The user info is read again on the worker thread for each query, so the stored
				// customer id is always current.
				getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("assignWorker", customerid);
					String response = HttpUtil
							.prePostWithSign(AdminInExpressActivity.this,
									"/api/platform.proc?",
									"empQueryExpInList", json.toString(),
									handler, true);
					// An empty reply or the literal "error" is reported as a network failure.
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if (!StringUtils.equals("00000000", errCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							// A reply with no "list" key throws JSONException and is reported as a
							// network failure.
							JSONArray list = json1.getJSONArray("list");
							if (list == null || list.length() == 0) {
								handler.sendEmptyMessage(10030);
							} else {
								Gson gson=new Gson();
								Type listType = new TypeToken<ArrayList<InExpress>>(){}.getType();
								// The list is assigned before 10029 is sent, so setList on the
								// main thread sees the new items.
								expressList=gson.fromJson(list.toString(), listType);
								handler.sendEmptyMessage(10029);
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

	/**
	 * The result cases here only show toasts or refresh; the loading dialog is changed only by
	 * 10100 and 10101.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10002:
				// 异常处理
				Toast.makeText(AdminInExpressActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10030:
				// 列表为空
				Toast.makeText(AdminInExpressActivity.this,
						"当前没有需要处理的待收快递", Toast.LENGTH_SHORT).show();
				break;
			case 10029:
				// 查询成功
				setList();
				break;
			case 10001:
				// 网络异常
				Toast.makeText(AdminInExpressActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10100:
				// 显示加载框
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				// 隐藏加载框
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * On a parse error the exception is only printed, and customerid keeps its earlier value,
	 * which is null on the first call.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(AdminInExpressActivity.this, "userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			customerid = json.getJSONObject("customer").getString(
					"customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
