/*
 * Walks estate staff through recording an arrived parcel. From the admin parcel list they enter a
 * courier and a number, choose a tower and a room through two dialog pickers, and choose a house
 * member; the stub then holds the parcel under that member and address. The resident's own parcel
 * list is checked last. staffParcels() and pick() are used by other tests to reach the staff
 * parcel screen and to answer a choice dialog.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AdminActivity;
import com.hp.android.tanggang.activity.AdminExpressCollectionActivity;
import com.hp.android.tanggang.activity.AdminExpressOrderIdInfoActivity;
import com.hp.android.tanggang.activity.AdminInExpressActivity;
import com.hp.android.tanggang.activity.SelectHouseMemberActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J47: estate staff record an arrived parcel for a resident of a chosen house; the resident then sees it. */
@RunWith(RobolectricTestRunner.class)
public class J47RecordParcelTest {

	@Test
	public void staffRecordAParcelForAHouseAndItsResidentSeesIt() throws Exception {
		StubServer s = App.server();
		Activity parcels = staffParcels();
		ListView list = (ListView) parcels.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 3));
		App.click(parcels, R.id.add);
		Activity collect = App.next();
		assertTrue(collect instanceof AdminExpressCollectionActivity);
		J29TrackParcelTest.company(collect, 2);
		App.type(collect, R.id.edit_orderid, "ZT7300998877");
		App.click(collect, R.id.query_btn);
		Activity info = App.next();
		assertTrue(info instanceof AdminExpressOrderIdInfoActivity);
		assertTrue(J03PasswordLoginTest.shows(info, R.id.cell_name, "金湖花园"));
		// The tower field takes taps only once it is clickable, so the test waits before opening
		// its dialog.
		assertTrue(App.waitFor(() -> info.findViewById(R.id.unit1).isClickable()));
		pick(info, R.id.unit1, 0);
		pick(info, R.id.unit2, 0);
		// Choice 0 of each picker yields 1单元 and 502室 in the room field.
		assertEquals("1单元 502室", J05NewDeviceTest.text(info, R.id.input_room2));
		// Another tower tapped, then cancelled, leaves the chosen house.
		App.click(info, R.id.unit1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		App.press(AlertDialog.BUTTON_NEGATIVE);
		App.click(info, R.id.confirm);
		Activity member = App.next();
		assertTrue(member instanceof SelectHouseMemberActivity);
		J25ParcelsWaitingTest.tapRow((ListView) member.findViewById(R.id.listView1), 0);
		App.click(member, R.id.confirm);
		App.returnResult(member, info);
		assertTrue(App.toastShown("代收快递成功"));
		assertTrue(App.next() instanceof AdminInExpressActivity);
		JsonObject p = J26DoorDeliveryTest.parcel(s, "ZT7300998877");
		assertEquals("K000001", p.get("RCustomerId").getAsString());
		// The customer id comes from member row 0, and the address holds the estate name and the
		// 502 room chosen above.
		assertEquals("金湖花园1号502室", p.get("RAddressLine").getAsString());
		assertEquals("A", p.get("expStatus").getAsString());

		Activity my = J25ParcelsWaitingTest.myParcels("13800000001");
		ListView mine = (ListView) my.findViewById(R.id.listView1);
		// The new parcel shows as row 0 of the resident's three rows.
		assertTrue(J25ParcelsWaitingTest.rows(mine, 3));
		assertEquals("您的快递ZT7300998877已到达物业办公室", J25ParcelsWaitingTest.rowText(mine, 0, R.id.title));
	}

	/** The staff member logs in, opens 管理 on home and its parcel tile: AdminInExpressActivity. */
	static Activity staffParcels() throws Exception {
		App.click(J25ParcelsWaitingTest.home("13900000001"), R.id.register_field);
		Activity admin = App.next();
		assertTrue(admin instanceof AdminActivity);
		// The admin icons are found by tag, not by position: every icon whose tag is Integer 0
		// gets clicked, so the parcel tile is reached wherever it sits.
		for (int icon : new int[] { R.id.icon1_img, R.id.icon2_img, R.id.icon3_img, R.id.icon4_img }) {
			if (Integer.valueOf(0).equals(admin.findViewById(icon).getTag())) {
				App.click(admin, icon);
			}
		}
		Activity parcels = App.next();
		assertTrue(parcels instanceof AdminInExpressActivity);
		return parcels;
	}

	/** Opens a picker field's choice dialog, picks item i and confirms. */
	static void pick(Activity a, int field, int i) throws Exception {
		App.click(a, field);
		// pick() answers whichever AlertDialog was shown last, so it must follow the field click
		// that opened it.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(i);
		App.press(AlertDialog.BUTTON_POSITIVE);
	}
}
