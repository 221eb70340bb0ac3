package com.hp.android.tanggang;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import estate.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the app as its host does: starts the activities and services it asks for, lets its worker threads and
 * delayed messages run in real time, and prints each screen it reaches. One stand-in server serves the whole JVM
 * (HttpUtil.SERVER is read once); each test starts from data.json again.
 */
public final class App {
	static StubServer server;
	static boolean quiet;

	private App() {
	}

	/** The stand-in server, fresh from data.json, with the app pointed at it. */
	static StubServer server() throws Exception {
		if (server == null) {
			server = StubServer.start();
			System.setProperty("estate.server", server.baseUrl());
		}
		server.reset();
		seeded = server.state().getAsJsonArray("orders").size();
		return server;
	}

	/** The orders of data.json, which the server holds before those the app makes. */
	static int seeded;

	/** The orders the app made since the server was reset, oldest first. */
	static com.google.gson.JsonArray made() {
		com.google.gson.JsonArray all = server.state().getAsJsonArray("orders"), out = new com.google.gson.JsonArray();
		for (int i = seeded; i < all.size(); i++)
			out.add(all.get(i));
		return out;
	}

	/** Launches the launcher, as the host does. */
	static Activity launch() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), com.hp.android.tanggang.activity.FirstPageActivity.class));
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, intent).setup().get();
		startServices();
		show(a);
		return a;
	}

	/** Runs the app until it starts another screen, then opens that screen; null when none comes within 10 s. */
	static Activity next() throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = startedScreen();
				return started[0] != null;
			}
		});
		return started[0] == null ? null : start(started[0]);
	}

	/** Follows the screens the app opens until it stops on one of the given class. */
	static Activity until(Class<? extends Activity> screen) throws Exception {
		Activity a;
		do {
			a = next();
		} while (a != null && !screen.isInstance(a));
		return a;
	}

	/** The next intent the app started for an activity of its own, starting the services it asked for on the way. */
	static Intent startedScreen() {
		startServices();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (i == null || i.getComponent() == null || !i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
			return null;
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	private static void startServices() {
		Intent s;
		while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				Robolectric.buildService((Class<? extends Service>) Class.forName(s.getComponent().getClassName()), s).create().startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets time pass (the main looper's clock with it) until the condition holds or 10 s are gone. */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** Lets ms of app time pass. */
	static void pass(long ms) throws Exception {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	static boolean toastShown(final String text) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	/** Waits for an alert dialog and presses its button (AlertDialog.BUTTON_POSITIVE or BUTTON_NEGATIVE). */
	static AlertDialog press(final int button) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (!quiet)
			System.out.println("   [dialog] " + shadowOf(d).getMessage() + " -> " + d.getButton(button).getText());
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/** Hands the result of a screen started for a result back to the screen that started it, as the host does. */
	static void returnResult(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean finishes(final Activity a) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The texts a person sees on the screen. */
	static List<String> texts(Activity a) {
		List<String> out = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	static void show(Activity a) {
		if (!quiet)
			System.out.println("== " + a.getClass().getSimpleName() + " " + texts(a));
	}

	/** Draws the screen into a PNG (needs GraphicsMode NATIVE). */
	static void savePng(Activity a, File file) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
	private static final List<Activity> left = new ArrayList<Activity>();

	/** Pauses and stops a screen as the host does when it opens another on top; resume then only restarts it. */
	static void leave(Activity a) {
		android.app.Instrumentation i = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
		left.add(a);
	}

	/** Brings a screen to the front again after the one it started has finished, as the host does (stop, restart, resume). */
	static void resume(Activity a) {
		android.app.Instrumentation i = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		if (!left.remove(a)) {
			i.callActivityOnPause(a);
			i.callActivityOnStop(a);
		}
		i.callActivityOnRestart(a);
		i.callActivityOnStart(a);
		i.callActivityOnResume(a);
		shadowOf(Looper.getMainLooper()).idle();
		show(a);
	}

	/** The row of a list on the screen that shows this text, or null. */
	static View row(Activity a, String text) {
		return row(a.getWindow().getDecorView(), text);
	}

	private static View row(View v, String text) {
		if (v instanceof android.widget.AdapterView) {
			ViewGroup list = (ViewGroup) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> out = new ArrayList<String>();
				collect(list.getChildAt(i), out);
				if (out.contains(text))
					return list.getChildAt(i);
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), text);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Answers the next screen of another app that a started for a result (camera, gallery, crop), as the host does; returns its intent. */
	static Intent answer(Activity a, int resultCode, Intent data) {
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(asked.intent, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
		return asked.intent;
	}


	/** The row at position of the list view listId, as its adapter draws it (footers included). */
	static View row(Activity a, int listId, int position) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) a.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the row at position of the list view listId. */
	static void clickRow(Activity a, int listId, int position) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) a.findViewById(listId);
		list.performItemClick(row(a, listId, position), position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts of each row of the list view listId, joined by spaces, one string a row. */
	static List<String> rows(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < ((android.widget.AdapterView<?>) a.findViewById(listId)).getCount(); i++) {
			List<String> t = new ArrayList<String>();
			collect(row(a, listId, i), t);
			out.add(String.join(" ", t));
		}
		return out;
	}

	/** Takes the next intent the app sent to another app (camera, gallery, dialer), for the test to answer as that app does. */
	static Intent outside() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Shows the scanner (decoding.CaptureActivity) a camera frame holding this code, through Robolectric's camera
	 * shadow: the preview surface comes up, the camera it opened delivers one NV21 frame (the picture as the
	 * portrait screen shows it, turned as the sensor sees it). The scanner then returns its result and finishes.
	 */
	static void scan(Activity capture, String text, com.google.zxing.BarcodeFormat format) throws Exception {
		android.view.SurfaceView view = (android.view.SurfaceView) capture.findViewById(R.id.preview_view);
		for (android.view.SurfaceHolder.Callback c : new ArrayList<android.view.SurfaceHolder.Callback>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
			c.surfaceCreated(view.getHolder());
		android.hardware.Camera camera = org.robolectric.util.ReflectionHelpers.getField(capture, "camera");
		android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
		int w = size.width, h = size.height;
		com.google.zxing.common.BitMatrix code = new com.google.zxing.MultiFormatWriter().encode(text, format, h * 3 / 4, w / 2);
		int left = (h - code.getWidth()) / 2, top = (w - code.getHeight()) / 2;
		byte[] frame = new byte[w * h * 3 / 2];
		java.util.Arrays.fill(frame, (byte) 128);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int col = h - 1 - y - left, row = x - top;
				boolean dark = col >= 0 && row >= 0 && col < code.getWidth() && row < code.getHeight() && code.get(col, row);
				frame[y * w + x] = (byte) (dark ? 0 : 255);
			}
		shadowOf(camera).invokePreviewCallback(frame);
		if (!finishes(capture))
			throw new AssertionError("the scanner read nothing from the frame");
	}
}
