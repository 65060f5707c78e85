/*
 * Checks that the clock screen shows its date, time, AM/PM and weekday, keeps ticking after the
 * activity is stopped and restarted and after the screen is reopened, and returns to the main
 * screen on quit and on the back key.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;

public class ClockTest extends AppTestBase {

	/**
	 * Overwrites the time with "--" and waits for the clock's next update to replace it, so text
	 * left over from an earlier tick cannot pass.
	 */
	void waitForTick() {
		TextView time = view(R.id.clock_time);
		time.setText("--");
		waitUntil(() -> !"--".equals(time.getText().toString()));
	}

	@Test
	public void theClockShowsTheTimeEachSecondAndReturnsToTheMainScreen() throws Exception {
		startLinked();
		tap(view(R.id.clock_btn));
		waitForMode(GlobalData.display_mode.CLOCK_MODE);
		waitForTick();
		assertTrue(text(R.id.clock_date).matches("\\d\\d\\.\\d\\d"));
		assertTrue(text(R.id.clock_time).matches("\\d\\d:\\d\\d"));
		assertTrue(text(R.id.clock_period).matches("AM|PM"));
		assertTrue(text(R.id.clock_dayofweek).trim().length() > 0);

		// after the app was stopped on the clock, the clock ticks again, and again when it is reopened
		controller.pause().stop().restart().start().resume();
		waitForTick();
		view(R.id.clock_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.MAIN_MODE);
		tap(view(R.id.clock_btn));
		waitForMode(GlobalData.display_mode.CLOCK_MODE);
		waitForTick();
		// The back key goes straight to the activity's onKeyUp.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitForMode(GlobalData.display_mode.MAIN_MODE);
	}
}
