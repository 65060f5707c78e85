package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;

/**
 * A2DP setting screen. It is built at start-up from the a2dp_setting layout and registered under
 * A2DP_SETTING_MODE; nothing opens it yet.
 */
public class A2DPSetting extends Mode {

	A2DPSetting(Activity act, GlobalData.display_mode mode, int resId) {
		super(act, mode, resId);
	}
}
