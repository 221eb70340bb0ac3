/*
 * Logs the resident in by password, opens the car tile and checks each field the car screen shows.
 * carHome is the shared entry point that the other car tests start from.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.car.CarHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J55: the home screen's car tile opens my car, showing the first of the user's cars from /auto/list. */
@RunWith(RobolectricTestRunner.class)
public class J55MyCarTest {

	@Test
	public void theCarTileShowsTheUsersFirstCar() throws Exception {
		App.server();
		Activity car = carHome();
		assertTrue(J03PasswordLoginTest.shows(car, R.id.tvCarLicensePlateNumber, "苏E12345"));
		assertEquals("小汽车", J05NewDeviceTest.text(car, R.id.tvCarCategory));
		assertEquals("大众", J05NewDeviceTest.text(car, R.id.tvCarBrand));
		assertEquals("帕萨特 1.8T", J05NewDeviceTest.text(car, R.id.tvCarModel));
		assertEquals("2012-05-18", J05NewDeviceTest.text(car, R.id.tvCarRegisteryDate));
		assertEquals("68000", J05NewDeviceTest.text(car, R.id.tvCarMileage));
	}

	/** 13800000001 logs in and taps the car tile. */
	static Activity carHome() throws Exception {
		// Logs in through the password screen with the password typed into editPwd1. The home
		// screen's tvCar then opens the car screen.
		Activity pwd = J03PasswordLoginTest.passwordScreen("13800000001");
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		App.click(home, R.id.tvCar);
		Activity car = App.next();
		assertTrue(car instanceof CarHomeActivity);
		return car;
	}
}
