/*
 * Checks the staff repair screens against the request that J19's test creates. The list shows that
 * request first, its detail opens the stored photo, and completing it updates both the list and
 * the stub's work order W1003; cancelling row 2 then marks W1001. repairs() and staffTile() let
 * other tests reach the admin repair list, or any admin tile by its tag.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AdminActivity;
import com.hp.android.tanggang.activity.AdminRepairActivity;
import com.hp.android.tanggang.activity.AdminRepairDetailActivity;
import com.hp.android.tanggang.activity.ImageViewActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J50: staff see the resident's repair request of J19 with its photo and complete it; another is cancelled from the list. */
@RunWith(RobolectricTestRunner.class)
public class J50RepairWorkOrdersTest {

	@Test
	public void aRequestWithItsPhotoIsCompletedAndAnotherCancelled() throws Exception {
		// The J19 test runs first to log the resident in and file request W1003 with a photo; the
		// App.server field then gives the stub that holds it.
		new J19RepairRequestTest().aRequestWithAPhotoIsListedAndItsPhotoStored();
		StubServer s = App.server;
		final Activity repairs = repairs(3);
		// The new request's date and time are not fixed, so the row matches each of them with \S+;
		// the older row 2 has fixed text, its buttons included.
		assertTrue(App.rows(repairs, R.id.listView1).get(0).matches("狮山雅苑8号1单元701室业主选择水电维修服务 \\S+ \\S+ 新生成"));
		assertEquals("金湖花园1号1单元502室业主选择水电维修服务 2026-12-10 09:30:00 已分配 完成 取消", App.rows(repairs, R.id.listView1).get(2));

		App.clickRow(repairs, R.id.listView1, 0);
		Activity detail = App.next();
		assertTrue(detail instanceof AdminRepairDetailActivity);
		assertEquals("卫生间下水堵塞", J05NewDeviceTest.text(detail, R.id.repair_title));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.field3).getVisibility());
		App.click(detail, R.id.photo);
		Activity photo = App.next();
		assertTrue(photo instanceof ImageViewActivity);
		// The image path ends in query parameters naming attachment type B and key W1003, which
		// ties the photo to this request.
		assertTrue(photo.getIntent().getStringExtra("imgpath").endsWith("attachType=B&idKey=W1003"));
		final ImageView img = (ImageView) photo.findViewById(R.id.img);
		assertTrue(App.waitFor(() -> img.getDrawable() instanceof GlideBitmapDrawable));
		// The photo screen is finished directly to get back to the detail screen.
		photo.finish();
		App.click(detail, R.id.complete_btn);
		assertTrue(App.toastShown("维修已完成"));
		assertTrue(App.finishes(detail));
		// Resuming the list lets it show the completed row, and the test then polls until row 0
		// ends with 已处理.
		App.resume(repairs);
		assertTrue(App.waitFor(() -> App.rows(repairs, R.id.listView1).get(0).endsWith("已处理")));
		synchronized (s) {
			JsonObject wo = J19RepairRequestTest.workOrder(s, "W1003");
			assertEquals("C", wo.get("workOrderStatus").getAsString());
			assertEquals("K000003", wo.get("assignWorker").getAsString());
		}

		App.row(repairs, R.id.listView1, 2).findViewById(R.id.cancel_btn).performClick();
		assertTrue(App.waitFor(() -> App.rows(repairs, R.id.listView1).get(2).endsWith("已撤销")));
		synchronized (s) {
			assertEquals("D", J19RepairRequestTest.workOrder(s, "W1001").get("workOrderStatus").getAsString());
		}
	}

	/** The staff member logs in, opens 管理 on home and its repair tile; waits for the list of n orders. */
	static Activity repairs(final int n) throws Exception {
		final Activity repairs = staffTile(1);
		assertTrue(repairs instanceof AdminRepairActivity);
		assertTrue(App.waitFor(() -> App.rows(repairs, R.id.listView1).size() == n));
		return repairs;
	}

	/** The staff member logs in, opens 管理 on home and the tile with this tag (0 parcels, 1 repairs, 3 photo reports). */
	static Activity staffTile(int tag) throws Exception {
		App.click(J25ParcelsWaitingTest.home("13900000001"), R.id.register_field);
		Activity admin = App.next();
		assertTrue(admin instanceof AdminActivity);
		for (int icon : new int[] { R.id.icon1_img, R.id.icon2_img, R.id.icon3_img, R.id.icon4_img }) {
			// Every icon whose tag equals the wanted Integer is clicked, and App.next() returns
			// the screen that opened.
			if (Integer.valueOf(tag).equals(admin.findViewById(icon).getTag())) {
				App.click(admin, icon);
			}
		}
		return App.next();
	}
}
