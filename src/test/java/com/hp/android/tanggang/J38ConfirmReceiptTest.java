/*
 * Confirms receipt of the delivered order 甜心茶饮 待收货 from the takeaway history. The right payment
 * password finishes the confirm screen and moves the stored order from status C to D, shown as
 * 已完成; a wrong one leaves both the screen and the status as they were. confirmScreen() is the
 * shared path from the history row to ConfirmPayActivity.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.ConfirmPayActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J38: a delivered takeaway order is confirmed received with the payment password and is done; a wrong password is refused. */
@RunWith(RobolectricTestRunner.class)
public class J38ConfirmReceiptTest {
	/**
	 * Id of the order behind the 甜心茶饮 待收货 row, read back from the stub after each attempt.
	 */
	private static final String DELIVERED = "202612151820000005";

	@Test
	public void theDeliveredOrderIsConfirmedWithThePaymentPassword() throws Exception {
		App.server();
		final Activity bills = J37OrderHistoryTest.takeawayOrders();
		Activity confirm = confirmScreen(bills);
		App.type(confirm, R.id.editPaymentPwd, "888888");
		App.click(confirm, R.id.pay_btn);
		assertTrue(App.toastShown("确认付款成功"));
		assertTrue(confirm.isFinishing());
		synchronized (App.server) {
			assertEquals("D", J37OrderHistoryTest.order(DELIVERED).get("orderStatus").getAsString());
		}
		App.resume(bills);
		// Only the third row changes, from 待收货 to 已完成; the other five keep their states.
		assertTrue(App.waitFor(() -> J37OrderHistoryTest.states(bills).equals(
				Arrays.asList("巷口面馆 待发货", "陈记小厨 待付款", "甜心茶饮 已完成", "巷口面馆 已完成", "甜心茶饮 已完成", "巷口面馆 已取消"))));
	}

	@Test
	public void aWrongPaymentPasswordIsRefused() throws Exception {
		App.server();
		Activity confirm = confirmScreen(J37OrderHistoryTest.takeawayOrders());
		App.type(confirm, R.id.editPaymentPwd, "123456");
		App.click(confirm, R.id.pay_btn);
		assertTrue(App.toastShown("支付密码错误"));
		assertFalse(confirm.isFinishing());
		synchronized (App.server) {
			// A refused password leaves the status at C, as it was before the attempt.
			assertEquals("C", J37OrderHistoryTest.order(DELIVERED).get("orderStatus").getAsString());
		}
	}

	/** The delivered order's confirm button: the confirm screen with its amount and the payment password asked for. */
	private static Activity confirmScreen(Activity bills) throws Exception {
		J37OrderHistoryTest.row(bills, "甜心茶饮 待收货").findViewById(R.id.confirm_btn).performClick();
		Activity confirm = App.next();
		assertTrue(confirm instanceof ConfirmPayActivity);
		assertTrue(J18PropertyBillsTest.showsAll(confirm, "￥28.00", "设置支付密码"));
		return confirm;
	}
}
