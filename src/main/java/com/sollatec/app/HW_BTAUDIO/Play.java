/*
 * Drives the playback screen: file name, artist, elapsed and total time, a seek bar, play/pause,
 * EQ and repeat labels, plus arrow, list, setting and quit controls. Touch listeners change the
 * shown track locally when no Bluetooth link is up; when one is up, they send command packets
 * through the command service's getCmd860 instead. Updates from elsewhere arrive as Messages in
 * handleMessage, which refreshes the labels. The first MESSAGE_CHANGE_FILENAME clears the progress
 * bar and sets list_btn_enabled, which every listener checks before acting. A Boolean list and a
 * parallel list of selected index strings record the checked tracks, and nextPlayForPlaylist skips
 * entries that are not checked.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Message;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class Play extends Mode {
	
	/**
	 * Codes handled in handleMessage; senders put the value into the message Bundle under the
	 * matching KEY_ constant below.
	 */
	public final static int MESSAGE_CHANGE_FILENAME 			= 0x00020001;
	public final static int MESSAGE_CHANGE_ARTIST 				= 0x00020002;	
	public final static int MESSAGE_CHANGE_CURRENT_TIMELABEL 	= 0x00020003;	
	public final static int MESSAGE_CHANGE_TOTAL_TIMELABEL 		= 0x00020004;	
	public final static int MESSAGE_CHANGE_TIME_SEEKBAR 		= 0x00020005;
	public final static int MESSAGE_CHANGE_PLAY_STATUS			= 0x00020006;
	public final static int MESSAGE_CHANGE_LIST_BUTTON			= 0x00020007;
	public final static int MESSAGE_SHOW_PROGRESSBAR			= 0x00020008;
	public final static int MESSAGE_DISPLAY_USER_EQ				= 0x00020009;
	public final static int MESSAGE_DISPLAY_REPEAT_STATUS		= 0x00020010;
	public final static int MESSAGE_DISPLAY_RESUME				= 0x00020011;

	public  final static String KEY_CHANGE_FILENAME 			= "filename";
	public  final static String KEY_CHANGE_ARTIST 				= "artist";
	public  final static String KEY_CHANGE_CURRENT_TIMELABEL 	= "current_time";
	public  final static String KEY_CHANGE_TOTAL_TIMELABEL 		= "total_time";
	public  final static String KEY_CHANGE_TIME_SEEKBAR 		= "time_seekbar";
	public  final static String KEY_CHANGE_PLAY_STATUS			= "play_status";
	public  final static String KEY_CHANGE_LIST_BUTTON			= "list_button";
	public  final static String KEY_SHOW_PROGRESSBAR			= "progress_bar";
	
	/**
	 * These texts also serve as play state: several methods compare play_status_label against them
	 * by exact text, trailing space included, so both sides must stay equal.
	 */
	public static final String PLAY_STATUS_LABEL				= "Play ";
	public static final String PAUSE_STATUS_LABEL				= "Pause";
	
	ImageView quit_btn;
	
	ImageView setting_btn;		TextView setting_label;		RelativeLayout settingbtn_layout;
	ImageButton list_btn;		RelativeLayout listbtn_layout;
	
	ImageView play_icon;		ImageView pause_icon;
	TextView repeat_status_label;
	
	TextView current_time_label;			TextView total_time_label; 
	TextView filename_label; 				TextView artist_label;
	TextView play_status_label;

	
	TextView eq_status_label;
	
	SeekBar time_seekbar; 
	
	ImageButton left_arrow; 				ImageButton right_arrow;
	ImageButton left_arrow_pressed; 		ImageButton right_arrow_pressed;
	
	LinearLayout filename_layout;
	
	/**
	 * setting_btnRect is filled in on the first enabled touch of the setting button; main_rect is
	 * computed once by getMainRect.
	 */
	Rect quit_btnRect = null;
	Rect setting_btnRect = null;
	Rect list_btnRect = null;
	Rect main_rect = null;
	
	/**
	 * When not null, this name wins over filename_index in display_resume.
	 */
	String filename_selected = null;
	int filename_index = 0;
	
	/**
	 * True while the user drags the seek bar; changeTimeSeekBar drops incoming position updates
	 * then, and IsEndPlayForPlaylist treats dragging as not finished.
	 */
	boolean timeSeeking = false;
	private CountDownTimer seekingStopTimer = null;
	
	int currentTime;
	int totalTime;
	
	/**
	 * Gates every touch listener and the seek commit. It is set by the first filename message or a
	 * MESSAGE_CHANGE_LIST_BUTTON carrying true, and restoreData clears it when connected.
	 */
	boolean list_btn_enabled = false;
	
	/**
	 * selection_list holds one Boolean per track index; selection_pathlist holds the checked
	 * indices as decimal strings, e.g. "3".
	 */
	ArrayList<Boolean> selection_list = null;
	ArrayList<String> selection_pathlist;
	
	Play(Activity act, GlobalData.display_mode md, int layout) {		
		super(act, md, layout);
	}

	@Override
	void SetContent() {
		super.SetContent();
		// SD and USB keep their checked rows in these two lists; A2DPPlay sets up its own.
		getSelectionList(getCurDisplayMode());
		if(selection_pathlist == null)
			selection_pathlist = new ArrayList<String>();
		
		// Listener wiring uses the view fields without null checks, so they must already be bound
		// when this runs.
		QuitButtonClickAction btn_action = new QuitButtonClickAction();
		quit_btn.setOnClickListener(btn_action);
		
		ArrowButtonTouchAction arrow_action = new ArrowButtonTouchAction();
		left_arrow.setOnTouchListener(arrow_action);		right_arrow.setOnTouchListener(arrow_action);
		left_arrow_pressed.setOnTouchListener(arrow_action); right_arrow_pressed.setOnTouchListener(arrow_action);
		
		FilenameLayoutTouchAction filename_layout_action = new FilenameLayoutTouchAction();
		filename_layout.setOnTouchListener(filename_layout_action);
		
		ListButtonTouchAction list_btn_action = new ListButtonTouchAction();
		list_btn.setOnTouchListener(list_btn_action); 
		listbtn_layout.setOnTouchListener(list_btn_action);
		
		SettingButtonTouchAction setting_btn_action = new SettingButtonTouchAction();
		settingbtn_layout.setOnTouchListener(setting_btn_action);
		
		// With no link, the bar gets a fixed range of 3600; when connected, the range comes from
		// changeTimeSeekBar.
		if(!GlobalData.isBTConnected())
			time_seekbar.setMax(3600);

		time_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Until the controls are enabled, releasing the bar only ends the drag; nothing is
				// sent and the label is not changed.
				if(!list_btn_enabled) {
					timeSeeking = false;
					return;
				}
				int value = seekBar.getProgress();
				
				if(GlobalData.isBTConnected()) {
					int packet_data[] = new int [2];
					// The position goes out as two bytes, high byte first: 300 becomes 0x01, 0x2C.
					// Bits above 16 are dropped.
					packet_data[0] = (value >> 8) & 0xFF;
					packet_data[1] = value & 0xFF;
	    			
		    		GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.PLAYING_MODE,
		    				TNN860Cmd.PlayingMode.SEEK_TIME_HEADER_TO860, packet_data, 2);
		    		
		    		// timeSeeking is cleared from the timer callbacks rather than here, so
		    		// incoming position updates stay blocked until the timer fires.
		    		seekingStopTimer = new CountDownTimer(0, 2000) {

		    			@Override
		    			public void onTick(long millisUntilFinished) {
		    				timeSeeking = false;
		    			}

		    			@Override
		    			public void onFinish() {
		    				timeSeeking = false;
		    			}
		    			
		    		};
		    		seekingStopTimer.start();	    			
				}else {
					// Offline, the released position is shown directly as the elapsed time in
					// seconds.
					changeCurrentTimeLabel(value);
					timeSeeking = false;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				timeSeeking = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							
			}
			
		});
		
		// Blanks the labels first, so the earlier track's text does not show before the resume
		// message is handled.
		filename_selected = null;
		changeFileName(" ");
		changeArtist(" ");
		
		// Queued instead of called directly, so display_resume runs after SetContent has returned.
		filename_layout.post(new Runnable() {
			
			@Override
			public void run() {
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISPLAY_RESUME)); 
			}
		});
		
		// Asks the remote side to switch to play mode and shows the progress bar; handleMessage
		// hides it again when the first filename arrives.
		if(GlobalData.isBTConnected()) {
			int packet_data[] = new int [1];
			packet_data[0] = TNN860Cmd.SDUSBCDMode.PAGE_UPDOWN_ARG_GOTO_PLAY_MODE_TO860;
    		GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SD_USB_CD_MODE,
    				TNN860Cmd.SDUSBCDMode.PAGE_UPDOWN_HEADER_TO860, packet_data, 1);
    		
    		showProgressBar(true);
		}
	}
	
	/**
	 * Reloads state with restoreData, then shows the stored name or, if there is none, the name at
	 * filename_index, followed by the EQ and repeat labels.
	 */
	void display_resume() {
		restoreData();
		
		if(filename_selected != null)
			changeFileName(filename_selected);
		else
			changeFileName(filename_index);
		
		display_current_EQ();
		
		display_current_repeat_status();
	}
	
	
	/**
	 * Returns null for a negative index, an index past the end, or a missing file list.
	 */
	String getFileName(int index) {
		String return_value = null;
		
		if(index >= 0)
		{
			if(GlobalData.getFileList() != null && index < GlobalData.getFileList().size())
				return_value = GlobalData.getFileList().get(index);
		}
		
		return return_value;
	}
	
	/**
	 * An index with no name leaves the label as it is.
	 */
	void changeFileName(int index) {
			
		String temp = getFileName(index);
		
		if(temp != null)
			changeFileName(temp);
	}
		
	/**
	 * Null blanks the label. Otherwise the label is hidden while it is reset to 40sp and fitted to
	 * filename_layout's width, then shown again.
	 */
	void changeFileName(String filename) {		
		if(filename == null)
			filename_label.setText(" ");
		else{
			
			filename_label.setVisibility(View.INVISIBLE);
			
			filename_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			
			String temp = filename.trim();
			// Odd-length names get one space on each side: "Track" is shown as " Track ".
			if((temp.length() % 2) == 1)	// Odd
				temp = " " + temp + " "; 
			
			filename_label.setText(temp);			
			fitTextSize(filename_layout.getWidth(), filename_label, temp, 40);
			
			filename_label.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Works like changeFileName, but passes 35 as the last fitTextSize argument; it also measures
	 * against filename_layout's width.
	 */
	void changeArtist(String artist) {
		if(artist == null)
			artist_label.setText(" ");
		else {
			artist_label.setVisibility(View.INVISIBLE);
			
			artist_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			
			String temp = artist.trim();
			if((temp.length() % 2) == 1)	// Odd
				temp = " " + temp + " "; 
			
			artist_label.setText(temp);
			
			fitTextSize(filename_layout.getWidth(), artist_label, temp, 35);		
			artist_label.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Treats the value as seconds. Whole hours are dropped first, then the two fields are minutes
	 * and seconds: 3725 leaves 125, shown as "02:05". Zero or less shows "00:00".
	 */
	String convertFloatToTimeString(float time) {
		if(time > 0) {
	  		int hours = (int)time % (60*60) / 60;
	  		int minutes = (int)time % (60*60) % 60;
	  		return String.format("%02d:%02d", hours, minutes);
		}else
			return "00:00";
	}
	
	/**
	 * Keeps the raw seconds in currentTime before formatting.
	 */
	void changeCurrentTimeLabel(int time) {
		currentTime = time;
		changeCurrentTimeLabel(convertFloatToTimeString(time));
	}
	
	void changeCurrentTimeLabel(String cur_time){

		if(cur_time == null)
			current_time_label.setText("00:00");
		else
			current_time_label.setText(cur_time);
	}
	
	void changeTotalTimeLabel(int time) {
		totalTime = time;
		changeTotalTimeLabel(convertFloatToTimeString(totalTime));
	}
	
	void changeTotalTimeLabel(String total_time) {
		if(total_time == null)
			total_time_label.setText("00:00");
		else
			total_time_label.setText(total_time);
	}
	
	/**
	 * Ignored while the user is dragging, so the thumb does not jump back under the finger.
	 */
	void changeTimeSeekBar(int current, int total) {
		if(!timeSeeking) {
			time_seekbar.setMax(total);
			time_seekbar.setProgress(current);
		}
	}

	class QuitButtonClickAction implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Goes through this class's ChangeMode, which saves filename_index when moving to
			// MAIN_MODE.
			ChangeMode(GlobalData.display_mode.MAIN_MODE);
			
		}

		
	}
	

	
	/**
	 * A tap on the name area toggles play/pause. Press shows the icon for the new state, and
	 * release starts a timer that hides both icons.
	 */
	class FilenameLayoutTouchAction implements View.OnTouchListener {
			
		private CountDownTimer displayIconTimer = null;
		
		void clear_play_pause_icon() {
			play_icon.setVisibility(View.INVISIBLE);
			pause_icon.setVisibility(View.INVISIBLE);
		}
		
		void displayIcon(boolean clear) {
			if(clear) {
				
				// Cancels a pending hide timer, so an earlier release cannot hide the icon shown
				// now.
				if(displayIconTimer != null) {
					displayIconTimer.cancel();
					displayIconTimer = null;
				}
				
				// The icon shows the state being switched to: a "Pause" label gives the play icon.
				// Offline the label flips here; connected, it waits for
				// MESSAGE_CHANGE_PLAY_STATUS.
				if(play_status_label.getText().toString().equals(PAUSE_STATUS_LABEL)) {
					pause_icon.setVisibility(View.INVISIBLE);
					play_icon.setVisibility(View.VISIBLE);
					if(!GlobalData.isBTConnected())
						changePlayStautsLabel(true);
				}else if(play_status_label.getText().toString().equals(PLAY_STATUS_LABEL)) {
					play_icon.setVisibility(View.INVISIBLE);
					pause_icon.setVisibility(View.VISIBLE);
					if(!GlobalData.isBTConnected())
						changePlayStautsLabel(false);
				}
			}
			else {
					displayIconTimer = new CountDownTimer(0, 1000) {

						@Override
						public void onTick(long millisUntilFinished) {
							clear_play_pause_icon();						
						}

						@Override
						public void onFinish() {
							clear_play_pause_icon();
						}
						
					};
					displayIconTimer.start();
				}

		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false while disabled, so the touch is not consumed.
			boolean act = false;
			if(list_btn_enabled) {
				
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				if(GlobalData.isBTConnected()) {
					int packet_data[] = new int [1];
					
					// Sends play when the label reads Pause and pause when it reads Play. Nothing is
					// sent for any other label text.
					if(play_status_label.getText().toString().equals(PAUSE_STATUS_LABEL)) {
						packet_data[0] = TNN860Cmd.PlayingMode.PLAY_PAUSE_ARG_PLAY_TO860;
						
			    		GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.PLAYING_MODE,
			    				TNN860Cmd.PlayingMode.PLAY_PAUSE_HEADER_TO860, packet_data, 1);
			    		}
					else if(play_status_label.getText().toString().equals(PLAY_STATUS_LABEL)) {
						packet_data[0] = TNN860Cmd.PlayingMode.PLAY_PAUSE_ARG_PAUSE_TO860;
						GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.PLAYING_MODE,
								TNN860Cmd.PlayingMode.PLAY_PAUSE_HEADER_TO860, packet_data, 1);
					}				
				}
				displayIcon(true);
				act = true;
				break;
				
			case MotionEvent.ACTION_UP:
				displayIcon(false);
				act = true;			
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				displayIcon(false);
				act = true;
				break;
			}
			
			}
			return act;
		}
	}
	
	
	/**
	 * In file-navigation mode, counts the file list. Otherwise it counts the current directory, or
	 * the full list when there is no directory. Gives 0 when nothing is available.
	 */
	int getFilelistSize() {
		int filelist_size = 0;
		
		if(GlobalData.getCurrentNaviMode() == FileList.ListNaviMode.FILE_NAVI_MODE) {
			if(GlobalData.getFileList() != null)	
				filelist_size = GlobalData.getFileList().size();
		}else {
			if(GlobalData.getCurrentDir() != null) {			
				filelist_size = GlobalData.getFilelistSizeForFullNaviMode(GlobalData.getCurrentDir());
			}else {
				if(GlobalData.getFullList() != null)
					filelist_size = GlobalData.getFilelistSizeForFullNaviMode(GlobalData.getFullList());
			}
		}
		
		return filelist_size;
	}
	
	/**
	 * Connected: restarts at index 0, blanks the artist and status, and disables controls until
	 * the next filename message. Offline: takes both the name and the index from GlobalData.
	 */
	void restoreData() {
		
		if(GlobalData.isBTConnected()) {
			filename_selected = GlobalData.getCurrentPlayingFileName();
			filename_index = 0;
			
			changeArtist(" ");
			play_status_label.setText("     ");
			
			list_btn_enabled = false;
			
		}else {
			filename_selected = GlobalData.getCurrentPlayingFileName();
			filename_index = GlobalData.getCurrentFileIndex();
		}
	}

	class ArrowButtonTouchAction implements View.OnTouchListener {
	
		void changeIcon(ImageButton btn, boolean pressed) {
			// The plain and pressed views of one side are treated as the same button, so either
			// can end the press.
			if(btn == left_arrow || btn == left_arrow_pressed) {
				if(pressed) {
					left_arrow.setVisibility(View.INVISIBLE);
					left_arrow_pressed.setVisibility(View.VISIBLE);
				}
				else {
					left_arrow.setVisibility(View.VISIBLE);
					left_arrow_pressed.setVisibility(View.INVISIBLE);
				}
			}else if(btn == right_arrow || btn == right_arrow_pressed) {
				if(pressed) {
					right_arrow.setVisibility(View.INVISIBLE);
					right_arrow_pressed.setVisibility(View.VISIBLE);
				}
				else {
					right_arrow.setVisibility(View.VISIBLE);
					right_arrow_pressed.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean act = false;
			
			if(list_btn_enabled) {
			ImageButton btn = (ImageButton)v;	
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				changeIcon(btn, true);
				act = true;
				break;
				
			case MotionEvent.ACTION_UP:
				changeIcon(btn, false);
				
				// Connected, the artist is cleared until the new track's artist arrives by
				// message.
				if(GlobalData.isBTConnected()) {
					changeArtist(null);
				}
				
				int list_size = getFilelistSize();
				
				// With zero or one entries, the release only restores the icon and does not step.
				if(list_size <= 1) {
					act = true;
					break;
				}
				
				if(btn == left_arrow || btn == left_arrow_pressed) {	// left arrow
					if(GlobalData.isBTConnected()) {
						// In playlist mode the step goes through nextPlayForPlaylist, which
						// honours the checked entries; otherwise the remote side is told to go
						// back.
						if(GlobalData.getCurrentPlaylistMode()) {
				    		nextPlayForPlaylist(false);
			    		}else {
			    			int packet_data[] = new int [1];
			    			packet_data[0] = TNN860Cmd.PlayingMode.NEXT_BACK_ARG_BACK_TO860;
			    			
				    		GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.PLAYING_MODE,
				    				TNN860Cmd.PlayingMode.NEXT_BACK_HEADER_TO860, packet_data, 1);
			    		}
			    	}else {
			    		// Wraps around: index 0 in a 5-entry list becomes 4.
			    		filename_index--;
						if(filename_index < 0)
							filename_index = list_size - 1;
			    	}
				}else if(btn == right_arrow || btn == right_arrow_pressed) {	// right arrow
					
					if(GlobalData.isBTConnected()) {
						if(GlobalData.getCurrentPlaylistMode()) {
				    			nextPlayForPlaylist(true);
			    		}else {
			    			int packet_data[] = new int [1];
			    			packet_data[0] = TNN860Cmd.PlayingMode.NEXT_BACK_ARG_NEXT_TO860;
			    			
				    		GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.PLAYING_MODE,
				    				TNN860Cmd.PlayingMode.NEXT_BACK_HEADER_TO860, packet_data, 1);
			    		}
			    	}else {
						// Wraps around: index 4 in a 5-entry list becomes 0.
						filename_index++;
						if(filename_index >= list_size)
							filename_index = 0;
			    	}
				}
				
				// Offline, the new name is shown at once and stored as the current file;
				// connected, the name comes back by message.
				if(!GlobalData.isBTConnected()) {
					changeFileName(filename_index);
					GlobalData.setCurrentPlayingFileName(getFileName(filename_index));
				}
				
				act = true;			
				break;
				
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				changeIcon(btn, false);
				act = true;
				break;
			}
			}
			return act;
		}
	}
	
	
	/**
	 * Lazily measured visible frame of the window, cached for later calls.
	 */
	Rect getMainRect() {
		if(main_rect == null) {
			main_rect = new Rect();
			// get the window rectangle
			Window win = getCurActivity().getWindow();
		    win.getDecorView().getWindowVisibleDisplayFrame(main_rect);
			
		}
	
		return main_rect;
	}
	
	class ListButtonTouchAction implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean act = false;
			
			if(list_btn_enabled) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startAnimation(list_btn);
				act = true;
				break;
			case MotionEvent.ACTION_UP:	
				
				// Stay in this mode while a packet is still being sent.
				if(GlobalData.isBTConnected() && GlobalData.GetBluetoothCommandService().getCmd860().isSendingPacket()) {
					stopAnimation(list_btn);
					act = true;
					break;
				}
				// Switches only after the check above, so the list never opens while a packet is
				// being sent.
				ChangeMode(GlobalData.display_mode.FILELIST_MODE);
				stopAnimation(list_btn);
				act = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				stopAnimation(list_btn);
				act = true;
				break;
			}
			}
			
			return act;
		}
		
	}
	
	class SettingButtonTouchAction implements View.OnTouchListener {

		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean act = false;
			
			if(list_btn_enabled) {
			if(setting_btnRect == null)
				setting_btnRect = new Rect(settingbtn_layout.getLeft(), settingbtn_layout.getTop(), settingbtn_layout.getRight(), settingbtn_layout.getBottom());
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
					startAnimation(setting_btn);
					setting_label.setVisibility(View.VISIBLE);
				act = true;
				break;
				
			case MotionEvent.ACTION_UP:
				
				// Connected, the remote side is asked to enter setting mode; offline, this screen
				// switches locally.
				if(GlobalData.isBTConnected()) {
					int packet_data[] = new int [1];
					
	    			packet_data[0] = TNN860Cmd.MainMode.ModeChange.ARG_SETTING_MODE_TO860;
	    			
		    		GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.MAIN_MODE,
		    				TNN860Cmd.MainMode.ModeChange.HEADER_TO860, packet_data, 1);
				
				}else {

					ChangeMode(GlobalData.display_mode.SETTING_MODE);
				}

				stopAnimation(setting_btn);
				setting_label.setVisibility(View.INVISIBLE);
			
				act = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				stopAnimation(setting_btn);
				setting_label.setVisibility(View.INVISIBLE);
				act = true;
				break;
			}
			
			}
			return act;
		}
	
	}
	
	/**
	 * Saves state before handing off to the superclass. SETTING_MODE and PLAY_SETTING_MODE record
	 * the current mode as the return target, MAIN_MODE saves filename_index, and PLAY_SETTING_MODE
	 * also tells the remote side. FILELIST_MODE saves nothing.
	 */
	@Override
	protected void ChangeMode(GlobalData.display_mode md) {
		
		
		if(md == GlobalData.display_mode.FILELIST_MODE) {
			
			
		}else {		
		
			if(md == GlobalData.display_mode.SETTING_MODE) {
					GlobalData.setSettingDisplayMode(GlobalData.getCurrentDisplayMode());
			}else if(md == GlobalData.display_mode.MAIN_MODE) {
				GlobalData.setCurrentFileIndex(filename_index);
			}else if(md == GlobalData.display_mode.PLAY_SETTING_MODE) {
				GlobalData.setSettingDisplayMode(GlobalData.getCurrentDisplayMode());
				if(GlobalData.isBTConnected()) {
					sendMessageForPlaySettingMode(TNN860Cmd.SettingMode.ARG_PLAY_TO860);
				}
			}
		}
		
		super.ChangeMode(md);
	}
	
	/**
	 * Sends a one-byte setting-mode entry; does nothing offline.
	 */
	void sendMessageForPlaySettingMode(int entry) {
		if(GlobalData.isBTConnected()) {
			int packet_data[] = new int [1];
			packet_data[0] = entry;
			GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SETTING_MODE,
					TNN860Cmd.SettingMode.HEADER_TO860, packet_data, 1); 
		}
	}
	
	/**
	 * true sets the "Play " label and false sets "Pause".
	 */
	void changePlayStautsLabel(boolean status) {
			
		if(status) {
			play_status_label.setText(PLAY_STATUS_LABEL);
		}else {
			play_status_label.setText(PAUSE_STATUS_LABEL);
		}
			
	}
	
	/**
	 * Back acts like quit, so filename_index is saved before leaving.
	 */
	@Override
	void BackKeyUp() {
		
		ChangeMode(GlobalData.display_mode.MAIN_MODE);
		
		super.BackKeyUp();
	}
	
	@Override
	public void handleMessage(Message msg) {
		
		switch(msg.what) {
		case MESSAGE_CHANGE_FILENAME:
			// The first filename also hides the progress bar and turns on the controls.
			changeFileName(msg.getData().getString(KEY_CHANGE_FILENAME));
			
			showProgressBar(false);
			
			list_btn_enabled = true;
			break;
		case MESSAGE_CHANGE_ARTIST:			
			changeArtist(msg.getData().getString(KEY_CHANGE_ARTIST));
			break;
		case MESSAGE_CHANGE_CURRENT_TIMELABEL:
			changeCurrentTimeLabel(msg.getData().getInt(KEY_CHANGE_CURRENT_TIMELABEL));
			break;
		case MESSAGE_CHANGE_TOTAL_TIMELABEL:
			changeTotalTimeLabel(msg.getData().getInt(KEY_CHANGE_TOTAL_TIMELABEL));
			break;
		case MESSAGE_CHANGE_TIME_SEEKBAR:
			// The total comes from KEY_CHANGE_TOTAL_TIMELABEL in the same Bundle.
			changeTimeSeekBar(msg.getData().getInt(KEY_CHANGE_TIME_SEEKBAR), msg.getData().getInt(KEY_CHANGE_TOTAL_TIMELABEL));
			break;
		case MESSAGE_CHANGE_PLAY_STATUS:
			changePlayStautsLabel(msg.getData().getBoolean(KEY_CHANGE_PLAY_STATUS));
			break;
			
		case MESSAGE_CHANGE_LIST_BUTTON:
			if(msg.getData().getBoolean(KEY_CHANGE_LIST_BUTTON)) {
				// Full alpha when enabled; 0x20 dims the button while disabled.
				list_btn.setAlpha(0xFF);
				list_btn_enabled = true;
			}else {
				list_btn.setAlpha(0x20);
				list_btn_enabled = false;
			}
			
			break;
		case MESSAGE_SHOW_PROGRESSBAR:
			showProgressBar(msg.getData().getBoolean(KEY_SHOW_PROGRESSBAR));

			break;
			
		case MESSAGE_DISPLAY_USER_EQ:
			display_current_EQ();
			break;
					
		case MESSAGE_DISPLAY_REPEAT_STATUS:
			display_current_repeat_status();
			break;
			
		case MESSAGE_DISPLAY_RESUME:
			display_resume();
			break;
			
		default:
			break;
		}			
		
		// Every message is also passed to the superclass after local handling.
		super.handleMessage(msg);
	}

	
	
	
	
	/**
	 * True when the user is not dragging and the label is not "Pause". This includes the blank
	 * label set by restoreData.
	 */
	boolean IsEndPlayForPlaylist() {

		if(!timeSeeking && !play_status_label.getText().toString().equals(PAUSE_STATUS_LABEL)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Only acts in playlist mode. Shuffle picks a random index; otherwise it steps with
	 * wrap-around. It then scans forward for a checked entry and falls back to 0 if there is none.
	 * With 5 entries, index 3, next, and only entry 1 checked, the steps go 4, 0, 1.
	 */
	void nextPlayForPlaylist(boolean next) {
		
		if(GlobalData.getCurrentPlaylistMode()) {			
			
			int nr_filelist = getFilelistSize();
			
			if(nr_filelist > 0) {
				
				if(GlobalData.getCurrentRepeatMode() == GlobalData.CurrentRepeatMode.SHUFFLE_PLAYLIST) {
					Random rd = new Random(System.currentTimeMillis());
					filename_index = rd.nextInt(nr_filelist);						
				}else {						
					if(next) {	// next
						if(filename_index >= nr_filelist - 1) filename_index = 0;
						else filename_index = filename_index + 1;
					}else {		// previous
						if(filename_index <= 0) filename_index = nr_filelist - 1;
						else filename_index = filename_index - 1;
					}					
				}						
				
				// Move forward to the next selected entry
				for(int i = 0; i < nr_filelist; i++) {
					if(IsSelected(filename_index)) {
						break;
					}else {
						if(filename_index >= nr_filelist - 1) filename_index = 0;
						else filename_index = filename_index + 1;
					}
				}
				
				if(!IsSelected(filename_index)) {
					filename_index = 0;					
				}
					
			}
			
			// Pauses first and sends the index only if the checked send succeeds. The index is
			// sent 1-based in two bytes: index 0 goes out as 0x00, 0x01.
			if(GlobalData.isBTConnected()) {
				
				int packet_data[] = new int [1];
				int ret_data[] = new int[3];
				
    			packet_data[0] = TNN860Cmd.PlayingMode.PLAY_PAUSE_ARG_PAUSE_TO860;
				if(GlobalData.GetBluetoothCommandService().getCmd860().sendMessageForCheck(TNN860Cmd.CMD.PLAYING_MODE,
						TNN860Cmd.PlayingMode.PLAY_PAUSE_HEADER_TO860, packet_data, 1, ret_data)) {
					waitSendingPacket(ret_data);
					packet_data = new int [2];
					packet_data[0] = ((filename_index + 1) >> 8) & 0xFF;
	    			packet_data[1] = (filename_index + 1) & 0xFF;
	    			
		    		GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SD_USB_CD_MODE,
		    				TNN860Cmd.SDUSBCDMode.SELECTED_FILEINDEX_HEADER_TO860, packet_data, 2);	    		
				}
	    	}
			
		}
	}
	
	/**
	 * Any EQ value not listed leaves the label unchanged.
	 */
	void display_current_EQ() {
		GlobalData.CurrentEQ cur_eq = GlobalData.getCurrentEQ();
		if(cur_eq == GlobalData.CurrentEQ.FLAT) 					eq_status_label.setText(GlobalData.USER_EQ_FLAT);
		else if(cur_eq == GlobalData.CurrentEQ.PS1) 				eq_status_label.setText(GlobalData.USER_EQ_PRESET1);
		else if(cur_eq == GlobalData.CurrentEQ.PS2) 				eq_status_label.setText(GlobalData.USER_EQ_PRESET2);
		else if(cur_eq == GlobalData.CurrentEQ.PS3) 				eq_status_label.setText(GlobalData.USER_EQ_PRESET3);
	}
	
	void display_current_repeat_status() {
		
		GlobalData.CurrentRepeatMode repeat_mode = GlobalData.getCurrentRepeatMode();
		
		// A2DP mode keeps its own repeat setting.
		if(getCurDisplayMode() == GlobalData.display_mode.A2DP_MODE)
			repeat_mode = GlobalData.getCurrentRepeatModeForA2dpMode();
		
		// Modes without a case, such as SHUFFLE_PLAYLIST, leave the label as it was.
		switch(repeat_mode) {
		case REPEAT_ALL:
			repeat_status_label.setText(GlobalData.STATUS_REPEAT_ALL);
			break;
		case REPEAT_ONE:
			repeat_status_label.setText(GlobalData.STATUS_REPEAT_ONE);
			break;
		case REPEAT_FOLDER:
			repeat_status_label.setText(GlobalData.STATUS_REPEAT_FOLDER);
			break;
		case SHUFFLE_ALL:
			repeat_status_label.setText(GlobalData.STATUS_SHUFFLE_ALL);
			break;
		case SHUFFLE_FOLDER:
			repeat_status_label.setText(GlobalData.STATUS_SHUFFLE_FOLDER);
			break;
		case INTRO_ALL:
			repeat_status_label.setText(GlobalData.STATUS_INTRO_ALL);
			break;
		case INTRO_FOLDER:
			repeat_status_label.setText(GlobalData.STATUS_INTRO_FOLDER);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Creates the list on first use; the mode argument is not read.
	 */
	ArrayList<Boolean> getSelectionList(GlobalData.display_mode md) {
		
		if(selection_list == null) selection_list = new ArrayList<Boolean> (); 
		
		return selection_list;
	}
	
    /**
     * Does nothing until the list exists.
     */
    public void addSelected(boolean select) {
    	if(selection_list != null) {
	    	synchronized(selection_list) {
	    		selection_list.add(select);
	    	}
    	}
    }
	
    public void delAllSelected() {
    	if(selection_list != null) {
	    	synchronized(selection_list) {
	    		selection_list.clear();
	    	}
    	}
    }
    
    /**
     * Indexes outside the list are ignored.
     */
    public void delSelected(int index) {
    	
    	int nr = 0;
    	
     	synchronized(selection_list) {
    		nr= selection_list.size();
    	}
     	
        if(selection_list != null && index >= 0 && index  < nr){
        	synchronized(selection_list) {
        		selection_list.remove(index);
        	}
        }	
    }
    
    /**
     * Returns false for indexes outside the list.
     */
    public boolean IsSelected(int index) {
    	
    	int nr = 0;
    	
     	synchronized(selection_list) {
    		nr= selection_list.size();
    	}

        boolean choice = false;
        
        if(selection_list != null && index >= 0 && index  < nr){
        	synchronized(selection_list) {
        		choice = selection_list.get(index).booleanValue();
        	}
        }

        return choice;
    }
    
    /**
     * Keeps both lists in step: checking index 2 sets its Boolean and adds "2" to the path list,
     * and unchecking removes it.
     */
    public void setSelected(int index, boolean choice) {
    	
    	int nr = 0;
    	
    	synchronized(selection_list) {
    		nr = selection_list.size();
    	}

        if(selection_list != null && index >= 0 && index < nr){
	       	synchronized(selection_list) {
	       		selection_list.set(index, choice);
	       	}
	       	if(choice)
	       		addToSelectionPathList(String.valueOf(index));
	       	else
	       		delToSelectionPahtList(String.valueOf(index));
       	}
    }
    
    /**
     * Unchecks every row and empties the path list.
     */
    public void clearSelected() {
    	synchronized(selection_list) {
	    	// Clean up all check marks in the List
	    	for (int i = 0; i < selection_list.size(); i++) {
	    		selection_list.set(i, false);
	    	}
    	}
    	clearSelectionPathList();
    }

    /**
     * The path list is rebuilt from getFilelistSize rather than from selection_list's size, so the
     * two counts can differ.
     */
    public void allSelected() {
    	synchronized(selection_list) {
	    	for (int i = 0; i < selection_list.size(); i++) {
	    		selection_list.set(i, true);
	    	}
    	}
    	allSelectionPathList();
    }
    
    int getNumSelected() {
    	int nr = 0;
    	synchronized(selection_pathlist) {
    		nr = selection_pathlist.size();
    	}
    	return nr;
    }
    
    /**
     * Adds the index only once, so repeated checks leave a single entry.
     */
    void addToSelectionPathList(String path_index) {
    	int i;
    	synchronized(selection_pathlist) {
        	i = selection_pathlist.indexOf(path_index);
        	if(i < 0) {
        		selection_pathlist.add(path_index);
        	}
    	}
    }
    
    void delToSelectionPahtList(String path_index) {
    	int i;
    	synchronized(selection_pathlist) {
        	i = selection_pathlist.indexOf(path_index);
        	if(i >= 0) {
        		selection_pathlist.remove(i);
        	}
    	}    	
    }
    
    void clearSelectionPathList() {   	
    	synchronized(selection_pathlist) {
    		selection_pathlist.clear();
    	}
    }
    
    /**
     * Fills in "0" through the list size minus one, after clearing.
     */
    void allSelectionPathList() {
    	int size = 0;
    	synchronized(selection_pathlist) {
        	selection_pathlist.clear();
        	size = getFilelistSize();
        	for(int i = 0; i < size; i++) {
        		selection_pathlist.add(String.valueOf(i));
        	}
    	}
    }
    
    /**
     * Rebuilds the Booleans from the path list: all are reset, then each stored index inside the
     * current list size is checked again. With ["1", "7"] and 5 files, row 1 is checked and "7" is
     * dropped.
     */
    void makeSelectionlist() {
    	
    	int list_size = 0;

    	synchronized(selection_list) {
			for(int i = 0; i < selection_list.size(); i++){
				selection_list.set(i, false);
			}
    	}
    	
    	synchronized(selection_pathlist) {
        	int nr = selection_pathlist.size();
        	
        	// An empty path list leaves every row unchecked.
        	if(nr <= 0)
        		return ;
        	
        	list_size = getFilelistSize();
        	
        	// Out-of-range entries are removed, so the index only advances on valid ones
        	for(int i = 0; i < nr; ) {
        		int index = Integer.parseInt(selection_pathlist.get(i));
        		if(index >= 0 && index < list_size) {
        			synchronized(selection_list) {
        				selection_list.set(index, true);
        			}
        			i++;
        		}else {
    				selection_pathlist.remove(i);
    				nr--;
        		}
        	}
    	}
    }
}
