/*
 * Drives the shopping home screen that opens after a password login. One test opens the first
 * special, raises the count to 2 and adds it to the cart. The other removes the special's shop
 * from the server and checks that the detail screen no longer sells the goods. home and shows are
 * shared by later shopping tests. home logs in with 123456 and waits for the home screen; shows
 * polls a screen's texts until the given text is there.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.ProductDetailActivity;
import com.hp.android.tanggang.activity.ShoppingHomeActivity;

import com.google.gson.JsonArray;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J30: a special on the shopping home opens its goods, which go into the cart. */
@RunWith(RobolectricTestRunner.class)
public class J30ShoppingSpecialsTest {

	@Test
	public void aSpecialOpensItsGoodsAndTwoOfThemGoIntoTheCart() throws Exception {
		App.server();
		Activity home = home("13800000001");
		App.click(home, R.id.tvShopping);
		Activity shopping = App.next();
		assertTrue(shopping instanceof ShoppingHomeActivity);
		assertTrue(shows(shopping, "红富士苹果"));
		assertTrue(App.texts(shopping).contains("￥12.80"));

		// The code gives the special (特价) section's tiles the id 200 + the goods' index in that section.
		shopping.findViewById(200).performClick();
		final Activity detail = App.next();
		assertTrue(detail instanceof ProductDetailActivity);
		assertEquals("红富士苹果", J05NewDeviceTest.text(detail, R.id.product_title_text));
		assertTrue(J03PasswordLoginTest.shows(detail, R.id.product_cnt_text, "库存100"));
		assertTrue(J03PasswordLoginTest.shows(detail, R.id.announce_text, "每日清晨到货"));
		// One tap raises the count from 1 to 2, so the total is 2 × 12.80 = 25.60.
		App.click(detail, R.id.increase);
		assertEquals("￥25.60", J05NewDeviceTest.text(detail, R.id.total_price_text));
		App.click(detail, R.id.addtoCart);
		assertTrue(App.toastShown("红富士苹果已加入到购物车中"));
		assertTrue(App.finishes(detail));

		App.resume(shopping);
		// Back on the shopping home, the cart badge counts pieces, so it reads 2.
		assertEquals("2", J05NewDeviceTest.text(shopping, R.id.num_text));
	}

	@Test
	public void goodsWhoseShopIsGoneShowTheServersAnswerAndCannotBeBought() throws Exception {
		StubServer s = App.server();
		App.click(home("13800000001"), R.id.tvShopping);
		Activity shopping = App.next();
		assertTrue(shows(shopping, "红富士苹果"));
		// Removes merchant S002, the special's shop, from the server's state under its lock before
		// the detail screen asks for the goods.
		synchronized (s) {
			JsonArray merchants = s.state().getAsJsonArray("merchants");
			for (int i = 0; i < merchants.size(); i++)
				if (merchants.get(i).getAsJsonObject().get("merchantCode").getAsString().equals("S002"))
					merchants.remove(i);
		}

		shopping.findViewById(200).performClick();
		Activity detail = App.next();
		assertTrue(App.toastShown("商家不存在"));
		// With the shop gone, the detail screen shows the server's answer as a toast and keeps
		// add-to-cart disabled.
		assertFalse(detail.findViewById(R.id.addtoCart).isEnabled());
	}

	/** Logs in through the screens with the password 123456 and returns the home screen. */
	static Activity home(String phone) throws Exception {
		Activity pwd = J03PasswordLoginTest.passwordScreen(phone);
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		assertTrue(home instanceof HomeActivity);
		return home;
	}

	/**
	 * Polls through App.waitFor until text is among the screen's texts; a and text are final
	 * because the anonymous Callable reads them.
	 */
	static boolean shows(final Activity a, final String text) throws Exception {
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return App.texts(a).contains(text);
			}
		});
	}
}
