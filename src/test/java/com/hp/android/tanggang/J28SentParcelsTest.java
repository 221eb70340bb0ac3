/*
 * Checks the resident's sent-parcel tab. The first test opens a detail, cancels a parcel waiting
 * for pickup and deletes one already sent. Two further tests pay for, or cancel, a parcel that
 * staff have priced. pricedParcels sets up both: it goes through the staff screens to price a
 * parcel at 12.5, then opens the resident's sent tab with two rows. Server records are read
 * through J26DoorDeliveryTest's helpers, and raw state only while holding the server's lock.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AdminExpressFixPriceActivity;
import com.hp.android.tanggang.activity.AdminExpressSendActivity;
import com.hp.android.tanggang.activity.SendedExpressDetailActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: my sent parcels: one's detail, cancelling one still waiting for pickup, deleting a sent one, paying a priced one's postage. */
@RunWith(RobolectricTestRunner.class)
public class J28SentParcelsTest {

	@Test
	public void aWaitingParcelIsCancelledAndASentOneDeleted() throws Exception {
		StubServer s = App.server();
		Activity my = J25ParcelsWaitingTest.myParcels("13800000001");
		App.click(my, R.id.tab1_field);
		assertTrue(J25ParcelsWaitingTest.settled(my));
		final ListView list = (ListView) my.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		assertEquals("已发件", J25ParcelsWaitingTest.rowText(list, 0, R.id.state));
		assertEquals("收件人:王芳", J25ParcelsWaitingTest.rowText(list, 1, R.id.detail));
		assertEquals("待收件", J25ParcelsWaitingTest.rowText(list, 1, R.id.state));

		// Tapping a row opens its detail screen; the buttons inside a row are reached through
		// clickInRow instead.
		J25ParcelsWaitingTest.tapRow(list, 1);
		Activity detail = App.next();
		assertTrue(detail instanceof SendedExpressDetailActivity);
		assertEquals("顺丰速运(园区网点)", J05NewDeviceTest.text(detail, R.id.express_company));
		assertEquals("上海市浦东新区世纪大道100号", J05NewDeviceTest.text(detail, R.id.recivier_address));
		detail.finish();

		// Cancelling row 1 (OE000001) marks the parcel F and its work order WE000001 D on the
		// server.
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.cancel_btn);
		assertTrue(App.waitFor(() -> "已取消".equals(J25ParcelsWaitingTest.rowText(list, 1, R.id.state))));
		assertEquals("F", J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000001").get("expStatus").getAsString());
		assertEquals("D", J26DoorDeliveryTest.workOrder(s, "WE000001").get("workOrderStatus").getAsString());

		// Deleting row 0 (OE000002, already sent) leaves row 1's parcel as the only row, while the
		// server keeps OE000002 with status E.
		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.delete_btn);
		assertTrue(J25ParcelsWaitingTest.rows(list, 1));
		assertEquals("收件人:王芳", J25ParcelsWaitingTest.rowText(list, 0, R.id.detail));
		assertEquals("E", J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000002").get("expStatus").getAsString());
	}

	@Test
	public void aPricedParcelsPostageIsPaidFromTheBalance() throws Exception {
		StubServer s = App.server();
		final ListView list = pricedParcels();
		assertEquals("待付款", J25ParcelsWaitingTest.rowText(list, 1, R.id.state));
		assertEquals("\uffe512.50", J25ParcelsWaitingTest.rowText(list, 1, R.id.money));
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.pay_btn);
		assertTrue(J23PayOrderTest.payFromBalance("\uffe512.50") != null);
		// The lock stops the server from changing state between the two reads; paying moves
		// OE000001 to C, and 487.50 is the balance the test expects once 12.50 has left the first
		// user's account.
		synchronized (s) {
			assertEquals("C", J26DoorDeliveryTest.find(s, "outExpresses", "expNo", "OE000001").get("expStatus").getAsString());
			assertEquals("487.50", s.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}
	}

	@Test
	public void cancellingAPricedParcelClosesItsPostageOrder() throws Exception {
		StubServer s = App.server();
		final ListView list = pricedParcels();
		// cancel_btn1 is the cancel button of a priced row; the first order in App.made() is taken
		// as its postage order, which must end with status I.
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.cancel_btn1);
		assertTrue(App.waitFor(() -> "已取消".equals(J25ParcelsWaitingTest.rowText(list, 1, R.id.state))));
		synchronized (s) {
			JsonObject order = App.made().get(0).getAsJsonObject().getAsJsonObject("order");
			assertEquals("I", order.get("orderStatus").getAsString());
		}
	}

	/** Staff price 王建国's parcel waiting for pickup (J49, 12.5), then he opens his sent parcels: the priced one is row 1. */
	static ListView pricedParcels() throws Exception {
		App.click(J47RecordParcelTest.staffParcels(), R.id.reciving_field);
		Activity send = App.next();
		assertTrue(send instanceof AdminExpressSendActivity);
		ListView staffList = (ListView) send.findViewById(R.id.listView1);
		// The staff collecting list holds four rows, and row 3 is the parcel that gets priced.
		assertTrue(J25ParcelsWaitingTest.rows(staffList, 4));
		J25ParcelsWaitingTest.clickInRow(staffList, 3, R.id.fix_btn);
		Activity price = App.next();
		assertTrue(price instanceof AdminExpressFixPriceActivity);
		App.type(price, R.id.sum_edit, "12.5");
		App.click(price, R.id.confirm_btn);
		assertTrue(App.toastShown("揽件成功,等待用户支付费用"));

		// The resident's parcels screen is opened again after pricing, so the sent tab shows the
		// new state.
		Activity my = J25ParcelsWaitingTest.myParcels("13800000001");
		App.click(my, R.id.tab1_field);
		assertTrue(J25ParcelsWaitingTest.settled(my));
		ListView list = (ListView) my.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		return list;
	}
}
