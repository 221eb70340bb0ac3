/*
 * Exercises the repair order list in two tests. The first revokes the new order in row 0 and opens
 * row 1's detail. The second shows the two fee parts and the total of a priced order. Both reach
 * the list through J19RepairRequestTest.repairs(). The second test first sets prices with
 * J51RepairPricingTest.price so that the list loads them.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.RepairOrderDetailActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: a repair order still new is revoked and shows so; a row opens the order's detail. */
@RunWith(RobolectricTestRunner.class)
public class J20RepairOrdersTest {

	@Test
	public void aNewOrderIsRevokedAndItsDetailShown() throws Exception {
		StubServer s = App.server();
		final Activity repair = J19RepairRequestTest.repairs("13800000001");
		// While the order is new, its row text must offer the revoke action.
		assertTrue(App.rows(repair, R.id.listView1).get(0).matches("客厅灯不亮 新生成 2026.12.15 上午 .*撤销.*"));
		// In a new order's row, the pay_btn view is the one that revokes the order.
		App.row(repair, R.id.listView1, 0).findViewById(R.id.pay_btn).performClick();
		assertTrue(App.waitFor(() -> App.rows(repair, R.id.listView1).get(0).contains("已撤销")));
		assertTrue(App.rows(repair, R.id.listView1).get(0).contains("删除"));
		synchronized (s) {
			// D is the status the server records for the revoked order W1002.
			assertEquals("D", J19RepairRequestTest.workOrder(s, "W1002").get("workOrderStatus").getAsString());
		}

		App.row(repair, R.id.listView1, 1).findViewById(R.id.rlContent).performClick();
		Activity detail = App.next();
		assertTrue(detail instanceof RepairOrderDetailActivity);
		assertEquals("尊敬的1号1单元502室业主王建国您好:", J05NewDeviceTest.text(detail, R.id.title));
		assertEquals("报修内容为：\n厨房水龙头漏水\n水龙头关不紧,一直滴水", J05NewDeviceTest.text(detail, R.id.detail));
	}

	@Test
	public void aPricedOrdersDetailShowsItsTwoPartsAndTheWhole() throws Exception {
		App.server();
		// Prices are set before the list loads so row 1 shows their sum: 30 plus 18 is 48.
		J51RepairPricingTest.price("30", "18");
		final Activity repair = J19RepairRequestTest.repairs("13800000001");
		assertTrue(App.waitFor(() -> App.rows(repair, R.id.listView1).get(1).contains("48元")));
		App.row(repair, R.id.listView1, 1).findViewById(R.id.rlContent).performClick();
		Activity detail = App.next();
		assertEquals("￥30.00", J05NewDeviceTest.text(detail, R.id.fee1));
		assertEquals("￥18.00", J05NewDeviceTest.text(detail, R.id.fee2));
		// The total is shown without decimals, while each part is shown with two.
		assertEquals("总计:￥48", J05NewDeviceTest.text(detail, R.id.pay_num));
	}
}
