package com.sollatec.app.HW_BTAUDIO;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth serial link to the head unit. connect() opens an RFCOMM socket on its own thread,
 * which then reads the link and hands each chunk to the TNN860Cmd built for this service. State
 * changes, the connected device's name and failures go to GlobalData.BTCommandHandleMessage.
 */
public class BluetoothCommandService {
	private static final String TAG = "BluetoothCommandService";
	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// 0 none, 1 listening, 2 connecting, 3 connected
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final TNN860Cmd mCmd860;
	private int mState = STATE_NONE;
	private BluetoothSocket mSocket = null;
	private OutputStream mOutStream = null;

	public BluetoothCommandService(Context context) {
		mCmd860 = new TNN860Cmd(this);
	}

	public TNN860Cmd getCmd860() {
		return mCmd860;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		GlobalData.BTCommandHandleMessage(GlobalData.MESSAGE_STATE_CHANGE, state, null);
	}

	public synchronized void start() {
		setState(STATE_LISTEN);
	}

	public synchronized void connect(final BluetoothDevice device) {
		closeSocket();
		setState(STATE_CONNECTING);
		new Thread(new Runnable() {
			@Override
			public void run() {
				runLink(device);
			}
		}).start();
	}

	/**
	 * Connects, starts the protocol with the start signal, then reads until the link ends.
	 */
	private void runLink(BluetoothDevice device) {
		BluetoothSocket socket;
		InputStream in;
		try {
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
			socket.connect();
			in = socket.getInputStream();
			synchronized (this) {
				if (mState != STATE_CONNECTING) {
					socket.close();
					return;
				}
				mSocket = socket;
				mOutStream = socket.getOutputStream();
				setState(STATE_CONNECTED);
			}
		} catch (IOException e) {
			Log.e(TAG, "connect failed", e);
			linkEnded(null, "Unable to connect device");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString(GlobalData.DEVICE_NAME, device.getName());
		GlobalData.BTCommandHandleMessage(GlobalData.MESSAGE_DEVICE_NAME, 0, bundle);
		mCmd860.resetRecvQueue();
		mCmd860.sendStartSignal();

		byte[] buffer = new byte[1024];
		while (true) {
			int bytes;
			try {
				bytes = in.read(buffer);
			} catch (IOException e) {
				bytes = -1;
			}
			if (bytes < 0)
				break;
			int[] data = new int[bytes];
			for (int i = 0; i < bytes; i++)
				data[i] = buffer[i] & 0xFF;
			mCmd860.receivedDataProcess(data, bytes);
		}
		linkEnded(socket, "Device connection was lost");
	}

	/**
	 * A failed connect, or the loss of the link that is still current, returns to listening with a
	 * toast. A link closed by stop() or by a newer connect() ends quietly.
	 */
	private void linkEnded(BluetoothSocket socket, String toast) {
		synchronized (this) {
			if (socket != mSocket || (socket == null && mState != STATE_CONNECTING))
				return;
			closeSocket();
			setState(STATE_LISTEN);
		}
		Bundle bundle = new Bundle();
		bundle.putString(GlobalData.TOAST, toast);
		GlobalData.BTCommandHandleMessage(GlobalData.MESSAGE_TOAST, 0, bundle);
	}

	public void write(byte[] out, int offset, int count) {
		OutputStream stream;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			stream = mOutStream;
		}
		try {
			stream.write(out, offset, count);
			stream.flush();
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	/**
	 * While connected, the disconnect frame is queued first and the send thread, which runs every
	 * 50 ms, is given time to write it.
	 */
	public void stop() {
		if (getState() == STATE_CONNECTED) {
			mCmd860.exitAction();
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (this) {
			closeSocket();
			setState(STATE_NONE);
		}
	}

	private synchronized void closeSocket() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
		mSocket = null;
		mOutStream = null;
	}
}
