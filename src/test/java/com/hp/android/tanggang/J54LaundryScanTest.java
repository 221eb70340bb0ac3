/*
 * Checks the laundry handover by QR code between resident and staff. The resident pays a laundry
 * order, and qrCode decodes the QR bitmap that the order's detail screen draws. Staff open the
 * laundry screen, and scan feeds that text to the capture screen and returns its result. The
 * server's orderStatus is read after each scan: C after pickup, D after delivery. Between the
 * scans, the order is stepped on the server and the resident asks for delivery, which changes the
 * code's third field from B to L.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.hp.android.tanggang.activity.AdminLaundryActivity;
import com.hp.android.tanggang.activity.LaundryBillDetailActivity;
import com.hp.android.tanggang.decoding.CaptureActivity;

import java.util.concurrent.Callable;

import estate.stub.LaundryApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J54: the staff's laundry screen lists the community's orders; scanning the QR code the resident's order shows confirms its pickup, later its delivery. */
@RunWith(RobolectricTestRunner.class)
public class J54LaundryScanTest {

	@Test
	public void scanningTheOrdersQrCodeConfirmsThePickupAndLaterTheDelivery() throws Exception {
		App.server();
		J25ParcelsWaitingTest.home("13800000001");
		Activity bill = J43LaundryOrdersTest.pay(J42LaundryOrderTest.order(), 1, 0);
		String orderId;
		// The order id is read from the server under its lock, then compared with the id inside
		// the decoded code.
		synchronized (App.server) {
			orderId = J42LaundryOrderTest.order(0).get("orderId").getAsString();
		}
		String code = qrCode((ListView) bill.findViewById(R.id.listView1), "揽件中");
		assertEquals("laundry_detail;" + orderId + ";B;C0001", code);

		Activity staff = staff(1);
		assertTrue(J03PasswordLoginTest.shows(staff, R.id.cell_text, "金湖花园"));
		scan(staff, code);
		assertTrue(App.toastShown("洗衣揽件成功"));
		assertEquals("C", status());
		// The order is stepped twice on the server, and each step must report true, before the
		// resident's query list is checked.
		assertTrue(LaundryApi.step(App.server, orderId));
		assertTrue(LaundryApi.step(App.server, orderId));

		Activity query = J43LaundryOrdersTest.billQuery();
		ListView list = (ListView) query.findViewById(R.id.listView1);
		assertTrue(J25ParcelsWaitingTest.rows(list, 1));
		J25ParcelsWaitingTest.clickInRow(list, 0, R.id.send_btn);
		J42LaundryOrderTest.item(0);
		assertTrue(App.toastShown("请求派件成功,请等待示例便民驿站员工上门送件"));
		code = qrCode(list, "待派送");
		assertEquals("laundry_detail;" + orderId + ";L;C0001", code);

		// A new staff screen is started for the second scan, again with one order listed.
		scan(staff(1), code);
		assertTrue(App.toastShown("洗衣派送成功"));
		assertEquals("D", status());
	}

	/** Opens the order of the list's first row once it shows this state; decodes the QR code its detail screen draws. */
	static String qrCode(ListView list, String state) throws Exception {
		assertTrue(J43LaundryOrdersTest.shows(list, 0, state));
		J25ParcelsWaitingTest.tapRow(list, 0);
		final Activity detail = App.next();
		assertTrue(detail instanceof LaundryBillDetailActivity);
		// The QR area is read only once it is shown, so the bitmap is taken after the detail has
		// loaded.
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.qrfield).isShown();
			}
		}));
		Bitmap b = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.imageView3)).getDrawable()).getBitmap();
		// The array holds width × height ARGB ints, for example 40000 for a 200 × 200 bitmap.
		// getPixels fills it row by row with a stride equal to the width.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// ZXing turns the pixels into luminance, binarizes them and decodes the QR code. decode
		// throws when it finds no code, which fails the test.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))))
				.getText();
	}

	/** The staff member scans this code from the laundry screen's camera icon. */
	static void scan(Activity staff, String code) throws Exception {
		App.click(staff, R.id.camera);
		Activity capture = App.next();
		assertTrue(capture instanceof CaptureActivity);
		App.scan(capture, code, BarcodeFormat.QR_CODE);
		App.returnResult(capture, staff);
	}

	/** Staff 13900000001 logs in; the host starts AdminLaundryActivity, which lists this many orders of the community. */
	static Activity staff(final int orders) throws Exception {
		J25ParcelsWaitingTest.home("13900000001");
		// The laundry screen is started directly by Intent, not through a home tile.
		final Activity a = App.start(new Intent(RuntimeEnvironment.getApplication(), AdminLaundryActivity.class));
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the unwrapped adapter holds exactly the expected number of orders.
				return rows(a).getCount() == orders;
			}
		}));
		return a;
	}

	/** Clicks the view with this id in row i of the staff's order list, as its adapter draws it. */
	static void clickInRow(Activity staff, int i, int id) {
		ListView list = ((PullToRefreshListView) staff.findViewById(R.id.listView1)).getRefreshableView();
		// The row is inflated fresh from the adapter, so the click reaches its listener even when
		// the row is off screen. Idling the main looper then runs the work the click posted.
		rows(staff).getView(i, null, list).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListAdapter rows(Activity staff) {
		ListView list = ((PullToRefreshListView) staff.findViewById(R.id.listView1)).getRefreshableView();
		ListAdapter a = list.getAdapter();
		// A list with header or footer views wraps its data adapter in a HeaderViewListAdapter.
		// Unwrapping it makes counts and positions refer to orders only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static String status() {
		synchronized (App.server) {
			// orderStatus of the first stored laundry order, read under the server's lock.
			return J42LaundryOrderTest.order(0).get("orderStatus").getAsString();
		}
	}
}
