/*
 * Drives the resident's and the staff's laundry screens against the stub server in one long
 * scenario: two orders are placed and each is paid from the balance, one gets a refund request,
 * and the other is collected, advanced and given a delivery time that is then changed. pay, shows
 * and billQuery are shared helpers. State checks read the stub's JSON inside blocks synchronized
 * on App.server, and each step works on the screen that App.next() reports the step before it
 * opened.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.hp.android.tanggang.activity.LaundryBillActivity;
import com.hp.android.tanggang.activity.LaundryBillQueryActivity;
import com.hp.android.tanggang.activity.LaundryRefundActivity;
import com.hp.android.tanggang.activity.MyOrderActivity;

import java.util.concurrent.Callable;

import estate.stub.LaundryApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J43: two laundry orders paid from the balance; a refund is asked for one; the other, picked up by the staff and washed,
 * gets its delivery booked and then moved to another time.
 */
@RunWith(RobolectricTestRunner.class)
public class J43LaundryOrdersTest {

	@Test
	public void payBothAskARefundForOneBookAndMoveTheDeliveryOfTheOther() throws Exception {
		App.server();
		J25ParcelsWaitingTest.home("13800000001");
		// The first order() call's screen is dropped; only after a second order does the bill list
		// hold the two rows that pay() expects.
		J42LaundryOrderTest.order();
		Activity bill = pay(J42LaundryOrderTest.order(), 2, 0);
		// pay hands back a new LaundryBillActivity, so the second payment must work on that screen
		// and not on the first one.
		bill = pay(bill, 2, 1);
		String refunded, delivered;
		synchronized (App.server) {
			delivered = J42LaundryOrderTest.order(0).get("orderId").getAsString();
			refunded = J42LaundryOrderTest.order(1).get("orderId").getAsString();
			// Two payments of 48.60 take 97.20 off the resident's balance, and 402.80 is what the
			// test expects to remain.
			assertEquals("402.80", App.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}

		ListView list = (ListView) bill.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		// Row 0 of the bill shows the order at server index 1, so refunded and delivered are
		// looked up by server index and not by row.
		assertEquals("订单编号:" + refunded, J25ParcelsWaitingTest.rowText(list, 0, R.id.detail));
		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.refund_btn);
		Activity refund = App.next();
		assertTrue(refund instanceof LaundryRefundActivity);
		assertTrue(J03PasswordLoginTest.shows(refund, R.id.detail, "示例便民服务点"));
		// Choice 1 of the reason picker becomes the memo that is checked below.
		J42LaundryOrderTest.pickItem(refund, R.id.imageView2, 1);
		App.click(refund, R.id.refund_btn);
		assertTrue(App.toastShown("申请成功,请等待商家处理"));
		synchronized (App.server) {
			assertEquals("E", J42LaundryOrderTest.order(1).get("orderStatus").getAsString());
			assertEquals("等不到上门收件", J42LaundryOrderTest.order(1).get("memo").getAsString());
		}

		Activity staff = J54LaundryScanTest.staff(2);
		J54LaundryScanTest.clickInRow(staff, 1, R.id.get_btn);
		assertTrue(App.toastShown("洗衣揽件成功"));
		// Each step call advances the delivered order once on the stub; after two of them the
		// resident's list shows it as 待取件.
		assertTrue(LaundryApi.step(App.server, delivered));
		assertTrue(LaundryApi.step(App.server, delivered));

		Activity query = billQuery();
		list = (ListView) query.findViewById(R.id.listView1);
		assertTrue(shows(list, 1, "待取件"));
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.send_btn);
		// item(0) picks a delivery time from the picker and returns its text, which must come back
		// as the order's serviceTime.
		String time = J42LaundryOrderTest.item(0);
		assertTrue(App.toastShown("请求派件成功,请等待示例便民驿站员工上门送件"));
		synchronized (App.server) {
			assertEquals("L", J42LaundryOrderTest.order(0).get("orderStatus").getAsString());
			assertEquals(time, J42LaundryOrderTest.order(0).get("serviceTime").getAsString());
		}
		assertTrue(shows(list, 1, "待派送"));
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.change_btn);
		String moved = J42LaundryOrderTest.item(-1);
		assertTrue(App.toastShown("更改派件时间成功,请等待示例便民驿站员工上门送件"));
		synchronized (App.server) {
			assertEquals("L", J42LaundryOrderTest.order(0).get("orderStatus").getAsString());
			assertEquals(moved, J42LaundryOrderTest.order(0).get("serviceTime").getAsString());
		}
	}

	/** Pays the order of row i of the laundry bill (showing this many rows) from the balance (password 888888); back on the bill list from PaySuccess. */
	static Activity pay(Activity bill, int rows, int i) throws Exception {
		ListView list = (ListView) bill.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, rows));
		J25ParcelsWaitingTest.clickInRow(list, i, R.id.pay_btn);
		Activity done = J23PayOrderTest.payFromBalance("￥48.60");
		assertTrue(J18PropertyBillsTest.showsAll(done, "支付金额:48.60元"));
		App.click(done, R.id.check_bill);
		Activity back = App.next();
		assertTrue(back instanceof LaundryBillActivity);
		return back;
	}

	/** Waits until row i of the laundry order list shows this state. */
	static boolean shows(final ListView list, final int i, final String state) throws Exception {
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter null check and the count guard stop rowText from reading row i
				// before the list has loaded; waitFor keeps polling until all three conditions
				// hold.
				return list.getAdapter() != null && list.getAdapter().getCount() > i && state.equals(J25ParcelsWaitingTest.rowText(list, i, R.id.state));
			}
		});
	}

	/** The resident logs in again and opens home's 订单 tab, then its laundry row: LaundryBillQueryActivity. */
	static Activity billQuery() throws Exception {
		App.click(J25ParcelsWaitingTest.home("13800000001"), R.id.bill_field);
		Activity orders = App.next();
		assertTrue(orders instanceof MyOrderActivity);
		App.clickRow(orders, R.id.listView1, 5);
		Activity query = App.next();
		assertTrue(query instanceof LaundryBillQueryActivity);
		return query;
	}
}
