/*
 * Follows the app's start from the launcher: the first launch goes through the intro and the
 * splash to phone input, and a stored first flag of N skips the intro. The other cases make the
 * stub server offer an update, make that update required, or stop the server, and check how the
 * splash reacts to each.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ProgressBar;

import com.hp.android.tanggang.activity.FirstStartActivity;
import com.hp.android.tanggang.activity.InputPhoneActivity;
import com.hp.android.tanggang.activity.SplashActivity;
import com.hp.android.tanggang.util.InformationUtil;

import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the start, from the launcher through the intro and the splash (guest session, dictionaries, update). */
@RunWith(RobolectricTestRunner.class)
public class J01StartTest {

	@Test
	public void firstLaunchShowsIntroThenSplashThenPhoneInput() throws Exception {
		App.server();
		// The launcher finishes at once after starting the next screen, which next() then opens.
		assertTrue(App.launch().isFinishing());
		Activity intro = App.next();
		assertTrue(intro instanceof FirstStartActivity);
		App.click(intro, R.id.start_btn);
		assertTrue(App.next() instanceof SplashActivity);
		assertTrue(App.next() instanceof InputPhoneActivity);
		// A stored woType entry that holds an id shows the start saved data fetched from the
		// server before it moved on.
		assertTrue(InformationUtil.getCommonStorageData(RuntimeEnvironment.getApplication(), "woType").contains("id"));
		// a later launch skips the intro
		App.launch();
		assertTrue(App.next() instanceof SplashActivity);
	}

	@Test
	public void updateDownloadsWithProgressAndHandsTheFileToTheInstaller() throws Exception {
		App.server().setUpdate(true);
		final Activity splash = splash();
		App.press(AlertDialog.BUTTON_POSITIVE);
		final Intent[] install = new Intent[1];
		assertTrue(App.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The installer is another app's activity, so it is taken straight from the
				// application; next() would ignore it because it keeps only screens of the app's
				// own package.
				install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return install[0] != null;
			}
		}));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// More app time lets the download's last progress update reach the bar before the bar is
		// read.
		App.pass(100);
		assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progressBar1)).getProgress());
	}

	@Test
	public void cancellingTheForcedUpdateClosesTheApp() throws Exception {
		StubServer s = App.server();
		s.setUpdate(true);
		synchronized (s) {
			// With upInd set to Y, declining the offered version must close the app instead of
			// letting it go on.
			s.state().getAsJsonObject("appVersion").addProperty("upInd", "Y");
		}
		Activity splash = splash();
		App.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void withNoServerTheSplashReportsTheNetworkAndCloses() throws Exception {
		StubServer s = App.server();
		s.stop();
		try {
			Activity splash = splash();
			assertTrue(App.toastShown("网络异常,请稍后重试"));
			// The splash does not finish at the toast; it finishes only after app time passes.
			App.pass(2100);
			assertTrue(splash.isFinishing());
		} finally {
			// The server restarts on the same port because HttpUtil reads the server address once
			// per JVM, and later tests reuse it.
			App.server = StubServer.start(s.port());
		}
	}

	private static Activity splash() throws Exception {
		// first = N marks the intro as seen, so the launcher goes straight to the splash.
		InformationUtil.setStorageInfo(RuntimeEnvironment.getApplication(), "first", "N");
		App.launch();
		Activity splash = App.next();
		assertNotNull(splash);
		return splash;
	}
}
