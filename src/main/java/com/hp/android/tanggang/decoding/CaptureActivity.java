/*
 * Opens the back camera in portrait and decodes preview frames one at a time until a code is read.
 * openCamera starts the preview and asks for one frame; onPreviewFrame rotates it and decodes on a
 * worker thread, which posts DECODED or DECODE_FAILED, and a failure asks for the next frame. With
 * plain auto focus, AUTO_FOCUS messages repeat focusing every two seconds. A gallery picture is
 * decoded with TRY_HARDER; either success ends the screen through returnResult. onPause drops
 * queued messages and releases the camera, and onResume reopens it once the surface exists.
 */
package com.hp.android.tanggang.decoding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 扫一扫: decodes a QR code (SCAN_MODE "QR_CODE_MODE") or a bar code ("ONE_D_MODE") from the camera
 * preview or from a gallery picture, and returns result 200 with the text in "data".
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private static final int DECODED = 1;
	private static final int DECODE_FAILED = 2;
	private static final int AUTO_FOCUS = 3;
	private static final int PICKIMAGE = 1001;

	private Camera camera;
	private int previewWidth, previewHeight;
	private boolean hasSurface = false;
	private boolean autoFocusLoop = false;
	/**
	 * Filled once in onCreate; decode copies it for every call.
	 */
	private Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DECODED:
				returnResult((String) msg.obj);
				break;
			case DECODE_FAILED:
				requestFrame();
				break;
			case AUTO_FOCUS:
				autoFocus();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_capture);

		String mode = getIntent().getStringExtra("SCAN_MODE");
		Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		// "QR_CODE_MODE" gives QR only, "ONE_D_MODE" gives the 1D formats only, and a missing or
		// other mode enables both.
		if (!"ONE_D_MODE".equals(mode)) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		if (!"QR_CODE_MODE".equals(mode)) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
					BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
					BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
					BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

		((TextView) findViewById(R.id.hint)).setText("QR_CODE_MODE".equals(mode)
				? "将二维码对准摄像头，即可自动扫描" : "将条形码对准摄像头，即可自动扫描");
		findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.gallery_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PICKIMAGE);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// After a pause the surface may still exist and can be used at once; otherwise
		// surfaceCreated opens the camera later.
		if (hasSurface) {
			openCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		// Queued frame and focus requests are dropped so they don't reach a released camera;
		// releasing here also frees the camera for other apps.
		handler.removeMessages(DECODE_FAILED);
		handler.removeMessages(AUTO_FOCUS);
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the next onResume wait for surfaceCreated.
		hasSurface = false;
	}

	/** Opens the back camera with a preview of at most 1280 wide; on failure the screen closes. */
	private void openCamera(SurfaceHolder holder) {
		if (camera != null) {
			// An already opened camera is left as it is, so two surface events don't open it
			// twice.
			return;
		}
		try {
			camera = Camera.open();
			if (camera == null) {
				// Camera.open() gives null on a device with no back camera; the first camera is
				// tried then.
				camera = Camera.open(0);
			}
			Camera.Parameters p = camera.getParameters();
			Camera.Size best = null;
			for (Camera.Size s : p.getSupportedPreviewSizes()) {
				// Takes the largest area whose width is at most 1280: from 1920x1080, 1280x720 and
				// 640x480 it picks 1280x720; with none small enough the default size stays.
				if (s.width <= 1280 && (best == null || s.width * s.height > best.width * best.height)) {
					best = s;
				}
			}
			if (best != null) {
				p.setPreviewSize(best.width, best.height);
			}
			List<String> focusModes = p.getSupportedFocusModes();
			autoFocusLoop = false;
			// Continuous focus needs no loop; plain auto focus sets autoFocusLoop; with neither,
			// focus is not touched.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				autoFocusLoop = true;
			}
			camera.setParameters(p);
			// The size actually applied is read back, because onPreviewFrame sizes its buffers
			// from it.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			// Only the on-screen preview turns; frame data stays landscape, which is why
			// onPreviewFrame rotates it.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			// Any error while opening releases a half-opened camera, shows a toast and closes the
			// screen.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		requestFrame();
		if (autoFocusLoop) {
			autoFocus();
		}
	}

	private void requestFrame() {
		if (camera != null) {
			// One callback per request, so frames are decoded one at a time; a failed decode
			// requests the next frame.
			camera.setOneShotPreviewCallback(this);
		}
	}

	private void autoFocus() {
		if (camera == null) {
			return;
		}
		try {
			camera.autoFocus(new Camera.AutoFocusCallback() {

				@Override
				public void onAutoFocus(boolean success, Camera c) {
					// Focuses again 2 seconds later whether or not focusing succeeded.
					handler.sendEmptyMessageDelayed(AUTO_FOCUS, 2000);
				}
			});
		} catch (RuntimeException e) {
			// autoFocus can throw at runtime; the loop then just retries after 2 seconds.
			handler.sendEmptyMessageDelayed(AUTO_FOCUS, 2000);
		}
	}

	/**
	 * Decodes one frame on a worker thread. The Y plane is turned 90 degrees first so that it
	 * matches the portrait screen (bar codes held across the screen read along the rows).
	 */
	@Override
	public void onPreviewFrame(final byte[] data, Camera c) {
		final int w = previewWidth;
		final int h = previewHeight;
		// Too short to hold the w*h luminance plane: skip it and try again after 200 ms.
		if (data == null || data.length < w * h) {
			handler.sendEmptyMessageDelayed(DECODE_FAILED, 200);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				byte[] rotated = new byte[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						// Turns the Y plane 90 degrees clockwise: pixel (x, y) goes to row x,
						// column h-1-y of an image h wide and w tall. With w=4 and h=3, (0,0)
						// lands at index 2, the top-right corner.
						rotated[x * h + h - 1 - y] = data[y * w + x];
					}
				}
				// The rotated frame is h wide and w tall and is read whole, unmirrored; live
				// frames skip TRY_HARDER, which gallery pictures get.
				String text = decode(new PlanarYUVLuminanceSource(rotated, h, w, 0, 0, h, w, false), false);
				if (text != null) {
					handler.obtainMessage(DECODED, text).sendToTarget();
				} else {
					handler.sendEmptyMessage(DECODE_FAILED);
				}
			}
		}.start();
	}

	private String decode(LuminanceSource source, boolean tryHarder) {
		// Copied so that TRY_HARDER doesn't stay in the shared hints.
		Map<DecodeHintType, Object> h = new EnumMap<DecodeHintType, Object>(hints);
		if (tryHarder) {
			h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		}
		try {
			// Every ReaderException (nothing found, checksum or format error) becomes null.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), h).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICKIMAGE && resultCode == Activity.RESULT_OK && data != null
				&& data.getData() != null) {
			// The picked picture is decoded right here, not on a worker thread.
			String text = decodeImage(data.getData());
			if (text != null) {
				returnResult(text);
			} else {
				Toast.makeText(this, "未识别到二维码或条形码", Toast.LENGTH_SHORT).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Reads the picked picture scaled to at most about 1600 pixels a side. */
	private String decodeImage(Uri uri) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int sample = 1;
			// Halves until the longer side is at most 1600: for 4000x3000, 4000, then 2000, then
			// 1000, so sample is 4. Failed bounds (-1) leave it at 1.
			while (Math.max(opts.outWidth, opts.outHeight) / sample > 1600) {
				sample *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			if (bitmap == null) {
				return null;
			}
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			int[] pixels = new int[w * h];
			// The ARGB pixels are copied out for RGBLuminanceSource, after which the bitmap can be
			// recycled.
			bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
			bitmap.recycle();
			return decode(new RGBLuminanceSource(w, h, pixels), true);
		} catch (Exception e) {
			// Any read or decode error returns null, which shows the "not recognised" toast.
			return null;
		}
	}

	private void returnResult(String text) {
		Intent intent = new Intent();
		intent.putExtra("data", text);
		// The caller gets code 200 with the decoded text under "data".
		setResult(200, intent);
		finish();
	}
}
