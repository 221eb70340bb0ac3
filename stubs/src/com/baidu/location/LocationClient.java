// Stand-in for the Baidu location SDK's LocationClient: a device without a fix, so registered listeners never hear anything.
package com.baidu.location;

import android.content.Context;

public class LocationClient {

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
	}

	public void stop() {
	}
}
