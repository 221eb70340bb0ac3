/*
 * Two-button confirmation whose result is read through isLogout() after the dialog closes. Confirm
 * sets the flag to true, cancel sets it to false, and both dismiss. A close that uses neither
 * button keeps the previous value, which is false after onCreate resets it.
 */
package com.hp.android.tanggang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.hp.android.tanggang.R;

public class LogoutDialog extends Dialog {

	private static int theme = R.style.Translucent_dialog;

	/**
	 * Holds the last button choice for the caller; the buttons are the only place it turns true.
	 */
	private boolean isLogout = false;

	public LogoutDialog(Context context) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_logout);
		isLogout = false;
		FrameLayout cancelBtn = (FrameLayout) findViewById(R.id.cancel_btn);
		FrameLayout confirmBtn = (FrameLayout) findViewById(R.id.confirm_btn);

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLogout = false;
				dismiss();
			}
		});

		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isLogout = true;
				dismiss();
			}
		});
	}

	public boolean isLogout() {
		return isLogout;
	}

}
