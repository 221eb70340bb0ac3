/*
 * Books two car services. It opens the service records, adds the first catalogue entry to the
 * cart, reserves the second, and checks the cart before reserving. Adding to the cart leads back
 * to the catalogue, while reserving goes straight to the cart, which then counts two items.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.car.CarServiceAddActivity;
import com.hp.android.tanggang.car.CarServiceHomeActivity;
import com.hp.android.tanggang.car.CarServiceOrderActivity;
import com.hp.android.tanggang.car.CarServiceShoppingCartActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J58: the service records, the catalogue, two services added, the cart, and the reservation. */
@RunWith(RobolectricTestRunner.class)
public class J58CarServiceTest {

	@Test
	public void twoServicesGoThroughTheCartToAReservation() throws Exception {
		App.server();
		Activity car = J55MyCarTest.carHome();
		App.click(car, R.id.rlCarMaintenance);
		Activity records = App.next();
		assertTrue(records instanceof CarServiceHomeActivity);
		List<String> texts = App.texts(records);
		assertTrue(texts.toString(), texts.contains("普通洗车") && texts.contains("已完成") && texts.contains("全车上蜡"));

		App.click(records, R.id.tvAddReserve);
		Activity catalogue = App.next();
		assertTrue(catalogue instanceof CarServiceOrderActivity);
		assertTrue(App.texts(catalogue).contains("电脑洗车"));
		J57CarInsuranceTest.clickRow(catalogue, R.id.lvServiceList, 0);
		Activity add = App.next();
		assertTrue(add instanceof CarServiceAddActivity);
		App.click(add, R.id.tvAddToCart);
		// tvAddToCart leads to a catalogue screen again, reassigned here before the second row is
		// picked.
		catalogue = App.next();
		assertTrue(catalogue instanceof CarServiceOrderActivity);
		J57CarInsuranceTest.clickRow(catalogue, R.id.lvServiceList, 1);
		add = App.next();
		App.click(add, R.id.tvReserve);
		Activity cart = App.next();
		assertTrue(cart instanceof CarServiceShoppingCartActivity);
		// The count includes both the added service and the reserved one.
		assertEquals("2", J05NewDeviceTest.text(cart, R.id.tvCartNumber));
		texts = App.texts(cart);
		assertTrue(texts.toString(), texts.contains("电脑洗车") && texts.contains("全车打蜡"));

		App.click(cart, R.id.tvReserveButton);
		// Reserving closes the cart but leaves the records screen open.
		assertTrue(cart.isFinishing());
		assertTrue(!records.isFinishing());
	}
}
