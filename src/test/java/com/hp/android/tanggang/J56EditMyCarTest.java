/*
 * Runs the car photo flow: the edit screen opens the photo screen, whose gallery request gets its
 * result by hand, and the photo comes back to the edit screen. Robolectric starts no gallery app.
 * The test therefore writes a small PNG to the cache directory and delivers its file URI as the
 * picked image.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.hp.android.tanggang.activity.AddWorkOrderPhotoActivity;
import com.hp.android.tanggang.car.EditMyCarActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J56: my car's edit screen takes a photo through the photo screen, keeps it under the user's name, then submits. */
@RunWith(RobolectricTestRunner.class)
public class J56EditMyCarTest {

	@Test
	public void aGalleryPhotoIsKeptAndShownThenSubmitToasts() throws Exception {
		App.server();
		Activity car = J55MyCarTest.carHome();
		App.click(car, R.id.tvEditButton);
		final Activity edit = App.next();
		assertTrue(edit instanceof EditMyCarActivity);
		App.click(edit, R.id.tvPicButton);
		final Activity photo = App.next();
		assertTrue(photo instanceof AddWorkOrderPhotoActivity);

		App.click(photo, R.id.gallery_field);
		// The photo screen must ask for a result with ACTION_PICK; this intent is reused to
		// address the result.
		Intent gallery = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "car.png");
		FileOutputStream fos = new FileOutputStream(picked);
		// A blank 64×48 ARGB bitmap, compressed losslessly, gives a decodable PNG at the URI.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		shadowOf(photo).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(App.finishes(photo));
		App.returnResult(photo, edit);

		// Once a photo is held, the picture button reads 删除照片. The image must also exist under
		// external storage, named after the logged-in user's number.
		assertEquals("删除照片", J05NewDeviceTest.text(edit, R.id.tvPicButton));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "sdy/mycar/13800000001.png").exists());
		App.click(edit, R.id.tvSubmitButton);
		assertEquals("TODO", App.toast());
	}
}
