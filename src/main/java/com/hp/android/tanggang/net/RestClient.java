/*
 * Lazily builds one Retrofit adapter on HttpUtil.SERVER and caches its ApiService; synchronized so
 * concurrent first calls create only one.
 */
package com.hp.android.tanggang.net;

import retrofit.RestAdapter;

/**
 * Retrofit 接口客户端, 基址为 HttpUtil.SERVER
 */
public class RestClient {

	private static ApiService service;

	public static synchronized ApiService getService() {
		if (service == null) {
			RestAdapter restAdapter = new RestAdapter.Builder()
					.setEndpoint(HttpUtil.SERVER)
					.build();
			service = restAdapter.create(ApiService.class);
		}
		return service;
	}
}
