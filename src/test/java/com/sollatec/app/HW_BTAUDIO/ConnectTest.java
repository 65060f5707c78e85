/*
 * These tests check how the app finds and links to the head unit under Robolectric. Each test sets
 * the shadow Bluetooth adapter on or off, starts the app, and then drives GlobalData flags, the
 * options menu and DeviceListActivity. The connect object from GlobalData.getTNNBTDeviceConnect
 * and the static GlobalData state carry the outcome from one step to the next, so the tests wait
 * on those flags or on the latest toast text. A device picked from the list goes back to the main
 * activity as a result under REQUEST_CONNECT_DEVICE, with the address in EXTRA_DEVICE_ADDRESS.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.HeadUnit;

public class ConnectTest extends AppTestBase {

	@Test
	public void aNewSearchDoesNotWaitOutTheOldOnesRetries() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startApp();
		// Waiting for discovery first means the connect object exists and is in its search phase
		// before a device is added to it.
		waitUntil(GlobalData::isDiscoveringDevice);
		// discovery finds a unit by the name that does not answer: the search retries it
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		// The name matches HeadUnit.NAME, so the search treats this device as the unit, but its
		// address differs from HeadUnit.ADDRESS, so nothing answers there.
		shadowOf(found).setName(HeadUnit.NAME);
		found.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
		TNNBTDeviceConnect con = GlobalData.getTNNBTDeviceConnect();
		con.addToList(found);
		// Clearing the flag ends the discovery phase, so the search goes on to try the listed
		// device and fails with the toast awaited next.
		GlobalData.setDiscoveringDevice(false);
		waitUntil(() -> "Unable to connect device".equals(ShadowToast.getTextOfLatestToast()));

		// The 3_000_000_000 ns bound is three seconds, so start() must return without waiting out
		// the retries the failed search still has left.
		long started = System.nanoTime();
		con.start();
		assertTrue(System.nanoTime() - started < 3_000_000_000L);
	}

	@Test
	public void connectsByHandThroughTheMenuAndTheDeviceList() throws Exception {
		// nothing is paired yet, so the automatic connect waits on discovery
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		startApp();
		// With nothing paired, the app stays in automatic connect while discovery runs; pairing
		// only after this point forces the manual path.
		waitUntil(GlobalData::isAutoConnecting);
		unit = HeadUnit.pair();

		tap(view(R.id.radio_btn));
		assertTrue(windowTexts().contains("Connect"));
		// clickMenuItem returns true only if the scan item was handled, and choosing it cancels
		// the automatic connect, as the next assertion checks.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.scan));
		assertFalse(GlobalData.isAutoConnecting());
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GlobalData.REQUEST_CONNECT_DEVICE, request.requestCode);

		// the menu closes as a choice closes it, and the list is left with back: the menu opens again
		activity.closeOptionsMenu();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		idle();
		tap(view(R.id.radio_btn));
		assertTrue(windowTexts().contains("Connect"));
		assertTrue(shadowOf(activity).clickMenuItem(R.id.scan));
		request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GlobalData.REQUEST_CONNECT_DEVICE, request.requestCode);

		// The list activity is built from the exact intent the main activity started, so it sees
		// the real request's extras.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		// A paired row shows the name, a newline, and then the address.
		assertEquals(HeadUnit.NAME + "\n" + HeadUnit.ADDRESS, paired.getItemAtPosition(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(HeadUnit.ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));

		// Passing the list's OK result back to the main activity starts the connection, and the
		// progress bar shows while it runs.
		shadowOf(activity).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		idle();
		assertEquals(View.VISIBLE, mode().progressbar.getVisibility());
		waitUntil(() -> "Connected to HW_BTAUDIO".equals(ShadowToast.getTextOfLatestToast()));
		waitForFrame(0xF0, 0x10, 0x01);
	}

	@Test
	public void theMenuWaitsForTheStartSignalAndGivesWayToTheDeviceNameOnceLinked() throws Exception {
		startLinked();
		// Right after linking, onPrepareOptionsMenu returns false, so the menu does not open.
		assertFalse(activity.onPrepareOptionsMenu(new RoboMenu(activity)));
		// Clearing the toast record and idling shows that the refused menu posts the connected
		// toast again, naming the device in place of the menu.
		ShadowToast.reset();
		idle();
		assertEquals("Connected to HW_BTAUDIO", ShadowToast.getTextOfLatestToast());

		// While the start signal is being sent, the scan item must open no device list.
		GlobalData.setSendingStartSignal(true);
		shadowOf(activity).clickMenuItem(R.id.scan);
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void theDeviceListScansForDevicesWhenNoneIsPaired() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		ListView paired = list.findViewById(R.id.paired_devices);
		// With the adapter on and nothing paired, the only row is the none_paired placeholder.
		assertEquals(list.getString(R.string.none_paired), paired.getItemAtPosition(0));
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		// Tapping the placeholder leaves the list open, since the row carries no address.
		assertFalse(list.isFinishing());

		list.findViewById(R.id.button_scan).performClick();
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_new_devices).getVisibility());
		// Discovery that finishes with no finds puts none_found at position 0 of the new devices
		// list.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		idle();
		ListView found = list.findViewById(R.id.new_devices);
		assertEquals(list.getString(R.string.none_found), found.getItemAtPosition(0));

		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HeadUnit.ADDRESS);
		shadowOf(device).setName(HeadUnit.NAME);
		// A later ACTION_FOUND broadcast adds the device below the placeholder, so it appears at
		// position 1.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
		assertEquals(HeadUnit.NAME + "\n" + HeadUnit.ADDRESS, found.getItemAtPosition(1));
		found.performItemClick(found.getAdapter().getView(1, null, found), 1, 1);
		assertEquals(HeadUnit.ADDRESS, shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
	}
}
