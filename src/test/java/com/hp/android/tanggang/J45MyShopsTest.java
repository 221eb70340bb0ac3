/*
 * Opens MyStoreActivity with an explicit Intent after logging a user in, then checks the shop rows
 * it lists, once for a merchant with shops and once for a resident with none.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.hp.android.tanggang.activity.MyStoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J45: my shops, started from its manifest entry, list the user's shops with their kind and approval; a user without one is told so. */
@RunWith(RobolectricTestRunner.class)
public class J45MyShopsTest {

	@Test
	public void theMerchantSeesTheirShopsApproved() throws Exception {
		App.server();
		// home() logs this user in first, so the shop screen loads that user's shops.
		J18PropertyBillsTest.home("13900000002");
		Activity mine = App.start(new Intent(RuntimeEnvironment.getApplication(), MyStoreActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.listView1);
		// The merchant's shops load into two rows; row 0 is also checked for its approval text,
		// while for row 1 only the title and kind are checked.
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		assertEquals("陈记便利店", J25ParcelsWaitingTest.rowText(list, 0, R.id.item_title));
		assertEquals("零售", J25ParcelsWaitingTest.rowText(list, 0, R.id.detail));
		assertEquals("审核通过", J25ParcelsWaitingTest.rowText(list, 0, R.id.status));
		assertEquals("陈记小厨", J25ParcelsWaitingTest.rowText(list, 1, R.id.item_title));
		assertEquals("快餐", J25ParcelsWaitingTest.rowText(list, 1, R.id.detail));
	}

	@Test
	public void aResidentWithoutAShopIsToldSo() throws Exception {
		App.server();
		J18PropertyBillsTest.home("13800000001");
		Activity mine = App.start(new Intent(RuntimeEnvironment.getApplication(), MyStoreActivity.class));
		assertTrue(App.toastShown("您还没有店铺"));
		// With no shops the adapter is still set but holds zero rows, and the toast is shown as
		// well.
		assertEquals(0, ((ListView) mine.findViewById(R.id.listView1)).getAdapter().getCount());
	}
}
