/*
 * Tracks a parcel twice from the query screen. The first time uses the first company and a typed
 * number. The second uses the second company and a number read by the camera screen from a
 * CODE_128 bar code. Each query opens a track screen, whose list's row count and titles are
 * checked. company goes through the company picker and passes its result back to the calling
 * screen.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.hp.android.tanggang.activity.ExpressQueryActivity;
import com.hp.android.tanggang.activity.ExpressTrackActivity;
import com.hp.android.tanggang.activity.SelectCompanyActivity;
import com.hp.android.tanggang.decoding.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: track a parcel by company and number, the number typed or read from its bar code by the camera. */
@RunWith(RobolectricTestRunner.class)
public class J29TrackParcelTest {

	@Test
	public void aTypedNumberAndAScannedBarCodeBothShowTheParcelsSteps() throws Exception {
		App.server();
		Activity my = J25ParcelsWaitingTest.myParcels("13800000001");
		App.click(my, R.id.query_field);
		Activity query = App.next();
		assertTrue(query instanceof ExpressQueryActivity);

		company(query, 0);
		assertEquals("顺丰速运", J05NewDeviceTest.text(query, R.id.company_name));
		App.type(query, R.id.edit_orderid, "SF1001234567");
		App.click(query, R.id.query_btn);
		Activity track = App.next();
		assertTrue(track instanceof ExpressTrackActivity);
		ListView steps = (ListView) track.findViewById(R.id.listView1);
		// SF1001234567 has four steps; rows 0 and 3 are checked as the two ends of the list.
		assertEquals(4, steps.getAdapter().getCount());
		assertEquals("[深圳市]顺丰速运 已收取快件", J25ParcelsWaitingTest.rowText(steps, 0, R.id.title));
		assertEquals("[苏州市]快件已由金湖花园物业代签收", J25ParcelsWaitingTest.rowText(steps, 3, R.id.title));
		track.finish();

		company(query, 1);
		App.click(query, R.id.camera);
		Activity capture = App.next();
		assertTrue(capture instanceof CaptureActivity);
		// The scanned number comes back into edit_orderid once the capture screen's result reaches
		// the query screen.
		App.scan(capture, "YT2026121701", BarcodeFormat.CODE_128);
		App.returnResult(capture, query);
		assertEquals("YT2026121701", J05NewDeviceTest.text(query, R.id.edit_orderid));
		App.click(query, R.id.query_btn);
		// The track screen for YT2026121701 has two steps.
		steps = (ListView) App.next().findViewById(R.id.listView1);
		assertEquals(2, steps.getAdapter().getCount());
		assertEquals("[杭州市]快件离开 杭州转运中心,发往 苏州转运中心", J25ParcelsWaitingTest.rowText(steps, 1, R.id.title));
	}

	/** Picks row i of SelectCompanyActivity, started from the screen's company field. */
	static void company(Activity screen, int i) throws Exception {
		App.click(screen, R.id.field1);
		Activity select = App.next();
		assertTrue(select instanceof SelectCompanyActivity);
		ListView list = (ListView) select.findViewById(R.id.listView1);
		// The picker lists five companies; after row i and confirm, the result goes back to
		// screen, which then shows the chosen name.
		assertTrue(J25ParcelsWaitingTest.rows(list, 5));
		J25ParcelsWaitingTest.tapRow(list, i);
		App.click(select, R.id.confirm);
		App.returnResult(select, screen);
	}
}
