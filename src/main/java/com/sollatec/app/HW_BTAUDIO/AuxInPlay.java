/*
 * Shows the AUX and AUX2 input screens. SetContent makes the mode's view the activity content and
 * rebinds every widget field from it. Quit and the back key lead to MAIN. The setting icon either
 * asks the linked unit for a mode change or opens SETTING directly. The EQ label is filled on
 * entry and again whenever the handler receives MESSAGE_DISPLAY_USER_EQ. Before moving to SETTING,
 * ChangeMode records the current mode so that the setting screen can come back to AUX or AUX2.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * AUX and AUX2 screen: the input's icon, the current EQ, the volume and the setting icon. Both
 * modes share the aux_play layout, each with its own inflated view.
 */
public class AuxInPlay extends Mode {

	/**
	 * handleMessage redraws the EQ label for this code and still passes every message, this one
	 * included, on to Mode's handler.
	 */
	public final static int MESSAGE_DISPLAY_USER_EQ = 0x00030001;

	ImageView quit_btn;
	ImageView aux_icon;
	/**
	 * setting_btn is the icon that animates, setting_label is visible only while a finger is down,
	 * and settingbtn_layout is the area that receives the touches.
	 */
	ImageView setting_btn;		TextView setting_label;		RelativeLayout settingbtn_layout;
	TextView eq_status_label;

	AuxInPlay(Activity act, GlobalData.display_mode mode, int resId) {
		super(act, mode, resId);
	}

	/**
	 * Every lookup below goes through getCurView(), so the fields always point into the view of
	 * the mode now shown and are rebound each time this runs.
	 */
	void SetContent() {
		super.SetContent();
		getCurActivity().setContentView(getCurView());

		// vol_icon, vol_seekbar and vol_seekbar_layout are fields inherited from Mode;
		// setVolumeResource runs only after all three are bound.
		vol_icon = (ImageView)getCurView().findViewById(R.id.aux_vol_icon);
		vol_seekbar = (SeekBar)getCurView().findViewById(R.id.aux_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout)getCurView().findViewById(R.id.aux_vol_seek_bar_layout);
		setVolumeResource();

		quit_btn = (ImageView)getCurView().findViewById(R.id.aux_quit_btn);
		quit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangeMode(GlobalData.display_mode.MAIN_MODE);
			}
		});

		aux_icon = (ImageView)getCurView().findViewById(R.id.aux_icon);
		// AUX2_MODE gets the second icon; every other mode, AUX included, gets the first.
		if (getCurDisplayMode() == GlobalData.display_mode.AUX2_MODE)
			aux_icon.setImageResource(R.drawable.aux_in_icon2);
		else
			aux_icon.setImageResource(R.drawable.aux_in_icon);

		setting_btn = (ImageView)getCurView().findViewById(R.id.aux_setting_icon);
		setting_label = (TextView)getCurView().findViewById(R.id.aux_setting_label);
		settingbtn_layout = (RelativeLayout)getCurView().findViewById(R.id.aux_settingicon_layout);
		// The listener sits on the surrounding layout rather than the icon, so the whole area
		// reacts to touches.
		settingbtn_layout.setOnTouchListener(new SettingButtonTouchAction());

		eq_status_label = (TextView)getCurView().findViewById(R.id.aux_eq_status);
		display_current_EQ();
	}

	/**
	 * While linked the unit is asked for its setting mode and reports SETTING back; without a
	 * link the setting screen opens at once.
	 */
	class SettingButtonTouchAction implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Returning true for DOWN (at the end of the switch) is what keeps the matching UP
				// or CANCEL coming to this listener.
				startAnimation(setting_btn);
				setting_label.setVisibility(View.VISIBLE);
				break;
			case MotionEvent.ACTION_UP:
				// While linked the screen does not change here; a single-argument frame is sent,
				// which is why the count passed is 1.
				if (GlobalData.isBTConnected()) {
					int packet_data[] = {TNN860Cmd.MainMode.ModeChange.ARG_SETTING_MODE_TO860};
					GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.MAIN_MODE,
							TNN860Cmd.MainMode.ModeChange.HEADER_TO860, packet_data, 1);
				} else {
					ChangeMode(GlobalData.display_mode.SETTING_MODE);
				}
				stopAnimation(setting_btn);
				setting_label.setVisibility(View.INVISIBLE);
				break;
			// Cancel or a touch outside only undoes the pressed look; nothing is sent and the mode
			// stays.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				stopAnimation(setting_btn);
				setting_label.setVisibility(View.INVISIBLE);
				break;
			// Other actions, such as MOVE, are reported as unhandled.
			default:
				return false;
			}
			return true;
		}
	}

	/**
	 * Maps the shared current EQ to one of four label texts; a value matching none of them leaves
	 * the label's previous text.
	 */
	void display_current_EQ() {
		GlobalData.CurrentEQ cur_eq = GlobalData.getCurrentEQ();
		if (cur_eq == GlobalData.CurrentEQ.FLAT)		eq_status_label.setText(GlobalData.USER_EQ_FLAT);
		else if (cur_eq == GlobalData.CurrentEQ.PS1)	eq_status_label.setText(GlobalData.USER_EQ_PRESET1);
		else if (cur_eq == GlobalData.CurrentEQ.PS2)	eq_status_label.setText(GlobalData.USER_EQ_PRESET2);
		else if (cur_eq == GlobalData.CurrentEQ.PS3)	eq_status_label.setText(GlobalData.USER_EQ_PRESET3);
	}

	/**
	 * The setting screen's quit returns to the mode recorded here.
	 */
	@Override
	protected void ChangeMode(GlobalData.display_mode md) {
		// This runs before super.ChangeMode, while getCurrentDisplayMode still returns AUX or
		// AUX2; after the switch it would already be SETTING.
		if (md == GlobalData.display_mode.SETTING_MODE)
			GlobalData.setSettingDisplayMode(GlobalData.getCurrentDisplayMode());
		super.ChangeMode(md);
	}

	void showProgressBar(boolean show) {
		// The progress bar is looked up in the current view on each call, before Mode's
		// showProgressBar uses the field.
		progressbar = (ProgressBar)getCurView().findViewById(R.id.aux_progressbar);
		super.showProgressBar(show);
	}

	@Override
	void BackKeyUp() {
		// The switch to MAIN is requested first; Mode's own back handling runs afterwards.
		ChangeMode(GlobalData.display_mode.MAIN_MODE);
		super.BackKeyUp();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MESSAGE_DISPLAY_USER_EQ)
			display_current_EQ();
		super.handleMessage(msg);
	}
}
