/*
 * These tests drive the main screen and the behaviour that belongs to the whole activity. Reports
 * from the unit light a button at image alpha 0xFF or dim it at 0x40. Mode buttons only send a
 * request, and a screen opens when the unit reports the same mode back. The back key acts one way
 * when pressed briefly and another when held, and a brief press saves the file lists for the next
 * start. Other tests cover the traffic popup, the mapping of mode numbers, retrying a mode change
 * that cannot be queued, and how far a volume drag may jump.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.HeadUnit;

public class MainScreenTest extends AppTestBase {
	final GlobalData.display_mode MAIN = GlobalData.display_mode.MAIN_MODE;

	int alpha(int id) {
		// The image alpha is how lit and dimmed buttons are told apart.
		return ((ImageButton) view(id)).getImageAlpha();
	}

	@Test
	public void theUnitsPowerAndMediaReportsLightOrDimTheButtons() throws Exception {
		startLinked();
		// Before any media report, the memory button starts dimmed.
		assertEquals(0x40, alpha(R.id.memory_btn));
		// A power report of 1 lights the power button and 2 dims it.
		unit.send(0x01, 0x09, 1);
		waitUntil(() -> alpha(R.id.power_onoff_btn) == 0xFF);
		unit.send(0x01, 0x09, 2);
		waitUntil(() -> alpha(R.id.power_onoff_btn) == 0x40);
		settle();
		// The power button still sends its request while dimmed.
		tap(view(R.id.power_onoff_btn));
		waitForFrame(0x01, 0x40, 1);

		// In the media report, 0x02 lights only memory and 0x04 lights only USB; 0x06, sent in the
		// next test, lights both.
		unit.send(0x01, 0x04, 0x02, 0);
		waitUntil(() -> alpha(R.id.memory_btn) == 0xFF && alpha(R.id.usb_btn) == 0x40);
		unit.send(0x01, 0x04, 0x04, 0);
		waitUntil(() -> alpha(R.id.memory_btn) == 0x40 && alpha(R.id.usb_btn) == 0xFF);
	}

	@Test
	public void eachModeButtonAsksTheUnitAndItsReportOpensThatScreen() throws Exception {
		startLinked();
		// Both media buttons are lit first, so the taps below are not ignored as unavailable.
		unit.send(0x01, 0x04, 0x06, 0);
		waitUntil(() -> alpha(R.id.memory_btn) == 0xFF && alpha(R.id.usb_btn) == 0xFF);
		// Each row holds a button id, the mode number sent for it and echoed by the unit, and the
		// screen expected: for example, the USB button sends 3 and opens USB_MODE.
		Object[][] buttons = {
				{R.id.radio_btn, 1, GlobalData.display_mode.RADIO_MODE},
				{R.id.memory_btn, 2, GlobalData.display_mode.SD_MODE},
				{R.id.usb_btn, 3, GlobalData.display_mode.USB_MODE},
				{R.id.aux_btn, 7, GlobalData.display_mode.AUX_MODE},
				{R.id.setting_btn, 8, GlobalData.display_mode.SETTING_MODE}};
		for (Object[] b : buttons) {
			// Each pass goes back to the main screen, so every button is tapped from there.
			activity.mMain.ChangeMode(MAIN);
			waitForMode(MAIN);
			settle();
			tap(view((Integer) b[0]));
			waitForFrame(0x01, 0x10, (Integer) b[1]);
			unit.send(0x01, 0x01, (Integer) b[1]);
			waitForMode((GlobalData.display_mode) b[2]);
		}
	}

	@Test
	public void a2dpNeedsThePowerOnAndTheClockOpensAtOnce() throws Exception {
		startLinked();
		// With the power not reported on, the A2DP tap sends no mode request and the screen stays
		// on main, while the clock opens with no round trip to the unit.
		tap(view(R.id.a2dp_btn));
		idle();
		assertNull(findFrame(0x01, 0x10, 6));
		assertEquals(MAIN, GlobalData.getCurrentDisplayMode());
		tap(view(R.id.clock_btn));
		waitForMode(GlobalData.display_mode.CLOCK_MODE);
	}

	@Test
	public void holdingBackShowsTheInformationWithTheUnitsVersion() throws Exception {
		startLinked();
		// The version fills a 4-wide field, followed by 36 zero bytes.
		unit.send(0xF0, 0x02, concat(field("V1.2", 4), new int[36]));
		waitUntil(() -> "V1.2".equals(GlobalData.getHeadUnitVersion()));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The dialog appears while back is still held, so holding the key, not releasing it, opens
		// the information.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message shows the app version and then the version the unit reported, and releasing
		// back afterwards must not close the activity.
		assertTrue(message, message.contains("APP VERSION 1.0\nHEADUNIT VERSION V1.2"));
		assertTrue(!activity.isFinishing());
	}

	@Test
	public void aSecondPressSoonAfterAShortOneIsNotTakenForAHold() throws Exception {
		startLinked();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The second press comes 500 ms after the first release and is held 750 ms, and it must
		// open no dialog.
		Thread.sleep(500);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Thread.sleep(750);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The key is released so no press is left held.
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void aShortBackSavesTheListsAndANewStartReadsThemBack() throws Exception {
		startLinked();
		// The list announced here has a total of 2 and a signature of 7, and those are the values
		// read back after the restart.
		unit.send(0x12, 0x05, 1, 0, 2, 0, 7);
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 1}, field("Alpha", 32)));
		unit.send(0x12, 0x04, concat(new int[] {1, 0, 2}, field("Beta", 32)));
		ArrayList<String> sd = GlobalData.getFileList(GlobalData.display_mode.SD_MODE);
		waitUntil(() -> sd.size() == 2 && sd.get(1).trim().equals("Beta"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(activity.isFinishing());
		// A brief back closes the activity and sends a closing frame that differs from the start
		// frame only in its last argument, 0x02 rather than 0x01.
		waitForFrame(0xF0, 0x10, 0x02);

		// a new process: the statics start afresh and nothing links
		resetProcessState();
		// With the adapter off, the new activity cannot link, so whatever lists it has can only
		// come from saved data.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Only create() runs, which is enough for the saved lists to be loaded.
		Robolectric.buildActivity(HW_BTAUDIOActivity.class).create();
		FileListInfo info = GlobalData.getFileListInfo(FileList.CurrentDisplayMode.SD_DISPLAY_MODE,
				FileList.ListNaviMode.FILE_NAVI_MODE);
		assertEquals(2, info.total);
		assertEquals(7, info.signature);
		assertEquals(Arrays.asList("Alpha", "Beta"), Arrays.asList(
				((ArrayList<String>) info.list).get(0).trim(), ((ArrayList<String>) info.list).get(1).trim()));
	}

	@Test
	public void theTrafficPopUpShowsOnceUntilOk() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, 0x0F);
		// Traffic report 0x0F opens one dialog titled TRAFFIC State.
		waitUntil(() -> ShadowDialog.getShownDialogs().size() == 1);
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("TRAFFIC State", shadowOf(popup).getTitle().toString());
		unit.send(0x01, 0x01, 0x0F);
		waitForFrame(0xF0, 0xA0); // let the second report arrive
		idle();
		// The extra wait and idle let any delayed dialog post, so the count of 1 shows the repeat
		// opened nothing.
		Thread.sleep(300);
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// After OK, the next traffic report opens a new dialog, which brings the count to 2.
		popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		unit.send(0x01, 0x01, 0x0F);
		waitUntil(() -> ShadowDialog.getShownDialogs().size() == 2);
	}

	@Test
	public void modeNumbersMapBothWays() {
		for (GlobalData.display_mode m : GlobalData.display_mode.values())
			assertEquals(m, GlobalData.Int2DisplayMode(GlobalData.displayMode2Int(m)));
		assertEquals(0, GlobalData.displayMode2Int(GlobalData.display_mode.NONE));
		assertEquals(17, GlobalData.displayMode2Int(GlobalData.display_mode.A2DP_SETTING_MODE));
		assertEquals(18, GlobalData.displayMode2Int(GlobalData.display_mode.A2DP_PLAY_SETTING_MODE));
		// 23 has no mode, so it maps back to NONE.
		assertEquals(GlobalData.display_mode.NONE, GlobalData.Int2DisplayMode(23));
	}

	@Test
	public void aModeChangeThatCannotBeQueuedIsRetried() throws Exception {
		startLinked();
		TNN860Cmd cmd = GlobalData.GetBluetoothCommandService().getCmd860();
		// Putting a tracked packet in the queue fills the one slot for a frame in flight, which
		// ProtocolTest shows is allowed; its sentDate lies so far ahead that it never goes stale.
		TNN860Cmd.TNN860CmdPacket pending = cmd.new TNN860CmdPacket(new int[] {0xFF, 0xFF, 0x7F, 4, 1, 0x10, 9, 0x1E}, 8, 0x7F);
		pending.sentDate = Long.MAX_VALUE / 2; // never resent
		cmd.sendPackets.add(pending);
		tap(view(R.id.radio_btn));
		// While the slot is taken, the radio tap sends nothing; removing the packet frees the
		// slot, and the mode request then goes out by itself.
		assertNull(findFrame(0x01, 0x10, 1));
		cmd.removePacket(pending);
		waitForFrame(0x01, 0x10, 1);
	}

	@Test
	public void theVolumeBarKeepsJumpsOutOfTheTopQuarter() {
		// No link is needed here, because the volume rule is applied in the app.
		startApp();
		GlobalData.setMaxVolume(16);
		SeekBar bar = view(R.id.vol_seek_bar);
		// Each row is the current volume, the value dragged to, and the expected result, with a
		// maximum of 16. Drags up into the top quarter land at 12 from 10 and at 15 from 13. A
		// drag down from 15 to 13 is kept, and so is a drag from 10 to 11, which stays below the
		// quarter.
		int[][] cases = {{10, 16, 12}, {13, 16, 15}, {15, 13, 13}, {10, 11, 11}};
		for (int[] c : cases) {
			GlobalData.setCurrentVolume(c[0]);
			bar.setProgress(c[1]);
			shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
			assertEquals(c[2], GlobalData.getCurrentVolume());
		}
	}
}
