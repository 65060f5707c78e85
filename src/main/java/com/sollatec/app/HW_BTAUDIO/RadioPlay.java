/*
 * Runs a car radio screen that works both with and without a Bluetooth link to the head unit, and
 * every user action branches on GlobalData.isBTConnected(). When connected, taps, swipes and drags
 * send TUNNER_MODE or MAIN_MODE commands through the Bluetooth command service, and the screen
 * redraws only when handleMessage receives the matching MESSAGE_ code with its Bundle values. When
 * offline, the same actions change the labels directly, using the per-band arrays curFreq and
 * curPreset and the band label text as the record of the current band. SetContent must run first,
 * because it looks up the views, creates those arrays and posts the layout-dependent steps. Timers
 * never touch views themselves; they post messages back through the handler so label changes
 * happen inside handleMessage.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sollatec.app.HW_BTAUDIO.GlobalData.display_mode;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class RadioPlay extends Mode {
	public static final String KEY_DISPLAY_BAND = "band";
	/**
	 * Each MESSAGE_ value is a msg.what code that handleMessage switches on, and each KEY_ string
	 * is the Bundle key under which that message carries its value.
	 */
	public static final int MESSAGE_DISPLAY_BAND = 589827;
	public static final String KEY_DISPLAY_FREQ = "freq";
	public static final int MESSAGE_DISPLAY_FREQ = 589826;
	public static final String KEY_DISPLAY_FREQ_UNIT = "freq_unit";
	public static final int MESSAGE_DISPLAY_FREQ_UNIT = 589828;
	public static final int MESSAGE_DISPLAY_SEGS = 589825;
	public static final int MESSAGE_DISPLAY_SEGS_BLINK = 589840;
	public static final int MESSAGE_DISPLAY_EQ_STATUS = 589829;
	public static final int MESSAGE_DISPLAY_PTYNAME = 589830;
	public static final String KEY_DISPLAY_PTYNAME = "PTY_name";
	public static final String KEY_DISPLAY_PTYNAME_BLINK = "PTY_name_blink";
	public static final int MESSAGE_BLINK_PTYNAMELABLE_LAYOUT = 589841;
	public static final String KEY_DISPLAY_TUNNER_SEARCH = "tunner_search";
	public static final int MESSAGE_DISPLAY_TUNNER_SEARCH = 589831;
	public static final String KEY_DISPLAY_PRESET_BUTTON = "preset_button";
	public static final String KEY_DISPLAY_PRESET_BUTTON_NUM = "preset_button_number";
	public static final int MESSAGE_DISPLAY_PRESET_BUTTON = 589832;
	public static final String KEY_SHOW_PROGRESSBAR = "progress_bar";
	public static final int MESSAGE_SHOW_PROGRESSBAR = 589833;

	public static final int MESSAGE_DISPLAY_USER_EQ = 589842;

	/**
	 * The band indices 0..4 index the first dimension of curFreq and curPreset; getBandIndex maps
	 * the band label text back to them, and changeBand cycles the label through the *_STRING texts
	 * in index order.
	 */
	private static final int NUM_BAND = 5;
	private static final int NUM_PRESET = 6;
	private static final int FM1_BAND = 0;
	private static final String FM1_STRING = "FM1";
	private static final int FM2_BAND = 1;
	private static final String FM2_STRING = "FM2";
	private static final int FM3_BAND = 2;
	private static final String FM3_STRING = "FM3";
	private static final int AM1_BAND = 3;
	private static final String AM1_STRING = "AM1";
	private static final int AM2_BAND = 4;
	private static final String AM2_STRING = "AM2";

	private ImageView quit_btn;
	private RelativeLayout main_layout;
	private RelativeLayout top_bar_layout;
	private TextView current_band_label;
	private TextView current_freq_label;
	private TextView current_freq_unit_label;
	private TextView eq_status_label;
	private TextView PTYNameLabel;
	private RelativeLayout PTYNameLabel_layout;
	private ImageButton left_arrow;
	private ImageButton right_arrow;
	private ImageButton left_arrow_pressed;
	private ImageButton right_arrow_pressed;
	private Button presetButton1;
	private Button presetButton2;
	private Button presetButton3;
	private Button presetButton4;
	private Button presetButton5;
	private Button presetButton6;
	private ImageView radio_backgound;
	private RelativeLayout settingbtn_layout;
	private ImageView setting_btn;
	private TextView setting_label;

	private RelativeLayout tunerSearchLabel_layout;
	private TextView tunerSearchLabel;

	private Rect preset1_rect;
	private Rect preset2_rect;
	private Rect preset3_rect;
	private Rect preset4_rect;
	private Rect preset5_rect;
	private Rect preset6_rect;

	private TextView LOC_flag;
	private TextView ST_flag;
	private TextView AMS_flag;

	private Seg LOC_seg;
	private Seg ST_seg;
	private Seg AMS_seg;

	/**
	 * This timer is non-null only while the PTY name is blinking; display_PTYName creates it, and
	 * a blank name, a non-blinking name or ChangeMode cancels it and clears the field.
	 */
	private Timer PTYNameLabelBlinkTimer = null;
	private FreqMoveView freqMoveView;

	/**
	 * These arrays hold the offline state only: the last frequency of each band, and six preset
	 * frequencies per band. They are created in SetContent and are null before it runs.
	 */
	float[] curFreq;
	float[][] curPreset;

	/**
	 * These are the wrap-around limits used by raiseFrequency; changeBand switches them between FM
	 * 87.5..108.0 and AM 148.5..283.5.
	 */
	float minFreq, maxFreq;
	/**
	 * This is the last string that arrived with MESSAGE_DISPLAY_FREQ, and it stays null until the
	 * first one arrives.
	 */
	private String current_freq;

	RadioPlay(Activity act, display_mode pos, int id) {
		super(act, pos, id);
	}

	@Override
	void SetContent() {
		super.SetContent();

		getCurActivity().setContentView(getCurView());
		// These two calls must come before the rest of the method, because current_freq_label and
		// LOC_flag, used below, are assigned inside them.
		loadResourcesForRadioMode();
		loadSegs();
		// Every band starts at its lower limit (87.5 for FM, 148.5 for AM), and the loop below
		// gives each of a band's six presets that same value.
		curFreq = new float[NUM_BAND];
		curFreq[FM1_BAND] = 87.5f;
		curFreq[FM2_BAND] = 87.5f;
		curFreq[FM3_BAND] = 87.5f;
		curFreq[AM1_BAND] = 148.5f;
		curFreq[AM2_BAND] = 148.5f;
		curPreset = new float[NUM_BAND][];
		for (int i = 0; i < NUM_BAND; i++)
			curPreset[i] = new float[NUM_PRESET];
		// The range starts at the FM values, which matches curFreq[FM1_BAND], the value shown on
		// the label below when offline.
		minFreq = 87.5f;
		maxFreq = 108.0f;

		// When connected, the label stays blank until the unit sends MESSAGE_DISPLAY_FREQ; when
		// offline it shows 87.5, formatted with one decimal place in Locale.US so the decimal
		// point is always a dot for parseFloat.
		if (GlobalData.isBTConnected())
			current_freq_label.setText(" ");
		else
			current_freq_label
					.setText(String.format(Locale.US, "%.1f", curFreq[FM1_BAND]));

		for (int i = 0; i < NUM_BAND; i++) {
			for (int j = 0; j < NUM_PRESET; j++) {
				curPreset[i][j] = curFreq[i];
			}
		}

		// vol_icon, vol_seekbar and vol_seekbar_layout are inherited fields; they are pointed at
		// this screen's volume views before setVolumeResource is called.
		vol_icon = (ImageView) getCurView().findViewById(
				R.id.radio_vol_icon);
		vol_seekbar = (SeekBar) getCurView().findViewById(
				R.id.radio_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout) getCurView().findViewById(
				R.id.radio_vol_seek_bar_layout);
		setVolumeResource();

		// The six preset rectangles are only measured once the posted runnable in
		// getPresetButtonsRect runs, and display_preset_selected depends on them.
		getPresetButtonsRect();
		// Posting to LOC_flag delays the first flag display until the view is attached; the
		// message then reaches display_segs, which also starts the flag blink timer.
		LOC_flag.post(new Runnable() {
			@Override
			public void run() {
				mHandler.sendMessage(mHandler
						.obtainMessage(RadioPlay.MESSAGE_DISPLAY_SEGS));
			}
		});

		restoreData();

		// When returning from a mode other than the main screen, this shows the last frequency
		// received through MESSAGE_DISPLAY_FREQ again, if one was received.
		if (GlobalData.getPrevDisplayMode() != display_mode.MAIN_MODE && current_freq != null) {
			current_freq_label.setText(current_freq);
		}
	}

	@Override
	void BackKeyUp() {
		// The screen switches to the main mode before the base class handles the key release.
		ChangeMode(display_mode.MAIN_MODE);
		super.BackKeyUp();
	}

	@Override
	protected void ChangeMode(display_mode pos) {
		if (pos == display_mode.SETTING_MODE) {
			// The current mode is stored as the screen that opened the settings, before the mode
			// switch happens.
			GlobalData.setSettingDisplayMode(GlobalData.getCurrentDisplayMode());
		}
		// The PTY name starts hidden on the next entry, so its blink timer ends here.
		if (PTYNameLabelBlinkTimer != null)
			PTYNameLabelBlinkTimer.cancel();
		PTYNameLabelBlinkTimer = null;
		super.ChangeMode(pos);
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case MESSAGE_DISPLAY_FREQ: {
			showProgressBar(false);
			// The frequency is kept in current_freq as well as shown, so SetContent can show it
			// again on a later entry; a frequency reply also hides the progress bar.
			current_freq = msg.getData().getString(KEY_DISPLAY_FREQ);
			display_current_freq(msg.getData().getString(KEY_DISPLAY_FREQ));
		}
			break;
		case MESSAGE_DISPLAY_FREQ_UNIT: {
			display_current_freq_unit(msg.getData().getString(
					KEY_DISPLAY_FREQ_UNIT));
		}
			break;
		case MESSAGE_DISPLAY_BAND:
			display_current_band(msg.getData().getString(KEY_DISPLAY_BAND));
			break;
		case MESSAGE_DISPLAY_SEGS: {
			// Flag refreshes, both the plain ones and the blink ticks, also hide the progress bar.
			showProgressBar(false);
			display_segs();
		}
			break;
		case MESSAGE_DISPLAY_USER_EQ: {
			display_current_EQ();
		}
			break;
		case MESSAGE_DISPLAY_SEGS_BLINK: {
			showProgressBar(false);
			display_segs_blink();
		}
			break;
		case MESSAGE_DISPLAY_EQ_STATUS: {
			display_eq_status();
			break;
		}
		case MESSAGE_DISPLAY_PTYNAME: {
			display_PTYName(msg.getData().getString(KEY_DISPLAY_PTYNAME), msg
					.getData().getBoolean(KEY_DISPLAY_PTYNAME_BLINK));
			break;
		}
		case MESSAGE_BLINK_PTYNAMELABLE_LAYOUT: {
			blinkPTYNameLabel_layout();
			break;
		}
		case MESSAGE_DISPLAY_TUNNER_SEARCH: {
			displayTunerSearchLabel(msg.getData().getString(
					KEY_DISPLAY_TUNNER_SEARCH));
		}
			break;
		case MESSAGE_DISPLAY_PRESET_BUTTON: {
			// A missing preset number defaults to 0, which changeCurrentPreset ignores.
			changeCurrentPreset(
					msg.getData().getInt(KEY_DISPLAY_PRESET_BUTTON_NUM, 0),
					msg.getData().getString(KEY_DISPLAY_PRESET_BUTTON));
		}
			break;
		case MESSAGE_SHOW_PROGRESSBAR:
			showProgressBar(msg.getData().getBoolean(KEY_SHOW_PROGRESSBAR));
			break;
		default:
			break;
		}
		// Every message, whether or not a case above handled it, is then passed on to the base
		// class.
		super.handleMessage(msg);
	}

	@Override
	void showProgressBar(boolean show) {
		// progressbar is an inherited field; it is pointed at this screen's bar on each call,
		// before the base class shows or hides it.
		progressbar = (ProgressBar) getCurView().findViewById(
				R.id.radio_progressbar);

		super.showProgressBar(show);
	}

	/**
	 * Looks up every view of the radio layout from getCurView() and attaches the listeners defined
	 * below, so it must run after the layout is in place and before any display_ method.
	 */
	void loadResourcesForRadioMode() {
		quit_btn = (ImageView) getCurView().findViewById(R.id.radio_quit_btn);
		QuitButtonClickAction quitBtnClickAction = new QuitButtonClickAction();
		quit_btn.setOnClickListener(quitBtnClickAction);

		current_band_label = (TextView) getCurView().findViewById(
				R.id.radio_band);
		current_band_label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeBand();
			}
		});

		current_freq_label = (TextView) getCurView().findViewById(
				R.id.radio_freq);
		// MOVE converts the touch point into the coordinates getPos gives for the label (for
		// example, a label at left 100, top 50 touched at 20, 10 gives 120, 60). It redraws the
		// floating copy there and marks any preset under that point. DOWN is consumed so the MOVE
		// events follow. UP or CANCEL hides the copy and stores the frequency into the marked
		// preset through dropedFreq.
		current_freq_label.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;

				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Rect text_rect = getPos(current_freq_label);
					float start_x = text_rect.left + event.getX();
					float start_y = text_rect.top + event.getY();
					freqMoveView.setText(
							current_freq_label.getText().toString(),
							current_freq_label, start_x, start_y);
					freqMoveView.setVisibility(View.VISIBLE);
					display_preset_selected((int) start_x, (int) start_y);
					handled = true;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					handled = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					freqMoveView.setVisibility(View.INVISIBLE);
					dropedFreq();
					handled = true;
				}
				return handled;
			}
		});

		PTYNameLabel = (TextView) getCurView().findViewById(R.id.radio_pty_name);
		// Returning false leaves touches on the PTY name and the unit label unconsumed.
		PTYNameLabel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		PTYNameLabel_layout = (RelativeLayout) getCurView().findViewById(
				R.id.radio_pty_name_layout);
		// The PTY name starts hidden; display_PTYName shows it only when a non-blank name arrives.
		PTYNameLabel_layout.setVisibility(View.GONE);

		current_freq_unit_label = (TextView) getCurView().findViewById(
				R.id.radio_freq_unit);
		current_freq_unit_label.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		eq_status_label = (TextView) getCurView().findViewById(
				R.id.radio_eq_status);

		left_arrow = (ImageButton) getCurView()
				.findViewById(R.id.radio_left_arrow);
		right_arrow = (ImageButton) getCurView().findViewById(
				R.id.radio_right_arrow);
		left_arrow_pressed = (ImageButton) getCurView().findViewById(
				R.id.radio_left_arrow_pressed);
		right_arrow_pressed = (ImageButton) getCurView().findViewById(
				R.id.radio_right_arrow_pressed);

		// One listener serves all four arrow images, the normal and the pressed image of each
		// side, and swaps their visibility while a touch is down.
		ArrowButtonTouchAction arrowBtnTouchAction = new ArrowButtonTouchAction();
		left_arrow.setOnTouchListener(arrowBtnTouchAction);
		right_arrow.setOnTouchListener(arrowBtnTouchAction);
		left_arrow_pressed.setOnTouchListener(arrowBtnTouchAction);
		right_arrow_pressed.setOnTouchListener(arrowBtnTouchAction);

		presetButton1 = (Button) getCurView().findViewById(
				R.id.radio_preset_btn1);
		presetButton2 = (Button) getCurView().findViewById(
				R.id.radio_preset_btn2);
		presetButton3 = (Button) getCurView().findViewById(
				R.id.radio_preset_btn3);
		presetButton4 = (Button) getCurView().findViewById(
				R.id.radio_preset_btn4);
		presetButton5 = (Button) getCurView().findViewById(
				R.id.radio_preset_btn5);
		presetButton6 = (Button) getCurView().findViewById(
				R.id.radio_preset_btn6);

		// One listener serves all six presets and tells them apart by identity through
		// getPresetButtonNumber.
		PresetButtonOnClickListener presetButtonOnClickListener = new PresetButtonOnClickListener();
		presetButton1.setOnClickListener(presetButtonOnClickListener);
		presetButton2.setOnClickListener(presetButtonOnClickListener);
		presetButton3.setOnClickListener(presetButtonOnClickListener);
		presetButton4.setOnClickListener(presetButtonOnClickListener);
		presetButton5.setOnClickListener(presetButtonOnClickListener);
		presetButton6.setOnClickListener(presetButtonOnClickListener);

		radio_backgound = (ImageView) getCurView().findViewById(
				R.id.radio_background);
		radio_backgound.setOnTouchListener(new BackgroundOnTouchListener());

		tunerSearchLabel_layout = (RelativeLayout) getCurView().findViewById(
				R.id.radio_tunner_search_layout);
		// The search label starts hidden; displayTunerSearchLabel shows it during an offline
		// search.
		tunerSearchLabel_layout.setVisibility(View.INVISIBLE);
		tunerSearchLabel = (TextView) getCurView().findViewById(
				R.id.radio_tunner_search);

		setting_btn = (ImageView) getCurView().findViewById(
				R.id.radio_setting_icon);
		settingbtn_layout = (RelativeLayout) getCurView().findViewById(
				R.id.radio_settingicon_layout);
		setting_label = (TextView) getCurView().findViewById(
				R.id.radio_setting_label);
		SettingButtonTouchAction settingBtnTouchAction = new SettingButtonTouchAction();
		settingbtn_layout.setOnTouchListener(settingBtnTouchAction);

		main_layout = (RelativeLayout) getCurView().findViewById(
				R.id.radio_move_layout);
		// The overlay fills main_layout and stays invisible until the frequency label is dragged.
		freqMoveView = new FreqMoveView(getCurActivity());
		freqMoveView.setVisibility(View.INVISIBLE);
		main_layout.addView(freqMoveView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		top_bar_layout = (RelativeLayout) getCurView().findViewById(
				R.id.radio_top_bar_layout);

		// After layout, setWidth fixes each preset at its measured width, so later changes to its
		// text do not resize it.
		presetButton1.post(new Runnable() {
			@Override
			public void run() {
				presetButton1.setWidth(presetButton1.getWidth());
				presetButton2.setWidth(presetButton2.getWidth());
				presetButton3.setWidth(presetButton3.getWidth());
				presetButton4.setWidth(presetButton4.getWidth());
				presetButton5.setWidth(presetButton5.getWidth());
				presetButton6.setWidth(presetButton6.getWidth());
			}
		});
	}

	/**
	 * Offline, a click copies the button's frequency to the frequency label. Connected, it sends
	 * the preset number 1..6 with the same command as sendMessage.
	 */
	class PresetButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Button btn = (Button) v;

			if (!GlobalData.isBTConnected()) {
				if (btn.getText().equals(" "))
					return;
				// For example, "87.5 MHz" minus its last three characters is "87.5 ", which
				// parseFloat accepts because it trims the trailing space, and the result is
				// formatted back to "87.5".
				String btn_string = btn.getText().toString();
				// strip the " MHz"/" KHz" unit before parsing
				String freq = String.format(Locale.US, "%.1f", Float
						.parseFloat(btn_string.substring(0,
								btn_string.length() - 3)));
				current_freq_label.setText(freq);
			} else {
				int[] arg = new int[1];
				// 0 means the view is not one of the six presets, and then nothing is sent.
				arg[0] = getPresetButtonNumber(btn);
				if (arg[0] > 0) {
					GlobalData
							.GetBluetoothCommandService()
							.getCmd860()
							.sendMessage(TNN860Cmd.CMD.TUNNER_MODE,
									TNN860Cmd.TunerMode.Values.HEADER_TO860, arg, 1);
				}
			}
		}
	}

	/**
	 * Identity comparison maps the six buttons to 1..6 in field order, and any other view gives 0.
	 */
	int getPresetButtonNumber(Button btn) {
		if (btn == presetButton1)
			return 1;
		if (btn == presetButton2)
			return 2;
		if (btn == presetButton3)
			return 3;
		if (btn == presetButton4)
			return 4;
		if (btn == presetButton5)
			return 5;
		if (btn == presetButton6)
			return 6;
		return 0;
	}

	class ArrowButtonTouchAction implements View.OnTouchListener {
		/**
		 * Either image of an arrow, normal or pressed, identifies its side; pressed shows the
		 * pressed image and hides the normal one, and not pressed does the reverse.
		 */
		void changeIcon(ImageButton btn, boolean pressed) {
			if (btn == left_arrow || btn == left_arrow_pressed) {
				if (pressed) {
					left_arrow.setVisibility(View.INVISIBLE);
					left_arrow_pressed.setVisibility(View.VISIBLE);
				} else {
					left_arrow.setVisibility(View.VISIBLE);
					left_arrow_pressed.setVisibility(View.INVISIBLE);
				}
			} else if (btn == right_arrow || btn == right_arrow_pressed) {
				if (pressed) {
					right_arrow.setVisibility(View.INVISIBLE);
					right_arrow_pressed.setVisibility(View.VISIBLE);
				} else {
					right_arrow.setVisibility(View.VISIBLE);
					right_arrow_pressed.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			ImageButton btn = (ImageButton) v;

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				changeIcon(btn, true);
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				// The frequency only steps on release: left steps down and right steps up, while
				// CANCEL and OUTSIDE only restore the image.
				changeIcon(btn, false);
				if (btn == left_arrow || btn == left_arrow_pressed) {
					raiseFrequency(false);
				} else if (btn == right_arrow || btn == right_arrow_pressed) {
					raiseFrequency(true);
				}
				handled = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				changeIcon(btn, false);
				handled = true;
				break;
			}
			return handled;
		}
	}

	/**
	 * When offline, the label must hold a number, because parseFloat throws on anything else. The
	 * step is 0.1 with wrap-around at the band limits: FM 108.0 up gives 108.1, which is above
	 * maxFreq, so 87.5; 87.5 down gives 87.4, so 108.0. Float error cannot build up, because each
	 * step reparses the one-decimal label. When connected, the method sends a next or back step
	 * instead and changes no label.
	 */
	void raiseFrequency(boolean up) {
		if (!GlobalData.isBTConnected()) {
			float freq = Float.parseFloat(current_freq_label.getText()
					.toString());
			if (up) {
				freq += 0.1f;
				if (freq > maxFreq)
					freq = minFreq;
			} else {
				freq -= 0.1f;
				if (freq < minFreq)
					freq = maxFreq;
			}
			// The stepped value is saved for the current band, so changeBand can show it again
			// when the cycle returns to this band.
			curFreq[getBandIndex()] = freq;
			String freqStr = String.format(Locale.US, "%.1f", freq);
			current_freq_label.setText(freqStr);
		} else {
			if (up) {
				sendMessage(TNN860Cmd.TunerMode.Values.ARG_NEXT_TO860);
			} else {
				sendMessage(TNN860Cmd.TunerMode.Values.ARG_BACK_TO860);
			}
		}
	}

	/**
	 * A null value is shown as a single space, the text the rest of this class treats as empty;
	 * the two display_ methods below follow the same rule.
	 */
	void display_current_band(String channel) {
		if (channel == null)
			current_band_label.setText(" ");
		else
			current_band_label.setText(channel);
	}

	void display_current_freq(String freq) {
		if (freq == null)
			current_freq_label.setText(" ");
		else
			current_freq_label.setText(freq);
	}

	void display_current_freq_unit(String unit) {
		if (unit == null)
			current_freq_unit_label.setText(" ");
		else
			current_freq_unit_label.setText(unit);
	}

	/**
	 * Maps the global EQ choice to its label text; any value other than the four listed leaves the
	 * label unchanged.
	 */
	void display_eq_status() {
		GlobalData.CurrentEQ eq = GlobalData.getCurrentEQ();
		if (eq == GlobalData.CurrentEQ.FLAT) {
			eq_status_label.setText(GlobalData.USER_EQ_FLAT);
		} else if (eq == GlobalData.CurrentEQ.PS1) {
			eq_status_label.setText(GlobalData.USER_EQ_PRESET1);
		} else if (eq == GlobalData.CurrentEQ.PS2) {
			eq_status_label.setText(GlobalData.USER_EQ_PRESET2);
		} else if (eq == GlobalData.CurrentEQ.PS3) {
			eq_status_label.setText(GlobalData.USER_EQ_PRESET3);
		}

	}

	/**
	 * A name of one space hides the layout and stops any blinking. Any other name shows the
	 * layout. With blink set, a timer posts MESSAGE_BLINK_PTYNAMELABLE_LAYOUT every second after a
	 * one-second delay, and a repeated blinking call keeps the running timer. Without blink, any
	 * timer is stopped, leaving the layout visible.
	 */
	void display_PTYName(String PTYName, boolean blink) {
		PTYNameLabel.setText(PTYName);
		if (PTYNameLabel.getText().toString().equals(" ")) {
			PTYNameLabel_layout.setVisibility(View.GONE);

			if (PTYNameLabelBlinkTimer != null)
				PTYNameLabelBlinkTimer.cancel();
			PTYNameLabelBlinkTimer = null;

		} else {
			PTYNameLabel_layout.setVisibility(View.VISIBLE);
			if (blink) {
				if (PTYNameLabelBlinkTimer == null) {
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							getHandler()
									.sendMessage(
											getHandler()
													.obtainMessage(
															RadioPlay.MESSAGE_BLINK_PTYNAMELABLE_LAYOUT));
						}
					};
					PTYNameLabelBlinkTimer = new Timer();
					PTYNameLabelBlinkTimer.schedule(task, 1000, 1000);
				}
			} else {
				if (PTYNameLabelBlinkTimer != null)
					PTYNameLabelBlinkTimer.cancel();
				PTYNameLabelBlinkTimer = null;
			}
		}
	}

	/**
	 * Toggles only between VISIBLE and INVISIBLE; GONE, which a blank name sets, is left alone, so
	 * a tick that arrives after hiding does not show the layout again.
	 */
	void blinkPTYNameLabel_layout() {
		if (PTYNameLabel_layout.getVisibility() == View.INVISIBLE) {
			PTYNameLabel_layout.setVisibility(View.VISIBLE);
		} else if (PTYNameLabel_layout.getVisibility() == View.VISIBLE) {
			PTYNameLabel_layout.setVisibility(View.INVISIBLE);
		}
	}

	void muteAction() {
		// The mute command is sent only when connected: the MAIN_MODE mute header with no argument
		// array and a count of 0.
		if (GlobalData.isBTConnected()) {
			GlobalData
					.GetBluetoothCommandService()
					.getCmd860()
					.sendMessage(TNN860Cmd.CMD.MAIN_MODE,
							TNN860Cmd.MainMode.MUTE_HEADER_TO860, null, 0);
		}
	}

	/**
	 * A tap on the background mutes and a swipe searches. prev_x and prev_y mark the DOWN point,
	 * and swipe records whether any MOVE has arrived since then.
	 */
	class BackgroundOnTouchListener implements View.OnTouchListener {
		private static final int SWIPE_MIN_DISTANCE = 40;
		long prev_time;
		float prev_x;
		float prev_y;

		boolean swipe = false;

		/**
		 * This field holds the pending 3-second timer that blanks the offline search label; each
		 * new search cancels it, so the label stays for a full 3 seconds after the latest swipe.
		 */
		Timer timer = null;

		/**
		 * Connected, the unit searches up or down. Offline, the "PTY" or "TA" label
		 * is shown for 3 s instead.
		 */
		void tunerSearch(boolean search_up) {
			if (search_up) {
				if (GlobalData.isBTConnected()) {
					sendMessage(TNN860Cmd.TunerMode.Values.ARG_SEARCH_UP_TO860);
				} else {
					displayTunerSearchLabel("PTY");

					if (timer != null) {
						timer.cancel();
						timer = null;
					}

					// The task runs on the timer thread, so it posts a message with one space,
					// which displayTunerSearchLabel treats as "hide", rather than touching the
					// views itself.
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							Message msg = mHandler
									.obtainMessage(MESSAGE_DISPLAY_TUNNER_SEARCH);
							Bundle data = new Bundle();
							data.putString(KEY_DISPLAY_TUNNER_SEARCH, " ");
							msg.setData(data);
							mHandler.sendMessage(msg);

							timer = null;
						}
					};
					timer = new Timer();
					timer.schedule(task, 3000);
				}

			} else {
				if (GlobalData.isBTConnected()) {
					sendMessage(TNN860Cmd.TunerMode.Values.ARG_SEARCH_DOWN_TO860);
				} else {
					displayTunerSearchLabel("TA");

					if (timer != null) {
						timer.cancel();
						timer = null;
					}

					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							Message msg = mHandler
									.obtainMessage(MESSAGE_DISPLAY_TUNNER_SEARCH);
							Bundle data = new Bundle();
							data.putString(KEY_DISPLAY_TUNNER_SEARCH, " ");
							msg.setData(data);
							mHandler.sendMessage(msg);

							timer = null;
						}
					};
					timer = new Timer();
					timer.schedule(task, 3000);
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				prev_x = event.getX();
				prev_y = event.getY();
				prev_time = System.currentTimeMillis();
				swipe = false;
			}
				break;
			case MotionEvent.ACTION_MOVE:
				swipe = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Any MOVE between DOWN and UP counts as a swipe, however short. Without one, a
				// release or a cancel mutes.
				if (swipe == false) {
					muteAction();
				} else {
					float diff_x = event.getX() - prev_x;
					float diff_y = event.getY() - prev_y;

					// The horizontal distance must exceed 40 px. A rightward swipe with little
					// vertical motion, or right and up by more than 40, searches up. A leftward
					// swipe with little vertical motion, or left and down by more than 40,
					// searches down. Examples: dx=60, dy=-50 searches up; dx=60, dy=50 does
					// nothing; dx=-60, dy=10 searches down.
					if (Math.abs(diff_x) > SWIPE_MIN_DISTANCE) {
						if (diff_x > 0) {
							// left to right swipe gesture
							if (Math.abs(diff_y) > SWIPE_MIN_DISTANCE) {
								if (!(diff_y > 0)) {
									// left to right and diff_y <= 0: up
									tunerSearch(true);
								}
							} else {
								tunerSearch(true);
							}
						} else {
							// right to left swipe gesture
							if (Math.abs(diff_y) > SWIPE_MIN_DISTANCE) {
								if (diff_y > 0) {
									// right to left and diff_y > 0: down
									tunerSearch(false);
								}
							} else {
								tunerSearch(false);
							}
						}
					}
				}
				break;
			default:
				break;
			}
			// The listener always returns true, so the background keeps receiving the whole
			// gesture after DOWN.
			return true;
		}
	}

	/**
	 * One space hides the label and restores the normal left arrow. Any other text hides both left
	 * arrow images while the text is shown.
	 */
	void displayTunerSearchLabel(String label) {
		if (label.equals(" ")) {
			tunerSearchLabel_layout.setVisibility(View.INVISIBLE);
			left_arrow.setVisibility(View.VISIBLE);
			left_arrow_pressed.setVisibility(View.INVISIBLE);
		} else {
			left_arrow.setVisibility(View.INVISIBLE);
			left_arrow_pressed.setVisibility(View.INVISIBLE);
			tunerSearchLabel.setText(label);
			tunerSearchLabel_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Offline, the band cycles FM1, FM2, FM3, AM1, AM2 and back to FM1, then shows that band's
	 * saved frequency and presets. Connected, the unit changes the band.
	 */
	void changeBand() {
		if (!GlobalData.isBTConnected()) {
			String channelString = current_band_label.getText().toString();
			if (channelString.equals(FM1_STRING)) {
				current_band_label.setText(FM2_STRING);
			} else if (channelString.equals(FM2_STRING)) {
				current_band_label.setText(FM3_STRING);
			} else if (channelString.equals(FM3_STRING)) {
				// The unit and range change only when moving from FM3 to AM1 and from AM2 back to
				// FM1; FM2, FM3 and AM2 keep those of the band before them.
				current_band_label.setText(AM1_STRING);
				current_freq_unit_label.setText("KHz");
				minFreq = 148.5f;
				maxFreq = 283.5f;
			} else if (channelString.equals(AM1_STRING)) {
				current_band_label.setText(AM2_STRING);
			} else if (channelString.equals(AM2_STRING)) {
				current_band_label.setText(FM1_STRING);
				current_freq_unit_label.setText("MHz");
				minFreq = 87.5f;
				maxFreq = 108.0f;
			}
			// The new band's saved frequency and presets are shown. Band text that matches none of
			// the five names changes nothing above, and getBandIndex then reads it as index 0.
			String freq = String.format(Locale.US, "%.1f", curFreq[getBandIndex()]);
			current_freq_label.setText(freq);
			changeCurrentPresets();
		} else {
			sendMessage(TNN860Cmd.TunerMode.Values.ARG_BAND_TO860);
		}
	}

	/**
	 * Fills all six presets from curPreset for the current band, adding the unit label's text. For
	 * example, 87.5 with "MHz" gives "87.5 MHz", the form whose last three characters
	 * PresetButtonOnClickListener strips.
	 */
	void changeCurrentPresets() {
		String string = String.format(Locale.US, "%.1f %s",
				curPreset[getBandIndex()][0],
				current_freq_unit_label.getText());
		presetButton1.setText(string);

		string = String.format(Locale.US, "%.1f %s", curPreset[getBandIndex()][1],
				current_freq_unit_label.getText());
		presetButton2.setText(string);

		string = String.format(Locale.US, "%.1f %s", curPreset[getBandIndex()][2],
				current_freq_unit_label.getText());
		presetButton3.setText(string);

		string = String.format(Locale.US, "%.1f %s", curPreset[getBandIndex()][3],
				current_freq_unit_label.getText());
		presetButton4.setText(string);

		string = String.format(Locale.US, "%.1f %s", curPreset[getBandIndex()][4],
				current_freq_unit_label.getText());
		presetButton5.setText(string);

		string = String.format(Locale.US, "%.1f %s", curPreset[getBandIndex()][5],
				current_freq_unit_label.getText());
		presetButton6.setText(string);
	}

	/**
	 * Rewrites only the button numbered 1..6 with freq followed by the unit; a null freq or any
	 * other number changes nothing, and curPreset is not updated.
	 */
	void changeCurrentPreset(int preset_number, String freq) {
		if (freq != null) {
			String string = freq + " "
					+ current_freq_unit_label.getText().toString();
			if (preset_number == 1)
				presetButton1.setText(string);
			if (preset_number == 2)
				presetButton2.setText(string);
			if (preset_number == 3)
				presetButton3.setText(string);
			if (preset_number == 4)
				presetButton4.setText(string);
			if (preset_number == 5)
				presetButton5.setText(string);
			if (preset_number == 6)
				presetButton6.setText(string);
		}
	}

	/**
	 * The band label text is the only record of the current band, and text matching none of the
	 * five names yields 0.
	 */
	int getBandIndex() {
		int band = 0;
		String channelString = current_band_label.getText().toString();
		if (channelString.equals(FM1_STRING)) {
			band = FM1_BAND;
		} else if (channelString.equals(FM2_STRING)) {
			band = FM2_BAND;
		} else if (channelString.equals(FM3_STRING)) {
			band = FM3_BAND;
		} else if (channelString.equals(AM1_STRING)) {
			band = AM1_BAND;
		} else if (channelString.equals(AM2_STRING)) {
			band = AM2_BAND;
		}
		return band;
	}

	/**
	 * Sends one TunerMode.Values argument: a preset 1..6, the band change, a tuning step or a
	 * search.
	 */
	void sendMessage(int msg_arg) {
		int[] arg = new int[1];
		arg[0] = msg_arg;
		GlobalData
				.GetBluetoothCommandService()
				.getCmd860()
				.sendMessage(TNN860Cmd.CMD.TUNNER_MODE,
						TNN860Cmd.TunerMode.Values.HEADER_TO860, arg, 1);
	}

	class SettingButtonTouchAction implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;

			switch (event.getAction()) {
			// A press starts the icon animation and shows the label; release, cancel or outside
			// undoes both.
			case MotionEvent.ACTION_DOWN:
				startAnimation(setting_btn);
				setting_label.setVisibility(View.VISIBLE);
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				// Offline, release opens the settings screen. Connected, it asks the unit for its
				// setting mode instead. CANCEL and OUTSIDE only undo the press look.
				if (!GlobalData.isBTConnected()) {
					// This call goes through the ChangeMode override above, which records the
					// current mode as the settings origin and stops the PTY timer.
					ChangeMode(display_mode.SETTING_MODE);
				} else {
					int[] arg = new int[1];
					arg[0] = TNN860Cmd.MainMode.ModeChange.ARG_SETTING_MODE_TO860;
					GlobalData
							.GetBluetoothCommandService()
							.getCmd860()
							.sendMessage(TNN860Cmd.CMD.MAIN_MODE,
									TNN860Cmd.MainMode.ModeChange.HEADER_TO860, arg, 1);
				}
				stopAnimation(setting_btn);
				setting_label.setVisibility(View.INVISIBLE);
				handled = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				stopAnimation(setting_btn);
				setting_label.setVisibility(View.INVISIBLE);
				handled = true;
				break;
			}
			return handled;
		}
	}

	@Override
	void loadSegs() {
		LOC_flag = (TextView) getCurView().findViewById(R.id.radio_loc_flag);
		ST_flag = (TextView) getCurView().findViewById(R.id.radio_st_flag);
		AMS_flag = (TextView) getCurView().findViewById(R.id.radio_ams_flag);

		LOC_seg = new Seg(LOC_flag, GlobalData.getLOC_flag());
		ST_seg = new Seg(ST_flag, GlobalData.getST_flag());
		AMS_seg = new Seg(AMS_flag, GlobalData.getAMS_flag());
	}

	/**
	 * Rebuilds the three Seg objects from the already bound flag views, without looking the views
	 * up again.
	 */
	void initSegs() {
		LOC_seg = new Seg(LOC_flag, GlobalData.getLOC_flag());
		ST_seg = new Seg(ST_flag, GlobalData.getST_flag());
		AMS_seg = new Seg(AMS_flag, GlobalData.getAMS_flag());
	}

	/**
	 * Refreshes each flag from GlobalData. ST is passed true and its text is then set to "ST" when
	 * value.on is true and to "MONO" otherwise. The first call also starts the inherited
	 * flag_blink_timer, which posts MESSAGE_DISPLAY_SEGS_BLINK every second; later calls reuse
	 * that timer.
	 */
	void display_segs() {
		LOC_seg.setValue(GlobalData.getLOC_flag()).display_seg();
		ST_seg.setValue(GlobalData.getST_flag()).display_seg(true);
		if (ST_seg.value != null) {
			if (ST_seg.value.on) {
				ST_seg.flag.setText("ST");
			} else {
				ST_seg.flag.setText("MONO");
			}
		}
		AMS_seg.setValue(GlobalData.getAMS_flag()).display_seg();

		if (flag_blink_timer == null) {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					mHandler.sendMessage(mHandler
							.obtainMessage(MESSAGE_DISPLAY_SEGS_BLINK));
				}
			};
			flag_blink_timer = new Timer();
			flag_blink_timer.schedule(task, 1000, 1000);
		}

	}

	/**
	 * Each tick reloads the three values, draws them in the current phase and then flips
	 * flag_blink_on, so a blinking flag alternates once per second.
	 */
	void display_segs_blink() {
		LOC_seg.setValue(GlobalData.getLOC_flag());
		ST_seg.setValue(GlobalData.getST_flag());
		AMS_seg.setValue(GlobalData.getAMS_flag());

		display_segs_blink(LOC_seg);
		display_segs_blink(ST_seg);
		display_segs_blink(AMS_seg);

		if (flag_blink_on) {
			flag_blink_on = false;
		} else {
			flag_blink_on = true;
		}
	}

	/**
	 * A Seg whose isBlink() is true gets display_seg with the current phase; any other Seg gets
	 * the plain display_seg().
	 */
	void display_segs_blink(Seg seg) {
		if (seg.isBlink()) {
			if (flag_blink_on) {
				seg.display_seg(true);
			} else {
				seg.display_seg(false);
			}
		} else {
			seg.display_seg();
		}
	}

	void restoreData() {
		GlobalData.isBTConnected();
	}

	class QuitButtonClickAction implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The quit button also goes through the ChangeMode override, so it stops the PTY blink
			// timer too.
			ChangeMode(display_mode.MAIN_MODE);
		}
	}

	/**
	 * Every preset whose rectangle contains the point is disabled and animated, and the others are
	 * re-enabled. The disabled state is the drop-target mark that dropedFreq reads on release. The
	 * point must be in the same getPos coordinates as the rectangles, and the rectangles must
	 * already be measured.
	 */
	void display_preset_selected(int x, int y) {
		if (preset1_rect.contains(x, y)) {
			presetButton1.setEnabled(false);
			startAnimation(presetButton1);
		} else {
			presetButton1.setEnabled(true);
			stopAnimation(presetButton1);
		}

		if (preset2_rect.contains(x, y)) {
			presetButton2.setEnabled(false);
			startAnimation(presetButton2);
		} else {
			presetButton2.setEnabled(true);
			stopAnimation(presetButton2);
		}

		if (preset3_rect.contains(x, y)) {
			presetButton3.setEnabled(false);
			startAnimation(presetButton3);
		} else {
			presetButton3.setEnabled(true);
			stopAnimation(presetButton3);
		}

		if (preset4_rect.contains(x, y)) {
			presetButton4.setEnabled(false);
			startAnimation(presetButton4);
		} else {
			presetButton4.setEnabled(true);
			stopAnimation(presetButton4);
		}

		if (preset5_rect.contains(x, y)) {
			presetButton5.setEnabled(false);
			startAnimation(presetButton5);
		} else {
			presetButton5.setEnabled(true);
			stopAnimation(presetButton5);
		}

		if (preset6_rect.contains(x, y)) {
			presetButton6.setEnabled(false);
			startAnimation(presetButton6);
		} else {
			presetButton6.setEnabled(true);
			stopAnimation(presetButton6);
		}

	}

	/**
	 * Only 1..6 are sent, with the store-preset command. Any other number sends nothing.
	 */
	void sendMessageForStoringPreset(int preset_number) {
		// Numbers 1..6 pass through unchanged, and -1 marks any other input.
		int arg_value = -1;
		if (preset_number == 1) {
			arg_value = 1;
		} else if (preset_number == 2) {
			arg_value = 2;
		} else if (preset_number == 3) {
			arg_value = 3;
		} else if (preset_number == 4) {
			arg_value = 4;
		} else if (preset_number == 5) {
			arg_value = 5;
		} else if (preset_number == 6) {
			arg_value = 6;
		}
		if (arg_value >= 0) {
			int[] arg = new int[1];
			arg[0] = arg_value;
			if (arg[0] > 0) {
				GlobalData
						.GetBluetoothCommandService()
						.getCmd860()
						.sendMessage(TNN860Cmd.CMD.TUNNER_MODE,
								TNN860Cmd.TunerMode.HEADER_STORING_PRESET_TO860, arg, 1);
			}
		}
	}

	/**
	 * Every disabled preset is re-enabled and receives the dragged frequency. When connected, it
	 * sends a store-preset command with the preset's number. When offline, it writes the label
	 * text plus the unit on the button; for example, dropping "98.3" on preset 2 gives "98.3 MHz".
	 * If no preset is disabled, a release does nothing.
	 */
	void dropedFreq() {
		if (presetButton1.isEnabled() == false) {
			presetButton1.setEnabled(true);
			stopAnimation(presetButton1);

			if (GlobalData.isBTConnected()) {
				sendMessageForStoringPreset(1);
			} else {
				changeCurrentPreset(1, current_freq_label.getText().toString());
			}
		}
		if (presetButton2.isEnabled() == false) {
			presetButton2.setEnabled(true);
			stopAnimation(presetButton2);

			if (GlobalData.isBTConnected()) {
				sendMessageForStoringPreset(2);
			} else {
				changeCurrentPreset(2, current_freq_label.getText().toString());
			}
		}
		if (presetButton3.isEnabled() == false) {
			presetButton3.setEnabled(true);
			stopAnimation(presetButton3);

			if (GlobalData.isBTConnected()) {
				sendMessageForStoringPreset(3);
			} else {
				changeCurrentPreset(3, current_freq_label.getText().toString());
			}
		}
		if (presetButton4.isEnabled() == false) {
			presetButton4.setEnabled(true);
			stopAnimation(presetButton4);

			if (GlobalData.isBTConnected()) {
				sendMessageForStoringPreset(4);
			} else {
				changeCurrentPreset(4, current_freq_label.getText().toString());
			}
		}
		if (presetButton5.isEnabled() == false) {
			presetButton5.setEnabled(true);
			stopAnimation(presetButton5);

			if (GlobalData.isBTConnected()) {
				sendMessageForStoringPreset(5);
			} else {
				changeCurrentPreset(5, current_freq_label.getText().toString());
			}
		}
		if (presetButton6.isEnabled() == false) {
			presetButton6.setEnabled(true);
			stopAnimation(presetButton6);

			if (GlobalData.isBTConnected()) {
				sendMessageForStoringPreset(6);
			} else {
				changeCurrentPreset(6, current_freq_label.getText().toString());
			}
		}
	}

	void getPresetButtonsRect() {
		// All six rectangles are taken together in one runnable posted to the first button, so
		// they are measured once the buttons are laid out.
		presetButton1.post(new Runnable() {
			@Override
			public void run() {
				preset1_rect = getPos(presetButton1);
				preset2_rect = getPos(presetButton2);
				preset3_rect = getPos(presetButton3);
				preset4_rect = getPos(presetButton4);
				preset5_rect = getPos(presetButton5);
				preset6_rect = getPos(presetButton6);
			}
		});
	}

	/**
	 * A full-size overlay that draws the dragged frequency text near a point, using the source
	 * label's text size, typeface and colour. setText and onDraw need paint, which only the
	 * Context constructor creates; that is the constructor loadResourcesForRadioMode uses.
	 */
	class FreqMoveView extends View {
		private float userX = 0;
		private float userY = 0;
		String text = null;
		float text_width;
		float text_height;
		static final int TOUCH_TOLERANCE = 4;

		Paint paint;

		public FreqMoveView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FreqMoveView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public FreqMoveView(Context context) {
			super(context);
			paint = new Paint();
		}

		/**
		 * Stores the point with negative values raised to 0, records the source label's size,
		 * copies its text style into paint and requests a redraw.
		 */
		public void setText(String txt, TextView text_view, float start_x,
				float start_y) {
			text = txt;
			userX = start_x;
			userY = start_y;

			if (userX < 0)
				userX = 0;
			if (userY < 0)
				userY = 0;

			text_width = text_view.getWidth();
			text_height = text_view.getHeight();

			Log.e("RadioPlay",
					String.format(
							"#################### x=%d, y = %d, w= %d, h = %d, barh=%d",
							(int) userX, (int) userY, (int) text_width,
							(int) text_height, GlobalData.getFrameBarHeight()));

			paint.setTextSize(text_view.getTextSize());
			paint.setTypeface(text_view.getTypeface());
			paint.setAntiAlias(true);

			paint.setColor(text_view.getTextColors().getDefaultColor());

			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The text box is centred on the point and then clamped: x into 0..width-text_width,
			// and y between the top bar's height and that height plus the frame bar height plus
			// the view height minus text_height. Example: point (10, 20), label 200 by 80, top bar
			// 60 gives x = 10-100 = -90, raised to 0, and y = 20-40 = -20, raised to 60. y is the
			// text baseline for drawText.
			if (text != null) {
				float x = userX - (text_width / 2);
				if (x < 0)
					x = 0;
				if (x > (getWidth() - text_width))
					x = getWidth() - text_width;
				float y = userY - (text_height / 2);
				float top = top_bar_layout.getHeight();
				if (y < top)
					y = top;
				float bottom = top + (GlobalData.getFrameBarHeight()
						+ getHeight() - text_height);
				if (y > bottom)
					y = bottom;
				canvas.drawText(text, x, y, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A touch that reaches the overlay itself moves the point on MOVE, kept within the
			// view's bounds by processNavi; UP or CANCEL blanks the text and hides the overlay.
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				processNavi(x, y);
				invalidate();
			}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				text = " ";
				invalidate();
				setVisibility(View.INVISIBLE);
				break;
			}

			return true;
		}

		private void processNavi(float x, float y) {
			userX = x;
			userY = y;
			if (userY < 0)
				userY = 0;
			if (userX < 0)
				userX = 0;
			if (userX > getWidth())
				userX = getWidth();
			if (userY > getHeight())
				userY = getHeight();
		}
	}

	@Override
	void onPauseAction() {
		super.onPauseAction();
	}

	/**
	 * Uses the same mapping as display_eq_status, but is reached through MESSAGE_DISPLAY_USER_EQ
	 * instead of MESSAGE_DISPLAY_EQ_STATUS.
	 */
	void display_current_EQ() {
		GlobalData.CurrentEQ eq = GlobalData.getCurrentEQ();
		if (eq == GlobalData.CurrentEQ.FLAT) {
			eq_status_label.setText(GlobalData.USER_EQ_FLAT);
		} else if (eq == GlobalData.CurrentEQ.PS1) {
			eq_status_label.setText(GlobalData.USER_EQ_PRESET1);
		} else if (eq == GlobalData.CurrentEQ.PS2) {
			eq_status_label.setText(GlobalData.USER_EQ_PRESET2);
		} else if (eq == GlobalData.CurrentEQ.PS3) {
			eq_status_label.setText(GlobalData.USER_EQ_PRESET3);
		}
	}
}
