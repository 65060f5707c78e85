/*
 * Checks the AUX and AUX2 screens against reports from the HeadUnit. The AUX button only sends a
 * request, and the unit's mode report is what opens AUX or AUX2, each with its own icon. The EQ
 * label follows the unit's EQ reports. The setting screen's quit leads back to whichever AUX mode
 * it was opened from.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class AuxTest extends AppTestBase {

	/**
	 * The resource id the icon's drawable was created from, read through its Robolectric shadow.
	 */
	int auxIcon() {
		ImageView icon = view(R.id.aux_icon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theAuxButtonAsksTheUnitAndItsReportsOpenAuxOrAux2() throws Exception {
		startLinked();
		tap(view(R.id.aux_btn));
		// The tap only sends the request frame; the screen changes once the unit answers with its
		// 0x01/0x01 report.
		waitForFrame(0x01, 0x10, 7);
		unit.send(0x01, 0x01, 7);
		waitForMode(GlobalData.display_mode.AUX_MODE);
		assertEquals(R.drawable.aux_in_icon, auxIcon());

		// A report with a different argument switches straight from AUX to AUX2, and SetContent
		// rebinds the icon.
		unit.send(0x01, 0x01, 0x0B);
		waitForMode(GlobalData.display_mode.AUX2_MODE);
		assertEquals(R.drawable.aux_in_icon2, auxIcon());
	}

	@Test
	public void theUnitsUserEqReportShowsOnTheAuxScreen() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, 7);
		waitForMode(GlobalData.display_mode.AUX_MODE);
		TextView eq = view(R.id.aux_eq_status);
		assertEquals("FLAT", eq.getText().toString());
		unit.send(0x11, 0x03, 1);
		waitUntil(() -> "PS1".equals(eq.getText().toString()));
		unit.send(0x11, 0x03, 4);
		waitUntil(() -> "FLAT".equals(eq.getText().toString()));
	}

	@Test
	public void theSettingIconLeadsToSettingWhoseQuitComesBack() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, 7);
		waitForMode(GlobalData.display_mode.AUX_MODE);
		// Waits until no frame is waiting for acknowledgement, so the setting frame is not held
		// behind an earlier one.
		settle();
		tap(view(R.id.aux_settingicon_layout));
		waitForFrame(0x01, 0x10, 8);
		unit.send(0x01, 0x01, 8);
		waitForMode(GlobalData.display_mode.SETTING_MODE);

		// Quit returns to AUX because AuxInPlay.ChangeMode recorded that mode before switching to
		// SETTING.
		view(R.id.setting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.AUX_MODE);
		view(R.id.aux_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.MAIN_MODE);
	}

	@Test
	public void theAux2ScreenFollowsTheUnitsEqAndSettingReports() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, 0x0B);
		waitForMode(GlobalData.display_mode.AUX2_MODE);
		TextView eq = view(R.id.aux_eq_status);
		unit.send(0x11, 0x03, 1);
		waitUntil(() -> "PS1".equals(eq.getText().toString()));

		// Here SETTING is opened by the unit's report alone, without a tap, and quit is still
		// expected to lead back to AUX2.
		unit.send(0x01, 0x01, 8);
		waitForMode(GlobalData.display_mode.SETTING_MODE);
		view(R.id.setting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.AUX2_MODE);
	}
}
