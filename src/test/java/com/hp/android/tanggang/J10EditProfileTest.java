/*
 * Edits profile fields from My account and checks that each is saved and shown again. The second
 * test picks a gallery image, answers the crop request with a solid green bitmap, and checks the
 * server. It looks for the stored head image name and the upload, then the colour at the image's
 * centre on the Myself screen. The static helpers home, myAccount, row and tap are the log-in and
 * list-walking steps reused by the other tests. Native graphics mode is on so pixel reads on
 * bitmaps give real colours.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.EditHeadImageActivity;
import com.hp.android.tanggang.activity.EditNickNameActivity;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.MyAccountActivity;
import com.hp.android.tanggang.activity.MyselfActivity;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** J10: nickname, real name, sex, hobbies and job edited from My account; a new head image from the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J10EditProfileTest {
	/**
	 * Opaque ARGB colour painted over the whole cropped bitmap; the centre pixel read back must
	 * match it exactly, alpha included.
	 */
	static final int GREEN = 0xFF2E7D32;

	@Test
	public void eachEditIsSavedAndShownAgainOnMyAccount() throws Exception {
		App.server();
		Activity account = myAccount(home(J05NewDeviceTest.PHONE, "123456"));

		Activity nick = row(account, 0);
		assertTrue(nick instanceof EditNickNameActivity);
		// An empty nickname is tried first and must be refused with the screen left open.
		App.type(nick, R.id.edit_nickname, "");
		App.click(nick, R.id.confirm);
		assertEquals("输入的昵称不能为空", App.toast());
		assertFalse(nick.isFinishing());
		save(nick, R.id.edit_nickname, "小建", "昵称修改成功");
		save(row(account, 1), R.id.edit_realname, "王建军", "真实姓名修改成功");
		// Row 2 is not edited; the choice rows get sex index 1, hobby indexes 0 and 2, and job
		// index 2.
		choose(row(account, 3), "性别修改成功", 1);
		choose(row(account, 4), "爱好修改成功", 0, 2);
		choose(row(account, 5), "职业修改成功", 2);

		App.click(account, R.id.back_arrow);
		App.click(App.until(MyselfActivity.class), R.id.goto_myaccount);
		Activity again = App.next();
		// Pairs each edited row with the text expected in its detail view; the hobbies text keeps
		// a trailing space after each entry.
		int[] rows = { 0, 1, 3, 4, 5 };
		String[] shown = { "小建", "王建军", "女", "旅游出行 读书阅读 ", "教育" };
		for (int i = 0; i < rows.length; i++) {
			ListView list = (ListView) again.findViewById(R.id.listView1);
			// Builds a fresh row view from the adapter instead of reading an on-screen child, so
			// the check does not depend on layout having run.
			View row = list.getAdapter().getView(rows[i], null, list);
			assertEquals(shown[i], ((TextView) row.findViewById(R.id.myaccount_detail)).getText().toString());
		}
	}

	@Test
	public void aHeadImageFromTheGalleryIsUploadedAndShownOnMyself() throws Exception {
		StubServer s = App.server();
		Activity account = myAccount(home(J05NewDeviceTest.PHONE, "123456"));
		App.click(account, R.id.iv_head);
		Activity edit = App.next();
		assertTrue(edit instanceof EditHeadImageActivity);
		App.click(edit, R.id.gallery_field);
		// The intent handed back by App.answer is checked as the gallery pick request; the canned
		// result carries a media content URI.
		Intent pick = App.answer(edit, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Bitmap cropped = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(GREEN);
		// The crop step's result carries the bitmap under the "data" extra, a 250 by 250 square
		// filled with GREEN.
		Intent crop = App.answer(edit, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertTrue(App.finishes(edit));
		synchronized (s) {
			JsonObject user = s.state().getAsJsonArray("users").get(0).getAsJsonObject();
			// The stored head image name and the uploads key must be the same string.
			assertEquals("13800000001_2.png", user.get("headImage").getAsString());
			assertTrue(s.state().getAsJsonObject("uploads").has("13800000001_2.png"));
		}

		App.click(account, R.id.back_arrow);
		final ImageView head = (ImageView) App.until(MyselfActivity.class).findViewById(R.id.iv_head);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return head.getDrawable() instanceof BitmapDrawable;
			}
		}));
		// Pixel 125,125 is the centre of the 250-pixel square; it matches only if the shown bitmap
		// keeps that colour there.
		assertEquals(GREEN, ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(125, 125));
	}

	/** Logs in with the phone's password (null: a user still on the default one) and waits for home. */
	static Activity home(String phone, String pwd) throws Exception {
		// With no password, the phone is saved first and the phone input screen's login button is
		// tapped without typing a password.
		if (pwd == null) {
			J03PasswordLoginTest.save(phone);
			App.click(J05NewDeviceTest.phoneInput(), R.id.login_btn);
		} else {
			Activity login = J03PasswordLoginTest.passwordScreen(phone);
			App.type(login, R.id.editPwd1, pwd);
			App.click(login, R.id.login_btn);
		}
		Activity home = App.until(HomeActivity.class);
		assertTrue(home instanceof HomeActivity);
		return home;
	}

	/** Home's "我的" tab, then the account row at its top. */
	static Activity myAccount(Activity home) throws Exception {
		App.click(home, R.id.myself_field);
		Activity myself = App.next();
		assertTrue(myself instanceof MyselfActivity);
		App.click(myself, R.id.goto_myaccount);
		Activity account = App.next();
		assertTrue(account instanceof MyAccountActivity);
		return account;
	}

	/** Taps a row of the screen's list (listView1) and opens the screen it starts. */
	static Activity row(Activity a, int position) throws Exception {
		tap(a, position);
		return App.next();
	}

	static void tap(Activity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// The adapter's view is passed as the clicked view, and the position is also used as the
		// item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void save(Activity edit, int field, String text, String done) throws Exception {
		App.type(edit, field, text);
		App.click(edit, R.id.confirm);
		assertTrue(App.toastShown(done));
		assertTrue(edit.isFinishing());
	}

	/** Taps the rows (a tap toggles a hobby, picks a sex or job) and confirms. */
	private static void choose(Activity edit, String done, int... rows) throws Exception {
		// Each index is tapped once in the given order; with no indexes the screen is confirmed
		// without any tap.
		for (int r : rows) {
			tap(edit, r);
		}
		App.click(edit, R.id.confirm);
		assertTrue(App.toastShown(done));
		assertTrue(edit.isFinishing());
	}
}
