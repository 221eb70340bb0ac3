/*
 * Switches the community shown on home, through the change button of the dialog opened from the
 * cell detail. The first test searches by name, has an empty keyword refused first, picks the
 * first hit and returns the result to home. The second test simulates a device location beside the
 * target community and picks row 0 once a row starts with its name. Both end with home showing the
 * new community name.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.hp.android.tanggang.activity.SwitchCommunityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** J12: the community shown on home is switched to one found by name. */
@RunWith(RobolectricTestRunner.class)
public class J12SwitchCommunityTest {

	@Test
	public void theCommunityChosenBySearchIsShownOnHome() throws Exception {
		App.server();
		Activity home = J10EditProfileTest.home(J05NewDeviceTest.PHONE, "123456");
		assertTrue(J03PasswordLoginTest.shows(home, R.id.cell_name, "金湖花园"));
		App.click(home, R.id.cell_detail);
		// The dialog opened by the cell detail tap is the latest one; its change button is clicked
		// directly and the looper idled so the switch screen starts.
		ShadowDialog.getLatestDialog().findViewById(R.id.change_cell).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity change = App.next();
		assertTrue(change instanceof SwitchCommunityActivity);
		App.click(change, R.id.search_btn);
		assertEquals("搜索的关键字不能为空", App.toast());

		App.type(change, R.id.input_cell, "平江");
		App.click(change, R.id.search_btn);
		J06RegisterTest.pickFirst(change, R.id.listView1);
		App.click(change, R.id.confirm);
		assertTrue(App.finishes(change));
		// Finishing is not enough: the result must be handed back to home before its name is read.
		App.returnResult(change, home);
		assertEquals("平江新城", J05NewDeviceTest.text(home, R.id.cell_name));
	}

	@Test
	public void aCommunityNearTheDeviceCanBeChosen() throws Exception {
		App.server();
		Activity home = J10EditProfileTest.home(J05NewDeviceTest.PHONE, "123456");
		App.click(home, R.id.cell_detail);
		ShadowDialog.getLatestDialog().findViewById(R.id.change_cell).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity change = App.next();
		// The location is set on the screen's LocationManager after it opens; the list fills
		// later, so its rows are polled.
		J14AddHouseAddressTest.inPingjiangNow(change);
		assertTrue(App.waitFor(J14AddHouseAddressTest.rowsStartWith(change, "平江新城")));
		App.clickRow(change, R.id.listView1, 0);
		App.click(change, R.id.confirm);
		assertTrue(App.finishes(change));
		App.returnResult(change, home);
		assertEquals("平江新城", J05NewDeviceTest.text(home, R.id.cell_name));
	}
}
