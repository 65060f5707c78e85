/*
 * Binds the SD playback layout's views to the fields inherited from Play, then hands control to
 * Play. SetContent installs the current view, binds the volume icon, seek bar and its layout, and
 * calls setVolumeResource. loadResourcesForPlaying then binds the transport buttons, labels, time
 * seek bar and progress bar, and only after all of that does super.SetContent() run.
 * showProgressBar binds the progress bar again before delegating, so it always targets this
 * layout.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SDPlay extends Play {

	SDPlay(Activity act, GlobalData.display_mode new_mode, int orientation) {
		super(act, new_mode, orientation);
	}
	
	/**
	 * The volume views must be bound before setVolumeResource, and every field is assigned before
	 * super.SetContent() runs, so inherited code never meets an unbound field from this layout.
	 */
	void SetContent() {
		getCurActivity().setContentView(getCurView());

		vol_icon = (ImageView) getCurView().findViewById(R.id.sd_vol_icon);
		vol_seekbar = (SeekBar)getCurView().findViewById(R.id.sd_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout)getCurView().findViewById(R.id.sd_vol_seek_bar_layout);
		setVolumeResource();

		loadResourcesForPlaying();

		super.SetContent();
	}
	
	void loadResourcesForPlaying() {
		quit_btn = (ImageView)getCurView().findViewById(R.id.sd_quit_btn);

		left_arrow = (ImageButton)getCurView().findViewById(R.id.sd_left_arrow);
		right_arrow = (ImageButton)getCurView().findViewById(R.id.sd_right_arrow);
		left_arrow_pressed = (ImageButton)getCurView().findViewById(R.id.sd_left_arrow_pressed);
		right_arrow_pressed = (ImageButton)getCurView().findViewById(R.id.sd_right_arrow_pressed);
		play_icon = (ImageView)getCurView().findViewById(R.id.sd_play_icon);
		pause_icon = (ImageView)getCurView().findViewById(R.id.sd_pause_icon);
		filename_layout = (LinearLayout)getCurView().findViewById(R.id.sd_filename_layout);
		filename_label = (TextView)getCurView().findViewById(R.id.sd_filename);
		artist_label = (TextView)getCurView().findViewById(R.id.sd_artist);
		play_status_label = (TextView)getCurView().findViewById(R.id.sd_play_status);
		list_btn = (ImageButton)getCurView().findViewById(R.id.sd_list_icon);
		listbtn_layout = (RelativeLayout)getCurView().findViewById(R.id.sd_listbtn_layout);
		setting_btn = (ImageView)getCurView().findViewById(R.id.sd_setting_icon);
		settingbtn_layout = (RelativeLayout)getCurView().findViewById(R.id.sd_settingicon_layout);
		setting_label = (TextView)getCurView().findViewById(R.id.sd_setting_label);
		
		current_time_label = (TextView)getCurView().findViewById(R.id.sd_current_time);
		total_time_label = (TextView)getCurView().findViewById(R.id.sd_total_time);
		time_seekbar = (SeekBar)getCurView().findViewById(R.id.sd_time_seek_bar);
		
		eq_status_label = (TextView)getCurView().findViewById(R.id.sd_eq_status);
		repeat_status_label = (TextView)getCurView().findViewById(R.id.sd_repeat_status);

		// Runs after the rest of the screen is bound; SetContent has already called
		// setVolumeResource on the same volume views.
		reloadVolumeResource();

		progressbar = (ProgressBar)getCurView().findViewById(R.id.sd_progressbar);
	}
	
	void showProgressBar(boolean show) {
		// Looks the bar up again in the current view, so the inherited method acts on this
		// layout's bar even when called before SetContent has bound it.
		progressbar = (ProgressBar)getCurView().findViewById(R.id.sd_progressbar);
		super.showProgressBar(show);
	}
	
	protected void ChangeMode(GlobalData.display_mode new_mode) {
			
		super.ChangeMode(new_mode);
	}
}
