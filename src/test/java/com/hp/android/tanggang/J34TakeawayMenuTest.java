package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.TakeawayProductActivity;
import com.hp.android.tanggang.activity.TakeawaySellerActivity;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** J34: find a restaurant by name, pick dishes from two categories of its menu into the takeaway cart. */
// The flat layouts of the shop screens are taller than the default screen; a tall one leaves room for their lists.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class J34TakeawayMenuTest {

	@Test
	public void dishesFromTwoCategoriesGoIntoTheCartWithTheFreightStillDue() throws Exception {
		App.server();
		Activity home = J30ShoppingSpecialsTest.home("13800000001");
		App.click(home, R.id.tvFoodToGo);
		final Activity seller = App.next();
		assertTrue(seller instanceof TakeawaySellerActivity);
		assertTrue(J30ShoppingSpecialsTest.shows(seller, "巷口面馆"));

		App.type(seller, R.id.editFilter, "小厨");
		App.click(seller, R.id.search_field);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !App.texts(seller).contains("巷口面馆");
			}
		}));
		J31ShopCartTest.click(App.row(seller, "陈记小厨").findViewById(R.id.touch_field));
		final Activity menu = App.next();
		assertTrue(menu instanceof TakeawayProductActivity);
		assertTrue(J30ShoppingSpecialsTest.shows(menu, "番茄炒蛋"));

		// The categories are the shop's goodsType list after 全部: 盖浇饭, 小炒, 汤品.
		category(menu, 1);
		assertFalse(App.texts(menu).contains("番茄炒蛋"));
		J31ShopCartTest.click(App.row(menu, "鱼香肉丝盖浇饭").findViewById(R.id.add));
		category(menu, 3);
		assertFalse(App.texts(menu).contains("鱼香肉丝盖浇饭"));
		J31ShopCartTest.click(App.row(menu, "紫菜蛋花汤").findViewById(R.id.add));

		assertEquals("2", J05NewDeviceTest.text(menu, R.id.cart_num_text));
		assertEquals("还差6.00元免运费", J05NewDeviceTest.text(menu, R.id.freight_hint));
		assertEquals("￥29.00(含运费)", J05NewDeviceTest.text(menu, R.id.total_price_text));
	}

	@Test
	public void aPullUpThatFailedIsAskedForAgain() throws Exception {
		StubServer s = App.server();
		branches(s, "T003", 10);
		Activity home = J30ShoppingSpecialsTest.home("13800000001");
		App.click(home, R.id.tvFoodToGo);
		pullUpAfterAFailure(s, App.next());
	}

	/** n more open shops like this one, at the same place, named 分店1 to 分店n (the app's shop pages cached before are gone). */
	static void branches(StubServer s, String merchantCode, int n) {
		SdyApplication.takeawaySellerCache.clearShoppinSellerCache();
		SdyApplication.shoppingSellerCache.clearShoppinSellerCache();
		synchronized (s) {
			JsonArray merchants = s.state().getAsJsonArray("merchants");
			for (JsonElement e : merchants) {
				if (e.getAsJsonObject().get("merchantCode").getAsString().equals(merchantCode)) {
					for (int i = 1; i <= n; i++) {
						JsonObject copy = e.getAsJsonObject().deepCopy();
						copy.addProperty("merchantCode", merchantCode + "-" + i);
						copy.addProperty("merchantName", "分店" + i);
						merchants.add(copy);
					}
					return;
				}
			}
		}
	}

	/** A pull-up of a shop list (10 branches, a page of 10) fails on the server; the next one lists every branch. */
	static void pullUpAfterAFailure(StubServer s, final Activity seller) throws Exception {
		assertTrue(App.waitFor(() -> branches(seller) > 0));
		JsonElement merchants;
		synchronized (s) {
			merchants = s.state().remove("merchants");
		}
		J37OrderHistoryTest.pull(seller, true);
		assertTrue(App.waitFor(() -> App.toast() != null && App.toast().startsWith("系统异常")));
		synchronized (s) {
			s.state().add("merchants", merchants);
		}
		J37OrderHistoryTest.pull(seller, true);
		assertTrue(App.waitFor(() -> branches(seller) == 10));
	}

	private static long branches(Activity seller) {
		return App.rows(seller, android.R.id.list).stream().filter(r -> r.contains("分店")).count();
	}

	/** Opens the category list and picks the one at this place. */
	static void category(Activity menu, int idx) {
		App.click(menu, R.id.tvStoreGoodsCategory);
		ListView list = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.category_list);
		list.performItemClick(null, idx, idx);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
