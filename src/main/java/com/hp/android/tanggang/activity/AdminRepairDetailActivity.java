/*
 * Shows one work order passed in as JSON and lets the user complete it or open price fixing.
 * onCreate decodes the "workOrder" extra, reads the user id, then initUI fills the views and wires
 * the action buttons only for status "A" or "B". Completing sends status "C" from a worker thread,
 * and the handler reports the result and closes the screen on success. When the screen was opened
 * from AdminRepairActivity, that activity's onResume then reloads its list.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.WorkOrder;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminRepairDetailActivity extends BaseActivity{

	
	private WorkOrder workOrder;
	private String url;
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_adminrepair_detail);
		// getExtras() must be non-null and carry "workOrder"; there is no fallback if either is
		// missing.
		String tmp = getIntent().getExtras().getString("workOrder");
		Gson gson = new Gson();
		// Every view below reads this object, so decoding must finish before initUI runs.
		workOrder = gson.fromJson(tmp, WorkOrder.class);
		getUserInfo();
		initUI();
	}

	private void initUI() {
		TextView title = (TextView)findViewById(R.id.repair_title);
		TextView repair_situation = (TextView)findViewById(R.id.repair_situation);
		ImageView photo = (ImageView)findViewById(R.id.photo);
		RelativeLayout photoField = (RelativeLayout)findViewById(R.id.field3);
		TextView time = (TextView)findViewById(R.id.time);
		TextView address = (TextView)findViewById(R.id.address);
		LinearLayout submitField = (LinearLayout)findViewById(R.id.submit_filed);
		
		title.setText(workOrder.woDesc);
		repair_situation.setText(workOrder.woMemo);
		// With no attachment the photo row is hidden; otherwise the image is fetched by work order
		// id, not by the attachment value.
		if(StringUtils.isEmpty(workOrder.attachment)){
			photoField.setVisibility(View.GONE);
		} else {
			// For example, workOrderId "123" gives SERVER +
			// "/file/download?attachType=B&idKey=123", the same url later passed to the full-size
			// viewer.
			url = HttpUtil.SERVER + "/file/download?attachType=B"+"&idKey=" + workOrder.workOrderId;
			Glide.with(this).load(url).error(R.drawable.defaultpic01).into(photo);
			photo.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent i = new Intent(AdminRepairDetailActivity.this,ImageViewActivity.class);
					i.putExtra("imgpath", url);
					startActivity(i);
				}
				
			});
		}
		time.setText(workOrder.workTime);
		address.setText(workOrder.addrDesc);
		// Only "A" or "B" get action buttons; any other status, null included, hides submitField.
		if(StringUtils.equals("A", workOrder.workOrderStatus)||StringUtils.equals("B", workOrder.workOrderStatus)){
			RelativeLayout completeBtn = (RelativeLayout)findViewById(R.id.complete_btn);
			completeBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// On success the handler shows a toast and finishes this screen.
					changeWorkOrderStatus("C", workOrder.workOrderId);
				}
			});
			RelativeLayout fixBtn = (RelativeLayout)findViewById(R.id.fix_btn);
			fixBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(AdminRepairDetailActivity.this,AdminRepairFixPriceActivity.class);
					Gson gson = new Gson();
					// The current order is passed on under the same "workOrder" key this screen
					// itself reads.
					i.putExtra("workOrder", gson.toJson(workOrder));
					startActivity(i);
				}
			});
		} else {
			submitField.setVisibility(View.GONE);
		}
		ImageView finishBtn = (ImageView)findViewById(R.id.back_arrow);
		finishBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case 10101:
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10100:
				if(pd != null && !pd.isShowing()){
					pd.show();
				}
				break;
			// Unlike the list screen, the error cases here leave the progress dialog as it is.
			case 10002:
				Toast.makeText(AdminRepairDetailActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 10001:
				Toast.makeText(AdminRepairDetailActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			// Finishing here returns the user to the previous screen once the status is "C".
			case 10051:
				Toast.makeText(AdminRepairDetailActivity.this, "维修已完成", Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only the user id is needed here; a parse error is printed and id keeps its previous value.
	 */
	private void getUserInfo(){
		String userinfo = InformationUtil.getCommonStorageData(this,
				"userInfo");
		JSONObject json;
		try {
			json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the list screen's version, no progress dialog is shown before the thread starts.
	 */
	private void changeWorkOrderStatus(String status, final String orderId ){
		final String s = status;
		new Thread(){
			public void run(){
				JSONObject json = new JSONObject();
				String response = "";
				String errorCode = "";
				JSONObject json1 = null;
				// The id is read again before each request, on the worker thread.
				getUserInfo();
				try{
					json.put("userId", id);
					json.put("workOrderId", orderId);
					json.put("workOrderStatus", s);
					response = HttpUtil.prePostWithSign(AdminRepairDetailActivity.this, "/api/platform.proc?",
							"updateWorkOrderStatus", json.toString(), handler, true);
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						json1 = new JSONObject(response);
						errorCode = json1.getString("errorCode");
						// Uses the same rules as the list screen: "00000000" is success, anything
						// else posts errorMsg as 10002.
						if (!StringUtils.equals("00000000", errorCode)) {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						} else {
							handler.sendEmptyMessage(10051);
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
}
