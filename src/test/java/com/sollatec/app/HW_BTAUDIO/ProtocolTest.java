/*
 * The tests call a TNN860Cmd taken from a fresh BluetoothCommandService directly, with no link,
 * and check the frames it queues against ones built by hand. frame builds the wire layout: two
 * 0xFF bytes, a signature, a length of args + 3, a command, a type, the arguments and a checksum.
 * checksummed sums from the length byte up to the byte before the checksum, masks the sum to a
 * byte and writes 0 when it comes to 0xFF. For example, frame(0, 1, 0x10, 2) has length 4 and a
 * checksum of 4 + 1 + 0x10 + 2 = 0x17. queued reads a frame back from sendDataBuffer by position.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The framing, acknowledgement and retry rules of TNN860Cmd, without a link. */
public class ProtocolTest extends AppTestBase {
	TNN860Cmd cmd;

	@Before
	public void makeCmd() {
		// A new service for each test keeps queues, signatures and the in-flight slot from
		// carrying over.
		cmd = new BluetoothCommandService(RuntimeEnvironment.getApplication()).getCmd860();
	}

	static int[] frame(int sig, int command, int type, int... args) {
		int[] f = new int[args.length + 7];
		f[0] = 0xFF;
		f[1] = 0xFF;
		f[2] = sig;
		f[3] = args.length + 3;
		f[4] = command;
		f[5] = type;
		System.arraycopy(args, 0, f, 6, args.length);
		return checksummed(f);
	}

	static int[] checksummed(int[] f) {
		int sum = 0;
		for (int i = 3; i < f.length - 1; i++)
			sum += f[i];
		sum &= 0xFF;
		f[f.length - 1] = sum == 0xFF ? 0 : sum;
		return f;
	}

	int[] queued(int i) {
		TNN860Cmd.PacketData p = cmd.sendDataBuffer.get(i);
		// The copy stops at dataLength, so it compares equal to a frame built by frame().
		return Arrays.copyOf(p.data, p.dataLength);
	}

	@Test
	public void anUnacknowledgedFrameIsResentAfterTheDelayAndDroppedAfterTheRetries() {
		assertTrue(cmd.sendMessage(1, 0x10, new int[] {2}, 1));
		int[] first = queued(0);
		// The first frame sent takes signature 0.
		assertArrayEquals(frame(0, 1, 0x10, 2), first);
		// only one tracked frame is in flight at a time
		assertFalse(cmd.sendMessage(1, 0x10, new int[] {3}, 1));

		// A frame that has not yet gone stale is not resent, so the buffer still holds one frame.
		cmd.checkOldPackets();
		assertEquals(1, cmd.sendDataBuffer.size());
		for (int i = 1; i <= TNN860Cmd.MAX_RETRY; i++) {
			// Moving sentDate back by more than MAX_DELAY_TIME makes the frame stale, and each
			// check queues an identical resend; after MAX_RETRY resends the buffer holds 1 +
			// MAX_RETRY frames and the slot is freed.
			cmd.sendPackets.get(0).sentDate -= TNN860Cmd.MAX_DELAY_TIME + 1;
			cmd.checkOldPackets();
			assertArrayEquals(first, queued(i));
		}
		assertFalse(cmd.isSendingPacket());
		assertTrue(cmd.sendMessage(1, 0x10, new int[] {3}, 1));
	}

	@Test
	public void theUnitsErrorAcknowledgementsMakeTheAppResendAndItsOkSettles() {
		cmd.sendMessage(1, 0x10, new int[] {2}, 1);
		int[] first = queued(0);
		// The argument given to each acknowledgement frame is the error code; each error reply
		// queues one identical resend.
		cmd.receivedPacketProcess(frame(7, 0xF0, 0x0A, 2, 0, 4, 1), 11); // checksum error
		assertArrayEquals(first, queued(1));
		cmd.receivedPacketProcess(frame(8, 0xF0, 0x0A, 1, 0, 4, 1), 11); // length error
		assertArrayEquals(first, queued(2));
		cmd.receivedPacketProcess(frame(9, 0xF0, 0x0A, 0, 0, 4, 1), 11); // OK
		assertFalse(cmd.isSendingPacket());
		// The OK adds nothing, so the buffer holds the original frame and its two resends.
		assertEquals(3, cmd.sendDataBuffer.size());
	}

	@Test
	public void aBadFrameGetsTheMatchingErrorAndARepeatedSignatureIsProcessedOnce() {
		int[] bad = frame(5, 0xF0, 0x01, 0x01);
		// Flipping one bit of the checksum makes the frame bad.
		bad[bad.length - 1] ^= 0x10;
		cmd.receivedPacketProcess(bad, bad.length);
		// The reply, 0xF0/0xA0, carries error code 2 and the bad frame's signature, 5.
		assertArrayEquals(frame(0, 0xF0, 0xA0, 2, 5, 4, 0xF0), queued(0));

		int[] shortened = frame(6, 0xF0, 0x01, 0x01);
		// The declared length is changed to 5 and the checksum redone, so only the length is
		// wrong, and the reply's first argument is code 1.
		shortened[3] = 5;
		checksummed(shortened);
		cmd.receivedPacketProcess(shortened, shortened.length);
		assertEquals(1, queued(1)[6]);

		int[] good = frame(7, 0xF0, 0x01, 0x01);
		cmd.receivedPacketProcess(good, good.length);
		// The same signature arriving twice is answered once: the third reply has code 0 and
		// signature 7, and its own signature of 2 shows the app's frames number up from 0.
		cmd.receivedPacketProcess(good, good.length);
		assertEquals(3, cmd.sendDataBuffer.size());
		assertArrayEquals(frame(2, 0xF0, 0xA0, 0, 7, 4, 0xF0), queued(2));
	}

	@Test
	public void aFrameThatFindsTheRingFullWaitsAndIsReadOnceThereIsRoom() throws Exception {
		TNN860Cmd.ReceivedPacketQueue ring = cmd.recvQueue;
		// the ring is filled with unread frames of the longest length
		int[] filler = new int[TNN860Cmd.ReceivedPacketQueue.MAX_BUFFER_SIZE - 3];
		for (int i = 0; i + 3 < filler.length; i += 0xFF + 4) {
			filler[i] = filler[i + 1] = filler[i + 3] = 0xFF;
		}
		ring.copyToWritePosition(filler, filler.length);
		int[] frame = frame(1, 0x01, 0x09, 1);
		// the link's reading thread hands the frame on
		Thread reader = new Thread(() -> {
			synchronized (ring) {
				// The ring's lock is held as the link's reading thread would hold it, and
				// addPacket returns false because there is no room.
				assertFalse(ring.addPacket(frame, frame.length));
			}
		});
		reader.start();
		reader.join();

		TNN860Cmd.PacketData read = null;
		long end = System.nanoTime() + 2_000_000_000L;
		// Reads for up to two seconds, skipping filler frames by their length, until the waiting
		// frame appears, which shows it was stored once reading made room.
		while (System.nanoTime() < end && (read == null || read.dataLength != frame.length)) {
			synchronized (ring) {
				read = ring.getPacket();
			}
			if (read == null)
				Thread.sleep(5);
		}
		assertArrayEquals(frame, read.data);
	}
}
