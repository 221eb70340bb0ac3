package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.TakeawayBillActivity;
import com.hp.android.tanggang.activity.TakeawayCartActivity;
import com.hp.android.tanggang.activity.TakeawayConfirmActivity;
import com.hp.android.tanggang.activity.TakeawayProductActivity;
import com.hp.android.tanggang.activity.TakeawaySelectDeliveryTime;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J35: check out two dishes of 陈记小厨 with the delivery address and a time: an order of type C with the shop's freight and packing charge. */
// The flat layouts of the shop screens are taller than the default screen; a tall one leaves room for their lists.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class J35TakeawayCheckoutTest {

	@Test
	public void theOrderCarriesTheShopsFreightAndPackingCharge() throws Exception {
		App.server();
		// 18.00 + 6.00 is under the free-delivery 30.00: freight 5.00; packing 1.00 + 0.50.
		Activity confirm = confirm("小厨", "陈记小厨", "鱼香肉丝盖浇饭", "紫菜蛋花汤");
		assertEquals("￥30.50", J05NewDeviceTest.text(confirm, R.id.total_price_text));
		Activity bill = order(confirm);
		assertTrue(J30ShoppingSpecialsTest.shows(bill, "￥30.50(含打包费,运费)"));
		assertTrue(App.texts(bill).contains("2件商品"));
		synchronized (App.server) {
			assertEquals(1, App.made().size());
			JsonObject order = App.made().get(0).getAsJsonObject().getAsJsonObject("order");
			assertEquals("C", order.get("orderType").getAsString());
			assertEquals("A", order.get("orderStatus").getAsString());
			assertEquals("T001", order.get("merchantCode").getAsString());
			assertEquals("5.00", order.get("freight").getAsString());
			assertEquals("1.50", order.get("packCharge").getAsString());
			assertEquals("30.50", order.get("actAmt").getAsString());
			assertEquals(J32ShoppingCheckoutTest.ADDRESS, order.get("addrDesc").getAsString());
		}
	}

	/**
	 * Logs in; for each (search word, restaurant, dish...) group finds the restaurant and adds the dishes; from the last
	 * menu opens the cart (dishes are found through the menu's search), selects every restaurant there and confirms.
	 */
	static Activity confirm(String... groups) throws Exception {
		Activity home = J30ShoppingSpecialsTest.home("13800000001");
		App.click(home, R.id.tvFoodToGo);
		final Activity seller = App.next();
		assertTrue(J30ShoppingSpecialsTest.shows(seller, "巷口面馆"));
		Activity menu = null;
		java.util.List<String> shops = new java.util.ArrayList<String>();
		for (int g = 0; g < groups.length; g++) {
			if (menu != null) {
				App.click(menu, R.id.back_arrow);
				assertTrue(App.finishes(menu));
				App.resume(seller);
			}
			final String shop = groups[g + 1];
			shops.add(shop);
			App.type(seller, R.id.editFilter, groups[g]);
			App.click(seller, R.id.search_field);
			assertTrue(App.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return App.texts(seller).size() > 0 && App.row(seller, shop) != null
							&& (App.texts(seller).contains("巷口面馆") ^ App.texts(seller).contains("陈记小厨"));
				}
			}));
			J31ShopCartTest.click(App.row(seller, shop).findViewById(R.id.touch_field));
			menu = App.next();
			assertTrue(menu instanceof TakeawayProductActivity);
			final Activity loading = menu;
			assertTrue(App.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return App.texts(loading).contains("添加");
				}
			}));
			for (g += 2; g < groups.length && !groups[g].isEmpty(); g++) {
				App.type(menu, R.id.editFilter, groups[g]);
				App.click(menu, R.id.search_field);
				final Activity m = menu;
				final String dish = groups[g];
				assertTrue(App.waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return App.row(m, dish) != null && java.util.Collections.frequency(App.texts(m), "添加") == 1;
					}
				}));
				J31ShopCartTest.click(App.row(menu, groups[g]).findViewById(R.id.add));
			}
		}
		App.click(menu, R.id.confirm_btn);
		Activity cart = App.next();
		assertTrue(cart instanceof TakeawayCartActivity);
		for (String shop : shops)
			J31ShopCartTest.click(App.row(cart, shop).findViewById(R.id.select_field));
		App.click(cart, R.id.confirmOrder);
		Activity confirm = App.next();
		assertTrue(confirm instanceof TakeawayConfirmActivity);
		return confirm;
	}

	/** Picks the delivery address R1 and each restaurant's first delivery time, then places the order; the bill screen it opens. */
	static Activity order(Activity confirm) throws Exception {
		return J32ShoppingCheckoutTest.order(confirm, TakeawaySelectDeliveryTime.class, TakeawayBillActivity.class);
	}
}
