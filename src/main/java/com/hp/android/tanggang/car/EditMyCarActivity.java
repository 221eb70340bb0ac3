/*
 * Edits the user's car photo, which is kept as one PNG named after the user id in a folder under
 * external storage. When the screen opens, an existing file is shown and the photo button switches
 * to delete. Tapping that button then removes the file; without a file it opens
 * AddWorkOrderPhotoActivity instead. A returned picture is moved into the folder under the user's
 * name, its source path is deleted and the result is shown. Submitting shows a toast.
 */
package com.hp.android.tanggang.car;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dengyuman.getcropimage.StorageUtils;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.activity.AddWorkOrderPhotoActivity;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMyCarActivity extends BaseActivity implements View.OnClickListener  {

	private String id;
	private static final String LOCAL_PATH_SUISHOUPAI = "/sdy/mycar/";
	private String sdcard;
	
	private ImageView ivUpload;
	private TextView tvPicButton;
	
	/**
	 * This request code is matched in onActivityResult to pick out the photo-picker result.
	 */
	private final int ADDPICTURE = 1002;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_edit_my_car);
		sdcard = Environment.getExternalStorageDirectory().getPath();
		
		getUserInfo();
		initUI();
	}

	private void initUI() {
		tvPicButton = (TextView)findViewById(R.id.tvPicButton);
		ivUpload = (ImageView)findViewById(R.id.ivUpload);
		// The path is sdcard + "/sdy/mycar/" + id + ".png". If id could not be read it is null,
		// and the name becomes "null.png".
		File saved = new File(sdcard + LOCAL_PATH_SUISHOUPAI, id + ".png");
		if (saved.exists()) {
			ivUpload.setImageBitmap(BitmapFactory.decodeFile(saved.getPath()));
			tvPicButton.setText("删除照片");
		}
		tvPicButton.setOnClickListener(this);
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.tvSubmitButton).setOnClickListener(this);
	}

	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
		try {
			id = new JSONObject(userinfo).getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result coded 100 for the photo request is taken; any other code leaves the photo
		// as it was.
		if (ADDPICTURE  == requestCode && 100 == resultCode) {
			String fileFullName = data.getStringExtra("file");
			// A missing extra becomes an empty path, which names no existing file, so the save is
			// skipped.
			fileFullName = (fileFullName == null ? "" : fileFullName);
			File f = new File(fileFullName);
			if(f.exists()) {
				String filepath = sdcard + LOCAL_PATH_SUISHOUPAI;
				String filename = id + ".png";
				
				// 保存图片
				StorageUtils.moveFile(fileFullName, filename, filepath);
				new File(fileFullName).delete();
				
				// 显示照片
				ivUpload.setImageBitmap(BitmapFactory.decodeFile(filepath + filename));
				// Switches the button to delete mode, the same state initUI sets when a file
				// already exists.
				tvPicButton.setText("删除照片");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tvPicButton:
			// 直接删除照片
			String filepath = sdcard + LOCAL_PATH_SUISHOUPAI;
			String filename = id + ".png";
			File f = new File(filepath, filename);
			// One button serves both actions: an existing file means delete, otherwise pick. The
			// early return keeps the delete path from also starting a pick.
			if(f.exists()) {
				ivUpload.setImageBitmap(null);
				f.delete();
				tvPicButton.setText("选取照片");
				return;
			}
			
			// 添加照片
			Intent intent = new Intent(this, AddWorkOrderPhotoActivity.class);
			startActivityForResult(intent, ADDPICTURE);
			// Plays the top animation for the picker as it opens and no exit animation for this
			// screen.
			overridePendingTransition(R.anim.top, 0);
			break;
		case R.id.ivBack:
			finish();
			break;
		case R.id.tvSubmitButton:
			Toast.makeText(this, "TODO", Toast.LENGTH_SHORT).show();
			verifySubmit();
			break;
		}
	}

	private boolean verifySubmit() {
		return true;
	}
	
}
