/*
 * Sets a first payment password, then changes it, both through the payment row of the
 * password-type screen. On the first opening the third field is hidden, so two matching entries
 * are enough. On the second opening it is shown and field 1 is checked as the old password. A
 * wrong old password keeps the screen open with a refusal toast; the right one saves the new
 * password. payPwd reads user 1's set flag and payment password from the stub state after each
 * step.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.PaymentPwdSetupActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: a first payment password, then a change that needs the old one. */
@RunWith(RobolectricTestRunner.class)
public class J09PaymentPasswordTest {

	@Test
	public void setThenChangeThePaymentPasswordAWrongOldOneIsRefused() throws Exception {
		StubServer s = App.server();
		Activity select = J08SetLoginPasswordTest.passwordTypes(J10EditProfileTest.home("13800000002", null));
		Activity set = open(select);
		// The third field is gone on the first opening, before any payment password is recorded,
		// which is the first-set mode.
		assertEquals(View.GONE, set.findViewById(R.id.editPaymentPwd3).getVisibility());
		App.type(set, R.id.editPaymentPwd1, "246810");
		App.type(set, R.id.editPaymentPwd2, "246810");
		App.click(set, R.id.confirm);
		assertTrue(App.toastShown("密码设置成功"));
		assertTrue(set.isFinishing());
		assertEquals("Y 246810", payPwd(s));

		Activity change = open(select);
		// After "Y" is recorded the third field shows: field 1 then takes the old password and
		// fields 2 and 3 the new one twice, as the typing below does.
		assertEquals(View.VISIBLE, change.findViewById(R.id.editPaymentPwd3).getVisibility());
		App.type(change, R.id.editPaymentPwd1, "111111");
		App.type(change, R.id.editPaymentPwd2, "135790");
		App.type(change, R.id.editPaymentPwd3, "135790");
		App.click(change, R.id.confirm);
		assertTrue(App.toastShown("原支付密码错误"));
		assertFalse(change.isFinishing());
		// Only field 1 is retyped; the new password typed into fields 2 and 3 during the refused
		// attempt stays in place.
		App.type(change, R.id.editPaymentPwd1, "246810");
		App.click(change, R.id.confirm);
		assertTrue(App.toastShown("密码设置成功"));
		assertEquals("Y 135790", payPwd(s));
	}

	/**
	 * Each call taps the payment row again on the same type screen and checks that a
	 * PaymentPwdSetupActivity opened.
	 */
	private static Activity open(Activity select) throws Exception {
		App.click(select, R.id.payment_field);
		Activity a = App.next();
		assertTrue(a instanceof PaymentPwdSetupActivity);
		return a;
	}

	private static String payPwd(StubServer s) {
		synchronized (s) {
			// Reads the second user record, the same one J08 checks after the same log-in; flag
			// and password are joined with a space, e.g. "Y 246810".
			JsonObject u = s.state().getAsJsonArray("users").get(1).getAsJsonObject();
			return u.get("payPwdSetInd").getAsString() + " " + u.get("payPwd").getAsString();
		}
	}
}
