/*
 * Logs in, opens My account and taps logout, then clicks the confirm button of the latest dialog
 * Robolectric recorded. After the main looper is idled, the splash screen and then the phone input
 * screen must start. A fresh launch also ends at the phone input screen, so no automatic log-in is
 * left.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.hp.android.tanggang.activity.InputPhoneActivity;
import com.hp.android.tanggang.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** J11: log out from My account; the app starts over and no longer logs in by itself. */
@RunWith(RobolectricTestRunner.class)
public class J11LogoutTest {

	@Test
	public void confirmingTheLogoutStartsOverAtThePhoneScreen() throws Exception {
		App.server();
		Activity account = J10EditProfileTest.myAccount(J10EditProfileTest.home(J05NewDeviceTest.PHONE, "123456"));
		App.click(account, R.id.logout_btn);
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.confirm_btn).performClick();
		// Idling the main looper runs the work posted by the dialog click before the started
		// activities are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(App.next() instanceof SplashActivity);
		assertTrue(App.next() instanceof InputPhoneActivity);

		App.launch();
		assertTrue(App.until(InputPhoneActivity.class) instanceof InputPhoneActivity);
	}
}
