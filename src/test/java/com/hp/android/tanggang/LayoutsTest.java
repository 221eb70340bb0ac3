/*
 * Inflates every layout resource found by reflection on R.layout. Each failure is collected with
 * the layout's name, so one run reports all broken layouts.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout opens: a layout that can't inflate breaks its screen's job. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		List<String> broken = new ArrayList<String>();
		for (Field f : R.layout.class.getFields()) {
			try {
				// A real LinearLayout parent with attachToRoot true makes inflation build layout
				// params as a screen's container would.
				inflater.inflate(f.getInt(null), new LinearLayout(RuntimeEnvironment.getApplication()), true);
			} catch (Exception e) {
				// The failure is kept and the loop goes on, so a later layout is still tried.
				broken.add(f.getName() + ": " + e);
			}
		}
		assertTrue(broken.toString(), broken.isEmpty());
	}
}
