/*
 * Drives the forgot-password path end to end under Robolectric. From the password screen the test
 * opens the verification screen and asks for a code. It then polls until the code field holds the
 * code the stub server recorded as texted to that phone. Confirming shows the reset toast and
 * lands on home with the user's name. The server record's default-password flag then reads "Y".
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.GetVerificationActivity;
import com.hp.android.tanggang.activity.HomeActivity;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7: a forgotten password is reset by SMS to the default one, which logs in and opens home. */
@RunWith(RobolectricTestRunner.class)
public class J07ForgotPasswordTest {

	@Test
	public void theTextedCodeResetsThePasswordAndOpensHome() throws Exception {
		final StubServer s = App.server();
		Activity pwd = J03PasswordLoginTest.passwordScreen(J05NewDeviceTest.PHONE);
		App.click(pwd, R.id.forgot);
		final Activity verify = App.next();
		assertTrue(verify instanceof GetVerificationActivity);
		assertEquals("找回密码", J05NewDeviceTest.text(verify, R.id.get_verification_text));
		App.click(verify, R.id.get_verification);
		// The code is polled rather than read once because it fills in later. It is compared with
		// the stub server's own record for the same phone, so no fixed code is assumed.
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return J05NewDeviceTest.text(verify, R.id.input_verification).equals(s.smsCode(J05NewDeviceTest.PHONE));
			}
		}));
		App.click(verify, R.id.next_step);
		assertTrue(App.toastShown("您的密码已重置,请尽快去个人中心设置新的登录密码"));
		Activity home = App.until(HomeActivity.class);
		assertTrue(J03PasswordLoginTest.shows(home, R.id.tvUserName, "建国"));
		// The JSON state is read while holding the server's monitor, as every helper in these
		// tests does before reading it.
		synchronized (s) {
			assertEquals("Y", s.state().getAsJsonArray("users").get(0).getAsJsonObject().get("dftPwdInd").getAsString());
		}
	}
}
