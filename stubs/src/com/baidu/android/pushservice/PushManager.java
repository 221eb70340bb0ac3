// Stand-in for the Baidu push SDK's PushManager: no push service here, every call does nothing.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {

	public static void startWork(Context context, int loginType, String apiKey) {
	}

	public static void setDefaultNotificationBuilder(Context context, BasicPushNotificationBuilder builder) {
	}
}
