/*
 * Lists the user's picture reports from a Retrofit ApiService, lets rows be deleted or updated,
 * and opens a detail screen on tap. onCreate reads the user id, wires the views, then calls
 * queryDataList. That method maps each TakeReadily to a PropertyPicture and replaces dataList. Row
 * actions arrive as handler messages with the row index in arg1. deleteAt and updateAt call the
 * service and reload the list on success, so the rows always come from the server. One click
 * listener handles the header and bottom-bar navigation.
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
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.adapter.PropertyTakePictureAdapter;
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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PropertyTakePictureActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Matched in onActivityResult; a RESULT_OK from PropertyAddPictureActivity reloads the list.
	 */
	private static final int REQUEST_CODE_NEW_ITEM = 42001;

	/**
	 * Holds the rows for item clicks and handler indexes. queryDataList replaces it and passes the
	 * new list to the adapter, so positions match the rows shown.
	 */
	private ArrayList<PropertyPicture> dataList = new ArrayList<PropertyPicture>();
	private ListView listView;
	private PropertyTakePictureAdapter adapter;
	/**
	 * Set once in onCreate by getUserInfo. It stays null if the stored JSON cannot be parsed, and
	 * is then sent as null in every list request.
	 */
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_take_picture);
		getUserInfo();
		initUI();
		queryDataList();
	}

	private void initUI() {
		findViewById(R.id.back_arrow).setOnClickListener(this);
		findViewById(R.id.add).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listView1);
		// The handler goes to the adapter; DELETEITEM and UPDATEITEM expect arg1 to be a position
		// in dataList.
		adapter = new PropertyTakePictureAdapter(this, handler);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes dataList directly, which holds because the adapter was
				// given this same list through setDatalist.
				PropertyPicture data = dataList.get(position);
				Intent intent = new Intent(PropertyTakePictureActivity.this, PropertyTakePictureDetailsActivity.class);
				intent.putExtra("item", data);
				startActivity(intent);
			}
		});

		setBottomBar();
	}

	private void setBottomBar() {
		findViewById(R.id.rlSuishoupai).setBackgroundColor(getResources().getColor(R.color.title_blue));
		((ImageView) findViewById(R.id.ivSuishoupai)).setImageResource(R.drawable.repair_click);
		((TextView) findViewById(R.id.tvSuishoupai)).setTextColor(getResources().getColor(R.color.bottom_text_blue));
		findViewById(R.id.infirm_field).setOnClickListener(this);
		findViewById(R.id.management_money_field).setOnClickListener(this);
		findViewById(R.id.repair_field).setOnClickListener(this);
	}

	/**
	 * Back and the home tab both just finish. The payment and repair tabs start their screen and
	 * finish this one, so it is removed from the back stack.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_arrow:
			finish();
			break;
		case R.id.add:
			Intent i = new Intent(this, PropertyAddPictureActivity.class);
			startActivityForResult(i, REQUEST_CODE_NEW_ITEM);
			break;
		case R.id.infirm_field:
			finish();
			break;
		case R.id.management_money_field:
			Intent i3 = new Intent(this, PropertyPaymentActivity.class);
			startActivity(i3);
			finish();
			break;
		case R.id.repair_field:
			Intent i4 = new Intent(this, PropertyRepairActivity.class);
			startActivity(i4);
			finish();
			break;
		}
	}

	private void getUserInfo()
	{
		String userinfo =  InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject obj = new JSONObject(userinfo);
			userId = obj.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Codes posted through the handler given to the adapter, with the row index in arg1.
	 */
	private static final int DELETEITEM = 1001;
	private static final int UPDATEITEM = 1002;
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELETEITEM:
				int index = (Integer) msg.arg1;
				deleteAt(index);
				break;
			case UPDATEITEM:
				int index2 = (Integer) msg.arg1;
				// UPDATEITEM always sends status "5". queryDataList allows withdraw only for
				// statuses "0", "1" and "2", so a row the server stores as "5" is not withdrawable
				// after the reload.
				updateAt(index2, "5");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Deletes the row by its take id. On success the response body is not checked and the list is
	 * reloaded. On failure only a toast is shown, and dataList is left as it was.
	 */
	private void deleteAt(int i) {
		if (pd != null && !pd.isShowing())
			pd.show();
		ApiService service = RestClient.getService();
		RequestTakeReadilyUpdate request = new RequestTakeReadilyUpdate();
		PropertyPicture propertyPic = dataList.get(i);
		request.setTakeId(propertyPic.getId());
		service.deleteReadily(request, new retrofit.Callback<ResponseBase>() {

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(PropertyTakePictureActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}

			@Override
			public void success(ResponseBase resp, Response response) {
				
					queryDataList();
			}
		});
	}
	
	/**
	 * Sends the row's take id with newStatus. Success reloads the list, whatever the response body
	 * holds, and failure only shows a toast.
	 */
	private void updateAt(int i, String newStatus) {
		if (pd != null && !pd.isShowing())
			pd.show();
		ApiService service = RestClient.getService();
		RequestTakeReadilyUpdate request = new RequestTakeReadilyUpdate();
		PropertyPicture propertyPic = dataList.get(i);
		request.setTakeId(propertyPic.getId());
		request.setStatus(newStatus);
		service.updateReadily(request, new retrofit.Callback<ResponseBase>() {

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(PropertyTakePictureActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}

			@Override
			public void success(ResponseBase resp, Response response) {
					queryDataList();
			}
		});
	}
	
	/**
	 * Loads the user's reports and rebuilds dataList. A failed call or a non-success code leaves
	 * the current rows in place.
	 */
	private void queryDataList() {
		if (pd != null && !pd.isShowing())
			pd.show();
		ApiService service = RestClient.getService();
		RequestUserId request = new RequestUserId();
		request.setUserId(userId);
		service.getReadilyList(request, new retrofit.Callback<ResponseListTakeReadily>() {

			@Override
			public void failure(RetrofitError error) {
				Toast.makeText(PropertyTakePictureActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				if (pd != null && pd.isShowing())
					pd.dismiss();
			}

			@Override
			public void success(ResponseListTakeReadily resp, Response response) {
				// A null body or a code other than "00000000" shows the server's errorMsg, or the
				// generic network text when there is no body.
				if (resp == null || !"00000000".equals(resp.getErrorCode())) {
					Toast.makeText(PropertyTakePictureActivity.this, resp != null ? resp.getErrorMsg() : "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					if (pd != null && pd.isShowing())
						pd.dismiss();
				} else {
					ArrayList<TakeReadily> list = resp.getList();
					// When the list is empty, a toast appears and the previously shown rows
					// are cleared.
					if (list == null || list.size() == 0) {
						Toast.makeText(PropertyTakePictureActivity.this, "您当前没有随手拍需要处理", Toast.LENGTH_SHORT).show();
						dataList = new ArrayList<PropertyPicture>();
						adapter.setDatalist(dataList);
						adapter.notifyDataSetChanged();
						if (pd != null && pd.isShowing())
							pd.dismiss();
					} else {
						ArrayList<PropertyPicture> itemList = new ArrayList<PropertyPicture>();
						Iterator<TakeReadily> iterator = list.iterator();
						while (iterator.hasNext()) {
							TakeReadily takeReadily = iterator.next();
							PropertyPicture item = new PropertyPicture();
							item.setState(takeReadily.getStatusString());
							item.setId(takeReadily.getTakeId());
							item.setDate(takeReadily.getTakeTime());
							item.setContent(takeReadily.getTitle());
							item.setComment(takeReadily.getComments());
							item.setAddress(takeReadily.getTakePosition());
							// The image URL is built from the server base and the take id with
							// attachType S. For example, takeId 42 gives SERVER +
							// "/file/download?attachType=S&idKey=42".
							String url = HttpUtil.SERVER + "/file/download?attachType=S&idKey=" + takeReadily.getTakeId();
							item.setImageUrl(url);
							// Every row can be deleted. Withdraw is allowed only while the status
							// is "0", "1" or "2".
							item.setAbleToDelete(true);
							if("0".equals(takeReadily.getStatus()) || "1".equals(takeReadily.getStatus()) || "2".equals(takeReadily.getStatus())){
								item.setAbleToWithdraw(true);
							}else{
								item.setAbleToWithdraw(false);
							}
							itemList.add(item);
						}

						// Swaps in the new list and gives it to the adapter, so later positions
						// index the rows now shown.
						dataList = itemList;
						adapter.setDatalist(dataList);
						adapter.notifyDataSetChanged();
						if (pd != null && pd.isShowing())
							pd.dismiss();
					}
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_NEW_ITEM:
			if (resultCode == RESULT_OK) {
				queryDataList();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
