package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;


import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J36: of two pending takeaway orders, one is paid from the balance, the other cancelled. */
// The flat layouts of the shop screens are taller than the default screen; a tall one leaves room for their lists.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class J36TakeawayPendingOrdersTest {

	@Test
	public void oneOrderPaidFromTheBalanceTheOtherCancelled() throws Exception {
		App.server();
		// 陈记小厨: 18.00 + freight 5.00 + packing 1.00; 巷口面馆: 12.00 + freight 4.00 + packing 1.00.
		final Activity bill = J35TakeawayCheckoutTest.order(J35TakeawayCheckoutTest.confirm("小厨", "陈记小厨", "鱼香肉丝盖浇饭", "", "面馆", "巷口面馆", "葱油拌面"));
		assertTrue(J30ShoppingSpecialsTest.shows(bill, "￥17.00(含打包费,运费)"));
		assertTrue(App.texts(bill).contains("￥24.00(含打包费,运费)"));
		J31ShopCartTest.click(App.row(bill, "陈记小厨").findViewById(R.id.payBtn));
		Activity done = J23PayOrderTest.payFromBalance("￥24.00");
		assertTrue(J18PropertyBillsTest.showsAll(done, "支付金额:24.00元", "账户余额:476.00元"));
		synchronized (App.server) {
			assertEquals("B", J33ShoppingPendingOrdersTest.status().get("T001"));
			assertEquals("A", J33ShoppingPendingOrdersTest.status().get("T002"));
			assertEquals("476.00", App.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}

		App.resume(bill);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the unpaid order of data.json at 陈记小厨 stays
				return java.util.Collections.frequency(App.texts(bill), "￥24.00(含打包费,运费)") == 1 && App.texts(bill).contains("巷口面馆");
			}
		}));
		J31ShopCartTest.click(App.row(bill, "巷口面馆").findViewById(R.id.delete));
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !App.texts(bill).contains("巷口面馆");
			}
		}));
		assertEquals("I", J33ShoppingPendingOrdersTest.status().get("T002"));
	}
}
