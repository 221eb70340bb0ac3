/*
 * Collects a repair request (title, description, address, time and an optional photo), submits it
 * to the platform as a work order, then uploads the photo against the new order id. Address, time
 * and photo come back from child activities through onActivityResult. Picking an address starts a
 * background community lookup, and submit is refused until that lookup has filled community.
 * Worker threads report back only through numbered messages to one Handler, which updates the UI
 * and chains the photo upload after the order is created. The pending photo lives at a fixed
 * external-storage path named after the user id.
 */
package com.hp.android.tanggang.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dengyuman.getcropimage.StorageUtils;
import com.google.gson.Gson;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.CommunityInfo;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRepairRequestActivity extends BaseActivity{
	
	private EditText titleEdit;
	private EditText detailEdit;
	
	private TextView addressText;
	private TextView timeText;
	private ImageView uploadPhoto;
	/**
	 * Set only after a picked photo has been moved into the workorder folder; the 10048 branch
	 * uses it to decide whether to upload before finishing.
	 */
	private boolean hasPic;
	/**
	 * Becomes true once the server has created the order, so later 10001/10002 failures can only
	 * come from the photo upload and close the screen instead of allowing a resubmit.
	 */
	private boolean alreadySubmit;
	private TextView tvPicButton;
	
	private String title;
	private String detail;
	private String time;
	private String address;
	
	/**
	 * Request codes matched in onActivityResult; each child must also return result code 100 for
	 * its data to be used.
	 */
	private final int SELECTADDRESS = 1000;
	private final int SELECTTIME = 1001;
	private final int ADDPICTURE = 1002;
	
	private String id;//用户id
	private String customerId;
	private String workOrderId;//报修单提交成功后的id
	private String sdcard;
	/**
	 * Server-assigned file name from the upload response, used in 10037 as the new name of the
	 * local photo copy.
	 */
	private String uploadedPicName;
	/**
	 * Null until queryCommunity succeeds and reset to null on every new address pick; its merchant
	 * code goes into the order JSON.
	 */
	private CommunityInfo community;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addrepair);
		sdcard = Environment.getExternalStorageDirectory().getPath();
		this.getUserInfo();
		this.initUI();
		
		// Removes a photo left from an earlier visit so the empty image view and hasPic=false
		// match the disk; this needs id, which is why getUserInfo runs first.
		File f = new File(sdcard + "/sdy/workorder/", id + ".png");
		if (f.exists()) {
			f.delete();
		}
	}
	
	private void initUI(){
		alreadySubmit = false;
		hasPic = false;
		titleEdit = (EditText)this.findViewById(R.id.edit_title);
		detailEdit = (EditText)this.findViewById(R.id.edit_situation);
		uploadPhoto = (ImageView)this.findViewById(R.id.uploadPhoto);
		View selectAddress = this.findViewById(R.id.rlSelectAddress);
		View selectTime = this.findViewById(R.id.rlSelectTime);
		tvPicButton = (TextView) this.findViewById(R.id.tvPicButton);
		timeText = (TextView)this.findViewById(R.id.time);
		addressText = (TextView)this.findViewById(R.id.address);
		View submit = this.findViewById(R.id.submit_btn);
		submit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hiddenIMEKeyboard();
				title = titleEdit.getEditableText().toString();
				detail = detailEdit.getEditableText().toString();
				time = timeText.getText().toString();
				address = addressText.getText().toString();
				// Checks run in order and only the first missing item is reported; a null
				// community means the lookup for the chosen address has not succeeded yet.
				if(StringUtils.isEmpty(title)){
					Toast.makeText(AddRepairRequestActivity.this, "请输入报修单标题", Toast.LENGTH_SHORT).show();
				}else if(StringUtils.isEmpty(detail)){
					Toast.makeText(AddRepairRequestActivity.this, "请输入情况说明", Toast.LENGTH_SHORT).show();
				}else if(StringUtils.isEmpty(address)){
					Toast.makeText(AddRepairRequestActivity.this, "请选择维修地址", Toast.LENGTH_SHORT).show();
				}else if(StringUtils.isEmpty(time)){
					Toast.makeText(AddRepairRequestActivity.this, "请选择维修时间", Toast.LENGTH_SHORT).show();
				}else if(null == community) {
					Toast.makeText(AddRepairRequestActivity.this, "请重新选择维修地址", Toast.LENGTH_SHORT).show();
				}else{
					addNewRepair();
				}
			}
		});
		ImageView backArrow = (ImageView)this.findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		tvPicButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The button toggles: if the photo file exists it is deleted and the label reset,
				// otherwise the photo picker is opened.
				File f = new File(sdcard + "/sdy/workorder/", id + ".png");
				if(f.exists()){
					uploadPhoto.setImageBitmap(null);
					f.delete();	
					hasPic = false;
					tvPicButton.setText("选取照片");
				}else{
					Intent i = new Intent(AddRepairRequestActivity.this,AddWorkOrderPhotoActivity.class);
					AddRepairRequestActivity.this.startActivityForResult(i, ADDPICTURE);
					overridePendingTransition(R.anim.top, 0);
				}
			}

		});
		selectAddress.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(AddRepairRequestActivity.this,SelectAddressActivity.class);
				AddRepairRequestActivity.this.startActivityForResult(i, SELECTADDRESS);
			}
		});
		selectTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(AddRepairRequestActivity.this,SelectTimeActivity.class);
				AddRepairRequestActivity.this.startActivityForResult(i, SELECTTIME);
			}
		});
	}
	
	private void getUserInfo() {
		// Reads the stored user JSON; if parsing fails, id and customerId keep their previous
		// values (null on the first call).
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject user = new JSONObject(userinfo).getJSONObject("user");
			id = user.getString("userId");
			customerId = user.getString("customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void addNewRepair() {
		new Thread(){
			public void run() {
				JSONObject json = new JSONObject();
				// User info is read again on the worker thread just before building the request.
				AddRepairRequestActivity.this.getUserInfo();
				try {
					json.put("createCust", AddRepairRequestActivity.this.customerId);
					json.put("customerId", AddRepairRequestActivity.this.customerId);
					json.put("workTime", AddRepairRequestActivity.this.time);
					json.put("woType", "A");
					json.put("woDesc", AddRepairRequestActivity.this.title);
					json.put("woMemo", AddRepairRequestActivity.this.detail);
					json.put("addrDesc", AddRepairRequestActivity.this.address);
					json.put("merchantCode", AddRepairRequestActivity.this.community.estate.merchantCode);
					json.put("userId", AddRepairRequestActivity.this.id);
					// An empty response or the literal "error" is treated as a network failure,
					// and errorCode "00000000" is the success value; the other methods check
					// replies the same way.
					String response = HttpUtil.prePostWithSign(AddRepairRequestActivity.this, "/api/platform.proc?","genWorkOrder",json.toString(), handler,true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					}else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							// Stored before 10048 is sent, because uploadWorkOrderPic puts this id
							// in its upload URL.
							workOrderId = json1.getString("workOrderId");
							handler.sendEmptyMessage(10048);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}
	
	private void queryCommunity(final String commCode){
		new Thread(){
			
			@Override
			public void run() {
				AddRepairRequestActivity.this.getUserInfo();
				JSONObject json = new JSONObject();
				try {
					json.put("commCode", commCode);
					String response = HttpUtil.prePostWithSign(AddRepairRequestActivity.this, "/api/platform.proc?","queryCommunity",json.toString(), handler,true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					}else {
						JSONObject json1 = new JSONObject(response);
						String errCode = json1.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json1.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							Gson gson = new Gson();
							// The whole response is mapped onto CommunityInfo by Gson; the field
							// is written on this worker thread and read by the submit click on the
							// UI thread.
							community = gson.fromJson(json1.toString(), CommunityInfo.class);
							handler.sendEmptyMessage(10013);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	private void uploadWorkOrderPic(){
		new Thread(){
			@Override
			public void run() {
				AddRepairRequestActivity.this.getUserInfo();
				try {
					File f = new File(sdcard + "/sdy/workorder/", id + ".png");
					// Attaches the file to the newly created order through the idKey parameter; a
					// null workOrderId would become the text "null" here.
					String url = "/file/upload?attachType=B&idKey=" + workOrderId;
					String response = HttpUtil.uploadFile(url, f, handler,true);
					if (StringUtils.isEmpty(response) || StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
					}else {
						JSONObject json = new JSONObject(response);
						String errCode = json.getString("errorCode");
						if(!StringUtils.equals("00000000", errCode)){
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json.getString("errorMsg");
							handler.sendMessage(msg);
						}else{
							uploadedPicName = json.getString("fileName");
							handler.sendEmptyMessage(10037);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (Exception e) {
					handler.sendEmptyMessage(10001);
				}
			}

		}.start();
	}
	
	/**
	 * Created while the activity is constructed, so it runs on the main thread; the worker threads
	 * never touch views and only send it message codes.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10100: // show progress dialog
				if(null != pd && !pd.isShowing()){
					pd.show();
				}
				break;
			case 10101: // close progress dialog
				if(null != pd && pd.isShowing()){
					pd.dismiss();
				}
				break;
			case 10001: // network failure
				if(alreadySubmit){
					Toast.makeText(AddRepairRequestActivity.this, "报修单已提交,但图片上传失败", Toast.LENGTH_SHORT).show();
					AddRepairRequestActivity.this.setResult(RESULT_OK);
					AddRepairRequestActivity.this.finish();
				}else{
					Toast.makeText(AddRepairRequestActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 10002: // server returned an error message
				if(alreadySubmit){
					Toast.makeText(AddRepairRequestActivity.this, "报修单已提交,但图片上传失败", Toast.LENGTH_SHORT).show();
					AddRepairRequestActivity.this.setResult(RESULT_OK);
					AddRepairRequestActivity.this.finish();
				}else{
					Toast.makeText(AddRepairRequestActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case 10048: // work order created
				// Marked before the upload starts, so an upload failure still ends with RESULT_OK
				// and the "order submitted" notice.
				alreadySubmit = true;
				if(hasPic){
					uploadWorkOrderPic();
				}else{
					Toast.makeText(AddRepairRequestActivity.this, "报修单提交成功", Toast.LENGTH_SHORT).show();
					AddRepairRequestActivity.this.setResult(RESULT_OK);
					AddRepairRequestActivity.this.finish();
				}
				break;
			case 10037: // picture uploaded
				Toast.makeText(AddRepairRequestActivity.this, "报修单提交成功", Toast.LENGTH_SHORT).show();
				// Moves the uploaded photo to the user_wo folder under the server's file name, so
				// the workorder slot is empty the next time the screen opens.
				File f = new File(sdcard + "/sdy/workorder/", id + ".png");
				File dir = new File(sdcard + "/sdy/user_wo/");
			    if (!dir.exists()) {
			    	dir.mkdirs(); //创建文件夹
			    }
				f.renameTo(new File(dir, uploadedPicName));
				AddRepairRequestActivity.this.setResult(RESULT_OK);
				AddRepairRequestActivity.this.finish();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new address clears community right away, so submit is blocked until the lookup for
		// this commCode returns 10013.
		if (SELECTADDRESS == requestCode) {
			if (100 == resultCode) {
				addressText.setText(data.getExtras().getString("addressLine"));
				community = null;
				queryCommunity(data.getExtras().getString("commCode"));
			}
		}else if(SELECTTIME == requestCode){
			if(100 == resultCode){
				timeText.setText(data.getExtras().getString("repairtime"));
			}
		} else {
			// A missing "file" extra becomes "", which is not an existing file, so nothing changes
			// and hasPic stays false.
			if (ADDPICTURE == requestCode && 100 == resultCode) {
				String filePath = data.getStringExtra("file");
				if(filePath == null){
					filePath = "";
				}
				File f = new File(filePath);
				if(f.exists()){
					String newFilePath = sdcard + "/sdy/workorder/";// 照片存放的目录
					String newFileName = id + ".png";
					// The picked image is moved to workorder/<id>.png, the file the upload and the
					// delete toggle both expect; the source path is then deleted as well.
					StorageUtils.moveFile(filePath, newFileName, newFilePath);
					new File(filePath).delete();
					// The preview is decoded from the moved copy, not from the original path.
					uploadPhoto.setImageBitmap(BitmapFactory.decodeFile(newFilePath + newFileName));
					hasPic = true;
					tvPicButton.setText("删除照片");
				}
			}
			// Only this branch passes the result on to the superclass; address and time results
			// are handled entirely here.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Uses the decor view's window token so the keyboard closes whichever field has focus; flag 0
	 * means no extra hide conditions.
	 */
	private void hiddenIMEKeyboard() { 
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		if(imm != null){
			imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
		}
	}
}
