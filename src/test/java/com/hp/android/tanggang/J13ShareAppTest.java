/*
 * From the Myself screen, the share button must start a chooser whose inner intent meets two
 * checks. Its text must end with the download link built from the stub server's base URL, and its
 * stream must point at a non-empty file. Row 5 then opens the QR screen. Once its image view holds
 * a bitmap, read decodes it with ZXing, and the text must equal the same link. Native graphics
 * mode lets getPixels return the drawn pixels.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.hp.android.tanggang.activity.MyselfActivity;
import com.hp.android.tanggang.activity.QrcodeActivity;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** J13: the app's download link shared from My page, and shown as a QR code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class J13ShareAppTest {

	@Test
	public void theDownloadLinkIsSharedWithItsQrCodeAndShownAsOne() throws Exception {
		StubServer s = App.server();
		String link = s.baseUrl() + "file/download?attachType=U&idKey=estate-2.0.apk";
		Activity home = J10EditProfileTest.home(J05NewDeviceTest.PHONE, "123456");
		App.click(home, R.id.myself_field);
		Activity myself = App.next();
		assertTrue(myself instanceof MyselfActivity);

		App.click(myself, R.id.share_img);
		// One-element array so the anonymous Callable can keep the intent it finds, since captured
		// locals must stay final.
		final Intent[] chooser = new Intent[1];
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll takes the next started activity off Robolectric's record, so an intent
				// seen here is consumed.
				chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return chooser[0] != null;
			}
		}));
		assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
		Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
		Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's path is opened as a plain file; a length above zero shows the shared
		// image was written.
		assertTrue(new File(image.getPath()).length() > 0);

		Activity qr = J10EditProfileTest.row(myself, 5);
		assertTrue(qr instanceof QrcodeActivity);
		final ImageView code = (ImageView) qr.findViewById(R.id.imageView3);
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return code.getDrawable() instanceof BitmapDrawable;
			}
		}));
		assertEquals(link, read(((BitmapDrawable) code.getDrawable()).getBitmap()));
	}

	/** The text of the QR code drawn straight (no photo) in the bitmap. */
	static String read(Bitmap b) throws Exception {
		// Pixels are copied with a stride equal to the width, giving the row-major ARGB ints that
		// RGBLuminanceSource expects.
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		// PURE_BARCODE tells the reader the image holds only an unrotated code with a clean
		// border; if no code is found, decode throws.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}
}
