/*
 * Drives the app through Robolectric from password login to the property screen and checks the
 * notice list against the StubServer's data. Both tests reach the screen through property() and
 * wait for three notice rows. One then opens the second row's detail. The other picks another
 * house in a dialog and expects the list to reload to a single notice and the server user's
 * houseCode to become H2001. titles() reads the title view of every row, so it serves both for a
 * direct comparison and inside a waitFor condition.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.hp.android.tanggang.activity.AnnouncementDetailActivity;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.PropertyManagementActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17: the community's published notices, one opened; another default house brings its community's notices. */
@RunWith(RobolectricTestRunner.class)
public class J17NoticesTest {

	@Test
	public void theCommunitysPublishedNoticesAreListedAndOneOpens() throws Exception {
		App.server();
		final Activity property = property("13800000001");
		// The list fills asynchronously, so rows are compared only after waitFor sees exactly
		// three of them.
		assertTrue(App.waitFor(() -> App.rows(property, R.id.listView1).size() == 3));
		assertEquals(Arrays.asList("停水通知", "电梯年检", "冬季消防安全提示"), titles(property));
		// Index 1 is zero-based, so this opens the second notice, whose title, date and body the
		// detail screen must then show.
		App.clickRow(property, R.id.listView1, 1);
		Activity detail = App.next();
		assertTrue(detail instanceof AnnouncementDetailActivity);
		assertEquals("电梯年检", J05NewDeviceTest.text(detail, R.id.title));
		assertEquals("2026-12-12", J05NewDeviceTest.text(detail, R.id.date));
		assertEquals("12月20日上午1号楼电梯进行年度检验,检验期间暂停使用。", J05NewDeviceTest.text(detail, R.id.detail));
	}

	@Test
	public void choosingAHouseInAnotherCommunityMakesItDefaultAndShowsThatCommunitysNotices() throws Exception {
		StubServer s = App.server();
		final Activity property = property("13800000001");
		assertTrue(App.waitFor(() -> App.rows(property, R.id.listView1).size() == 3));
		App.click(property, R.id.cell_text);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the second house in the dialog's list; position and id are both the adapter row
		// index 1.
		pick.getListView().performItemClick(null, 1, 1);
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(J03PasswordLoginTest.shows(property, R.id.cell_text, "狮山雅苑"));
		// Polls titles() because the list reloads asynchronously after the house changes, and the
		// earlier three rows must be replaced by exactly one.
		assertTrue(App.waitFor(() -> titles(property).equals(Arrays.asList("停电检修通知"))));
		// Server state is read while holding the StubServer's lock, as every state read in these
		// tests does.
		synchronized (s) {
			assertEquals("H2001", J14AddHouseAddressTest.user(s, "13800000001").get("houseCode").getAsString());
		}
	}

	/** Logs in and opens the home screen's 物业 tile. */
	static Activity property(String phone) throws Exception {
		Activity pwd = J03PasswordLoginTest.passwordScreen(phone);
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		App.click(home, R.id.tvProperty);
		Activity property = App.next();
		assertTrue(property instanceof PropertyManagementActivity);
		return property;
	}

	/**
	 * Reads the announce_title view of each row in list order; a list with no rows yields an empty
	 * list, which never equals an expected title list.
	 */
	static List<String> titles(Activity property) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < App.rows(property, R.id.listView1).size(); i++) {
			out.add(((TextView) App.row(property, R.id.listView1, i).findViewById(R.id.announce_title)).getText().toString());
		}
		return out;
	}
}
