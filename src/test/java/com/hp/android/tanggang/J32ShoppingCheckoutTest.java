package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.ProductDetailActivity;
import com.hp.android.tanggang.activity.SelectReceiveAddressActivity;
import com.hp.android.tanggang.activity.ShoppingBillActivity;
import com.hp.android.tanggang.activity.ShoppingCartActivity;
import com.hp.android.tanggang.activity.ShoppingConfirmActivity;
import com.hp.android.tanggang.activity.ShoppingSelectDeliveryTime;
import com.hp.android.tanggang.activity.TakeawayBillDetailActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J32: check out goods of two shops with the delivery address and a delivery time; one pending order of type G per shop. */
// The flat layouts of the shop screens are taller than the default screen; a tall one leaves room for their lists.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class J32ShoppingCheckoutTest {

	static final String ADDRESS = "江苏省苏州工业园区星湖街328号金湖花园东门快递柜";

	@Test
	public void theCartBecomesOnePendingOrderPerShop() throws Exception {
		App.server();
		// 红富士苹果 of 湖畔生鲜超市 (the special, 12.80 under its free-delivery 39.00: freight 6.00), 东北大米5kg of 邻里粮油店 (own brand, freight 8.00).
		Activity confirm = confirm(200, 1);
		assertEquals("￥75.80", J05NewDeviceTest.text(confirm, R.id.total_price_text));
		Activity bill = order(confirm);
		assertTrue(J30ShoppingSpecialsTest.shows(bill, "￥18.80(含运费)"));
		assertTrue(App.texts(bill).contains("￥57.00(含运费)"));
		assertTrue(App.texts(bill).contains("湖畔生鲜超市"));

		synchronized (App.server) {
			JsonArray orders = App.made();
			assertEquals(2, orders.size());
			JsonObject apple = orders.get(0).getAsJsonObject().getAsJsonObject("order");
			if (!apple.get("merchantCode").getAsString().equals("S002"))
				apple = orders.get(1).getAsJsonObject().getAsJsonObject("order");
			assertEquals("G", apple.get("orderType").getAsString());
			assertEquals("A", apple.get("orderStatus").getAsString());
			assertEquals("6.00", apple.get("freight").getAsString());
			assertEquals("18.80", apple.get("actAmt").getAsString());
			assertEquals(ADDRESS, apple.get("addrDesc").getAsString());
			assertTrue(apple.get("deliveryTime").getAsString().matches("\\d{4}\\.\\d+\\.\\d+ \\d\\d:\\d\\d-\\d\\d:\\d\\d"));
			assertEquals("99", goods("G2001").get("goodsCount").getAsString());
		}
		// A row opens the order's details: pending.
		App.clickRow(bill, R.id.listView1, 0);
		Activity detail = App.next();
		assertTrue(detail instanceof TakeawayBillDetailActivity);
		assertTrue(J30ShoppingSpecialsTest.shows(detail, "待付款"));
		assertTrue(App.texts(detail).contains("￥18.80"));
	}

	@Test
	public void withoutAnAddressNoOrderIsMade() throws Exception {
		App.server();
		Activity confirm = confirm(200);
		App.click(confirm, R.id.confirmOrder);
		assertTrue(App.toastShown("请选择收货地址"));
		assertEquals(0, App.made().size());
	}

	/** Logs in, puts the goods of these tiles of the shopping home screen into the cart, selects all of it there and confirms. */
	static Activity confirm(int... tiles) throws Exception {
		Activity home = J30ShoppingSpecialsTest.home("13800000001");
		App.click(home, R.id.tvShopping);
		Activity shopping = App.next();
		assertTrue(J30ShoppingSpecialsTest.shows(shopping, "红富士苹果"));
		for (int tile : tiles) {
			shopping.findViewById(tile).performClick();
			final Activity detail = App.next();
			assertTrue(detail instanceof ProductDetailActivity);
			assertTrue(App.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return J05NewDeviceTest.text(detail, R.id.product_cnt_text).startsWith("库存") && detail.findViewById(R.id.addtoCart).isEnabled();
				}
			}));
			App.click(detail, R.id.addtoCart);
			assertTrue(App.finishes(detail));
			App.resume(shopping);
		}
		App.click(shopping, R.id.cart_field);
		Activity cart = App.next();
		assertTrue(cart instanceof ShoppingCartActivity);
		for (String shop : new String[] { "湖畔生鲜超市", "邻里粮油店", "陈记便利店" })
			if (App.row(cart, shop) != null)
				J31ShopCartTest.click(App.row(cart, shop).findViewById(R.id.select_field));
		App.click(cart, R.id.confirmOrder);
		Activity confirm = App.next();
		assertTrue(confirm instanceof ShoppingConfirmActivity);
		return confirm;
	}

	/** Picks the delivery address R1 and each shop's first delivery time, then places the order; the bill screen it opens. */
	static Activity order(Activity confirm) throws Exception {
		return order(confirm, ShoppingSelectDeliveryTime.class, ShoppingBillActivity.class);
	}

	/** The same on a confirm screen whose delivery times and bills are on the given screens (shopping or takeaway). */
	static Activity order(Activity confirm, Class<?> timeScreen, Class<?> billScreen) throws Exception {
		App.click(confirm, R.id.address_field);
		final Activity select = App.next();
		assertTrue(select instanceof SelectReceiveAddressActivity);
		App.click(select, R.id.receive_address);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.rows(select, R.id.listView1).size() == 1;
			}
		}));
		App.clickRow(select, R.id.listView1, 0);
		App.returnResult(select, confirm);
		assertEquals(ADDRESS, J05NewDeviceTest.text(confirm, R.id.addText));
		android.widget.ListView shops = (android.widget.ListView) confirm.findViewById(R.id.listView1);
		for (int i = 0; i < shops.getChildCount(); i++) {
			J31ShopCartTest.click(shops.getChildAt(i).findViewById(R.id.time_field));
			Activity time = App.next();
			assertTrue(timeScreen.isInstance(time));
			App.click(time, R.id.confirm_btn);
			App.returnResult(time, confirm);
		}
		// A second tap before the answer places no second order.
		App.click(confirm, R.id.confirmOrder);
		App.click(confirm, R.id.confirmOrder);
		assertTrue(App.toastShown("订单已生成,请尽快支付"));
		Activity bill = App.next();
		assertTrue(billScreen.isInstance(bill));
		return bill;
	}

	/** The live goods record of the server. */
	static JsonObject goods(String code) {
		for (com.google.gson.JsonElement e : App.server.state().getAsJsonArray("goods"))
			if (e.getAsJsonObject().get("goodsCode").getAsString().equals(code))
				return e.getAsJsonObject();
		return null;
	}
}
