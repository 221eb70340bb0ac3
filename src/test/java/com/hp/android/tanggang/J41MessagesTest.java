/*
 * Cancels the unpaid 陈记小厨 order from the takeaway history, then opens the messages from the same
 * order tab: the cancellation's system message sits at list row 1, opens with the order's text and
 * is deleted. The push message cache is cleared first so the list is fetched from the stub, and
 * the last entry of the stub's pushMessages is taken as the message the cancel made.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.MyMessageActivity;
import com.hp.android.tanggang.activity.MyMessageDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J41: cancelling an unpaid order makes a message; the messages tab shows it, it is read and deleted. */
@RunWith(RobolectricTestRunner.class)
public class J41MessagesTest {

	@Test
	public void theMessageOfACancelledOrderIsReadAndDeleted() throws Exception {
		App.server();
		SdyApplication.pushMsgCache.clearShoppinSellerCache();
		Activity myOrder = J37OrderHistoryTest.myOrders();
		final Activity bills = J37OrderHistoryTest.takeawayOrders(myOrder);
		J37OrderHistoryTest.row(bills, "陈记小厨 待付款").findViewById(R.id.cancel_btn).performClick();
		// Cancelling keeps the order in place: row 1 changes from 待付款 to 已取消.
		assertTrue(App.waitFor(() -> J37OrderHistoryTest.states(bills).get(1).equals("陈记小厨 已取消")));
		App.click(bills, R.id.back_arrow);
		App.resume(myOrder);

		App.click(myOrder, R.id.information_field);
		final Activity messages = App.next();
		assertTrue(messages instanceof MyMessageActivity);
		assertTrue(App.waitFor(() -> App.rows(messages, android.R.id.list).size() == 4));
		// The new message's date and time are not fixed, so two non-blank tokens stand where row 2
		// has its date and time.
		assertTrue(App.rows(messages, android.R.id.list).get(1).matches("您有一条来自系统通知的消息 备注:订单已取消 \\S+ \\S+ 订单状态变动 删除"));
		assertEquals("您有一条来自金湖物业的消息 备注:停水通知 2026-12-15 09:00:00 广播 删除", App.rows(messages, android.R.id.list).get(2));

		App.clickRow(messages, android.R.id.list, 1);
		Activity read = App.next();
		assertTrue(read instanceof MyMessageDetailActivity);
		assertTrue(J18PropertyBillsTest.showsAll(read, "订单已取消", "发件人:系统通知", "您在陈记小厨的订单202612161130000002(￥24.00)已取消。"));
		App.click(read, R.id.back_arrow);
		App.resume(messages);

		// Deleting row 1 moves the broadcast 停水通知 up into its place, leaving three rows.
		App.row(messages, android.R.id.list, 1).findViewById(R.id.del_btn).performClick();
		assertTrue(App.toastShown("消息删除成功"));
		assertTrue(App.waitFor(() -> App.rows(messages, android.R.id.list).size() == 3));
		assertTrue(App.rows(messages, android.R.id.list).get(1).contains("停水通知"));
		synchronized (App.server) {
			JsonArray all = App.server.state().getAsJsonArray("pushMessages");
			// The message made by the cancel is the last one appended; after the deletion its
			// status is D as well.
			JsonObject made = all.get(all.size() - 1).getAsJsonObject();
			assertEquals("D", made.get("pushType").getAsString());
			assertEquals("D", made.get("msgStatus").getAsString());
		}
	}
}
