/*
 * Walks the car insurance screens: the home tab's policy texts, the three enquiry steps and the
 * first past order. Opening insurance finishes the car screen. Submitting the last enquiry step
 * finishes all three step screens but leaves the insurance home open. clickRow is shared with the
 * car service test.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.hp.android.tanggang.car.CarInsuranceHomeActivity;
import com.hp.android.tanggang.car.CarInsuranceOrderActivity;
import com.hp.android.tanggang.car.CarInsuranceQueryAdditionActivity;
import com.hp.android.tanggang.car.CarInsuranceQueryBasicActivity;
import com.hp.android.tanggang.car.CarInsuranceQueryFillInfoActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J57: the insurance tab's policies, the enquiry steps fill-in, basic, addition, and a past order with its prices. */
@RunWith(RobolectricTestRunner.class)
public class J57CarInsuranceTest {

	@Test
	public void theEnquiryStepsRunThroughAndAPastOrderShowsItsPrices() throws Exception {
		App.server();
		Activity car = J55MyCarTest.carHome();
		App.click(car, R.id.rlCarInsurance);
		Activity insurance = App.next();
		assertTrue(insurance instanceof CarInsuranceHomeActivity);
		assertTrue(car.isFinishing());
		List<String> texts = App.texts(insurance);
		assertTrue(texts.toString(), texts.contains("车辆损失险") && texts.contains("保险询价"));

		App.click(insurance, R.id.tvQueryInsuranceButton);
		Activity fill = App.next();
		assertTrue(fill instanceof CarInsuranceQueryFillInfoActivity);
		App.click(fill, R.id.tvNext);
		Activity basic = App.next();
		assertTrue(basic instanceof CarInsuranceQueryBasicActivity);
		App.click(basic, R.id.tvNext);
		Activity addition = App.next();
		assertTrue(addition instanceof CarInsuranceQueryAdditionActivity);
		App.click(addition, R.id.tvSubmit);
		// All three step screens must close on submit, leaving the insurance home.
		assertTrue(fill.isFinishing() && basic.isFinishing() && addition.isFinishing());
		assertTrue(!insurance.isFinishing());

		clickRow(insurance, R.id.lvInsuranceHistory, 0);
		Activity order = App.next();
		assertTrue(order instanceof CarInsuranceOrderActivity);
		texts = App.texts(order);
		// The past order must show its total and the vehicle damage cover, each with its price,
		// among its plain texts.
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("总价", "3000.00元", "车辆损失险", "100000.00元")));
		App.click(order, R.id.tvOrder);
		assertTrue(order.isFinishing());
	}

	/** Taps the row at position of the list, as a finger on it does. */
	static void clickRow(Activity a, int listId, int position) {
		ListView list = (ListView) a.findViewById(listId);
		// getChildAt takes a child index, not an adapter position, so the first visible position
		// is subtracted. For example, with first visible position 0, position 1 is child 1.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		// Idling the main looper runs what the click posted, such as starting the next screen.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
