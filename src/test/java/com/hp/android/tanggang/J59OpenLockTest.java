/*
 * Starts the locksmith screen directly, presses call, and checks the toast and the ACTION_DIAL
 * intent with its tel: address. ACTION_DIAL only opens the dialer with the number filled in, so no
 * call is placed.
 */
package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.hp.android.tanggang.activity.OpenLockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J59: the locksmith screen, started from its manifest entry, hands the locksmith's number to the dialer. */
@RunWith(RobolectricTestRunner.class)
public class J59OpenLockTest {

	@Test
	public void theCallButtonDialsTheLocksmith() throws Exception {
		Activity lock = App.start(new Intent(RuntimeEnvironment.getApplication(), OpenLockActivity.class));
		App.click(lock, R.id.call);
		assertEquals("呼叫统一开锁公司", App.toast());
		Intent dial = shadowOf(lock).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:000-00000000", dial.getDataString());
	}
}
