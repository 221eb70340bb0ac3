/*
 * Shows the user's profile tab: each resume rereads cached user info from storage, fills the
 * nickname, sex and profile-completeness texts, then shows the head image from a local cache or
 * downloads it first. The `handler` is the hub that brings work back to the UI thread. Worker
 * threads (`getAppUrl`, `downloadHead`) only post message codes, and `handleMessage` does the UI
 * work for each code. For sharing, the app URL comes from storage or the server, is drawn as a QR
 * PNG on external storage, and is then passed to the share dialog. List rows and bottom-bar tabs
 * open other screens, and some of them need an authority code first.
 */
package com.hp.android.tanggang.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.SdyApplication;
import com.hp.android.tanggang.adapter.MyselfAdapter;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.uiwidget.HeadImage;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * “我的”界面
 */
public class MyselfActivity extends BaseActivity {
	/**
	 * User id read by `getUserInfo`; it is the key into the stored "user" JSON and the name of the
	 * cached head file `<id>.png`.
	 */
	private String id;
	/**
	 * Display text looked up from the "sex" dictionary; stays empty when customerSex is absent.
	 */
	private String sex = "";
	private HeadImage head;
	/**
	 * External storage root; the shared QR image is written under sdy/temp there.
	 */
	private String sdcard;
	private String nickname = "";
	/**
	 * Fraction kept as a string; for example "0.8" is shown as 80% in `onResume`.
	 */
	private String infoPercent = "0";
	private ImageView myself_img;
	private TextView myself_txt, sex_text, info_state_text;
	private RelativeLayout home, bill, information;
	private TextView nickname_text;
	private String appUrl;
	/**
	 * Side length in pixels of the square QR bitmap, computed once in `initUI`.
	 */
	private int qrwidth;
	private String internalStorage;
	/**
	 * Time of the last back press that showed the exit toast; 0 until the first press.
	 */
	private long exitTime = 0;
	/**
	 * headImage value from the server; compared with the stored imagefile to decide whether the
	 * cached head picture is current.
	 */
	private String headFile;
	private RelativeLayout bg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myself);
		SdyApplication.getInstance().addTmpActivity(this);
		
		// Head pictures are cached under this directory at head/<id>.png.
		internalStorage = getApplicationContext().getFilesDir()
				.getAbsolutePath();
		sdcard = Environment.getExternalStorageDirectory().getPath();
		ShareSDK.initSDK(this);
		initUI();
	}

	private void initUI() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// wi is the screen width in inches, so qrwidth works out to widthPixels minus 80 times wi;
		// for example 1080 px at 480 dpi gives wi 2.25 and qrwidth (480-80)*2.25 = 900.
		float wi = (float) dm.widthPixels / (float) (dm.xdpi);
		qrwidth = (int) ((dm.xdpi - 80) * wi);
		head = (HeadImage) findViewById(R.id.iv_head);
		ListView listview = (ListView) findViewById(R.id.listView1);
		MyselfAdapter adapter = new MyselfAdapter(this);
		info_state_text = (TextView) findViewById(R.id.info_state_text);
		bg = (RelativeLayout) findViewById(R.id.relativeLayout2);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the adapter's row order, and a position with no branch does
				// nothing; rows 0 and 1 pass type 1, while the bottom-bar tabs pass type 0 to the
				// same screens.
				if (position == 0) {
					if (InformationUtil.hasAuthority(MyselfActivity.this,
							"C000007")) {
						Intent i = new Intent(MyselfActivity.this,
								MyMessageActivity.class);
						i.putExtra("type", 1);
						startActivity(i);
					} else {
						Toast.makeText(MyselfActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else if (position == 1) {
					if (InformationUtil.hasAuthority(MyselfActivity.this,
							"C000008")) {
						Intent i = new Intent(MyselfActivity.this,
								MyOrderActivity.class);
						i.putExtra("type", 1);
						startActivity(i);
					} else {
						Toast.makeText(MyselfActivity.this, "您没有权限访问该模块",
								Toast.LENGTH_SHORT).show();
					}
				} else if (position == 2) {
					Intent i = new Intent(MyselfActivity.this,
							MyWalletActivity.class);
					startActivity(i);
				} else if (position == 3) {
					Intent i = new Intent(MyselfActivity.this,
							NewStoreActivity.class);
					startActivity(i);
				} else if (position == 4) {
					Intent i = new Intent(MyselfActivity.this,
							ManageAddressActivity.class);
					startActivity(i);
				} else if (position == 5) {
					Intent i = new Intent(MyselfActivity.this,
						QrcodeActivity.class);
					startActivity(i);
				}
			}

		});
		home = (RelativeLayout) findViewById(R.id.home_field);
		bill = (RelativeLayout) findViewById(R.id.bill_field);
		information = (RelativeLayout) findViewById(R.id.information_field);
		myself_img = (ImageView) findViewById(R.id.myself_img);
		myself_txt = (TextView) findViewById(R.id.myself_text);
		nickname_text = (TextView) findViewById(R.id.nickname_text);
		sex_text = (TextView) findViewById(R.id.sex_text);
		View toMyaccount = findViewById(R.id.goto_myaccount);
		toMyaccount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyselfActivity.this,
						MyAccountActivity.class);
				startActivity(i);
				// Finishing here means going back from the account screen does not return to this
				// instance.
				finish();
			}
		});
		ImageView share = (ImageView) findViewById(R.id.share_img);
		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the cached URL when present; otherwise `getAppUrl` fetches it on a worker
				// thread and posts 10044 itself, so `createQRImage` always runs through the
				// handler.
				appUrl = InformationUtil.getCommonStorageData(MyselfActivity.this,"appurl");
				if(StringUtils.isEmpty(appUrl)){
					getAppUrl();
				}else{
					handler.sendEmptyMessage(10044);
				}
			}
		});
		setBottomBar();
	}

	/**
	 * Highlights the "myself" tab and wires the other tabs; each tab switch fades in the new
	 * screen and finishes this one.
	 */
	private void setBottomBar() {
		myself_img.setImageResource(R.drawable.myself_blue);
		myself_txt.setTextColor(getResources().getColor(R.color.bottom_text_blue));

		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyselfActivity.this, HomeActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.fade, R.anim.hold);
				finish();
			}
		});

		information.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (InformationUtil.hasAuthority(MyselfActivity.this,
						"C000007")) {
					Intent i = new Intent(MyselfActivity.this,
							MyMessageActivity.class);
					i.putExtra("type", 0);
					startActivity(i);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				} else {
					Toast.makeText(MyselfActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		bill.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (InformationUtil.hasAuthority(MyselfActivity.this,
						"C000008")) {
					Intent i = new Intent(MyselfActivity.this,
							MyOrderActivity.class);
					i.putExtra("type", 0);
					startActivity(i);
					overridePendingTransition(R.anim.fade, R.anim.hold);
					finish();
				} else {
					Toast.makeText(MyselfActivity.this, "您没有权限访问该模块",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Must run first: the texts below and `getUserHeadImg` read the fields that `getUserInfo`
		// fills.
		getUserInfo();
		nickname_text.setText(nickname);
		sex_text.setText(sex);
		info_state_text.setText("资料完整度 "
				+ String.format("%.0f",
						(Float.parseFloat(infoPercent) * 100))
				+ "%");
		/**
		 * 获取头像图片并设置
		 */
		getUserHeadImg();
	}

	/**
	 * Created as a field of the activity, so it is bound to the main thread and `handleMessage`
	 * runs on the UI thread for codes posted by worker threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10044:
				createQRImage();
				break;
			case 10001:
				Toast.makeText(MyselfActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT)
						.show();
				break;
			case 10002:
				Toast.makeText(MyselfActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			// Records the current headFile as the stored imagefile under id, so the next
			// `getUserHeadImg` finds them equal and reuses the cache; then it shows the cached
			// PNG.
			case 10038:
				try {
					String user=InformationUtil.getStorageInfo(MyselfActivity.this, "user");
					JSONObject json=new JSONObject(user);
					JSONObject info=json.getJSONObject(id);
					info.put("imagefile", headFile);
					json.put(id, info);
					InformationUtil.setStorageInfo(MyselfActivity.this, "user", json.toString());
					head.setImageBitmap(BitmapFactory.decodeFile(internalStorage+"/head/"+id+".png"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			// 10100 and 10101 show and hide `pd`, each only if it is not already in that state.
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
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Posts {"linkType":"A"} to /system/appUrl off the UI thread. An empty or "error" response
	 * posts 10001. errorCode "00000000" stores the first systemLinkList entry's linkUrl as
	 * "appurl" and posts 10044. Any other code posts 10002 with errorMsg.
	 */
	private void getAppUrl() {
		new Thread() {
			public void run() {
				try {
					JSONObject json = new JSONObject();
					String url = "/system/appUrl";
					json.put("linkType", "A");
					String response = HttpUtil.post(url, json.toString(),
							handler, false);
					if (StringUtils.isEmpty(response)||StringUtils.equals("error", response)) {
						handler.sendEmptyMessage(10001);
						return;
					}
					json = new JSONObject(response);
					String errCode = json.getString("errorCode");
					if (StringUtils.equals("00000000",
							errCode)) {
						JSONArray ja = json.getJSONArray("systemLinkList");
						// An empty systemLinkList throws JSONException here, which ends in the
						// 10001 toast.
						json = ja.getJSONObject(0);
						appUrl = json.getString("linkUrl");
						/**
						 * 本地存储appurl信息
						 */
						Data d = new Data("appurl", appUrl);
						Data[] data = { d };
						InformationUtil.setCommonStorageData(MyselfActivity.this, data);
						handler.sendEmptyMessage(10044);
					}else {
						Message msg = handler
								.obtainMessage(10002);
						msg.obj = json.get("errorMsg");
						handler.sendMessage(msg);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}

	/**
	 * Encodes `appUrl` as a UTF-8 QR code with a one-module margin into a qrwidth square, saves it
	 * as a PNG and opens the share dialog.
	 */
	public void createQRImage() {
		try {
			Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hst.put(EncodeHintType.MARGIN, 1);
			QRCodeWriter writer = new QRCodeWriter();
			// 生成二维码矩阵信息
			BitMatrix bitMatrix = writer.encode(appUrl, BarcodeFormat.QR_CODE,
					qrwidth, qrwidth, hst);
			// 定义数组长度为矩阵高度*矩阵宽度，用于记录矩阵中像素信息
			int[] pixels = new int[qrwidth * qrwidth];
			// The pixels are row-major at index y*qrwidth+x, so with qrwidth 900 the module at
			// x=5, y=2 lands at index 1805; set modules are opaque black and the rest opaque
			// white.
			for (int y = 0; y < qrwidth; y++) {
				for (int x = 0; x < qrwidth; x++) {
					if (bitMatrix.get(x, y)) {
						// 记录黑块信息
						pixels[y * qrwidth + x] = 0xff000000;
					}else{
						pixels[y * qrwidth + x]=0xffffffff;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(qrwidth, qrwidth,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, qrwidth, 0, 0, qrwidth, qrwidth);
			// The directory is created when missing, and any earlier appurlQR.png is deleted
			// before the new one is written.
			File tempFile=new File(sdcard + "/sdy/temp/");
			if(!tempFile.exists()){
				tempFile.mkdirs();
			}
			File file = new File(sdcard + "/sdy/temp/", "appurlQR.png");
			if (file.exists()) {
				file.delete();
			}
			try {
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				fos.flush();
				fos.close();
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
				}
				// Reached only after the PNG is written, because `showShare` reads the image from
				// that same path.
				showShare();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when no headImage is known. When headFile matches the stored imagefile and the
	 * cached file exists, it posts 10038 to show it; otherwise it downloads the picture again.
	 */
	private void getUserHeadImg() {
		if (!StringUtils.isEmpty(headFile)) {
			String oldFile = "";
			String user = InformationUtil.getStorageInfo(this, "user");
			try {
				JSONObject json = new JSONObject(user);
				// Throws JSONException when the stored "user" object has no entry for id, and then
				// nothing is shown or downloaded.
				JSONObject info = json.getJSONObject(id);
				if (info.has("imagefile")) {
					oldFile = info.getString("imagefile");
				}
				if (StringUtils.equals(headFile, oldFile)) {
					File file = new File(internalStorage + "/head/", id + ".png");
					if (!file.exists()) {
						downloadHead();
					} else {
						handler.sendEmptyMessage(10038);
					}
				} else {
					downloadHead();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the type A attachment for id on a worker thread, saves it as head/<id>.png and posts
	 * 10038. A null bitmap posts nothing, and any exception posts 10001.
	 */
	private void downloadHead() {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = "/file/download?attachType=A&idKey="+id;
					Bitmap bitmap = HttpUtil.loadImageFromUrl(url, handler, true);
					if(bitmap!=null){
						File tempFile = new File(internalStorage + "/head/");
						if (!tempFile.exists()) {
							tempFile.mkdirs();
						}
						// This local headFile shadows the field; the field keeps the server value
						// that 10038 later stores.
						File headFile = new File(internalStorage + "/head/", id + ".png");
						if (headFile.exists()) {
							headFile.delete();
						}
						FileOutputStream fos = new FileOutputStream(headFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
						fos.flush();
						fos.close();
						if (!bitmap.isRecycled()) {
							bitmap.recycle();
						}
						handler.sendEmptyMessage(10038);
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				} catch (FileNotFoundException e) {
					handler.sendEmptyMessage(10001);
				} catch (IOException e) {
					handler.sendEmptyMessage(10001);
				}catch (Exception e) {
					handler.sendEmptyMessage(10001);
				}
			};
		}.start();
	}

	/** 获取基本信息 */
	private void getUserInfo() {
		// Parses the stored userInfo JSON. The nickname falls back to customerName when nickName
		// is missing. Optional keys that are absent keep the field's previous value, and a
		// JSONException keeps whatever was assigned before the throw.
		String userinfo = InformationUtil.getCommonStorageData(this,"userInfo");
		try {
			JSONObject json = new JSONObject(userinfo);
			JSONObject user = json.getJSONObject("user");
			JSONObject customer = json.getJSONObject("customer");
			id = user.getString("userId");
			if(user.has("nickName")){
				nickname = user.getString("nickName");
			}else{
				nickname = customer.getString("customerName");
			}
			if (customer.has("customerSex"))
				sex = InformationUtil.getDictValueByID(this,"sex", customer.getString("customerSex"));
			if (customer.has("infoPercent")) {
				infoPercent = customer.getString("infoPercent");
			}
			if(customer.has("headImage")){
				headFile=customer.getString("headImage");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);
		bg.setBackgroundDrawable(null);
		// Drops the background drawable and head bitmap so they are not held after the screen is
		// gone.
		head.setImageBitmap(null);
		System.gc();
	}

	private void showShare() {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 标题
		oks.setTitle(getString(R.string.share));
		// 分享文本
		oks.setText("乐邻家园成就你的任性!足不出户,缴物业费、叫外卖、找维修、品鲜果……快来体验吧!" + appUrl);
		// 二维码图片的本地路径
		oks.setImagePath(sdcard + "/sdy/temp/appurlQR.png");
		// 分享链接
		oks.setUrl(appUrl);
		// 启动分享GUI
		oks.show(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// The first back press shows a toast and records the time; a second press within 2000 ms
		// kills the process. For example, presses at 10000 and 11500 ms exit, but a press at 12500
		// ms shows the toast again. Since exitTime starts at 0, the first press always shows the
		// toast.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// This ends the whole app process, not just this activity.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
