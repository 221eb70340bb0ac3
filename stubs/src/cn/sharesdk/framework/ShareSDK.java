// Stand-in for ShareSDK's ShareSDK: nothing to set up, sharing goes through Android's chooser (see OnekeyShare).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
