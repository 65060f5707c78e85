/*
 * Keeps the app's shared state in static fields and provides helpers around it: tracking of the
 * display mode with integer codes, and per-source (SD, USB, A2DP) file lists, indexes, directories
 * and now-playing data. It also holds the user equalizer bands and sets up the Bluetooth command
 * service. Most per-source accessors come in pairs whose no-argument form uses current_mode, so
 * changeDisplayMode must have selected the source first, and the list setters only fill
 * FileListInfo objects that setFileListInfo has already stored. When Bluetooth is off, startup
 * runs through StartBTCommandService, an enable request, BTActivityResult and setupBTCommand;
 * service events arrive through BTCommandHandleMessage, which forwards them to the current Mode's
 * activity handler. Peaking EQ coefficients are computed as doubles and then converted to 24-bit
 * fixed point. sendSystemInfo retries on a 500 ms timer until the link is idle, then starts
 * sendLanguageSetting, which retries the same way.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * All state lives in static fields, so every activity, handler and timer thread in the process
 * reads and writes the same values; none of the accessors is synchronized.
 */
public final class GlobalData {
	// Debugging
	private static final boolean D = true;
	private static final String TAG = "GlobalData";
	
	/**
	 * Screen and source modes; NONE is what Int2DisplayMode returns for unknown codes. The integer
	 * codes of displayMode2Int do not follow declaration order (A2DP_SETTING_MODE is 17 and
	 * A2DP_PLAY_SETTING_MODE is 18), so use those methods rather than ordinal() when a numeric
	 * form is needed.
	 */
	enum display_mode {	
		MAIN_MODE,
		SD_MODE,
		USB_MODE,
		FILELIST_MODE,
		AUX_MODE,
		CLOCK_MODE,
		LANG_MODE,
		INFO_MODE,
		SETTING_MODE,
		EQ_SETTING_MODE,
		PLAY_SETTING_MODE,
		USER_EQ_SETTING_MODE,
		FREQ_SETTING_MODE,
		BALANCE_SETTING_MODE,
		TIME_SETTING_MODE,
		A2DP_MODE,
		A2DP_PLAY_SETTING_MODE,
		A2DP_SETTING_MODE,
		AUX2_MODE,
		RADIO_MODE,
		RDS_SETTING_MODE,
		TUNER_SETTING_MODE,
		NONE
	};
	/**
	 * Equalizer presets; their names match the USER_EQ_FLAT and USER_EQ_PRESET strings below.
	 */
	enum CurrentEQ {
		FLAT,
		PS1,
		PS2,
		PS3
	};
	/**
	 * Playback order options, each with a matching display string among the STATUS_ constants
	 * below.
	 */
	enum CurrentRepeatMode {
		REPEAT_ALL,
		REPEAT_ONE,
		REPEAT_FOLDER,
		REPEAT_PLAYLIST,
		SHUFFLE_ALL,
		SHUFFLE_FOLDER,
		SHUFFLE_PLAYLIST,
		INTRO_ALL,
		INTRO_FOLDER,
		INTRO_PLAYLIST
	};
	public static String TNN_VERSION;

	// Intent request codes
    public static final int REQUEST_CONNECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;

    // Message types sent from the BluetoothCommandService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothCommandService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
	
    /**
     * Has five %s slots: heading, app version, head-unit version, then two values for the closing
     * sentence; INFO_FORMAT below takes four and drops the head-unit line.
     */
    public static final String ALLINFO_FORMAT ="%s\n"
            + "APP VERSION %s\n"
            + "HEADUNIT VERSION %s\n\n"
            + "%s operates mini Hi-Fi Audio '%s' with Bluetooth.";
    public static final String INFO_FORMAT ="%s\n"
            + "VERSION %s\n\n"
            + "%s operates mini Hi-Fi Audio '%s' with Bluetooth.";
    public static final String TRAFFIC_STATE_POPUP_TITLE = "TRAFFIC State";
    public static final String TRAFFIC_STATE_POPUP_MSG = "DO NOT CHANGE MODE";
	//File List
	public static final String FILELIST_POSITION_SELECTED = "position_selected";
	public static final String FILELIST_FILENAME_SELECTED = "filename_selected";
	//Setting
	public static final String SETTING_PREV_MODE = "setting_prev_mode";
	public static final String USER_EQ_FLAT = "FLAT";
	public static final String USER_EQ_PRESET1 = "PS1";
	public static final String USER_EQ_PRESET2 = "PS2";
	public static final String USER_EQ_PRESET3 = "PS3";
	/**
	 * Default centre frequencies in Hz for the seven user EQ bands, in ascending order;
	 * getFreqString renders them as 60, 150, 400, 1.0K, 2.4K, 6K and 15K.
	 */
	public static final int USER_EQ_FREQ1_DEFAULT = 60;
	public static final int USER_EQ_FREQ2_DEFAULT = 150;
	public static final int USER_EQ_FREQ3_DEFAULT = 400;
	public static final int USER_EQ_FREQ4_DEFAULT = 1000;
	public static final int USER_EQ_FREQ5_DEFAULT = 2400;
	public static final int USER_EQ_FREQ6_DEFAULT = 6000;
	public static final int USER_EQ_FREQ7_DEFAULT = 15000;
	public static final int USER_EQ_FREQ_LEVEL_1 = 100;
	public static final int USER_EQ_FREQ_LEVEL_5 = 150;
	public static final int USER_EQ_FREQ_LEVEL_10 = 300;
    /**
     * getFreqString switches to whole-kilohertz labels at LEVEL_100 (3000 Hz) and clamps its input
     * to LEVEL_MAX (20000 Hz).
     */
    public static final int USER_EQ_FREQ_LEVEL_100 = 3000;
    public static final int USER_EQ_FREQ_LEVEL_MAX = 20000;

    /**
     * Display text for each CurrentRepeatMode value.
     */
    public static final String STATUS_REPEAT_ALL = "REPEAT ALL";
    public static final String STATUS_REPEAT_ONE = "REPEAT ONE";
    public static final String STATUS_REPEAT_FOLDER = "REPEAT FOLDER";
    public static final String STATUS_REPEAT_PLAYLIST = "REPEAT PLAYLIST";
    public static final String STATUS_SHUFFLE_ALL = "SHUFFLE ALL";
    public static final String STATUS_SHUFFLE_FOLDER = "SHUFFLE FOLDER";
    public static final String STATUS_SHUFFLE_PLAYLIST = "SHUFFLE PLAYLIST";
    public static final String STATUS_INTRO_ALL = "INTRO ALL";
    public static final String STATUS_INTRO_FOLDER = "INTRO FOLDER";
    public static final String STATUS_INTRO_PLAYLIST = "INTRO PLAYLIST";
      
    /**
     * Last selected file index for each source; getCurrentFileIndex and setCurrentFileIndex pick
     * one by display mode.
     */
    public static int sd_file_index = 0;
    public static int usb_file_index = 0;
    public static int a2dp_file_index = 0;
    /**
     * current_mode selects which source's lists, indexes and directories the no-argument accessors
     * use. These fields are public, so writing them directly skips the prev_mode bookkeeping done
     * by changeDisplayMode.
     */
    public static display_mode current_mode = display_mode.MAIN_MODE; 
    public static display_mode prev_mode = display_mode.MAIN_MODE;
    /**
     * Mode to return to when leaving settings; it is set on its own, apart from prev_mode.
     */
    public static display_mode setting_prev_mode = display_mode.MAIN_MODE;

    /**
     * Filled from the DEVICE_NAME extra of MESSAGE_DEVICE_NAME in BTCommandHandleMessage.
     */
    private static String mConnectedDeviceName = null;
    /**
     * Created by setupBTCommand; isBTConnected, sendMessage, StopBTCommandService and
     * CheckStartBTCommandService treat null as no service.
     */
    private static BluetoothCommandService mCommandService = null;
	/**
	 * Held as a Context but cast to Activity in StartBTCommandService, so it must be an Activity
	 * whenever Bluetooth has to be enabled; it is also the context for the command service and for
	 * toasts.
	 */
	private static Context currentActivity = null;
	private static TNNBTDeviceConnect mTNNBTDeviceConnect = null;
	private static boolean bDiscoveringDevice = false;
	/**
	 * Starts as a single space rather than null, so callers formatting it get a non-null string
	 * before the head unit reports a version.
	 */
	public static String headUnitVersion = " ";
    
	/**
	 * Records the outgoing mode in prev_mode only when the mode really changes, so a repeated call
	 * keeps the earlier history: MAIN then SD then SD leaves prev_mode at MAIN.
	 */
	public static void changeDisplayMode(display_mode mode) {
    	if(current_mode != mode){
    		prev_mode = current_mode;
    		current_mode = mode;
    	}
    }
    public static display_mode getCurrentDisplayMode(){
    	return current_mode;
    }
    public static display_mode getPrevDisplayMode(){
    	return prev_mode;
    }
    public static void setSettingDisplayMode(display_mode mode){
    	setting_prev_mode = mode;    	
    }
    public static display_mode getSettingPrevDisplayMode(){
    	return setting_prev_mode;
    }
    /**
     * Maps each mode to a fixed code from 1 to 22 through the if chain; NONE, the only value not
     * listed, yields 0. Int2DisplayMode is the inverse, so SD_MODE goes to 2 and 2 comes back as
     * SD_MODE.
     */
    public static int displayMode2Int(display_mode mode){
    	int index = 0;
    	if(mode == display_mode.MAIN_MODE)
    		index = 1;
    	else if(mode == display_mode.SD_MODE)
    		index = 2;
    	else if(mode == display_mode.USB_MODE)
    		index = 3;
    	else if(mode == display_mode.FILELIST_MODE)
    		index = 4;
    	else if(mode == display_mode.AUX_MODE)
    		index = 5;
    	else if(mode == display_mode.CLOCK_MODE)
    		index = 6;
    	else if(mode == display_mode.LANG_MODE)
    		index = 7;
    	else if(mode == display_mode.INFO_MODE)
    		index = 8;
    	else if(mode == display_mode.SETTING_MODE)
    		index = 9;
    	else if(mode == display_mode.EQ_SETTING_MODE)
    		index = 10;
    	else if(mode == display_mode.PLAY_SETTING_MODE)
    		index = 11;
    	else if(mode == display_mode.USER_EQ_SETTING_MODE)
    		index = 12;
    	else if(mode == display_mode.FREQ_SETTING_MODE)
    		index = 13;
    	else if(mode == display_mode.BALANCE_SETTING_MODE)
    		index = 14;
    	else if(mode == display_mode.TIME_SETTING_MODE)
    		index = 15;
    	else if(mode == display_mode.A2DP_MODE)
    		index = 16;
    	else if(mode == display_mode.A2DP_SETTING_MODE)
    		index = 17;
    	else if(mode == display_mode.A2DP_PLAY_SETTING_MODE)
    		index = 18;
    	else if(mode == display_mode.AUX2_MODE)
    		index = 19;
    	else if(mode == display_mode.RADIO_MODE)
    		index = 20;
    	else if(mode == display_mode.RDS_SETTING_MODE)
    		index = 21;
    	else if(mode == display_mode.TUNER_SETTING_MODE)
    		index = 22;    	
    	return index;    	
    }
    /**
     * Inverse of displayMode2Int; 0, negatives and anything above 22 give NONE, so a NONE result
     * marks a code outside the table.
     */
    public static display_mode Int2DisplayMode(int mode){
    	display_mode index = display_mode.NONE;
    	switch(mode){
    		case 1:
    			index = display_mode.MAIN_MODE;
    			break;
    		case 2:
    			index = display_mode.SD_MODE;
    			break;
    		case 3:
    			index = display_mode.USB_MODE;
    			break;
    		case 4:
    			index = display_mode.FILELIST_MODE;
    			break;
    		case 5:
    			index = display_mode.AUX_MODE;
    			break;
    		case 6:
    			index = display_mode.CLOCK_MODE;
    			break;
    		case 7:
    			index = display_mode.LANG_MODE;
    			break;
    		case 8:
    			index = display_mode.INFO_MODE;
    			break;
    		case 9:
    			index = display_mode.SETTING_MODE;
    			break;
    		case 10:
    			index = display_mode.EQ_SETTING_MODE;
    			break;
    		case 11:
    			index = display_mode.PLAY_SETTING_MODE;
    			break;
    		case 12:
    			index = display_mode.USER_EQ_SETTING_MODE;
    			break;
    		case 13:
    			index = display_mode.FREQ_SETTING_MODE;
    			break;
    		case 14:
    			index = display_mode.BALANCE_SETTING_MODE;
    			break;
    		case 15:
    			index = display_mode.TIME_SETTING_MODE;
    			break;
    		case 16:
    			index = display_mode.A2DP_MODE;
    			break;
    		case 17:
    			index = display_mode.A2DP_SETTING_MODE;
    			break;
    		case 18:
    			index = display_mode.A2DP_PLAY_SETTING_MODE;
    			break;
    		case 19:
    			index = display_mode.AUX2_MODE;
    			break;
    		case 20:
    			index = display_mode.RADIO_MODE;
    			break;
    		case 21:
    			index = display_mode.RDS_SETTING_MODE;
    			break;
    		case 22:
    			index = display_mode.TUNER_SETTING_MODE;
    			break;
    	}
    	return index;
    }

    /**
     * Uses current_mode, so the result depends on the last changeDisplayMode call.
     */
    public static ArrayList<String> getFileList(){
    	return getFileList(current_mode);
    }
    /**
     * Returns the list held in the mode's file-navigation FileListInfo. The result is null for any
     * mode other than SD, USB and A2DP, or when setFileListInfo has not yet stored that source's
     * info. The cast expects these infos to hold an ArrayList in their list field, while the
     * full-navigation infos hold a HashMap (see getFullList).
     */
    public static ArrayList<String> getFileList(display_mode mode){
    	
    	if (mode == display_mode.SD_MODE && sd_file_list_info != null) {
			return (ArrayList<String>) sd_file_list_info.list;
		}
		if (mode == display_mode.USB_MODE&& usb_file_list_info != null) {
			return (ArrayList<String>) usb_file_list_info.list;
		}
		if (mode == display_mode.A2DP_MODE&& a2dp_file_list_info != null) {
			return (ArrayList<String>) a2dp_file_list_info.list;
		}
    	return null;
    }

    public static void setFileList(ArrayList<String> list){
    	setFileList(list,current_mode);
    }
    
	/**
	 * Stores into the existing info object for the mode; if setFileListInfo has not supplied one
	 * yet, or the mode is not a file source, the list is dropped without notice.
	 */
	public static void setFileList(ArrayList<String> list, display_mode mode) {
		if (mode == display_mode.SD_MODE && sd_file_list_info != null) {
			sd_file_list_info.list = list;
		}else if (mode == display_mode.USB_MODE&& usb_file_list_info != null) {
			usb_file_list_info.list = list;
		}else if(mode == display_mode.A2DP_MODE&& a2dp_file_list_info != null) {
			a2dp_file_list_info.list = list;
		}
	}
    public static int getCurrentFileIndex(){
    	return getCurrentFileIndex(current_mode);
    }
    /**
     * Returns -1 for modes other than SD, USB and A2DP.
     */
    public static int getCurrentFileIndex(display_mode mode){
    	int index=-1;
    	if(mode == display_mode.SD_MODE){
    		index = sd_file_index;
    	}else if(mode == display_mode.USB_MODE){
    	    index = usb_file_index;
    	}else if(mode == display_mode.A2DP_MODE){
    		index = a2dp_file_index;
    	}
    	return index;
    }
    public static void setCurrentFileIndex(int index){
    	setCurrentFileIndex(index, current_mode);
    }
    /**
     * Ignored for modes other than the three file sources.
     */
    public static void setCurrentFileIndex(int index, display_mode mode){
    	if(mode == display_mode.SD_MODE){
    		sd_file_index = index;
    	}else if(mode == display_mode.USB_MODE){
    		usb_file_index = index;
    	}else if(mode == display_mode.A2DP_MODE){
    		a2dp_file_index = index;
    	}
    }
    public static ArrayList<String> getSelectionList(){
    	return getSelectionList(current_mode);
    }
    /**
     * Same lookup as getFileList, but returns the info's selection_list; the result is null under
     * the same conditions.
     */
    public static ArrayList<String> getSelectionList(display_mode mode){
    	if(mode == display_mode.SD_MODE && sd_file_list_info != null){
    		return (ArrayList<String>) sd_file_list_info.selection_list;
    	}
    	if(mode == display_mode.USB_MODE&& usb_file_list_info != null){
    		return (ArrayList<String>) usb_file_list_info.selection_list;
    	}
    	if(mode == display_mode.A2DP_MODE&& a2dp_file_list_info != null){
    		return (ArrayList<String>) a2dp_file_list_info.selection_list;
    	}
    	return null;
    }

	/**
	 * Sort key for the A2DP list; TITLE is the starting value of a2dp_sorting.
	 */
	enum a2dp_sort_mode {
		FILENAME, TITLE, ARTIST, ALBUM, GENRE
	};
    
    /**
     * Range selectors passed as nLeftBits to ftool_DoubleToFixedPoint: each value moves that many
     * bits from the 23 fraction bits to the integer part, giving scales of 2^23, 2^22 and 2^21.
     * CR_NSUPPORTED is the first value that ftool_ConvertCoefToFixedPoint rejects.
     */
    public static class coeffRanges
    {
    	final static int CR_M1P1 		= 0;
    	final static int CR_M2P2 		= 1;
    	final static int CR_M4P4 		= 2;
    	final static int CR_NSUPPORTED	= 3;
    }

    public static String GetConnectedDeviceName(){
    	return mConnectedDeviceName;
    }
    public static void SetConnectedDeviceName(String deviceName){
    	mConnectedDeviceName = deviceName;
    }
    public static BluetoothCommandService GetBluetoothCommandService(){
    	return mCommandService;
    }
    public static void SetBluetoothCommandService(BluetoothCommandService service){
    	mCommandService = service;
    }
    /**
     * Must be set before StartBTCommandService or setupBTCommand runs, or the command service is
     * not created.
     */
    public static void SetCurrentActivity(Context context){
    	currentActivity = context;
    }
    public static Context GetCurrentActivity(){
    	return currentActivity;
    }
	public static TNNBTDeviceConnect getTNNBTDeviceConnect() {
		return mTNNBTDeviceConnect;
	}
	public static void setTNNBTDeviceConnect(TNNBTDeviceConnect mTNNBTDeviceConnect) {
		GlobalData.mTNNBTDeviceConnect = mTNNBTDeviceConnect;
	}
	public static boolean isDiscoveringDevice() {
		return bDiscoveringDevice;
	}
	public static void setDiscoveringDevice(boolean bDiscoveringDevice) {
		GlobalData.bDiscoveringDevice = bDiscoveringDevice;
	}
    /**
     * Creates the command service once, and only when an activity context is available; also
     * creates the TNNBTDeviceConnect once. Its start() is deferred by 1000 ms on a Timer thread,
     * so it runs off the calling thread a second after this method returns.
     */
    private static void setupBTCommand() {
        if (mCommandService == null && currentActivity != null) {
        	// Initialize the CommandService to perform bluetooth connections
        	mCommandService = new BluetoothCommandService(currentActivity);
        }
        if (mTNNBTDeviceConnect == null) {
        	mTNNBTDeviceConnect = new TNNBTDeviceConnect();
        	TimerTask intervalTask = new TimerTask() {
    			@Override
    			public void run() {
    				mTNNBTDeviceConnect.start();
    			}
    		};
    		Timer intervalTimer = new Timer();
    		intervalTimer.schedule(intervalTask, 1000);
        }
    }
    /**
     * Handles the two request codes and ignores any other. REQUEST_CONNECT_DEVICE needs RESULT_OK
     * and an existing service; it reads the address extra, starts the connection, then asks the
     * current activity to show its progress bar. REQUEST_ENABLE_BT sets up the service on success,
     * or shows a toast when an activity is present.
     */
    public static void BTActivityResult(BluetoothAdapter bluetoothAdapter, int requestCode, int resultCode, Intent data) {
        if(D) Log.d(TAG, "onActivityResult " + resultCode);
        switch (requestCode) {
	    	case REQUEST_CONNECT_DEVICE:
	            // When DeviceListActivity returns with a device to connect
	            if (resultCode == Activity.RESULT_OK && mCommandService != null) {
	                // Get the device MAC address
	                String address = data.getExtras()
	                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	                // Get the BluetoothDevice object
	                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
	                // Attempt to connect to the device
	                mCommandService.connect(device);
	                // The current Mode's activity is cast to HW_BTAUDIOActivity; the progress
	                // message goes to its handler with KEY_SHOW_PROGRESS set to true, and nothing
	                // is sent when that activity is null.
	                HW_BTAUDIOActivity act = (HW_BTAUDIOActivity)GlobalData.getCurMode().getCurActivity();
                    if (act != null) {
		                Message msg = act.getHandler().obtainMessage(Mode.MESSAGE_SHOW_PROGRESSBAR);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean(Mode.KEY_SHOW_PROGRESS, true);
                        msg.setData(bundle);
		                act.getHandler().sendMessage(msg);
	                }
	            }
	            break;
	
	        case REQUEST_ENABLE_BT:
	            // When the request to enable Bluetooth returns
	            if (resultCode == Activity.RESULT_OK) {
	                // Bluetooth is now enabled, so set up a session
	            	setupBTCommand();
	            } else {
	                // User did not enable Bluetooth or an error occured
	                Log.d(TAG, "BT not enabled");
	                if(currentActivity != null) {
		                Toast.makeText(currentActivity, R.string.bt_not_enabled_leaving, Toast.LENGTH_LONG).show();
	                }
	            }
	        }
    }
	/**
	 * Receives the fields of a handler message from the command service. MESSAGE_DEVICE_NAME
	 * stores the name before forwarding the same bundle, so GetConnectedDeviceName is already
	 * updated when the activity handles it. MESSAGE_STATE_CHANGE is only logged.
	 */
	public static void BTCommandHandleMessage(int what, int arg1, Bundle data) {
	    switch (what) {
	        case MESSAGE_STATE_CHANGE:
	            if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + arg1);
	            break;
	        case MESSAGE_DEVICE_NAME:
	            // save the connected device's name
	            mConnectedDeviceName = data.getString(GlobalData.DEVICE_NAME);
	            display_toast(Mode.MESSAGE_DEVICE_NAME, data);
	            Log.i(TAG, "Connected to " + mConnectedDeviceName);
	            break;
	        case MESSAGE_TOAST:
	            // MESSAGE_TOAST bundles go to the activity as MESSAGE_DISPLAY_TOAST, carrying the
	            // TOAST key.
	            display_toast(Mode.MESSAGE_DISPLAY_TOAST, data);
	            Log.i(TAG, data.getString(TOAST));
	            break;
	        }
	    }
	
	/**
     * Return true if BTCommandService is established and in the connected state
     */
    public static boolean isBTConnected() {
    	// Both a missing service and any other state count as not connected.
    	return (mCommandService != null && mCommandService.getState() == BluetoothCommandService.STATE_CONNECTED);
    }
    /**
     * Writes bytes 0 to msg_size-1 of message. The call is dropped without notice when the link is
     * not connected, message is null, or msg_size is zero or negative, so the caller gets no
     * signal of a skipped send.
     */
    public static void sendMessage(byte[] message, int msg_size) {
    	if(isBTConnected() && (message != null) && (msg_size>0)) {
    		mCommandService.write(message, 0, msg_size);
    	}
    }

    public static void StopBTCommandService() {
        if (mCommandService != null)
        	mCommandService.stop();
    }

    /**
     * Repeated calls while the service is in any state other than STATE_NONE do nothing, and
     * nothing happens when no service exists.
     */
    public static void CheckStartBTCommandService() {
        if (mCommandService != null) {
            // Only if the state is none, do we know that we haven't started already
            if (mCommandService.getState() == BluetoothCommandService.STATE_NONE) {
              // Start the Bluetooth command services
            	mCommandService.start();
            }
        }
    }
    /**
     * When Bluetooth is off and an activity is set, only the enable request is made, and setup
     * waits for its result. In every other case setup runs if there is no service yet; with
     * Bluetooth off and no activity, setupBTCommand then creates only the TNNBTDeviceConnect,
     * because the service needs an activity.
     */
    public static void StartBTCommandService(BluetoothAdapter bluetoothAdapter) {
        // If BT is not on, request that it be enabled.
        // setupBTCommand() will then be called from BTActivityResult
        if (!bluetoothAdapter.isEnabled() && currentActivity != null) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) currentActivity).startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        // Otherwise, setup the session
        } else if (mCommandService == null) {
            setupBTCommand();
        }
    }
    /**
     * Milliseconds elapsed since prev_time, which is a System.currentTimeMillis value: a prev_time
     * taken 500 ms ago returns about 500.
     */
    public static long GetInterval(long prev_time){
    	return System.currentTimeMillis() - prev_time;
    }

	/**
	 * Parent and current directory maps for each source; the getters and setters below treat every
	 * mode other than SD and USB as A2DP.
	 */
	public static HashMap<String, Object> sd_parentDir = null;
	public static HashMap<String, Object> sd_currentDir = null;
	public static HashMap<String, Object> usb_parentDir = null;
	public static HashMap<String, Object> usb_currentDir = null;
	public static HashMap<String, Object> a2dp_parentDir = null;
	public static HashMap<String, Object> a2dp_currentDir = null;

	/**
	 * Six list slots, one per source for each navigation mode: the full_list infos hold a HashMap
	 * in their list field and the file_list infos hold an ArrayList. getFileListInfo and
	 * setFileListInfo address the slots by FileList modes, the other accessors by display_mode.
	 */
	public static FileListInfo sd_full_list_info = null;
	public static FileListInfo usb_full_list_info = null;
	public static FileListInfo a2dp_full_list_info = null;
	public static FileListInfo sd_file_list_info = null;
	public static FileListInfo usb_file_list_info = null;
	public static FileListInfo a2dp_file_list_info = null;
	public static String getHeadUnitVersion() {
		return headUnitVersion;
	}
	public static void setHeadUnitVersion(String headUnitVersion) {
		GlobalData.headUnitVersion = headUnitVersion;
	}

	/**
	 * Navigation mode of the file list; it starts in file navigation.
	 */
	public static FileList.ListNaviMode current_navi_mode = FileList.ListNaviMode.FILE_NAVI_MODE;

	public static FileList.ListNaviMode getCurrentNaviMode(){
		return current_navi_mode;
	}
	public static void setCurrentNaviMode(FileList.ListNaviMode mode){
		current_navi_mode = mode;
	}
	
	public static HashMap<String, Object> getFullList() {
		return getFullList(current_mode);
	}

	/**
	 * Returns the HashMap from the mode's full-navigation info; the result is null for non-file
	 * modes or when that info is unset.
	 */
	public static HashMap<String, Object> getFullList(display_mode mode) {
		HashMap<String, Object> list = null;
		if (mode == display_mode.SD_MODE && sd_full_list_info != null) {
			list = (HashMap<String, Object>) sd_full_list_info.list;
		} else if (mode == display_mode.USB_MODE && usb_full_list_info != null) {
			list = (HashMap<String, Object>) usb_full_list_info.list;
		} else if (mode == display_mode.A2DP_MODE && a2dp_full_list_info != null) {
			list = (HashMap<String, Object>) a2dp_full_list_info.list;
		}
		return list;
	}
	
	public static void setFullList(HashMap<String, Object> list) {
		setFullList(list, current_mode);
	}
	/**
	 * Like setFileList, this drops the map when the mode's info object is missing.
	 */
	public static void setFullList(HashMap<String, Object> list, display_mode mode) {
		if (mode == display_mode.SD_MODE&& sd_full_list_info != null) {
			sd_full_list_info.list = list;
		} else if (mode == display_mode.USB_MODE&& usb_full_list_info != null) {
			usb_full_list_info.list = list;
		} else if (mode == display_mode.A2DP_MODE && a2dp_full_list_info != null) {
			a2dp_full_list_info.list = list;
		}
	}
	
	public static HashMap<String, Object> getCurrentDir() {
		return getCurrentDir(getCurrentDisplayMode());
	}
	/**
	 * Unlike the list accessors, this has no null case for non-file modes: MAIN_MODE or any other
	 * mode reads the A2DP slot.
	 */
	public static HashMap<String, Object> getCurrentDir(display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			return sd_currentDir;
		}
		if (mode == display_mode.USB_MODE) {
			return usb_currentDir;
		}
		return a2dp_currentDir;
	}
	
	public static void setCurrentDir(HashMap<String, Object> list) {
		setCurrentDir(list, getCurrentDisplayMode());
	}
	/**
	 * Any mode other than SD and USB writes the A2DP slot, so calling this from a non-file screen
	 * overwrites the A2DP directory.
	 */
	public static void setCurrentDir(HashMap<String, Object> list, display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			sd_currentDir = list;
		} else if (mode == display_mode.USB_MODE) {
			usb_currentDir = list;
		} else {
			a2dp_currentDir = list;
		}
	}
	
	public static HashMap<String, Object> getParentDir() {
		return getParentDir(getCurrentDisplayMode());
	}
	/**
	 * Falls back to the A2DP slot in the same way as getCurrentDir.
	 */
	public static HashMap<String, Object> getParentDir(display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			return sd_parentDir;
		}
		if (mode == display_mode.USB_MODE) {
			return usb_parentDir;
		}
		return a2dp_parentDir;
	}
	
	public static void setParenttDir(HashMap<String, Object> list) {
		setParenttDir(list, getCurrentDisplayMode());
	}
	/**
	 * Mirrors setCurrentDir for parent directories, with the same A2DP fallback.
	 */
	public static void setParenttDir(HashMap<String, Object> list, display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			sd_parentDir = list;
		} else if (mode == display_mode.USB_MODE) {
			usb_parentDir = list;
		} else {
			a2dp_parentDir = list;
		}
	}

	/**
	 * Selects one of the six slots by FileList's source and navigation modes, and returns null for
	 * any other pair. sendSystemInfo reads the SD and USB file-navigation slots this way.
	 */
	public static FileListInfo getFileListInfo(
			FileList.CurrentDisplayMode mode, FileList.ListNaviMode naviMode) {
		if (mode == FileList.CurrentDisplayMode.USB_DISPLAY_MODE) {
			if (naviMode == FileList.ListNaviMode.FILE_NAVI_MODE) {
				return usb_file_list_info;
			}
			if (naviMode == FileList.ListNaviMode.FULL_NAVI_MODE) {
				return usb_full_list_info;
			}
		} else if (mode == FileList.CurrentDisplayMode.SD_DISPLAY_MODE) {
			if (naviMode == FileList.ListNaviMode.FILE_NAVI_MODE) {
				return sd_file_list_info;
			}
			if (naviMode == FileList.ListNaviMode.FULL_NAVI_MODE) {
				return sd_full_list_info;
			}
		} else if (mode == FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE) {
			if (naviMode == FileList.ListNaviMode.FILE_NAVI_MODE) {
				return a2dp_file_list_info;
			}
			if (naviMode == FileList.ListNaviMode.FULL_NAVI_MODE) {
				return a2dp_full_list_info;
			}
		}
		return null;
	}
	
	/**
	 * Replaces the object in the slot. The list setters based on display_mode only modify an
	 * object already stored here, so this must run first for each source.
	 */
	public static void setFileListInfo(FileList.CurrentDisplayMode mode,
			FileList.ListNaviMode naviMode, FileListInfo info) {
		if (mode == FileList.CurrentDisplayMode.USB_DISPLAY_MODE) {
			if (naviMode == FileList.ListNaviMode.FILE_NAVI_MODE) {
				usb_file_list_info = info;
			}
			else if (naviMode == FileList.ListNaviMode.FULL_NAVI_MODE) {
				usb_full_list_info = info;
			}
		} else if (mode == FileList.CurrentDisplayMode.SD_DISPLAY_MODE) {
			if (naviMode == FileList.ListNaviMode.FILE_NAVI_MODE) {
				sd_file_list_info = info;
			}
			else if (naviMode == FileList.ListNaviMode.FULL_NAVI_MODE) {
				sd_full_list_info = info;
			}
		}
		else if (mode == FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE) {
			if (naviMode == FileList.ListNaviMode.FILE_NAVI_MODE) {
				a2dp_file_list_info = info;
			}
			else if (naviMode == FileList.ListNaviMode.FULL_NAVI_MODE) {
				a2dp_full_list_info = info;
			}
		}
	}
	
	/**
	 * Now-playing file name and artist for each source, plus one play/pause flag shared by all
	 * sources.
	 */
	public static String current_playing_filename_for_sd_mode = null;
	public static String current_playing_artist_for_sd_mode = null;
	public static String current_playing_filename_for_usb_mode = null;
	public static String current_playing_artist_for_usb_mode = null;
	public static String current_playing_filename_for_a2dp_mode = null;
	public static String current_playing_artist_for_a2dp_mode = null;
	public static boolean current_playing_status = false;

	public static void setCurrentPlayingFileName(String filename) {
		setCurrentPlayingFileName(filename,getCurrentDisplayMode());
	}
	public static String getCurrentPlayingFileName() {
		return getCurrentPlayingFileName(getCurrentDisplayMode());
	}
	/**
	 * Ignored for modes other than SD, USB and A2DP; getCurrentPlayingFileName returns null for
	 * those modes.
	 */
	public static void setCurrentPlayingFileName(String filename, display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			current_playing_filename_for_sd_mode = filename;
		} else if (mode == display_mode.USB_MODE) {
			current_playing_filename_for_usb_mode = filename;
		} else if (mode == display_mode.A2DP_MODE) {
			current_playing_filename_for_a2dp_mode = filename;
		}
	}
	public static String getCurrentPlayingFileName(display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			return current_playing_filename_for_sd_mode;
		}
		if (mode == display_mode.USB_MODE) {
			return current_playing_filename_for_usb_mode;
		}
		if (mode == display_mode.A2DP_MODE) {
			return current_playing_filename_for_a2dp_mode;
		}
		return null;
	}
	public static void setCurrentPlayingArtist(String artist) {
		setCurrentPlayingArtist(artist,getCurrentDisplayMode());
	}
	public static String getCurrentPlayingArtist() {
		return getCurrentPlayingArtist(getCurrentDisplayMode());
	}
	/**
	 * Follows the same per-source rule as the file name setter.
	 */
	public static void setCurrentPlayingArtist(String artist, display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			current_playing_artist_for_sd_mode = artist;
		} else if (mode == display_mode.USB_MODE) {
			current_playing_artist_for_usb_mode = artist;
		} else if (mode == display_mode.A2DP_MODE) {
			current_playing_artist_for_a2dp_mode = artist;
		}
	}
	public static String getCurrentPlayingArtist(display_mode mode) {
		if (mode == display_mode.SD_MODE) {
			return current_playing_artist_for_sd_mode;
		}
		if (mode == display_mode.USB_MODE) {
			return current_playing_artist_for_usb_mode;
		}
		if (mode == display_mode.A2DP_MODE) {
			return current_playing_artist_for_a2dp_mode;
		}
		return null;
	}
	public static void setCurrentPlayingStatus(boolean status) {
		current_playing_status = status;
	}
	public static boolean getCurrentPlayingStatus() {
		return current_playing_status;
	}

	public static final String SHOW_PROGRESS_FOR_PLAYING = "show_progress_for_playing";

	/**
	 * Adds the SHOW_PROGRESS_FOR_PLAYING flag to an existing bundle; a null bundle is ignored.
	 */
	public static void putShowProgressData(Bundle data,boolean on) {
		if (data != null ) {
			data.putBoolean(GlobalData.SHOW_PROGRESS_FOR_PLAYING, on);
		}
	}
	/**
	 * Named contexts, with the map created on the first saveContext. getContext returns null
	 * before that or for an unknown key, and saving under an existing key replaces the earlier
	 * context.
	 */
	public static HashMap<String,Context> allContext = null;
	
	public static void saveContext(String key, Context ctxt) {
		if (allContext == null) {
			allContext = new HashMap<String,Context>();
		}
		allContext.put(key, ctxt);
	}

	public static Context getContext(String key) {
		return allContext == null ? null : allContext.get(key);
	}

	/**
	 * Current band frequencies in Hz, starting at the defaults; setUserEQFreq and getUserEQFreq
	 * address them as bands 1 to 7.
	 */
	public static int user_eq_freq1 = USER_EQ_FREQ1_DEFAULT;
	public static int user_eq_freq2 = USER_EQ_FREQ2_DEFAULT;
	public static int user_eq_freq3 = USER_EQ_FREQ3_DEFAULT;
	public static int user_eq_freq4 = USER_EQ_FREQ4_DEFAULT;
	public static int user_eq_freq5 = USER_EQ_FREQ5_DEFAULT;
	public static int user_eq_freq6 = USER_EQ_FREQ6_DEFAULT;
	public static int user_eq_freq7 = USER_EQ_FREQ7_DEFAULT;

	/**
	 * Ignores band numbers outside 1 to 7 and values of zero or less, so this method cannot set a
	 * band to zero or below.
	 */
	public static void setUserEQFreq(int num,int value) {
		if (num <= 0 || num > 7) {
			return;
		}
		if (value <= 0 ) {
			return;
		}
		switch(num) {
			case 1:
				user_eq_freq1 = value;
				break;
			case 2:
				user_eq_freq2 = value;
				break;
			case 3:
				user_eq_freq3 = value;
				break;
			case 4:
				user_eq_freq4 = value;
				break;
			case 5:
				user_eq_freq5 = value;
				break;
			case 6:
				user_eq_freq6 = value;
				break;
			case 7:
				user_eq_freq7 = value;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns -1 for a band number outside 1 to 7.
	 */
	public static int getUserEQFreq(int num) {
		int value = -1;
		switch(num) {
			case 1:
				value =user_eq_freq1;
				break;
			case 2:
				value =user_eq_freq2;
				break;
			case 3:
				value =user_eq_freq3;
				break;
			case 4:
				value =user_eq_freq4;
				break;
			case 5:
				value =user_eq_freq5;
				break;
			case 6:
				value =user_eq_freq6;
				break;
			case 7:
				value =user_eq_freq7;
				break;
			default:
				break;
		}
		return value;
	}
	
	/**
	 * Exchange sort of the seven bands into ascending order, through the getters and setters:
	 * bands holding 60, 150, 400, 1000, 2400, 6000 and 500 end as 60, 150, 400, 500, 1000, 2400
	 * and 6000. A swap only takes effect if setUserEQFreq accepts both values, which holds while
	 * every band is above zero.
	 */
	public static void sortUserEQFreq() {
		for (int i = 1; i <= 7; i++) {
			for (int j = i+1; j <= 7; j++) {
				if (getUserEQFreq(i) > getUserEQFreq(j)) {
					int temp = getUserEQFreq(i);
					setUserEQFreq(i,getUserEQFreq(j));
					setUserEQFreq(j,temp);
				}
			}
		}
	}
	
	/**
	 * Clamps freq to 1..20000, then picks a label. From 3000 Hz it shows whole kilohertz,
	 * truncated (15000 gives 15K, 3999 gives 3K). From 1000 Hz it shows one decimal place,
	 * truncated, through tenths of a kilohertz (2400 becomes 24 and gives 2.4K; 1050 gives 1.0K).
	 * Below 1000 it shows the plain number (60 gives 60).
	 */
	public static String getFreqString(int freq) {
		String str;
        if (freq < 1) {
            freq = 1;
        }

        if (freq > USER_EQ_FREQ_LEVEL_MAX) {
            freq = USER_EQ_FREQ_LEVEL_MAX;
        }
		if (freq >= USER_EQ_FREQ_LEVEL_100) {
			str = String.format("%dK", freq/1000);
		} else if (freq >= 1000) {
			freq /= 100;
			str = String.format("%d.%dK", freq/10, freq%10);
		} else {
			str = String.valueOf(freq);
		}
		return str;
	}

	/**
	 * Sleep, timer, power and display states; the setters only store the value.
	 */
	private static boolean sleepOn = false, timerOn = false , powerOn = false, displayOn = true;
	public static boolean isSleepOn() {
		return sleepOn;
	}

	public static void setSleepOn(boolean sleepOn) {
		GlobalData.sleepOn = sleepOn;
	}

	public static boolean isTimerOn() {
		return timerOn;
	}

	public static void setTimerOn(boolean timerOn) {
		GlobalData.timerOn = timerOn;
	}

	public static boolean isPowerOn() {
		return powerOn;
	}

	public static void setPowerOn(boolean powerOn) {
		GlobalData.powerOn = powerOn;
	}

	public static boolean isDisplayOn() {
		return displayOn;
	}

	public static void setDisplayOn(boolean displayOn) {
		GlobalData.displayOn = displayOn;
	}

	/**
	 * Turning off clears keep-screen-on first, then dims the window to 0.01 rather than 0, so the
	 * screen stays slightly lit. Turning on sets full brightness, then keeps the screen on. The
	 * brightness override applies only to this activity's window.
	 */
	public static void setBacklight(Activity ctxt,boolean on) {
		if (!on) {
			ctxt.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		Window window = ctxt.getWindow();

		WindowManager.LayoutParams lp = window.getAttributes();
		lp.screenBrightness = (on ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            		: 0.01f);
		window.setAttributes(lp);
		if (on) {
			ctxt.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Mirrors whether the window accepts touches; setTouchable(Activity, boolean) keeps it in step
	 * with FLAG_NOT_TOUCHABLE.
	 */
	private static boolean touchable = true;

	public static boolean isTouchable() {
		return touchable;
	}

	public static void setTouchable(boolean touchable) {
		GlobalData.touchable = touchable;
	}

	/**
	 * Adding FLAG_NOT_TOUCHABLE makes the window ignore touch events, and clearing it restores
	 * them. The one-argument setter changes only the stored flag, not the window.
	 */
	public static void setTouchable(Activity ctxt,boolean on) {
		if (on) {
			ctxt.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);			
			GlobalData.setTouchable(true);
		} else {
			ctxt.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			GlobalData.setTouchable(false);
		}
	}
	
	private static boolean Sound3DOn = false;
	public static void setSound3DOn(boolean sound3dOn) {
		Sound3DOn = sound3dOn;
	}

	public static boolean isSound3DOn() {
		return Sound3DOn;
	}

	/**
	 * Equalizer and playback-order state. A2DP keeps a separate repeat, playlist and folder set
	 * below, so callers choose which set to use by source.
	 */
	private static CurrentEQ currentEQ = CurrentEQ.FLAT;
	private static CurrentRepeatMode currentRepeatMode = CurrentRepeatMode.REPEAT_ALL;
	private static boolean currentPlaylistMode = false, currentFolderMode = false;
	public static void setCurrentEQ(CurrentEQ currentEQ) {
		GlobalData.currentEQ = currentEQ;
	}

	public static CurrentEQ getCurrentEQ() {
		return currentEQ;
	}

	public static void setCurrentRepeatMode(CurrentRepeatMode currentRepeatMode) {
		GlobalData.currentRepeatMode = currentRepeatMode;
	}

	public static CurrentRepeatMode getCurrentRepeatMode() {
		return currentRepeatMode;
	}

	public static boolean getCurrentPlaylistMode() {
		return currentPlaylistMode;
	}

	public static void setCurrentPlaylistMode(boolean currentPlaylistMode) {
		GlobalData.currentPlaylistMode = currentPlaylistMode;
	}

	public static boolean getCurrentFolderMode() {
		return currentFolderMode;
	}

	public static void setCurrentFolderMode(boolean currentFolderMode) {
		GlobalData.currentFolderMode = currentFolderMode;
	}
    
	/**
	 * A2DP copies of the repeat, playlist and folder state, independent of the set above.
	 */
	private static CurrentRepeatMode currentRepeatModeForA2dpMode = CurrentRepeatMode.REPEAT_ALL;
	private static boolean currentPlaylistModeForA2dpMode = false, currentFolderModeForA2dpMode = false;
					
	public static void setCurrentRepeatModeForA2dpMode(CurrentRepeatMode currentRepeatMode) {
		GlobalData.currentRepeatModeForA2dpMode = currentRepeatMode;
	}

	public static CurrentRepeatMode getCurrentRepeatModeForA2dpMode() {
		return currentRepeatModeForA2dpMode;
	}

	public static boolean getCurrentPlaylistModeForA2dpMode() {
		return currentPlaylistModeForA2dpMode;
	}

	public static void setCurrentPlaylistModeForA2dpMode(boolean currentPlaylistModeForA2dpMode) {
		GlobalData.currentPlaylistModeForA2dpMode = currentPlaylistModeForA2dpMode;
	}

	public static boolean getCurrentFolderModeForA2dpMode() {
    	return currentFolderModeForA2dpMode;
	}

	public static void setCurrentFolderModeForA2dpMode(boolean currentFolderModeForA2dpMode) {
    	GlobalData.currentFolderModeForA2dpMode = currentFolderModeForA2dpMode;
	}
	
	/**
	 * Volume values are stored as given; nothing here clamps currentVolume to maxVolume.
	 */
	private static int currentVolume = 0, maxVolume = 100;
	private static boolean mute = false;
	private static boolean sendingStartSignal = false;
	public static void setCurrentVolume(int currentVolume) {
    	GlobalData.currentVolume = currentVolume;
	}

	public static int getCurrentVolume() {
    	return currentVolume;
	}

	public static void setMaxVolume(int maxVolume) {
    	GlobalData.maxVolume = maxVolume;
	}

	public static int getMaxVolume() {
    	return maxVolume;
	}

	public static void setMute(boolean mute) {
    	GlobalData.mute = mute;
	}

	public static boolean isMute() {
		return mute;
	}

	/**
	 * MESSAGE_DISPLAY_VOLUME asks the current mode's handler to redraw the volume. The message has
	 * no payload.
	 */
	private static void sendMessageForDisplayVolume(Handler handler) {
        Message msg = handler.obtainMessage(Mode.MESSAGE_DISPLAY_VOLUME);
        handler.sendMessage(msg);
	}

	/**
	 * Posts a redraw to the handler of the Mode registered for the current display mode; without
	 * one, nothing is sent.
	 */
	public static void display_current_volume() {
		Mode mode = GlobalData.getCurMode();
		if (mode != null) {
			sendMessageForDisplayVolume(mode.getHandler());
		}
	}

	public static void setSendingStartSignal(boolean sendingStartSignal) {
    	GlobalData.sendingStartSignal = sendingStartSignal;
	}

	public static boolean isSendingStartSignal() {
    	return sendingStartSignal;
	}
	
	/**
	 * Counts entries whose keys are consecutive decimal strings from 0, stopping at the first
	 * missing or null one: keys 0, 1 and 3 give 2. A null map gives 0.
	 */
	public static int getFilelistSizeForFullNaviMode(HashMap<String,Object> list) {
		if (list == null) {
			return 0;
		}
		int count = 0;
		while (list.get(String.format("%d",count)) != null) {
			count++;
		}
		return count;
	}

	// Peaking EQ filter coefficients (Q 1.8, 96 kHz) converted to fixed point
	public static boolean ftool_ComputeCoefFromPeq(double fGain, double fFreq, int[] ptrCoef) {
		// With Q fixed at 1.8, a 96 kHz rate and range CR_M1P1 (no integer bits), both inner calls
		// return true, so false can only come from changing those fixed arguments; ptrCoef needs
		// at least five slots.
		double[] float_coef = new double[5];
		if (!ftool_ComputeCoefFromPeq(fGain, fFreq, 1.8, 96000.0, float_coef)) {
			return false;
		}
		return ftool_ConvertCoefToFixedPoint(float_coef, ptrCoef, coeffRanges.CR_M1P1);
	}

	/**
	 * Computes five peaking-filter terms from K = tan(pi * fFreq / fProcFreq) and W = K squared,
	 * each divided by a normalizer. Cuts (linear gain below 1) divide by 1 + K/(gain*Q) + W, and
	 * boosts by 1 + K/Q + W. Slot 2 is the negated slot 0, and slot 4 is halved. At 0 dB the gain
	 * is 1, so slot 4 becomes exactly 0.5 and slot 3 is the negated slot 1. Returns false for zero
	 * Q, a zero rate or a null array, and then leaves the array untouched.
	 */
	public static boolean ftool_ComputeCoefFromPeq(double fGain, double fFreq, double fQ, double fProcFreq,
			double[] ptrCoef) {
		if (fQ == 0.0 || fProcFreq == 0.0 || ptrCoef == null) {
			return false;
		}
		// Example: 1000 Hz at 96 kHz gives K of about 0.03274 and W of about 0.00107. With Q 1.8
		// at 0 dB, the normalizer is about 1.01926, slot 0 about -0.98005 and slot 1 about
		// 0.96431.
		double K = Math.tan(2.0 * Math.PI * fFreq / fProcFreq / 2.0);
		double W = K * K;
		// linear gain from dB
		double exp = Math.exp(fGain * 0.115129254);
		// The branch depends on the linear factor: 0 dB or more gives at least 1 and uses the
		// boost formulas, while negative dB uses the cut formulas.
		if (exp < 1.0) {
			double fCutValue = 1.0 + 1.0 / exp / fQ * K + W;
			ptrCoef[4] = (1.0 + 1.0 / fQ * K + W) / fCutValue / 2.0;
			ptrCoef[0] = (W - 1.0) / fCutValue;
			ptrCoef[1] = (1.0 - 1.0 / fQ * K + W) / fCutValue;
			ptrCoef[3] = (1.0 - 1.0 / exp / fQ * K + W) / fCutValue * -1.0;
			ptrCoef[2] = ptrCoef[0] * -1.0;
		} else {
			double fBoostValue = 1.0 + 1.0 / fQ * K + W;
			ptrCoef[4] = (1.0 + exp / fQ * K + W) / fBoostValue / 2.0;
			ptrCoef[0] = (W - 1.0) / fBoostValue;
			ptrCoef[1] = (1.0 - exp / fQ * K + W) / fBoostValue;
			ptrCoef[3] = (1.0 - 1.0 / fQ * K + W) / fBoostValue * -1.0;
			ptrCoef[2] = ptrCoef[0] * -1.0;
		}
		return true;
	}

	/**
	 * Scales by 2^(23 - nLeftBits) and truncates toward zero. With nLeftBits 0, 0.5 gives 4194304,
	 * -0.98005 gives about -8.22 million, and 1.0 becomes 8388607 rather than 8388608. Negative
	 * results stay negative ints.
	 */
	private static int ftool_DoubleToFixedPoint(double dValue, int nLeftBits) {
		int result = (int) ((1L << (23 - nLeftBits)) * dValue);
		// a positive value that reached the sign bit saturates at the maximum
		if ((result & 0x800000) != 0 && dValue > 0.0) {
			result = (int) ((1L << (23 - nLeftBits)) - 1L);
		}
		return result & ~0;
	}

	/**
	 * Rejects range selectors from CR_NSUPPORTED upward and otherwise converts exactly five
	 * entries, so both arrays need at least five slots; the same range applies to every
	 * coefficient.
	 */
	public static boolean ftool_ConvertCoefToFixedPoint(double[] ptrFloatCoef, int[] ptrHexCoef, int nCoeffRanges) {
		if (nCoeffRanges >= coeffRanges.CR_NSUPPORTED) {
			return false;
		}
		for (int i = 0; i < 5; i++) {
			ptrHexCoef[i] = ftool_DoubleToFixedPoint(ptrFloatCoef[i], nCoeffRanges);
		}
		return true;
	}
	
	private static boolean received_filename = false;

	public static void setReceived_filename(boolean received_filename) {
		GlobalData.received_filename = received_filename;
	}

	public static boolean isReceived_filename() {
		return received_filename;
	}
	
	/**
	 * Packet arguments built by sendSystemInfo and read later by its timer task, so a newer call
	 * replaces the data that a pending task will send.
	 */
	private static int[] sendSystemInfoarg;

	/**
	 * Timer for the pending send; its task cancels it after sending, or when the screen is no
	 * longer MAIN_MODE.
	 */
	private static Timer sendSystemInfotimer;
	/**
	 * Builds a 21-value payload of three seven-value groups: SD, USB, then a CD group of zeros.
	 * Each group holds a marker, then total, signature and list size, each split into high and low
	 * bytes; a total of 300 becomes 1 and 44. Values above 65535 lose their upper bits. A missing
	 * SD or USB info leaves its six values at 0 from the new array. A timer then tries to send it
	 * every 500 ms, starting after 10 ms.
	 */
	public static void sendSystemInfo() {
		
		sendSystemInfoarg = new int[21];
		sendSystemInfoarg[0] = TNN860Cmd.SDUSBCDMode.FILELIST_INFORMATION_SD_ARG_TO860;
		FileListInfo info = GlobalData.getFileListInfo(FileList.CurrentDisplayMode.SD_DISPLAY_MODE,
				FileList.ListNaviMode.FILE_NAVI_MODE);
		
		if (info != null) {
			// Locks the info so that total, signature and list size are read together, not
			// interleaved with other code holding the same lock.
			synchronized(info) {
				sendSystemInfoarg[1] = (info.total >> 8) & 0xFF;
				sendSystemInfoarg[2] = (info.total) & 0xFF;
				sendSystemInfoarg[3] = (info.signature >> 8) & 0xFF;
				sendSystemInfoarg[4] = (info.signature) & 0xFF;
				int list_size = ((ArrayList<String>)info.list).size();
				sendSystemInfoarg[5] = (list_size >> 8) & 0xFF;
				sendSystemInfoarg[6] = (list_size) & 0xFF;
			}
		}
		sendSystemInfoarg[7] = TNN860Cmd.SDUSBCDMode.FILELIST_INFORMATION_USB_ARG_TO860;
		info = GlobalData.getFileListInfo(FileList.CurrentDisplayMode.USB_DISPLAY_MODE,
				FileList.ListNaviMode.FILE_NAVI_MODE);
		if (info != null) {
			synchronized(info) {
				sendSystemInfoarg[8] = (info.total >> 8) & 0xFF;
				sendSystemInfoarg[9] = (info.total) & 0xFF;
				sendSystemInfoarg[10] = (info.signature >> 8) & 0xFF;
				sendSystemInfoarg[11] = (info.signature) & 0xFF;
				int list_size = ((ArrayList<String>)info.list).size();
				sendSystemInfoarg[12] = (list_size >> 8) & 0xFF;
				sendSystemInfoarg[13] = (list_size) & 0xFF;
			}
		}
		sendSystemInfoarg[14] = TNN860Cmd.SDUSBCDMode.FILELIST_INFORMATION_CD_ARG_TO860;
		sendSystemInfoarg[15] = 0;
		sendSystemInfoarg[16] = 0;
		sendSystemInfoarg[17] = 0;
		sendSystemInfoarg[18] = 0;
        sendSystemInfoarg[19] = 0;
        sendSystemInfoarg[20] = 0;
		TimerTask sendSystemInfotask = new TimerTask() {
			@Override
			public void run() {
				// Sends only while the current Mode is on MAIN_MODE and the command link is idle.
				// A busy link just waits for the next tick, while leaving MAIN_MODE cancels
				// without sending. After a successful send the language setting follows through
				// sendLanguageSetting, so the two packets go out in that order.
				if (GlobalData.getCurMode().getCurDisplayMode() == display_mode.MAIN_MODE) {
					if (!GlobalData.GetBluetoothCommandService().getCmd860().isSendingPacket()) {
						GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(
								TNN860Cmd.CMD.SD_USB_CD_MODE,
								TNN860Cmd.SDUSBCDMode.FILELIST_INFORMATION_HEADER_TO860,
					    		GlobalData.sendSystemInfoarg, 21);
						sendSystemInfotimer.cancel();
						sendLanguageSetting();						
					}
				} else {
					sendSystemInfotimer.cancel();
				}
			}
		};
		// A timer left from an earlier call is cancelled, since its task would cancel only the
		// newest timer.
		if (sendSystemInfotimer != null)
			sendSystemInfotimer.cancel();
		sendSystemInfotimer = new Timer();
		sendSystemInfotimer.schedule(sendSystemInfotask, 10, 500);
	}
	
	private static Seg AF_flag = null, PTY_flag = null, TA_flag = null, TP_flag = null,
						EON_flag = null, REG_flag = null;
	
	private static Seg LOC_flag = null, ST_flag = null, AMS_flag = null;
	
	/**
	 * On and blink states of one indicator; the flag fields above stay null until a setter stores
	 * a Seg.
	 */
	public static class Seg {
		boolean on = false;
		boolean blink = false;
	}
	public static Seg getAF_flag() {
		return AF_flag;
	}
	

	public static void setAF_flag(Seg aFFlag) {
		AF_flag = aFFlag;
	}

	public static Seg getPTY_flag() {
		return PTY_flag;
	}

	public static void setPTY_flag(Seg pTYFlag) {
		PTY_flag = pTYFlag;
	}

	public static Seg getTA_flag() {
		return TA_flag;
	}

	public static void setTA_flag(Seg tAFlag) {
		TA_flag = tAFlag;
	}

	public static Seg getTP_flag() {
		return TP_flag;
	}

	public static void setTP_flag(Seg tPFlag) {
		TP_flag = tPFlag;
	}

	public static Seg getEON_flag() {
		return EON_flag;
	}

	public static void setEON_flag(Seg eONFlag) {
		EON_flag = eONFlag;
	}

	public static Seg getREG_flag() {
		return REG_flag;
	}

	public static void setREG_flag(Seg rEGFlag) {
		REG_flag = rEGFlag;
	}

	public static Seg getLOC_flag() {
		return LOC_flag;
	}

	public static void setLOC_flag(Seg lOCFlag) {
		LOC_flag = lOCFlag;
	}

	public static Seg getST_flag() {
		return ST_flag;
	}

	public static void setST_flag(Seg sTFlag) {
		ST_flag = sTFlag;
	}

	public static Seg getAMS_flag() {
		return AMS_flag;
	}

	public static void setAMS_flag(Seg aMSFlag) {
		AMS_flag = aMSFlag;
	}


	/**
	 * TA volume and the RDS and tuner option flags, stored as plain values with no range checks.
	 */
	private static int current_ta_vol = 0, max_ta_vol = 100;
	private static boolean rds_setting_af = false, rds_setting_pty = false, rds_setting_ta = false, rds_setting_tp = false, rds_setting_eon = false,
			rds_setting_region = false, rds_setting_alarm = false, tuner_setting_loc = false, tuner_setting_st = false, tuner_setting_ams = false;

	public static int getCurrent_ta_vol() {
		return current_ta_vol;
	}

	public static void setCurrent_ta_vol(int current_ta_vol) {
		GlobalData.current_ta_vol = current_ta_vol;
	}

	public static int getMax_ta_vol() {
		return max_ta_vol;
	}

	public static void setMax_ta_vol(int max_ta_vol) {
		GlobalData.max_ta_vol = max_ta_vol;
	}

	public static boolean isRds_setting_af() {
		return rds_setting_af;
	}

	public static void setRds_setting_af(boolean rds_setting_af) {
		GlobalData.rds_setting_af = rds_setting_af;
	}

	public static boolean isRds_setting_pty() {
		return rds_setting_pty;
	}

	public static void setRds_setting_pty(boolean rds_setting_pty) {
		GlobalData.rds_setting_pty = rds_setting_pty;
	}

	public static boolean isRds_setting_ta() {
		return rds_setting_ta;
	}

	public static void setRds_setting_ta(boolean rds_setting_ta) {
		GlobalData.rds_setting_ta = rds_setting_ta;
	}

	public static boolean isRds_setting_tp() {
		return rds_setting_tp;
	}

	public static void setRds_setting_tp(boolean rds_setting_tp) {
		GlobalData.rds_setting_tp = rds_setting_tp;
	}

	public static boolean isRds_setting_eon() {
		return rds_setting_eon;
	}

	public static void setRds_setting_eon(boolean rds_setting_eon) {
		GlobalData.rds_setting_eon = rds_setting_eon;
	}

	public static boolean isRds_setting_region() {
		return rds_setting_region;
	}

	public static void setRds_setting_region(boolean rds_setting_region) {
		GlobalData.rds_setting_region = rds_setting_region;
	}

	public static boolean isRds_setting_alarm() {
		return rds_setting_alarm;
	}

	public static void setRds_setting_alarm(boolean rds_setting_alarm) {
		GlobalData.rds_setting_alarm = rds_setting_alarm;
	}

	public static boolean isTuner_setting_loc() {
		return tuner_setting_loc;
	}

	public static void setTuner_setting_loc(boolean tuner_setting_loc) {
		GlobalData.tuner_setting_loc = tuner_setting_loc;
	}

	public static boolean isTuner_setting_st() {
		return tuner_setting_st;
	}

	public static void setTuner_setting_st(boolean tuner_setting_st) {
		GlobalData.tuner_setting_st = tuner_setting_st;
	}

	public static boolean isTuner_setting_ams() {
		return tuner_setting_ams;
	}

	public static void setTuner_setting_ams(boolean tuner_setting_ams) {
		GlobalData.tuner_setting_ams = tuner_setting_ams;
	}
	
	/**
	 * Stored as a plain int; no range is checked here.
	 */
	public static int currentPTYType = 0;

	public static int getCurrentPTYType() {
		return currentPTYType;
	}

	public static void setCurrentPTYType(int currentPTYType) {
		GlobalData.currentPTYType = currentPTYType;
	}
	
	private static int FrameBarHeight = 0;

	public static void setFrameBarHeight(int height) {
		FrameBarHeight = height;
	}
	
	public static int getFrameBarHeight() {
		return FrameBarHeight;
	}
	
	/**
	 * Null until setCurrentLanguage runs; sendLanguageSetting calls getDisplayLanguage on it, so
	 * it must be set first.
	 */
	private static Locale CurrentLanguage = null;
	
	public static Locale getCurrentLanguage() {		
		return CurrentLanguage;
	}

	public static void setCurrentLanguage(Locale currentLanguage) {		
		CurrentLanguage = currentLanguage;
	}
	
	private static int[] sendLanguageSettingArg;
	
    private static Timer sendLanguageSettingTimer;
	/**
	 * Chooses the head-unit language code by comparing display-language names, so only the
	 * language part of the locale matters: a country constant matches the same name as its plain
	 * language. The checks run in order, and a later match overwrites an earlier one. With no
	 * match, the argument stays 0. The send then uses the same 500 ms retry timer as
	 * sendSystemInfo.
	 */
	public static void sendLanguageSetting() {
		
		sendLanguageSettingArg = new int[1];
		
		String disp_lan = CurrentLanguage.getDisplayLanguage();
		
		// Both sides of each comparison come from getDisplayLanguage in the device's default
		// locale, so the names match whatever that locale is.
		if (disp_lan.equals(Locale.KOREA.getDisplayLanguage()) || disp_lan.equals(Locale.KOREAN.getDisplayLanguage())) {
			sendLanguageSettingArg[0] = TNN860Cmd.LanguageSettingMode.KOREAN_ARG_TO860;
		}
		if (disp_lan.equals(Locale.CANADA.getDisplayLanguage())
				|| disp_lan.equals(Locale.UK.getDisplayLanguage())
				|| disp_lan.equals(Locale.US.getDisplayLanguage())
				|| disp_lan.equals(Locale.CANADA_FRENCH.getDisplayLanguage())
				|| disp_lan.equals(Locale.ENGLISH.getDisplayLanguage())
				|| disp_lan.equals(Locale.FRANCE.getDisplayLanguage())
				|| disp_lan.equals(Locale.FRENCH.getDisplayLanguage())
				|| disp_lan.equals(Locale.GERMAN.getDisplayLanguage())
				|| disp_lan.equals(Locale.GERMANY.getDisplayLanguage())
				|| disp_lan.equals(Locale.ITALIAN.getDisplayLanguage())
				|| disp_lan.equals(Locale.ITALY.getDisplayLanguage())) {
			sendLanguageSettingArg[0] = TNN860Cmd.LanguageSettingMode.WESTERN_EUROPE_ARG_TO860;
		}
		if (disp_lan.equals(Locale.JAPAN.getDisplayLanguage()) || disp_lan.equals(Locale.JAPANESE.getDisplayLanguage())) {
			sendLanguageSettingArg[0] = TNN860Cmd.LanguageSettingMode.JAPANESE_ARG_TO860;
		}
		if (disp_lan.equals(Locale.CHINA.getDisplayLanguage())
				|| disp_lan.equals(Locale.CHINESE.getDisplayLanguage())
				|| disp_lan.equals(Locale.PRC.getDisplayLanguage())
				|| disp_lan.equals(Locale.SIMPLIFIED_CHINESE.getDisplayLanguage())) {
			sendLanguageSettingArg[0] = TNN860Cmd.LanguageSettingMode.SIMPLIFIED_CHINESE_ARG_TO860;
		}
		if (disp_lan.equals(Locale.TAIWAN.getDisplayLanguage()) || disp_lan.equals(Locale.TRADITIONAL_CHINESE.getDisplayLanguage())) {
			sendLanguageSettingArg[0] = TNN860Cmd.LanguageSettingMode.TRADITIONAL_CHINESE_ARG_TO860;
		}
		TimerTask sendLanguageSettingTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Follows the same rules as the system-info task: it sends only on MAIN_MODE with
				// an idle link, and cancels after sending or on leaving MAIN_MODE.
				if (GlobalData.getCurMode().getCurDisplayMode() == display_mode.MAIN_MODE) {
					if (!GlobalData.GetBluetoothCommandService().getCmd860().isSendingPacket()) {
						GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(
								TNN860Cmd.CMD.LANGUAGE_SETTING, TNN860Cmd.LanguageSettingMode.HEADER_TO860,
								GlobalData.sendLanguageSettingArg, 1);
						sendLanguageSettingTimer.cancel();
					}
				} else {
					sendLanguageSettingTimer.cancel();
				}				
			}
		};
		
		if (sendLanguageSettingTimer != null)
			sendLanguageSettingTimer.cancel();
		sendLanguageSettingTimer = new Timer();
		sendLanguageSettingTimer.schedule(sendLanguageSettingTimerTask, 10, 500);
	}
	
	/**
	 * The bundle is attached as given, so the receiver sees the same keys the command service put
	 * in it.
	 */
	private static void sendMessageForDisplayToast(Handler handler, int msg, Bundle data) {
		Message message = handler.obtainMessage(msg);
		message.setData(data);
		handler.sendMessage(message);
	}
	
	/**
	 * Delivers to the handler of the current Mode's activity, cast to HW_BTAUDIOActivity; when
	 * that activity is null, the message is dropped.
	 */
	public static void display_toast(int msg, Bundle data) {
		HW_BTAUDIOActivity act = (HW_BTAUDIOActivity)GlobalData.getCurMode().getCurActivity();
		if (act != null) {
			sendMessageForDisplayToast(act.getHandler(), msg, data);
		}
	}
	
	/**
	 * Startup and connection-phase flags; they are only stored here, and callers set and clear
	 * them.
	 */
	private static boolean startingCommunication = false;

	public static boolean isStartingCommunication() {
		return startingCommunication;
	}

	public static void setStartingCommunication(boolean startingCommunication) {
		GlobalData.startingCommunication = startingCommunication;
	}
	
	private static boolean startingPowerOn = false;

	public static boolean isStartingPowerOn() {
		return startingPowerOn;
	}

	public static void setStartingPowerOn(boolean startingPowerOn) {
		GlobalData.startingPowerOn = startingPowerOn;
	}
	
	private static boolean firstTouchAfterConnection = false;

	public static void setFirstTouchAfterConnection(boolean firstTouchAfterConnection) {
		GlobalData.firstTouchAfterConnection = firstTouchAfterConnection;
	}

	public static boolean isFirstTouchAfterConnection() {
		return firstTouchAfterConnection;
	}
	
	private static boolean finishing = false;

	public static void setFinishing(boolean finishing) {
		GlobalData.finishing = finishing;
	}

	public static boolean isFinishing() {
		return finishing;
	}
	
	private static boolean eq_changed = false;

	public static void setEq_changed(boolean eq_changed) {
		GlobalData.eq_changed = eq_changed;
	}

	public static boolean isEq_changed() {
		return eq_changed;
	}
	
	/**
	 * One Mode per display mode, with the map created on the first saveMode; saving an existing
	 * key replaces the earlier Mode.
	 */
	public static HashMap<display_mode, Mode> allMode = null;
	
	public static void saveMode(display_mode key, Mode mode) {
		if (allMode == null) {
			allMode = new HashMap<display_mode, Mode>();
		}
		allMode.put(key, mode);
	}

	public static Mode getMode(display_mode key) {
		return allMode == null ? null : allMode.get(key);
	}
	
	/**
	 * Returns null before any Mode is saved, or when no Mode is registered for the current display
	 * mode.
	 */
	public static Mode getCurMode() {
		return allMode == null ? null : getMode(GlobalData.getCurrentDisplayMode());
	}
	
	private static boolean bScanning = false;

	public static boolean isScanning() {
		return bScanning;
	}

	public static void setScanning(boolean bScanning) {
		GlobalData.bScanning = bScanning;
	}
	
	private static boolean info_display = false;

	public static boolean isInfo_display() {
		return info_display;
	}

	public static void setInfo_display(boolean info_display) {
		GlobalData.info_display = info_display;
	}
	
	private static boolean autoConnecting = false;

	public static boolean isAutoConnecting() {
		return autoConnecting;
	}

	public static void setAutoConnecting(boolean autoConnecting) {
		GlobalData.autoConnecting = autoConnecting;
	}
	
	/**
	 * Current and previous A2DP sort keys, both starting at TITLE.
	 */
	public static a2dp_sort_mode a2dp_sorting = a2dp_sort_mode.TITLE, prev_a2dp_sorting = a2dp_sort_mode.TITLE;

	public static a2dp_sort_mode getA2dp_sorting() {
		return a2dp_sorting;
	}

	/**
	 * Keeps the old key in prev_a2dp_sorting even when it equals the new one: TITLE then ARTIST
	 * leaves prev at TITLE, and a second ARTIST call makes prev ARTIST too.
	 */
	public static void setA2dp_sorting(a2dp_sort_mode a2dp_sorting) {
		prev_a2dp_sorting = GlobalData.a2dp_sorting;
		GlobalData.a2dp_sorting = a2dp_sorting;
	}
	
	public static a2dp_sort_mode get_prev_A2dp_sorting() {
		return prev_a2dp_sorting;
	}
}
