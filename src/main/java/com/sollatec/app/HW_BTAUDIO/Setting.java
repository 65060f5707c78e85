/*
 * Runs the settings menu screen: SetContent calls the inherited setup, installs the view, wires a
 * quit button, two menu buttons and the volume controls, then hides the progress bar. Releasing
 * play or tuner inside its bounds tells the remote unit which menu opened, if connected, and
 * switches to the matching mode either way. Quitting, by button or back key, returns to the mode
 * GlobalData recorded as the one before settings.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class Setting extends Mode {
	ImageView quit_btn;
	ImageView play_btn;
	ImageView tuner_btn;
	
	Setting(Activity act, GlobalData.display_mode new_mode, int orientation) {
		super(act, new_mode, orientation);
	}

	void SetContent() {
		super.SetContent();
		
		getCurActivity().setContentView(getCurView());

		quit_btn = (ImageView)getCurView().findViewById(R.id.setting_quit_btn);
		QuitButtonClickAction quitBtnClickAction = new QuitButtonClickAction();
		quit_btn.setOnClickListener(quitBtnClickAction);
		
		ButtonTouchListener btnTouchListener = new ButtonTouchListener();
		play_btn = (ImageView)getCurView().findViewById(R.id.setting_play_btn);
		play_btn.setOnTouchListener(btnTouchListener);
		tuner_btn = (ImageView)getCurView().findViewById(R.id.setting_tuner_btn);
		tuner_btn.setOnTouchListener(btnTouchListener);

		vol_icon = (ImageView) getCurView().findViewById(R.id.setting_vol_icon);
		vol_seekbar = (SeekBar)getCurView().findViewById(R.id.setting_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout)getCurView().findViewById(R.id.setting_vol_seek_bar_layout);
		setVolumeResource();
		
		progressbar = (ProgressBar)getCurView().findViewById(R.id.setting_progressbar);
		showProgressBar(false);
	}
	
	class ButtonTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			boolean result = true;
			ImageView btn = (ImageView)v;
			
			// Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
			// listener; moves fall to the default branch.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					startAnimation(btn);
	            	break;
				case MotionEvent.ACTION_UP:
					// getX and getY are relative to the button, so a release dragged off it fails
					// this test: the animation stops but nothing is sent or changed. For a 100 by
					// 60 button, a release at (120, 30) is ignored.
					Rect bound = new Rect(0, 0, btn.getWidth(), btn.getHeight());
					if(bound.contains((int)event.getX(), (int)event.getY())) {
						if (btn == play_btn) {
							// The connection check only decides whether the command is sent; the
							// mode changes even while disconnected.
							if (GlobalData.isBTConnected())
								sendMessageForSettingMode(TNN860Cmd.SettingMode.ARG_PLAY_TO860);
							ChangeMode(GlobalData.display_mode.PLAY_SETTING_MODE);
						} else if (btn == tuner_btn) {
							if (GlobalData.isBTConnected())
								sendMessageForSettingMode(TNN860Cmd.SettingMode.ARG_TUNER_SETTING_TO860);
							ChangeMode(GlobalData.display_mode.TUNER_SETTING_MODE);
						}
					}
					stopAnimation(btn);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					stopAnimation(btn);
					// falls through: the event is reported as not handled
				default:
					result = false;
					break;
			}
			return result;
		}
	}

	class QuitButtonClickAction implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			quitSettingMode();
		}
	}
	
	/**
	 * Sends the chosen setting mode, play or tuner, as one int through getCmd860. Nothing is sent
	 * while disconnected.
	 */
	void sendMessageForSettingMode(int setting_mode) {
		if (GlobalData.isBTConnected()) {
			int[] arg = {setting_mode};
			GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SETTING_MODE,
					TNN860Cmd.SettingMode.HEADER_TO860, arg, 1);
		}
	}

	void quitSettingMode() {
		GlobalData.display_mode prev_mode = GlobalData.getSettingPrevDisplayMode();
		ChangeMode(prev_mode);
	}
	
	/**
	 * Leaves settings before the inherited back-key handling runs.
	 */
	void BackKeyUp() {
		quitSettingMode();
		super.BackKeyUp();
	}
	
	/**
	 * Binds the bar again from the current view so the inherited method targets this layout's bar.
	 */
	void showProgressBar(boolean show) {
		progressbar = (ProgressBar)getCurView().findViewById(R.id.setting_progressbar);
		super.showProgressBar(show);
	}

	@Override
	public void handleMessage(Message msg) {
		
		super.handleMessage(msg);
	}
}
