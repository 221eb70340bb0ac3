/*
 * Drives the log-in screens against the stub server. A number saved on the device goes from phone
 * input to the password screen, where a wrong and then a right password are typed, and the home
 * screen is checked for the user's name, community and role. save() and passwordScreen() prepare
 * device storage so the phone screen picks up the number. shows() polls a text view because home
 * fills it after a server reply. The other journey tests reuse these helpers.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.InputPhoneActivity;
import com.hp.android.tanggang.activity.InputPwdActivity;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J3: log in with phone and typed password; the home screen it leads to, for a guest and for staff. */
@RunWith(RobolectricTestRunner.class)
public class J03PasswordLoginTest {

	@Test
	public void aSavedNumberAndItsPasswordOpenHomeWithTheUsersNameAndCommunity() throws Exception {
		App.server();
		Activity pwd = passwordScreen("13800000001");
		App.type(pwd, R.id.editPwd1, "654321");
		App.click(pwd, R.id.login_btn);
		// A wrong password leaves the screen open with a toast, and the second try below uses the
		// same activity.
		assertTrue(App.toastShown("密码错误,请重新输入"));
		assertFalse(pwd.isFinishing());

		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		assertTrue(shows(home, R.id.cell_name, "金湖花园"));
		assertEquals("建国", J05NewDeviceTest.text(home, R.id.tvUserName));
		// register_field is hidden for a logged-in user; the guest case below expects it to be
		// visible.
		assertEquals(View.GONE, home.findViewById(R.id.register_field).getVisibility());
		App.click(home, R.id.cell_detail);
		Dialog detail = ShadowDialog.getLatestDialog();
		// The pattern accepts any count of registered users, because the figure comes from the
		// seeded data.
		assertTrue(((TextView) detail.findViewById(R.id.detail1)).getText().toString().matches("已有\\d+人注册本小区"));
	}

	@Test
	public void aNumberTheServerDoesNotKnowIsAskedToRegister() throws Exception {
		App.server();
		Activity phone = J05NewDeviceTest.phoneInput();
		App.type(phone, R.id.editPhone, "13811112222");
		App.click(phone, R.id.login_btn);
		assertTrue(App.toastShown("用户还未注册,请先注册"));
	}

	@Test
	public void aUserOnTheDefaultPasswordGoesStraightHome() throws Exception {
		App.server();
		// With this number saved, the phone screen goes on without any typing, and it must reach
		// home with no password typed.
		save("13800000002");
		Activity phone = J05NewDeviceTest.phoneInput();
		App.click(phone, R.id.login_btn);
		assertTrue(App.until(HomeActivity.class) instanceof HomeActivity);
	}

	@Test
	public void staffSeeTheAdminButton() throws Exception {
		App.server();
		Activity pwd = passwordScreen("13900000001");
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		assertTrue(shows(home, R.id.register_text, "管理"));
	}

	@Test
	public void aGuestHomeOffersOnlyTheLogInAndRefusesEveryTile() throws Exception {
		App.server();
		J05NewDeviceTest.phoneInput();
		// Home opens straight from the phone screen without any log-in, so every tile runs without
		// a user.
		Activity home = App.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
		assertEquals("登录", J05NewDeviceTest.text(home, R.id.register_text));
		assertEquals(View.VISIBLE, home.findViewById(R.id.register_field).getVisibility());
		// Each toast is read at once without waiting, so every refusal must show during the click
		// and the idle that follows it.
		for (int tile : new int[] { R.id.tvProperty, R.id.tvShopping, R.id.tvFoodToGo, R.id.tvDeliver }) {
			App.click(home, tile);
			assertEquals("您没有权限访问该模块", App.toast());
		}
		App.click(home, R.id.register_field);
		assertTrue(App.next() instanceof InputPhoneActivity);
	}

	/** A number saved on this device goes from the phone screen straight to its password. */
	static Activity passwordScreen(String phone) throws Exception {
		// The number must be stored before the launch, because the phone screen reads it as it
		// starts.
		save(phone);
		Activity input = J05NewDeviceTest.phoneInput();
		assertEquals(phone, J05NewDeviceTest.text(input, R.id.editPhone));
		App.click(input, R.id.login_btn);
		Activity pwd = App.next();
		assertTrue(pwd instanceof InputPwdActivity);
		return pwd;
	}

	static void save(String phone) {
		// autoLogin 0 keeps the start at phone input instead of logging in by itself, and
		// phoneInput() relies on that.
		InformationUtil.setStorageInfo(RuntimeEnvironment.getApplication(), "lastUser", phone);
		InformationUtil.setStorageInfo(RuntimeEnvironment.getApplication(), "user", "{\"" + phone + "\":{\"autoLogin\":0}}");
	}

	static boolean shows(final Activity a, final int id, final String text) throws Exception {
		// Polls for up to 10 s because home fills these texts after server replies; false means
		// the text never matched.
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(J05NewDeviceTest.text(a, id));
			}
		});
	}
}
