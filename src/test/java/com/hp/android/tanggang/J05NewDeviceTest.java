/*
 * Checks that a registered number not yet saved on the device is sent to the SMS code screen. That
 * screen fills in the code the stub server sent, refuses a wrong code and accepts the right one.
 * phoneInput() and text() are also used by the other journey tests.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.hp.android.tanggang.activity.GetVerificationActivity;
import com.hp.android.tanggang.activity.InputPhoneActivity;
import com.hp.android.tanggang.activity.InputPwdActivity;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: a registered number not yet saved on this device is verified by SMS, then goes on to its password. */
@RunWith(RobolectricTestRunner.class)
public class J05NewDeviceTest {
	static final String PHONE = "13800000001";

	@Test
	public void theTextedCodeLetsTheNumberOnToThePasswordScreen() throws Exception {
		final StubServer s = App.server();
		Activity phone = phoneInput();
		App.type(phone, R.id.editPhone, PHONE);
		App.click(phone, R.id.login_btn);
		final Activity verify = App.next();
		assertTrue(verify instanceof GetVerificationActivity);
		App.click(verify, R.id.get_verification);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The app fills the field by itself once the server has sent the code, so the test
				// waits until the field equals the server's code for the number.
				return text(verify, R.id.input_verification).equals(s.smsCode(PHONE));
			}
		}));
		String code = text(verify, R.id.input_verification);

		// The wrong code is six digits that always differ from the real code, so it can never
		// match by chance.
		App.type(verify, R.id.input_verification, code.equals("000000") ? "111111" : "000000");
		App.click(verify, R.id.next_step);
		assertTrue(App.toastShown("验证码错误"));
		assertFalse(verify.isFinishing());

		App.type(verify, R.id.input_verification, code);
		App.click(verify, R.id.next_step);
		assertTrue(App.finishes(verify));
		// The verify screen was started for a result, so its result is handed to the phone screen,
		// which then opens the password screen.
		App.returnResult(verify, phone);
		assertTrue(App.next() instanceof InputPwdActivity);
	}

	static Activity phoneInput() throws Exception {
		// first = N skips the intro, so until() reaches phone input through the splash alone.
		InformationUtil.setStorageInfo(RuntimeEnvironment.getApplication(), "first", "N");
		App.launch();
		Activity phone = App.until(InputPhoneActivity.class);
		assertTrue(phone instanceof InputPhoneActivity);
		return phone;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
