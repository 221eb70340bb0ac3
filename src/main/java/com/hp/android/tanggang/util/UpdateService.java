/*
 * Downloads an installer package on a background thread and hands it to the system installer.
 * Static fields link the running service to the static calls: onCreate stores the application
 * context that install needs, and setHandler stores the handler that receives progress and error
 * messages. download writes the file, sending a message only when the whole percentage changes. A
 * null result sends the error message instead of installing.
 */
package com.hp.android.tanggang.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

/**
 * 版本更新服务: 下载新版安装包到 SD 卡 sdy 目录, 通过 handler 报告进度 (what=3, arg1=百分比), 完成后调起系统安装.
 */
public class UpdateService extends Service {

	private static final int MSG_PROGRESS = 3;
	private static final int MSG_NET_ERROR = 10001;

	private static Handler handler;
	/**
	 * Stays null until the service is created, and install does nothing until then.
	 */
	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void setHandler(Handler h) {
		handler = h;
	}

	/**
	 * 后台线程下载 url 到 sdy/name.apk
	 */
	public static void downNewFile(final String url, final int id, final String name) {
		new Thread() {
			@Override
			public void run() {
				File apk = download(url, name);
				if (apk == null) {
					if (handler != null)
						handler.sendEmptyMessage(MSG_NET_ERROR);
					return;
				}
				install(apk);
			}
		}.start();
	}

	private static File download(String url, String name) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File dir = new File(Environment.getExternalStorageDirectory(), "sdy");
			if (!dir.exists())
				dir.mkdirs();
			File apk = new File(dir, name + ".apk");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// A non-200 reply returns before any file is opened, though the directory may already
			// exist.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			// The content length is -1 when unknown; progress is then skipped until the final 100.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(apk);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				if (total > 0) {
					// Done is a long so that done * 100 cannot overflow: a 30 MB file would reach
					// about 3 billion.
					int percent = (int) (done * 100 / total);
					// Sending only on change caps progress at 101 messages; a 10 MB file read in 8
					// KB chunks takes 1280 reads.
					if (percent != lastPercent) {
						lastPercent = percent;
						sendProgress(percent);
					}
				}
			}
			out.flush();
			if (lastPercent != 100)
				sendProgress(100);
			return apk;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The finally block runs on every path, including the early return, so streams and the
			// connection are always released.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void sendProgress(int percent) {
		if (handler == null)
			return;
		// obtainMessage ties the message to this handler, which handles it on its own looper
		// thread rather than on the download thread.
		Message msg = handler.obtainMessage();
		msg.what = MSG_PROGRESS;
		msg.arg1 = percent;
		handler.sendMessage(msg);
	}

	private static void install(File apk) {
		if (context == null)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// Starting an activity from an application context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
