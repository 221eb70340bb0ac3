package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hp.android.tanggang.activity.ExpressQrcodeActivity;
import com.hp.android.tanggang.activity.HomeActivity;
import com.hp.android.tanggang.activity.MyExpressActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J25: the parcels the estate office keeps for me; one's pickup QR code, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class J25ParcelsWaitingTest {

	@Test
	public void myParcelsAreListedAndOnesPickupCodeIsShownAndShared() throws Exception {
		App.server();
		Activity my = myParcels("13800000001");
		ListView list = (ListView) my.findViewById(R.id.listView1);
		assertTrue(rows(list, 2));
		assertEquals("您的快递SF1001234567已到达物业办公室", rowText(list, 0, R.id.title));
		assertEquals("您的快递YT2026120301已签收", rowText(list, 1, R.id.title));
		assertEquals("1", J05NewDeviceTest.text(my, R.id.recieved_num));

		tapRow(list, 0);
		Activity qr = App.next();
		assertTrue(qr instanceof ExpressQrcodeActivity);
		Bitmap b = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imageView3)).getDrawable()).getBitmap();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
		assertEquals("SF1001234567|382615|K000001", code);

		App.click(qr, R.id.forward);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("请帮我收取快递。快递单号:SF1001234567;签收码:382615。谢谢!", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Logs this user in through the screens and waits on home until the community (and the stored address) is there. */
	static Activity home(String phone) throws Exception {
		Activity pwd = J03PasswordLoginTest.passwordScreen(phone);
		App.type(pwd, R.id.editPwd1, "123456");
		App.click(pwd, R.id.login_btn);
		Activity home = App.until(HomeActivity.class);
		assertTrue(J03PasswordLoginTest.shows(home, R.id.cell_name, "金湖花园"));
		return home;
	}

	/** Home's parcel tile, as this user. */
	static Activity myParcels(String phone) throws Exception {
		App.click(home(phone), R.id.tvDeliver);
		Activity my = App.next();
		assertTrue(my instanceof MyExpressActivity);
		assertTrue(settled(my));
		return my;
	}

	/** Waits until the screen's loading dialog is gone: its list has come back. */
	static boolean settled(final Activity a) throws Exception {
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !((BaseActivity) a).pd.isShowing();
			}
		});
	}

	/** Waits until the list holds this many rows. */
	static boolean rows(final ListView list, final int n) throws Exception {
		return App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		});
	}

	/** Row i as the list's adapter draws it (the screen is too short to lay every row out). */
	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String rowText(ListView list, int i, int id) {
		return ((TextView) row(list, i).findViewById(id)).getText().toString();
	}

	static void tapRow(ListView list, int i) {
		list.performItemClick(row(list, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the view with this id inside row i. */
	static void clickInRow(ListView list, int i, int id) {
		row(list, i).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
