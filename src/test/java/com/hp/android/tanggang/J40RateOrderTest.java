/*
 * Rates the completed order of 巷口面馆 from the takeaway history. The fourth star and confirm open
 * EvaluationSuccessActivity, the stub marks the order judged Y and stores a 4-star rating for
 * T002, and back in the history that row's rate button has lost its click listener, like the 甜心茶饮
 * one rated before.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.EvaluationSuccessActivity;
import com.hp.android.tanggang.activity.PayEvaluationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J40: a completed takeaway order not yet rated gets four stars; it then shows as rated, like the one rated before. */
@RunWith(RobolectricTestRunner.class)
public class J40RateOrderTest {

	@Test
	public void aCompletedOrderIsRatedAndThenShowsAsRated() throws Exception {
		App.server();
		final Activity bills = J37OrderHistoryTest.takeawayOrders();
		// A rated order's rate button has no click listener; that is how rated and unrated rows
		// are told apart, before and after.
		assertFalse(J37OrderHistoryTest.row(bills, "甜心茶饮 已完成").findViewById(R.id.judge_btn).hasOnClickListeners());
		J37OrderHistoryTest.row(bills, "巷口面馆 已完成").findViewById(R.id.judge_btn).performClick();
		Activity rate = App.next();
		assertTrue(rate instanceof PayEvaluationActivity);
		App.click(rate, R.id.field4);
		App.click(rate, R.id.confirm);
		Activity done = App.next();
		assertTrue(done instanceof EvaluationSuccessActivity);
		synchronized (App.server) {
			assertEquals("Y", J37OrderHistoryTest.order("202611021210000006").get("judged").getAsString());
			// The new rating is read at index 0, so the stub's evaluations must start empty.
			JsonObject rating = App.server.state().getAsJsonArray("evaluations").get(0).getAsJsonObject();
			assertEquals("T002", rating.get("merchantCode").getAsString());
			assertEquals("4", rating.get("stars").getAsString());
		}
		App.click(done, R.id.check_bill);
		assertTrue(done.isFinishing());
		App.resume(bills);
		// The list reloads on resume, so the check waits until the redrawn row has no listener.
		assertTrue(App.waitFor(() -> !J37OrderHistoryTest.row(bills, "巷口面馆 已完成").findViewById(R.id.judge_btn).hasOnClickListeners()));
	}
}
