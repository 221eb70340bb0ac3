/*
 * Has staff confirm the handover of two parcels from the identify screen, one through a scanned QR
 * code and one through a typed number and code, then checks the toasts and the parcel state held
 * by the stub.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.hp.android.tanggang.activity.AdminExpressIdentifyActivity;
import com.hp.android.tanggang.activity.InputExpressInfoActivity;
import com.hp.android.tanggang.decoding.CaptureActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J48: staff hand a parcel over on the resident's pickup QR code; a typed number with a wrong code is refused. */
@RunWith(RobolectricTestRunner.class)
public class J48HandOverParcelTest {

	@Test
	public void theResidentsQrCodeSignsTheParcelForAndAWrongTypedCodeIsRefused() throws Exception {
		StubServer s = App.server();
		App.click(J47RecordParcelTest.staffParcels(), R.id.identify_field);
		Activity identify = App.next();
		assertTrue(identify instanceof AdminExpressIdentifyActivity);

		App.click(identify, R.id.imageView1);
		Activity capture = App.next();
		assertTrue(capture instanceof CaptureActivity);
		// The scanned text holds three '|'-separated fields; the first and last come back below as
		// the parcel number and as confirmCust.
		App.scan(capture, "SF1001234567|382615|K000001", BarcodeFormat.QR_CODE);
		// App.returnResult delivers the scan to the identify screen, and the toast checked next
		// follows from it.
		App.returnResult(capture, identify);
		assertTrue(App.toastShown("快递已签收成功"));
		JsonObject p = J26DoorDeliveryTest.parcel(s, "SF1001234567");
		assertEquals("C", p.get("expStatus").getAsString());
		assertEquals("K000001", p.get("confirmCust").getAsString());
		assertEquals("A", p.get("confirmType").getAsString());

		App.click(identify, R.id.imageView2);
		Activity input = App.next();
		assertTrue(input instanceof InputExpressInfoActivity);
		App.type(input, R.id.edit_orderid, "ZT7300112233");
		App.type(input, R.id.edit_code, "907340");
		App.click(input, R.id.confirm);
		App.returnResult(input, identify);
		assertTrue(App.toastShown("取件码不正确"));
		// A refused code leaves the typed parcel's expStatus unchanged at A.
		assertEquals("A", J26DoorDeliveryTest.parcel(s, "ZT7300112233").get("expStatus").getAsString());
	}
}
