/*
 * Runs the repair charge-item picker against the stub server with a work order as its intent
 * extra, taps the second of its two goods rows, prices the fee order on the screen that opens, and
 * checks the order the server stored. The server's state is read under its own lock because the
 * app's worker threads write to it at the same time.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AdminRepairFixPriceActivity;
import com.hp.android.tanggang.activity.AdminRepairProductSelectActivity;

import java.util.Arrays;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J51's charge item picker, started from its manifest entry with a work order: the picked repair goods make the fee order. */
@RunWith(RobolectricTestRunner.class)
public class AdminRepairProductSelectTest {

	@Test
	public void thePickedGoodsAreBilled() throws Exception {
		StubServer s = App.server();
		J25ParcelsWaitingTest.home("13900000001");
		String workOrder;
		synchronized (s) {
			workOrder = J19RepairRequestTest.workOrder(s, "W1001").toString();
		}
		final Activity pick = App.start(new Intent(RuntimeEnvironment.getApplication(), AdminRepairProductSelectActivity.class)
				.putExtra("workOrder", workOrder));
		// The rows arrive from a server reply on another thread, so the test waits until both are
		// drawn before reading their texts.
		assertTrue(App.waitFor(() -> App.rows(pick, R.id.listView1).size() == 2));
		assertEquals(Arrays.asList("更换水龙头", "疏通下水道"), App.rows(pick, R.id.listView1));
		// Position 1 is the second row; its goods code is the one checked below on the stored
		// order.
		App.clickRow(pick, R.id.listView1, 1);
		App.click(pick, R.id.confirm);
		final Activity price = App.next();
		assertTrue(price instanceof AdminRepairFixPriceActivity);
		assertTrue(App.waitFor(() -> price.findViewById(R.id.confirm_btn).getVisibility() == View.VISIBLE));
		// With fee1 at 0 and fee2 at 50, the stored order's actAmt must read 50 below.
		App.type(price, R.id.fee1_edit, "0");
		App.type(price, R.id.fee2_edit, "50");
		App.click(price, R.id.confirm_btn);
		assertTrue(App.toastShown("定价成功,等待用户支付费用"));
		synchronized (s) {
			// made() skips the orders seeded from data.json, so index 0 is the first order the app
			// created during this test.
			JsonObject record = App.made().get(0).getAsJsonObject();
			assertEquals("G9002", record.getAsJsonArray("orderGoodsBeanList").get(0).getAsJsonObject().getAsJsonObject("orderGoods")
					.getAsJsonObject("id").get("goodsCode").getAsString());
			assertEquals("50", record.getAsJsonObject("order").get("actAmt").getAsString());
		}
	}
}
