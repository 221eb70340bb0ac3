/*
 * Drives the takeaway order history screens against the stub server and holds helpers that the J38
 * to J41 tests reuse. myOrders() logs 13800000001 in and opens the order tab, takeawayOrders()
 * opens its first row and waits for a given number of orders, and states() turns each priced list
 * row into "merchant state" so a whole list can be compared at once; row() maps such a label back
 * to its view. pull() fires the list's refresh callbacks directly, olderOrders() grows the stub's
 * orders under the server's lock, and order() reads them while its callers hold that lock.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.BillQueryActivity;
import com.hp.android.tanggang.activity.MyOrderActivity;
import com.hp.android.tanggang.activity.TakeawayBillActivity;
import com.hp.android.tanggang.activity.TakeawayBillDetailActivity;
import com.hp.android.tanggang.activity.TakeawayBillQueryActivity;
import com.hp.android.tanggang.activity.TakeawaySellerActivity;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J37: the takeaway order history, filtered by status and by months; an order opens with its dishes. */
@RunWith(RobolectricTestRunner.class)
public class J37OrderHistoryTest {

	@Test
	public void takeawayOrdersFilterByStatusAndMonthsAndOneOpens() throws Exception {
		App.server();
		final Activity bills = takeawayOrders();
		// The six orders of 13800000001 in the stub data, as states() labels them, in the order
		// the list shows them.
		assertEquals(Arrays.asList("巷口面馆 待发货", "陈记小厨 待付款", "甜心茶饮 待收货", "巷口面馆 已完成", "甜心茶饮 已完成", "巷口面馆 已取消"), states(bills));

		// Each tab reloads the list, so every check waits for the new rows instead of reading them
		// at once.
		App.click(bills, R.id.type2_4);
		assertTrue(App.waitFor(() -> states(bills).equals(Arrays.asList("甜心茶饮 待收货"))));
		App.click(bills, R.id.type2);
		assertTrue(App.waitFor(() -> states(bills).equals(Arrays.asList("巷口面馆 待发货", "陈记小厨 待付款", "甜心茶饮 待收货"))));
		App.click(bills, R.id.type3);
		assertTrue(App.waitFor(() -> states(bills).size() == 4));
		App.click(bills, R.id.type4);
		assertTrue(App.waitFor(() -> states(bills).size() == 5 && states(bills).get(4).equals("甜心茶饮 已完成")));

		// Position 4 opens the order shown as 巷口面馆 已完成: 葱油拌面 12.00 + freight 4.00 + packing 1.00 =
		// 17.00, the total checked next.
		App.clickRow(bills, android.R.id.list, 4);
		Activity detail = App.next();
		assertTrue(detail instanceof TakeawayBillDetailActivity);
		assertTrue(J18PropertyBillsTest.showsAll(detail, "巷口面馆", "联系电话:0512-62880102", "￥17.00", "已完成"));
		assertTrue(App.texts(detail).contains("葱油拌面 ￥12.00 x 1\n运费:￥4.00\n打包费:￥1.00"));
	}

	@Test
	public void aPullDownShowsAllOrdersAgain() throws Exception {
		final Activity bills = awaitingReceipt();
		pull(bills, false);
		assertTrue(App.waitFor(() -> states(bills).size() == 6));
	}

	@Test
	public void aFailedPullUpIsAskedAgainAndTheEmptyLastPageEndsTheWait() throws Exception {
		StubServer s = App.server();
		// 14 copies after the six stored orders make 20, so a first page of 10 leaves exactly 10
		// for one pull-up.
		olderOrders(s, 14);
		final Activity bills = takeawayOrders(myOrders(), 10);
		JsonArray orders;
		// With "orders" removed, the server answers the pull-up with an error whose toast starts
		// with 系统异常; the array is put back under the same lock before the second pull.
		synchronized (s) {
			orders = s.state().remove("orders").getAsJsonArray();
		}
		pull(bills, true);
		assertTrue(App.waitFor(() -> App.toast() != null && App.toast().startsWith("系统异常")));
		synchronized (s) {
			s.state().add("orders", orders);
		}
		// The retried pull-up must fetch the page that failed: 10 + 10 = 20 rows.
		pull(bills, true);
		assertTrue(App.waitFor(() -> states(bills).size() == 20));
		// A third pull-up finds nothing past 20; it must toast 所有数据已加载 and leave the progress
		// dialog closed.
		pull(bills, true);
		assertTrue(App.toastShown("所有数据已加载"));
		assertFalse(((BaseActivity) bills).pd.isShowing());
	}

	@Test
	public void backFromAnOrderTheChosenTabsListStaysShown() throws Exception {
		final Activity bills = awaitingReceipt();
		// Position 1 is the only order of this tab, 甜心茶饮 待收货.
		App.clickRow(bills, android.R.id.list, 1);
		Activity detail = App.next();
		assertTrue(detail instanceof TakeawayBillDetailActivity);
		detail.finish();
		App.resume(bills);
		// Time passes after the resume so that any reload it starts has run before the list is
		// read; the chosen tab must still filter it.
		App.pass(500);
		assertEquals(Arrays.asList("甜心茶饮 待收货"), states(bills));
	}

	@Test
	public void theTakeawayScreensHistoryOpensTheOrderTapped() throws Exception {
		App.server();
		Activity home = J18PropertyBillsTest.home("13800000001");
		App.click(home, R.id.tvFoodToGo);
		Activity seller = App.next();
		assertTrue(seller instanceof TakeawaySellerActivity);
		App.click(seller, R.id.mybill);
		Activity unpaid = App.next();
		assertTrue(unpaid instanceof TakeawayBillActivity);
		App.click(unpaid, R.id.bill_search);
		final Activity history = App.next();
		assertTrue(history instanceof TakeawayBillQueryActivity);
		assertTrue(App.waitFor(() -> states(history).size() == 6));
		assertEquals("甜心茶饮 待收货", states(history).get(2));
		// Position 3 opens 甜心茶饮 待收货, which is states() index 2, the same offset of one that row()
		// uses.
		App.clickRow(history, android.R.id.list, 3);
		Activity detail = App.next();
		assertTrue(detail instanceof TakeawayBillDetailActivity);
		assertTrue(J18PropertyBillsTest.showsAll(detail, "甜心茶饮", "￥28.00", "待收货"));
	}

	/** Takeaway orders, the tab of those awaiting receipt chosen. */
	static Activity awaitingReceipt() throws Exception {
		App.server();
		final Activity bills = takeawayOrders();
		App.click(bills, R.id.type2_4);
		assertTrue(App.waitFor(() -> states(bills).equals(Arrays.asList("甜心茶饮 待收货"))));
		return bills;
	}

	/** 13800000001 logged in: home's order tab, its first row (takeaway orders), once the orders are shown. */
	static Activity takeawayOrders() throws Exception {
		return takeawayOrders(myOrders());
	}

	/** 13800000001 logged in: home's order tab (the app's order pages cached before are gone, as in a new process). */
	static Activity myOrders() throws Exception {
		SdyApplication.orderCache.clearShoppinSellerCache();
		Activity home = J18PropertyBillsTest.home("13800000001");
		App.click(home, R.id.bill_field);
		Activity myOrder = App.next();
		assertTrue(myOrder instanceof MyOrderActivity);
		return myOrder;
	}

	static Activity takeawayOrders(Activity myOrder) throws Exception {
		// Six is the number of orders 13800000001 has in the stub data, few enough for one page of
		// 10.
		return takeawayOrders(myOrder, 6);
	}

	static Activity takeawayOrders(Activity myOrder, final int shown) throws Exception {
		App.clickRow(myOrder, R.id.listView1, 0);
		final Activity bills = App.next();
		assertTrue(bills instanceof BillQueryActivity);
		// Opening the list starts its load, so the caller gets it only once exactly that many
		// order rows are shown; a count that never comes fails the assertion.
		assertTrue(App.waitFor(() -> states(bills).size() == shown));
		return bills;
	}

	/** What the list calls when a pull from the bottom (up) or from the top is let go. */
	@SuppressWarnings("unchecked")
	static void pull(Activity bills, boolean up) throws Exception {
		PullToRefreshListView list = (PullToRefreshListView) bills.findViewById(R.id.listView1);
		// The listener is read by reflection from the pull-to-refresh library's private field, so
		// a pull is simulated without a touch gesture; the cast holds only if the screen
		// registered an OnRefreshListener2.
		Field pulled = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		pulled.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> listener = (PullToRefreshBase.OnRefreshListener2<ListView>) pulled.get(list);
		if (up) {
			listener.onPullUpToRefresh(list);
		} else {
			listener.onPullDownToRefresh(list);
		}
	}

	/** n more cancelled takeaway orders of 13800000001, each an hour older than the last, after all of data.json's. */
	static void olderOrders(StubServer s, int n) {
		synchronized (s) {
			JsonArray orders = s.state().getAsJsonArray("orders");
			JsonObject oldest = null;
			for (JsonElement e : orders) {
				// The order with this id is the source of the copies; each copy keeps its other
				// fields, so it stays an order of the same user.
				if (e.getAsJsonObject().getAsJsonObject("order").get("orderId").getAsString().equals("202604101900000008")) {
					oldest = e.getAsJsonObject();
				}
			}
			DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			LocalDateTime time = LocalDateTime.parse(oldest.getAsJsonObject("order").get("orderTime").getAsString(), f);
			for (int i = 1; i <= n; i++) {
				JsonObject copy = oldest.deepCopy();
				// Each copy gets its own id and a time i hours before the source order's, so with
				// i from 1 to n each is an hour older than the one before.
				copy.getAsJsonObject("order").addProperty("orderId", "2026010100000" + (100 + i));
				copy.getAsJsonObject("order").addProperty("orderTime", time.minusHours(i).format(f));
				orders.add(copy);
			}
		}
	}

	/** "merchant state" of each order row of the list. */
	static List<String> states(Activity bills) {
		List<String> out = new java.util.ArrayList<String>();
		for (String row : App.rows(bills, android.R.id.list)) {
			// Only order rows carry a ￥ amount; any other row of the list is skipped.
			if (row.contains("￥")) {
				String[] t = row.split(" ");
				// The merchant is the first space-separated token and the state the fifth; a row
				// with fewer than five tokens throws here.
				out.add(t[0] + " " + t[4]);
			}
		}
		return out;
	}

	/** The list row of the order shown as "merchant state" (as states() gives it). */
	static View row(Activity bills, String merchantState) {
		// states() is computed again for the message, so the error lists every label present.
		int i = states(bills).indexOf(merchantState);
		if (i < 0) {
			throw new AssertionError(merchantState + " not in " + states(bills));
		}
		// The list position is one past the index among order rows, matching the clicks elsewhere
		// here (position 1 for states() index 0).
		return App.row(bills, android.R.id.list, i + 1);
	}

	/** The order of the state with this id. */
	static JsonObject order(String orderId) {
		for (JsonElement e : App.server.state().getAsJsonArray("orders")) {
			JsonObject order = e.getAsJsonObject().getAsJsonObject("order");
			if (order.get("orderId").getAsString().equals(orderId)) {
				return order;
			}
		}
		// Null when no order has the id.
		return null;
	}
}
