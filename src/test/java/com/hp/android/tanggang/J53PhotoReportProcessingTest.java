/*
 * Follows one photo report through the staff's processing screen and back to the resident's list.
 * It checks the rows' joined texts and the server's record. The same complete_btn in row 1 moves
 * the report forward twice, and each step is awaited through App.waitFor until the row's text
 * changes.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hp.android.tanggang.activity.AdminPropertyPictureActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J53: staff with scope C000020 start on a resident's accepted photo report and finish it; the resident's list shows it done. */
@RunWith(RobolectricTestRunner.class)
public class J53PhotoReportProcessingTest {

	@Test
	public void aReportIsTakenOnAndFinished() throws Exception {
		StubServer s = App.server();
		final Activity reports = J50RepairWorkOrdersTest.staffTile(3);
		assertTrue(reports instanceof AdminPropertyPictureActivity);
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.lvItems).size() == 2));
		assertEquals("路灯损坏 2026-12-09 20:15:00 已接受 开始处理 取消", App.rows(reports, R.id.lvItems).get(1));

		// First press: 已接受 becomes 正在处理中, and the button text changes to 处理完成.
		App.row(reports, R.id.lvItems, 1).findViewById(R.id.complete_btn).performClick();
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.lvItems).get(1).equals("路灯损坏 2026-12-09 20:15:00 正在处理中 处理完成 取消")));
		App.row(reports, R.id.lvItems, 1).findViewById(R.id.complete_btn).performClick();
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.lvItems).get(1).equals("路灯损坏 2026-12-09 20:15:00 处理成功")));
		// After the second press, report T1001 on the server must hold status 3, read under the
		// server's lock.
		synchronized (s) {
			assertEquals("3", J21PhotoReportTest.report(s, "T1001").get("status").getAsString());
		}

		final Activity mine = J21PhotoReportTest.reports("13800000001");
		// The resident's list joins the same fields in another order: title, state, then time.
		assertTrue(App.waitFor(() -> App.rows(mine, R.id.listView1).contains("路灯损坏 处理成功 2026-12-09 20:15:00")));
	}
}
