package com.hp.android.tanggang;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2: after a log-in, the next start logs in with the saved refresh token and opens home by itself. */
@RunWith(RobolectricTestRunner.class)
public class J02AutoLoginTest {

	@Test
	public void theNextStartOpensHomeWithTheSavedRefreshToken() throws Exception {
		App.server();
		Activity pwd = J03PasswordLoginTest.passwordScreen("13800000001");
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		App.until(HomeActivity.class).finish();

		App.launch();
		Activity home = App.until(HomeActivity.class);
		assertTrue(J03PasswordLoginTest.shows(home, R.id.tvUserName, "建国"));
	}
}
