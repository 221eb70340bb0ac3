/*
 * Asks for a refund of the order 巷口面馆 待发货 from the takeaway history. The reason picked in the
 * dialog fills the reason field; sending it stores status E with that reason as memo on the order,
 * and the history's first row then reads 退款中.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.TakeawayRefundActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J39: a paid takeaway order not yet sent asks for a refund with a reason picked from the list; it then shows the refund. */
@RunWith(RobolectricTestRunner.class)
public class J39RefundTest {

	@Test
	public void aPaidOrderAsksForARefundWithAReason() throws Exception {
		App.server();
		final Activity bills = J37OrderHistoryTest.takeawayOrders();
		J37OrderHistoryTest.row(bills, "巷口面馆 待发货").findViewById(R.id.refundBtn).performClick();
		Activity refund = App.next();
		assertTrue(refund instanceof TakeawayRefundActivity);
		assertTrue(J18PropertyBillsTest.showsAll(refund, "申请退款", "退款理由", "巷口面馆", "￥33.50", "待发货", "红烧牛肉面 ￥22.00 x 1\n生煎包 ￥10.00 x 1\n"));
		App.click(refund, R.id.imageView2);
		// Item 1 of the reason list is 不想买了, the text checked next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("不想买了", J05NewDeviceTest.text(refund, R.id.editReason));
		App.click(refund, R.id.refund_btn);
		assertTrue(App.toastShown("申请成功,请等待商家处理"));
		synchronized (App.server) {
			JsonObject order = J37OrderHistoryTest.order("202612161205000004");
			assertEquals("E", order.get("orderStatus").getAsString());
			assertEquals("不想买了", order.get("memo").getAsString());
		}
		App.resume(bills);
		// The refunded order is the first row, so only index 0 is checked.
		assertTrue(App.waitFor(() -> J37OrderHistoryTest.states(bills).get(0).equals("巷口面馆 退款中")));
	}
}
