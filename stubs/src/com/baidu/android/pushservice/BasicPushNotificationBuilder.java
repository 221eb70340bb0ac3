// Stand-in for the Baidu push SDK's BasicPushNotificationBuilder: no push service here, the settings go nowhere.
package com.baidu.android.pushservice;

public class BasicPushNotificationBuilder {

	public void setStatusbarIcon(int icon) {
	}

	public void setNotificationFlags(int flags) {
	}
}
