/*
 * Edits and deletes house addresses from the manage list. The first test makes the second house
 * default, then moves the first house to another community found by name with a new house number.
 * It checks that the server ends with the new house in place of the moved one and the default
 * kept. The second test shows that the default row refuses deletion while another row can be
 * deleted, leaving only the default on the server. inPingjiang holds the shared steps for choosing
 * the community and house number.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AddrSelectCommunityActivity;
import com.hp.android.tanggang.activity.EditAddressActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: edit a house address (same house: update; another community: add and delete), delete one; the default stays. */
@RunWith(RobolectricTestRunner.class)
public class J15EditHouseAddressTest {
	static final String PHONE = J14AddHouseAddressTest.PHONE;

	@Test
	public void theSecondHouseBecomesDefaultAndTheFirstMovesToACommunityFoundByName() throws Exception {
		StubServer s = App.server();
		Activity manage = J14AddHouseAddressTest.manageAddress(PHONE);
		// Row 1 is the second house; its edit screen must show that house's community before the
		// default field is tapped.
		App.clickRow(manage, R.id.listView1, 1);
		Activity edit = App.next();
		assertTrue(edit instanceof EditAddressActivity);
		assertEquals("狮山雅苑", J05NewDeviceTest.text(edit, R.id.cell_name));
		App.click(edit, R.id.default_field);
		App.click(edit, R.id.confirm);
		assertTrue(App.toastShown("编辑收件地址成功"));
		assertTrue(App.finishes(edit));
		App.resume(manage);
		assertTrue(App.waitFor(J14AddHouseAddressTest.rowsStartWith(manage, "(默认)苏州市高新区狮山雅苑8号1单元701室")));

		App.clickRow(manage, R.id.listView1, 0);
		edit = App.next();
		inPingjiang(edit, "502");
		App.click(edit, R.id.confirm);
		assertTrue(App.toastShown("编辑收件地址成功"));
		assertTrue(App.finishes(edit));
		App.resume(manage);
		assertTrue(App.waitFor(J14AddHouseAddressTest.rowsStartWith(manage, "苏州市姑苏区平江新城3号502室")));
		synchronized (s) {
			JsonObject u = J14AddHouseAddressTest.user(s, PHONE);
			// Compared as JSON text, so the order of the remaining house codes matters too.
			assertEquals("[\"H2001\",\"H3001\"]", u.get("houses").toString());
			assertEquals("H2001", u.get("houseCode").getAsString());
		}
	}

	/** On a house address's add or edit screen: 平江新城, found by name, tower 3 and this house. */
	static void inPingjiang(Activity edit, String house) throws Exception {
		App.click(edit, R.id.field3);
		Activity pick = App.next();
		assertTrue(pick instanceof AddrSelectCommunityActivity);
		App.type(pick, R.id.input_cell, "平江");
		App.click(pick, R.id.search_btn);
		assertTrue(App.waitFor(J14AddHouseAddressTest.rowsStartWith(pick, "平江新城")));
		App.clickRow(pick, R.id.listView1, 0);
		App.click(pick, R.id.confirm);
		App.returnResult(pick, edit);
		App.type(edit, R.id.input_room1, "3");
		App.type(edit, R.id.input_room2, house);
	}

	@Test
	public void theDefaultHouseCannotBeDeletedAnotherCan() throws Exception {
		StubServer s = App.server();
		Activity manage = J14AddHouseAddressTest.manageAddress(PHONE);
		// Row 0 holds the default house, so its delete button only brings the refusal toast.
		App.row(manage, R.id.listView1, 0).findViewById(R.id.delete).performClick();
		assertTrue(App.toastShown("默认地址不能删除"));
		App.row(manage, R.id.listView1, 1).findViewById(R.id.delete).performClick();
		// The list counts one row more than the addresses held, as J16 also shows, so 2 rows means
		// one house is left, matching the server check below.
		assertTrue(App.waitFor(() -> App.rows(manage, R.id.listView1).size() == 2));
		assertTrue(App.rows(manage, R.id.listView1).get(0).startsWith("(默认)苏州市工业园区金湖花园1号1单元502室"));
		synchronized (s) {
			assertEquals("[\"H1001\"]", J14AddHouseAddressTest.user(s, PHONE).get("houses").toString());
		}
	}
}
