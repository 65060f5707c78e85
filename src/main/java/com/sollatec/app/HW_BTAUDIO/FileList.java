/*
 * Shows a scrollable list of entries for the source mode that opened it (SD, USB or A2DP) and
 * returns to that mode when the user picks an entry or quits. Entries come either from a flat name
 * list or from a folder tree of nested HashMaps kept in GlobalData. A playlist mode lets rows be
 * ticked instead of played. When a Bluetooth command link is up and the source is not A2DP, clicks
 * and back presses are sent as commands to the device instead of being handled here. In that case
 * a one-second timer task polls shared update flags and posts refresh and progress-bar messages to
 * mHandler. The adapter's backing list mostly holds placeholder strings sized to the received
 * data, and each row's text is read from GlobalData when the row is drawn.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class display file list for USB/SD/BT file.
 */

public class FileList extends Mode {

	/**
	 * General display mode
	 */
	enum CurrentDisplayMode {
    	/**
    	 * In this class only SD_DISPLAY_MODE and USB_DISPLAY_MODE are produced, by the timer task,
    	 * to choose which FileListInfo to poll.
    	 */
    	SD_DISPLAY_MODE,
    	CD_DISPLAY_MODE,
    	USB_DISPLAY_MODE,
    	A2DP_DISPLAY_MODE,
    	NUM_DISPLAY_MODE
    };
    
    
	/**
	 * Playlist display mode defined 
	 */
	enum ListNaviMode {
		/**
		 * FILE_NAVI_MODE lists the names from GlobalData.getFileList. FULL_NAVI_MODE walks the
		 * directory maps from GlobalData.getFullList one folder at a time.
		 */
		FULL_NAVI_MODE,
		FILE_NAVI_MODE,
		NUM_NAVI_MODE
    };
    
    /**
     * These are the message codes that handleMessage acts on. Every message, matched or not, is
     * then passed on to the superclass handler.
     */
    public static final int MESSAGE_REFRESH_LIST =   0x00040001;
	public static final int MESSAGE_FILE_SELECTION = 0x00040002;
	public static final int MESSAGE_ENTER_PARENT_DIR = 0x00040003;
	public static final int MESSAGE_ENTER_SUB_DIR = 0x00040004;
	public static final int MESSAGE_DISPLAY_PARENT_TITLE = 0x00040005;
	public static final int MESSAGE_ADD_FILENAME = 0x00040007;
	public static final int MESSAGE_ADD_DIR = 0x00040008;
	public static final int MESSAGE_SHOW_PROGRESSBAR = 0x00040006;
	
    /**
     * KEY_FILE_SELECTION carries a zero-based row index. KEY_ENTER_SUB_DIR carries a one-based
     * one, and handleMessage subtracts 1 from it. KEY_SHOW_PROGRESS carries a boolean for
     * showProgressBar.
     */
    public static final String KEY_FILELIST_INDEX = "filelist_index";
    public static final String KEY_FILENAME = "filelist_filename";
    public static final String KEY_SHOW_PROGRESS = "filelist_progressbar";
    public static final String KEY_FILE_SELECTION = "file_selection";
    public static final String KEY_ENTER_SUB_DIR = "enter_sub_dir";

    Button back_btn;
    TextView navigation_title;
    Button clear_btn;
	Button all_btn;
	Button play_btn;
	RelativeLayout parent_title;
	LinearLayout navigation_bar;
	ImageView quit_btn;
	
	/**
	 * This is the list view currently on screen, one of the instances below. refreshList,
	 * enterParentDir, enterSubDir and SetContent all scroll or lock this one.
	 */
	FileListView list;
    ImageView backgroundForFileNaviMode;
    ImageView backgroundForFullNaviMode;
	private ArrayAdapter<String> filelistAdapter;
	/**
	 * A directory is a HashMap whose keys "0", "1", … hold either a String file name or a nested
	 * HashMap for a subfolder. NAME_KEY holds the folder's name, PARENT_KEY the enclosing map, and
	 * PWDTOTAL_KEY a decimal string giving the folder's total entry count.
	 */
	public static final String PWDTOTAL_KEY = "pwd_total";
	public static final String NAME_KEY = "name";
	public static final String PARENT_KEY = "parent";
	public static final String SIGNATURE_KEY = "signature";
	public static final String TOTALNUM_KEY = "total";
	/**
	 * This is the adapter's backing list. It holds one entry per visible row, so its size sets the
	 * row count. Outside playlist mode every entry is a single-space placeholder, and the real
	 * text comes from getModel.
	 */
	ArrayList<String> filelist = null;
	/**
	 * Set in SetContent before any list view is built. It chooses whose data, icons and selector
	 * colours are used, whether clicks become Bluetooth commands, and the mode ChangeMode returns
	 * to.
	 */
	GlobalData.display_mode prev_mode; // Which mode called File list.

	RelativeLayout mainLayout;
	
	Rect quit_btnRect = null;
	String filename_selected = null;
	
	/**
	 * listForFileNaviMode shows the flat list. listForFullNaviMode is shown for folder navigation
	 * and playlist mode. All three list views share filelistAdapter.
	 */
	FileListView listForFileNaviMode = null;
	FileListView listForFullNaviMode = null;
	FileListView toListForFullNaviMode = null;
	ViewFlipper filelistFlipper;
	
	/**
	 * The FileListView touch and scroll callbacks set these two flags. refreshList postpones a
	 * Bluetooth refresh while either one is true.
	 */
	private boolean list_touched = false;
	private boolean list_scrolling = false;
	/**
	 * When true, changeDisplayForNaviMode resets the current and parent directory to the root of
	 * the full list. It is cleared on both exit paths.
	 */
	private boolean create_flag = false;
	/**
	 * The polling timer is created in SetContent and cancelled before each ChangeMode call made
	 * here. A cancelled java.util.Timer cannot be scheduled again, so each SetContent builds a new
	 * one.
	 */
	Timer timer = null;
	
	FileList(Activity act, GlobalData.display_mode mode, int resId) {
		super(act, mode, resId);
	}
	
	/**
	 * Initial settings for SD card or USB file list view.
	 */
	@Override
	void SetContent() {
		super.SetContent();
		// Every findViewById below reads from getCurView, which becomes the activity's content
		// here.
		getCurActivity().setContentView(getCurView());
		
		// Default set for volume adjustment.
		vol_icon = (ImageView)getCurView().findViewById(R.id.filelist_vol_icon);
		// These widgets are stored in inherited fields before setVolumeResource is called.
		vol_seekbar = (SeekBar)getCurView().findViewById(R.id.filelist_vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout)getCurView().findViewById(R.id.filelist_vol_seek_bar_layout);
		setVolumeResource();
		
		setUseMenukeyAction(false);
		
		// prev_mode must be set before makeListView runs, because makeListView picks the row
		// selector from it.
		prev_mode = GlobalData.getPrevDisplayMode();
		
		ImageView mode_icon = (ImageView)getCurView().findViewById(R.id.filelist_menu_icon);
		// SD and USB share the same icon, and any other mode falls back to it.
		if (prev_mode == GlobalData.display_mode.SD_MODE)
			mode_icon.setImageResource(R.drawable.usb_icon);
		else if (prev_mode == GlobalData.display_mode.USB_MODE)
			mode_icon.setImageResource(R.drawable.usb_icon);
		else if (prev_mode == GlobalData.display_mode.A2DP_MODE)
			mode_icon.setImageResource(R.drawable.a2dp_icon);
		else
			mode_icon.setImageResource(R.drawable.usb_icon);
		
		// Common quit source mode button pressed.
		quit_btn = (ImageView)getCurView().findViewById(R.id.filelist_quit_btn);
		QuitButtonClickAction quitBtnClickAction = new QuitButtonClickAction();
		quit_btn.setOnClickListener(quitBtnClickAction);
		
        backgroundForFileNaviMode = (ImageView) getCurView().findViewById(R.id.filelist_background_img);
        backgroundForFullNaviMode = (ImageView) getCurView().findViewById(R.id.filelist_fullnav_background_img);
 
        navigation_bar = (LinearLayout)getCurView().findViewById(R.id.filelist_navigationbar);
        navigation_title = (TextView) getCurView().findViewById(R.id.filelist_parent_name);
        parent_title = (RelativeLayout) getCurView().findViewById(R.id.filelist_navigationbar_title_layout);
        back_btn = (Button) getCurView().findViewById(R.id.filelist_back_btn);
        filelistFlipper = (ViewFlipper) getCurView().findViewById(R.id.filelist_fullnav_view_flipper);
        back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Over BT (not A2DP), back goes to the device as the same selected-index command
				// used for item clicks, with position 0. Clicks always send position + 1, which is
				// at least 1. Local navigation happens only otherwise.
				if (GlobalData.isBTConnected() && (prev_mode != GlobalData.display_mode.A2DP_MODE)) {
					int value[] = new int[2];
					value[0] = 0x00;
					value[1] = 0x00;
					GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SD_USB_CD_MODE,
							TNN860Cmd.SDUSBCDMode.SELECTED_INDEX_NUMBER_HEADER_TO860, value, 2);
				} else {
					// At the root directory enterParentDir does nothing, so a back press there has
					// no local effect.
					enterParentDir();
				}				
			}        	
        });
        
        clear_btn = (Button)getCurView().findViewById(R.id.filelist_clear_btn);
        clear_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The redraw goes through the handler so that every visible row re-reads its tick
				// state from Play in getView.
				clearSelected();
				Message msg = mHandler.obtainMessage(FileList.MESSAGE_REFRESH_LIST);
				mHandler.sendMessage(msg);
			}        	
        });

        all_btn = (Button)getCurView().findViewById(R.id.filelist_all_btn);
        all_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allSelected();
				Message msg = mHandler.obtainMessage(FileList.MESSAGE_REFRESH_LIST);
				mHandler.sendMessage(msg);
			}        	
        });
        
        play_btn = (Button)getCurView().findViewById(R.id.filelist_play_btn);
        play_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ChangeModeForA2dpPlaylistPlay acts only when the list was opened from A2DP mode.
				ChangeModeForA2dpPlaylistPlay();
			}        	
        });
        
		// filelist is changed directly instead of through the adapter, so rows redraw only when
		// notifyDataSetChanged is called. ArrayAdapter turns notify-on-change back on inside
		// notifyDataSetChanged, which is why each notify below is followed by
		// setNotifyOnChange(false).
		filelist = new ArrayList<String>();
		filelistAdapter = new FileListAdapter(filelist); 
		filelistAdapter.setNotifyOnChange(false);
		mainLayout = (RelativeLayout)getCurView().findViewById(R.id.filelist_list_layout);
		mainLayout.removeView(list);
		
		// Each list view is added to mainLayout with the shared adapter and click listener. The
		// two folder-mode views are hidden until chosen.
		listForFileNaviMode = list = new FileListView(getCurActivity());
		makeListView(list);
		
		listForFullNaviMode = new FileListView(getCurActivity());
		makeListView(listForFullNaviMode, ListNaviMode.FULL_NAVI_MODE);
		listForFullNaviMode.setVisibility(View.INVISIBLE);

		toListForFullNaviMode = new FileListView(getCurActivity());
		makeListView(toListForFullNaviMode, ListNaviMode.FULL_NAVI_MODE);
		toListForFullNaviMode.setVisibility(View.INVISIBLE);
		
		// Folder navigation and playlist mode both use listForFullNaviMode. For example, if the
		// playlist flag is set while the mode is FILE_NAVI_MODE, the second branch still swaps in
		// the full-navigation view.
		if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) {
			list.setVisibility(View.INVISIBLE);
			list = listForFullNaviMode;
			list.setVisibility(View.VISIBLE);
		} else if (GlobalData.getCurrentPlaylistMode() == true) {
			list.setVisibility(View.INVISIBLE);
			list = listForFullNaviMode;
			list.setVisibility(View.VISIBLE);
		}
		else {
			list = listForFileNaviMode;
			list.setVisibility(View.VISIBLE);
		}
		
		// Set list view click selected mark.
		if (prev_mode == GlobalData.display_mode.USB_MODE) {
			list.setSelector(R.drawable.filelist_selected_round_green);
		} else if (prev_mode == GlobalData.display_mode.SD_MODE) {
			list.setSelector(R.drawable.filelist_selected_round_green);
		} else if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
			list.setSelector(R.drawable.filelist_selected_round_blue);
		} else {
			list.setSelector(R.drawable.filelist_selected_round_red);
		}

		list_touched = false;
		list_scrolling = false;
		// This fills filelist and sets the backgrounds and buttons for the current mode. It has to
		// run after the buttons and the navigation bar above have been looked up.
		changeDisplayForNaviMode();
		
		// Over Bluetooth the playlist ticks are dropped and the list is emptied and redrawn.
		// refreshList then grows it from zero to whatever the device has already sent.
		if (GlobalData.isBTConnected() && (prev_mode != GlobalData.display_mode.A2DP_MODE)) {
			Play play_mode = (Play) GlobalData.getMode(prev_mode);
			
			if ((play_mode != null) && (prev_mode != GlobalData.display_mode.A2DP_MODE)) {
				if (GlobalData.getCurrentPlaylistMode() == true)
					play_mode.delAllSelected();
			}

			filelist.clear();
	  		filelistAdapter.setNotifyOnChange(true);
			filelistAdapter.notifyDataSetChanged();
			filelistAdapter.setNotifyOnChange(false);
						
			if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE)
				displayParentTitle();			
		}

		// refreshList sizes the rows to the received data, and setSelection(0) scrolls back to the
		// first row.
		refreshList();
		list.setSelection(0);

		if (GlobalData.isBTConnected() && (prev_mode != GlobalData.display_mode.A2DP_MODE))
			showProgressBar(true);

		// This runs on the Timer's own thread, so it only reads state and posts messages.
		// refreshList and showProgressBar then run through handleMessage. For example, in
		// FILE_NAVI_MODE with fli.total 120 and 120 rows shown, it posts a message that hides the
		// progress bar.
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {				
				if (GlobalData.isBTConnected() && (prev_mode != GlobalData.display_mode.A2DP_MODE)) {
					if (GlobalData.GetBluetoothCommandService().getCmd860().isFileListUpdate() == true) {
						Message msg = mHandler.obtainMessage(FileList.MESSAGE_REFRESH_LIST);
						mHandler.sendMessage(msg);
						// The pending-update flag is cleared after the refresh is posted. If
						// refreshList finds the list being touched, it sets the flag again, so a
						// later tick retries.
						GlobalData.GetBluetoothCommandService().getCmd860().setFileListUpdate(false);
					}
					
					CurrentDisplayMode display_mode = null;
					if (prev_mode == GlobalData.display_mode.SD_MODE) {
						display_mode = CurrentDisplayMode.SD_DISPLAY_MODE;
					} else if (prev_mode == GlobalData.display_mode.USB_MODE) {
						display_mode = CurrentDisplayMode.USB_DISPLAY_MODE;
					}
					
					if (display_mode != null) {
						// total starts at -1. If PWDTOTAL_KEY is missing in folder mode,
						// display_size stays 0, and 0 >= -1 hides the progress bar.
						int total = -1, display_size = 0;
						
						FileListInfo fli = GlobalData.getFileListInfo(display_mode, GlobalData.getCurrentNaviMode());
						
						if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) {
			    			String pwd_total = (String)GlobalData.getCurrentDir(prev_mode).get(FileList.PWDTOTAL_KEY);							
			    			if (pwd_total != null) {
								total = Integer.parseInt(pwd_total);
			    				display_size = GlobalData.getFilelistSizeForFullNaviMode(GlobalData.getCurrentDir(prev_mode));
								int expect_size = filelist.size();
								
								// For example, with PWDTOTAL "50", 60 received entries and 40 rows
								// shown, 60 > 40 posts a refresh, which refreshList caps at 50
								// rows.
								if ((display_size > expect_size) || (display_size > total)) {
									Message msg = mHandler.obtainMessage(FileList.MESSAGE_REFRESH_LIST);
									mHandler.sendMessage(msg);
								}
			    			}
						} else {
							// The count is read under the FileListInfo's own lock.
							synchronized (fli) {							
								total = fli.total;
							}
				    		display_size = filelist.size();
						}
						
						if (display_size >= total) {
							Bundle data = new Bundle();
							data.putBoolean(FileList.KEY_SHOW_PROGRESS, false);
							
							Message msg = mHandler.obtainMessage(FileList.MESSAGE_SHOW_PROGRESSBAR);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		};
		
		timer = new Timer();
		
		// The first run comes after 10 ms, and later runs follow every 1000 ms until the timer is
		// cancelled.
		timer.schedule(timerTask, 10, 1000);
		
		// When folder navigation opens over Bluetooth, one page command with the navigation-mode
		// argument is sent to the device.
		if (GlobalData.isBTConnected() && 
				(GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) &&
				(prev_mode != GlobalData.display_mode.A2DP_MODE)) {
	    	int value[] = new int[1];
			value[0] = TNN860Cmd.SDUSBCDMode.PAGE_UPDOWN_ARG_GOTO_NAVI_MODE_TO860;
			GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SD_USB_CD_MODE,
					TNN860Cmd.SDUSBCDMode.PAGE_UPDOWN_HEADER_TO860, 
					value,
					1);
		}
		
		// The timer task skips A2DP, so the A2DP progress bar is set only from whether A2DPPlay is
		// still building its file list when the screen opens.
		if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
			A2DPPlay play_mode = (A2DPPlay) GlobalData.getMode(prev_mode);
			
			if (play_mode != null) {
				if (play_mode.isMakingFilelist() == true) {
					showProgressBar(true);
				} else {
					showProgressBar(false);
				}
			}
		}
	}

	/**
	 * List initial settings.
	 * @param list
	 */
	void makeListView(ListView list) {
		// A list built through this overload is aligned with the flat-list background.
		makeListView(list, ListNaviMode.FILE_NAVI_MODE);
	}
	
	/**
	 * mainLayout and filelistAdapter must already be set, because the view is added to the layout
	 * and bound to the shared adapter here.
	 */
	void makeListView(ListView list, ListNaviMode naviMode) {
	        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.FILL_PARENT,
	                RelativeLayout.LayoutParams.FILL_PARENT);
	        
			if (naviMode == ListNaviMode.FILE_NAVI_MODE) {
				// The list's top edge follows the background image for its navigation mode, so the
				// two modes can place the list differently.
				params.addRule(RelativeLayout.ALIGN_TOP, R.id.filelist_background_img);
			} else {
				params.addRule(RelativeLayout.ALIGN_TOP, R.id.filelist_fullnav_background_img);
			}
			mainLayout.addView(list, params);
			// A cache colour hint of 0 is transparent, so the background image stays visible while
			// the list scrolls.
			list.setCacheColorHint(0);
			list.setSmoothScrollbarEnabled(true);
			list.setScrollingCacheEnabled(false);
			list.setScrollbarFadingEnabled(true);
			
			// Set list view click selected mark.
			if (prev_mode == GlobalData.display_mode.USB_MODE) {
				list.setSelector(R.drawable.filelist_selected_round_green);
			} else if (prev_mode == GlobalData.display_mode.SD_MODE) {
				list.setSelector(R.drawable.filelist_selected_round_green);
			} else if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
				list.setSelector(R.drawable.filelist_selected_round_blue);
			} else {
				list.setSelector(R.drawable.filelist_selected_round_red);
			}
			
			// A transparent, zero-height divider leaves rows with no separators.
			list.setDivider(new ColorDrawable(0x00000000));
			list.setDividerHeight(0);
			
			list.setAdapter(filelistAdapter);
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	  			@Override
	  			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
  					
  					// Clicks are dropped while a Bluetooth refresh is resizing the list, so a
  					// position cannot point at a row being added or removed.
  					if (GlobalData.isBTConnected() && 
  							(GlobalData.GetBluetoothCommandService().getCmd860().isFileListRefresh() == true) &&
  					(prev_mode != GlobalData.display_mode.A2DP_MODE))
  						return;
  					
  					// A row is a folder only in folder mode, when its "position" key holds a
  					// nested HashMap. The lookup runs under the directory map's lock.
  					boolean dir = false;
  					if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) {
  						synchronized (GlobalData.getCurrentDir(prev_mode)) {
  							Object item = GlobalData.getCurrentDir(prev_mode).get(String.format("%d", position));
  							if (item instanceof HashMap<?, ?>) {
  								dir = true;
  							}
  						}
  					}

  					if (GlobalData.isBTConnected() && 
  							(prev_mode != GlobalData.display_mode.A2DP_MODE)) {
                        int value[] = new int[2];
                        // The device receives a one-based index as a high byte and a low byte. For
                        // example, row 299 becomes 300, which gives value[0] = 1 and value[1] =
                        // 44.
                        value[0] = ((position + 1) >> 8) & 0xff;
                        value[1] =  (position + 1) & 0xff;
                        // In folder mode, folders and files both go out under the selected-index
                        // header. In flat mode the file-index header is used, and the progress bar
                        // is hidden first.
                        if ((GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) && (dir == true)) {
                            GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SD_USB_CD_MODE,
  									TNN860Cmd.SDUSBCDMode.SELECTED_INDEX_NUMBER_HEADER_TO860, 
  									value,
  									2);  							
                        } else if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) {
  							// Send message to play position file for BT mode.  
  							GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SD_USB_CD_MODE,
  									TNN860Cmd.SDUSBCDMode.SELECTED_INDEX_NUMBER_HEADER_TO860, 
  									value,
  									2);
  						} else if (GlobalData.getCurrentNaviMode() == ListNaviMode.FILE_NAVI_MODE) {
  							showProgressBar(false);
  							
                            GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.SD_USB_CD_MODE,
  									TNN860Cmd.SDUSBCDMode.SELECTED_FILEINDEX_HEADER_TO860,
  									value,
  									2);
  						}  						
  					} else {
  						// Local handling works like this. A folder is opened in place, a playlist
  						// row has its tick toggled, and any other row is played by leaving for the
  						// source mode.
  						if ((GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) && (dir == true)) {
							enterSubDir((HashMap<String, Object>)GlobalData.getCurrentDir(prev_mode).get(String.format("%d", position)));
						} else if (GlobalData.getCurrentPlaylistMode() == true) {
							if (view != null) {
								// The tag is the ViewWrapper that FileListAdapter.getView
								// attached. The tick icon and the Play selection flag are flipped
								// together so they stay in step.
								ViewWrapper wrapper = (ViewWrapper)view.getTag();
								ImageView check_icon = wrapper.getCheck();
								if (check_icon != null) {
									check_icon.setImageResource(R.drawable.checkmark_icon);
									if (IsSelected(position)) {
										check_icon.setVisibility(View.GONE);
										SetSelected(position, false);
									} else {
										check_icon.setVisibility(View.VISIBLE);
										SetSelected(position, true);
									}
								}
							}
						}
						else {
							ChangeModeForFileSelection(position);
						}
					}
	  			}
	        });
	}	

	/**
	 * Determine whether now position item already selected.
	 * @param position
	 * @return
	 */
	boolean IsSelected(int position) {
		// Selection state lives in the source's Play object, indexed by row. For modes other than
		// A2DP, USB and SD, or when no Play object is registered, nothing counts as selected.
		if ((prev_mode == GlobalData.display_mode.A2DP_MODE) || (prev_mode == GlobalData.display_mode.USB_MODE) ||
				(prev_mode == GlobalData.display_mode.SD_MODE)) {			
			Play mode = (Play) GlobalData.getMode(prev_mode);
	        if (mode != null)
	        	return mode.IsSelected(position);
		}
		
        return false;
	}
	
	/**
	 * Set this position item for selected.
	 * @param position
	 * @param selected
	 */
	void SetSelected(int position, boolean selected) {
		// Like IsSelected, this changes nothing when prev_mode is another mode or no Play object
		// is registered.
		if ((prev_mode == GlobalData.display_mode.A2DP_MODE) || (prev_mode == GlobalData.display_mode.USB_MODE) ||
				(prev_mode == GlobalData.display_mode.SD_MODE)) {			
			Play mode = (Play) GlobalData.getMode(prev_mode);
			if (mode != null)
				mode.setSelected(position, selected);
		}
	}

	/**
	 * Set all items for not selected.
	 */
	void clearSelected() {
		// This clears every tick in the source's Play object. The clear button then posts a
		// refresh so the visible rows redraw.
		if ((prev_mode == GlobalData.display_mode.A2DP_MODE) || (prev_mode == GlobalData.display_mode.USB_MODE) ||
				(prev_mode == GlobalData.display_mode.SD_MODE)) {			
			Play mode = (Play) GlobalData.getMode(prev_mode);
			if (mode != null)
				mode.clearSelected();
		}
	}

	/**
	 * Set all items for selected.
	 */
	void allSelected() {
		// This marks every row in the source's Play object as selected, under the same mode and
		// null checks as clearSelected.
		if ((prev_mode == GlobalData.display_mode.A2DP_MODE) || (prev_mode == GlobalData.display_mode.USB_MODE) ||
				(prev_mode == GlobalData.display_mode.SD_MODE)) {			
			Play mode = (Play) GlobalData.getMode(prev_mode);
			if (mode != null)
				mode.allSelected();
		}
	}
	
	/**
	 * Reload file list for BT playlist navigation.
	 */
	void reloadFilelistForFullNaviMode() {
  		// This builds one placeholder per entry that GlobalData counts in the current directory.
  		// It does not notify the adapter; each caller does that afterwards.
  		filelist.clear();
  		
		for (int index = 0, size = GlobalData.getFilelistSizeForFullNaviMode(GlobalData.getCurrentDir(prev_mode));
				index < size; index++) {
  			
  			filelist.add(" ");
  		}
	}
	
	/**
	 * Reload play_list display while Navigation mode change.
	 * Call this function.
	 */
	void changeDisplayForNaviMode() {
		// Playlist mode is set up first and returns early, so the navigation setup below cannot
		// override its buttons or rows.
		changeDisplayForPlaylistMode();
		
		if (GlobalData.getCurrentPlaylistMode() == true)
			return;
		
		ListNaviMode naviMode = GlobalData.getCurrentNaviMode();
		if (naviMode == ListNaviMode.FILE_NAVI_MODE) {
	  		// Flat mode gets one placeholder row per received name, and the row text comes from
	  		// getModel.
	  		filelist.clear();
	  		ArrayList<String> cur_list = GlobalData.getFileList(prev_mode);
	  		if (cur_list != null) {
	  			for (int index = 0, size = cur_list.size(); index < size; index++) {
	  				filelist.add(" ");
	  			}
	  		}
	  		
	  		backgroundForFullNaviMode.setVisibility(View.GONE);
	  		navigation_bar.setVisibility(View.GONE);
	  		backgroundForFileNaviMode.setVisibility(View.VISIBLE);
	  	} else if ((naviMode == ListNaviMode.FULL_NAVI_MODE)) {
	  		// The view resets to the root when create_flag is set, when no current directory
	  		// exists yet, or whenever Bluetooth is connected. In that case the parent is set to
	  		// the root as well.
	  		if ((create_flag == true) ||
	  		(GlobalData.getCurrentDir(prev_mode) == null) ||
	  		GlobalData.isBTConnected()) {
  				HashMap<String, Object> list = GlobalData.getFullList(prev_mode);
	      		GlobalData.setCurrentDir(list, prev_mode);
	      		GlobalData.setParenttDir(list, prev_mode);
	  		}
	  		reloadFilelistForFullNaviMode();
	  		
	  		backgroundForFileNaviMode.setVisibility(View.GONE);
	  		backgroundForFullNaviMode.setVisibility(View.VISIBLE);
	  		navigation_bar.setVisibility(View.VISIBLE);
	  		// The root is recognised by reference equality with the full list, and the back button
	  		// is hidden there.
	  		if (GlobalData.getCurrentDir(prev_mode) == GlobalData.getFullList(prev_mode)) {
	  			back_btn.setVisibility(View.INVISIBLE);
	  		} else {
	  			back_btn.setVisibility(View.VISIBLE);
	  		}
	  	}
	}
	
	/**
	 * Controls default display.
	 */
	void changeDisplayForPlaylistMode() {
		// Playlist rows hold the real names. Outside A2DP, the Play selection list is rebuilt with
		// one false flag per name so tick indexes match row positions.
		if (GlobalData.getCurrentPlaylistMode() == true) {
			Play play_mode = (Play) GlobalData.getMode(prev_mode);
			if ((play_mode != null) && (prev_mode != GlobalData.display_mode.A2DP_MODE))
				play_mode.delAllSelected();
			
	  		filelist.clear();
	  		ArrayList<String> cur_list = GlobalData.getFileList(prev_mode);
	  		if (cur_list != null) {
	  			for (int index = 0, size = cur_list.size(); index < size; index++) {
	  				filelist.add(cur_list.get(index));
	  				if ((play_mode != null) && (prev_mode != GlobalData.display_mode.A2DP_MODE))
	  					play_mode.addSelected(false);
	  			}
	  		}
	  		
	  		backgroundForFileNaviMode.setVisibility(View.GONE);
	  		backgroundForFullNaviMode.setVisibility(View.VISIBLE);
	  		navigation_bar.setVisibility(View.VISIBLE);
	  		back_btn.setVisibility(View.GONE);
	  		play_btn.setVisibility(View.VISIBLE);
	  		clear_btn.setVisibility(View.VISIBLE);
	  		all_btn.setVisibility(View.VISIBLE);
	  		navigation_title.setVisibility(View.INVISIBLE);
		} else {
	  		backgroundForFileNaviMode.setVisibility(View.VISIBLE);
	  		backgroundForFullNaviMode.setVisibility(View.GONE);
	  		navigation_bar.setVisibility(View.GONE);
	  		back_btn.setVisibility(View.INVISIBLE);
	  		play_btn.setVisibility(View.GONE);
	  		clear_btn.setVisibility(View.GONE);
	  		all_btn.setVisibility(View.GONE);
	  		navigation_title.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This returns the entry at key "position", such as "3" for row 3. A folder map gives its
	 * NAME_KEY and a string is returned as it is. Without a current directory the result is " ".
	 */
	String getFilenameForFullName(int position) {
        String item;
		HashMap<String, Object> list = GlobalData.getCurrentDir(prev_mode);
        if (list != null) {
        	Object obj_item = list.get(String.format("%d", position));
    		if (obj_item instanceof HashMap<?, ?>) {
    			item = (String)((HashMap<?, ?>)obj_item).get(NAME_KEY);
    		}
    		else {
    			item = (String)obj_item; 
    		}
        } else {
        	item = " ";
        }
        
        return item;
	}
	
	/**
	 * Row text always comes from GlobalData for the current navigation mode, never from filelist.
	 * Any other mode yields a single space.
	 */
	private String getModel(int position) {
		String item = " ";
		
		ListNaviMode naviMode = GlobalData.getCurrentNaviMode();
		if (naviMode == ListNaviMode.FILE_NAVI_MODE) {
	  		ArrayList<String> cur_list = GlobalData.getFileList(prev_mode);
			if (cur_list != null)
				item = cur_list.get(position);
	  	} else if (naviMode == ListNaviMode.FULL_NAVI_MODE) {
	  		item = getFilenameForFullName(position);
	  	}
		
		return item;
	}
	
	/**
	 * This grows or shrinks filelist to received_size, and keeps the Play selection list the same
	 * length in playlist mode outside A2DP. With 10 rows, 14 received adds 4, 7 received removes
	 * the last 3, and 0 received clears the list.
	 */
	private void updateFilelist(int filelist_size, int received_size) {
    	Play play_mode = (Play) GlobalData.getMode(prev_mode);
		if (received_size <= 0) {
			filelist.clear();
			if ((play_mode != null) && (prev_mode != GlobalData.display_mode.A2DP_MODE)
					&& GlobalData.getCurrentPlaylistMode())
				play_mode.delAllSelected();
		} else if (received_size > filelist_size) {
			int add_size = received_size - filelist_size;
					
			for (int k = 0; k < add_size; k++) {
				filelist.add(" ");
				if ((play_mode != null) && (prev_mode != GlobalData.display_mode.A2DP_MODE)
						&& GlobalData.getCurrentPlaylistMode())
					play_mode.addSelected(false);
			}
		} else {
			int del_size = filelist_size - received_size;
			for (int k = 0; k < del_size; k++) {
				// Rows are removed from the end, so the index passed to delSelected is the row
				// that was just removed.
				int index = filelist.size() - 1;
				filelist.remove(index);
				if ((play_mode != null) && (prev_mode != GlobalData.display_mode.A2DP_MODE)
						&& GlobalData.getCurrentPlaylistMode())
					play_mode.delSelected(index);
			}
		}		
	}
    
    public void refreshList() {	    		
    	
    	if (GlobalData.isBTConnected() && (prev_mode != GlobalData.display_mode.A2DP_MODE)) {
    		
	    	// For the Bluetooth source, resizing runs under filelist's lock, and only when the
	    	// user is neither touching nor scrolling the list.
	    	synchronized(filelist) {
	    		// Skip the refresh while the user is touching or scrolling the list.
	    		if ((list_touched == false) && (list_scrolling == false)) {
	    			// Clicks and touches are blocked and the shared refresh flag is set while rows
	    			// change. onItemClick and FileListView.onTouchEvent both check that flag.
	    			list.setClickable(false);
	    			
	    			if (prev_mode != GlobalData.display_mode.A2DP_MODE)
	    				GlobalData.GetBluetoothCommandService().getCmd860().setFileListRefresh(true);
		    		
		    		filelistAdapter.setNotifyOnChange(true);
		    		
		    		ListNaviMode naviMode = GlobalData.getCurrentNaviMode();
					if (naviMode == ListNaviMode.FILE_NAVI_MODE) {
				  		int filelist_size = filelist.size();
				  		ArrayList<String> cur_list = GlobalData.getFileList(prev_mode);
				  		if (cur_list != null) {
				  			int received_size = cur_list.size();
							updateFilelist(filelist_size, received_size);
				  		}
				  	} else if (naviMode == ListNaviMode.FULL_NAVI_MODE) {
		    			HashMap<String, Object> list = GlobalData.getCurrentDir(prev_mode);
		    			int filelist_size = filelist.size();
		    			int received_size = GlobalData.getFilelistSizeForFullNaviMode(list);

		    			// The row count is capped at the directory's stated total. For example, 60
		    			// received entries with PWDTOTAL "50" show 50 rows.
		    			String total = (String)GlobalData.getCurrentDir(prev_mode).get(FileList.PWDTOTAL_KEY);

		    			if (total != null) {
		    				int total_size= Integer.parseInt(total);
			    			if (received_size > total_size) {
								received_size= total_size;
			    			}
		    			}
		    			updateFilelist(filelist_size, received_size);
				  	}

		    		// A single notify after the resize redraws every row once, however many rows
		    		// were added or removed.
		    		filelistAdapter.notifyDataSetChanged();
		    		filelistAdapter.setNotifyOnChange(false);
		    		
		    		if (prev_mode != GlobalData.display_mode.A2DP_MODE)
		    			GlobalData.GetBluetoothCommandService().getCmd860().setFileListRefresh(false);
		    		
		    		list.setClickable(true);
	    		} else {
	    			// The update stays pending, so the timer posts the refresh again once the
	    			// list is let go.
	    			GlobalData.GetBluetoothCommandService().getCmd860().setFileListUpdate(true);
	    		}
    		}
    	} else {
    		// For local sources, only a redraw is needed, because row count and text already come
    		// from GlobalData.
    		filelistAdapter.setNotifyOnChange(true);
    		filelistAdapter.notifyDataSetChanged();
    		filelistAdapter.setNotifyOnChange(false);

    		if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE)
    			displayParentTitle();	    		
    	}
    }

	Rect main_rect = null;
    /**
     * The visible window frame is measured on the first call and cached. Later calls return the
     * same Rect object.
     */
    Rect getMainRect() {
    	if (main_rect == null) {
    		main_rect = new Rect();
    		Window win = getCurActivity().getWindow();
    		win.getDecorView().getWindowVisibleDisplayFrame(main_rect);
    	}
    	return main_rect;
    }
    
    /**
     * This is true only in folder mode when the entry at key "position" is a nested map. The
     * adapter uses it to show the folder icon.
     */
    public boolean isSelectedDir(int position) {
    	if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) {
    		HashMap<String, Object> list = GlobalData.getCurrentDir(prev_mode);
    		Object item = list.get(String.format("%d", position));
    		if (item instanceof HashMap<?, ?>)
    			return true;
    	}
    	return false;
    }
    
    public void enterParentDir() {
  		if (GlobalData.getCurrentDir(prev_mode) != GlobalData.getFullList(prev_mode)) {
			// The order matters. Once the current directory is set to its parent, the next line
			// reads PARENT_KEY from that new directory. For example, at B inside A inside root,
			// current becomes A and parent becomes root.
			GlobalData.setCurrentDir((HashMap<String, Object>) GlobalData.getCurrentDir(prev_mode).get(FileList.PARENT_KEY), prev_mode);
			GlobalData.setParenttDir((HashMap<String, Object>) GlobalData.getCurrentDir(prev_mode).get(FileList.PARENT_KEY), prev_mode);
	  		
			if (GlobalData.isBTConnected() && (prev_mode != GlobalData.display_mode.A2DP_MODE))
				showProgressBar(true);
			
	  		// The title and the back button follow the directory just entered, and the button is
	  		// hidden once the root is reached.
	  		display_navigation_title(((String) GlobalData.getCurrentDir(prev_mode).get(FileList.NAME_KEY)).trim());
	  		
	  		if (GlobalData.getCurrentDir(prev_mode) == GlobalData.getFullList(prev_mode)) {
	  			back_btn.setVisibility(View.INVISIBLE);
	  		}
	  		
	  		// The adapter is notified twice, first with zero rows and then with the new
	  		// directory's placeholder count.
	  		filelist.clear();
	  		filelistAdapter.setNotifyOnChange(true);
			filelistAdapter.notifyDataSetChanged();
			filelistAdapter.setNotifyOnChange(false);

	  		reloadFilelistForFullNaviMode();
	  		filelistAdapter.setNotifyOnChange(true);
			filelistAdapter.notifyDataSetChanged();
			filelistAdapter.setNotifyOnChange(false);

	  		list.setSelection(0);
  		}    	
    }
    
    public void enterSubDir(HashMap<String, Object> rowData) {
    	// The parent is stored before the current directory changes, because getCurrentDir still
    	// returns the old folder here. The child's PARENT_KEY then links back to it so
    	// enterParentDir can climb up.
    	GlobalData.setParenttDir(GlobalData.getCurrentDir(prev_mode), prev_mode);
    	GlobalData.setCurrentDir(rowData, prev_mode);
		GlobalData.getCurrentDir(prev_mode).put(FileList.PARENT_KEY, GlobalData.getParentDir(prev_mode));
		
		if (GlobalData.isBTConnected() && (prev_mode != GlobalData.display_mode.A2DP_MODE))
			showProgressBar(true);
		
  		display_navigation_title(((String) GlobalData.getCurrentDir(prev_mode).get(FileList.NAME_KEY)).trim());
  		// A folder entered from a row is below the root, so back is always offered here.
  		back_btn.setVisibility(View.VISIBLE);
  		
  		filelist.clear();
  		filelistAdapter.setNotifyOnChange(true);
		filelistAdapter.notifyDataSetChanged();
		filelistAdapter.setNotifyOnChange(false);

  		reloadFilelistForFullNaviMode();
  		
  		filelistAdapter.setNotifyOnChange(true);
		filelistAdapter.notifyDataSetChanged();
		filelistAdapter.setNotifyOnChange(false);

  		list.setSelection(0);
    }

    /**
     * This acts only for A2DP. It resets the playing index to 0 and the name to " ", asks A2DPPlay
     * to play the ticked selection, stops polling and returns to A2DP mode.
     */
    void ChangeModeForA2dpPlaylistPlay() {
    	if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
    		GlobalData.setCurrentFileIndex(0, prev_mode);
    		GlobalData.setCurrentPlayingFileName(" ", prev_mode);
    		A2DPPlay mode = (A2DPPlay) GlobalData.getMode(prev_mode);
    		if (mode != null) {
    			mode.getHandler().sendMessage(mode.getHandler().obtainMessage(A2DPPlay.MESSAGE_PLAY_SELECTION_MODE));
    		}
    		// As on the other ways out, the polling task stops before leaving.
    		timer.cancel();
        	ChangeMode(prev_mode);
    	}
    }
    
    public void ChangeModeForFileSelection(int position) {

		// The row text is captured before leaving, because getModel reads directory state that the
		// next mode may change.
		filename_selected = getModel(position);

  		boolean a2dp = false;
  		if (prev_mode == GlobalData.display_mode.A2DP_MODE)
  			a2dp = true;
  		else
  			a2dp = false;
  		
		// The index is stored locally when Bluetooth is down or the source is A2DP. The file name
		// is stored here only when Bluetooth is down.
		if (!GlobalData.isBTConnected() || (prev_mode == GlobalData.display_mode.A2DP_MODE)) {
			GlobalData.setCurrentFileIndex(position, prev_mode);
			if (!GlobalData.isBTConnected())	GlobalData.setCurrentPlayingFileName(filename_selected, prev_mode);
		}
		
		create_flag = false;
  		timer.cancel();
  		showProgressBar(false);
  		ChangeMode(prev_mode);
  		
		// For A2DP, the playing name is taken from A2DPPlay and playback is requested after
		// ChangeMode has already switched modes.
		if (a2dp == true) {
    		A2DPPlay mode = (A2DPPlay) GlobalData.getMode(prev_mode);
    		if (mode != null) {
        		GlobalData.setCurrentPlayingFileName(mode.getFileName(position), prev_mode);
    			mode.getHandler().sendMessage(mode.getHandler().obtainMessage(A2DPPlay.MESSAGE_PLAY_SELECTION));
    		}
		}
  	}

  	/**
  	 * This tears down the same way as a file selection but stores no index or name. The quit
  	 * button and the back key both use it.
  	 */
  	public void ChangeModeForExitButton() {
  		create_flag = false;
  		timer.cancel();
  		showProgressBar(false);
		ChangeMode(prev_mode);
	} 	

  	void display_navigation_title(String title) {
  		navigation_title.setText(title);
  		// The title is sized against the title layout's width at the moment of the call, with
  		// 30.0F passed to the inherited fitTextSize.
  		fitTextSize(parent_title.getWidth(), navigation_title, title, 30.0F);
  	}
  	
  	void displayParentTitle() {
  		// This applies only to Bluetooth folder navigation outside A2DP. A missing directory or
  		// name shows " ".
  		if (GlobalData.isBTConnected() && (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) &&
  				(prev_mode != GlobalData.display_mode.A2DP_MODE)) {
  			HashMap<String, Object> dir = GlobalData.getCurrentDir(prev_mode);
  			String title = null;
  			if (dir != null)
  				title = (String)dir.get(FileList.NAME_KEY);
  			if (title == null)
  				title = " ";
  			else
  				title = title.trim();
  			
  			display_navigation_title(title);
  		}
  	}
  	
  	@Override
  	void BackKeyUp() {
  		// The timer is cancelled and the mode changed before the superclass handles the back key.
  		ChangeModeForExitButton();
  		super.BackKeyUp();
  	}

	@Override
	public void onPauseAction() {
		// No extra work happens on pause, and the polling timer is not cancelled here.
		return;	
	}
  	
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case MESSAGE_REFRESH_LIST:
			refreshList();
			break;
			
		case MESSAGE_FILE_SELECTION:
			
			ChangeModeForFileSelection(msg.getData().getInt(KEY_FILE_SELECTION));
			break;
			
		case MESSAGE_ENTER_PARENT_DIR:
			enterParentDir();
			break;
			
		case MESSAGE_ENTER_SUB_DIR:
    		// The sender passes a one-based index, so a value of 3 reads key "2". If that entry is
    		// not a folder map, the message is ignored.
    		int position = msg.getData().getInt(KEY_ENTER_SUB_DIR) - 1;
			Object item = GlobalData.getCurrentDir(prev_mode).get(String.format("%d", position));
			if (item instanceof HashMap<?, ?>) {
				enterSubDir((HashMap<String, Object>)item);
			}
			break;
			
		case MESSAGE_DISPLAY_PARENT_TITLE:
			displayParentTitle();
			break;
			
		case MESSAGE_SHOW_PROGRESSBAR:			
			showProgressBar(msg.getData().getBoolean(KEY_SHOW_PROGRESS));
			break;
						
		default:
			break;
		}
		// Every message, matched or not, is also passed to the superclass handler.
		super.handleMessage(msg);
	}
  	
  	/**
  	 * This list view feeds touch and scroll state into the outer flags that refreshList checks
  	 * before resizing rows.
  	 */
  	class FileListView extends ListView implements AbsListView.OnScrollListener {
		public FileListView(Context context) {
			super(context);
			setOnScrollListener(this);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// DOWN sets the touch flag and UP or CANCEL clears it. MOVE leaves the flag unchanged.
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
				list_touched = false;
			else if (ev.getAction() == MotionEvent.ACTION_DOWN)
				list_touched = true;
				
			// While a Bluetooth refresh is running, every touch is consumed without effect, so the
			// list neither scrolls nor clicks.
			if (GlobalData.isBTConnected() && 
					(prev_mode != GlobalData.display_mode.A2DP_MODE) &&
					(GlobalData.GetBluetoothCommandService().getCmd860().isFileListRefresh() == true)) {  				
				return true;
			} else {
				return super.onTouchEvent(ev);	
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only a finger-driven scroll sets the flag and only IDLE clears it, so a fling keeps
			// refreshes postponed until the list comes to rest.
			if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				list_scrolling = true;
			}
			else if (scrollState == SCROLL_STATE_IDLE) {
				list_scrolling = false;
			}
		}
  	}
	
    /**
     * The adapter holds the placeholder strings only for the row count. Every row's text, icons
     * and ticks are rebuilt from GlobalData and Play on each getView call.
     */
    class FileListAdapter extends ArrayAdapter<String> {
    	FileListAdapter(ArrayList<String> list) {
        	super(getCurActivity(), R.layout.filelist_item, list); 
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse the ViewWrapper stored in their tag, so child lookups happen
            // once per inflated row.
            View row = convertView; 
            ViewWrapper wrapper; 
 
            if (row == null) {
                LayoutInflater inflater = getCurActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.filelist_item, parent, false);
                wrapper = new ViewWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (ViewWrapper) row.getTag();
            }
            
            // Because rows are recycled, every visible property below is set on each call, in both
            // the visible and the hidden case.
            wrapper.getLabel().setText(getModel(position));
            
            if (GlobalData.getCurrentNaviMode() == ListNaviMode.FULL_NAVI_MODE) {
                if (isSelectedDir(position)) {
                	wrapper.getIconLayout().setVisibility(View.VISIBLE);
                    wrapper.getIcon().setImageResource(R.drawable.dir_icon);
                }
                else
                	wrapper.getIconLayout().setVisibility(View.GONE);
            } else {
            	wrapper.getIconLayout().setVisibility(View.GONE);
            }
            
            // A2DP rows use 25-point text, a 50-pixel height and 42×42 album art from A2DPPlay.
            // The label gets less left padding when the art is shown.
            if (prev_mode == GlobalData.display_mode.A2DP_MODE) {
                wrapper.getLabel().setTextSize(25);
                wrapper.getLabel().setHeight(50);

                ImageView album_art = wrapper.getAlbumArt();
                if (album_art != null) {
        			A2DPPlay play_mode = (A2DPPlay) GlobalData.getMode(prev_mode);
        			if (play_mode != null) {
	                	Bitmap bitmap = play_mode.get_album_art(position, 42, 42);
	                	album_art.setImageBitmap(bitmap);
	                	album_art.setVisibility(View.VISIBLE);
	                	wrapper.getLabel().setPadding(5, 3, 3, 0);
        			} else {
        				album_art.setVisibility(View.GONE);
	                	wrapper.getLabel().setPadding(20, 3, 3, 0);
        			}
                }
                
                ImageView check_icon = wrapper.getCheck();
                if (check_icon != null) {
                	if (GlobalData.getCurrentPlaylistMode() == true) {
	                	// Tick marks appear only in playlist mode, and they follow the Play
	                	// selection flag for this row.
	                	if (IsSelected(position)) {
	                		check_icon.setImageResource(R.drawable.checkmark_icon);
	                		check_icon.setVisibility(View.VISIBLE);
	                	} else {
	                		check_icon.setVisibility(View.GONE);
	                	}
                	} else {
	            		check_icon.setVisibility(View.GONE);
                	}
                }
            } else {
            	// Rows for sources other than A2DP use 32-point text and hide the album art and
            	// tick mark.
            	TextView label = wrapper.getLabel();
            	if (label != null) {
            		label.setTextSize(32);
            		label.setPadding(20, 3, 3, 0);
            	}
                
                ImageView album_art = wrapper.getAlbumArt();
        		if (album_art != null)
        			album_art.setVisibility(View.GONE);

        		ImageView check_icon = wrapper.getCheck();
                if (check_icon != null) {
            		check_icon.setVisibility(View.GONE);
                }
			}
			return row;
        }
    }
    
    /**
     * This caches each child view of a row on its first lookup. A child that is not found stays
     * null and is looked up again on the next call.
     */
    class ViewWrapper {
    	TextView label = null;
    	ImageView icon = null;
    	RelativeLayout icon_layout = null;
    	ImageView album_art = null;
    	ImageView check = null;
        View base;
 		ViewWrapper(View base) {
            this.base = base;
            label = null;
            icon = null;
            icon_layout = null;
            album_art = null;
            check = null;
        }
        TextView getLabel() {
        	if (label == null) {
        		label = (TextView)base.findViewById(R.id.filelist_item_label);
        	}
        	return label;
        } 
        ImageView getIcon() {
        	if (icon == null) {
        		icon = (ImageView)base.findViewById(R.id.filelist_item_dir_icon);
        	}
        	return icon;
        } 
        RelativeLayout getIconLayout() {
        	if (icon_layout == null) {
        		icon_layout = (RelativeLayout)base.findViewById(R.id.filelist_item_dir_icon_layout);
        	}
        	return icon_layout;
        } 
        ImageView getAlbumArt() {
        	if (album_art == null) {
        		album_art = (ImageView)base.findViewById(R.id.filelist_item_album_art);
        	}
        	return album_art;
        }
        ImageView getCheck() {
        	if (check == null) {
        		check = (ImageView)base.findViewById(R.id.filelist_item_checkmark_icon);
        	}
        	return check;
        } 
    }
	
    /**
     * The quit icon leaves through the same teardown as the back key, without selecting a file.
     */
    class QuitButtonClickAction implements View.OnClickListener {
		@Override
			public void onClick(View v) {
				ChangeModeForExitButton(); 												
			}        		
	}

    /**
     * Show the progress bar of the file list while its data
     * is loaded and refreshed.
     */
    @Override
    void showProgressBar(boolean show) {
		// The inherited progressbar field is pointed at this layout's bar before the superclass
		// shows or hides it.
		progressbar = (ProgressBar)getCurView().findViewById(R.id.filelist_progressbar);
		super.showProgressBar(show);
    }		
}
