/*
 * Base activity that gives subclasses a shared waiting dialog in pd, built non-cancelable,
 * centered and animated in onCreate and released in onDestroy, while each pause and resume is
 * reported to Baidu StatService.
 */
package com.hp.android.tanggang;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import com.baidu.mobstat.StatService;
import com.hp.android.tanggang.dialog.WaitingDialog;

public class BaseActivity extends Activity {
	protected WaitingDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pd = new WaitingDialog(this);
		pd.setCancelable(false);
		Window dialogWindow = pd.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);
		dialogWindow.setWindowAnimations(R.style.WaittingAnim);
	}

	@Override
	protected void onDestroy() {
		if (pd != null) {
			pd.removeAllView();
			if (pd.isShowing())
				pd.dismiss();
			// Nulling pd marks the dialog as released, so subclasses must not use it after
			// onDestroy.
			pd = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

}
