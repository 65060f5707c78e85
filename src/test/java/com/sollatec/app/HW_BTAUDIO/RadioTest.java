/*
 * These tests check the radio screen. openRadio links and has the unit report mode 1, which opens
 * RADIO_MODE. Report frames fill the band, frequency, presets, search text and flags, which are
 * read back as text and as text colour, with 0xFFFFFFFF lit and 0x40FFFFFF dimmed. Taps and drags
 * send command 0x10/0x10 with a code for each control. The offline test tunes in the app itself
 * with a decimal-comma locale in force.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;

public class RadioTest extends AppTestBase {

	void openRadio() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, 1);
		waitForMode(GlobalData.display_mode.RADIO_MODE);
	}

	int color(int id) {
		return ((TextView) view(id)).getCurrentTextColor();
	}

	@Test
	public void theUnitsReportsFillTheRadioScreen() throws Exception {
		openRadio();
		// There are six presets in 6-wide fields; they follow the 4-wide band name, and a final 1
		// ends the frame.
		int[] presets = concat(field("87.50", 6), field("90.10", 6), field("95.30", 6),
				field("98.10", 6), field("101.7", 6), field("107.9", 6));
		unit.send(0x10, 0x01, concat(field("FM2", 4), presets, new int[] {1}));
		unit.send(0x10, 0x02, field("98.10", 6));
		unit.send(0x10, 0x04, field("SCN", 3));
		// Flag byte 0x03 shows ST and lights LOC; 0x00, sent below, shows MONO and dims LOC.
		unit.send(0x11, 0x01, 0x03, 0x00);
		unit.send(0x11, 0x02, 0, 0x08, 0, 0);
		waitUntil(() -> "98.10".equals(text(R.id.radio_freq)) && "SCN".equals(text(R.id.radio_tunner_search))
				&& color(R.id.radio_ams_flag) == 0xFFFFFFFF);
		assertEquals("FM2", text(R.id.radio_band));
		assertEquals("MHz", text(R.id.radio_freq_unit));
		assertEquals("87.50 MHz", text(R.id.radio_preset_btn1));
		assertEquals("107.9 MHz", text(R.id.radio_preset_btn6));
		assertEquals(View.VISIBLE, view(R.id.radio_tunner_search_layout).getVisibility());
		assertEquals("ST", text(R.id.radio_st_flag));
		assertEquals(0xFFFFFFFF, color(R.id.radio_loc_flag));

		unit.send(0x11, 0x01, 0x00, 0x00);
		waitUntil(() -> "MONO".equals(text(R.id.radio_st_flag)) && color(R.id.radio_loc_flag) == 0x40FFFFFF);

		// A trailing 1 shows the PTY name, and 2, sent next, hides its layout.
		unit.send(0x10, 0x03, concat(field("POP M", 8), new int[] {1}));
		waitUntil(() -> "POP M".equals(text(R.id.radio_pty_name)));
		assertEquals(View.VISIBLE, view(R.id.radio_pty_name_layout).getVisibility());
		unit.send(0x10, 0x03, concat(field("NEWS", 8), new int[] {2}));
		waitUntil(() -> view(R.id.radio_pty_name_layout).getVisibility() == View.INVISIBLE);
	}

	void drag(View v, float[][] points) {
		long down = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < points.length; i++) {
			// Every event shares the down time and is 1 ms later than the one before, which makes
			// one gesture of down, move, up; recycle returns each event to the pool.
			MotionEvent e = MotionEvent.obtain(down, down + i, actions[i], points[i][0], points[i][1], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}

	@Test
	public void theRadioControlsSendTheirCommands() throws Exception {
		openRadio();
		settle();
		// The codes are 8 for the right arrow, 9 for the left, 7 for band, and the preset number
		// for a preset, here 3.
		tap(view(R.id.radio_right_arrow));
		waitForFrame(0x10, 0x10, 8);
		settle();
		tap(view(R.id.radio_left_arrow));
		waitForFrame(0x10, 0x10, 9);
		settle();
		view(R.id.radio_band).performClick();
		waitForFrame(0x10, 0x10, 7);
		settle();
		view(R.id.radio_preset_btn3).performClick();
		waitForFrame(0x10, 0x10, 3);

		// the frequency dragged onto preset 5 stores it there
		settle();
		TextView freq = view(R.id.radio_freq);
		Button preset = view(R.id.radio_preset_btn5);
		android.graphics.Rect from = mode().getPos(freq), to = mode().getPos(preset);
		// Touch points are in the frequency view's own coordinates, so the target is the preset's
		// centre minus the frequency's top-left.
		drag(freq, new float[][] {{1, 1}, {to.centerX() - from.left, to.centerY() - from.top},
				{to.centerX() - from.left, to.centerY() - from.top}});
		waitForFrame(0x10, 0x20, 5);

		settle();
		View background = view(R.id.radio_background);
		tap(background);
		// A tap on the background sends the same mute request as the volume icon in LinkTest.
		waitForFrame(0x01, 0x20);
		settle();
		// A swipe right across the background sends 10, and a swipe left sends 11.
		drag(background, new float[][] {{10, 10}, {60, 12}, {120, 12}});
		waitForFrame(0x10, 0x10, 10);
		settle();
		drag(background, new float[][] {{120, 10}, {60, 12}, {10, 12}});
		waitForFrame(0x10, 0x10, 11);

		view(R.id.radio_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.MAIN_MODE);
	}

	@Test
	public void offlineTheArrowsTuneUnderADecimalCommaLocaleAndAfterTheSettings() {
		Locale locale = Locale.getDefault();
		// Germany's locale writes decimals with a comma, yet the frequency must still show a
		// point.
		Locale.setDefault(Locale.GERMANY);
		try {
			startApp();
			activity.mMain.ChangeMode(GlobalData.display_mode.RADIO_MODE);
			waitForMode(GlobalData.display_mode.RADIO_MODE);
			// Offline, the right arrow tunes in the app, and the first step shows 87.6.
			tap(view(R.id.radio_right_arrow));
			assertEquals("87.6", text(R.id.radio_freq));
			tap(view(R.id.radio_settingicon_layout));
			waitForMode(GlobalData.display_mode.SETTING_MODE);
			view(R.id.setting_quit_btn).performClick();
			waitForMode(GlobalData.display_mode.RADIO_MODE);
			// After going to settings and back, the left arrow still tunes, and it shows 108.0.
			tap(view(R.id.radio_left_arrow));
			assertEquals("108.0", text(R.id.radio_freq));
		} finally {
			// The default locale is restored so later tests do not run under the German one.
			Locale.setDefault(locale);
		}
	}
}
