package com.hp.android.tanggang;

import android.app.Activity;

import com.hp.android.tanggang.activity.FirstStartActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the launcher against the stand-in server, each screen printed, the last one saved as
 * target/last-screen.png. Run with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		App.server();
		Activity screen = App.launch();
		for (Activity next = App.next(); next != null; next = App.next()) {
			screen = next;
			if (screen instanceof FirstStartActivity)
				App.click(screen, R.id.start_btn);
		}
		App.savePng(screen, new File("target/last-screen.png"));
	}
}
