/*
 * Drives the A2DP screen against a MediaStoreStandIn store holding three tracks, each with a
 * shadow player of LENGTH ms. openA2dp brings the linked app from the main screen to A2DP and
 * waits until the file list is built. The tests cover title order, play and pause, stepping with
 * the arrows, the end of a track under different repeat modes, picking a row in the file list,
 * resuming after quit, index wrapping, dropping a track that fails to open, re-sorting, and
 * shrinking a long title.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.MediaStoreStandIn;

public class A2dpTest extends AppTestBase {
	/**
	 * Duration in ms given to each track's MediaInfo; 15000 ms is expected to show as "00:15".
	 */
	static final int LENGTH = 15000;
	MediaStoreStandIn media;

	@Before
	public void addTracks() {
		// Applied to every shadow player as it is created, so calls made in the wrong player state
		// are emulated rather than ignored.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		media = MediaStoreStandIn.register();
		// Inserted in the order Bravo, Alpha, Charlie, so a title sort is visible in the order of
		// the list.
		String[][] tracks = {{"Bravo", "Bee"}, {"Alpha", "Ant"}, {"Charlie", "Cat"}};
		for (String[] t : tracks) {
			String path = "/music/" + t[0] + ".mp3";
			media.addTrack(path, t[0], t[1], "Album " + t[0], t[0] + ".mp3");
			// The MediaInfo arguments are the duration and a preparation delay of 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		}
	}

	A2DPPlay openA2dp() throws Exception {
		startLinked();
		// A report from the unit; the main screen is taken as ready once the power button is drawn
		// at full alpha 0xFF.
		unit.send(0x01, 0x09, 1);
		waitUntil(() -> ((ImageButton) view(R.id.power_onoff_btn)).getImageAlpha() == 0xFF);
		settle();
		tap(view(R.id.a2dp_btn));
		// The A2DP tap must first produce the app's 0x01/0x10 frame with argument 6; the test then
		// waits for the mode and for the file list to finish building.
		waitForFrame(0x01, 0x10, 6);
		waitForMode(GlobalData.display_mode.A2DP_MODE);
		A2DPPlay a2dp = activity.mA2DPPlay;
		waitUntil(() -> !a2dp.isMakingFilelist());
		return a2dp;
	}

	String title() {
		// Trimmed, since the label may carry surrounding spaces.
		return text(R.id.a2dp_filename).trim();
	}

	String status() {
		return text(R.id.a2dp_play_status);
	}

	/**
	 * A tap on the title area toggles between playing and paused; the status texts are "Play "
	 * with a trailing space and "Pause".
	 */
	void tapTitle() {
		touch(view(R.id.a2dp_filename_layout), MotionEvent.ACTION_DOWN);
		touch(view(R.id.a2dp_filename_layout), MotionEvent.ACTION_UP);
		idle();
	}

	void play(long ms) {
		// Moves the main looper's clock on by ms, running what falls due in that time, and with it
		// the shadow players' playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void opensWithTheTracksSortedByTitle() throws Exception {
		openA2dp();
		assertEquals(Arrays.asList("Alpha - Ant", "Bravo - Bee", "Charlie - Cat"),
				GlobalData.getFileList(GlobalData.display_mode.A2DP_MODE));
		assertEquals("Alpha", title());
		assertEquals("Ant", text(R.id.a2dp_artist).trim());
	}

	@Test
	public void playsPausesStepsAndMovesOnAtTheEnd() throws Exception {
		openA2dp();
		tapTitle();
		assertEquals("Play ", status());
		tapTitle();
		assertEquals("Pause", status());
		// The third tap leaves it playing. Right goes from Alpha to Bravo; the two lefts go back
		// to Alpha and then wrap to Charlie.
		tapTitle();

		tap(view(R.id.a2dp_right_arrow));
		assertEquals("Bravo", title());
		tap(view(R.id.a2dp_left_arrow));
		tap(view(R.id.a2dp_left_arrow));
		assertEquals("Charlie", title());
		assertEquals("Play ", status());

		// After 3000 ms the progress is expected to be at least 2800, yet the current time reads
		// "00:02". play(LENGTH) then runs past the end of Charlie, the last track, and playback is
		// expected to wrap to Alpha and keep playing.
		play(3000);
		assertTrue(((android.widget.SeekBar) view(R.id.a2dp_time_seek_bar)).getProgress() >= 2800);
		assertEquals(LENGTH, ((android.widget.SeekBar) view(R.id.a2dp_time_seek_bar)).getMax());
		assertEquals("00:15", text(R.id.a2dp_total_time));
		assertEquals("00:02", text(R.id.a2dp_current_time));
		play(LENGTH);
		assertEquals("Alpha", title());
		assertEquals("Play ", status());
	}

	@Test
	public void playSettingSetsTheRepeatModeHere() throws Exception {
		openA2dp();
		tap(view(R.id.a2dp_settingicon_layout));
		waitForMode(GlobalData.display_mode.PLAY_SETTING_MODE);
		// Before anything is chosen, the folder repeat value is expected in the translucent colour
		// 0x20FFFFFF.
		assertEquals(0x20FFFFFF, ((TextView) view(R.id.playsetting_repeat_folder_value)).getCurrentTextColor());
		view(R.id.playsetting_repeat_one_btn).performClick();
		assertEquals("ON", text(R.id.playsetting_repeat_one_value));
		view(R.id.playsetting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.A2DP_MODE);
		assertEquals("REPEAT ONE", text(R.id.a2dp_repeat_status));
		tapTitle();
		// Under REPEAT ONE, Alpha is expected to still be playing 500 ms after its length has run
		// out.
		play(LENGTH + 500);
		assertEquals("Alpha", title());
		assertEquals("Play ", status());

		// Pauses first, then switches to INTRO ALL. Alpha is still shown at 10000 ms and Bravo at
		// 11000 ms, so the intro cut falls between these two times.
		tapTitle();
		tap(view(R.id.a2dp_settingicon_layout));
		waitForMode(GlobalData.display_mode.PLAY_SETTING_MODE);
		view(R.id.playsetting_intro_all_btn).performClick();
		view(R.id.playsetting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.A2DP_MODE);
		assertEquals("INTRO ALL", text(R.id.a2dp_repeat_status));
		tapTitle();
		play(10000);
		assertEquals("Alpha", title());
		play(1000);
		assertEquals("Bravo", title());
	}

	@Test
	public void aTapOnTheFileListPlaysThatTrack() throws Exception {
		openA2dp();
		tap(view(R.id.a2dp_listbtn_layout));
		waitForMode(GlobalData.display_mode.FILELIST_MODE);
		ListView list = activity.mFileList.list;
		assertEquals(3, list.getAdapter().getCount());
		// Position 2 is the third row, Charlie under the title sort.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		waitForMode(GlobalData.display_mode.A2DP_MODE);
		idle();
		assertEquals("Charlie", title());
		assertEquals("Play ", status());
	}

	@Test
	public void quitPausesAndComingBackResumesTheSameTrack() throws Exception {
		openA2dp();
		// Bravo is playing when the screen is quit. On return the same track is expected, paused,
		// and a tap resumes it.
		tap(view(R.id.a2dp_right_arrow));
		tapTitle();
		assertEquals("Play ", status());
		view(R.id.a2dp_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.MAIN_MODE);
		settle();
		tap(view(R.id.a2dp_btn));
		waitForMode(GlobalData.display_mode.A2DP_MODE);
		idle();
		assertEquals("Bravo", title());
		assertEquals("Pause", status());
		tapTitle();
		assertEquals("Play ", status());
	}

	@Test
	public void steppingWrapsInEachRepeatModeAndAFailingTrackIsDropped() throws Exception {
		A2DPPlay a2dp = openA2dp();
		// Each row is a start index, a step and the expected index: from 2, a step of +1 wraps to
		// 0, and from 0, a step of -1 wraps to 2. The same rows are checked in each of the three
		// modes.
		int[][] steps = {{2, 1, 0}, {0, -1, 2}};
		for (GlobalData.CurrentRepeatMode m : new GlobalData.CurrentRepeatMode[] {
				GlobalData.CurrentRepeatMode.REPEAT_ALL, GlobalData.CurrentRepeatMode.REPEAT_ONE,
				GlobalData.CurrentRepeatMode.INTRO_ALL}) {
			GlobalData.setCurrentRepeatModeForA2dpMode(m);
			for (int[] s : steps) {
				a2dp.filename_index = s[0];
				a2dp.changeFilenameIndexForChangedFilelist(s[1]);
				assertEquals(m + " " + s[0], s[2], a2dp.filename_index);
			}
		}
		GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.SHUFFLE_ALL);
		// SHUFFLE_ALL is only checked to stay within the three indexes over 20 draws.
		for (int i = 0; i < 20; i++) {
			a2dp.changeFilenameIndexForChangedFilelist(1);
			assertTrue(a2dp.filename_index >= 0 && a2dp.filename_index < 3);
		}

		// Opening Bravo now throws. Playing from Alpha past its end reaches Bravo, which is
		// expected to be removed from the displayed list, the path list and selection_list
		// together.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/Bravo.mp3"), new java.io.IOException("unreadable"));
		GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.REPEAT_ALL);
		a2dp.filename_index = 0;
		tapTitle();
		play(LENGTH + 500);
		assertEquals(Arrays.asList("Alpha - Ant", "Charlie - Cat"), GlobalData.getFileList(GlobalData.display_mode.A2DP_MODE));
		assertEquals(Arrays.asList("/music/Alpha.mp3", "/music/Charlie.mp3"), a2dp.filepathlist);
		assertEquals(2, a2dp.selection_list.size());
		// the rows after the dropped entry show their own track
		tap(view(R.id.a2dp_right_arrow));
		assertEquals("Charlie", title());
		assertEquals("Cat", text(R.id.a2dp_artist).trim());
	}

	@Test
	public void aSortChangeRebuildsTheListAndTheArrowsStepOn() throws Exception {
		A2DPPlay a2dp = openA2dp();
		// After re-sorting by artist, the rows read "artist - title". The arrows are expected to
		// show Alpha and then Bravo.
		GlobalData.setA2dp_sorting(GlobalData.a2dp_sort_mode.ARTIST);
		a2dp.getHandler().sendEmptyMessage(A2DPPlay.MESSAGE_CHANGE_FILELIST);
		idle();
		assertEquals(Arrays.asList("Ant - Alpha", "Bee - Bravo", "Cat - Charlie"),
				GlobalData.getFileList(GlobalData.display_mode.A2DP_MODE));
		tap(view(R.id.a2dp_right_arrow));
		assertEquals("Alpha", title());
		tap(view(R.id.a2dp_right_arrow));
		assertEquals("Bravo", title());

		// genre has no query: the list stays as it is
		GlobalData.setA2dp_sorting(GlobalData.a2dp_sort_mode.GENRE);
		a2dp.getHandler().sendEmptyMessage(A2DPPlay.MESSAGE_CHANGE_FILELIST);
		idle();
		assertEquals(3, GlobalData.getFileList(GlobalData.display_mode.A2DP_MODE).size());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aLongTitleShrinksToFitOnADenseScreen() throws Exception {
		// "Aa" sorts before "Alpha", so this track is the one shown on opening. At xhdpi its text
		// size is expected to fall between 15 and 40 scaled pixels.
		media.addTrack("/music/Long.mp3", "Aa long title that is far too wide for the screen", "Ann", "Album", "Long.mp3");
		openA2dp();
		TextView label = view(R.id.a2dp_filename);
		float density = activity.getResources().getDisplayMetrics().scaledDensity;
		assertTrue(label.getTextSize() < 40 * density);
		assertTrue(label.getTextSize() >= 15 * density);
	}
}
