/*
 * Runs a settings screen for playback repeat, shuffle and intro modes and a folder navigation
 * toggle, each shown as a button with ON/OFF value text and labels. SetContent binds the widgets
 * and, when the screen was entered from A2DP mode, disables and dims the folder-based rows and
 * shows the stored A2DP repeat mode. Clicks go one of two ways: outside A2DP with Bluetooth
 * connected they only send a command and leave the display to handleMessage, which applies the
 * MESSAGE_* replies; otherwise they toggle the display locally and store the chosen mode in
 * GlobalData. At most one repeat, shuffle or intro row is shown ON at a time, which
 * changeOtherButton keeps, while the folder row toggles on its own. SetContent sets the fields and
 * prev_mode that every later handler relies on, so it must run first.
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

public class PlaySetting extends Mode {

	/**
	 * Each of the six row buttons is paired with its value text by getValue and with its two
	 * labels by displayLabel; handlers tell rows apart by comparing the clicked view against these
	 * fields.
	 */
	ImageButton repeat_one_btn;
	ImageButton repeat_folder_btn;

	ImageButton shuffle_all_btn;
	ImageButton shuffle_folder_btn;

	ImageButton intro_all_btn;
	ImageButton intro_folder_btn;

	/**
	 * folder_btn switches the navigation mode and is left out of the one-row-ON rule; reset_btn
	 * has no value text, so getValue returns null for it.
	 */
	ImageButton folder_btn;
	ImageButton reset_btn;

	ImageView quit_btn;
	TextView repeat_one_value;
	TextView repeat_folder_value;
	TextView shuffle_all_value;
	TextView shuffle_folder_value;
	TextView intro_all_value;
	TextView intro_folder_value;

	TextView repeat_one_label1;
	TextView repeat_one_label2;

	TextView repeat_folder_label1;
	TextView repeat_folder_label2;

	TextView shuffle_all_label1;
	TextView shuffle_all_label2;

	TextView shuffle_folder_label1;
	TextView shuffle_folder_label2;

	TextView intro_all_label1;
	TextView intro_all_label2;

	TextView intro_folder_label1;
	TextView intro_folder_label2;


	TextView folder_label;
	TextView reset_label;

	TextView folder_value;

	/**
	 * Read once in SetContent; A2DP_MODE here selects the local-only click paths, disables the
	 * folder rows and makes both send methods do nothing.
	 */
	GlobalData.display_mode prev_mode;

	PlaySetting(Activity act, GlobalData.display_mode cur, int comm_id) {
		super(act, cur, comm_id);
	}

	@Override
	void SetContent() {
		super.SetContent();

		
		getCurActivity().setContentView(this.getCurView());

		// prev_mode comes from the settings-specific getter, while quitPlaySettingMode returns to
		// GlobalData.getPrevDisplayMode().
		prev_mode = GlobalData.getSettingPrevDisplayMode();

		vol_icon = (ImageView) getCurView().findViewById(R.id.playsetting_vol_icon);
		vol_seekbar = (SeekBar) getCurView().findViewById(R.id.playsetting_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout) getCurView().findViewById(R.id.playsetting_vol_seek_bar_layout);
		setVolumeResource();

		quit_btn = (ImageView)getCurView().findViewById(R.id.playsetting_quit_btn);
		QuitButtonClickAction quitBtnClickAction= new QuitButtonClickAction();
		quit_btn.setOnClickListener (quitBtnClickAction);

		repeat_one_value = (TextView) getCurView().findViewById(R.id.playsetting_repeat_one_value);
		repeat_one_label1 = (TextView) getCurView().findViewById(R.id.playsetting_repeat_one_label_1);
		repeat_one_label2 = (TextView) getCurView().findViewById(R.id.playsetting_repeat_one_label_2);

		repeat_folder_value = (TextView) getCurView().findViewById(R.id.playsetting_repeat_folder_value);
		repeat_folder_label1 = (TextView) getCurView().findViewById(R.id.playsetting_repeat_folder_label_1);
		repeat_folder_label2 = (TextView) getCurView().findViewById(R.id.playsetting_repeat_folder_label_2);

		shuffle_all_value = (TextView) getCurView().findViewById(R.id.playsetting_shuffle_all_value);
		shuffle_all_label1 = (TextView) getCurView().findViewById(R.id.playsetting_shuffle_all_label_1);
		shuffle_all_label2 = (TextView) getCurView().findViewById(R.id.playsetting_shuffle_all_label_2);

		shuffle_folder_value = (TextView) getCurView().findViewById(R.id.playsetting_shuffle_folder_value);
		shuffle_folder_label1 = (TextView) getCurView().findViewById(R.id.playsetting_shuffle_folder_label_1);
		shuffle_folder_label2 = (TextView) getCurView().findViewById(R.id.playsetting_shuffle_folder_label_2);

		intro_all_value = (TextView) getCurView().findViewById(R.id.playsetting_intro_all_value);
		intro_all_label1 = (TextView) getCurView().findViewById(R.id.playsetting_intro_all_label_1);
		intro_all_label2 = (TextView) getCurView().findViewById(R.id.playsetting_intro_all_label_2);

		intro_folder_value = (TextView) getCurView().findViewById(R.id.playsetting_intro_folder_value);
		intro_folder_label1 = (TextView) getCurView().findViewById(R.id.playsetting_intro_folder_label_1);
		intro_folder_label2 = (TextView) getCurView().findViewById(R.id.playsetting_intro_folder_label_2);

		folder_value = (TextView) getCurView().findViewById(R.id.playsetting_folder_value);
		folder_label = (TextView) getCurView().findViewById(R.id.playsetting_folder_label_1);

		reset_label = (TextView) getCurView().findViewById(R.id.playsetting_reset_label);

		// One listener instance serves every row; it finds the row by comparing the clicked view
		// with the button fields.
		BtnOnClickListener btnOnClickListener = new BtnOnClickListener ();

		repeat_one_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_repeat_one_btn);
		repeat_one_btn.setOnClickListener (btnOnClickListener);

		// Folder-based options are disabled and dimmed in A2DP mode
		repeat_folder_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_repeat_folder_btn);
		if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
			repeat_folder_btn.setOnClickListener (null);
			// Colors are ARGB ints: alpha 0x20 is fainter than the 0x80 used for an OFF row and
			// the 0xFF used for an ON row, so disabled rows stand apart from merely unselected
			// ones.
			repeat_folder_value.setTextColor(0x20FFFFFF);
			repeat_folder_label1.setTextColor(0x20FFFFFF);
			repeat_folder_label2.setTextColor(0x20FFFFFF);
		}
		else {
			repeat_folder_btn.setOnClickListener (btnOnClickListener);
			repeat_folder_value.setTextColor(0x80FFFFFF);
			repeat_folder_label1.setTextColor(0x80FFFFFF);
			repeat_folder_label2.setTextColor(0x80FFFFFF);
		}

		shuffle_all_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_shuffle_all_btn);
		shuffle_all_btn.setOnClickListener (btnOnClickListener);

		shuffle_folder_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_shuffle_folder_btn);
		if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
			shuffle_folder_btn.setOnClickListener (null);
			shuffle_folder_value.setTextColor(0x20FFFFFF);
			shuffle_folder_label1.setTextColor(0x20FFFFFF);
			shuffle_folder_label2.setTextColor(0x20FFFFFF);
		}
		else {
			shuffle_folder_btn.setOnClickListener (btnOnClickListener);
			shuffle_folder_value.setTextColor(0x80FFFFFF);
			shuffle_folder_label1.setTextColor(0x80FFFFFF);
			shuffle_folder_label2.setTextColor(0x80FFFFFF);
		}

		intro_all_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_intro_all_btn);
		intro_all_btn.setOnClickListener (btnOnClickListener);

		intro_folder_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_intro_folder_btn);
		if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
			intro_folder_btn.setOnClickListener (null);
			intro_folder_value.setTextColor(0x20FFFFFF);
			intro_folder_label1.setTextColor(0x20FFFFFF);
			intro_folder_label2.setTextColor(0x20FFFFFF);
		}
		else {
			intro_folder_btn.setOnClickListener(btnOnClickListener);
			intro_folder_value.setTextColor(0x80FFFFFF);
			intro_folder_label1.setTextColor(0x80FFFFFF);
			intro_folder_label2.setTextColor(0x80FFFFFF);
		}

		folder_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_folder_btn);
		if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
			folder_btn.setOnClickListener (null);
			folder_value.setTextColor(0x20FFFFFF);
			folder_label.setTextColor(0x20FFFFFF);
		}
		else {
			folder_btn.setOnClickListener(btnOnClickListener);
			folder_value.setTextColor(0x80FFFFFF);
			folder_label.setTextColor(0x80FFFFFF);
		}

		reset_btn = (ImageButton) getCurView().findViewById(R.id.playsetting_reset_btn);
		reset_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				 // When connected outside A2DP, reset sends RESET_ARG_TO860 and leaves the display to
				 // the MESSAGE_RESET reply. Otherwise it clears locally and stores REPEAT_ALL.
				 if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
					 changeOtherButton(reset_btn);
					 GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.REPEAT_ALL);
				 }
				 else {
					 if (GlobalData.isBTConnected()) {
						 sendMessageForPlaySettingMode(TNN860Cmd.PlaySettingMode.Value.RESET_ARG_TO860);
					 }
					 else {
						 changeOtherButton(reset_btn);
						 GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.REPEAT_ALL);
					 }
				 }
			}
		});

		// Restores the A2DP selection; for example a stored SHUFFLE_ALL turns shuffle_all ON and,
		// through displaySelection, the other rows OFF. Any other stored value, including
		// REPEAT_ALL or the folder modes whose rows are disabled here, shows every row OFF.
		// Outside A2DP nothing is preset at this point.
		if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
			if (GlobalData.getCurrentRepeatModeForA2dpMode() == GlobalData.CurrentRepeatMode.REPEAT_ONE) {
				display_btn_selected(repeat_one_btn);
			}
			else if (GlobalData.getCurrentRepeatModeForA2dpMode() == GlobalData.CurrentRepeatMode.SHUFFLE_ALL) {
				display_btn_selected(shuffle_all_btn);
			}
			else if (GlobalData.getCurrentRepeatModeForA2dpMode() == GlobalData.CurrentRepeatMode.INTRO_ALL) {
				display_btn_selected(intro_all_btn);
			}
			else {
				changeOtherButton(reset_btn);
			}
		}

		progressbar = (ProgressBar) getCurView().findViewById(R.id.playsetting_progressbar);
	}

	/**
	 * Wraps the selected argument in a one-element array and sends it under the PLAYSETTING_MODE
	 * command; it does nothing in A2DP mode or when Bluetooth is not connected.
	 */
	void sendMessageForPlaySettingMode(int selected) {
		if (prev_mode != GlobalData.display_mode.A2DP_MODE && GlobalData.isBTConnected()) {
			int args[] = new int[1];
			args[0] = selected;
			GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.PLAYSETTING_MODE,
					TNN860Cmd.PlaySettingMode.Value.VALUE_HEADER_TO860, args, 1);
		}
	}

	/**
	 * Same guard and one-argument shape as sendMessageForPlaySettingMode, but under the folder
	 * navigation command with its own header.
	 */
	void sendMessageForFileNaviMode(int selected) {
		if (prev_mode != GlobalData.display_mode.A2DP_MODE && GlobalData.isBTConnected()) {
			int args[] = new int[1];
			args[0] = selected;
			GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.FOLDER_EASY_NAVI_SETTING_MODE,
					TNN860Cmd.FolderNaviSettingMode.HEADER_TO860, args, 1);
		}
	}

	/**
	 * Returns null for null, reset_btn or any other view, so callers check the result before
	 * showing a selection.
	 */
	TextView getValue(ImageButton btn) {
		TextView value = null;

		if (btn != null) {
			if (btn == repeat_one_btn)
				value = repeat_one_value;
			else if (btn == repeat_folder_btn)
				value = repeat_folder_value;
			else if (btn == shuffle_all_btn)
				value = shuffle_all_value;
			else if (btn == shuffle_folder_btn)
				value = shuffle_folder_value;
			else if (btn == intro_all_btn)
				value = intro_all_value;
			else if (btn == intro_folder_btn)
				value = intro_folder_value;
			else if (btn == folder_btn)
				value = folder_value;
		}
		return value;
	}


	/**
	 * Turns every row except btn OFF; passing reset_btn, which matches no row, turns all of them
	 * OFF. folder_btn is never touched here, and null does nothing.
	 */
	void changeOtherButton(ImageButton btn) {

		if (btn != null) {
			if (btn != repeat_one_btn)
				displayUnselected(repeat_one_btn, getValue(repeat_one_btn));
			// Folder rows are skipped in A2DP mode because displayUnselected would raise their
			// dimmed 0x20 color to 0x80 and make them look enabled.
			if ((btn != repeat_folder_btn) && (prev_mode != GlobalData.display_mode.A2DP_MODE))
				displayUnselected(repeat_folder_btn, getValue(repeat_folder_btn));
			if (btn != shuffle_all_btn)
				displayUnselected(shuffle_all_btn, getValue(shuffle_all_btn));
			if ((btn != shuffle_folder_btn) && (prev_mode != GlobalData.display_mode.A2DP_MODE))
				displayUnselected(shuffle_folder_btn, getValue(shuffle_folder_btn));
			if (btn != intro_all_btn)
				displayUnselected(intro_all_btn, getValue(intro_all_btn));
			if ((btn != intro_folder_btn) && (prev_mode != GlobalData.display_mode.A2DP_MODE))
				displayUnselected(intro_folder_btn, getValue(intro_folder_btn));

		}
	}

	/**
	 * Sets the row's labels and value text to full white when selected or half alpha when not; for
	 * reset_btn only its single label is changed.
	 */
	void displayLabel(ImageButton btn, boolean selected) {

		if (btn != null) {
			int color;

			if (selected == true)
				color = 0xFFFFFFFF;
			else
				color = 0x80FFFFFF;

			if (btn == repeat_one_btn) {
				repeat_one_label1.setTextColor(color);
				repeat_one_label2.setTextColor(color);
				repeat_one_value.setTextColor(color);
			}
			if (btn == repeat_folder_btn) {
				repeat_folder_label1.setTextColor(color);
				repeat_folder_label2.setTextColor(color);
				repeat_folder_value.setTextColor(color);
			}
			if (btn == shuffle_all_btn) {
				shuffle_all_label1.setTextColor(color);
				shuffle_all_label2.setTextColor(color);
				shuffle_all_value.setTextColor(color);
			}
			if (btn == shuffle_folder_btn) {
				shuffle_folder_label1.setTextColor(color);
				shuffle_folder_label2.setTextColor(color);
				shuffle_folder_value.setTextColor(color);
			}
			if (btn == intro_all_btn) {
				intro_all_label1.setTextColor(color);
				intro_all_label2.setTextColor(color);
				intro_all_value.setTextColor(color);
			}
			if (btn == intro_folder_btn) {
				intro_folder_label1.setTextColor(color);
				intro_folder_label2.setTextColor(color);
				intro_folder_value.setTextColor(color);
			}
			if (btn == folder_btn) {
				folder_label.setTextColor(color);
				folder_value.setTextColor(color);
			}
			if (btn == reset_btn) {
				reset_label.setTextColor(color);
			}
		}
	}

	/**
	 * No null check here: callers pass a value from getValue for one of the row buttons, so value
	 * is non-null on those paths.
	 */
	void displayUnselected(ImageButton btn, TextView value) {
		Drawable this_btn = getCurView().getResources().getDrawable(R.drawable.playsetting_unselected_btn);
		btn.setBackgroundDrawable(this_btn);
		value.setSelected(false);
		value.setText("OFF");
		displayLabel(btn, false);
	}

	/**
	 * selection is the row's current state, not the wanted one: true turns the row OFF and false
	 * turns it ON, so passing value.isSelected() toggles it. For example, an ON row gives true and
	 * ends OFF, showing "OFF" with 0x80 labels.
	 */
	void displaySelection(ImageButton btn, TextView value, boolean selection) {
		if ((btn != null) && (value != null)) {

			if (selection == true) {
				displayUnselected(btn, value);
			}
			else {
				Drawable this_btn = getCurView().getResources().getDrawable(R.drawable.playsetting_selected_btn);
				btn.setBackgroundDrawable(this_btn);
				value.setSelected(true);
				value.setText("ON");
				displayLabel(btn, true);
			}
			// The folder row toggles on its own, so it does not turn the repeat, shuffle and intro
			// rows OFF.
			if (btn != folder_btn)
				changeOtherButton(btn);
		}
	}

	/**
	 * Clears all rows before leaving so the view holds no ON state when it is shown again.
	 */
	void quitPlaySettingMode() {
		changeOtherButton(reset_btn);
		ChangeMode(GlobalData.getPrevDisplayMode());

	}

	@Override
	void BackKeyUp() {
		quitPlaySettingMode();
		super.BackKeyUp();
	}


	/**
	 * Always shows the row ON, since false is passed as the current state; buttons without a value
	 * text, such as reset_btn, are ignored.
	 */
	void display_btn_selected(ImageButton btn) {
		TextView value = null;

		value = getValue(btn);
		if (value != null) {
			displaySelection(btn, value, false);
		}
	}

	/**
	 * Distinct consecutive message codes for the replies that handleMessage turns into display
	 * changes.
	 */
	public final static int MESSAGE_REPEAT_ONE = 327681;
	public final static int MESSAGE_REPEAT_FOLDER = 327682;
	public final static int MESSAGE_SHUFFLE_ALL = 327683;
	public final static int MESSAGE_SHUFFLE_FOLDER = 327684;
	public final static int MESSAGE_INTRO_ALL = 327685;
	public final static int MESSAGE_INTRO_FOLDER = 327686;
	public final static int MESSAGE_RESET = 327687;
	public final static int MESSAGE_FOLDER = 327688;

	/**
	 * Each reply code selects one row, clears all rows or sets the folder row; the base class then
	 * still handles the message, including codes not matched here.
	 */
	@Override
	public void handleMessage(Message msg) {
		TextView value = null;

		switch (msg.what) {
			case MESSAGE_REPEAT_ONE:
				display_btn_selected(repeat_one_btn);
				break;
			case MESSAGE_REPEAT_FOLDER:
				display_btn_selected(repeat_folder_btn);
				break;
			case MESSAGE_SHUFFLE_ALL:
				display_btn_selected(shuffle_all_btn);
				break;
			case MESSAGE_SHUFFLE_FOLDER:
				display_btn_selected(shuffle_folder_btn);
				break;
			case MESSAGE_INTRO_ALL:
				display_btn_selected(intro_all_btn);
				break;
			case MESSAGE_INTRO_FOLDER:
				display_btn_selected(intro_folder_btn);
				break;
			case MESSAGE_RESET:
				changeOtherButton(reset_btn);
				break;
			case MESSAGE_FOLDER:
				value = getValue(folder_btn);
				if (value != null) {
					boolean selection;
					// FULL_NAVI_MODE passes false, which displaySelection shows as folder ON; any
					// other navigation mode shows it OFF.
					if (GlobalData.getCurrentNaviMode() == FileList.ListNaviMode.FULL_NAVI_MODE)
						selection = false;
					else
						selection = true;
					displaySelection(folder_btn, value, selection);
				}
				break;
		}
		super.handleMessage(msg);
	}

	@Override
	void showProgressBar(boolean show) {
		// Looks the bar up again from the current view so the base class uses this screen's
		// progress bar.
		progressbar = (ProgressBar)getCurView().findViewById(R.id.playsetting_progressbar);
		super.showProgressBar(show);
	}


	class QuitButtonClickAction implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			quitPlaySettingMode();
		}
	}

	/**
	 * Handles all row buttons except reset, which has its own listener; in A2DP mode only the
	 * three non-folder rows reach here, as the folder buttons have no listener then.
	 */
	class BtnOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			ImageButton btn = (ImageButton)view;
			TextView value = getValue(btn);


			if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
				if (value != null) {
					// Toggles the row first, so the isSelected check below sees the new state.
					displaySelection(btn, value, value.isSelected());
				}

				if (btn == repeat_one_btn) {
					GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.REPEAT_ONE);
				} else if (btn == repeat_folder_btn) {
					GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.REPEAT_FOLDER);
				} else if (btn == shuffle_all_btn) {
					GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.SHUFFLE_ALL);
				} else if (btn == shuffle_folder_btn) {
					GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.SHUFFLE_FOLDER);
				} else if (btn == intro_all_btn) {
					GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.INTRO_ALL);
				} else if (btn == intro_folder_btn) {
					GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.INTRO_FOLDER);
				}

				// A row just toggled OFF overrides the mode stored above; for example tapping an
				// ON repeat_one stores REPEAT_ONE, finds the row now OFF, and ends with
				// REPEAT_ALL.
				if (!value.isSelected()) {
					GlobalData.setCurrentRepeatModeForA2dpMode(GlobalData.CurrentRepeatMode.REPEAT_ALL);
				}
			}
			else {
				// When connected only a command goes out and the display is left unchanged until
				// the matching MESSAGE_* reply arrives; folder_btn matches nothing in this chain
				// and is handled below.
				if (GlobalData.isBTConnected()) {
					 if (btn == repeat_one_btn)
						sendMessageForPlaySettingMode(
								TNN860Cmd.PlaySettingMode.Value.REPEAT_TRACK_ARG_TO860);
					 else if (btn == repeat_folder_btn)
						sendMessageForPlaySettingMode(
								TNN860Cmd.PlaySettingMode.Value.REPEAT_FOLDER_ARG_TO860);
					 else if (btn == shuffle_all_btn)
						sendMessageForPlaySettingMode(
								TNN860Cmd.PlaySettingMode.Value.SHUFFLE_ALL_ARG_TO860);
					 else if (btn == shuffle_folder_btn)
						sendMessageForPlaySettingMode(
								TNN860Cmd.PlaySettingMode.Value.SHUFFLE_FOLDER_ARG_TO860);
					 else if (btn == intro_all_btn)
						sendMessageForPlaySettingMode(
								TNN860Cmd.PlaySettingMode.Value.INTRO_ALL_ARG_TO860);
					 else if (btn == intro_folder_btn)
						sendMessageForPlaySettingMode(
								TNN860Cmd.PlaySettingMode.Value.INTRO_FOLDER_ARG_TO860);
				}
				else {
					if (value != null) {
						displaySelection(btn, value, value.isSelected());
					}

					if (btn == repeat_one_btn) {
						GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.REPEAT_ONE);
					} else if (btn == repeat_folder_btn) {
						GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.REPEAT_FOLDER);
					} else if (btn == shuffle_all_btn) {
						GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.SHUFFLE_ALL);
					} else if (btn == shuffle_folder_btn) {
						GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.SHUFFLE_FOLDER);
					} else if (btn == intro_all_btn) {
						GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.INTRO_ALL);
					} else if (btn == intro_folder_btn) {
						GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.INTRO_FOLDER);
					}
					// As in A2DP mode, a row toggled off falls back to REPEAT_ALL.
					if (btn != folder_btn && !value.isSelected()) {
						GlobalData.setCurrentRepeatMode(GlobalData.CurrentRepeatMode.REPEAT_ALL);
					}
				}

				// When disconnected the row was already toggled above, so isSelected is the new
				// state: ON stores FULL_NAVI_MODE and OFF stores FILE_NAVI_MODE. When connected
				// nothing was toggled, so isSelected is the old state and an ON row requests file
				// navigation, the opposite of what it shows; either way the request is the reverse
				// of the previous display.
				if (btn == folder_btn) {
					if (value != null) {
						if (value.isSelected()) {
							if (GlobalData.isBTConnected()) {
								sendMessageForFileNaviMode(
										TNN860Cmd.FolderNaviSettingMode.FILE_NAVI_FOLDER_STRUCTURE_ARG_TO860);
							} else {
								GlobalData.setCurrentNaviMode(FileList.ListNaviMode.FULL_NAVI_MODE);
							}
						} else {
							if (GlobalData.isBTConnected()) {
								sendMessageForFileNaviMode(
										TNN860Cmd.FolderNaviSettingMode.FULL_NAVI_FOLDER_STRUCTURE_ARG_TO860);
							} else {
								GlobalData.setCurrentNaviMode(FileList.ListNaviMode.FILE_NAVI_MODE);
							}
						}
					}

				}
			}
		}
	}
}
