/*
 * Walks from the shopping home to the shop list, filters it by name, and fills the cart from one
 * shop's goods. One plain goods is added straight from its row; one with a size and colour is
 * added through its detail screen. A second test seeds ten branches of S002 and hands the shop
 * list to a shared check that a failed pull-up load is asked for again. click taps a view and
 * drains the main looper; view searches a view tree for a TextView with the exact text.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hp.android.tanggang.activity.ProductDetailActivity;
import com.hp.android.tanggang.activity.ShoppingProductActivity;
import com.hp.android.tanggang.activity.ShoppingSellerActivity;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** J31: find a shop by name, add one plain goods and two of a goods with a size and colour; the cart holds 3. */
// The flat layouts of the shop screens are taller than the default screen; a tall one leaves room for their lists.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner.class)
public class J31ShopCartTest {

	@Test
	public void aShopFoundByNameGivesTwoGoodsThreePiecesInTheCart() throws Exception {
		App.server();
		Activity home = J30ShoppingSpecialsTest.home("13800000001");
		App.click(home, R.id.tvShopping);
		Activity shopping = App.next();
		App.click(shopping, R.id.seller_field);
		final Activity seller = App.next();
		assertTrue(seller instanceof ShoppingSellerActivity);
		assertTrue(J30ShoppingSpecialsTest.shows(seller, "湖畔生鲜超市"));
		// Two shop names must not be among the listed texts.
		assertFalse(App.texts(seller).contains("鼓楼日用百货"));
		assertFalse(App.texts(seller).contains("星湖百货(筹)"));

		// Filtering by 便利 drops 湖畔生鲜超市 from the list; the wait ends once that name has gone.
		App.type(seller, R.id.editFilter, "便利");
		App.click(seller, R.id.search_field);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !App.texts(seller).contains("湖畔生鲜超市");
			}
		}));
		click(App.row(seller, "陈记便利店").findViewById(R.id.touch_field));
		Activity product = App.next();
		assertTrue(product instanceof ShoppingProductActivity);
		assertTrue(J30ShoppingSpecialsTest.shows(product, "洗衣液2kg"));
		assertFalse(App.texts(product).contains("店内自用购物袋"));

		// A plain goods goes into the cart straight from its row, one piece per tap.
		click(App.row(product, "洗衣液2kg").findViewById(R.id.add));
		assertEquals("1", J05NewDeviceTest.text(product, R.id.cart_num_text));
		// 纯棉T恤 has a size and colour, so its add button leads on to the detail screen.
		click(App.row(product, "纯棉T恤").findViewById(R.id.add));
		App.leave(product);
		Activity detail = App.next();
		assertTrue(detail instanceof ProductDetailActivity);
		click(view(detail.getWindow().getDecorView(), "L"));
		click(view(detail.getWindow().getDecorView(), "白色"));
		// With L and 白色 chosen, the stock reads 10.
		assertEquals("库存10", J05NewDeviceTest.text(detail, R.id.product_cnt_text));
		App.click(detail, R.id.increase);
		// Two pieces at 84.00 mean 42.00 each.
		assertEquals("￥84.00", J05NewDeviceTest.text(detail, R.id.total_price_text));
		App.click(detail, R.id.addtoCart);
		assertTrue(App.toastShown("纯棉T恤已加入到购物车中"));
		assertTrue(App.finishes(detail));

		App.resume(product);
		// The goods screen's badge counts goods and reads 2, and the row shows the chosen spec as
		// "L 白色 ".
		assertEquals("2", J05NewDeviceTest.text(product, R.id.cart_num_text));
		assertTrue(App.texts(product).contains("L 白色 "));
		App.click(product, R.id.back_arrow);
		assertTrue(App.finishes(product));
		App.resume(seller);
		// The shop list's badge counts pieces: 1 + 2 = 3.
		assertEquals("3", J05NewDeviceTest.text(seller, R.id.num_text));
	}

	@Test
	public void aPullUpThatFailedIsAskedForAgain() throws Exception {
		StubServer s = App.server();
		// Ten branches of S002 are seeded on the server before the shop list opens.
		J34TakeawayMenuTest.branches(s, "S002", 10);
		Activity home = J30ShoppingSpecialsTest.home("13800000001");
		App.click(home, R.id.tvShopping);
		Activity shopping = App.next();
		App.click(shopping, R.id.seller_field);
		J34TakeawayMenuTest.pullUpAfterAFailure(s, App.next());
	}

	static void click(View v) {
		v.performClick();
		// Runs the main looper's queued work so that what the tap posts has taken effect when
		// click returns.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view under v that shows this text, or null. */
	static View view(View v, String text) {
		// Depth-first and in child order, so the first match in that order wins; the text must
		// match exactly.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = view(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		// Null when no view in the tree shows the text.
		return null;
	}
}
