package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

	@Test
	public void playAndTunerSettingsGoThroughTheUnitAndQuitBack() throws Exception {
		startLinked();
		// Argument 2 puts the app in SD mode and 8 opens the settings, so the settings are entered
		// over SD and must quit back to SD at the end.
		unit.send(0x01, 0x01, 2);
		waitForMode(GlobalData.display_mode.SD_MODE);
		unit.send(0x01, 0x01, 8);
		waitForMode(GlobalData.display_mode.SETTING_MODE);

		settle();
		tap(view(R.id.setting_play_btn));
		// The tap only sends a request; the screen changes once the frame has gone out.
		waitForFrame(0x02, 0x10, 3);
		waitForMode(GlobalData.display_mode.PLAY_SETTING_MODE);
		settle();
		view(R.id.playsetting_shuffle_all_btn).performClick();
		waitForFrame(0x05, 0x10, 3);
		// Answering the shuffle-all request with 3 turns shuffle all on and leaves repeat one OFF.
		unit.send(0x05, 0x01, 3);
		waitUntil(() -> "ON".equals(text(R.id.playsetting_shuffle_all_value)));
		assertEquals("OFF", text(R.id.playsetting_repeat_one_value));
		settle();
		view(R.id.playsetting_reset_btn).performClick();
		// Reset sends 7, and the unit's echo of 7 turns shuffle all back OFF.
		waitForFrame(0x05, 0x10, 7);
		unit.send(0x05, 0x01, 7);
		waitUntil(() -> "OFF".equals(text(R.id.playsetting_shuffle_all_value)));
		settle();
		view(R.id.playsetting_folder_btn).performClick();
		waitForFrame(0x06, 0x10, 1);
		unit.send(0x06, 0x01, 1);
		waitUntil(() -> "ON".equals(text(R.id.playsetting_folder_value)));
		view(R.id.playsetting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.SETTING_MODE);

		settle();
		tap(view(R.id.setting_tuner_btn));
		waitForFrame(0x02, 0x10, 5);
		waitForMode(GlobalData.display_mode.TUNER_SETTING_MODE);
		settle();
		view(R.id.tunersetting_ams_btn).performClick();
		waitForFrame(0x07, 0x10, 3);
		// For AMS the unit's value 0x04 reads as ON and 0x01 as OFF.
		unit.send(0x07, 0x01, 0x04);
		waitUntil(() -> "ON".equals(text(R.id.tunersetting_ams_value)));
		unit.send(0x07, 0x01, 0x01);
		waitUntil(() -> "OFF".equals(text(R.id.tunersetting_ams_value)));
		view(R.id.tunersetting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.SETTING_MODE);

		view(R.id.setting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.SD_MODE);
	}

	@Test
	public void settingQuitsToTheScreenThatOpenedIt() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, 1);
		waitForMode(GlobalData.display_mode.RADIO_MODE);
		// Opened over radio, the settings quit back to radio rather than to the main screen.
		unit.send(0x01, 0x01, 8);
		waitForMode(GlobalData.display_mode.SETTING_MODE);
		view(R.id.setting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.RADIO_MODE);
		view(R.id.radio_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.MAIN_MODE);

		settle();
		tap(view(R.id.setting_btn));
		// The main screen's setting button sends command 0x01 with argument 8, the same frame the
		// unit uses to open settings; the screen changes on the unit's echo.
		waitForFrame(0x01, 0x10, 8);
		unit.send(0x01, 0x01, 8);
		waitForMode(GlobalData.display_mode.SETTING_MODE);
		view(R.id.setting_quit_btn).performClick();
		waitForMode(GlobalData.display_mode.MAIN_MODE);
	}

	@Test
	public void offlineARepeatRowTurnsOnAndBackOffToRepeatAll() throws Exception {
		startLinked();
		unit.send(0x01, 0x01, 8);
		waitForMode(GlobalData.display_mode.SETTING_MODE);
		settle();
		tap(view(R.id.setting_play_btn));
		waitForMode(GlobalData.display_mode.PLAY_SETTING_MODE);
		// Once the link is down, the repeat row still toggles: on gives REPEAT_ONE, and off falls
		// back to REPEAT_ALL.
		unit.close();
		waitUntil(() -> !GlobalData.isBTConnected());
		view(R.id.playsetting_repeat_one_btn).performClick();
		assertEquals("ON", text(R.id.playsetting_repeat_one_value));
		assertEquals(GlobalData.CurrentRepeatMode.REPEAT_ONE, GlobalData.getCurrentRepeatMode());
		view(R.id.playsetting_repeat_one_btn).performClick();
		assertEquals("OFF", text(R.id.playsetting_repeat_one_value));
		assertEquals(GlobalData.CurrentRepeatMode.REPEAT_ALL, GlobalData.getCurrentRepeatMode());
	}
}
