/*
 * Lets the user replace their head image by taking a photo or picking one from the gallery,
 * cropping it to a square and uploading it. On the camera path the photo is written to temp.png on
 * external storage, turned upright from its EXIF orientation, scaled down toward screen size and
 * written back before cropping; the gallery path goes straight to cropping. The cropped bitmap is
 * saved as head/<id>.png in the app's files directory, the temp photo is deleted, and a background
 * thread uploads the file. The upload thread reports to the main-thread handler by message code,
 * and on success the handler writes the returned file name into two stored JSON records and closes
 * the page. State shared across these steps: id (read from stored userInfo), uri (set on camera
 * click, reused after capture) and fileName (set by the upload thread before it sends 10037).
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Description: 更换头像页
 */

public class EditHeadImageActivity extends BaseActivity {
	/**
	 * Root layout: its background becomes transparent shortly after the window gains focus, and is
	 * cleared on cancel.
	 */
	private RelativeLayout root;

	/**
	 * Absolute path of the app-private files directory; the cropped image is saved under its head/
	 * folder and uploaded from there.
	 */
	private String internalStorage;
	private String fileName;

	/**
	 * File URI of temp.png, set when the camera is chosen; passed as the capture output and later
	 * handed to crop once the photo is rewritten.
	 */
	private Uri uri;
	/**
	 * User id from stored userInfo; names the saved PNG, becomes the upload idKey and is the key
	 * into the stored "user" JSON.
	 */
	private String id;
	private String sdcard;

	/**
	 * Request codes that tell the three activity results apart; SETBACKGROUND is reused as a
	 * handler message code.
	 */
	private final int GETHEADFROMCAMERA = 1000;
	private final int GETHEADFROMGALLARY = 1001;
	private final int HEADIMGCROP = 1002;
	private final int SETBACKGROUND = 1003;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editheadimage);
		internalStorage = getApplicationContext().getFilesDir()
				.getAbsolutePath();
		sdcard = Environment.getExternalStorageDirectory().getPath();
		getUserInfo();
		initUI();
	}

	/**
	 * Each time the window gains focus, the transparent background is applied 150 ms later through
	 * the handler's SETBACKGROUND case.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			handler.sendEmptyMessageDelayed(SETBACKGROUND, 150);
		}
	}

	/**
	 * Created on the thread that builds the activity, so messages sent from the upload thread are
	 * handled there, where toasts and view changes can run.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10001:
				Toast.makeText(EditHeadImageActivity.this, "网络异常,请稍后重试",
						Toast.LENGTH_SHORT).show();
				break;
			case 10002:
				Toast.makeText(EditHeadImageActivity.this,
						msg.obj.toString(), Toast.LENGTH_SHORT)
						.show();
				break;
			case 10100:
				if (pd != null && !pd.isShowing()) {
					pd.show();
				}
				break;
			case 10101:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				break;
			// Sent only after a successful upload. It sets imagefile under id in the stored "user"
			// JSON and customer.headImage in stored userInfo, then closes with the bottom
			// animation. A JSONException leaves the page open.
			case 10037:
				String user = InformationUtil.getStorageInfo(
						EditHeadImageActivity.this, "user");
				try {
					JSONObject json = new JSONObject(user);
					JSONObject info = json.getJSONObject(id);
					info.put("imagefile", fileName);
					json.put(id, info);
					InformationUtil.setStorageInfo(
							EditHeadImageActivity.this, "user",
							json.toString());
					
					String userinfo = InformationUtil.getCommonStorageData(
							EditHeadImageActivity.this, "userInfo");
					JSONObject userInfo = new JSONObject(userinfo);
					userInfo.getJSONObject("customer").put("headImage", fileName);
					
					Data[] datas = new Data[]{ new Data("userInfo", userInfo.toString())};
					InformationUtil.setCommonStorageData(
							EditHeadImageActivity.this, datas);
					
					finish();
					EditHeadImageActivity.this.overridePendingTransition(0,
							R.anim.bottom);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case SETBACKGROUND:
				root.setBackgroundResource(R.color.transparent_activity);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void initUI() {
		root = (RelativeLayout) findViewById(R.id.root);

		RelativeLayout cancel = (RelativeLayout) findViewById(R.id.cancel_field);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the root background before finishing, using the same exit animation as a
				// successful upload.
				@SuppressWarnings("deprecation")
				Drawable drawable = null;
				root.setBackgroundDrawable(drawable);
				finish();
				EditHeadImageActivity.this.overridePendingTransition(0,
						R.anim.bottom);
			}
		});

		RelativeLayout camera = (RelativeLayout) findViewById(R.id.camera_field);
		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 保存在sd卡的sdy文件夹里，用作后续裁剪，图片名称为temp
				File dir = new File(sdcard + "/sdy/head/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// An old temp.png is removed so the capture writes a fresh file at the same path.
				File f = new File(sdcard + "/sdy/head/", "temp.png");
				if (f.exists()) {
					f.delete();
				}
				uri = Uri.fromFile(f);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, GETHEADFROMCAMERA);
			}
		});

		RelativeLayout gallary = (RelativeLayout) findViewById(R.id.gallery_field);
		gallary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, GETHEADFROMGALLARY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Log.i("Code info", requestCode + " ," + resultCode);
		// A gallery pick returns a content URI that goes straight to cropping, with no rotation or
		// resampling.
		if (requestCode == GETHEADFROMGALLARY) {
			if (Activity.RESULT_OK == resultCode && null != data) {
				Uri uri = data.getData();
				Log.i("URI", uri.toString());
				crop(uri);
			}
		}

		else if (requestCode == GETHEADFROMCAMERA) {
			if (Activity.RESULT_OK == resultCode) {
				// Orientation is read while the file still holds the camera's EXIF data, before it
				// is overwritten below.
				int degree = readPictureDegree(sdcard + "/sdy/head/temp.png");
				Log.i("Degree", " " + degree);
				File f = null;
				Display display = getWindowManager().getDefaultDisplay();
				int dw = display.getWidth();
				int dh = display.getHeight();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// A bounds-only decode fills outWidth/outHeight without allocating pixels.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(sdcard + "/sdy/head/temp.png", opts);
				// Example: a 3264x2448 photo on a 1080x1920 display gives widthRatio ceil(3.02)=4
				// and heightRatio ceil(1.275)=2. Both exceed 1, so inSampleSize is the larger, 4.
				// If either ratio is 1 or less, the photo is decoded at full size.
				int widthRatio = (int) Math.ceil(opts.outWidth / (float) dw);
				int heightRatio = (int) Math.ceil(opts.outHeight / (float) dh);
				Log.v("Width Ratio:", new StringBuilder().append(widthRatio)
						.toString());
				Log.v("Height Ratio:", new StringBuilder().append(heightRatio)
						.toString());
				if (widthRatio > 1 && heightRatio > 1) {
					if (widthRatio > heightRatio) {
						opts.inSampleSize = widthRatio;
					} else {
						opts.inSampleSize = heightRatio;
					}
				}
				opts.inJustDecodeBounds = false;
				// The decoded bitmap is rotated by degree, and the rotated copy replaces temp.png
				// as PNG.
				Bitmap pic = rotaingImageView(
						degree,
						BitmapFactory.decodeFile(sdcard + "/sdy/head/temp.png",
								opts));
				f = new File(sdcard + "/sdy/head/", "temp.png");
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream out;
				try {
					out = new FileOutputStream(f);
					pic.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
					if (!pic.isRecycled()) {
						pic.recycle();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Uses the uri field set on the camera click, which points at the temp.png just
				// rewritten.
				crop(uri);
			}
		}

		else if (requestCode == HEADIMGCROP) {
			// The crop intent asks for the result inline, so the bitmap arrives in the "data"
			// extra; a cancelled crop brings null data and nothing happens.
			if (data != null && data.getParcelableExtra("data") != null) {
				Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
				File f = null;
				File dir = new File(internalStorage + "/head/");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// One file per user id, overwritten on each change.
				f = new File(internalStorage + "/head/", id + ".png");
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream out;
				try {
					out = new FileOutputStream(f);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
					if (!bitmap.isRecycled()) {
						bitmap.recycle();
					}
					// The temp photo is deleted only after the cropped image has been written and
					// closed.
					File f1 = new File(sdcard + "/sdy/head/", "temp.png");
					if (f1.exists()) {
						f1.delete();
					}
					// The upload starts only once the saved file is complete.
					uploadHeadImg();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the system crop activity for a 1:1 region scaled to 250x250 PNG, returned in the result
	 * intent rather than written to a file.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "PNG");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, HEADIMGCROP);
	}

	/**
	 * If userInfo fails to parse, id keeps its previous value, which is null on first use.
	 */
	private void getUserInfo() {
		String userinfo = InformationUtil.getCommonStorageData(
				EditHeadImageActivity.this, "userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			id = json.getJSONObject("user").getString("userId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The upload runs on a new thread and re-reads id first. An empty or "error" response sends
	 * 10001. errorCode "00000000" stores fileName and sends 10037, and any other code sends
	 * errorMsg with 10002. Any exception sets fileName to "error" and sends 10001.
	 */
	private void uploadHeadImg() {
		new Thread() {
			@Override
			public void run() {

				getUserInfo();
				String response = "";
				try {
					File f = new File(internalStorage + "/head/", id + ".png");
					String url = "/file/upload?attachType="
							+ "A" + "&idKey=" + id;
					response = HttpUtil.uploadFile(url, f, handler, true);
					if (!StringUtils.isEmpty(response)
							&& !StringUtils.equals("error", response)) {
						JSONObject json = new JSONObject(response);
						String errCode = json.getString("errorCode");
						if (StringUtils
								.equals("00000000", errCode)) {
							fileName = json.getString("fileName");
							handler.sendEmptyMessage(10037);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json.getString("errorMsg");
							handler.sendMessage(msg);
						}
					} else {
						handler.sendEmptyMessage(10001);
					}
				} catch (JSONException e) {
					fileName = "error";
					handler.sendEmptyMessage(10001);
				} catch (Exception e) {
					fileName = "error";
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}

	/**
	 * Maps EXIF orientation to clockwise degrees. Other values, flips included, and unreadable
	 * files give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/**
	 * Returns a new, filtered bitmap rotated by angle; the input bitmap is left as it is and not
	 * recycled.
	 */
	public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
		// 旋转图片 动作
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap
				.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}
}
