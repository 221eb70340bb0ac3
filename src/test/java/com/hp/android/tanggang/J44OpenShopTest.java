/*
 * Fills in the new-shop form as the merchant, then checks what the stub server stores and what the
 * shop list shows; a second test sends a form that is refused. form() logs the phone's user in and
 * opens the form from 我的, and fill() types the five text fields. pick() opens a picker activity,
 * taps a row and returns its result to the form through App.returnResult, which is how the city
 * and service type fields get filled.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.MyStoreActivity;
import com.hp.android.tanggang.activity.MyselfActivity;
import com.hp.android.tanggang.activity.NewStoreActivity;
import com.hp.android.tanggang.activity.SelectCityActivity;
import com.hp.android.tanggang.activity.SelectServiceTypeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J44: the merchant applies for a shop with a city and a service type; it waits for approval among their shops (J45). */
@RunWith(RobolectricTestRunner.class)
public class J44OpenShopTest {

	@Test
	public void anApplicationBecomesAShopWaitingForApproval() throws Exception {
		App.server();
		Activity form = form("13900000002");
		fill(form);
		pick(form, R.id.field2, SelectCityActivity.class, 1);
		// Row 1 of each picker gives the 南京 and 便民采购 values asserted next.
		pick(form, R.id.field3, SelectServiceTypeActivity.class, 1);
		assertEquals("南京", J05NewDeviceTest.text(form, R.id.city_name));
		assertEquals("便民采购", J05NewDeviceTest.text(form, R.id.service_type));
		App.click(form, R.id.confirm);
		assertTrue(App.toastShown("开店申请已经提交,请等待审核"));
		assertTrue(App.finishes(form));
		synchronized (App.server) {
			JsonArray merchants = App.server.state().getAsJsonArray("merchants");
			// The application is appended to the stub's merchants array, so its last entry is the
			// one just sent.
			JsonObject m = merchants.get(merchants.size() - 1).getAsJsonObject();
			assertEquals("陈记五金", m.get("merchantName").getAsString());
			assertEquals("13900000002", m.get("owner").getAsString());
			assertEquals("A", m.get("merStatus").getAsString());
			assertEquals("C", m.get("merchantType").getAsString());
			assertEquals("南京", m.get("cityName").getAsString());
			assertEquals("0512-62880009", m.get("servicePhone").getAsString());
		}

		Activity mine = App.start(new Intent(RuntimeEnvironment.getApplication(), MyStoreActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.listView1);
		// The merchant's two earlier shops stay first, and the new one lands at row 2, still 待审核.
		assertTrue(J25ParcelsWaitingTest.rows(list, 3));
		assertEquals("陈记五金", J25ParcelsWaitingTest.rowText(list, 2, R.id.item_title));
		assertEquals("零售", J25ParcelsWaitingTest.rowText(list, 2, R.id.detail));
		assertEquals("待审核", J25ParcelsWaitingTest.rowText(list, 2, R.id.status));
	}

	@Test
	public void aFormWithoutItsServiceTypeIsNotSent() throws Exception {
		App.server();
		Activity form = form("13900000002");
		fill(form);
		// Only the city is picked; the missing service type is what gets the form refused.
		pick(form, R.id.field2, SelectCityActivity.class, 0);
		// Counting the merchants before the tap and again after App.pass(500) shows that no
		// request added one; the half-second gives any stray request time to arrive.
		int before = App.server.state().getAsJsonArray("merchants").size();
		App.click(form, R.id.confirm);
		assertTrue(App.toastShown("请输入完整的信息"));
		App.pass(500);
		synchronized (App.server) {
			assertEquals(before, App.server.state().getAsJsonArray("merchants").size());
		}
	}

	/** This user logs in; 我的 → row 3 opens the application form. */
	static Activity form(String phone) throws Exception {
		App.click(J18PropertyBillsTest.home(phone), R.id.myself_field);
		Activity me = App.next();
		assertTrue(me instanceof MyselfActivity);
		((ListView) me.findViewById(R.id.listView1)).performItemClick(null, 3, 3);
		Activity form = App.next();
		assertTrue(form instanceof NewStoreActivity);
		return form;
	}

	private static void fill(Activity form) {
		App.type(form, R.id.edit_store_name, "陈记五金");
		App.type(form, R.id.edit_phone, "13900000002");
		App.type(form, R.id.edit_tel, "0512-62880009");
		App.type(form, R.id.edit_address, "星湖街336号");
		App.type(form, R.id.etContactor, "陈静");
	}

	/** Opens the picker behind field, ticks row idx, confirms and hands the choice back to the form. */
	private static void pick(Activity form, int field, Class<? extends Activity> picker, int idx) throws Exception {
		App.click(form, field);
		Activity p = App.next();
		assertTrue(picker.isInstance(p));
		J25ParcelsWaitingTest.tapRow((ListView) p.findViewById(R.id.listView1), idx);
		App.click(p, R.id.confirm);
		// The picker's choice reaches the form only through App.returnResult, after confirm.
		App.returnResult(p, form);
	}
}
