/*
 * Has staff price a repair and the resident pay it, and checks that bad fees are refused. price()
 * and priceScreen() reach the pricing screen for W1001 from the admin list. The effect shows in
 * the stub's work order, in the order recorded by App.made() and in the resident's balance, while
 * ShadowToast.reset() between attempts lets each refusal be seen on its own.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AdminRepairActivity;
import com.hp.android.tanggang.activity.AdminRepairFixPriceActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J51: staff price a repair (labour 20, material 35): an order H that the resident pays from the balance in 报修. */
@RunWith(RobolectricTestRunner.class)
public class J51RepairPricingTest {

	@Test
	public void aPricedRepairIsPaidByTheResident() throws Exception {
		StubServer s = App.server();
		price("20", "35");
		String orderId;
		synchronized (s) {
			JsonObject wo = J19RepairRequestTest.workOrder(s, "W1001");
			assertEquals("C", wo.get("workOrderStatus").getAsString());
			orderId = wo.get("orderId").getAsString();
			JsonObject order = App.made().get(0).getAsJsonObject().getAsJsonObject("order");
			assertEquals(orderId, order.get("orderId").getAsString());
			assertEquals("H", order.get("orderType").getAsString());
			// Labour 20 plus material 35 makes the stored amount 55, written without decimals.
			assertEquals("55", order.get("actAmt").getAsString());
		}

		final Activity mine = J19RepairRequestTest.repairs("13800000001");
		assertTrue(App.waitFor(() -> App.rows(mine, R.id.listView1).get(1).contains("55元")
				&& App.rows(mine, R.id.listView1).get(1).contains("立即支付")));
		App.row(mine, R.id.listView1, 1).findViewById(R.id.pay_btn).performClick();
		assertTrue(J23PayOrderTest.payFromBalance("￥55.00") != null);
		synchronized (s) {
			assertEquals("F", J19RepairRequestTest.workOrder(s, "W1001").get("workOrderStatus").getAsString());
			// Paying 55.00 from the balance leaves 445.00.
			assertEquals("445.00", s.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}
	}

	/** Staff price the resident's repair W1001 from the admin repair list. */
	static void price(String labour, String material) throws Exception {
		Activity price = priceScreen();
		assertEquals("金湖花园1号1单元502室业主的维修单", J05NewDeviceTest.text(price, R.id.address_text));
		App.type(price, R.id.fee1_edit, labour);
		App.type(price, R.id.fee2_edit, material);
		App.click(price, R.id.confirm_btn);
		assertTrue(App.toastShown("定价成功,等待用户支付费用"));
		assertTrue(App.next() instanceof AdminRepairActivity);
	}

	@Test
	public void anEmptyFeeOneWithAPointOrOneTooLongIsRefused() throws Exception {
		StubServer s = App.server();
		Activity price = priceScreen();
		App.type(price, R.id.fee1_edit, "20");
		App.click(price, R.id.confirm_btn);
		assertTrue(App.toastShown("请输入正确的费用"));
		// Clearing the recorded toasts stops the next toastShown from matching the toast left by
		// the previous attempt.
		ShadowToast.reset();
		App.type(price, R.id.fee2_edit, "35.5");
		App.click(price, R.id.confirm_btn);
		assertTrue(App.toastShown("请输入正确的费用"));
		ShadowToast.reset();
		// An eleven-digit fee is the too-long case, and it is refused like the others.
		App.type(price, R.id.fee2_edit, "35000000000");
		App.click(price, R.id.confirm_btn);
		assertTrue(App.toastShown("请输入正确的费用"));
		synchronized (s) {
			// After all three refusals no order is recorded and W1001 stays at status B.
			assertEquals(0, App.made().size());
			assertEquals("B", J19RepairRequestTest.workOrder(s, "W1001").get("workOrderStatus").getAsString());
		}
	}

	/** The staff member opens W1001 from the admin repair list and its pricing screen, ready for input. */
	private static Activity priceScreen() throws Exception {
		// On a fresh stub the admin list holds two orders, and row 1 is W1001.
		App.clickRow(J50RepairWorkOrdersTest.repairs(2), R.id.listView1, 1);
		App.click(App.next(), R.id.fix_btn);
		final Activity price = App.next();
		assertTrue(price instanceof AdminRepairFixPriceActivity);
		// Typing waits until confirm_btn is visible on the pricing screen.
		assertTrue(App.waitFor(() -> price.findViewById(R.id.confirm_btn).getVisibility() == View.VISIBLE));
		return price;
	}
}
