/*
 * Drives the merchant's order screens end to end and checks both the list rows and the server's
 * JSON state after each action. myShops opens the merchant's shop list, bills opens one shop's
 * orders, and the tests then act on rows through helpers of other test classes. state and
 * historyShows wrap their checks in App.waitFor callables, because rows change only after the
 * screen reloads from the server. The first test also follows the results into the resident's
 * order history. The second takes the other branch of each decision: refusing delivery and
 * refusing a refund.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.activity.AdminActivity;
import com.hp.android.tanggang.activity.AdminBillActivity;
import com.hp.android.tanggang.activity.AdminBillDetailActivity;
import com.hp.android.tanggang.activity.AdminMyStoreActivity;
import com.hp.android.tanggang.activity.AdminRefuseBillActivity;
import com.hp.android.tanggang.activity.BillQueryActivity;
import com.hp.android.tanggang.activity.MyOrderActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J52: the merchant accepts a paid order, refuses an unpaid one with a reason and grants a refund; the resident's history follows. */
@RunWith(RobolectricTestRunner.class)
public class J52MerchantOrdersTest {
	/**
	 * Order numbers of the three seeded orders; only PAID is asserted against a screen, as the
	 * detail page's order number.
	 */
	static final String PAID = "202612160930000001", UNPAID = "202612161130000002", REFUND = "202612161500000003";

	@Test
	public void theMerchantMovesTheirShopsOrdersOn() throws Exception {
		App.server();
		Activity shops = myShops();
		Activity bills = bills(shops, 0);
		ListView list = (ListView) bills.findViewById(R.id.listView1);
		// The first shop's list must hold two rows. Row 1 is the PAID order, as its detail page's
		// order number confirms later, and row 0 is the order asking for a refund.
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		assertEquals("待发货", J25ParcelsWaitingTest.rowText(list, 1, R.id.state));
		assertEquals("配送时间:尽快送达", J25ParcelsWaitingTest.rowText(list, 1, R.id.deliveryTime));
		// Accepting the paid order. state waits because the row shows 待收货 only after the list
		// reloads.
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.bill_confirm_btn);
		assertTrue(state(list, 1, "待收货"));
		assertEquals("退款中", J25ParcelsWaitingTest.rowText(list, 0, R.id.state));
		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.refund_confirm_btn);
		assertTrue(state(list, 0, "退款处理中"));
		// Holds App.server's monitor while reading its state, so the read does not interleave with
		// code that synchronizes on the same server object. The balance checked is the first
		// user's after the refund of row 0 was granted.
		synchronized (App.server) {
			assertEquals("544.00", App.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}

		// Row 1 is tapped after acceptance, so the detail page must already show the new state
		// 待收货.
		J25ParcelsWaitingTest.tapRow(list, 1);
		Activity detail = App.next();
		assertTrue(detail instanceof AdminBillDetailActivity);
		assertTrue(J03PasswordLoginTest.shows(detail, R.id.goodsList, "洗衣液2kg ￥29.90 x 1"));
		assertEquals("订单号:" + PAID, J05NewDeviceTest.text(detail, R.id.order_id));
		assertEquals("待收货", J05NewDeviceTest.text(detail, R.id.state));

		// Row 1 of my shops is the second shop; its list holds just the unpaid order.
		Activity takeaway = bills(shops, 1);
		ListView list2 = (ListView) takeaway.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list2, 1));
		J25ParcelsWaitingTest.clickInRow(list2, 0, R.id.bill_refuse_btn1);
		Activity refuse = App.next();
		assertTrue(refuse instanceof AdminRefuseBillActivity);
		// Reason row 1 is picked. It is read back below as the memo 商品已售完 on orders[1], the unpaid
		// order.
		J25ParcelsWaitingTest.tapRow((ListView) refuse.findViewById(R.id.listView1), 1);
		App.click(refuse, R.id.confirm);
		assertTrue(App.toastShown("操作成功"));
		assertTrue(App.finishes(refuse));
		// The refuse screen has finished, so the takeaway list is resumed to make it show 已取消.
		App.resume(takeaway);
		assertTrue(state(list2, 0, "已取消"));
		synchronized (App.server) {
			assertEquals("商品已售完", App.server.state().getAsJsonArray("orders").get(1).getAsJsonObject()
					.getAsJsonObject("order").get("memo").getAsString());
		}

		// Switches to the resident, whose order history must reflect each merchant action.
		App.click(J25ParcelsWaitingTest.home("13800000001"), R.id.bill_field);
		Activity orders = App.next();
		assertTrue(orders instanceof MyOrderActivity);
		((ListView) orders.findViewById(R.id.listView1)).performItemClick(null, 1, 1);
		Activity shopping = App.next();
		assertTrue(shopping instanceof BillQueryActivity);
		// Position 1 of the resident's order menu leads to the history holding the paid and
		// refunded orders. Each is found by the time the server recorded for it, matched against
		// the row's date text.
		assertTrue(historyShows(shopping, App.server.recorded("2026-12-16 09:30:00"), "待收货"));
		assertTrue(historyShows(shopping, App.server.recorded("2026-12-16 15:00:00"), "退款处理中"));
		// Back to the order menu to open position 0, whose history holds the refused unpaid order.
		App.resume(orders);
		((ListView) orders.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
		Activity meals = App.next();
		assertTrue(meals instanceof BillQueryActivity);
		assertTrue(historyShows(meals, App.server.recorded("2026-12-16 11:30:00"), "已取消"));
	}

	@Test
	public void refusingDeliveryGivesTheMoneyBackRefusingARefundKeepsIt() throws Exception {
		App.server();
		Activity bills = bills(myShops(), 0);
		ListView list = (ListView) bills.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		// Refusing delivery of the paid order in row 1. Reason row 2 becomes orders[0]'s memo,
		// 不在外送范围内. The balance is checked afterwards, with row 0's refund refused in between.
		J25ParcelsWaitingTest.clickInRow(list, 1, R.id.bill_refuse_btn);
		Activity refuse = App.next();
		assertTrue(refuse instanceof AdminRefuseBillActivity);
		J25ParcelsWaitingTest.tapRow((ListView) refuse.findViewById(R.id.listView1), 2);
		App.click(refuse, R.id.confirm);
		assertTrue(App.toastShown("操作成功"));
		assertTrue(App.finishes(refuse));
		App.resume(bills);
		assertTrue(state(list, 1, "退款处理中"));
		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.refund_refuse_btn);
		// Refusing the refund leaves row 0 in 退款失败.
		assertTrue(state(list, 0, "退款失败"));
		synchronized (App.server) {
			assertEquals("不在外送范围内", App.server.state().getAsJsonArray("orders").get(0).getAsJsonObject()
					.getAsJsonObject("order").get("memo").getAsString());
			assertEquals("534.90", App.server.state().getAsJsonArray("users").get(0).getAsJsonObject().get("acctBalance").getAsString());
		}
	}

	/** The merchant logs in, opens 管理 on home and its shop tile: AdminMyStoreActivity listing S001 and T001. */
	static Activity myShops() throws Exception {
		Activity home = J18PropertyBillsTest.home("13900000002");
		assertTrue(J03PasswordLoginTest.shows(home, R.id.cell_name, "平江新城"));
		App.click(home, R.id.register_field);
		Activity admin = App.next();
		assertTrue(admin instanceof AdminActivity);
		// The management tile is found by its tag value 2 rather than by position. A null or other
		// tag never matches, and every icon carrying tag 2 is clicked.
		for (int icon : new int[] { R.id.icon1_img, R.id.icon2_img, R.id.icon3_img, R.id.icon4_img }) {
			if (Integer.valueOf(2).equals(admin.findViewById(icon).getTag())) {
				App.click(admin, icon);
			}
		}
		Activity shops = App.next();
		assertTrue(shops instanceof AdminMyStoreActivity);
		// Two rows are required before returning, so callers can tap row 0 or 1 at once.
		assertTrue(J25ParcelsWaitingTest.rows((ListView) shops.findViewById(R.id.listView1), 2));
		return shops;
	}

	/** The orders of the shop in row idx of my shops. */
	static Activity bills(Activity shops, int idx) throws Exception {
		J25ParcelsWaitingTest.tapRow((ListView) shops.findViewById(R.id.listView1), idx);
		Activity bills = App.next();
		assertTrue(bills instanceof AdminBillActivity);
		return bills;
	}

	/** Waits until row i of the list shows this state. */
	static boolean state(final ListView list, final int i, final String text) throws Exception {
		// Checks that the adapter exists and has more than i rows before reading row i. Polling
		// while the list is still loading then returns false instead of throwing.
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > i
						&& text.equals(J25ParcelsWaitingTest.rowText(list, i, R.id.state));
			}
		});
	}

	/** Waits until the resident's history lists the order of this time in this state. */
	static boolean historyShows(Activity history, final String orderTime, final String text) throws Exception {
		// The id holds a PullToRefreshListView; its inner ListView carries the adapter.
		final ListView list = ((PullToRefreshListView) history.findViewById(R.id.listView1)).getRefreshableView();
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListAdapter a = list.getAdapter();
				for (int i = 0; a != null && i < a.getCount(); i++) {
					// Rows are built from the adapter instead of read from on-screen children, so
					// rows scrolled out of view are checked too.
					View row = a.getView(i, null, list);
					TextView date = (TextView) row.findViewById(R.id.date);
					// The first row whose date equals orderTime decides the result, and a
					// different state gives false for this poll. Rows without a date view are
					// skipped.
					if (date != null && orderTime.equals(date.getText().toString())) {
						return text.equals(((TextView) row.findViewById(R.id.state)).getText().toString());
					}
				}
				// No row matches yet, so this poll fails.
				return false;
			}
		});
	}
}
