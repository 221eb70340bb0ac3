/*
 * Application singleton holding app-wide state: static LRU caches for sellers, orders, push
 * messages and products, lists of activities that can be finished as a group, refresh flags, and a
 * Baidu LocationClient. When a location with a non-empty address arrives, the listener stops the
 * client, passes the BDLocation to the current handler as message 2001, then clears handler, so a
 * caller must set handler again before each location request.
 */
package com.hp.android.tanggang;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.hp.android.tanggang.util.LruCacheHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SdyApplication extends Application {
	private static SdyApplication instance;

	/**
	 * Returns the instance that onCreate stores; if called before onCreate has run, it constructs
	 * a new object instead.
	 */
	public static synchronized SdyApplication getInstance() {
		if (instance == null)
			instance = new SdyApplication();
		return instance;
	}

	public static LruCacheHelper shoppingSellerCache = new LruCacheHelper(32);
	public static LruCacheHelper takeawaySellerCache = new LruCacheHelper(32);
	public static LruCacheHelper orderCache = new LruCacheHelper(32);
	public static LruCacheHelper adminOrderCache = new LruCacheHelper(32);
	public static LruCacheHelper pushMsgCache = new LruCacheHelper(32);

	public static LruCacheHelper productCache = new LruCacheHelper(16);

	private List<Activity> loginList = new LinkedList<Activity>(); // 用于存放需要关闭的Activity
	private List<Activity> procedureList = new LinkedList<Activity>(); // 用于存放流程
	private List<Activity> tmpList = new LinkedList<Activity>(); // 用于存放需要关闭的临时管理方式的活动

	public void addLoginActivity(Activity activity) {
		loginList.add(activity);
	}

	public void addProcedureActivity(Activity activity) {
		procedureList.add(activity);
	}

	public void addTmpActivity(Activity activity) {
		tmpList.add(activity);
	}

	/**
	 * Finishes every registered login activity, skipping null entries, then empties the list so a
	 * later call does not finish them again; any exception is only printed.
	 */
	public void removeLoginActivity() {
		try {
			for (Activity activity : loginList) {
				if (activity != null)
					activity.finish();
			}
			loginList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works like removeLoginActivity, but on the temporary list.
	 */
	public void removeTmpActivity() {
		try {
			for (Activity activity : tmpList) {
				if (activity != null)
					activity.finish();
			}
			tmpList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public LocationClient mLocationClient;

	public Handler handler;

	public MyLocationListener mMyLocationListener;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		mLocationClient = new LocationClient(getApplicationContext());
		mMyLocationListener = new MyLocationListener();
		mLocationClient.registerLocationListener(mMyLocationListener);

		this.takeawayProductNeedRefresh = false;
		this.shoppingProductNeedRefresh = false;

		// maxMemory is in bytes, so this logs kilobytes; for example, 256 MB gives 262144, and
		// PICCACHE becomes 8192.
		int MAXMEMORY = (int) (Runtime.getRuntime().maxMemory() / 1024);
		Log.e("MAX MEMORY", "is:" + MAXMEMORY);
		int PICCACHE = MAXMEMORY / 32;
	}

	public boolean takeawayProductNeedRefresh = false;
	public boolean shoppingProductNeedRefresh = false;

	/**
	 * 接收定位结果的监听函数
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix without an address string is ignored and the client keeps running, so the
			// first fix that has an address is the one delivered.
			if (location != null && !StringUtils.isEmpty(location.getAddrStr())) {
				mLocationClient.stop();
				if (handler != null) {
					Message msg = handler.obtainMessage();

					msg.obj = location;

					msg.what = 2001;
					handler.sendMessage(msg);
					// Clearing handler means each registered handler receives at most one
					// location.
					handler = null;
				}
			}
		}
	}

	private boolean needRefreshDict = false;

	public boolean isNeedRefreshDict() {
		return needRefreshDict;
	}

	public void setNeedRefreshDict(boolean needRefreshDict) {
		this.needRefreshDict = needRefreshDict;
	}

}
