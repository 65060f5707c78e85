package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for the HW BTAUDIO head unit, a device that is not rebuilt here. Under Robolectric it
 * is a bonded device named HW_BTAUDIO on the shadow adapter and the far end of the shadow RFCOMM
 * socket (every caller of createRfcommSocketToServiceRecord gets the same socket). It reads the
 * app's frames (FF FF, signature, length, command, type, arguments, checksum), answers each frame
 * that is not an acknowledgement with an OK acknowledgement, sends the frames its caller gives it,
 * and keeps the frames the app sent for its caller to see.
 */
public final class HeadUnit {
	public static final String NAME = "HW_BTAUDIO";
	public static final String ADDRESS = "00:11:22:33:44:55";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte[] CLOSE = new byte[0];

	public final BluetoothDevice device;
	private final ShadowBluetoothSocket socket;
	private final List<int[]> sent = Collections.synchronizedList(new ArrayList<int[]>());
	private final LinkedBlockingQueue<byte[]> toApp = new LinkedBlockingQueue<byte[]>();
	private volatile boolean closed = false;
	private int signature = 0;

	/** Turns Bluetooth on and pairs the stand-in. */
	public static HeadUnit pair() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return new HeadUnit(device);
	}

	private HeadUnit(BluetoothDevice device) throws IOException {
		this.device = device;
		BluetoothSocket appSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		socket = shadowOf(appSocket);
		// One thread writes everything the unit sends, for as long as the link lives: Java pipes
		// fail once the last thread that wrote into them has ended.
		Thread writer = new Thread(new Runnable() {
			public void run() {
				OutputStream out = socket.getInputStreamFeeder();
				try {
					for (byte[] bytes = toApp.take(); bytes != CLOSE; bytes = toApp.take()) {
						out.write(bytes);
						out.flush();
					}
					out.close();
				} catch (IOException | InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}, "head-unit-writer");
		writer.setDaemon(true);
		writer.start();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readFrames(socket.getOutputStreamSink());
			}
		}, "head-unit-reader");
		reader.setDaemon(true);
		reader.start();
	}

	private void readFrames(InputStream in) {
		List<Integer> buffer = new ArrayList<Integer>();
		byte[] chunk = new byte[512];
		while (!closed) {
			int n;
			try {
				n = in.read(chunk);
			} catch (IOException e) {
				// no writer alive on the app's side yet (its send thread restarts on each link)
				sleep(50);
				continue;
			}
			if (n < 0) {
				sleep(50);
				continue;
			}
			for (int i = 0; i < n; i++)
				buffer.add(chunk[i] & 0xFF);
			while (buffer.size() >= 2 && !(buffer.get(0) == 0xFF && buffer.get(1) == 0xFF))
				buffer.remove(0);
			while (buffer.size() >= 4 && buffer.size() >= buffer.get(3) + 4) {
				int size = buffer.get(3) + 4;
				int[] frame = new int[size];
				for (int i = 0; i < size; i++)
					frame[i] = buffer.remove(0);
				sent.add(frame);
				boolean ack = frame[4] == 0xF0 && (frame[5] == 0xA0 || frame[5] == 0xB0);
				if (!ack)
					send(0xF0, 0x0A, 0, frame[2], frame[3], frame[4]);
			}
		}
	}

	/** Sends one head-unit frame: command, type and arguments, framed and checksummed. */
	public synchronized void send(int command, int type, int... args) {
		byte[] frame = new byte[args.length + 7];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFF;
		frame[2] = (byte) signature;
		signature = (signature + 1) % 255;
		int sum = args.length + 3 + command + type;
		frame[3] = (byte) (args.length + 3);
		frame[4] = (byte) command;
		frame[5] = (byte) type;
		for (int i = 0; i < args.length; i++) {
			frame[6 + i] = (byte) args[i];
			sum += args[i] & 0xFF;
		}
		sum &= 0xFF;
		frame[frame.length - 1] = (byte) (sum == 0xFF ? 0 : sum);
		sendRaw(frame);
	}

	/** Sends bytes as they are, for frames the caller builds itself. */
	public void sendRaw(byte[] bytes) {
		if (!closed)
			toApp.add(bytes);
	}

	/** The frames the app has sent so far, each whole (FF FF ... checksum). */
	public List<int[]> sent() {
		synchronized (sent) {
			return new ArrayList<int[]>(sent);
		}
	}

	/** Closes the unit's end of the link: the app reads the end of its stream. */
	public void close() {
		closed = true;
		toApp.add(CLOSE);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
