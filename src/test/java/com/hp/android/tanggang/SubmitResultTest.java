package com.hp.android.tanggang;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.hp.android.tanggang.activity.SubmitResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The submit result screen, started from its manifest entry: its confirm button closes it. */
@RunWith(RobolectricTestRunner.class)
public class SubmitResultTest {

	@Test
	public void confirmCloses() throws Exception {
		Activity result = App.start(new Intent(RuntimeEnvironment.getApplication(), SubmitResultActivity.class));
		App.click(result, R.id.confirm);
		assertTrue(result.isFinishing());
	}
}
