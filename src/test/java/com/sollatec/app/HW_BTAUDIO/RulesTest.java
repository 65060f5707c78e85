/*
 * Checks that a file list saved to the activity's database reads back only when it holds as many
 * names as its total promises, and checks GlobalData's frequency labels, user EQ band sort and
 * fixed-point peaking-filter coefficients against set values.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The file-list database round trip and GlobalData's EQ helpers. */
public class RulesTest extends AppTestBase {

	/**
	 * Builds a file-navigation list with the given total and signature, then appends the names;
	 * the total need not match the number of names.
	 */
	FileListInfo info(int total, int signature, String... names) {
		FileListInfo info = new FileListInfo(total, FileList.ListNaviMode.FILE_NAVI_MODE);
		info.signature = signature;
		((ArrayList<String>) info.list).addAll(Arrays.asList(names));
		return info;
	}

	@Test
	public void theListsRoundTripThroughTheDatabaseAndAShortListIsStale() {
		startApp();
		activity.saveFilelistToDB(GlobalData.display_mode.SD_MODE, info(2, 7, "a", "b", "c"));
		// A fresh list with zero total and signature shows what the read fills in.
		FileListInfo read = info(0, 0);
		activity.getFilelistFromDB(GlobalData.display_mode.SD_MODE, read);
		assertEquals(2, read.total);
		assertEquals(7, read.signature);
		// The total of 2 is kept, and only the first two of the three stored names come back.
		assertEquals(Arrays.asList("a", "b"), read.list);

		activity.saveFilelistToDB(GlobalData.display_mode.USB_MODE, info(3, 4, "x", "y"));
		read = info(0, 0);
		activity.getFilelistFromDB(GlobalData.display_mode.USB_MODE, read);
		// With a total of 3 but only two names stored, the read leaves total and signature at
		// zero, so a short list counts as stale.
		assertEquals(0, read.total);
		assertEquals(0, read.signature);
	}

	@Test
	public void frequencyLabelsAndSorting() {
		assertEquals("1", GlobalData.getFreqString(0));
		assertEquals("400", GlobalData.getFreqString(400));
		// Labels are fixed band names rather than rounded values: 1550 gives 1.5K, 3500 gives 3K,
		// 25000 gives 20K and 0 gives 1.
		assertEquals("1.5K", GlobalData.getFreqString(1550));
		assertEquals("3K", GlobalData.getFreqString(3500));
		assertEquals("20K", GlobalData.getFreqString(25000));

		int[] freqs = {400, 60, 15000, 150, 6000, 1000, 2400};
		// Bands are numbered 1 to 7, and sortUserEQFreq reorders them in place by rising
		// frequency.
		for (int i = 0; i < 7; i++)
			GlobalData.setUserEQFreq(i + 1, freqs[i]);
		GlobalData.sortUserEQFreq();
		int[] sorted = new int[7];
		for (int i = 0; i < 7; i++)
			sorted[i] = GlobalData.getUserEQFreq(i + 1);
		assertArrayEquals(new int[] {60, 150, 400, 1000, 2400, 6000, 15000}, sorted);
	}

	@Test
	public void peakingFilterCoefficientsInFixedPoint() {
		int[] flat = new int[5];
		assertTrue(GlobalData.ftool_ComputeCoefFromPeq(0, 1000, flat));
		// 0x400000 is the 0 dB value, since a boost lands above it and a cut below, and at 0 dB
		// each coefficient pair matches with opposite signs.
		assertEquals(0x400000, flat[4]);
		assertEquals(-flat[0], flat[2]);
		assertEquals(-flat[1], flat[3]);

		int[] boost = new int[5], cut = new int[5];
		GlobalData.ftool_ComputeCoefFromPeq(6, 1000, boost);
		GlobalData.ftool_ComputeCoefFromPeq(-6, 1000, cut);
		assertTrue(boost[4] > 0x400000);
		assertTrue(cut[4] < 0x400000);

		int[] saturated = new int[5];
		GlobalData.ftool_ComputeCoefFromPeq(20, 40000, saturated);
		// 20 dB at 40000 Hz goes past 0x7FFFFF, the largest positive 24-bit value, and is clamped
		// there.
		assertEquals(0x7FFFFF, saturated[4]);

		double[] untouched = new double[5];
		// With 0 as its third argument, the overload that takes a rate of 96000 returns false and
		// writes nothing into the array.
		assertFalse(GlobalData.ftool_ComputeCoefFromPeq(6, 1000, 0, 96000, untouched));
		assertArrayEquals(new double[5], untouched, 0);
	}
}
