/*
 * Adds a house address by picking a community near a simulated location and marking it default.
 * The test then checks the manage list's first line, the server's house list and default house
 * code. It also checks that the next log-in's home shows that community. manageAddress logs in and
 * opens the address screen, and user finds a record by id. inPingjiangNow feeds a location fix,
 * and rowsStartWith builds a polling condition over the list's rows; J12, J15 and J16 reuse these
 * helpers.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AddAddressActivity;
import com.hp.android.tanggang.activity.AddrSelectCommunityActivity;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.ManageAddressActivity;
import com.hp.android.tanggang.activity.MyselfActivity;

import java.util.List;
import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: add a house in another community, picked near where the phone is, as the default; the next start's home shows it. */
@RunWith(RobolectricTestRunner.class)
public class J14AddHouseAddressTest {
	/**
	 * Phone used both to log in and as the userId matched by user.
	 */
	static final String PHONE = "13800000001";

	@Test
	public void aHouseNearbyAddedAsDefaultIsListedAndHomeShowsItsCommunity() throws Exception {
		StubServer s = App.server();
		Activity manage = manageAddress(PHONE);
		App.click(manage, R.id.add);
		Activity add = App.next();
		assertTrue(add instanceof AddAddressActivity);
		App.click(add, R.id.field3);
		Activity pick = App.next();
		assertTrue(pick instanceof AddrSelectCommunityActivity);
		inPingjiangNow(pick);
		assertTrue(App.waitFor(rowsStartWith(pick, "平江新城")));
		App.clickRow(pick, R.id.listView1, 0);
		App.click(pick, R.id.confirm);
		// The picker's result must be returned to the add screen before its cell name shows the
		// choice.
		App.returnResult(pick, add);
		assertEquals("平江新城", J05NewDeviceTest.text(add, R.id.cell_name));

		App.type(add, R.id.input_room1, "3");
		App.type(add, R.id.input_room2, "602");
		App.click(add, R.id.default_field);
		App.click(add, R.id.confirm);
		assertTrue(App.toastShown("添加收件地址成功"));
		assertTrue(App.finishes(add));
		// The manage screen is resumed by hand after the add screen finishes, then its rows are
		// polled until the new default line appears.
		App.resume(manage);
		assertTrue(App.waitFor(rowsStartWith(manage, "(默认)苏州市姑苏区平江新城3号602室")));
		synchronized (s) {
			JsonObject u = user(s, PHONE);
			// The house list is compared as its JSON text, so both order and content must match.
			assertEquals("[\"H1001\",\"H2001\",\"H3002\"]", u.get("houses").toString());
			assertEquals("H3002", u.get("houseCode").getAsString());
		}

		// A fresh log-in checks that home now reads the community of the new default house.
		Activity pwd = J03PasswordLoginTest.passwordScreen(PHONE);
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		assertTrue(J03PasswordLoginTest.shows(home, R.id.cell_name, "平江新城"));
	}

	/** Logs in with the password 123456 and opens 我的 → 地址管理 with its list loaded. */
	static Activity manageAddress(String phone) throws Exception {
		Activity pwd = J03PasswordLoginTest.passwordScreen(phone);
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		App.click(home, R.id.myself_field);
		Activity myself = App.next();
		assertTrue(myself instanceof MyselfActivity);
		// Row 4 of Myself's list opens address management.
		App.clickRow(myself, R.id.listView1, 4);
		final Activity manage = App.next();
		assertTrue(manage instanceof ManageAddressActivity);
		// Waits for a default row, so callers get a loaded list.
		assertTrue(App.waitFor(rowsStartWith(manage, "(默认)")));
		return manage;
	}

	/** The server's record of this user. */
	static JsonObject user(StubServer s, String phone) {
		// Linear scan by userId; the caller must hold the server lock, as every caller shown does,
		// and gets null when no record matches.
		for (JsonElement e : s.state().getAsJsonArray("users")) {
			if (e.getAsJsonObject().get("userId").getAsString().equals(phone)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** Some row of the screen's list starts with this text. */
	/** The device's network location reports a fix beside 平江新城 now. */
	static void inPingjiangNow(Activity a) {
		// A network-provider fix at fixed coordinates beside the target community, stamped with
		// the current time.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.3328);
		here.setLongitude(120.6255);
		here.setTime(System.currentTimeMillis());
		// Robolectric's shadow LocationManager hands this fix to the listeners registered on it.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	/**
	 * Returns a condition rather than a result: each call re-reads the rows, so App.waitFor can
	 * poll it; it is true once any row starts with the text and false on an empty list.
	 */
	static Callable<Boolean> rowsStartWith(final Activity a, final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				List<String> rows = App.rows(a, R.id.listView1);
				for (String r : rows) {
					if (r.startsWith(text)) {
						return true;
					}
				}
				return false;
			}
		};
	}
}
