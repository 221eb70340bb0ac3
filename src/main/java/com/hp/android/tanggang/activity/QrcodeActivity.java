/*
 * Shows a QR code for the app's download link and saves it as a PNG. onResume first reads a cached
 * "appurl" value. If it is empty, a worker thread fetches the link from the server and caches it.
 * Both paths then send message 10044, so createQRImage runs on the main thread. It encodes appUrl
 * at the square size that initUI computed from the screen metrics. The other handler codes show
 * error toasts or show or dismiss pd.
 */
package com.hp.android.tanggang.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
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
 * 应用下载地址二维码页
 *
 */

public class QrcodeActivity extends BaseActivity {

	/**
	 * Root path of external storage, captured in onCreate; the QR PNG is written under it.
	 */
	private String sdcard;
	/**
	 * Side length in pixels of both the QR bitmap and its container. It is set in initUI before
	 * onResume can trigger createQRImage.
	 */
	private int qrwidth;
	
	private ImageView qrImg;

	private String appUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);

		this.sdcard = Environment.getExternalStorageDirectory().getPath();
		initUI();
	}

	private void initUI() {
		
		qrImg = (ImageView) findViewById(R.id.imageView3);
		
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); //取得窗口属性
        // The screen width in inches, e.g. 1080 px / 400 dpi = 2.7.
        float widthInches = dm.widthPixels/(dm.xdpi*1.0F); //屏幕宽度（英寸）
       
        RelativeLayout qrfield = (RelativeLayout) findViewById(R.id.qrfield);
        
        RelativeLayout hint = (RelativeLayout) findViewById(R.id.hint);
        
        
        // Gives the hint view id 1 so the rules below can position the QR field relative to it.
        hint.setId(1);
        
        // Equals widthPixels minus 80 px per inch of screen width, so the code stays inside the
        // screen. With 1080 px at 400 dpi this is (400-80)*2.7 = 864 px.
        qrwidth = (int)((dm.xdpi-80)*widthInches);
        Log.i("Layout width", "width:"+qrwidth);
        RelativeLayout.LayoutParams rlParams 
        	= new RelativeLayout.LayoutParams(qrwidth, qrwidth);
        qrfield.setLayoutParams(rlParams);
        
        // These rules and the margin change the same params object already given to qrfield. They
        // put the field below the hint and match its left and right edges.
        rlParams.addRule(RelativeLayout.BELOW,1);
        rlParams.addRule(RelativeLayout.ALIGN_LEFT,1);
        rlParams.addRule(RelativeLayout.ALIGN_RIGHT,1);
        
        // The top margin is 30 px per inch of screen width, about 81 px for a 2.7-inch screen.
        rlParams.setMargins(0, (int)(widthInches*30), 0, 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The link is fetched from the server only when no cached value exists, so later visits
		// reuse the stored URL.
		appUrl = InformationUtil.getCommonStorageData(this, "appurl");
		if(StringUtils.isEmpty(appUrl)){
			getAppUrl();
		}else{
			this.handler.sendEmptyMessage(10044);
		}
		
	}
	
	/**
	 * Runs on the main thread, so worker-thread results that touch views or toasts are routed
	 * through it by message code. 10001 means a network or parse failure. 10002 carries the
	 * server's errorMsg in obj.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10001:
					Toast.makeText(QrcodeActivity.this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
					break;
				case 10044:
					createQRImage();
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
				case 10002:
					Toast.makeText(QrcodeActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	private void getAppUrl(){
		// Network work runs off the main thread. Results come back only as handler messages.
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					String url = "/system/appUrl";
					json.put("linkType", "A");
					String response = HttpUtil.post(url, json.toString(), handler, false);
					// An empty body or the literal "error" counts as a network failure.
					if(StringUtils.isEmpty(response)
							||StringUtils.equals("error", response)){
						handler.sendEmptyMessage(10001);
					}else{
						json = new JSONObject(response);
						String errCode = json.getString("errorCode");
						// Only errorCode "00000000" counts as success. The first entry of
						// systemLinkList supplies the link. It is cached before 10044 is sent, so
						// later resumes skip the request.
						if(StringUtils.equals("00000000", errCode)){
							JSONArray array = json.getJSONArray("systemLinkList");
							
							json = array.getJSONObject(0);
							
							appUrl = json.getString("linkUrl");
							Data[] data = new Data[1];
							data[0] = new Data("appurl", appUrl);
							InformationUtil.setCommonStorageData(QrcodeActivity.this, data);
							handler.sendEmptyMessage(10044);
						}else{
							Message msg = handler.obtainMessage();
							msg.what = 10002;
							msg.obj = json.get("errorMsg");
							handler.sendMessage(msg);
						}
					}
				} catch (JSONException e) {
					handler.sendEmptyMessage(10001);
				}
			}
		}.start();
	}
	
	public void createQRImage() {
		try {
			Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();

			// 图像数据转换，使用了矩阵转换

			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");// 使用utf-8编码。否则中文会乱码。
			// Keeps a one-module quiet zone around the code instead of the wider default border.
			hints.put(EncodeHintType.MARGIN, 1);

			BitMatrix bitMatrix = new QRCodeWriter().encode(appUrl, BarcodeFormat.QR_CODE, qrwidth, qrwidth, hints);
			int[] pixels = new int[qrwidth * qrwidth];
			// 下面这里按照二维码的算法，逐个生成二维码的图片，两个for循环是图片横列扫描的结果
			for (int y = 0; y < qrwidth; y++) {
				for (int x = 0; x < qrwidth; x++) {
					// Set modules become opaque black and the rest opaque white. The array is
					// row-major, so index y*qrwidth+x holds pixel (x,y).
					if (bitMatrix.get(x, y)) {
						pixels[y * qrwidth + x] = 0xff000000;
					} else {
						pixels[y * qrwidth + x] = 0xffffffff;
					}
				}
			}
			// 生成二维码图片的格式，使用ARGB_8888
			Bitmap bitmap = Bitmap.createBitmap(qrwidth, qrwidth, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, qrwidth, 0, 0, qrwidth, qrwidth);
			qrImg.setImageBitmap(bitmap);
			
			File dir = new File(sdcard + "/sdy/temp/");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			
			File f = new File(sdcard + "/sdy/temp/", "appurlQR.png");
			// An older file is deleted first, so each call replaces it with the current code.
			// Write and encode failures are only printed. The image shown on screen is kept either
			// way.
			if (f.exists()) {
				f.delete();
			}
			try {
				FileOutputStream out = new FileOutputStream(f);
				// PNG is lossless, so the quality value 90 has no effect on the output.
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
}
