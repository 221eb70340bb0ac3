/*
 * Sends a parcel from the resident's parcels screen: pick a courier, fill in the receiver, and
 * confirm twice. The first confirm is made with the agreement unticked and must be refused; the
 * second, with it ticked, goes through. After each confirm the test reads the server's
 * outExpresses array, copied under the lock by outExpresses. It then finds the new parcel as the
 * first row of the sent tab.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.MyExpressActivity;
import com.hp.android.tanggang.activity.SendExpressFirstActivity;
import com.hp.android.tanggang.activity.SendExpressSecondActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J27: send a parcel through a courier; it then shows in the sent tab. Unticking the agreement stops it. */
@RunWith(RobolectricTestRunner.class)
public class J27SendParcelTest {

	@Test
	public void aParcelSentThroughACourierShowsInTheSentTab() throws Exception {
		StubServer s = App.server();
		Activity my = J25ParcelsWaitingTest.myParcels("13800000001");
		App.click(my, R.id.send_field);
		Activity first = App.next();
		assertTrue(first instanceof SendExpressFirstActivity);
		ListView couriers = (ListView) first.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(couriers, 3));
		// Row 1 of the three couriers is the one whose name and company number YT0512 appear
		// later.
		J25ParcelsWaitingTest.tapRow(couriers, 1);
		App.click(first, R.id.confirm);
		Activity second = App.next();
		assertTrue(second instanceof SendExpressSecondActivity);
		assertEquals("圆通速递(园区网点)", J05NewDeviceTest.text(second, R.id.title));
		assertTrue(J05NewDeviceTest.text(second, R.id.sender_address).endsWith("星湖街328号金湖花园 1号1单元502室"));
		App.type(second, R.id.recivier_name, "陈晓");
		App.type(second, R.id.recivier_phone, "13755556666");
		App.type(second, R.id.recivier_address, "杭州市西湖区文一路8号");

		// The agreement starts ticked, so this first tap unticks it and confirm is refused.
		App.click(second, R.id.agree_state);
		App.click(second, R.id.confirm_btn);
		assertTrue(App.toastShown("您必须同意国内快递服务协议才可以继续"));
		// The refusal leaves the array at its four existing entries.
		assertEquals(4, outExpresses(s).size());

		// Ticking it again lets the request through, and the new entry is the fifth, at index 4.
		App.click(second, R.id.agree_state);
		App.click(second, R.id.confirm_btn);
		assertTrue(App.toastShown("代发快递申请已成功提交"));
		assertTrue(App.finishes(second));
		JsonObject sent = outExpresses(s).get(4).getAsJsonObject();
		assertEquals("陈晓", sent.get("RName").getAsString());
		assertEquals("YT0512", sent.get("companyNo").getAsString());
		assertEquals("A", sent.get("receiveType").getAsString());
		// The courier's name is stored as the memo of the work order linked to the new parcel.
		assertEquals("圆通速递(园区网点)", J26DoorDeliveryTest.workOrder(s, sent.get("workOrderId").getAsString()).get("woMemo").getAsString());

		App.click(first, R.id.myexpress_field);
		my = App.next();
		assertTrue(my instanceof MyExpressActivity);
		assertTrue(J25ParcelsWaitingTest.settled(my));
		// tab1 is the sent tab; settled is checked again because switching tabs loads the list
		// anew.
		App.click(my, R.id.tab1_field);
		assertTrue(J25ParcelsWaitingTest.settled(my));
		ListView list = (ListView) my.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 3));
		assertEquals("收件人:陈晓", J25ParcelsWaitingTest.rowText(list, 0, R.id.detail));
		assertEquals("待收件", J25ParcelsWaitingTest.rowText(list, 0, R.id.state));
	}

	static JsonArray outExpresses(StubServer s) {
		synchronized (s) {
			// Copied while the server is locked, so later server changes cannot shift the sizes
			// and entries being asserted.
			return s.state().getAsJsonArray("outExpresses").deepCopy();
		}
	}
}
