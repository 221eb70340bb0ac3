/*
 * Logs the resident in, opens MyFishActivity with an explicit Intent, and checks the point total
 * and the entry rows that the stub server supplies.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.hp.android.tanggang.activity.MyFishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J46: the bonus-point screen, started from its manifest entry, shows the resident's points and their entries, newest first. */
@RunWith(RobolectricTestRunner.class)
public class J46BonusPointsTest {

	@Test
	public void theResidentSeesTheirPointsAndEntries() throws Exception {
		App.server();
		// The phone number selects the resident whose points the stub returns.
		J18PropertyBillsTest.home("13800000001");
		Activity fish = App.start(new Intent(RuntimeEnvironment.getApplication(), MyFishActivity.class));
		assertTrue(J03PasswordLoginTest.shows(fish, R.id.balance_value, "25条"));
		ListView list = (ListView) fish.findViewById(R.id.listView1);
		// Three entries arrive; row 0 is a deduction shown with a minus sign, and row 2 is a gain
		// of 20 shown without a plus sign.
		assertTrue(J25ParcelsWaitingTest.rows(list, 3));
		assertEquals("订单抵扣", J25ParcelsWaitingTest.rowText(list, 0, R.id.fish_detail));
		assertEquals("2026-12-12 08:15:00", J25ParcelsWaitingTest.rowText(list, 0, R.id.fish_date));
		assertEquals("-5条", J25ParcelsWaitingTest.rowText(list, 0, R.id.fish_num));
		assertEquals("推荐好友注册", J25ParcelsWaitingTest.rowText(list, 2, R.id.fish_detail));
		assertEquals("20条", J25ParcelsWaitingTest.rowText(list, 2, R.id.fish_num));
	}
}
