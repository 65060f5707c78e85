/*
 * Links a TextView flag to a GlobalData.Seg state and shows the state's on value as text
 * brightness; a null state counts as off and as not blinking.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.widget.TextView;

public class Seg { 
	GlobalData.Seg value;
	TextView flag;
	
	Seg(TextView textview_flag, GlobalData.Seg seg) {
		flag = textview_flag;
		setValue(seg);
	}
	
	Seg setValue(GlobalData.Seg seg) {
		value = seg;
		
		return this;
	}
	
	void setFlag(TextView flag_textview) {
		flag = flag_textview;
	}
	
	void display_seg() {
		if (value != null)
			display_seg(value.on);
		else
			display_seg(false);
	}
	
	/**
	 * Opaque white when on, white at alpha 0x40 when off; does nothing without a flag.
	 */
	void display_seg(boolean switch_on) {
		if (flag != null) {
			if (switch_on) {
				flag.setTextColor(0xffffffff);
			} else {
				flag.setTextColor(0x40ffffff);
			}			
		}
	}
	
	boolean isBlink() {
		boolean blink = false;
		if (value != null) {
			blink = value.blink;
		}
		
		return blink;
	}
}
