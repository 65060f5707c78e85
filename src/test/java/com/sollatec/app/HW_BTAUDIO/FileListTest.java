/*
 * These tests check the file list screen, which is filled from the head unit's list frames.
 * openSdList puts the unit into SD play and sends a track so the list button becomes enabled, then
 * opens FILELIST_MODE. The helpers list, row, label and click read and tap the ListView held by
 * activity.mFileList. Received entries go into GlobalData's file list for the mode by index, and
 * the adapter shows them once the list refreshes, so the tests wait on row labels. Taps go to the
 * unit as frames, and the unit's reply is what changes the screen.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class FileListTest extends AppTestBase {

	/** Opens SD play with a track from the unit, then its file list. */
	void openSdList() {
		// The unit reports mode 2, which opens SD play; PlayTest's SD parameters use the same
		// number.
		unit.send(0x01, 0x01, 2);
		waitForMode(GlobalData.display_mode.SD_MODE);
		// The title and the artist each go in a 32-wide field, and the list button stays disabled
		// until a track has arrived.
		unit.send(0x14, 0x02, concat(field("Song", 32), field("Singer", 32)));
		waitUntil(() -> ((SDPlay) mode()).list_btn_enabled);
		settle();
		tap(view(R.id.sd_list_icon));
		waitForMode(GlobalData.display_mode.FILELIST_MODE);
	}

	ListView list() {
		return activity.mFileList.list;
	}

	View row(int position) {
		// Each call builds a fresh row from the adapter rather than reading laid-out children, so
		// labels can be checked without a layout pass.
		return list().getAdapter().getView(position, null, list());
	}

	String label(int position) {
		// Labels are trimmed because stored entries can carry space padding;
		// aReceivedEntryTakesItsIndexWithSpacesBeforeIt shows single-space placeholders.
		return ((TextView) row(position).findViewById(R.id.filelist_item_label)).getText().toString().trim();
	}

	/**
	 * The wait ends only when the row count and every label match in order, so a missing or stray
	 * row keeps it waiting.
	 */
	void waitForRows(String... labels) {
		waitUntil(() -> {
			ListAdapter a = list().getAdapter();
			if (a.getCount() != labels.length)
				return false;
			for (int i = 0; i < labels.length; i++)
				if (!labels[i].equals(label(i)))
					return false;
			return true;
		});
	}

	void click(int position) {
		list().performItemClick(row(position), position, position);
	}

	@Test
	public void theFlatListFillsInIndexOrderAndATapPlaysThatFile() throws Exception {
		startLinked();
		openSdList();
		// This frame announces the list: its third argument is the total and its fifth is the
		// signature, the same layout whose values aShortBackSavesTheListsAndANewStartReadsThemBack
		// reads back. Here that is 3 entries with signature 9.
		unit.send(0x12, 0x05, 1, 0, 3, 0, 9);
		// The entries arrive as index 3, then 1, then 2, yet the rows must show Alpha, Beta, Gamma
		// in index order.
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 3}, field("Gamma", 32)));
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 1}, field("Alpha", 32)));
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 2}, field("Beta", 32)));
		waitForRows("Alpha", "Beta", "Gamma");

		settle();
		// Row 1 is Beta, entry index 2, so the play request carries 0, 2; the unit's 0x12/0x03
		// reply with the same index returns the screen to SD play.
		click(1);
		waitForFrame(0x12, 0x30, 0, 2);
		unit.send(0x12, 0x03, 0, 2);
		waitForMode(GlobalData.display_mode.SD_MODE);
	}

	@Test
	public void rowsThatArriveWhileTheListIsHeldShowOnRelease() throws Exception {
		startLinked();
		openSdList();
		// A down event with no up leaves the list held.
		touch(list(), android.view.MotionEvent.ACTION_DOWN);
		unit.send(0x12, 0x05, 1, 0, 1, 0, 9);
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 1}, field("Alpha", 32)));
		waitUntil(() -> GlobalData.getFileList(GlobalData.display_mode.SD_MODE).size() == 1);
		// the list's timer posts the refresh within a second, and it is skipped while held
		Thread.sleep(1200);
		idle();
		// Releasing the list lets the next refresh through, and only then does Alpha appear.
		touch(list(), android.view.MotionEvent.ACTION_UP);
		waitForRows("Alpha");
	}

	@Test
	public void foldersShowWithTheirIconAndAreEnteredAndLeftThroughTheUnit() throws Exception {
		startLinked();
		unit.send(0x06, 0x01, 1);
		// The unit switches the app to full navigation, where the list shows folders.
		waitUntil(() -> GlobalData.getCurrentNaviMode() == FileList.ListNaviMode.FULL_NAVI_MODE);
		// Going back to the main screen lets openSdList start from where it expects.
		activity.mMain.ChangeMode(GlobalData.display_mode.MAIN_MODE);
		openSdList();
		waitForFrame(0x12, 0x20, 0x10);
		unit.send(0x12, 0x05, 1, 0, 2, 0, 5);
		unit.send(0x12, 0x06, 0, 3);
		// Entry 0, ROOT, is not listed as a row; only Rock and Song are shown beneath it.
		unit.send(0x12, 0x01, concat(new int[] {1, 0, 0, 1}, field("ROOT", 32)));
		unit.send(0x12, 0x01, concat(new int[] {1, 0, 1, 2}, field("Rock", 32)));
		unit.send(0x12, 0x01, concat(new int[] {1, 0, 2, 3}, field("Song", 32)));
		waitForRows("Rock", "Song");
		// Only the folder row, Rock, shows the folder icon.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.filelist_item_dir_icon_layout).getVisibility());
		assertEquals(View.GONE, row(1).findViewById(R.id.filelist_item_dir_icon_layout).getVisibility());

		settle();
		click(0);
		// Tapping a folder sends an enter request with its index, 0, 1, and nothing changes until
		// the unit echoes it; the reply then sets the parent name.
		waitForFrame(0x12, 0x40, 0, 1);
		unit.send(0x12, 0x03, 0, 1);
		waitUntil(() -> "Rock".equals(text(R.id.filelist_parent_name)));
		unit.send(0x12, 0x06, 0, 2);
		unit.send(0x12, 0x01, concat(new int[] {1, 0, 1, 3}, field("Deep", 32)));
		waitForRows("Deep");

		settle();
		view(R.id.filelist_back_btn).performClick();
		// Back asks the unit for index 0, and after its reply the top level returns and the back
		// button hides there.
		waitForFrame(0x12, 0x40, 0, 0);
		unit.send(0x12, 0x03, 0, 0);
		waitForRows("Rock", "Song");
		assertEquals(View.INVISIBLE, view(R.id.filelist_back_btn).getVisibility());
	}

	@Test
	public void aReceivedEntryTakesItsIndexWithSpacesBeforeIt() throws Exception {
		startLinked();
		// The unit announces 4 entries with signature 1, and then sends only index 3.
		unit.send(0x12, 0x05, 1, 0, 4, 0, 1);
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 3}, field("Third", 32)));
		java.util.ArrayList<String> sd = GlobalData.getFileList(GlobalData.display_mode.SD_MODE);
		waitUntil(() -> sd.size() == 3);
		// Indices 1 and 2, which have not arrived yet, are filled with single spaces, so Third
		// lands at position 2 and the list size is 3.
		assertEquals(" ", sd.get(0));
		assertEquals(" ", sd.get(1));
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 1}, field("First", 32)));
		// A second entry for index 3 replaces Third in place rather than adding a row, so the size
		// stays 3.
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 3}, field("Other", 32)));
		waitUntil(() -> sd.get(2).trim().equals("Other"));
		assertEquals(3, sd.size());
		assertEquals("First", sd.get(0).trim());
	}

	@Test
	public void offlineAPlaylistTapChecksAndUnchecksTheRow() throws Exception {
		startLinked();
		// In playlist mode, a tap on a row selects it rather than playing it.
		GlobalData.setCurrentPlaylistMode(true);
		openSdList();
		unit.send(0x12, 0x05, 1, 0, 2, 0, 9);
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 1}, field("Alpha", 32)));
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 2}, field("Beta", 32)));
		waitForRows("Alpha", "Beta");
		unit.close();
		// Once the link is down, a tap toggles the selection locally, and a second tap on the same
		// row clears it.
		waitUntil(() -> !GlobalData.isBTConnected());

		Play sd = (Play) GlobalData.getMode(GlobalData.display_mode.SD_MODE);
		click(1);
		assertTrue(sd.IsSelected(1));
		assertEquals(1, sd.getNumSelected());
		click(1);
		assertFalse(sd.IsSelected(1));
		assertEquals(0, sd.getNumSelected());
	}
}
