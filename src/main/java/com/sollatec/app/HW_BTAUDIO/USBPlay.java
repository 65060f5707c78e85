/*
 * Binds the USB playback screen's widgets, found by their usb_ view IDs, to fields inherited from
 * Play. SetContent shows the current view in the activity and binds the volume controls. It then
 * binds the playback, label, time and status widgets through loadResourcesForPlaying, and calls
 * Play.SetContent last, so the base logic finds these fields already assigned. showProgressBar
 * looks the progress bar up again before delegating.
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


public class USBPlay extends Play{
	USBPlay(Activity act, GlobalData.display_mode mode, int resId){
		super(act, mode, resId);
	}
	
	/**
	 * The order is fixed: volume views first, then the playback widgets, then the base class
	 * setup.
	 */
	void SetContent(){
		getCurActivity().setContentView(getCurView());
		// findViewById returns null when an ID is absent from this layout, so that field is left
		// null.
		vol_icon = (ImageView) getCurView().findViewById(R.id.usb_vol_icon);
		vol_seekbar = (SeekBar) getCurView().findViewById(R.id.usb_vol_seek_bar);
		vol_seekbar_layout =  (RelativeLayout) getCurView().findViewById(R.id.usb_vol_seek_bar_layout);
		setVolumeResource(); /* vol_seekbar binding position should be before */
		loadResourcesForPlaying();
		// This runs only after every field above has been assigned.
		super.SetContent();
	}
	
	void loadResourcesForPlaying(){
		quit_btn = (ImageView) getCurView().findViewById(R.id.usb_quit_btn);
		left_arrow = (ImageButton) getCurView().findViewById(R.id.usb_left_arrow);
		right_arrow = (ImageButton) getCurView().findViewById(R.id.usb_right_arrow);
		left_arrow_pressed = (ImageButton) getCurView().findViewById(R.id.usb_left_arrow_pressed);
		right_arrow_pressed = (ImageButton) getCurView().findViewById(R.id.usb_right_arrow_pressed);
		play_icon = (ImageView) getCurView().findViewById(R.id.usb_play_icon);
		pause_icon = (ImageView) getCurView().findViewById(R.id.usb_pause_icon);
		filename_layout = (LinearLayout) getCurView().findViewById(R.id.usb_filename_layout);
		filename_label = (TextView) getCurView().findViewById(R.id.usb_filename);
		artist_label = (TextView) getCurView().findViewById(R.id.usb_artist);
		play_status_label = (TextView) getCurView().findViewById(R.id.usb_play_status);
		list_btn = (ImageButton) getCurView().findViewById(R.id.usb_list_icon);
		listbtn_layout = (RelativeLayout)  getCurView().findViewById(R.id.usb_listbtn_layout);
		setting_btn = (ImageView) getCurView().findViewById(R.id.usb_setting_icon);
		settingbtn_layout = (RelativeLayout)  getCurView().findViewById(R.id.usb_settingicon_layout);

		setting_label = (TextView) getCurView().findViewById(R.id.usb_setting_label);
		
		current_time_label = (TextView) getCurView().findViewById(R.id.usb_current_time);
		total_time_label = (TextView) getCurView().findViewById(R.id.usb_total_time);
		time_seekbar = (SeekBar) getCurView().findViewById(R.id.usb_time_seek_bar);
		eq_status_label = (TextView) getCurView().findViewById(R.id.usb_eq_status);
		repeat_status_label = (TextView) getCurView().findViewById(R.id.usb_repeat_status);	
		// Volume state is refreshed here after the time and status widgets are bound, before the
		// progress bar lookup.
		reloadVolumeResource();
		progressbar = (ProgressBar) getCurView().findViewById(R.id.usb_progressbar);
	}
	
	void showProgressBar(boolean on){
		// The bar is looked up on every call, so the base method acts on the bar in the view
		// getCurView returns now.
		progressbar = (ProgressBar) getCurView().findViewById(R.id.usb_progressbar);
		super.showProgressBar(on);
	}

}
