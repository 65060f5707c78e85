/*
 * Plays audio from the device's MediaStore audio table on the A2DP screen, sorted the way the user
 * chose, through one MediaPlayer that is addressed by list position. filename_index, inherited
 * from Play, is the current position. Arrow touches, track completion and handler messages from
 * other screens all move it through changeFilenameIndexForChangedFilelist, then reset the player
 * and reload through LoadMedia. A handler message that reposts itself every 200 ms keeps the time
 * bar in step and cuts intro-mode tracks short. Opening the screen turns on Bluetooth SCO and
 * in-call audio mode while A2DP is on; leaving for the main screen or destroying it switches them
 * back.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.sollatec.app.HW_BTAUDIO.FileList.ListNaviMode;
import com.sollatec.app.HW_BTAUDIO.GlobalData.CurrentRepeatMode;
import com.sollatec.app.HW_BTAUDIO.GlobalData.a2dp_sort_mode;
import com.sollatec.app.HW_BTAUDIO.GlobalData.display_mode;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Play screen for A2DP mode. filelistView_list, filepathlist and selection_list are kept parallel
 * by position. After MakeFilelistUsingCursor, position i also names row i of mCursor until an
 * entry is dropped, so getFileName, getArtist and get_album_art find the row through moveToEntry.
 * Any step that adds or removes an entry has to do it at the same position in all three. The
 * list build runs on its own thread, so the methods that move or replace mCursor are synchronized.
 */
public class A2DPPlay extends Play{
	
	/**
	 * Handler codes dispatched in handleMessage; any code not listed there falls through to Play's
	 * handler.
	 */
	public static final int MESSAGE_DISPLAY_CURRENT_TIME_SEEKBAR = 589843;
	public static final int MESSAGE_PLAY_SELECTION = 589842;
	public static final int MESSAGE_CHANGE_FILELIST = 589844;
	public static final int MESSAGE_DISPLAY_USER_EQ = 589845;
	public static final int MESSAGE_DISPLAY_REPEAT_STATUS = 589846;
	public static final int MESSAGE_PLAY_SELECTION_MODE = 589847;
	public static final int MESSAGE_PLAY_STOP = 589848;

	
	ImageView album_art;
	ImageView play_icon;
	ImageView pause_icon;
	/**
	 * Navigation mode in force before SetContent switched to FILE_NAVI_MODE; ChangeMode puts it
	 * back when returning to MAIN_MODE.
	 */
	FileList.ListNaviMode currentNaviMode;
	ArrayList<String> filelistView_list;
	/**
	 * bMakeFilelist lets SetContent start the background list build only while it is false;
	 * bMakingFilelist is true only while that build runs and is read through isMakingFilelist.
	 */
	boolean bMakeFilelist = false;
	boolean bMakingFilelist = false;
	boolean wasPlaying ; // for seeking bar
	private MediaPlayer mPlayer = null;
	private AudioManager amanager = null;
	ContentResolver m_cr = null;
	/**
	 * Current audio query. cursorQuery replaces it and closes the old one; getFileName, getArtist
	 * and get_album_art read rows from it through moveToEntry.
	 */
	Cursor mCursor = null;
	ArrayList<String> filepathlist = null; 
	/**
	 * Static, so every getBitmapImage call, on any instance, reuses the same options for its
	 * bounds pass and then for its sampled decode.
	 */
	private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    /**
     * Base URI for album art; getBitmapImage appends the album id to it.
     */
    private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Maps an album's ALBUM_KEY to that album's _ID, stored as a decimal string.
     */
    HashMap<String, Object> m_album_list = null;
    /**
     * Last art loaded; display_album_art shows it again without reloading while the list has just
     * been re-sorted.
     */
    Bitmap albumArt_bm = null;
    
    /**
     * Set by MESSAGE_CHANGE_FILELIST after a re-sort, when filename_index may name a different
     * song. The next step in changeFilenameIndexForChangedFilelist restarts from 0 and clears it.
     */
    boolean bChangedFilelist = false;
    
    A2DPPlay(Activity act, display_mode mode, int modeResId){
    	super(act, mode, modeResId);
    	
    }
    /**
     * Order matters here: view and volume first, then the cursor and album map, player listeners,
     * audio routing, list containers and the one-time background build, and only then the widget
     * lookup that the listeners below need.
     */
    void SetContent(){
    	super.SetContentEx();
    	getCurActivity().setContentView(getCurView());
    	vol_icon = (ImageView)getCurView().findViewById(R.id.a2dp_vol_icon);
    	vol_seekbar = (SeekBar)getCurView().findViewById(R.id.a2dp_vol_seek_bar);
    	vol_seekbar_layout = (RelativeLayout) getCurView().findViewById(R.id.a2dp_vol_seek_bar_layout);
        setVolumeResource();
    	
    	filelistView_list = GlobalData.getFileList(display_mode.A2DP_MODE);
    	m_cr = getCurActivity().getContentResolver();
    	// Gives the screen a cursor before the background build runs; MakeFilelistUsingCursor
    	// queries again and replaces it.
    	cursorQuery(GlobalData.getA2dp_sorting());
    	
		make_album_list();
			
		// The player outlives repeated SetContent calls, so only the listeners are set again each
		// time.
		if(mPlayer == null){
			mPlayer = new MediaPlayer();
		}
		mPlayer.setOnCompletionListener(mOnComplete);
		mPlayer.setOnSeekCompleteListener(mOnSeekComplete);
		// The failing entry is dropped from all three lists. Returning false makes MediaPlayer
		// call the completion listener as well, so nextPlay then moves on.
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
			public boolean onError (MediaPlayer mp, int what, int extra){	
				delFilelist(filename_index);
				
				return false;
			}
		});
		mPlayer.setLooping(false);	
		currentNaviMode = GlobalData.getCurrentNaviMode();
		GlobalData.setCurrentNaviMode(ListNaviMode.FILE_NAVI_MODE);
		
		amanager = (AudioManager) getCurActivity().getSystemService(Context.AUDIO_SERVICE);
		// Both changes are undone when ChangeMode goes to MAIN_MODE and in onDestroyAction, but
		// only if A2DP is still on at that point.
		if(amanager.isBluetoothA2dpOn()){
			amanager.setBluetoothScoOn(true);
			amanager.setMode(AudioManager.MODE_IN_CALL);
		}
		
		if(filepathlist == null){
			filepathlist = new ArrayList<String>();
		}
		
		// Created once; MakeFilelistUsingCursor fills it with one flag per entry.
		if(selection_list == null)
			selection_list = new ArrayList<Boolean>();
		// Taken from GlobalData, so the chosen paths outlive this screen and are matched again
		// after each rebuild.
		if(selection_pathlist == null){
			selection_pathlist = GlobalData.getSelectionList(display_mode.A2DP_MODE);
		}
	
		// The build runs off the UI thread. MakeFilelistUsingCursor is synchronized on this
		// object, so getFileName, getArtist and get_album_art on the UI thread wait until it ends.
		if(!bMakeFilelist){
			bMakeFilelist = true;
			Thread thread = new Thread(new Runnable(){
				public void run() {
					bMakingFilelist = true;
		    		MakeFilelistUsingCursor(GlobalData.getA2dp_sorting());
					bMakingFilelist = false;
					// A fresh build leaves filename_index meaning the same as before, so any
					// pending re-sort mark is dropped.
					bChangedFilelist = false;
					Mode fileListMode = GlobalData.getMode(display_mode.FILELIST_MODE);
		    		if(fileListMode != null){
		    			// hide the file list progress bar
		    			Message msg = fileListMode.getHandler().obtainMessage(FileList.MESSAGE_SHOW_PROGRESSBAR);
		    			Bundle data = new Bundle();
		    			data.putBoolean(FileList.KEY_SHOW_PROGRESS, false);
	    				msg.setData(data);
		    			fileListMode.getHandler().sendMessage(msg);
		    		}
				}
			});
			thread.start();
		}
		
    	// Looks up the widget fields that the listeners below are attached to, so it must run
    	// first.
    	loadResourcesForPlaying();
    	
    	QuitButtonClickAction quitBtnClickAction = new Play.QuitButtonClickAction();
    	quit_btn.setOnClickListener(quitBtnClickAction);
    	
    	SettingButtonTouchAction settingBtnTouchAction = new SettingButtonTouchAction();
    	settingbtn_layout.setOnTouchListener(settingBtnTouchAction);
    	
    	ArrowButtonTouchAction arrowBtnTouchAction = new ArrowButtonTouchAction();
    	left_arrow.setOnTouchListener(arrowBtnTouchAction);
    	right_arrow.setOnTouchListener(arrowBtnTouchAction);
    	left_arrow_pressed.setOnTouchListener(arrowBtnTouchAction);
    	right_arrow_pressed.setOnTouchListener(arrowBtnTouchAction);
    	
    	FilenameLayoutTouchAction filenameLayoutTouchAction = new FilenameLayoutTouchAction();
    	filename_layout.setOnTouchListener(filenameLayoutTouchAction);
    	
    	ListButtonTouchAction listBtnTouchAction = new ListButtonTouchAction();
    	
    	list_btn.setOnTouchListener(listBtnTouchAction);  
    	listbtn_layout.setOnTouchListener(listBtnTouchAction);
    	list_btn_enabled = true;
    	
    	// Placeholder maximum. LoadMedia and changeTimeSeekBar later set the maximum to the
    	// duration in milliseconds, so progress is in ms.
    	time_seekbar.setMax(60*60); 
    	time_seekbar.setOnSeekBarChangeListener(
    			new OnSeekBarChangeListener() {	
    				public void onStopTrackingTouch(SeekBar seekBar) {
    					// Progress is in ms; the label takes seconds, for example 95000 shows 95.
    					// Clearing timeSeeking lets the 200 ms updates move the thumb again.
    					int value = seekBar.getProgress();
    					changeCurrentTimeLabel(value/1000);
    					timeSeeking = false;
    				}
    				public void onStartTrackingTouch(SeekBar seekBar) {
    					// While true, changeTimeSeekBar leaves the bar alone, so the thumb does
    					// not jump back under the finger.
    					timeSeeking = true;
    					wasPlaying = mPlayer.isPlaying();
    				}
    				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    					if(fromUser){
    						// Every user move seeks at once, so a single drag can issue many
    						// seekTo calls.
    						mPlayer.seekTo(progress);
    					}
    				}
    			}
    			);
    	
    	// Cleared here; restoreData fills it again from GlobalData.
    	filename_selected = null;
    	changeFileName(" ");
    	changeArtist(" ");
    	
    	// run after filename_layout has been laid out
    	filename_layout.post(new Runnable ( ) {
    		public void run(){
    			mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_DISPLAY_RESUME));
    		}
    	});
    	
    	// The first call to sendDisplayCurrentTimeSeekbarMsg below starts the 200 ms update loop.
    	display_current_repeat_status();
    	sendChangeTimeSeekbarMsg(0,0);
		sendDisplayCurrentTimeSeekbarMsg();
    } 
    
    /**
     * Posts current and total time in a Bundle under MESSAGE_CHANGE_TIME_SEEKBAR, which this class
     * does not handle itself, so Play's handler gets it.
     */
    void sendChangeTimeSeekbarMsg(int cur ,int total){
    	 Message msg = mHandler.obtainMessage(MESSAGE_CHANGE_TIME_SEEKBAR);
 		Bundle data = new Bundle();
 		data.putInt(KEY_CHANGE_TIME_SEEKBAR, cur);
 		data.putInt(KEY_CHANGE_TOTAL_TIMELABEL, total);
 		msg.setData(data);
 		mHandler.sendMessage(msg);
    }
    /**
     * Schedules a single tick; handleMessage posts the next one, so the loop keeps running while
     * mPlayer is not null.
     */
    void sendDisplayCurrentTimeSeekbarMsg(){
    	Message msg = mHandler.obtainMessage(MESSAGE_DISPLAY_CURRENT_TIME_SEEKBAR);
   	 	mHandler.sendMessageDelayed(msg,200);
    }
    /**
     * Walks a directory tree depth-first from dir_path and appends each audio file's name and full
     * path to the two lists. selection_list is not extended here, so the three lists can differ in
     * length afterwards.
     */
    void MakeFilelist(String dir_path){

		// Kernel pseudo-filesystems are skipped, together with everything beneath them.
		if(dir_path.equals("/sys") || dir_path.equals("/dev") || dir_path.equals("/proc"))
			return;
		
		filelistView_list = GlobalData.getFileList(display_mode.A2DP_MODE);
		
		// Matches suffixes by case: only all-lower or all-upper endings pass, so "song.Mp3" is
		// left out.
		FilenameFilter audiofile_filter = new FilenameFilter(){
			public boolean accept(File dir, String filename){
				if( 				       
				 (filename.endsWith(".mp3")
				|| filename.endsWith(".MP3")
				|| filename.endsWith(".wav")
				|| filename.endsWith(".WAV")
				|| filename.endsWith(".midi")
				|| filename.endsWith(".MIDI")
				|| filename.endsWith(".ogg")
				|| filename.endsWith(".OGG")
				|| filename.endsWith(".3gp")
				|| filename.endsWith(".3GP"))
				){
					return true;
				}
				return false;
			}
		};
		
		FileFilter dir_filter = new FileFilter(){
			public boolean accept(File pathname){
				if(pathname.isDirectory()){
					return true;
				}
				return false;
			}
		};

		String path;
		
		// The root already ends with the separator, so a child gives "/music" rather than
		// "//music".
		if(dir_path.equals("/"))
			path = dir_path;
		else
			path = dir_path + "/";
		
		File files = new File(dir_path);
		
		// A folder's own files are added before the recursion below, so they come ahead of its
		// subfolders' files.
		String audiofiles[] = files.list(audiofile_filter);
		if(audiofiles != null){
			for(String filename : audiofiles){
				synchronized(filelistView_list){
					filelistView_list.add(filename);
				}
				synchronized(filepathlist){
					filepathlist.add(path + filename);
				}
			}
		}
	
		File subfiles[] = files.listFiles(dir_filter);
		if(subfiles != null){
			for(File subfile : subfiles){
				MakeFilelist(path + subfile.getName());
			}
			}
		// Each level of the recursion sends its own refresh, and only if that folder added files.
		Mode fileListMode = GlobalData.getMode(display_mode.FILELIST_MODE);
	
		if(fileListMode != null){
			if(audiofiles != null && audiofiles.length > 0){
				// notify the file list that its data changed
				fileListMode.getHandler().sendMessage(fileListMode.getHandler().obtainMessage(FileList.MESSAGE_REFRESH_LIST));
			}
		}
		
    }
    /**
     * Sorts on the *_KEY columns for ARTIST, TITLE and ALBUM and on DISPLAY_NAME for FILENAME; any
     * other mode leaves mCursor null. The previous cursor is closed.
     */
    synchronized void cursorQuery(a2dp_sort_mode mode){
    	if(mCursor != null)
    		mCursor.close();
		// m_cr must already be set, as SetContent does before its first call. A null projection
		// returns every column, and readers later need DATA, TITLE, ARTIST and ALBUM_KEY.
		if(mode == a2dp_sort_mode.ARTIST){
			mCursor = m_cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.ARTIST_KEY);
		}
		else if(mode == a2dp_sort_mode.FILENAME){
			mCursor = m_cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.DISPLAY_NAME);	
		}
		else if(mode == a2dp_sort_mode.TITLE){
			mCursor = m_cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.TITLE_KEY);
		}
		else if(mode == a2dp_sort_mode.ALBUM){
			mCursor = m_cr.query(Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, Audio.AudioColumns.ALBUM_KEY);
		}
		else{
			mCursor = null;
		}
    	
    }
    /**
     * Rebuilds the three lists from a fresh query, one entry per row, then restores the selection
     * flags. The text shown is the sort column, plus " - " and the title for ARTIST, ALBUM and
     * GENRE, or plus the artist for TITLE. For example, in ARTIST mode a row with artist "A" and
     * title "B" shows "A - B".
     */
    synchronized void MakeFilelistUsingCursor(a2dp_sort_mode mode){

    	boolean bAddTitle,bAddArtist;
    	bAddTitle = bAddArtist = false;
    	String sorting_column_for_view;
    	
		// The album map is refreshed first, so art lookups see albums added since the last build.
		// Keys are only added or overwritten, never removed.
		make_album_list();
    	cursorQuery(mode);
    	
		if(mode == a2dp_sort_mode.ARTIST){
			sorting_column_for_view = Audio.AudioColumns.ARTIST;
			bAddTitle =true;
		}
		else if(mode == a2dp_sort_mode.FILENAME){
			sorting_column_for_view = Audio.AudioColumns.DISPLAY_NAME;
		}
		else if(mode == a2dp_sort_mode.TITLE){
			sorting_column_for_view = Audio.AudioColumns.TITLE;
			bAddArtist = true;
		}
		else if(mode == a2dp_sort_mode.ALBUM){
			sorting_column_for_view = Audio.AudioColumns.ALBUM;
			bAddTitle = true;
		}
		else if(mode == a2dp_sort_mode.GENRE){
			sorting_column_for_view = Audio.Genres.NAME;
			bAddTitle = true;
		}
		else{
			return;
		}
		// GENRE has no query, so its cursor is null and the lists stay as they are.
		if(mCursor == null)
			return;
    	
		int count = mCursor.getCount();
		String filename_for_view = null;
		boolean isChecked = false;
		
		// The progress messages go out only when the file-list screen exists.
		Mode fileListMode = GlobalData.getMode(display_mode.FILELIST_MODE);
		if(fileListMode != null){
			Bundle data = new Bundle();
			data.putBoolean(FileList.KEY_SHOW_PROGRESS, true);
			Message msg =fileListMode.getHandler().obtainMessage(MESSAGE_SHOW_PROGRESSBAR);
			msg.setData(data);
			fileListMode.getHandler().sendMessage(msg);
    	}
		
		// Fetched again so this field and GlobalData share one list object.
		filelistView_list = GlobalData.getFileList(display_mode.A2DP_MODE);
		synchronized(filelistView_list){
			filelistView_list.clear();
		}
		synchronized(filepathlist){
			filepathlist.clear();
		}
		synchronized(selection_list){
			selection_list.clear();
		}
		// Each list is locked on its own for each row, so a reader can briefly see
		// filelistView_list one entry ahead of filepathlist.
		for(int i = 0 ; i < count ; i++){
			mCursor.moveToPosition(i);
			synchronized(filelistView_list){
				if(bAddTitle){
					filename_for_view =  mCursor.getString(mCursor.getColumnIndex(sorting_column_for_view)) + " - " +
			   mCursor.getString(mCursor.getColumnIndex(Audio.AudioColumns.TITLE));
				}else if(bAddArtist){
					filename_for_view = mCursor.getString(mCursor.getColumnIndex(sorting_column_for_view)) + " - " +
			   mCursor.getString(mCursor.getColumnIndex(Audio.AudioColumns.ARTIST));
				}else{
					filename_for_view = mCursor.getString(mCursor.getColumnIndex(sorting_column_for_view));
				}
    			filelistView_list.add(filename_for_view);
			}			
			synchronized(filepathlist){
				filepathlist.add(mCursor.getString(mCursor.getColumnIndex(Audio.Media.DATA)));
			}
			synchronized(selection_list){
				// Every flag starts false; makeSelectionlist sets the real ones once all rows are
				// in.
				selection_list.add(isChecked);
			}
		}
		// Must follow the loop, because it sets selection_list flags at positions found in
		// filepathlist.
		makeSelectionlist();
		if(fileListMode != null){
			if(count > 0)
				fileListMode.getHandler().sendMessage(fileListMode.getHandler().obtainMessage(FileList.MESSAGE_REFRESH_LIST));
			
			// The progress bar switched on above goes off whether or not rows were found.
			Bundle data = new Bundle();
			data.putBoolean(FileList.KEY_SHOW_PROGRESS, false);
			Message msg = fileListMode.getHandler().obtainMessage(MESSAGE_SHOW_PROGRESSBAR);
			msg.setData(data);
			fileListMode.getHandler().sendMessage(msg);
		}
}
    /**
     * Adds one entry per album row to m_album_list, keyed by ALBUM_KEY with the album _ID as a
     * string, for get_album_art to read.
     */
    void make_album_list(){
    	if(m_album_list == null)
    		m_album_list = new HashMap<String, Object>();
		int id;
		String[] cols ={
								Audio.Albums._ID,
								Audio.AlbumColumns.ALBUM,
								Audio.AlbumColumns.ALBUM_KEY,
								Audio.AlbumColumns.ALBUM_ART,
						};
		// The cursor is read position by position and closed at the end.
		Cursor cr = m_cr.query(Audio.Albums.EXTERNAL_CONTENT_URI, cols, null, null, null);
		
	
		for(int i = 0 ; i < cr.getCount() ; i++){
			cr.moveToPosition(i);
			id = cr.getInt(cr.getColumnIndex(Audio.Albums._ID));
			String album_key = cr.getString(cr.getColumnIndex(Audio.AlbumColumns.ALBUM_KEY));
			m_album_list.put(String.valueOf(album_key), String.valueOf(id));
			
		}
		cr.close();
    }
    /**
     * Hides the art in playlist mode when nothing is selected. Otherwise it loads 195x194 art for
     * filename_index, or reuses the last bitmap right after a re-sort. If the cursor or album map
     * is null, it returns without changing visibility.
     */
    void display_album_art(){
    	
    	if(GlobalData.getCurrentPlaylistMode() && getNumSelected() <= 0){
    		album_art.setVisibility(View.GONE);
			return;
    	}
    	
    	if(mCursor == null)
    		return;
    	if(m_album_list == null)
    		return;
    		
    	// After a re-sort, filename_index may name a different row, so the art is not loaded again
    	// until the next step clears the flag.
    	if(!bChangedFilelist) {
    		albumArt_bm = get_album_art(filename_index,195,194);
    	}
    	if(albumArt_bm != null){
    		album_art.setImageBitmap(albumArt_bm);
    		album_art.setAlpha(192); /* 75% */        	
        	album_art.setVisibility(View.VISIBLE);
        }else{
        	album_art.setVisibility(View.GONE);
       }
    }
   /**
    * Moves to the entry's row, reads ALBUM_KEY, looks up the album id and decodes that album's art
    * at width by height. Returns null when the index is out of range or the album is not in the
    * map.
    */
   public synchronized Bitmap get_album_art(int index,int width,int height){
    	Bitmap bitmap = null;
    	int id;
    	
    	// index is an entry of filepathlist; moveToEntry finds its row of mCursor.
    	if(mCursor == null || m_album_list == null || index < 0 || index >= filepathlist.size()){
    		return bitmap;
    	}
    
    	moveToEntry(index);
    	String album_key = mCursor.getString(mCursor.getColumnIndex(Audio.AudioColumns.ALBUM_KEY));
    	
    	String album_list_key = (String)m_album_list.get(album_key);
    	if(album_list_key == null){
    		bitmap = null;
    	}else{
    		// Parses the decimal string that make_album_list stored.
    		id = Integer.valueOf(album_list_key);
    		bitmap = getBitmapImage(id,width,height);
    	}
     	
    
        return bitmap;
   }
    /**
     * Decodes twice from one descriptor: a bounds-only pass to pick a power-of-two sample size,
     * then the real decode, then an exact rescale to w by h. Any exception, including a missing
     * art file, returns null. The static options object is shared by every call.
     */
    public Bitmap getBitmapImage(int id,int w,int h) {
 		    Bitmap b = null;
 		    ParcelFileDescriptor fd = null;
 		   Uri uri = null;
 		    
 		    ContentResolver res = getCurActivity().getContentResolver();
 		    
 		    uri = ContentUris.withAppendedId(sArtworkUri, id);
 		
 		   try {
 		    	
 		    	if(uri != null){
 		    	 fd = res.openFileDescriptor(uri, "r");
 		 	 
 		    	     // Compute the closest power-of-two scale factor 
 		    	     // and pass that to sBitmapOptionsCache.inSampleSize
 		    	     sBitmapOptionsCache.inJustDecodeBounds = true;
 		    	     BitmapFactory.decodeFileDescriptor(
 		    	            fd.getFileDescriptor(), null, sBitmapOptionsCache);
 		    	     // Halving continues while both halves still exceed the target. For example,
 		    	     // 800x800 art for 195x194 gives 400, then 200, then stops at 100, so
 		    	     // sampleSize is 4 and the decode is 200x200.
 		    	     int nextWidth = sBitmapOptionsCache.outWidth >> 1;
 		    	     int nextHeight = sBitmapOptionsCache.outHeight >> 1;
 		    	     int sampleSize = 1;
 		    	     while (nextWidth > w && nextHeight > h) {
 		    	        nextWidth >>= 1;
 		    	         nextHeight >>= 1;
 		    	          sampleSize = sampleSize << 1;
 		    	    }
 		    	
 		     sBitmapOptionsCache.inSampleSize = sampleSize;
 		    	sBitmapOptionsCache.inJustDecodeBounds = false;
 		    	     b = BitmapFactory.decodeFileDescriptor(
 		    	            fd.getFileDescriptor(), null, sBitmapOptionsCache);
 		    	 
 		     if (b != null) {
 		    	           // finally rescale to exactly the size we need
 		    	           if (sBitmapOptionsCache.outWidth != w || sBitmapOptionsCache.outHeight != h) {
 		    	               Bitmap tmp = Bitmap.createScaledBitmap(b, w, h, true);
 		    	             b.recycle();
 		    	              b = tmp;
 		    	            }
 		    	        
 		      }
 		     }
 		    } catch (FileNotFoundException e) {
 		    	return null;
 		    } catch (Exception e) {
 		    	return null;
 		    } finally {
 		        // Runs on every path, including the early null returns, so the descriptor is
 		        // closed each time.
 		        if (fd != null) {
 		            try {
 		            	fd.close();
 		            } catch (IOException e) {
 		            }
 		      }
 		    }
 		    
 		  
 		    return b;
 		   }
    /**
     * Moves mCursor to the row of entry index, matched by path. Entries are only ever dropped, so
     * that row is at index or after it.
     */
    synchronized void moveToEntry(int index){
    	String path = null;
    	synchronized(filepathlist){
    		// An index at or past the end leaves path null, and then no row matches it.
    		if(index < filepathlist.size())
    			path = filepathlist.get(index);
    	}
    	int col_index = mCursor.getColumnIndex(Audio.Media.DATA);
    	// The scan starts at position index because dropping an entry only shifts later entries
    	// left. For example, after entry 2 is dropped, entry 5 holds the path of cursor row 6.
    	for(mCursor.moveToPosition(index); !mCursor.isAfterLast(); mCursor.moveToNext()){
    		if(mCursor.getString(col_index).equals(path))
    			return;
    	}
    }
    /**
     * Removes position idx from each of the three lists, checking each list's own range, so a list
     * that is too short is simply left alone.
     */
    void delFilelist(int idx){
    	int nr_filepathlist;
    	synchronized(filelistView_list){
    		if(idx>=0 && idx <=(filelistView_list.size()-1))
    			filelistView_list.remove( idx);
    	}
    	synchronized(filepathlist){
    		if(idx>=0 && idx <=(filepathlist.size()-1))
    			filepathlist.remove(idx);
    		nr_filepathlist = filepathlist.size();
    	}
    	synchronized(selection_list){
    		if(idx>=0 && idx <=(selection_list.size()-1))
    			selection_list.remove(idx);
    	}

		// Compares with the new size. For example, with 4 entries left and filename_index 3 (or
		// more), it becomes 0; index 2 stays 2 and now names the entry that followed the removed
		// one.
		if(filename_index >= nr_filepathlist -1){
   			filename_index = 0;
   		}
    }
    /**
     * setDataSource is legal only in the idle state, so callers reset the player first. Otherwise
     * the IllegalStateException branch returns false and keeps the entry. A bad path or an IO
     * failure drops the entry instead. Preparing is synchronous and blocks the caller.
     */
    boolean LoadMedia(int idx) {
    	int nr_filepathlist;
    	String path = null;
    	
    	if(filepathlist == null || idx < 0)
    		return false;
    	
    	synchronized(filepathlist){
    		nr_filepathlist = filepathlist.size();
    		if(idx >= nr_filepathlist )
        		return false;
    	}

    	// Labels and bar are cleared before loading, so they stay at zero if loading fails.
    	changeTotalTimeLabel(0);
    	changeCurrentTimeLabel(0);
    	time_seekbar.setProgress(0);
    	changePlayStautsLabel(false);
    			
		synchronized(filepathlist){
			path = filepathlist.get(idx);
		}
		
		try{
	    	mPlayer.setDataSource(path);
	    }	catch(IllegalArgumentException e){
	    	// After removal the same idx names the next entry, but no retry happens here; nextPlay
	    	// or a later call picks it up.
	    	delFilelist(idx);
	    	return false;
	    	
	    }catch(IllegalStateException e){
	    	return false;
	    }catch(IOException e){
	    	delFilelist(idx);
	    	return false;
	    }
		// On failure the name, artist and GlobalData are left unchanged.
		if(!Prepare())
			return false;
		
		changeFileName(idx);
		changeArtist(idx);
		
		GlobalData.setCurrentPlayingFileName(
				getFileName(idx), display_mode.A2DP_MODE);
		// Duration is in ms and the label takes seconds, for example 215000 ms shows 215.
		time_seekbar.setMax(mPlayer.getDuration());
		changeTotalTimeLabel(mPlayer.getDuration()/1000);

		return true;
    }
    /**
     * True when prepare returned normally. False when the player was in the wrong state or the
     * media could not be read.
     */
    boolean Prepare(){
    	boolean status = true;
       try{
    	   mPlayer.prepare();
       }catch(IllegalStateException exp){
       	status = false;
         }catch(IOException e){
       	status = false;
       }
       return status;
    }	
	/**
	 * Sets the play/pause label from the player's real state rather than from what was asked for.
	 */
	void changePlayStautsLabelEx(){
		
		if(mPlayer.isPlaying()){ 
			changePlayStautsLabel(true);
			}
		else			{
			changePlayStautsLabel(false);
			}	
		
	}
    /**
     * Sets filename_index for one step, forward when next >= 0 and back otherwise. In playlist
     * mode with repeat-one, a selected current entry and no re-sort, it keeps the index. Shuffle
     * modes pick at random; other modes step by one with wrap-around, skipping unselected entries
     * in playlist mode. After a re-sort, the step restarts from 0. An empty list leaves the index
     * as it is.
     */
    void changeFilenameIndexForChangedFilelist(int next){

    	int nr_filepathlist, nr_selection_pathlist;
    	String filename = null;
    	synchronized(filepathlist){
			nr_filepathlist = filepathlist.size();
    	}
    	/* If "Repeat One" mode is checked*/
    	if(GlobalData.getCurrentRepeatModeForA2dpMode() == CurrentRepeatMode.REPEAT_ONE)
    		if(GlobalData.getCurrentPlaylistMode() == true && bChangedFilelist == false && IsSelected(filename_index) == true)
    			return;
    	if(nr_filepathlist > 0){
    		synchronized(selection_pathlist){
    			nr_selection_pathlist = selection_pathlist.size();
    		}
			if(GlobalData.getCurrentRepeatModeForA2dpMode() == CurrentRepeatMode.SHUFFLE_ALL
					||GlobalData.getCurrentRepeatModeForA2dpMode() == CurrentRepeatMode.SHUFFLE_FOLDER){
				// A new Random is seeded from the clock on each call, and the pick may equal the
				// current index.
				Random rd = new Random(System.currentTimeMillis());
				// There is no return after this pick, so the step below still moves one on from
				// it, or one back.
				filename_index = rd.nextInt(nr_filepathlist);
			}else if(GlobalData.getCurrentRepeatModeForA2dpMode() == CurrentRepeatMode.SHUFFLE_PLAYLIST){
				Random rd = new Random(System.currentTimeMillis());
				
				// nextInt needs a positive bound, so selection_pathlist must hold at least one
				// path when this branch runs.
				int index = rd.nextInt(nr_selection_pathlist);
				synchronized(selection_pathlist){
					int filename_index_temp = filepathlist.indexOf(selection_pathlist.get(index));
					if(filename_index_temp >= 0 ){
						// If the random path is the current file, its neighbour in selection order
						// is taken instead, with wrap-around. For example, with 3 selected and a
						// pick of 2 going forward, the pick becomes 0.
						if(filename_index_temp == filename_index){
								if(next >= 0){
									if(index >= nr_selection_pathlist-1)
										index = 0;
									else
										index++;
								}else{
									if(index <= 0 )
										index = nr_selection_pathlist-1;
									else
										index--;
								}
								filename_index_temp = filepathlist.indexOf(selection_pathlist.get(index));
								if(filename_index_temp >= 0){
									filename_index = filename_index_temp;
								}
						}else{
							filename_index = filename_index_temp;
						}
					}
				}
				// Without a re-sort the shuffle-playlist pick is final. After a re-sort, the step
				// below overwrites it.
				if(bChangedFilelist==false)
					return;
			}
				synchronized (filelistView_list) {
					// Reads the entry at the old position before the index moves, so it can be
					// compared with filename_selected after a re-sort.
					filename = filelistView_list.get(filename_index);
				}
				
				if(next >= 0){
					if(bChangedFilelist == true){
						bChangedFilelist = false;
						// After a re-sort the step starts from 0. If the old position's text
						// equals filename_selected, it moves on once more, giving 1, or 0 when
						// there is a single entry.
						filename_index = 0;
						if(filename.equals(filename_selected)){
							filename_index = filename_index >= nr_filepathlist-1?0:(filename_index+1);
						}
					}else{
						// Wraps from the last entry to the first, for example 4 to 0 with 5
						// entries.
						filename_index = filename_index >= nr_filepathlist-1?0:(filename_index+1);
					}
					if(GlobalData.getCurrentPlaylistMode() == true){
						int i ; 
						// Tries at most nr_filepathlist positions, moving forward to the first
						// selected entry. If none is selected it lands on 0.
						for( i = 0; i < nr_filepathlist ; i++){
							if(IsSelected(filename_index) == true)
								break;
							filename_index = filename_index >= nr_filepathlist-1?0:(filename_index+1);
						}
						if(IsSelected(filename_index) == false)
							filename_index = 0;
					}
				}else{
					if(bChangedFilelist == true){
						bChangedFilelist = false;
						filename_index = 0;
						if(filename.equals(filename_selected)){
							// Going back from 0 wraps to the last entry, for example 4 with 5
							// entries.
							filename_index = filename_index <= 0?(nr_filepathlist-1):(filename_index-1);
						}
					}else{
						filename_index = filename_index <= 0?(nr_filepathlist-1):(filename_index-1);
					}
					if(GlobalData.getCurrentPlaylistMode() == true){
						int i ; 
						// The backward search allows nr_filepathlist + 1 tries, one more than the
						// forward search.
						for( i = 0; i <=  nr_filepathlist ; i++){
							if(IsSelected(filename_index) == true)
								break;
							filename_index = filename_index <= 0?(nr_filepathlist-1):(filename_index-1);
						}
						if(IsSelected(filename_index) == false)
							filename_index = 0;
					}
				}
		}
    }
    /**
     * Called on completion and when the intro limit is passed. In playlist mode with nothing
     * selected, it stops and blanks the labels. With an empty list it only stops. Otherwise it
     * steps, records the index and name in GlobalData, resets and reloads.
     */
    void nextPlay(MediaPlayer mp) {
    	// only play file on list	
    	int nr_filepathlist;
    	synchronized(filepathlist){
			nr_filepathlist = filepathlist.size();
    	}
    	if(GlobalData.getCurrentPlaylistMode() && getNumSelected() <= 0){
    		mp.stop();
			changeTotalTimeLabel(0);
			changeCurrentTimeLabel(0);
			changePlayStautsLabel(false);
			changeFileName(" ");
			changeArtist(" ");
    	} else if(nr_filepathlist > 0){
    		// Outside playlist mode, repeat-one keeps the index, so the same file reloads. In
    		// playlist mode the step method applies repeat-one itself.
    		if(GlobalData.getCurrentRepeatModeForA2dpMode() != CurrentRepeatMode.REPEAT_ONE
    				|| GlobalData.getCurrentPlaylistMode() ){
    			changeFilenameIndexForChangedFilelist(1);
    		}
    	
    		GlobalData.setCurrentFileIndex(filename_index, display_mode.A2DP_MODE);
    		GlobalData.setCurrentPlayingFileName(getFileName(filename_index), display_mode.A2DP_MODE);
    		// reset returns the player to idle, which setDataSource in LoadMedia requires.
    		mp.reset();
    		// A file that fails to load is already dropped; the idle player is not started.
    		if(LoadMedia(filename_index))
    			mp.start();
    		changePlayStautsLabelEx();
		}else {
			mp.stop();
		}
    }
    
	/* Resume from other Activity */
    void display_resume(){
    	
    	// Play's resume handling runs first; then the artist label is refreshed, and the screen is
    	// blanked if playlist mode has nothing selected.
    	super.display_resume();
    	changeArtist();
    	if(GlobalData.getCurrentPlaylistMode() && getNumSelected() <= 0)
    		noSelection();
    	
    }
    	
	
    /**
     * Every lookup uses an a2dp_ id in the current view, so this must follow setContentView.
     */
    void loadResourcesForPlaying(){
		
    	quit_btn = (ImageView)getCurView().findViewById(R.id.a2dp_quit_btn);
    	setting_btn = (ImageView)getCurView().findViewById(R.id.a2dp_setting_icon);
    	settingbtn_layout = (RelativeLayout)getCurView().findViewById(R.id.a2dp_settingicon_layout);
    	setting_label = (TextView)getCurView().findViewById(R.id.a2dp_setting_label);
    	eq_status_label = (TextView)getCurView()
    								.findViewById(R.id.a2dp_eq_status);
    	left_arrow = (ImageButton)getCurView()
    								.findViewById(R.id.a2dp_left_arrow);
    	right_arrow = (ImageButton)getCurView()
    								.findViewById(R.id.a2dp_right_arrow);
    	left_arrow_pressed = (ImageButton)getCurView()
    	.findViewById(R.id.a2dp_left_arrow_pressed);
    	right_arrow_pressed = (ImageButton)getCurView()
    	.findViewById(R.id.a2dp_right_arrow_pressed);
    	play_icon = (ImageView)getCurView().findViewById(R.id.a2dp_play_icon);
    	pause_icon = (ImageView)getCurView().findViewById(R.id.a2dp_pause_icon);
    	
    	album_art = (ImageView)getCurView().findViewById(R.id.a2dp_album_art);

    	filename_layout = (LinearLayout)getCurView()
    										.findViewById(R.id.a2dp_filename_layout);
    	filename_label = (TextView)getCurView()
    									.findViewById(R.id.a2dp_filename);
    	artist_label = (TextView)getCurView()
    								.findViewById(R.id.a2dp_artist);
    	play_status_label = (TextView)getCurView()
    									.findViewById(R.id.a2dp_play_status);
    	
    	repeat_status_label = (TextView)getCurView().findViewById(R.id.a2dp_repeat_status);
    	
    	list_btn = (ImageButton)getCurView()
    								.findViewById(R.id.a2dp_list_icon);
    	listbtn_layout = (RelativeLayout) getCurView().findViewById(R.id.a2dp_listbtn_layout);
    	current_time_label = (TextView)getCurView()
    										.findViewById(R.id.a2dp_current_time);
    	total_time_label = (TextView)getCurView()
    									.findViewById(R.id.a2dp_total_time);
    	time_seekbar = (SeekBar)getCurView().findViewById(R.id.a2dp_time_seek_bar);
        
        reloadVolumeResource();
    	
    	progressbar = (ProgressBar)getCurView().findViewById(R.id.a2dp_progressbar);
	}
	/**
	 * Gives the title in ARTIST and TITLE sorting and DISPLAY_NAME in FILENAME sorting. Returns
	 * null for other sort modes, for a negative index, when there is no cursor, or when the column
	 * is absent.
	 */
	synchronized String getFileName(int index){
		String filename = null;
		String filename_column = null;
		int col_index;
		
		if(index < 0)
			return filename;
		
		a2dp_sort_mode mode = GlobalData.getA2dp_sorting();
		
		if((mode == a2dp_sort_mode.ARTIST)
				||(mode == a2dp_sort_mode.TITLE)){
			filename_column = Audio.AudioColumns.TITLE;
	
		}else if(mode == a2dp_sort_mode.FILENAME){
			filename_column = Audio.AudioColumns.DISPLAY_NAME;
		}else{
			return filename;
		}
		if(mCursor == null)
			return filename;
		moveToEntry(index);
		col_index = mCursor.getColumnIndex(filename_column);
		if(col_index >=0)
			filename = mCursor.getString(col_index);
		return filename;
	}
	
    /**
     * Reads the ARTIST column of the entry's row, found through moveToEntry.
     */
    synchronized String getArtist(int index){
    	String artist = null;
    	if(index < 0)
			return artist;
		if(mCursor == null)
			return artist;
		moveToEntry(index);
		
		artist =  mCursor.getString(mCursor.getColumnIndex(Audio.AudioColumns.ARTIST));
    	return artist;
    }
	/**
	 * The label is hidden while its text and size change, then shown again. It starts at 40 sp,
	 * and fitTextSize gets the layout width and the limits 40 and 15 to fit the text. The layout
	 * width is 0 before layout, which is why SetContent defers the first display with post.
	 */
	void changeFileName(String filename){
		if(filename == null){
			filename_label.setText(" ");
			
		}
		else{ 		
			// A null name only blanks the text and does not change visibility.
			filename_label.setVisibility(View.INVISIBLE);
			filename_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			
			String trimedFilename = filename.trim();
			// An odd-length trimmed name gets a space on each side, for example "Hello" (5
			// characters) becomes " Hello " (7).
			if(trimedFilename.length() %2 ==1){
				trimedFilename = " "+trimedFilename+" ";
			}
			filename_label.setText(trimedFilename);
			fitTextSize(
							filename_layout.getWidth(),
							filename_label,
							trimedFilename,
							40,
							15
							);
			filename_label.setVisibility(View.VISIBLE);
			
		}
		// The art is refreshed on every name change, including the blank " " calls.
		display_album_art();
	}
	/**
	 * Same steps as changeFileName at 35 sp. The width comes from filename_layout because the
	 * artist label sits in the same row area.
	 */
	void changeArtist(String artist){
		if(artist == null){
			artist_label.setText(" ");
		}else{
			artist_label.setVisibility(View.INVISIBLE);
			artist_label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
			
			String trimedArtist = artist.trim();
			if(trimedArtist.length()%2 == 1){
				trimedArtist = " "+trimedArtist+" ";
			}
			
			artist_label.setText(trimedArtist);
			fitTextSize(
					filename_layout.getWidth(),
					artist_label,
					trimedArtist,
					35,
					15
					);
			artist_label.setVisibility(View.VISIBLE);						
		}

		
	}
	/**
	 * Shows the artist of the current entry, filename_index.
	 */
	void changeArtist(){
		changeArtist(filename_index);
	}
	void changeArtist(int index){
		if(index >= 0){
			String artist = getArtist(index);
			changeArtist(artist);
		}
	}
	/**
	 * Skipped while the user drags the thumb. Values arrive in ms and the labels get seconds.
	 */
	void changeTimeSeekBar(int current, int total){
		if(!timeSeeking){
			time_seekbar.setMax(total);
			time_seekbar.setProgress(current);
			changeCurrentTimeLabel(current/1000);
			changeTotalTimeLabel(total/1000);
		}
	}
	/**
	 * In file navigation mode this is the size of the A2DP list. Otherwise it counts under the
	 * current directory, or under the full list when no directory is set, and returns 0 when
	 * neither exists.
	 */
	int getFilelistSize(){
		if(GlobalData.getCurrentNaviMode() == ListNaviMode.FILE_NAVI_MODE){
			if(GlobalData.getFileList(display_mode.A2DP_MODE)!=null)
				return GlobalData.getFileList(display_mode.A2DP_MODE).size();
		}else{
			if(GlobalData.getCurrentDir(display_mode.A2DP_MODE) != null){
				return GlobalData.getFilelistSizeForFullNaviMode(
					GlobalData.getCurrentDir(display_mode.A2DP_MODE));
			}else{
				if(GlobalData.getFullList(display_mode.A2DP_MODE) != null){
					return GlobalData.getFilelistSizeForFullNaviMode(
						GlobalData.getFullList(display_mode.A2DP_MODE));
				}
			}
		}
		return 0;
	}
	
	/**
	 * Reads back the index and name last stored with setCurrentFileIndex and
	 * setCurrentPlayingFileName.
	 */
	@Override
	void restoreData(){
		filename_selected = GlobalData.getCurrentPlayingFileName(display_mode.A2DP_MODE);
		filename_index = GlobalData.getCurrentFileIndex(display_mode.A2DP_MODE);
	}
	
	/**
	 * Each arrow is a normal and a pressed button drawn over each other, with visibility swapped.
	 * Both share this handler, so a release can arrive on either one.
	 */
	class ArrowButtonTouchAction implements OnTouchListener{

		void changeIcon(ImageButton btn, boolean pressed){
			
			if(btn == left_arrow || btn == left_arrow_pressed){				
				if(pressed){
					left_arrow.setVisibility(View.INVISIBLE);
					left_arrow_pressed.setVisibility(View.VISIBLE);
				}
				else{
					left_arrow.setVisibility(View.VISIBLE);
					left_arrow_pressed.setVisibility(View.INVISIBLE);
				}
			}else if(btn == right_arrow || btn == right_arrow_pressed){
				if(pressed){
					right_arrow.setVisibility(View.INVISIBLE);
					right_arrow_pressed.setVisibility(View.VISIBLE);
				}else{
					right_arrow.setVisibility(View.VISIBLE);
					right_arrow_pressed.setVisibility(View.INVISIBLE);
				}
			}
		}
		public boolean onTouch(View v, MotionEvent event){
			boolean ret = false;
			ImageButton btn = (ImageButton)v;
			int list_size = 0;
			boolean bPlaying = false;
			
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN :
				changeIcon(btn, true);
				ret = true;
			break;
			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_OUTSIDE :
				changeIcon(btn, false);
				ret = true;
			break;
			case MotionEvent.ACTION_UP :
				changeIcon(btn,false);
				ret = true;
				
				if(GlobalData.getCurrentPlaylistMode() && getNumSelected() <= 0){
					noSelection();
					return ret;
				}
				
				list_size = getFilelistSize();
				
				// With one entry or none, the arrows only change their icons.
				if(list_size > 1){
					
					if(btn == left_arrow || btn == left_arrow_pressed){
						
						changeFilenameIndexForChangedFilelist(-1);
					}else if(btn == right_arrow || btn == right_arrow_pressed){
						
						changeFilenameIndexForChangedFilelist(1);
					}
					// Relies on the status label reading exactly PLAY_STATUS_LABEL.
					// The new file starts only if the old one was playing.
					if(play_status_label.getText().toString().equals(PLAY_STATUS_LABEL))
						bPlaying = true;
					else
						bPlaying = false;
					
					changeFileName(filename_index);
					changeArtist();
					GlobalData.setCurrentFileIndex(filename_index, display_mode.A2DP_MODE);
					GlobalData.setCurrentPlayingFileName(getFileName(filename_index), display_mode.A2DP_MODE);

					// The new file is always loaded, but it starts only if the old one was
					// playing. A change made while paused leaves the new file prepared and paused.
					mPlayer.reset();
					if(LoadMedia(filename_index) && bPlaying){
						mPlayer.start();
						changePlayStautsLabelEx();
					}
				}
							
			break;
			}
			return ret;
		}
	}
	
	/**
	 * Pressing the name area toggles between play and pause and shows the matching icon; releasing
	 * it clears the icons.
	 */
	class FilenameLayoutTouchAction implements OnTouchListener{
		private CountDownTimer displayIconTimer = null;
		
		void clear_play_pause_icon(){
			play_icon.setVisibility(View.INVISIBLE);
			pause_icon.setVisibility(View.INVISIBLE);
		}
		
		void displayIcon(boolean pressed){
			if(pressed){
				if(displayIconTimer != null){
					displayIconTimer.cancel();
					displayIconTimer = null;
				}
				/* play_to_pause, pause_to_play */
				if(play_status_label.getText().toString().equals(PAUSE_STATUS_LABEL)){
					pause_icon.setVisibility(View.INVISIBLE);					
					play_icon.setVisibility(View.VISIBLE);
					
					// In playlist mode an unselected current entry is first skipped through
					// nextPlay, which may already start playback; start is then called either way.
					if(GlobalData.getCurrentPlaylistMode() == false || getNumSelected() > 0  ){
	    				if(GlobalData.getCurrentPlaylistMode() && IsSelected(filename_index) == false){
	    					nextPlay(mPlayer);
	    				}
	    				mPlayer.start();
					}
				}else if(play_status_label.getText().toString().equals(PLAY_STATUS_LABEL)){
					play_icon.setVisibility(View.INVISIBLE);
					
					pause_icon.setVisibility(View.VISIBLE);
					
					mPlayer.pause();
				}
				if(GlobalData.getCurrentPlaylistMode() && getNumSelected() <= 0){
					noSelection();
					return;
				}
				changeFileName(filename_index);
				changeArtist();
				changePlayStautsLabelEx();
				
			}else{
				// With a zero span the timer finishes as soon as it starts, so the icons clear
				// right on release.
				displayIconTimer = new CountDownTimer(0, 1000){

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
		
		public boolean onTouch(View v, MotionEvent event){
			boolean ret = false;
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN :
				displayIcon(true);
				ret = true;
			break;
			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_OUTSIDE :
				displayIcon(false);
				ret = true;
			break;
			case MotionEvent.ACTION_UP :
				displayIcon(false);
				ret = true;
			break;
			}
			return ret;
		}
		
	
	}
	
	/**
	 * Pressing animates the icon and shows its label; releasing switches to the play-settings
	 * screen.
	 */
	class SettingButtonTouchAction implements OnTouchListener{
		public boolean onTouch(View v, MotionEvent event){
			boolean ret = false;
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN :
				startAnimation(setting_btn);
				ret = true;
				setting_label.setVisibility(View.VISIBLE);
			break;
			case MotionEvent.ACTION_CANCEL :
			case MotionEvent.ACTION_OUTSIDE :
				stopAnimation(setting_btn);
				ret = true;
				setting_label.setVisibility(View.INVISIBLE);
			break;
			case MotionEvent.ACTION_UP :
				ChangeMode(display_mode.PLAY_SETTING_MODE);
				stopAnimation(setting_btn);
				ret = true;
				setting_label.setVisibility(View.INVISIBLE);
				
			break;
			}
			return ret;
		}
	}
	/**
	 * While list_btn_enabled is false, touches are not consumed, so they pass on to other views.
	 */
	class ListButtonTouchAction implements OnTouchListener{
		public boolean onTouch(View v, MotionEvent event){
			boolean ret = false;
			if(list_btn_enabled){
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN :
					startAnimation(list_btn);
					ret = true;
					
				break;
				case MotionEvent.ACTION_CANCEL :
				case MotionEvent.ACTION_OUTSIDE :
					stopAnimation(list_btn);
					ret = true;
				
				break;
				case MotionEvent.ACTION_UP :
					ChangeMode(display_mode.FILELIST_MODE);
					stopAnimation(list_btn);
					ret = true;
					
				break;
				}
			}
			return ret;
		}
	}

	/**
	 * Saves the index and name before going to the file list or the main screen. Leaving for the
	 * main screen also pauses, restores audio routing and navigation mode. The settings screen
	 * records which display to come back to. Play's ChangeModeEx then does the switch.
	 */
	@Override
	protected void ChangeMode(display_mode mode){
		if(mode == display_mode.FILELIST_MODE){
			GlobalData.setCurrentFileIndex(filename_index, display_mode.A2DP_MODE);
			GlobalData.setCurrentPlayingFileName(getFileName(filename_index), display_mode.A2DP_MODE);
			
	
		}else if(mode == display_mode.MAIN_MODE){
			GlobalData.setCurrentFileIndex(filename_index, display_mode.A2DP_MODE);
			GlobalData.setCurrentPlayingFileName(getFileName(filename_index), display_mode.A2DP_MODE);
			if(mPlayer.isPlaying())
				mPlayer.pause();
			if(amanager != null){
				if(amanager.isBluetoothA2dpOn()){
					amanager.setMode(AudioManager.MODE_NORMAL);
					amanager.setBluetoothScoOn(false);
				}
			}		
			GlobalData.setCurrentNaviMode(currentNaviMode);
		}else if(mode == display_mode.PLAY_SETTING_MODE){
			GlobalData.setSettingDisplayMode(GlobalData.getCurrentDisplayMode());
		}
		
		super.ChangeModeEx(mode);
		
	}
	/**
	 * Acts only in playlist mode with nothing selected: it stops, blanks time, status, name and
	 * artist, and asks the user to select songs.
	 */
	void noSelection(){
		if(GlobalData.getCurrentPlaylistMode() && getNumSelected() <= 0){
			mPlayer.stop();
			changeTotalTimeLabel(0);
			changeCurrentTimeLabel(0);
			changePlayStautsLabel(false);
			changeFileName(" ");
			changeArtist(" ");
			display_toast("Select songs!");
		}
	}
	/************* override base class Event method   ********************/	
	@Override
	void onPauseAction(){
			
		// The position is stored before Play's pause handling, so reopening the screen can find it
		// again.
		GlobalData.setCurrentFileIndex(filename_index, display_mode.A2DP_MODE);
		GlobalData.setCurrentPlayingFileName(getFileName(filename_index), display_mode.A2DP_MODE);
		
		super.onPauseAction();
	}
	/**
	 * Setting mPlayer to null also ends the 200 ms loop, since handleMessage reposts only when the
	 * player is not null.
	 */
	@Override
	void onDestroyAction(){
		if(mPlayer != null){
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		if(mCursor != null)
			mCursor.close();
		if(amanager != null){
			if(amanager.isBluetoothA2dpOn()){
				amanager.setMode(AudioManager.MODE_NORMAL);
				amanager.setBluetoothScoOn(false);
			}
		}	
		super.onDestroyAction();
	}
	
	/**
	 * Back leaves for the main screen, with the same saving, pausing and audio restore as
	 * ChangeMode.
	 */
	@Override
	void BackKeyUp(){
		ChangeMode(display_mode.MAIN_MODE);
		super.BackKeyUp();
	}
	
	
	
	/**
	 * Runs on the handler's thread. MESSAGE_CHANGE_FILELIST rebuilds the list right here, so that
	 * thread waits for the whole query.
	 */
	public void handleMessage(Message msg){
		switch(msg.what){
		case MESSAGE_DISPLAY_RESUME:
			// layout is ready: load the current file unless it is already playing
			if(!mPlayer.isPlaying()){
				LoadMedia(filename_index);
			}else{
				changePlayStautsLabelEx();
			}
			changeFileName(filename_index);
			changeArtist();
		break;
		// On each tick while playing, the bar is updated. In the three intro modes, a position
		// past 10500 ms moves on to the next track.
		case MESSAGE_DISPLAY_CURRENT_TIME_SEEKBAR:
			if(mPlayer != null){
				if(mPlayer.isPlaying()){
					if(GlobalData.getCurrentRepeatModeForA2dpMode() == CurrentRepeatMode.INTRO_ALL
						|| GlobalData.getCurrentRepeatModeForA2dpMode() == CurrentRepeatMode.INTRO_FOLDER
						|| GlobalData.getCurrentRepeatModeForA2dpMode() == CurrentRepeatMode.INTRO_PLAYLIST){
						if(mPlayer.getCurrentPosition() > 10500){
							nextPlay(mPlayer);
						}else{
							changeTimeSeekBar(mPlayer.getCurrentPosition(), mPlayer.getDuration());
						}
					}else{
						changeTimeSeekBar(mPlayer.getCurrentPosition(), mPlayer.getDuration());
					}
					
				}
				sendDisplayCurrentTimeSeekbarMsg();
			}
		break;
		case MESSAGE_PLAY_SELECTION: {
			// after selecting music file. 
			bChangedFilelist = false;
			// Takes the chosen index from GlobalData; reset puts the player back to idle before
			// loading.
			restoreData();
			// stop playing mp3.	
			mPlayer.reset();
			
			if(LoadMedia(filename_index))
				mPlayer.start();
			changePlayStautsLabelEx();
		break;
		}
		case MESSAGE_CHANGE_FILELIST: {
			// The list is rebuilt only when the sort order really changed, and the mark makes the
			// next step restart from 0.
			if(GlobalData.get_prev_A2dp_sorting() != GlobalData.getA2dp_sorting()){
				MakeFilelistUsingCursor(GlobalData.getA2dp_sorting());
				bChangedFilelist = true;
			}

		break;
		}
		case MESSAGE_PLAY_SELECTION_MODE: {
			// after selecting music file. 
			bChangedFilelist = false;

			restoreData();
			// Steps forward once from the restored index, so playback begins at the entry after
			// it, or at a shuffle pick, as the repeat mode decides.
			changeFilenameIndexForChangedFilelist(1);
			GlobalData.setCurrentFileIndex(filename_index, display_mode.A2DP_MODE);
			GlobalData.setCurrentPlayingFileName(getFileName(filename_index), display_mode.A2DP_MODE);
			mPlayer.reset();
			if(LoadMedia(filename_index))
				mPlayer.start();
			changePlayStautsLabelEx();
		break;
		}
		case MESSAGE_PLAY_STOP: {
			// Pauses rather than stops, so the player keeps its file and position and can be
			// started again.
			if(mPlayer != null && mPlayer.isPlaying()){
				mPlayer.pause();
			}
		break;
		}
		
		default:
			super.handleMessage(msg);
			break;
		}	
	}
	
	/**
	 * Looked up again because the current view may have been replaced since the last lookup.
	 */
	void showProgressBar(boolean on){
		progressbar = (ProgressBar)getCurView().findViewById(R.id.a2dp_progressbar);
		super.showProgressBar(on);
	}
	/**
	 * Every finished track goes through nextPlay, which also runs after a playback error because
	 * that error listener returns false.
	 */
	OnCompletionListener mOnComplete = new OnCompletionListener(){  
	    	public void onCompletion (MediaPlayer mp){	    		
	    		nextPlay(mp);  
	    	}  
    };
    
    OnSeekCompleteListener mOnSeekComplete = new OnSeekCompleteListener(){
    	public void onSeekComplete (MediaPlayer mp){
    	}
    };
	/**
	 * bMakingFilelist is written from the build thread and read from others without a lock.
	 */
	public boolean isMakingFilelist() {
		return bMakingFilelist;
	}
	public void setMakingFilelist(boolean bMakingFilelist) {
		this.bMakingFilelist = bMakingFilelist;
	}
	/**
	 * A repeat mode with no case here leaves the label text as it was.
	 */
	void display_current_repeat_status(){
		CurrentRepeatMode currentRepeatMode =GlobalData.getCurrentRepeatModeForA2dpMode();  
		switch(currentRepeatMode){
		case REPEAT_ALL:
			repeat_status_label.setText(GlobalData.STATUS_REPEAT_ALL);
			break;
		case REPEAT_ONE:
			repeat_status_label.setText(GlobalData.STATUS_REPEAT_ONE);
			break;
		case REPEAT_FOLDER:
			repeat_status_label.setText(GlobalData.STATUS_REPEAT_FOLDER);
			break;
		case REPEAT_PLAYLIST:
			repeat_status_label.setText(GlobalData.STATUS_REPEAT_PLAYLIST);
			break;
		case SHUFFLE_ALL:
			repeat_status_label.setText(GlobalData.STATUS_SHUFFLE_ALL);
			break;
		case SHUFFLE_FOLDER:
			repeat_status_label.setText(GlobalData.STATUS_SHUFFLE_FOLDER);
			break;
		case SHUFFLE_PLAYLIST:
			repeat_status_label.setText(GlobalData.STATUS_SHUFFLE_PLAYLIST);
			break;
		case INTRO_ALL:
			repeat_status_label.setText(GlobalData.STATUS_INTRO_ALL);
			break;
		case INTRO_FOLDER:
			repeat_status_label.setText(GlobalData.STATUS_INTRO_FOLDER);
			break;
		case INTRO_PLAYLIST:
			repeat_status_label.setText(GlobalData.STATUS_INTRO_PLAYLIST);
			break;
		
		}
	}
	/* playlist mode */
	public void setSelected( int position, boolean selected){
		// Updates the flag and the saved path list together. A position outside selection_list is
		// ignored.
		int nr_selection_list;
		synchronized(selection_list){
			nr_selection_list = selection_list.size();
		}

		
		if(selection_list != null){
			if(position >= 0 && position < nr_selection_list){
				synchronized(selection_list){
					selection_list.set(position, selected);
				}
				if(selected)
					  synchronized( filepathlist ) {
						  addToSelectionPathList( filepathlist.get( position ) );
					  }
				else
					  synchronized( filepathlist ) {
						  delToSelectionPahtList( filepathlist.get( position ) );
					  }
			}
		}
	}

	/**
	 * Replaces the saved paths with every path in the list; selection_list flags are not touched.
	 */
	void allSelectionPathList(){
		synchronized(selection_pathlist){
			selection_pathlist.clear();
			synchronized(filepathlist){
				selection_pathlist.addAll(filepathlist);
			}
		}
	}
	/**
	 * Clears every flag, then sets true at the first position of each saved path still in the
	 * list. Paths no longer in filepathlist are removed from selection_pathlist.
	 */
	void makeSelectionlist(){
		
		synchronized(selection_list){
			for(int i = 0 ; i < selection_list.size() ; i++){
				selection_list.set(i, false);
			}
		}
		synchronized(selection_pathlist){
			int nr_selection_pathlist = selection_pathlist.size();
			if(nr_selection_pathlist > 0){
				synchronized(filepathlist){
					// i moves on only after a match; after a removal the next path slides into
					// slot i. For example, saved paths [a, x, b] with x gone checks a, removes x,
					// then checks b at i = 1.
					for(int i = 0 ; i < nr_selection_pathlist ;){
						int index = filepathlist.indexOf(selection_pathlist.get(i));
						if(index >= 0){
							synchronized(selection_list){
								selection_list.set(index, true);
							}
							i++;
						}else{
							selection_pathlist.remove(i);
							nr_selection_pathlist--;
						}
					}
				}
			}
		}
	}
}
