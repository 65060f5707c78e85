/*
 * Runs the tuner settings screen with the volume controls, a quit button and a single AMS on/off
 * toggle. While connected, pressing AMS only sends its touched position to the unit; the toggle is
 * redrawn from GlobalData.isTuner_setting_ams() when handleMessage gets
 * MESSAGE_DISPLAY_TOUCHED_POSITION. While disconnected, the press flips the toggle locally.
 * Quitting, by button or back key, always returns to SETTING_MODE.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class TunerSetting extends Mode {
	ImageView quit_btn;
	ImageButton ams_btn;
	TextView ams_label;
	TextView ams_value;

	/**
	 * Message code matched in handleMessage to redraw the AMS toggle; other codes go only to the
	 * inherited handler.
	 */
	public static final int MESSAGE_DISPLAY_TOUCHED_POSITION = 720897;

	TunerSetting(Activity act, GlobalData.display_mode new_mode, int orientation) {
		super(act, new_mode, orientation);
	}

	void SetContent() {
		super.SetContent();
		
		getCurActivity().setContentView(getCurView());
		

		vol_icon = (ImageView) getCurView().findViewById(R.id.tunersetting_vol_icon);
		vol_seekbar = (SeekBar)getCurView().findViewById(R.id.tunersetting_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout)getCurView().findViewById(R.id.tunersetting_vol_seek_bar_layout);
		setVolumeResource();
		
		quit_btn = (ImageView) getCurView().findViewById(R.id.tunersetting_quit_btn);
		QuitButtonClickAction quitBtnClickAction = new QuitButtonClickAction();
		quit_btn.setOnClickListener(quitBtnClickAction);

		loadResourcesForTunerSetting();
	}
	
	void loadResourcesForTunerSetting() {
		ams_btn = (ImageButton) getCurView().findViewById(R.id.tunersetting_ams_btn);
		ams_label = (TextView) getCurView().findViewById(R.id.tunersetting_ams_label);
		ams_value = (TextView) getCurView().findViewById(R.id.tunersetting_ams_value);
		TunerSettingButtonTouchAction tunerSettingBtnTouchAction = new TunerSettingButtonTouchAction();
		ams_btn.setOnClickListener(tunerSettingBtnTouchAction);

		progressbar = (ProgressBar)getCurView().findViewById(R.id.tunersetting_progressbar);
	}
	
	class QuitButtonClickAction implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			quitTunerSettingMode();
		}
	}
	
	/**
	 * When connected, pressing AMS only sends its position and leaves the display unchanged. When
	 * disconnected, the toggle flips locally.
	 */
	class TunerSettingButtonTouchAction implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ImageButton button = (ImageButton)v;
			TextView button_value = getValue(button);
			if (GlobalData.isBTConnected()) {
				if (button == ams_btn) {
					sendMessageForTouchedPosition(
							TNN860Cmd.TunerSettingMode.TOUCHED_POSITION_AMS_ARG_TO860);
				}
			} else {
				// isSelected() holds the current state, so passing it to displaySelection flips
				// it: a selected value turns OFF.
				if (button_value != null) {
					displaySelection(button, button_value, button_value.isSelected());
				}
			}
		}
	}
	
	/**
	 * Maps a button to its ON/OFF value text; only ams_btn has one, so any other button or null
	 * gives null.
	 */
	TextView getValue(ImageButton button) {
		TextView result = null;
		if (button != null) {
			if (button == ams_btn) {
				result = ams_value;
			}
		}
		
		return result;
	}
	
	/**
	 * Sends the position as one int through getCmd860. Nothing is sent while disconnected.
	 */
	void sendMessageForTouchedPosition(int position) {
		if (GlobalData.isBTConnected()) {
			int[] arg = {position};
			GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.TUNER_MENU_SETTING,
					TNN860Cmd.TunerSettingMode.HEADER_TO860, arg, 1);
		}
	}
	
	/**
	 * Full white when selected, white at alpha 0x80 when not; only ams_btn has labels, so other
	 * buttons are ignored.
	 */
	void displayLabel(ImageButton button, boolean selection) {
		if (button != null){
			
			int txt_color;
			
			if (selection) {
				txt_color = 0xffffffff;
			} else {
				txt_color = 0x80ffffff;
			}
			
			if (button == ams_btn) {
				ams_label.setTextColor(txt_color);
				ams_value.setTextColor(txt_color);
			}
		}
	}
	
	/**
	 * Has no null checks; its caller displaySelection checks both arguments first.
	 */
	void displayUnselected(ImageButton button, TextView value) {
		Drawable drawable = this.getCurView().getResources().getDrawable(R.drawable.setting_unselected_btn);
		button.setBackgroundDrawable(drawable);
		value.setSelected(false);
		displayLabel(button, false);
		value.setText("OFF");
	}
	
	/**
	 * The selection argument is the current state, not the wanted one: true draws the unselected
	 * OFF look, false draws the selected ON look.
	 */
	void displaySelection(ImageButton button, TextView value, boolean selection) {
		if (button != null && value != null) {
			
			if (selection) {
				displayUnselected(button, value);
			} else {
				Drawable drawable = this.getCurView().getResources().getDrawable(R.drawable.setting_selected_btn);
				button.setBackgroundDrawable(drawable);
				value.setSelected(true);
				displayLabel(button, true);				
				value.setText("ON");
			}
		}
	}	

	void quitTunerSettingMode() {
		ChangeMode(GlobalData.display_mode.SETTING_MODE);
	}

	/**
	 * Binds the bar again from the current view so the inherited method targets this layout's bar.
	 */
	void showProgressBar(boolean show) {
		progressbar = (ProgressBar)getCurView().findViewById(R.id.tunersetting_progressbar);
		super.showProgressBar(show);
	}

	void display_touched_position() {
		if (GlobalData.isTuner_setting_ams()) {
			// Because displaySelection inverts its argument, AMS on in GlobalData passes false and
			// shows ON; AMS off passes true and shows OFF.
			displaySelection(ams_btn, getValue(ams_btn), false);
		} else {
			displaySelection(ams_btn, getValue(ams_btn), true);
		}
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
			case MESSAGE_DISPLAY_TOUCHED_POSITION:
				display_touched_position();
				break;
		}
		// Every message, this one included, still reaches the inherited handler.
		super.handleMessage(msg);
	}

	/**
	 * Leaves for SETTING_MODE before the inherited back-key handling runs.
	 */
	void BackKeyUp() {
		quitTunerSettingMode();
		super.BackKeyUp();
	}
}
