package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.LaundryBillActivity;
import com.hp.android.tanggang.activity.LaundryCartActivity;
import com.hp.android.tanggang.activity.LaundryHomeActivity;
import com.hp.android.tanggang.activity.SelectReceiveAddressActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J42: clothes from two categories, the 9折 of three pieces, a pickup date and time and the house address make an order of type X. */
@RunWith(RobolectricTestRunner.class)
public class J42LaundryOrderTest {

	@Test
	public void clothesOfTwoCategoriesAndAPickupTimeMakeALaundryOrder() throws Exception {
		App.server();
		J25ParcelsWaitingTest.home("13800000001");
		Activity cart = cart();
		App.click(cart, R.id.option2);
		App.click(cart, R.id.confirm_btn);
		assertTrue(App.toastShown("请选择上门取件日期"));
		pickDate(cart);
		App.click(cart, R.id.confirm_btn);
		assertTrue(App.toastShown("请选择上门取件时间"));
		assertEquals(0, App.made().size());
		String slot = pickItem(cart, R.id.time_edittext, 0);
		App.click(cart, R.id.confirm_btn);
		assertTrue(App.toastShown("订单已生成,请尽快支付"));
		Activity bill = App.next();
		assertTrue(bill instanceof LaundryBillActivity);
		assertTrue(J18PropertyBillsTest.showsAll(bill, "￥48.60", "待支付"));
		synchronized (App.server) {
			JsonObject order = order(0);
			assertEquals("X", order.get("orderType").getAsString());
			assertEquals("A", order.get("orderStatus").getAsString());
			assertEquals("X001", order.get("merchantCode").getAsString());
			assertEquals("C0001", order.get("commCode").getAsString());
			assertEquals("金湖花园 1号502室", order.get("addrDesc").getAsString());
			assertEquals(((TextView) cart.findViewById(R.id.date_edittext)).getText() + " " + slot, order.get("serviceTime").getAsString());
			assertEquals("54.00", order.get("totalPrice").getAsString());
			assertEquals("48.60", order.get("actAmt").getAsString());
		}
	}

	@Test
	public void aHouseAddedInThePickerCanBeChosen() throws Exception {
		App.server();
		J25ParcelsWaitingTest.home("13800000001");
		Activity cart = cart();
		App.click(cart, R.id.address_field);
		Activity select = App.next();
		App.click(select, R.id.add);
		Activity add = App.next();
		J15EditHouseAddressTest.inPingjiang(add, "602");
		App.click(add, R.id.confirm);
		assertTrue(App.toastShown("添加收件地址成功"));
		assertTrue(App.finishes(add));
		App.resume(select);
		ListView list = (ListView) select.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 3));
		J25ParcelsWaitingTest.tapRow(list, 2);
		App.returnResult(select, cart);
		assertEquals("平江新城 3号602室", J05NewDeviceTest.text(cart, R.id.address));
	}

	/** The resident (logged in) orders two shirts and a duvet cover, picked up at the first time offered: LaundryBillActivity. */
	static Activity order() throws Exception {
		Activity cart = cart();
		App.click(cart, R.id.option2);
		pickDate(cart);
		pickItem(cart, R.id.time_edittext, 0);
		App.click(cart, R.id.confirm_btn);
		Activity bill = App.next();
		assertTrue(bill instanceof LaundryBillActivity);
		return bill;
	}

	/** The host starts LaundryHomeActivity; two shirts (衣物) and a duvet cover (家纺) go to the basket, whose screen gets the house address. */
	static Activity cart() throws Exception {
		final Activity home = App.start(new Intent(RuntimeEnvironment.getApplication(), LaundryHomeActivity.class));
		final GridView categories = (GridView) home.findViewById(R.id.gridView1);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return categories.getAdapter().getCount() == 4 && ((ExpandableListView) home.findViewById(R.id.expandableListView1))
						.getExpandableListAdapter().getGroupCount() == 2;
			}
		}));
		clickInChild(home, 0, 0, R.id.add);
		assertTrue(App.toastShown("衬衫加入到洗衣篮中"));
		clickInChild(home, 0, 0, R.id.increase);
		categories.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		clickInChild(home, 0, 0, R.id.add);
		assertTrue(App.toastShown("被套加入到洗衣篮中"));
		App.click(home, R.id.cart_btn);
		Activity cart = App.next();
		assertTrue(cart instanceof LaundryCartActivity);
		assertTrue(J03PasswordLoginTest.shows(cart, R.id.price2, "优惠价:￥48.60"));
		App.click(cart, R.id.address_field);
		Activity select = App.next();
		assertTrue(select instanceof SelectReceiveAddressActivity);
		ListView list = (ListView) select.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 2));
		J25ParcelsWaitingTest.tapRow(list, 0);
		App.returnResult(select, cart);
		return cart;
	}

	/** Clicks the view with this id in a child row of the laundry home's list, as its adapter draws it. */
	static void clickInChild(Activity home, int group, int child, int id) {
		ExpandableListView list = (ExpandableListView) home.findViewById(R.id.expandableListView1);
		list.getExpandableListAdapter().getChildView(group, child, false, null, list).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the pickup calendar and confirms the day it offers first. */
	static void pickDate(Activity cart) throws Exception {
		App.click(cart, R.id.imageView1);
		App.press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Clicks the view that opens a list dialog and picks its item at index; answers the item's text. */
	static String pickItem(Activity a, int id, int index) throws Exception {
		App.click(a, id);
		return item(index);
	}

	/** Picks the item at index (-1: the last) of the list dialog on the screen; answers its text. */
	static String item(int index) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(d).getItems();
		int i = index < 0 ? items.length - 1 : index;
		shadowOf(d).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
		return items[i].toString();
	}

	/** The order at index of the server's orders. */
	static JsonObject order(int index) {
		return App.made().get(index).getAsJsonObject().getAsJsonObject("order");
	}
}
