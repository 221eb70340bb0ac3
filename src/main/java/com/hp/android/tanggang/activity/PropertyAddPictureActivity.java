/*
 * Creates a record with a title, a note, a shooting address and one photo, then uploads the photo
 * against it. The photo lives at a fixed external-storage path named after the user id. onCreate
 * deletes any leftover copy, and tvPicButton either opens AddWorkOrderPhotoActivity to pick a
 * photo or deletes the current one. Submit validates every field and the photo, then creates the
 * record through a Retrofit callback. The returned takeId drives a background upload of the file,
 * and the handler reports the outcome, finishing with RESULT_OK on success.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dengyuman.getcropimage.StorageUtils;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.model.ResponseAddTakeReadily;
import com.hp.android.tanggang.model.TakeReadily;
import com.hp.android.tanggang.net.ApiService;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.net.RestClient;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PropertyAddPictureActivity extends BaseActivity implements OnClickListener {

	/**
	 * Relative to the external storage root; the file inside is <userId>.png.
	 */
	private static final String LOCAL_PATH_SUISHOUPAI = "/sdy/suishoupai/";

	private ImageView uploadPhoto;
	private EditText etTitle, etNote, etAddress;
	private TextView tvPicButton;
	private String sdcard;
	private String id;
	/**
	 * Request code for the photo picker, matched in onActivityResult.
	 */
	private final int ADDPICTURE = 1002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_property_add_picture);
		sdcard = Environment.getExternalStorageDirectory().getPath();
		getUserInfo();
		initUI();
		// Removes a photo left from an earlier visit, so the screen starts empty and verifySubmit
		// demands a new pick.
		File f = new File(sdcard + LOCAL_PATH_SUISHOUPAI, id + ".png");
		if (f.exists()) {
			f.delete();
		}
	}

	private void initUI() {
		uploadPhoto = (ImageView) findViewById(R.id.uploadPhoto);
		etTitle = (EditText) findViewById(R.id.etTitle);
		etNote = (EditText) findViewById(R.id.etNote);
		etAddress = (EditText) findViewById(R.id.etAddress);
		tvPicButton = (TextView) findViewById(R.id.tvPicButton);
		findViewById(R.id.back_arrow).setOnClickListener(this);
		findViewById(R.id.tvPicButton).setOnClickListener(this);
		findViewById(R.id.submit_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_arrow:
			finish();
			break;

		case R.id.tvPicButton:
			// Whether the file exists decides what the button does: if it exists, it clears the
			// preview, deletes the file and resets the label to "pick"; otherwise it opens the
			// picker.
			File f = new File(sdcard + LOCAL_PATH_SUISHOUPAI, id + ".png");
			if (f.exists()) {
				uploadPhoto.setImageBitmap(null);
				f.delete();
				tvPicButton.setText("选取照片");
			} else {
				Intent i = new Intent(this, AddWorkOrderPhotoActivity.class);
				startActivityForResult(i, ADDPICTURE);
				overridePendingTransition(R.anim.top, 0);
			}
			break;

		case R.id.submit_btn:
			boolean isValid = verifySubmit();
			if (isValid) {
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				
				// The record is created first, and the photo is uploaded only after the server
				// returns the record's takeId.
				ApiService service = RestClient.getService();
				TakeReadily request = new TakeReadily();
				request.setComments(etNote.getText().toString());
				request.setTakePosition(etAddress.getText().toString());
				request.setTakeUser(id);
				request.setUserId(id);
				request.setTitle(etTitle.getText().toString());
				
				service.addReadily(request, new Callback<ResponseAddTakeReadily>() {

					@Override
					public void failure(RetrofitError error) {
						Toast.makeText(PropertyAddPictureActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
						if (pd != null && pd.isShowing()) {
							pd.dismiss();
						}
					}

					@Override
					public void success(ResponseAddTakeReadily resp, Response response) {
						// Success needs a non-null response, errorCode "00000000" and a returned
						// record; anything else shows the server message, or the network message
						// when resp is null.
						if (resp != null && "00000000".equals(resp.getErrorCode()) && resp.getCmnTakeReadily() != null) {
							
							TakeReadily takeReadily = resp.getCmnTakeReadily();
							final String takeId = takeReadily.getTakeId();
							
							new Thread() {
								public void run() {
									// For takeId "T1" this gives
									// "/file/upload?attachType=S&idKey=T1".
									String url = "/file/upload?attachType=S&idKey=" + takeId;
									File f = new File(sdcard + LOCAL_PATH_SUISHOUPAI, id + ".png");
									try {
										String r = HttpUtil.uploadFile(url, f, null, false);
										if (StringUtils.isEmpty(r) || StringUtils.equals("error", r)) {
											handler.sendEmptyMessage(10001);
										} else {
											JSONObject json1 = new JSONObject(r);
											String errCode = json1.getString("errorCode");
											if (!StringUtils.equals("00000000", errCode)) {
												handler.obtainMessage(10002, json1.getString("errorMsg")).sendToTarget();
											} else {
												handler.sendEmptyMessage(10037);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(10001);
									} finally {
										if (pd != null && pd.isShowing()) {
											pd.dismiss();
										}
									}
								};
							}.start();
						} else {
							Toast.makeText(PropertyAddPictureActivity.this,
									resp != null ? resp.getErrorMsg() : "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
						}
					}			
				});
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 10001 shows a network error, 10002 shows the server text carried in obj, and 10037 confirms
	 * the upload and closes the screen.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(PropertyAddPictureActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(PropertyAddPictureActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 10037:
				Toast.makeText(PropertyAddPictureActivity.this, "已添加", Toast.LENGTH_SHORT).show();
				// RESULT_OK tells the calling screen that a record was added.
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	};

	/**
	 * Only userId is needed here; it names the photo file and fills both the takeUser and userId
	 * fields of the request.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			id = user.getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker returns result code 100 and the photo path in the "file" extra. A missing
		// extra becomes "", which is not an existing file, so nothing changes. Otherwise the photo
		// is moved to the fixed location, its source is deleted, the preview is decoded from the
		// new path and the button switches to "delete".
		if (ADDPICTURE == requestCode && 100 == resultCode) {
			String filePath = data.getStringExtra("file");
			filePath = filePath == null ? "" : filePath;
			File f = new File(filePath);
			if (f.exists()) {
				String newFilePath = sdcard + LOCAL_PATH_SUISHOUPAI;
				String newFileName = id + ".png";
				StorageUtils.moveFile(filePath, newFileName, newFilePath);
				new File(filePath).delete();
				uploadPhoto.setImageBitmap(BitmapFactory.decodeFile(newFilePath + newFileName));
				tvPicButton.setText("删除照片");
			}
		}
		// Called for every result, including the picker result handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks title, note, address and then the photo file in that order; the first one missing
	 * shows its toast and makes the method return false.
	 */
	private boolean verifySubmit() {
		boolean valid = false;
		String title = etTitle.getText().toString();
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(PropertyAddPictureActivity.this, "请输入标题", Toast.LENGTH_SHORT).show();
		} else {
			String note = etNote.getText().toString();
			if (TextUtils.isEmpty(note)) {
				Toast.makeText(PropertyAddPictureActivity.this, "请输入情况说明", Toast.LENGTH_SHORT).show();
			} else {
				String address = etAddress.getText().toString();
				if (TextUtils.isEmpty(address)) {
					Toast.makeText(PropertyAddPictureActivity.this, "请输入拍摄地址", Toast.LENGTH_SHORT).show();
				} else {
					File f = new File(sdcard + LOCAL_PATH_SUISHOUPAI, id + ".png");
					if (!f.exists()) {
						Toast.makeText(PropertyAddPictureActivity.this, "请拍摄图片", Toast.LENGTH_SHORT).show();
					} else {
						valid = true;
					}
				}
			}
		}
		return valid;
	}
}
