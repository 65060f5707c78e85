/*
 * These tests check linking and what passes over the link. startLinked pairs the unit and connects
 * it, and the assertions then read the frames the unit recorded, through findFrame, count and
 * unit.sent(). A frame is two header bytes, a signature, a length, a command at index 4 and a type
 * at index 5, then its arguments and a checksum, so its length is the argument count plus 7
 * (ProtocolTest.frame builds the same layout). Other tests cover the request to turn Bluetooth on,
 * refusing it, the volume and mute round trips, and losing the link.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.HeadUnit;

public class LinkTest extends AppTestBase {

	@Test
	public void connectsByItselfAndSendsTheStartUpFrames() throws Exception {
		startLinked();
		assertTrue(GlobalData.isBTConnected());
		assertEquals("Connected to HW_BTAUDIO", ShadowToast.getTextOfLatestToast());
		assertNotNull(findFrame(0xF0, 0x10, 0x01));
		int[] info = findFrame(0x12, 0x50);
		// The system information frame carries 21 arguments; arguments 0, 7 and 14 (indices 6, 13
		// and 20) hold 1, 2 and 3.
		assertEquals(21 + 7, info.length);
		assertEquals(1, info[6]);
		assertEquals(2, info[13]);
		assertEquals(3, info[20]);
		// the unit's acknowledgement settles the start frame: it went out once
		List<int[]> sent = unit.sent();
		int starts = 0;
		for (int[] f : sent.subList(0, sent.indexOf(info)))
			if (f[4] == 0xF0 && f[5] == 0x10)
				starts++;
		assertEquals(1, starts);
		// This frame carries a single argument, so its length is 1 + 7.
		assertEquals(1 + 7, findFrame(0x08, 0x10).length);

		// asked twice in a row, the system information still goes out once
		int before = count(0x12, 0x50);
		GlobalData.sendSystemInfo();
		GlobalData.sendSystemInfo();
		// Two seconds gives a duplicate time to go out before the count is taken.
		Thread.sleep(2000);
		assertEquals(before + 1, count(0x12, 0x50));
	}

	/**
	 * count matches frames by command at index 4 and type at index 5, whatever their arguments.
	 */
	int count(int command, int type) {
		int n = 0;
		for (int[] f : unit.sent())
			if (f[4] == command && f[5] == type)
				n++;
		return n;
	}

	@Test
	public void asksForBluetoothWhenItIsOffAndLinksOnceAllowed() throws Exception {
		unit = HeadUnit.pair();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startApp();
		// With the adapter off, startApp asks to turn Bluetooth on with ACTION_REQUEST_ENABLE
		// under REQUEST_ENABLE_BT.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(GlobalData.REQUEST_ENABLE_BT, request.requestCode);

		// The adapter is turned on before the OK result is delivered, so the link can start from
		// that result.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		waitForFrame(0xF0, 0x10, 0x01);
		waitUntil(GlobalData::isBTConnected);
	}

	@Test
	public void saysItIsLeavingWhenBluetoothIsRefused() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startApp();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		// A cancelled request shows the bt_not_enabled_leaving text, and no link is made.
		assertEquals(activity.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
		assertFalse(GlobalData.isBTConnected());
	}

	@Test
	public void volumeBarAndMuteGoThroughTheUnit() throws Exception {
		startLinked();
		// The volume report gives 10 out of a maximum of 16, and the bar takes both values.
		unit.send(0x01, 0x02, 10, 16);
		SeekBar bar = view(R.id.vol_seek_bar);
		waitUntil(() -> bar.getProgress() == 10 && bar.getMax() == 16);

		// a drag into the top quarter is cut to its start
		bar.setProgress(16);
		// The listener is called directly, because setProgress alone does not end a drag.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		// With a maximum of 16 the top quarter starts at 12, so the drag from 10 to 16 sends 12,
		// 16.
		waitForFrame(0x01, 0x30, 12, 16);
		// one below the top, a drag up stops at the top
		settle();
		// From 15, one below the top, the same drag sends 16.
		unit.send(0x01, 0x02, 15, 16);
		waitUntil(() -> bar.getProgress() == 15);
		bar.setProgress(16);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitForFrame(0x01, 0x30, 16, 16);

		settle();
		mode().vol_icon.performClick();
		// The mute icon only sends a request; the icon changes when the unit reports back, with 1
		// showing mute_icon and 2 showing vol_up.
		waitForFrame(0x01, 0x20);
		unit.send(0x01, 0x03, 1);
		waitUntil(() -> shadowOf(mode().vol_icon.getDrawable()).getCreatedFromResId() == R.drawable.mute_icon);
		unit.send(0x01, 0x03, 2);
		waitUntil(() -> shadowOf(mode().vol_icon.getDrawable()).getCreatedFromResId() == R.drawable.vol_up);
	}

	@Test
	public void aLostLinkReturnsToListeningWithAToast() throws Exception {
		startLinked();
		unit.close();
		// Closing the unit's end brings the command service back to state 1 and clears the
		// connected flag.
		waitUntil(() -> GlobalData.GetBluetoothCommandService().getState() == 1);
		assertFalse(GlobalData.isBTConnected());
		waitUntil(() -> "Device connection was lost".equals(ShadowToast.getTextOfLatestToast()));
		// After the link is lost, the radio button offers Connect, and no mode request for radio
		// goes out.
		tap(view(R.id.radio_btn));
		assertTrue(windowTexts().contains("Connect"));
		assertEquals(null, findFrame(0x01, 0x10, 1));
	}
}
