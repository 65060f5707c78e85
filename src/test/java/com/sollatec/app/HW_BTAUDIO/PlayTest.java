/*
 * One play test runs twice through the parameterized runner, once for SD and once for USB. Each
 * parameter row gives the mode number the unit reports, the display mode expected, and twelve view
 * ids in a fixed order, so ids[k] is the same control in both layouts. The test opens play from a
 * unit report, fills it from track, time and status frames, then presses each control and waits
 * for its frame, and ends by quitting to the main screen.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** SD and USB play: the same class on the sd_ and usb_ ids. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayTest extends AppTestBase {
	/**
	 * The mode number the unit reports to open this play screen.
	 */
	final int unitMode;
	final GlobalData.display_mode mode;
	/**
	 * The ids are in this order: progress bar, file name, artist, current time, total time, time
	 * seek bar, play status, file name layout, right arrow, left arrow, setting icon layout, quit
	 * button.
	 */
	final int[] ids;

	/**
	 * The run name {1} labels each run with its display mode.
	 */
	@Parameters(name = "{1}")
	public static Collection<Object[]> media() {
		return Arrays.asList(new Object[][] {
				{2, GlobalData.display_mode.SD_MODE, new int[] {R.id.sd_progressbar, R.id.sd_filename,
						R.id.sd_artist, R.id.sd_current_time, R.id.sd_total_time, R.id.sd_time_seek_bar,
						R.id.sd_play_status, R.id.sd_filename_layout, R.id.sd_right_arrow,
						R.id.sd_left_arrow, R.id.sd_settingicon_layout, R.id.sd_quit_btn}},
				{3, GlobalData.display_mode.USB_MODE, new int[] {R.id.usb_progressbar, R.id.usb_filename,
						R.id.usb_artist, R.id.usb_current_time, R.id.usb_total_time, R.id.usb_time_seek_bar,
						R.id.usb_play_status, R.id.usb_filename_layout, R.id.usb_right_arrow,
						R.id.usb_left_arrow, R.id.usb_settingicon_layout, R.id.usb_quit_btn}}});
	}

	public PlayTest(int unitMode, GlobalData.display_mode mode, int[] ids) {
		this.unitMode = unitMode;
		this.mode = mode;
		this.ids = ids;
	}

	@Test
	public void playShowsTheUnitsTrackAndSendsItsControls() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, unitMode);
		waitForMode(mode);
		waitForFrame(0x12, 0x20, 0x11);
		// The progress bar shows until the first track report arrives.
		assertEquals(View.VISIBLE, view(ids[0]).getVisibility());

		unit.send(0x14, 0x02, concat(field("Song", 32), field("Singer", 32)));
		// Each time is sent as two bytes, 0 then 125 and 0 then 250, which shows as 02:05 (125 s
		// is 2 min 5 s) and 04:10; the seek bar takes 250 as its maximum and 125 as its progress.
		unit.send(0x14, 0x03, 0, 125, 0, 250);
		unit.send(0x14, 0x01, 1);
		// Status 1 shows Pause, and status 0 below shows "Play " with a trailing space, which the
		// exact comparison depends on.
		waitUntil(() -> text(ids[6]).equals("Pause") && text(ids[3]).equals("02:05"));
		assertEquals(View.INVISIBLE, view(ids[0]).getVisibility());
		assertEquals("Song", text(ids[1]).trim());
		assertEquals("Singer", text(ids[2]).trim());
		assertEquals("04:10", text(ids[4]));
		SeekBar time = view(ids[5]);
		assertEquals(250, time.getMax());
		assertEquals(125, time.getProgress());

		settle();
		// Touching the file name area sends a play-state request, 0 while playing and 1 once the
		// unit reports it paused.
		touch(view(ids[7]), MotionEvent.ACTION_DOWN);
		waitForFrame(0x14, 0x10, 0);
		unit.send(0x14, 0x01, 0);
		waitUntil(() -> text(ids[6]).equals("Play "));
		settle();
		touch(view(ids[7]), MotionEvent.ACTION_DOWN);
		waitForFrame(0x14, 0x10, 1);

		settle();
		// The right arrow sends 1 and the left arrow sends 2.
		tap(view(ids[8]));
		waitForFrame(0x14, 0x30, 1);
		settle();
		tap(view(ids[9]));
		waitForFrame(0x14, 0x30, 2);
		settle();
		time.setProgress(200);
		shadowOf(time).getOnSeekBarChangeListener().onStopTrackingTouch(time);
		// Releasing the seek bar at 200 sends 0, 200, the same two-byte layout as the time report.
		waitForFrame(0x14, 0x20, 0, 200);
		settle();
		tap(view(ids[10]));
		// The settings icon asks the unit for mode 8, the settings mode in MainScreenTest's button
		// table.
		waitForFrame(0x01, 0x10, 8);

		// Quit returns to the main screen without waiting for the unit.
		view(ids[11]).performClick();
		waitForMode(GlobalData.display_mode.MAIN_MODE);
	}
}
