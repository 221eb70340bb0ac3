/*
 * Manages delivery addresses on the second tab of address management. The first test adds two
 * addresses, one as default, edits one's line and deletes one. It compares the list's first rows
 * with held, which rebuilds the server's records in the list's text form. The other tests check
 * that an empty form is refused without a server write, and that deleting the only address leaves
 * one row and an empty-list toast. receiveTab, add and held are the shared steps.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.hp.android.tanggang.activity.AddReceiveAddressActivity;
import com.hp.android.tanggang.activity.EditReceiveAddressActivity;

import java.util.ArrayList;
import java.util.List;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: add two delivery addresses, edit one, delete one; the list is what the server holds. */
@RunWith(RobolectricTestRunner.class)
public class J16DeliveryAddressTest {
	static final String PHONE = J14AddHouseAddressTest.PHONE;

	@Test
	public void twoAddedOneEditedOneDeletedTheListFollowsTheServer() throws Exception {
		StubServer s = App.server();
		Activity manage = receiveTab();
		add(manage, 1, "钓鱼台路18号", false);
		add(manage, 3, "新华道66号", true);
		// The second address is added as default, so its row carries the default prefix and the
		// district of spinner position 3.
		assertTrue(App.waitFor(() -> App.rows(manage, R.id.listView1).contains("(默认)唐山市开平区新华道66号")));

		// Row 1 is the first added address; its district spinner must show the district picked at
		// position 1.
		App.clickRow(manage, R.id.listView1, 1);
		Activity edit = App.next();
		assertTrue(edit instanceof EditReceiveAddressActivity);
		assertEquals("路南区", ((Spinner) edit.findViewById(R.id.district)).getSelectedItem().toString().trim());
		App.type(edit, R.id.receive_address, "钓鱼台路20号");
		App.click(edit, R.id.confirm);
		assertTrue(App.toastShown("修改收件地址成功"));
		assertTrue(App.finishes(edit));
		App.resume(manage);
		assertTrue(App.waitFor(() -> App.rows(manage, R.id.listView1).contains("唐山市路南区钓鱼台路20号")));

		// Row 0 is the start state's address, no longer default; four rows, one address from the
		// start state, two added and one more, drop to three.
		App.row(manage, R.id.listView1, 0).findViewById(R.id.delete).performClick();
		assertTrue(App.waitFor(() -> App.rows(manage, R.id.listView1).size() == 3));
		// Only the two added addresses remain: the edited line first, the default second.
		assertEquals("[唐山市路南区钓鱼台路20号, (默认)唐山市开平区新华道66号]", held(s).toString());
		// Both were written by the add and edit screens, with the province of their city.
		synchronized (s) {
			for (JsonElement e : s.state().getAsJsonArray("receiveAddrs"))
				if (e.getAsJsonObject().get("userId").getAsString().equals(PHONE))
					assertEquals("河北省", e.getAsJsonObject().get("stateName").getAsString());
		}
		// The list's first two rows must equal the server's records in order; the list has one row
		// beyond them.
		assertEquals(held(s), App.rows(manage, R.id.listView1).subList(0, 2));
	}

	@Test
	public void anAddressWithoutItsLineIsNotSent() throws Exception {
		StubServer s = App.server();
		Activity manage = receiveTab();
		App.click(manage, R.id.add);
		Activity add = App.next();
		App.click(add, R.id.confirm);
		assertTrue(App.toastShown("请输入完整的信息"));
		assertFalse(add.isFinishing());
		// Still only the start state's single address, so nothing was written.
		assertEquals(1, held(s).size());
	}

	@Test
	public void theLastAddressDeletedLeavesNoRow() throws Exception {
		StubServer s = App.server();
		Activity manage = receiveTab();
		App.clickRow(manage, R.id.listView1, 0);
		Activity edit = App.next();
		App.click(edit, R.id.default_field);
		App.click(edit, R.id.confirm);
		assertTrue(App.toastShown("修改收件地址成功"));
		assertTrue(App.finishes(edit));
		App.resume(manage);
		// The default mark must be gone first, or the delete below would be refused like the
		// default house in J15.
		assertTrue(App.waitFor(() -> !App.rows(manage, R.id.listView1).get(0).startsWith("(默认)")));
		App.row(manage, R.id.listView1, 0).findViewById(R.id.delete).performClick();
		assertTrue(App.toastShown("您当前还没有收件地址,请点击右上角新建地址"));
		assertEquals(0, held(s).size());
		// No addresses remain, yet one row is still listed.
		assertTrue(App.waitFor(() -> App.rows(manage, R.id.listView1).size() == 1));
	}

	/** 地址管理 on its 收件地址 tab, showing the one address of the start state. */
	static Activity receiveTab() throws Exception {
		Activity manage = J14AddHouseAddressTest.manageAddress(PHONE);
		App.click(manage, R.id.receive_address);
		// Waits for the start state's default delivery address, so callers begin from a loaded
		// tab.
		assertTrue(App.waitFor(J14AddHouseAddressTest.rowsStartWith(manage, "(默认)苏州工业园区星湖街328号")));
		return manage;
	}

	/** Adds a delivery address through the + button: district at that spinner position, the line, maybe as default. */
	static void add(Activity manage, int district, String line, boolean asDefault) throws Exception {
		App.click(manage, R.id.add);
		Activity add = App.next();
		assertTrue(add instanceof AddReceiveAddressActivity);
		((Spinner) add.findViewById(R.id.district)).setSelection(district);
		App.type(add, R.id.receive_address, line);
		if (asDefault) {
			App.click(add, R.id.default_field);
		}
		App.click(add, R.id.confirm);
		assertTrue(App.toastShown("添加收件地址成功"));
		assertTrue(App.finishes(add));
		// The manage screen is resumed by hand after the add screen finishes, as the house tests
		// do.
		App.resume(manage);
	}

	/** The user's delivery addresses on the server, as the list writes them. */
	static List<String> held(StubServer s) {
		List<String> out = new ArrayList<String>();
		// Holds the server lock for the whole walk; each line is city, district and address line
		// joined, prefixed as the list does when defaultInd is "Y".
		synchronized (s) {
			for (JsonElement e : s.state().getAsJsonArray("receiveAddrs")) {
				if (e.getAsJsonObject().get("userId").getAsString().equals(PHONE)) {
					String line = e.getAsJsonObject().get("cityName").getAsString() + e.getAsJsonObject().get("district").getAsString()
							+ e.getAsJsonObject().get("addressLine").getAsString();
					out.add("Y".equals(e.getAsJsonObject().get("defaultInd").getAsString()) ? "(默认)" + line : line);
				}
			}
		}
		return out;
	}
}
