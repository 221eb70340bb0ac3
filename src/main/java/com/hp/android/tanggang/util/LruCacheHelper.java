/*
 * Wraps an LruCache of strings whose budget is the maximum heap in KB divided by splitSize,
 * weighing each value in whole KB rounded up, so least recently used entries are evicted past that
 * budget.
 */
package com.hp.android.tanggang.util;

import android.support.v4.util.LruCache;
import android.util.Log;

public class LruCacheHelper {

	private LruCache<String, String> cache;

	public LruCacheHelper(int splitSize) {
		int MAXMEM = (int) (Runtime.getRuntime().maxMemory() / 1024);
		Log.e("MAX MEMORY", "is:" + MAXMEM + "");
		int cacheSize = MAXMEM / splitSize;
		cache = new LruCache<String, String>(cacheSize) {
			@Override
			protected int sizeOf(String key, String value) {
				// 返回的大小为KB
				return value.getBytes().length / 1024 + 1;
			}
		};
	}

	public String getCache(String key) {
		return cache.get(key);
	}

	public void setCache(String key, String s) {
		// Keeps the first value for a key; later puts are ignored until it is removed or evicted.
		if (getCache(key) == null) {
			cache.put(key, s);
		}
	}

	public void removeCache(String key) {
		cache.remove(key);
	}

	public void clearShoppinSellerCache() {
		cache.evictAll();
	}
}
