/*
 * Registers a new number end to end on the stub server. The community is found by name, the
 * agreement screen is opened and closed, the form is filled in, a wrong SMS code is refused and
 * the right one leads to home. The test then checks the house stored on the device and the last
 * user in the server's list. selectCommunity() and pickFirst() reach and use the community list,
 * and a second case checks that the list of communities near the device fills.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.RegistrationActivity;
import com.hp.android.tanggang.activity.SelectCommunityActivity;
import com.hp.android.tanggang.activity.UserAgreementActivity;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J6: register a new number in a community found by name, then home as the new user. */
@RunWith(RobolectricTestRunner.class)
public class J06RegisterTest {
	static final String PHONE = "13811112222";

	@Test
	public void aNewUserRegistersInTheCommunityFoundByNameAndLandsHome() throws Exception {
		final StubServer s = App.server();
		Activity select = selectCommunity();
		// The city label is filled before any search; the search then narrows the list by the
		// typed name.
		assertEquals("苏州", J05NewDeviceTest.text(select, R.id.city_name));
		App.type(select, R.id.input_cell, "狮山");
		App.click(select, R.id.search_btn);
		// The first search result is the community whose name home must show at the end.
		pickFirst(select, R.id.listView1);
		App.click(select, R.id.regist_btn);
		final Activity reg = App.next();
		assertTrue(reg instanceof RegistrationActivity);
		App.click(reg, R.id.license_text);
		Activity agreement = App.next();
		assertTrue(agreement instanceof UserAgreementActivity);
		assertEquals("用户注册协议", J05NewDeviceTest.text(agreement, R.id.title_text));
		// Finishing the agreement leaves the registration screen open, and its fields are typed
		// next.
		agreement.finish();

		App.type(reg, R.id.edit_phonenumber, PHONE);
		App.type(reg, R.id.input_name, "陈静");
		App.type(reg, R.id.input_room1, "8");
		App.type(reg, R.id.inputUnitNo, "2");
		App.type(reg, R.id.input_room2, "702");
		App.click(reg, R.id.get_verification);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return J05NewDeviceTest.text(reg, R.id.input_verification).equals(s.smsCode(PHONE));
			}
		}));
		String code = J05NewDeviceTest.text(reg, R.id.input_verification);
		// A code that always differs from the one sent tests the refusal before the right code is
		// typed.
		App.type(reg, R.id.input_verification, code.equals("000000") ? "111111" : "000000");
		App.click(reg, R.id.regist_btn);
		assertTrue(App.toastShown("验证码错误"));
		assertFalse(reg.isFinishing());

		App.type(reg, R.id.input_verification, code);
		App.click(reg, R.id.regist_btn);
		Activity home = App.until(HomeActivity.class);
		assertTrue(J03PasswordLoginTest.shows(home, R.id.cell_name, "狮山雅苑"));
		JSONObject house = new JSONObject(InformationUtil.getCommonStorageData(RuntimeEnvironment.getApplication(), "addrinfo"));
		// The stored house joins the tower, unit and room typed above with a default flag of Y.
		assertEquals("8/2/702/Y", house.getString("towerNo") + "/" + house.getString("unitNo") + "/" + house.getString("houseNo") + "/"
				+ house.getString("defaultInd"));
		synchronized (s) {
			// The new user is read as the last entry of the server's users, and dftPwdInd Y is
			// checked on it together with the number and the name.
			JsonObject user = s.state().getAsJsonArray("users").get(s.state().getAsJsonArray("users").size() - 1).getAsJsonObject();
			assertEquals(PHONE + " 陈静 Y", user.get("userId").getAsString() + " " + user.get("customerName").getAsString() + " "
					+ user.get("dftPwdInd").getAsString());
		}
	}

	@Test
	public void theCommunitiesNearTheDeviceAreListed() throws Exception {
		App.server();
		Activity select = selectCommunity();
		J14AddHouseAddressTest.inPingjiangNow(select);
		// The nearby list fills from a server reply, so rowsStartWith is polled until the rows
		// match or 10 s pass.
		assertTrue(App.waitFor(J14AddHouseAddressTest.rowsStartWith(select, "平江新城")));
	}

	/** A new phone's register button: the community to register in is chosen first. */
	static Activity selectCommunity() throws Exception {
		Activity phone = J05NewDeviceTest.phoneInput();
		// The register button on phone input opens the community picker first, before the form.
		App.click(phone, R.id.regist_btn);
		Activity select = App.next();
		assertTrue(select instanceof SelectCommunityActivity);
		return select;
	}

	/** Waits for the list to fill and taps its first row. */
	static void pickFirst(Activity a, int id) throws Exception {
		final ListView list = (ListView) a.findViewById(id);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter can be unset or empty until the server answers, so the test waits
				// out both cases.
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		}));
		// The click passes a freshly drawn row and id 0, and no looper idle follows, unlike
		// App.clickRow; the caller's next App.click runs that idle.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}
}
