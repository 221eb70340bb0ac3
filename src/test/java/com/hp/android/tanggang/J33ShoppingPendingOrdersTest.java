package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J33: of three pending shopping orders, two are paid together from the balance (a merged order of type Z); the third is cancelled. */
// The flat layouts of the shop screens are taller than the default screen; a tall one leaves room for their lists.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class J33ShoppingPendingOrdersTest {

	@Test
	public void twoOrdersPaidTogetherAndTheThirdCancelled() throws Exception {
		App.server();
		// 红富士苹果 (湖畔生鲜超市, 18.80 with freight), 东北大米5kg (邻里粮油店, 57.00), 洗衣液2kg (陈记便利店, 34.90).
		final Activity bill = J32ShoppingCheckoutTest.order(J32ShoppingCheckoutTest.confirm(200, 1, 0));
		assertTrue(J30ShoppingSpecialsTest.shows(bill, "￥34.90(含运费)"));
		select(bill, "湖畔生鲜超市");
		select(bill, "陈记便利店");
		assertEquals("合并支付", ((TextView) bar(bill, 1)).getText().toString());
		assertEquals("￥53.70", ((TextView) bar(bill, 2)).getText().toString());
		J31ShopCartTest.click(bar(bill, 0));
		Activity done = J23PayOrderTest.payFromBalance("￥53.70");
		assertTrue(J18PropertyBillsTest.showsAll(done, "支付金额:53.70元", "账户余额:446.30元"));
		synchronized (App.server) {
			assertEquals("B", status().get("S002"));
			assertEquals("B", status().get("S001"));
			assertEquals("A", status().get("S003"));
			assertEquals("B", status().get(""));
			assertEquals("446.30", App.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}

		App.resume(bill);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !App.texts(bill).contains("湖畔生鲜超市") && App.texts(bill).contains("邻里粮油店");
			}
		}));
		J31ShopCartTest.click(App.row(bill, "邻里粮油店").findViewById(R.id.delete));
		App.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !App.texts(bill).contains("邻里粮油店");
			}
		}));
		assertEquals("I", status().get("S003"));
	}

	static void select(Activity bill, String shop) {
		J31ShopCartTest.click(App.row(bill, shop).findViewById(R.id.select_field));
	}

	/** The pay bar under the list: its button (0), label (1) and total (2); the list's rows use the same ids. */
	static View bar(Activity bill, int i) {
		View list = bill.findViewById(R.id.listView1);
		ViewGroup parent = (ViewGroup) list.getParent();
		return parent.getChildAt(parent.indexOfChild(list) + 1 + i);
	}

	/** The status of the user's orders by merchant ("" for the merged one). */
	static Map<String, String> status() {
		Map<String, String> out = new HashMap<String, String>();
		for (JsonElement e : App.made()) {
			JsonObject o = e.getAsJsonObject().getAsJsonObject("order");
			out.put(o.get("merchantCode").getAsString(), o.get("orderStatus").getAsString());
		}
		return out;
	}
}
