/*
 * Starts the activity and checks that it opens in MAIN_MODE with the main screen's buttons, volume
 * bar and volume icon inflated. It also checks that each of twelve other display modes already has
 * a mode object from GlobalData.getMode.
 */
package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startsOnTheMainScreenWithEveryScreenBuilt() {
		startApp();
		assertEquals(GlobalData.display_mode.MAIN_MODE, GlobalData.getCurrentDisplayMode());
		int[] ids = {R.id.radio_btn, R.id.memory_btn, R.id.usb_btn, R.id.aux_btn, R.id.clock_btn,
				R.id.a2dp_btn, R.id.setting_btn, R.id.power_onoff_btn, R.id.vol_seek_bar, R.id.vol_icon};
		for (int id : ids)
			assertNotNull(view(id));
		for (GlobalData.display_mode m : new GlobalData.display_mode[] {
				GlobalData.display_mode.SD_MODE, GlobalData.display_mode.USB_MODE,
				GlobalData.display_mode.AUX_MODE, GlobalData.display_mode.AUX2_MODE,
				GlobalData.display_mode.FILELIST_MODE, GlobalData.display_mode.PLAY_SETTING_MODE,
				GlobalData.display_mode.SETTING_MODE, GlobalData.display_mode.RADIO_MODE,
				GlobalData.display_mode.TUNER_SETTING_MODE, GlobalData.display_mode.A2DP_MODE,
				GlobalData.display_mode.A2DP_SETTING_MODE, GlobalData.display_mode.CLOCK_MODE })
			assertNotNull(m.name(), GlobalData.getMode(m));
	}
}
