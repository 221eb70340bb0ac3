/*
 * Walks from home through the personal screen to the wallet and its recharge grid. Choosing the
 * second recharge item must create a type F order for 200.00 with 10.00 off. The cashier must hide
 * the balance option, and Alipay must leave the order unpaid. The order checks reuse J23's last()
 * and assertUnpaid().
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.ChargeActivity;
import com.hp.android.tanggang.activity.MyWalletActivity;
import com.hp.android.tanggang.activity.MyselfActivity;
import com.hp.android.tanggang.activity.PaymentConfirmActivity;
import com.hp.android.tanggang.activity.PaymentSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J24: the wallet shows the balance; a recharge item becomes a type F order on the cashier; the pay stand-ins leave it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class J24WalletTest {

	@Test
	public void aRechargeItemBecomesAnOrderThePayStandInsLeaveUnpaid() throws Exception {
		App.server();
		Activity home = J18PropertyBillsTest.home("13800000001");
		App.click(home, R.id.myself_field);
		Activity me = App.next();
		assertTrue(me instanceof MyselfActivity);
		ListView rows = (ListView) me.findViewById(R.id.listView1);
		// Row index 2 of the personal screen's list opens the wallet.
		rows.performItemClick(null, 2, 2);
		Activity wallet = App.next();
		assertTrue(wallet instanceof MyWalletActivity);
		assertTrue(J03PasswordLoginTest.shows(wallet, R.id.balance_value, "500.00元"));

		App.click(wallet, R.id.confirm_btn);
		Activity charge = App.next();
		assertTrue(charge instanceof ChargeActivity);
		GridView items = (GridView) charge.findViewById(R.id.gridView1);
		// Second grid item, the 200 recharge with a 5% bonus.
		items.performItemClick(null, 1, 1);
		// 200 plus 5% gives the 210.00 shown as credited.
		assertTrue(J18PropertyBillsTest.showsAll(charge, "充值200元送5%", "￥210.00"));
		App.click(charge, R.id.confirm_btn);
		Activity confirm = App.next();
		assertTrue(confirm instanceof PaymentConfirmActivity);
		// The amount to pay is 200.00, not the credited 210.00.
		assertTrue(J03PasswordLoginTest.shows(confirm, R.id.actual_payment, "￥200.00"));
		synchronized (App.server) {
			JsonObject order = J23PayOrderTest.last().getAsJsonObject("order");
			assertEquals("F", order.get("orderType").getAsString());
			assertEquals("200.00", order.get("actAmt").getAsString());
			// offAmt 10.00 is the 5% of 200.
			assertEquals("10.00", order.get("offAmt").getAsString());
		}

		App.click(confirm, R.id.confirm_btn);
		Activity select = App.next();
		assertTrue(select instanceof PaymentSelectActivity);
		// The balance option is hidden for a recharge order.
		assertEquals(View.GONE, select.findViewById(R.id.balance_filed).getVisibility());
		App.click(select, R.id.ali_field);
		App.click(select, R.id.confirm_field);
		assertTrue(App.toastShown("支付失败"));
		// The balance is still the 500.00 the wallet showed.
		J23PayOrderTest.assertUnpaid("500.00");
	}
}
