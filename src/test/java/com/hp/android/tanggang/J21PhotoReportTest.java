/*
 * Adds a photo report through the add screen and checks both the list and the server record.
 * reports() logs in, opens the report tab and waits for rows. The test fills in title, note and
 * place, attaches a photo with J19's pickPhoto() and submits. It then expects the new report as
 * the first of three rows and a report T1003 whose takePhoto key is in the uploads map. report()
 * searches the takeReadily array and is reused by J22.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AddWorkOrderPhotoActivity;
import com.hp.android.tanggang.activity.PropertyAddPictureActivity;
import com.hp.android.tanggang.activity.PropertyTakePictureActivity;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: a photo report with title, note, place and photo is stored with its photo and listed first. */
@RunWith(RobolectricTestRunner.class)
public class J21PhotoReportTest {

	@Test
	public void aReportWithAPhotoIsStoredAndListed() throws Exception {
		StubServer s = App.server();
		final Activity reports = reports("13800000001");
		App.click(reports, R.id.add);
		Activity add = App.next();
		assertTrue(add instanceof PropertyAddPictureActivity);
		App.type(add, R.id.etTitle, "井盖松动");
		App.type(add, R.id.etNote, "踩上去会晃,夜里有危险");
		App.type(add, R.id.etAddress, "金湖花园1号楼北侧");
		App.click(add, R.id.tvPicButton);
		Activity photo = App.next();
		assertTrue(photo instanceof AddWorkOrderPhotoActivity);
		J19RepairRequestTest.pickPhoto(photo, add);
		assertEquals("删除照片", J05NewDeviceTest.text(add, R.id.tvPicButton));
		App.click(add, R.id.submit_btn);
		assertTrue(App.toastShown("已添加"));
		assertTrue(App.finishes(add));
		App.returnResult(add, reports);
		// Two reports already listed plus the new one.
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.listView1).size() == 3));
		// The new report comes first, with its upload status after the title.
		assertTrue(App.rows(reports, R.id.listView1).get(0).startsWith("井盖松动 已上传"));
		synchronized (s) {
			JsonObject t = report(s, "T1003");
			assertEquals("踩上去会晃,夜里有危险", t.get("comments").getAsString());
			assertEquals("金湖花园1号楼北侧", t.get("takePosition").getAsString());
			// Only that the photo key exists in uploads is checked, not what is stored under it.
			assertTrue(s.state().getAsJsonObject("uploads").has(t.get("takePhoto").getAsString()));
		}
	}

	/** Logs in, opens 物业 and its 随手拍 tab with the list loaded. */
	static Activity reports(String phone) throws Exception {
		Activity property = J17NoticesTest.property(phone);
		App.click(property, R.id.rlSuishoupai);
		final Activity reports = App.next();
		assertTrue(reports instanceof PropertyTakePictureActivity);
		// Any row is enough; callers wait for exact counts.
		assertTrue(App.waitFor(() -> App.rows(reports, R.id.listView1).size() > 0));
		return reports;
	}

	/** The stand-in's photo report of this id, or null. */
	static JsonObject report(StubServer s, String takeId) {
		// Returns the first report whose takeId matches, or null when none does; J22 relies on the
		// null to prove a deletion.
		for (JsonElement e : s.state().getAsJsonArray("takeReadily")) {
			if (e.getAsJsonObject().get("takeId").getAsString().equals(takeId)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}
}
