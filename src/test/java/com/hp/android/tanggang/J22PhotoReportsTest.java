/*
 * Withdraws the report in row 1 and deletes the one in row 0, waiting for the list to update after
 * each tap. It then checks the server's records and opens the remaining row's details. After the
 * delete, the report that was in row 1 becomes row 0.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.PropertyTakePictureDetailsActivity;

import java.util.Arrays;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J22: one photo report withdrawn, another deleted; the list is what the server then holds; a row opens its details. */
@RunWith(RobolectricTestRunner.class)
public class J22PhotoReportsTest {

	@Test
	public void oneReportWithdrawnAnotherDeleted() throws Exception {
		StubServer s = App.server();
		final Activity reports = J21PhotoReportTest.reports("13800000001");
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.listView1).size() == 2));
		// Each row reads as title, status and time, with the later report first.
		assertEquals(Arrays.asList("垃圾未清运 处理成功 2026-12-11 08:40:00", "路灯损坏 已接受 2026-12-09 20:15:00"), App.rows(reports, R.id.listView1));

		// Withdrawing changes only the status text; the row stays in the list.
		App.row(reports, R.id.listView1, 1).findViewById(R.id.ivWithdraw).performClick();
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.listView1).get(1).equals("路灯损坏 已撤销 2026-12-09 20:15:00")));
		App.row(reports, R.id.listView1, 0).findViewById(R.id.ivDelete).performClick();
		// Deleting removes the row, leaving only the withdrawn report.
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.listView1).size() == 1));
		assertEquals("路灯损坏 已撤销 2026-12-09 20:15:00", App.rows(reports, R.id.listView1).get(0));
		synchronized (s) {
			// Status 5 is what the server records for the withdrawn T1001, and T1002 must be gone
			// entirely.
			assertEquals("5", J21PhotoReportTest.report(s, "T1001").get("status").getAsString());
			assertNull(J21PhotoReportTest.report(s, "T1002"));
		}
		// Row 0 is now the withdrawn report, so its details are the ones shown.
		App.clickRow(reports, R.id.listView1, 0);
		Activity details = App.next();
		assertTrue(details instanceof PropertyTakePictureDetailsActivity);
		assertEquals("路灯损坏", J05NewDeviceTest.text(details, R.id.tvTitle));
		assertEquals("2号楼前的路灯晚上不亮", J05NewDeviceTest.text(details, R.id.tvNote));
		assertEquals("金湖花园2号楼前", J05NewDeviceTest.text(details, R.id.tvAddress));
	}
}
