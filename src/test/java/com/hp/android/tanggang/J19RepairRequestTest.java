/*
 * Files a repair request through the add screen and checks both the repair list and the work order
 * the server stores. The first test picks an address, keeps the default time, types a title and
 * description, attaches a gallery photo with pickPhoto() and submits. It then expects a third list
 * row and a work order W1003 whose attachment is in the uploads map. The second test leaves the
 * description empty and expects a refusal with no W1003. Each sub-screen hands its result back to
 * the add screen through App.returnResult before the next field is checked.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.android.tanggang.activity.AddRepairRequestActivity;
import com.hp.android.tanggang.activity.AddWorkOrderPhotoActivity;
import com.hp.android.tanggang.activity.PropertyRepairActivity;
import com.hp.android.tanggang.activity.SelectAddressActivity;
import com.hp.android.tanggang.activity.SelectTimeActivity;

import java.io.File;
import java.io.FileOutputStream;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J19: a repair request with address, time, description and a photo from the gallery; listed, and the photo kept. */
@RunWith(RobolectricTestRunner.class)
public class J19RepairRequestTest {
	/**
	 * The logged-in user whose work orders fill the repair list.
	 */
	static final String PHONE = "13800000001";

	@Test
	public void aRequestWithAPhotoIsListedAndItsPhotoStored() throws Exception {
		StubServer s = App.server();
		final Activity repair = repairs(PHONE);
		App.click(repair, R.id.add);
		Activity add = App.next();
		assertTrue(add instanceof AddRepairRequestActivity);
		App.click(add, R.id.rlSelectAddress);
		Activity address = App.next();
		assertTrue(address instanceof SelectAddressActivity);
		// Second address row; the full address checked below belongs to that row.
		App.clickRow(address, R.id.listView1, 1);
		App.click(address, R.id.confirm);
		App.returnResult(address, add);
		assertEquals("狮山雅苑8号1单元701室", J05NewDeviceTest.text(add, R.id.address));
		App.click(add, R.id.rlSelectTime);
		Activity time = App.next();
		assertTrue(time instanceof SelectTimeActivity);
		// Confirming without a choice keeps the default time, which the add screen then shows.
		App.click(time, R.id.confirm);
		App.returnResult(time, add);
		assertEquals("立即", J05NewDeviceTest.text(add, R.id.time));
		App.type(add, R.id.edit_title, "卫生间下水堵塞");
		App.type(add, R.id.edit_situation, "洗手池下水很慢,疏通剂无效");
		App.click(add, R.id.tvPicButton);
		Activity photo = App.next();
		assertTrue(photo instanceof AddWorkOrderPhotoActivity);
		pickPhoto(photo, add);
		// Once a photo is attached, the photo button's label changes to the delete label.
		assertEquals("删除照片", J05NewDeviceTest.text(add, R.id.tvPicButton));

		App.click(add, R.id.submit_btn);
		assertTrue(App.toastShown("报修单提交成功"));
		assertTrue(App.finishes(add));
		App.returnResult(add, repair);
		// Two orders already listed plus the new one make three rows, with the new one in row 0.
		assertTrue(App.waitFor(() -> App.rows(repair, R.id.listView1).size() == 3));
		assertTrue(App.rows(repair, R.id.listView1).get(0).startsWith("卫生间下水堵塞 新生成 立即"));
		synchronized (s) {
			// W1003 is the id expected for the newly created work order.
			JsonObject wo = workOrder(s, "W1003");
			assertEquals("狮山雅苑8号1单元701室", wo.get("addrDesc").getAsString());
			assertEquals("K000001", wo.get("customerId").getAsString());
			assertEquals("M0001", wo.get("merchantCode").getAsString());
			// The attachment field names a key in the server's uploads map, and the content stored
			// under it must not be empty.
			assertFalse(s.state().getAsJsonObject("uploads").get(wo.get("attachment").getAsString()).getAsString().isEmpty());
		}
	}

	@Test
	public void aRequestWithoutDescriptionIsNotSent() throws Exception {
		StubServer s = App.server();
		Activity repair = repairs(PHONE);
		App.click(repair, R.id.add);
		Activity add = App.next();
		App.type(add, R.id.edit_title, "卫生间下水堵塞");
		App.click(add, R.id.submit_btn);
		assertTrue(App.toastShown("请输入情况说明"));
		// The refusal keeps the add screen open so the description can still be filled in.
		assertFalse(add.isFinishing());
		synchronized (s) {
			// No order was created, so workOrder finds no match and returns null.
			assertEquals(null, workOrder(s, "W1003"));
		}
	}

	/** Logs in, opens 物业 and its 报修 tab with the list loaded. */
	static Activity repairs(String phone) throws Exception {
		Activity property = J17NoticesTest.property(phone);
		App.click(property, R.id.repair_field);
		final Activity repair = App.next();
		assertTrue(repair instanceof PropertyRepairActivity);
		// Any row is enough here; callers wait for exact counts themselves.
		assertTrue(App.waitFor(() -> App.rows(repair, R.id.listView1).size() > 0));
		return repair;
	}

	/** Answers the photo screen's gallery as the gallery app does: a picture picked, its file:// Uri; the photo goes back to caller. */
	static void pickPhoto(Activity photo, Activity caller) throws Exception {
		App.click(photo, R.id.gallery_field);
		// App.outside() gives the intent the photo screen sent out of the app, which must be a
		// pick request.
		Intent gallery = App.outside();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Writes a real 64 by 48 JPEG into the cache so the app can open the picked file through
		// its Uri.
		File picked = new File(photo.getCacheDir(), "IMG_20261217.jpg");
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(40, 120, 200));
		FileOutputStream stream = new FileOutputStream(picked);
		picture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		stream.close();
		// Delivers RESULT_OK with a file Uri to the photo screen, as the gallery would on a pick.
		shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(App.finishes(photo));
		App.returnResult(photo, caller);
		// The picked file must still exist after the photo has gone back to the caller.
		assertTrue(picked.exists());
	}

	/** The stand-in's work order of this id. */
	static JsonObject workOrder(StubServer s, String id) {
		// Linear search: the first order whose workOrderId matches is returned, and null when none
		// does.
		for (JsonElement e : s.state().getAsJsonArray("workOrders")) {
			if (e.getAsJsonObject().get("workOrderId").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}
}
