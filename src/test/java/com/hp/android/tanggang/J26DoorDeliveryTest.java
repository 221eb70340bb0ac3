/*
 * Takes one resident's received parcels through three steps: booking a door delivery at 18:00,
 * cancelling it, and deleting a parcel already collected. After each step it checks both the
 * screens and the stub server's JSON state. Screens and rows are reached through helpers of other
 * test classes. choose, parcel, workOrder and find here are reused by later tests to confirm a
 * dialog row and to read server records. find scans under the server's lock and returns a deep
 * copy, so each assertion reads a snapshot.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.ExpressDeliverConfirmActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J26: door delivery of a kept parcel at 18:00, cancelling it, and deleting a collected parcel. */
@RunWith(RobolectricTestRunner.class)
public class J26DoorDeliveryTest {

	@Test
	public void aParcelIsBookedFor18ThenCancelledAndACollectedOneDeleted() throws Exception {
		// The resident's list opens with two rows: row 0 is SF1001234567, which is still kept, and
		// row 1 is YT2026120301, already collected.
		StubServer s = App.server();
		Activity my = J25ParcelsWaitingTest.myParcels("13800000001");
		ListView list = (ListView) my.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));

		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.action_btn);
		// type_field2 is the dialog row that books the 18:00 delivery, as the confirm screen and
		// the work order both show.
		choose(R.id.type_field2);
		Activity confirm = App.next();
		assertTrue(confirm instanceof ExpressDeliverConfirmActivity);
		assertEquals("您的快递:SF1001234567", J05NewDeviceTest.text(confirm, R.id.title));
		assertEquals("将于18:00上门送件", J05NewDeviceTest.text(confirm, R.id.time));
		// Status D and a work order timed 18:00 show that the booking reached the server, not only
		// the screen.
		JsonObject parcel = parcel(s, "SF1001234567");
		assertEquals("D", parcel.get("expStatus").getAsString());
		assertEquals("18:00", workOrder(s, parcel.get("workOrderId").getAsString()).get("workTime").getAsString());
		confirm.finish();

		App.click(my, R.id.tab2_field);
		// The row text is polled because the list fills again after the tab is tapped.
		assertTrue(J03PasswordLoginTest.shows(my, R.id.recieved_num, "1"));
		assertTrue(App.waitFor(() -> J25ParcelsWaitingTest.rowText(list, 0, R.id.detail).startsWith("提示:您的快递将于18:00进行派件")));
		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.action_btn);
		// type_field1 cancels the delivery, and the server puts the parcel back to status B.
		choose(R.id.type_field1);
		confirm = App.next();
		assertEquals("已取消派送,请去物业办公室自取", J05NewDeviceTest.text(confirm, R.id.time));
		assertEquals("B", parcel(s, "SF1001234567").get("expStatus").getAsString());
		confirm.finish();

		App.click(my, R.id.tab2_field);
		assertTrue(App.waitFor(() -> J25ParcelsWaitingTest.rowText(list, 0, R.id.title).endsWith("已到达物业办公室")));
		// Deleting row 1 drops it from the list, but the server keeps the record and marks it
		// userDeleted Y.
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.action_btn);
		assertTrue(J25ParcelsWaitingTest.rows(list, 1));
		assertEquals("Y", parcel(s, "YT2026120301").get("userDeleted").getAsString());
	}

	/** Picks a row of the delivery-time dialog and confirms it. */
	static void choose(int row) {
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(row).performClick();
		d.findViewById(R.id.confirm_btn).performClick();
		// Runs the main looper's queued work so the clicks' effects are done before the caller's
		// next assertion.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static JsonObject parcel(StubServer s, String expNo) {
		return find(s, "inExpresses", "expNo", expNo);
	}

	static JsonObject workOrder(StubServer s, String id) {
		return find(s, "workOrders", "workOrderId", id);
	}

	/**
	 * Returns the first object in the named array whose field, read as a string, equals value.
	 */
	static JsonObject find(StubServer s, String array, String field, String value) {
		synchronized (s) {
			for (JsonElement e : s.state().getAsJsonArray(array)) {
				if (e.getAsJsonObject().get(field).getAsString().equals(value)) {
					// A deep copy, so later changes to the server's state cannot alter what a test
					// has already read.
					return e.getAsJsonObject().deepCopy();
				}
			}
		}
		// Null when nothing matches; a caller that chains get on the result then fails with a
		// NullPointerException.
		return null;
	}
}
