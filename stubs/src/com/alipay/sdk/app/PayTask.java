// Stand-in for the Alipay SDK's PayTask: every payment comes back as cancelled by the user (6001), so nothing gets paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	public String pay(String payInfo) {
		return "resultStatus={6001};memo={用户中途取消};result={}";
	}
}
