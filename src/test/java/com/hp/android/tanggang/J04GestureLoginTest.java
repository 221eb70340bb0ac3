/*
 * Logs in by drawing on the lock pattern view after the first seeded user is switched to a gesture
 * password on the stub server. draw() turns cell numbers into touch events at the cell centres
 * that centre() works out from the view's size. A pattern that is too short, a wrong one and the
 * right one are tried in turn, and colourAt() renders the view to read the colour drawn on a cell.
 * A second case logs in and out with another account first, then checks that the gesture log-in
 * lands on the right user.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.InputGesturePwdActivity;
import com.hp.android.tanggang.activity.InputPhoneActivity;
import com.hp.android.tanggang.util.InformationUtil;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** J4: a gesture user draws the pattern (cells 1-9 row by row) to log in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J04GestureLoginTest {

	@Test
	public void theRightPatternOpensHomeAWrongOneShowsTheServersMessage() throws Exception {
		StubServer s = App.server();
		synchronized (s) {
			JsonObject u = s.state().getAsJsonArray("users").get(0).getAsJsonObject();
			// queryPwdType B makes the server ask for a gesture, and password 12369 is what the
			// drawing 1, 3, 6, 9 below must match for the log-in to pass.
			u.addProperty("queryPwdType", "B");
			u.addProperty("password", "12369");
		}
		J03PasswordLoginTest.save(J05NewDeviceTest.PHONE);
		Activity phone = J05NewDeviceTest.phoneInput();
		App.click(phone, R.id.login_btn);
		Activity gesture = App.next();
		assertTrue(gesture instanceof InputGesturePwdActivity);
		View pattern = gesture.findViewById(R.id.lock_pattern);

		draw(pattern, 1, 2);
		// Two cells are too few, and the view rejects them with a toast before any server call, so
		// the toast is read without waiting.
		assertEquals("输入的点太少", App.toast());
		// A cell that was drawn shows the error colour at its centre after the rejection.
		assertEquals(Color.parseColor("#F0463C"), colourAt(pattern, 2));

		draw(pattern, 1, 4, 7, 8);
		// A pattern of four cells goes to the server, so the test waits for the toast from its
		// reply.
		assertTrue(App.toastShown("密码错误,请重新输入"));

		draw(pattern, 1, 3, 6, 9);
		Activity home = App.until(HomeActivity.class);
		assertTrue(J03PasswordLoginTest.shows(home, R.id.tvUserName, "建国"));
		// The drawn cells, a password, reach no log.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse(l.msg, l.msg.contains("(1,2), (2,2)"));
	}

	@Test
	public void aGestureLogInAfterAnotherAccountLoggedOutOnTheDeviceReachesHomeAsTheRightUser() throws Exception {
		StubServer s = App.server();
		synchronized (s) {
			JsonObject u = s.state().getAsJsonArray("users").get(0).getAsJsonObject();
			u.addProperty("queryPwdType", "B");
			u.addProperty("password", "12369");
		}
		// The device remembers 13900000001 as the last user and knows both numbers, each with
		// autoLogin 0, so the start stops at phone input with that number filled in.
		InformationUtil.setStorageInfo(RuntimeEnvironment.getApplication(), "lastUser", "13900000001");
		InformationUtil.setStorageInfo(RuntimeEnvironment.getApplication(), "user",
				"{\"" + J05NewDeviceTest.PHONE + "\":{\"autoLogin\":0},\"13900000001\":{\"autoLogin\":0}}");
		App.click(J05NewDeviceTest.phoneInput(), R.id.login_btn);
		Activity pwd = App.next();
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity account = J10EditProfileTest.myAccount(App.until(HomeActivity.class));
		App.click(account, R.id.logout_btn);
		// The logout confirmation is a plain Dialog, not an AlertDialog, so its button is found on
		// the latest dialog instead of through App.press.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		Activity phone = App.until(InputPhoneActivity.class);

		// Typing the other number over the remembered one switches the account before the gesture
		// screen opens.
		App.type(phone, R.id.editPhone, J05NewDeviceTest.PHONE);
		App.click(phone, R.id.login_btn);
		Activity gesture = App.next();
		assertTrue(gesture instanceof InputGesturePwdActivity);
		draw(gesture.findViewById(R.id.lock_pattern), 1, 3, 6, 9);
		Activity home = App.until(HomeActivity.class);
		assertTrue(J03PasswordLoginTest.shows(home, R.id.tvUserName, "建国"));
	}

	/** Drags a finger over the cells (1-9, row by row) and lifts it. */
	static void draw(View v, int... cells) {
		for (int i = 0; i < cells.length; i++) {
			float[] p = centre(v, cells[i]);
			// The first cell puts the finger down and each later cell moves the same pointer; the
			// lift comes after the loop, on the last cell.
			touch(v, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p);
		}
		touch(v, MotionEvent.ACTION_UP, centre(v, cells[cells.length - 1]));
		// Idling lets the view's handling of the finished stroke, such as its toast, run before
		// the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float[] p) {
		// The down time and the event time are the same uptime; the last argument is the meta
		// state.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, p[0], p[1], 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static float[] centre(View v, int cell) {
		// The grid is three equal cells along the shorter side, centred in the view: a 600 x 900
		// view gives 200-pixel cells with a 150-pixel top margin, so cell 5 sits at (300, 450).
		float size = Math.min(v.getWidth(), v.getHeight()) / 3f;
		return new float[] { (v.getWidth() - 3 * size) / 2 + size * ((cell - 1) % 3 + 0.5f),
				(v.getHeight() - 3 * size) / 2 + size * ((cell - 1) / 3 + 0.5f) };
	}

	/** The colour drawn at the centre of a cell. */
	static int colourAt(View v, int cell) {
		// The bitmap needs the class's NATIVE graphics mode to hold real pixels, and the pixel is
		// read at the cell centre after a full draw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		float[] p = centre(v, cell);
		return b.getPixel((int) p[0], (int) p[1]);
	}
}
