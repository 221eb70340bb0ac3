/*
 * Two tests change the login password from My account's password-type screen. The first retypes
 * the old password and hands that screen's result back to the type screen. It then draws a
 * four-point gesture twice and checks the server's record. A fresh launch then asks for the
 * gesture and accepts it. The second test is for a user still on the default password: a
 * six-character entry is refused, a seven-character one is saved and then logs in. user reduces a
 * server user record to one string for the assertions.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.GesturePwdSetupActivity;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.InputGesturePwdActivity;
import com.hp.android.tanggang.activity.InputPwdActivity;
import com.hp.android.tanggang.activity.InputPwdSetupActivity;
import com.hp.android.tanggang.activity.SelectPasswordTypeActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: a gesture password set after the old password is checked, or a typed one; the next log-in takes the new one. */
@RunWith(RobolectricTestRunner.class)
public class J08SetLoginPasswordTest {

	@Test
	public void aGestureDrawnTwiceReplacesTheTypedPasswordAndLogsInNextTime() throws Exception {
		StubServer s = App.server();
		Activity select = passwordTypes(J10EditProfileTest.home(J05NewDeviceTest.PHONE, "123456"));
		App.click(select, R.id.gesture_field);
		Activity old = App.next();
		assertTrue(old instanceof InputPwdActivity);
		App.type(old, R.id.editPwd1, "123456");
		App.click(old, R.id.login_btn);
		// The old-password screen has to finish and its result be returned to the type screen;
		// only after that does the gesture setup screen start.
		assertTrue(App.finishes(old));
		App.returnResult(old, select);
		Activity setup = App.next();
		assertTrue(setup instanceof GesturePwdSetupActivity);
		View pattern = setup.findViewById(R.id.lock_pattern);
		// The first drawing only arms the setup; the toast asks for the same points 1, 2, 3, 6 a
		// second time.
		J04GestureLoginTest.draw(pattern, 1, 2, 3, 6);
		assertEquals("请再输入一次", App.toast());
		J04GestureLoginTest.draw(pattern, 1, 2, 3, 6);
		App.click(setup, R.id.confirm);
		assertTrue(App.toastShown("密码设置成功"));
		assertTrue(setup.isFinishing());
		// Expected "B 1236 N": type B, the gesture stored as the digits of its points, and the
		// default flag N, all on user 0.
		assertEquals("B 1236 N", user(s, 0));

		// A relaunch checks that the next start asks for the gesture instead of a typed password.
		App.launch();
		Activity gesture = App.until(InputGesturePwdActivity.class);
		assertTrue(gesture instanceof InputGesturePwdActivity);
		J04GestureLoginTest.draw(gesture.findViewById(R.id.lock_pattern), 1, 2, 3, 6);
		assertTrue(App.until(HomeActivity.class) instanceof HomeActivity);
	}

	@Test
	public void aUserOnTheDefaultPasswordTypesANewOneOfSevenOrMore() throws Exception {
		StubServer s = App.server();
		// Null password logs in a user who is still on the default password, without typing one.
		Activity select = passwordTypes(J10EditProfileTest.home("13800000002", null));
		App.click(select, R.id.input_field);
		Activity setup = App.next();
		assertTrue(setup instanceof InputPwdSetupActivity);
		App.type(setup, R.id.editPwd1, "123456");
		App.type(setup, R.id.editPwd2, "123456");
		App.click(setup, R.id.confirm);
		// Six characters is below the seven the toast demands, so the screen must stay open.
		assertEquals("输入的密码不能小于7位", App.toast());
		assertFalse(setup.isFinishing());
		App.type(setup, R.id.editPwd1, "abc1234");
		App.type(setup, R.id.editPwd2, "abc1234");
		App.click(setup, R.id.confirm);
		assertTrue(App.toastShown("密码设置成功"));
		// User 1 now holds type A, the typed password as entered and flag N.
		assertEquals("A abc1234 N", user(s, 1));

		Activity login = J03PasswordLoginTest.passwordScreen("13800000002");
		App.type(login, R.id.editPwd1, "abc1234");
		App.click(login, R.id.login_btn);
		assertTrue(App.until(HomeActivity.class) instanceof HomeActivity);
	}

	/** My account's row "设置密码". */
	static Activity passwordTypes(Activity home) throws Exception {
		// Position 6 of My account's list is the row that opens the password-type screen.
		Activity select = J10EditProfileTest.row(J10EditProfileTest.myAccount(home), 6);
		assertTrue(select instanceof SelectPasswordTypeActivity);
		return select;
	}

	/** queryPwdType, password and dftPwdInd of the i-th user in the server's state. */
	private static String user(StubServer s, int i) {
		synchronized (s) {
			// Gson's get returns null for a missing key, so getAsString on it would throw; the
			// three fields are joined with single spaces, e.g. "A abc1234 N".
			JsonObject u = s.state().getAsJsonArray("users").get(i).getAsJsonObject();
			return u.get("queryPwdType").getAsString() + " " + u.get("password").getAsString() + " " + u.get("dftPwdInd").getAsString();
		}
	}
}
