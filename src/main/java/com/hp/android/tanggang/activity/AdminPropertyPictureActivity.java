/*
 * Shows the photo reports assigned to the logged-in user and lets them advance or cancel each
 * report's status. onCreate reads the user id, then queryData fetches the assigned list through a
 * Retrofit callback. It maps each TakeReadily into a PropertyPicture with an image download URL
 * and replaces mDataList, which the adapter reads directly. The row buttons call changeStatus,
 * which sends the new status code and its display text; when that succeeds, queryData runs again
 * so the rows reflect the server's state.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.PropertyPicture;
import com.hp.android.tanggang.model.RequestTakeReadilyUpdate;
import com.hp.android.tanggang.model.RequestUserId;
import com.hp.android.tanggang.model.ResponseBase;
import com.hp.android.tanggang.model.ResponseListTakeReadily;
import com.hp.android.tanggang.model.TakeReadily;
import com.hp.android.tanggang.net.ApiService;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.net.RestClient;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AdminPropertyPictureActivity extends BaseActivity {

	
	private ListView lvItems;
	/**
	 * Read once in onCreate from stored user info and sent with both the list query and every
	 * status update.
	 */
	private String userId;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_property_picture);
		lvItems = (ListView)findViewById(R.id.lvItems);
		adapter = new AdminPropertyPictureAdapter();
		lvItems.setAdapter(adapter);
		lvItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position indexes mDataList, the same list the adapter draws, so the details
				// screen receives the tapped row's item.
				PropertyPicture data = mDataList.get(position);
				Intent intent = new Intent(AdminPropertyPictureActivity.this, PropertyTakePictureDetailsActivity.class);
				intent.putExtra("item", data);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Must run before queryData, because the request carries userId.
		getUserInfo();
		
		queryData();
	}

	
	private void queryData(){
		// The dialog is shown before the asynchronous call and dismissed inside the callback's
		// result branches.
		if(pd != null && !pd.isShowing()){
			pd.show();
		}
		ApiService service = RestClient.getService();
		RequestUserId request = new RequestUserId();
		request.setUserId(userId);
		service.getAssignList(request, new Callback<ResponseListTakeReadily>() {

			@Override
			public void failure(RetrofitError arg0) {
				Toast.makeText(AdminPropertyPictureActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
			}

			@Override
			public void success(ResponseListTakeReadily arg0, Response arg1) {
				// Only errorCode "00000000" counts as success; any other code shows the server's
				// errorMsg.
				if(arg0 != null && "00000000".equals(arg0.getErrorCode())){
					ArrayList<TakeReadily> list = arg0.getList();
					// A null or empty list clears the previous rows and shows a toast.
					if(list != null && list.size() != 0){
						
						ArrayList<PropertyPicture> itemList = new ArrayList<PropertyPicture>();
						PropertyPicture item;
						for(TakeReadily takeReadily : list){
							item = new PropertyPicture();
							item.setState(takeReadily.getStatusString());
							item.setId(takeReadily.getTakeId());
							item.setDate(takeReadily.getTakeTime());
							item.setContent(takeReadily.getTitle());
							item.setComment(takeReadily.getComments());
							item.setAddress(takeReadily.getTakePosition());
							// Example: takeId "42" gives SERVER +
							// "/file/download?attachType=S&idKey=42".
							String url = HttpUtil.SERVER + "/file/download?attachType=S" + "&idKey=" + takeReadily.getTakeId();
							item.setImageUrl(url);
							// The raw status code is kept apart from the display text in state,
							// because the row layout and the button actions branch on the code.
							item.setStatusCode(takeReadily.getStatus());
							itemList.add(item);
						}
					
						// The adapter reads the mDataList field on every call, so swapping the
						// reference and then notifying is enough to redraw.
						mDataList = itemList;
						adapter.notifyDataSetChanged();
						
						if(pd != null && pd.isShowing()){
							pd.dismiss();
						}
					}else{
						mDataList = new ArrayList<PropertyPicture>();
						adapter.notifyDataSetChanged();
						Toast.makeText(AdminPropertyPictureActivity.this, "您当前没有随手拍需要处理", Toast.LENGTH_SHORT).show();
						if(pd != null && pd.isShowing()){
							pd.dismiss();
						}
					}
				}else{
					Toast.makeText(AdminPropertyPictureActivity.this, arg0.getErrorMsg(), Toast.LENGTH_SHORT).show();
					if(pd != null && pd.isShowing()){
						pd.dismiss();
					}
				}
			}
		});
	}
	
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
			try {
				JSONObject jo = new JSONObject(userinfo);
				JSONObject jou = jo.getJSONObject("user");
				userId = jou.getString("userId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Holds no copy of the data; getCount, getItem and getView all read the activity's current
	 * mDataList.
	 */
	private class AdminPropertyPictureAdapter extends BaseAdapter{

		public int getCount() {
			return mDataList.size();
		}

		public Object getItem(int position) {
			return mDataList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder = null;
			// A fresh row is inflated and its button listeners are attached only once; recycled
			// rows reuse the holder stored in the view's tag.
			if(convertView == null){
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(AdminPropertyPictureActivity.this).inflate(R.layout.admin_repair_item_layout, null);
				viewHolder.detail = (TextView)convertView.findViewById(R.id.detail);
				viewHolder.time = (TextView)convertView.findViewById(R.id.time);
				viewHolder.state = (TextView)convertView.findViewById(R.id.state);
				viewHolder.fix_field = convertView.findViewById(R.id.fix_field);
				viewHolder.complete_btn = convertView.findViewById(R.id.complete_btn);
				viewHolder.cancel_btn = convertView.findViewById(R.id.cancel_btn);
				viewHolder.repair_complete_text = (TextView)convertView.findViewById(R.id.repair_complete_text);
				
				viewHolder.complete_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The listener reads the row position from the button's tag, which is set
						// each time the row is bound, so a recycled view acts on the row it
						// currently shows.
						int index = (Integer)v.getTag();
						PropertyPicture item = mDataList.get(index);
						 
						String statusCode = item.getStatusCode();
						
						// Status transitions: "0" or "1" goes to "2", and "2" goes to "3"; other
						// codes change nothing, and those rows hide the button area.
						if("0".equals(statusCode) || "1".equals(statusCode)){
							changeStatus(item, "2");
						}else if("2".equals(statusCode)){
							changeStatus(item, "3");
						}
					}
				});
				
				viewHolder.cancel_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int index = (Integer)v.getTag();
						PropertyPicture item = mDataList.get(index);
						// Cancel always requests status "4", whatever the current code is.
						changeStatus(item, "4");
					}
				});
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			PropertyPicture item = mDataList.get(position);
			viewHolder.detail.setText(item.getContent());
			viewHolder.time.setText(item.getDate());
			viewHolder.state.setText(item.getState());
			String status = item.getStatusCode();
			// The button label follows the transition it triggers: "开始处理" for codes 0 and 1,
			// "处理完成" for code 2. Any other code makes fix_field INVISIBLE, which keeps its space
			// in the layout but hides it and stops its clicks.
			if("0".equals(status) || "1".equals(status)){
				viewHolder.fix_field.setVisibility(View.VISIBLE);
				viewHolder.repair_complete_text.setText("开始处理");
			}else if("2".equals(status)){
				viewHolder.fix_field.setVisibility(View.VISIBLE);
				viewHolder.repair_complete_text.setText("处理完成");
			}else{
				viewHolder.fix_field.setVisibility(View.INVISIBLE);
			}
			
			
			viewHolder.complete_btn.setTag(position);
			viewHolder.cancel_btn.setTag(position);
			
			// Storing the holder in the tag lets later recycles of this view skip the findViewById
			// calls.
			convertView.setTag(viewHolder);
			return convertView;
		}
		
		class ViewHolder{
			public TextView detail, time, state;
			public View fix_field;
			public TextView repair_complete_text;
			public View cancel_btn;
			public View complete_btn;
		}

		
	}

	private AdminPropertyPictureAdapter adapter;
	/**
	 * Starts as an empty list, so getCount works before the first query returns.
	 */
	private ArrayList<PropertyPicture> mDataList = new ArrayList<PropertyPicture>();
	
	
	/**
	 * The process text is made by setting the new code on a throwaway TakeReadily and reading
	 * getStatusString, so it matches the text the list shows for that code.
	 */
	private void changeStatus(PropertyPicture item, String newStatus){
		ApiService service = RestClient.getService();
		RequestTakeReadilyUpdate request = new RequestTakeReadilyUpdate();
		request.setStatus(newStatus);
		request.setTakeId(item.getId());
		request.setUserId(userId);
		TakeReadily tmp = new TakeReadily();
		tmp.setStatus(newStatus);
		String comment = tmp.getStatusString();
		request.setProcess(comment);
		
		service.updateReadilyProcess(request, new Callback<ResponseBase>() {

			@Override
			public void failure(RetrofitError arg0) {
				Toast.makeText(AdminPropertyPictureActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if(pd != null && pd.isShowing()){
					pd.dismiss();
				}
			}

			@Override
			public void success(ResponseBase arg0, Response arg1) {
				// After any successful callback the whole list is fetched again rather than
				// patched locally, so each row shows the server's current status.
				queryData();
			}
		});
	}
	
	
	
}
