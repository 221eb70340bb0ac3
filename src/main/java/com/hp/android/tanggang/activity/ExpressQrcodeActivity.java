/*
 * Shows a QR code built from the order id, the confirm code and the stored customer id, and lets
 * the user forward the pickup request through ShareSDK's one-key share dialog. onCreate reads the
 * two intent extras and the customer id and records the external storage path. initUI then sizes
 * the QR container from the display metrics and wires the forward and back buttons. onResume
 * rebuilds the bitmap each time, shows it and writes it as a PNG under the storage temp folder.
 * showShare attaches that same file, so it depends on onResume having written it.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.util.InformationUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressQrcodeActivity extends Activity {

	private String forward_pwd;
	private String orderid;

	private ImageView qrImg;

	private int qrwidth;

	private String sdcard;
	private String customerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_qrcode);

		// The intent must carry an extras bundle with "confirmCode" and "orderid"; getExtras()
		// returns null when there are none, and this line would then throw.
		forward_pwd = getIntent().getExtras().getString("confirmCode");
		orderid = getIntent().getExtras().getString("orderid");
		// If parsing fails, customerId stays null, and string concatenation then puts "null" into
		// the QR payload.
		getUserInfo();
		sdcard = Environment.getExternalStorageDirectory().getPath();
		Log.i("SDCARD PATH", sdcard);
		
		initUI();
	}

	private void initUI() {
		RelativeLayout forward_field = (RelativeLayout) findViewById(R.id.forward);
		qrImg = (ImageView) findViewById(R.id.imageView3);

		forward_field.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShare();
			}
		});

		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpressQrcodeActivity.this.finish();
			}
		});

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Screen width in inches, found by dividing pixels by pixels per inch; for example 1080 px
		// at 480 xdpi gives 2.25.
		float dpi = dm.widthPixels / (dm.xdpi * 1.0f);

		RelativeLayout qrfield = (RelativeLayout) findViewById(R.id.qrfield);
		RelativeLayout title_field = (RelativeLayout) findViewById(R.id.title_field);
		title_field.setId(1);

		// With xdpi 480 and dpi 2.25, qrwidth is (480 - 80) * 2.25 = 900 px; the same value sizes
		// the container, the QR matrix and the bitmap.
		qrwidth = (int) ((dm.xdpi - 80) * dpi);

		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				qrwidth, qrwidth);
		qrfield.setLayoutParams(rlParams);
		rlParams.addRule(RelativeLayout.BELOW, 1);
		// Margins are 40*dpi on each side and 30*dpi on top, giving 90 and 67 px at dpi 2.25.
		rlParams.setMargins((int) (40 * dpi), (int) (30 * dpi),
				(int) (40 * dpi), 0);
	}

	private void showShare() {
		// The SDK is initialised on every tap, before OnekeyShare is built; the share text carries
		// the order id and confirm code in plain form.
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// 分享标题
		oks.setTitle(getString(R.string.share));
		// 分享文本
		oks.setText("请帮我收取快递。快递单号:" + orderid + ";签收码:" + forward_pwd + "。谢谢!");
		// 分享图片路径，sdcard下的路径
		oks.setImagePath(sdcard + "/sdy/temp/expressQR.png");

		// 启动分享GUI
		oks.show(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Regenerating on every resume overwrites expressQR.png each time the screen comes back,
		// so the shared image matches the current extras.
		createQRImage();
	}

	public void createQRImage() {
		try {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符集编码类型
			// A margin of 1 keeps a one-module quiet zone instead of ZXing's default of four,
			// leaving more of qrwidth for the code itself.
			hints.put(EncodeHintType.MARGIN, 1);

			// 生成二维矩阵,编码时指定大小
			BitMatrix matrix = new QRCodeWriter().encode(orderid + "|"
					+ forward_pwd + "|" + customerId, BarcodeFormat.QR_CODE,
					qrwidth, qrwidth, hints);

			// 二维矩阵转为一维像素数组,也就是一直横着排了
			int[] pixels = new int[qrwidth * qrwidth];

			// Each matrix cell (x, y) goes in row-major order to index y*qrwidth + x; set modules
			// become opaque black and all others opaque white.
			for (int y = 0; y < qrwidth; y++) {
				for (int x = 0; x < qrwidth; x++) {
					if (matrix.get(x, y)) {
						pixels[y * qrwidth + x] = 0xff000000;
					} else {
						pixels[y * qrwidth + x] = 0xffffffff;
					}

				}
			}

			Bitmap bitmap = Bitmap.createBitmap(qrwidth, qrwidth,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, qrwidth, 0, 0, qrwidth, qrwidth);
			qrImg.setImageBitmap(bitmap);
			File f = new File(sdcard + "/sdy/temp/");
			if (!f.exists()) {
				f.mkdirs();
			}

			// Any old file is deleted first so the new PNG replaces it.
			f = new File(sdcard + "/sdy/temp/", "expressQR.png");
			if (f.exists()) {
				f.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(f);
				// PNG is lossless, so the quality argument of 90 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();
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
	 * Reads the stored "userInfo" JSON and takes customer.customerId from it; a parse error leaves
	 * customerId unchanged.
	 */
	private void getUserInfo() {
    	String userinfo = InformationUtil.getCommonStorageData(this, "userInfo");
    	try {
			JSONObject temp = new JSONObject(userinfo);
			customerId = temp.getJSONObject("customer").getString("customerId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
