/*
 * Lets the user take a photo or pick one from the gallery, then hands a prepared copy back to the
 * caller. A click starts the camera or the picker. onActivityResult turns the outcome into a file
 * path, plus a content uri for gallery picks, and preparePhoto scales, rotates and saves the
 * picture on a worker thread. The worker reports back only through handler messages, which the
 * main thread turns into a result and finish, or into a toast. All working files live in tempDir,
 * and camera.jpg and picked.tmp are deleted after each attempt.
 */
package com.hp.android.tanggang.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/***
 * Description: 添加照片页(拍照/相册)。选好的照片缩放、转正后另存为 sdy/temp/photo.png,
 * 以结果码 100 和 "file" 返回该路径(调用方会移走这个文件)。
 */
public class AddWorkOrderPhotoActivity extends BaseActivity {
	private RelativeLayout root;
	/**
	 * Folder on external storage ending in /sdy/temp/; it holds camera.jpg, picked.tmp and
	 * photo.png.
	 */
	private String tempDir;

	/**
	 * The first two are request codes for startActivityForResult; the other three are the what
	 * values handled by handler.
	 */
	private final int GETPHOTOFROMCAMERA = 1000;
	private final int GETPHOTOFROMGALLARY = 1001;
	private final int SETBACKGROUND = 1003;
	private final int PHOTOREADY = 1004;
	private final int PHOTOFAILED = 1005;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_work_order_photo);
		tempDir = Environment.getExternalStorageDirectory().getPath() + "/sdy/temp/";
		initUI();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Puts the background tint on 150 ms after the window gains focus; close() removes it
			// again before finishing.
			handler.sendEmptyMessageDelayed(SETBACKGROUND, 150);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SETBACKGROUND:
				root.setBackgroundResource(R.color.transparent_activity);
				break;
			case PHOTOREADY:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				// msg.obj carries the path of photo.png from the worker; it goes back under "file"
				// with result code 100.
				Intent intent = new Intent();
				intent.putExtra("file", (String) msg.obj);
				setResult(100, intent);
				close();
				break;
			case PHOTOFAILED:
				// On failure the screen stays open, so the user can try the camera or the gallery
				// again.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(AddWorkOrderPhotoActivity.this, "图片读取失败,请重新选择",
						Toast.LENGTH_SHORT).show();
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
				close();
			}
		});

		RelativeLayout camera = (RelativeLayout) findViewById(R.id.camera_field);
		camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				File f = cameraFile();
				// Removing an old shot means a camera that returns OK without writing leaves no
				// file, and the decode fails, rather than an earlier photo being sent back.
				if (f.exists()) {
					f.delete();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
				startActivityForResult(intent, GETPHOTOFROMCAMERA);
			}
		});

		RelativeLayout gallary = (RelativeLayout) findViewById(R.id.gallery_field);
		gallary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, GETPHOTOFROMGALLARY);
			}
		});
	}

	private void close() {
		// A null drawable clears the tint set by SETBACKGROUND before the exit animation
		// R.anim.bottom runs.
		@SuppressWarnings("deprecation")
		Drawable drawable = null;
		root.setBackgroundDrawable(drawable);
		finish();
		overridePendingTransition(0, R.anim.bottom);
	}

	/** The camera writes here; the directory is created on demand. */
	private File cameraFile() {
		return new File(ensureTempDir(), "camera.jpg");
	}

	private File ensureTempDir() {
		File dir = new File(tempDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera was told to write to cameraFile(), so its result carries no uri and data may
		// be null; only the fixed path is passed on.
		if (requestCode == GETPHOTOFROMCAMERA && resultCode == Activity.RESULT_OK) {
			preparePhoto(cameraFile().getPath(), null);
		} else if (requestCode == GETPHOTOFROMGALLARY && resultCode == Activity.RESULT_OK
				&& data != null && data.getData() != null) {
			Uri uri = data.getData();
			preparePhoto(queryPath(uri), uri);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Path of a picked image from the DATA column, or null when the provider has none. */
	private String queryPath(Uri uri) {
		// A file uri already names the path, so no provider query is needed.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			// Any query error gives null, and preparePhoto then copies the uri's stream instead.
			path = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * Works on a thread: when the path is unreadable the stream behind uri is copied first; the
	 * picture is then scaled to the screen, turned upright and written to photo.png. The source
	 * picture of the gallery is never touched.
	 */
	@SuppressWarnings("deprecation")
	private void preparePhoto(final String path, final Uri uri) {
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		// The screen size is read here on the main thread and captured as finals for the worker.
		Display display = getWindowManager().getDefaultDisplay();
		final int dw = display.getWidth();
		final int dh = display.getHeight();
		new Thread() {
			@Override
			public void run() {
				File copy = null;
				String src = path;
				try {
					// Copies the stream only when the path is missing or unreadable and a uri
					// exists; a camera shot (uri null) goes straight to decoding.
					if ((src == null || !new File(src).canRead()) && uri != null) {
						copy = new File(ensureTempDir(), "picked.tmp");
						copyStream(getContentResolver().openInputStream(uri), copy);
						src = copy.getPath();
					}
					if (src == null) {
						handler.sendEmptyMessage(PHOTOFAILED);
						return;
					}
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(src, opts);
					// Example: a 4000x3000 picture on a 1080x1920 screen gives ratios ceil(3.70)=4
					// and ceil(1.56)=2; both exceed 1, so inSampleSize is 4. A 3000x1000 picture
					// gives 3 and 1, so it is decoded at full size.
					int widthRatio = (int) Math.ceil(opts.outWidth / (float) dw);
					int heightRatio = (int) Math.ceil(opts.outHeight / (float) dh);
					if (widthRatio > 1 && heightRatio > 1) {
						opts.inSampleSize = Math.max(widthRatio, heightRatio);
					}
					opts.inJustDecodeBounds = false;
					Bitmap bitmap = BitmapFactory.decodeFile(src, opts);
					// A file that is missing or not an image decodes to null and ends in
					// PHOTOFAILED.
					if (bitmap == null) {
						handler.sendEmptyMessage(PHOTOFAILED);
						return;
					}
					int degree = EditHeadImageActivity.readPictureDegree(src);
					if (degree != 0) {
						Bitmap rotated = EditHeadImageActivity.rotaingImageView(degree, bitmap);
						// The original is recycled only when rotation returned a new bitmap, so
						// the bitmap still in use is never recycled.
						if (rotated != bitmap) {
							bitmap.recycle();
							bitmap = rotated;
						}
					}
					File out = new File(ensureTempDir(), "photo.png");
					if (out.exists()) {
						out.delete();
					}
					FileOutputStream fos = new FileOutputStream(out);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.flush();
					fos.close();
					bitmap.recycle();
					Message msg = handler.obtainMessage(PHOTOREADY);
					msg.obj = out.getPath();
					handler.sendMessage(msg);
				} catch (Exception e) {
					handler.sendEmptyMessage(PHOTOFAILED);
				} finally {
					if (copy != null) {
						copy.delete();
					}
					new File(tempDir, "camera.jpg").delete();
				}
			}
		}.start();
	}

	/**
	 * Copies in to dest in 8 KB blocks and closes both streams; a null stream is reported as an
	 * IOException, which preparePhoto turns into PHOTOFAILED.
	 */
	private static void copyStream(InputStream in, File dest) throws IOException {
		if (in == null) {
			throw new IOException("no stream");
		}
		OutputStream out;
		try {
			out = new FileOutputStream(dest);
		} catch (IOException e) {
			// If dest cannot be opened, the input stream is still closed before the error is
			// rethrown.
			in.close();
			throw e;
		}
		try {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
