/*
 * Pays the order created by J18's billOrder() at the cashier. cashier() waits for the amount,
 * presses pay, passes the confirm screen and returns the payment select screen, where each test
 * picks a method. Paying from the balance with password 888888 must cut the balance from 500.00 to
 * 344.50, set the order to B, and mark the two ticked bills paid with the order id while the third
 * stays unpaid. A wrong password and the Alipay, WeChat and 99Bill routes must leave status A and
 * the balance unchanged, which assertUnpaid() checks. last() takes the final entry of App.made().
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.Bill99ViewActivity;
import com.hp.android.tanggang.activity.PaySuccessActivity;
import com.hp.android.tanggang.activity.PaymentConfirmActivity;
import com.hp.android.tanggang.activity.PaymentSelectActivity;
import com.hp.android.tanggang.activity.PropertyPaymentActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J23: pay the property-bill order of J18 at the cashier: from the balance with the payment password; the pay stand-ins leave it unpaid. */
@RunWith(RobolectricTestRunner.class)
public class J23PayOrderTest {

	@Test
	public void theBalancePaysTheBillOrderAndTheBillsBecomePaid() throws Exception {
		App.server();
		// The amount carries a leading currency sign, which cashier() strips before looking for it
		// on the bill screen.
		Activity select = cashier(J18PropertyBillsTest.billOrder(), "￥155.50");
		App.click(select, R.id.balance_filed);
		App.type(select, R.id.editPaymentPwd, "888888");
		App.click(select, R.id.confirm_field);
		Activity done = App.until(PaySuccessActivity.class);
		// 500.00 minus 155.50 leaves 344.50, both on screen and in the server's user record.
		assertTrue(J18PropertyBillsTest.showsAll(done, "支付金额:155.50元", "账户余额:344.50元", "查看物业账单"));
		synchronized (App.server) {
			// Reads the first user's balance, which these tests take as the payer's.
			assertEquals("344.50", App.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
			String orderId = order().get("orderId").getAsString();
			assertEquals("B", order().get("orderStatus").getAsString());
			for (JsonElement e : App.server.state().getAsJsonArray("estateBills")) {
				JsonObject bill = e.getAsJsonObject();
				String no = bill.get("estateBillNo").getAsString();
				// The two bills ticked in billOrder() must be paid and point to this order; the
				// unticked third bill must stay N.
				if (no.equals("EB2026110101") || no.equals("EB2026110102")) {
					assertEquals("Y", bill.get("payedInd").getAsString());
					assertEquals(orderId, bill.get("orderId").getAsString());
				} else if (no.equals("EB2026110103")) {
					assertEquals("N", bill.get("payedInd").getAsString());
				}
			}
		}
		// From the success screen back to the bill list, where only the unpaid third bill is left.
		App.click(done, R.id.check_bill);
		Activity bills = App.next();
		assertTrue(bills instanceof PropertyPaymentActivity);
		final ListView list = (ListView) bills.findViewById(R.id.listView1);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 1;
			}
		}));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2026年11月停车费", ((TextView) row.findViewById(R.id.pay_type)).getText().toString());
	}

	@Test
	public void aWrongPaymentPasswordIsRefused() throws Exception {
		App.server();
		Activity select = cashier(J18PropertyBillsTest.billOrder(), "￥155.50");
		App.click(select, R.id.balance_filed);
		// 123456 is the login password, not the payment password 888888, so payment is refused.
		App.type(select, R.id.editPaymentPwd, "123456");
		App.click(select, R.id.confirm_field);
		assertTrue(App.toastShown("支付密码错误"));
		// 500.00 is the balance before any payment.
		assertUnpaid("500.00");
	}

	@Test
	public void alipayWechatAnd99BillEndUnpaid() throws Exception {
		App.server();
		Activity select = cashier(J18PropertyBillsTest.billOrder(), "￥155.50");
		App.click(select, R.id.ali_field);
		App.click(select, R.id.confirm_field);
		assertTrue(App.toastShown("支付失败"));
		App.click(select, R.id.wechat_field);
		App.click(select, R.id.confirm_field);
		assertTrue(App.toastShown("微信未安装或版本不支持"));
		// Back once from another screen: the end of the payment is still handled once.
		App.resume(select);
		App.click(select, R.id.kuai_field);
		App.click(select, R.id.confirm_field);
		Activity page = App.next();
		assertTrue(page instanceof Bill99ViewActivity);
		String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
		// 155.50 appears in the gateway URL as 15550, the amount in hundredths.
		assertTrue(url, url.startsWith(App.server.baseUrl() + "bill99/gateway?") && url.contains("orderAmount=15550"));
		// The toast count is recorded so the checks below can prove the back press shows exactly
		// one toast.
		int toasts = ShadowToast.shownToastCount();
		page.onBackPressed();
		assertTrue(App.toastShown("支付未完成,请重新尝试"));
		// Advances 3000 ms; no further toast may appear in that time.
		App.pass(3000);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertUnpaid("500.00");
	}

	/** Once the bill screen shows the order's amount: its pay button, then the cashier. */
	static Activity cashier(final Activity bill, String amount) throws Exception {
		// For "￥155.50", substring(1) gives "155.50", and adding 元 matches the bill screen's text
		// "155.50元".
		assertTrue(J18PropertyBillsTest.showsAll(bill, amount.substring(1) + "元"));
		App.click(bill, R.id.pay_btn);
		return cashier(amount);
	}

	/** After a pay button was tapped: the confirm screen (which shows the amount once the balance is in), the cashier. */
	static Activity cashier(String amount) throws Exception {
		Activity confirm = App.next();
		assertTrue(confirm instanceof PaymentConfirmActivity);
		// The amount appears only once the balance has loaded, so shows waits for it.
		assertTrue(J03PasswordLoginTest.shows(confirm, R.id.actual_payment, amount));
		App.click(confirm, R.id.confirm_btn);
		Activity select = App.next();
		assertTrue(select instanceof PaymentSelectActivity);
		return select;
	}

	/** After a pay button was tapped: the cashier, the balance with payment password 888888; the success screen. */
	static Activity payFromBalance(String amount) throws Exception {
		// Follows the same path as the first test, from an already tapped pay button to the
		// success screen, without the bill checks.
		Activity select = cashier(amount);
		App.click(select, R.id.balance_filed);
		App.type(select, R.id.editPaymentPwd, "888888");
		App.click(select, R.id.confirm_field);
		return App.until(PaySuccessActivity.class);
	}

	/** The only order is still unpaid and the balance is as given. */
	static void assertUnpaid(String balance) {
		synchronized (App.server) {
			// A is the unpaid status the order has when it is made.
			assertEquals("A", order().get("orderStatus").getAsString());
			assertEquals(balance, App.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}
	}

	private static JsonObject order() {
		return last().getAsJsonObject("order");
	}

	/** The record of the order made last (after those of data.json). */
	static JsonObject last() {
		JsonArray orders = App.made();
		// With no records, size minus one is -1 and get throws, so the test fails.
		return orders.get(orders.size() - 1).getAsJsonObject();
	}
}
