package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.PropertyBillActivity;
import com.hp.android.tanggang.activity.PropertyManagementActivity;
import com.hp.android.tanggang.activity.PropertyPaymentActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: tick two unpaid property bills; one order of type B for their sum shows on the bill screen. */
@RunWith(RobolectricTestRunner.class)
public class J18PropertyBillsTest {

	@Test
	public void twoTickedBillsBecomeOneOrderForTheirSum() throws Exception {
		App.server();
		Activity bill = billOrder();
		assertTrue(showsAll(bill, "155.50元", "2026年11月物业费", "120.50元", "2026年11月水费", "35.00元"));
		synchronized (App.server) {
			JsonArray orders = App.server.state().getAsJsonArray("orders");
			JsonObject record = J23PayOrderTest.last();
			int made = 0;
			for (int i = 0; i < orders.size(); i++) {
				made += "B".equals(orders.get(i).getAsJsonObject().getAsJsonObject("order").get("orderType").getAsString()) ? 1 : 0;
			}
			assertEquals(1, made);
			JsonObject order = record.getAsJsonObject("order");
			assertEquals("13800000001", record.get("userId").getAsString());
			assertEquals("EB2026110101,EB2026110102", record.get("extCode").getAsString());
			assertEquals("B", order.get("orderType").getAsString());
			assertEquals("A", order.get("orderStatus").getAsString());
			assertEquals("M0001", order.get("merchantCode").getAsString());
			assertEquals("155.50", order.get("actAmt").getAsString());
		}
	}

	/** 13800000001 logged in: home opens the property bills; the first two (120.50 and 35.00 of three) are ticked and ordered. */
	static Activity billOrder() throws Exception {
		Activity home = home("13800000001");
		App.click(home, R.id.tvProperty);
		Activity management = App.next();
		assertTrue(management instanceof PropertyManagementActivity);
		App.click(management, R.id.management_money_field);
		Activity payment = App.next();
		assertTrue(payment instanceof PropertyPaymentActivity);
		final ListView list = (ListView) payment.findViewById(R.id.listView1);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 3;
			}
		}));
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertTrue(showsAll(payment, "155.50元"));
		App.click(payment, R.id.pay_btn);
		Activity bill = App.next();
		assertTrue(bill instanceof PropertyBillActivity);
		return bill;
	}

	/** The home screen of a user logged in with the password 123456. */
	static Activity home(String phone) throws Exception {
		Activity pwd = J03PasswordLoginTest.passwordScreen(phone);
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		assertTrue(home instanceof HomeActivity);
		return home;
	}

	/** Waits until the screen shows all these texts. */
	static boolean showsAll(final Activity a, final String... texts) throws Exception {
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.texts(a).containsAll(java.util.Arrays.asList(texts));
			}
		});
	}
}
