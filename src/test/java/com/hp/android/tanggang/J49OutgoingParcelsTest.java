/*
 * Drives the staff outgoing-parcel list: pricing one parcel creates a payable order on the stub, a
 * row already paid is handed over, and another is cancelled. Rows are addressed by index, and each
 * action is checked both in the row's state text and in the stub's outExpresses entry.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AdminExpressFixPriceActivity;
import com.hp.android.tanggang.activity.AdminExpressSendActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J49: staff price a resident's outgoing parcel, hand a paid one to the courier, and cancel another. */
@RunWith(RobolectricTestRunner.class)
public class J49OutgoingParcelsTest {

	@Test
	public void aParcelIsPricedAPaidOneSentAndAnotherCancelled() throws Exception {
		StubServer s = App.server();
		App.click(J47RecordParcelTest.staffParcels(), R.id.reciving_field);
		Activity send = App.next();
		assertTrue(send instanceof AdminExpressSendActivity);
		final ListView list = (ListView) send.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 4));
		assertEquals("2", J05NewDeviceTest.text(send, R.id.num_text));
		assertEquals("准备发件", J25ParcelsWaitingTest.rowText(list, 1, R.id.state));

		// Row 3 is OE000001; its fix_btn opens the pricing screen instead of changing the row in
		// place.
		J25ParcelsWaitingTest.clickInRow(list, 3, R.id.fix_btn);
		Activity price = App.next();
		assertTrue(price instanceof AdminExpressFixPriceActivity);
		assertEquals("王芳", J05NewDeviceTest.text(price, R.id.recivier_name));
		assertEquals("顺丰速运(园区网点)", J05NewDeviceTest.text(price, R.id.express_company));
		App.type(price, R.id.sum_edit, "12.5");
		App.click(price, R.id.confirm_btn);
		assertTrue(App.toastShown("揽件成功,等待用户支付费用"));
		assertTrue(App.finishes(price));
		JsonObject p = J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000001");
		assertEquals("B", p.get("expStatus").getAsString());
		// The typed 12.5 is stored with two decimals, as 12.50.
		assertEquals("12.50", p.get("expAmt").getAsString());
		synchronized (s) {
			// Entry 0 of App.made() is the order created by the pricing; its orderId must match
			// the one on work order WE000001.
			JsonObject record = App.made().get(0).getAsJsonObject();
			JsonObject order = record.getAsJsonObject("order");
			assertEquals(order.get("orderId").getAsString(), J26DoorDeliveryTest.workOrder(s, "WE000001").get("orderId").getAsString());
			assertEquals("13800000001", record.get("userId").getAsString());
			assertEquals("J", order.get("orderType").getAsString());
			assertEquals("A", order.get("orderStatus").getAsString());
			assertEquals("12.50", order.get("actAmt").getAsString());
		}

		// On row 1, which is OE000003, fix_btn hands the parcel over without opening a screen, so
		// the test polls the row text until it reads 已发件.
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.fix_btn);
		assertTrue(App.waitFor(() -> "已发件".equals(J25ParcelsWaitingTest.rowText(list, 1, R.id.state))));
		assertEquals("D", J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000003").get("expStatus").getAsString());
		// Sending row 1 leaves row 3, priced earlier, still waiting for payment.
		assertEquals("待付款", J25ParcelsWaitingTest.rowText(list, 3, R.id.state));

		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.cancel_btn);
		assertTrue(App.waitFor(() -> "已取消".equals(J25ParcelsWaitingTest.rowText(list, 0, R.id.state))));
		assertEquals("F", J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000004").get("expStatus").getAsString());
		// The counter drops from 2 to 1 after the cancel.
		assertEquals("1", J05NewDeviceTest.text(send, R.id.num_text));
	}
}
