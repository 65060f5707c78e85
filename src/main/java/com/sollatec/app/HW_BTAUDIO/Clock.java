/*
 * Shows the current weekday, date, AM/PM marker and 12-hour time, refreshed about once a second.
 * SetContent binds the views and starts a Timer whose task runs on the timer's own thread. It
 * never touches the views itself: it posts MESSAGE_CHANGE_TIME to mHandler, and handleMessage then
 * calls ChangeTime. onStopAction cancels the timer and the restart hook starts a new one. The quit
 * button and the back key both switch to MAIN_MODE.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Clock extends Mode {
	
	ImageButton		quit_btn;
	TextView		day_of_week_label;
	TextView		date_label;
	TextView		period_label;
	TextView		time_label;
	Timer			timer = null;
    /**
     * The message code that the timer task posts and that handleMessage turns into a ChangeTime
     * call.
     */
    final static int		MESSAGE_CHANGE_TIME = 0x50001;

	Clock(Activity act, GlobalData.display_mode mode, int resId) {
		
		super(act, mode, resId);
		
	}
	void SetContent() {
		super.SetContent();
		getCurActivity().setContentView(getCurView());
		vol_icon = (ImageView)getCurView().findViewById(R.id.clock_vol_icon);

		vol_seekbar = (SeekBar)getCurView().findViewById(R.id.clock_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout)getCurView().findViewById(R.id.clock_vol_seek_bar_layout);
		
		setVolumeResource();

		quit_btn = (ImageButton)getCurView().findViewById(R.id.clock_quit_btn);
		QuitButtonClickAction quitBtnClickAction = new QuitButtonClickAction();
		quit_btn.setOnClickListener(quitBtnClickAction);
		
		day_of_week_label = (TextView)getCurView().findViewById(R.id.clock_dayofweek);
		date_label = (TextView)getCurView().findViewById(R.id.clock_date);
		period_label = (TextView)getCurView().findViewById(R.id.clock_period);
		time_label = (TextView)getCurView().findViewById(R.id.clock_time);
		
		// Started last, because the first tick, 10 ms later, writes to the four labels bound just
		// above.
		startTimer();
	}
	/**
	 * Only one timer per instance, so calling this again reuses the running timer.
	 */
	void startTimer() {
		if(timer == null) {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					// Ticks are dropped while another mode is on screen, so a hidden clock does
					// not update its labels.
					if (GlobalData.getCurrentDisplayMode() == getCurDisplayMode()) {
						Message msg = mHandler.obtainMessage(MESSAGE_CHANGE_TIME);
						mHandler.sendMessage(msg);
					}
				}
			};
			timer = new Timer();
			// First tick after 10 ms so the labels fill at once, then one tick every 1000 ms.
			timer.schedule(timerTask, 10, 1000);
		}
	}
	public void handleMessage(Message msg) {
		switch(msg.what) {	
			case MESSAGE_CHANGE_TIME:
				ChangeTime();
				break;
			default:
				break;
		}
		super.handleMessage(msg);
	}
	void ChangeTime() {
		Date date = new Date();
		// At 14:05 on a Thursday, 7 March, the labels read the short weekday name, "03.07", the PM
		// marker, and "02:05", because "hh" is the 12-hour field.
		day_of_week_label.setText(DateFormat.format("E", date).toString());
		date_label.setText(DateFormat.format("MM.dd", date).toString());
		period_label.setText(DateFormat.format("aa", date).toString());
		time_label.setText(DateFormat.format("hh:mm", date).toString());
	}

	/**
	 * The activity restarts with the clock current: the timer that the stop cancelled starts again.
	 */
	void display_connection_status_in_restart() {
		startTimer();
		super.display_connection_status_in_restart();
	}
	void onStopAction() {
		if(timer != null)
			timer.cancel();
		// A cancelled Timer cannot run again, so the next SetContent makes a new one.
		timer = null;
		super.onStopAction();
	}
	void BackKeyUp() {
		// Back leaves the clock for the main screen before the base class handles the key.
		ChangeMode(GlobalData.display_mode.MAIN_MODE);
		super.BackKeyUp();
	}
	class QuitButtonClickAction implements View.OnClickListener {
		public void onClick(View v) {
			ChangeMode(GlobalData.display_mode.MAIN_MODE);
		}
	}
}
