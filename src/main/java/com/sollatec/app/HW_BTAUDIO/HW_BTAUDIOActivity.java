/*
 * Hosts a car-audio remote control UI as one Activity that swaps between screen objects (main, SD,
 * USB, aux, radio, A2DP, settings, clock, file list), each built with this activity, a
 * display_mode and a layout. Most lifecycle, back-key and menu events are forwarded to whichever
 * mode GlobalData reports as current. A broadcast receiver feeds Bluetooth discovery results to
 * the device-connect helper. File lists for SD, USB and A2DP are loaded from a SQLite database in
 * onCreate and saved back when a finish-app message arrives. mHandler runs its own cases for mode
 * change, info dialog and finish, then passes every message to the current mode.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.sollatec.app.HW_BTAUDIO.GlobalData.display_mode;

import java.util.ArrayList;
import java.util.HashMap;

public class HW_BTAUDIOActivity extends Activity {
	private static final String TAG = "HW_BTAUDIOActivity";
	private static final boolean D = true;
	private BluetoothAdapter mBluetoothAdapter = null;

	public static final String INFORMATION = "INFORMATION";

	/**
	 * Set in onStop and cleared in onRestart, so onRestart can tell it is returning from a stopped
	 * state.
	 */
	private boolean stopped = false;
	/**
	 * Screen objects created once in onCreate; GlobalData decides which one is current.
	 */
	Main mMain;
	SDPlay mSDPlay;
	USBPlay mUSBPlay;
	AuxInPlay mAuxInPlay;
	AuxInPlay mAuxIn2Play;
	FileList mFileList;
	PlaySetting mPlaySetting;
	Setting mSetting;

	RadioPlay mRadioPlay;
	TunerSetting mTunerSetting;

	A2DPPlay mA2DPPlay;
	A2DPSetting mA2DPSetting;
	Clock mClock;

	/**
	 * One receiver serves both registered filters: found devices and end of discovery.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// A found device is only listed when a device-connect helper exists in GlobalData;
				// otherwise the result is dropped.
				TNNBTDeviceConnect con = GlobalData.getTNNBTDeviceConnect();
				if (con != null) {
					con.addToList(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.e(TAG, "discover finished");
				// Clears the discovery flag held in GlobalData.
				GlobalData.setDiscoveringDevice(false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "+++ ON CREATE +++");
		// The activity is handed to GlobalData before super.onCreate so the static helpers can
		// reach it from the start.
		GlobalData.SetCurrentActivity(this);
		GlobalData.setBacklight(this, true);
		super.onCreate(savedInstanceState);

		GlobalData.setCurrentLanguage(getResources().getConfiguration().locale);

		GlobalData.TNN_VERSION = getString(R.string.version);

		// The helper must exist before makeFileList, because getFilelistFromDB opens the database
		// through it.
		filelistDBHelper = new FilelistDBHelper(this);
		makeFileList();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			// With no adapter the app keeps running; onStart and onResume then skip the command
			// service.
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
		}

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver is registered twice with different filters; the single
		// unregisterReceiver in onDestroy removes both.
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mMain = new Main(this, display_mode.MAIN_MODE, R.layout.main);
		mSDPlay = new SDPlay(this, display_mode.SD_MODE, R.layout.sd_play);
		mUSBPlay = new USBPlay(this, display_mode.USB_MODE, R.layout.usb_play);
		mAuxInPlay = new AuxInPlay(this, display_mode.AUX_MODE,
				R.layout.aux_play);
		// A second AuxInPlay reuses the aux_play layout under AUX2_MODE.
		mAuxIn2Play = new AuxInPlay(this, display_mode.AUX2_MODE,
				R.layout.aux_play);
		mFileList = new FileList(this, display_mode.FILELIST_MODE,
				R.layout.filelist);
		mPlaySetting = new PlaySetting(this,
				display_mode.PLAY_SETTING_MODE, R.layout.play_setting);
		mSetting = new Setting(this, display_mode.SETTING_MODE,
				R.layout.setting);

		mRadioPlay = new RadioPlay(this, display_mode.RADIO_MODE,
				R.layout.radio);
		mTunerSetting = new TunerSetting(this,
				display_mode.TUNER_SETTING_MODE, R.layout.tuner_setting);

		mA2DPPlay = new A2DPPlay(this, display_mode.A2DP_MODE, R.layout.a2dp_play);
		mA2DPSetting = new A2DPSetting(this, display_mode.A2DP_SETTING_MODE, R.layout.a2dp_setting);
		mClock = new Clock(this, display_mode.CLOCK_MODE, R.layout.clock);

		// Main is shown first.
		mMain.SetContent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the backlight state stored in GlobalData each time the activity comes to the
		// front.
		GlobalData.setBacklight(this, GlobalData.isDisplayOn());
		Log.e(TAG, "+ ON RESUME +");
		if (mBluetoothAdapter != null) {
			GlobalData.CheckStartBTCommandService();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		if (mBluetoothAdapter != null) {
			// onStart starts the command service with the adapter; onResume later only asks
			// GlobalData to check it.
			GlobalData.StartBTCommandService(mBluetoothAdapter);
		}
	}

	@Override
	protected void onRestart() {
		// Only after a real stop: the current mode refreshes its connection display and, if
		// Bluetooth is no longer connected, returns to the main menu.
		if (isStoped() == true) {
			Mode mode = GlobalData.getCurMode();
			mode.display_connection_status_in_restart();
			if (GlobalData.isBTConnected() == false) {
				mode.GotoMainMenu();
			}
		}
		setStoped(false);
		super.onRestart();
	}

	@Override
	public synchronized void onPause() {

		// The current mode gets its pause hook before the framework's onPause.
		GlobalData.getCurMode().onPauseAction();
		super.onPause();
		Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	protected void onStop() {
		// The flag is set before the mode's stop hook so onRestart sees it.
		setStoped(true);
		GlobalData.getCurMode().onStopAction();
		super.onStop();
		Log.e(TAG, "-- ON STOP --");
	}

	public void setStoped(boolean stop) {
		stopped = stop;
	}

	public boolean isStoped() {
		return stopped;
	}

	@Override
	protected void onDestroy() {
		// The current mode shows a progress bar and runs its destroy hook. The A2DP screen's hook
		// is also called when it is not current, so it runs once either way.
		GlobalData.getCurMode().showProgressBar(true);
		GlobalData.getCurMode().onDestroyAction();
		if (GlobalData.getCurMode() != mA2DPPlay) {
			mA2DPPlay.onDestroyAction();
		}
		Log.e(TAG, "--- ON DESTROY ---");
		// Stops the device-connect helper and the command service and unregisters the receiver.
		// finish and System.exit then end the process.
		TNNBTDeviceConnect con = GlobalData.getTNNBTDeviceConnect();
		if (con != null)
			con.stop();
		// Unregister broadcast listeners
		unregisterReceiver(mReceiver);

		if (GlobalData.GetBluetoothCommandService() != null)
			GlobalData.GetBluetoothCommandService().stop();

		super.onDestroy();
		finish();
		System.exit(1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// Back is consumed and forwarded to the current mode on both down and up; other keys take
		// the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalData.getCurMode().BackKeyDown();
			res = true;
		} else
			res = super.onKeyDown(keyCode, event);
		return res;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean res;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GlobalData.getCurMode().BackKeyUp();
			res = true;
		} else
			res = super.onKeyUp(keyCode, event);
		return res;
	}

	/**
	 * Guards finishApp against running twice; it is reset before finish() is called.
	 */
	private boolean finishing = false;

	/**
	 * Runs on MESSAGE_FINISH_APP. It marks GlobalData as finishing, saves the file lists and stops
	 * the command service. finish() then leads to onDestroy, which does the remaining teardown.
	 */
	private void finishApp() {
		if (finishing != true) {
			finishing = true;
			GlobalData.setFinishing(true);
			Log.e("RadioView",
					"###################### finishApp()");
			GlobalData.getCurMode().showProgressBar(true);
			Log
					.e("RadioView",
							"###################### showProgressBar()");
			saveFileList();
			Log
					.e("RadioView",
							"###################### saveFileList()");
			if (GlobalData.GetBluetoothCommandService() != null) {
				GlobalData.GetBluetoothCommandService().stop();
				Log
						.e("RadioView",
								"###################### stop()");
			}
			finishing = false;
			finish();
		}

	}

	/**
	 * Runs on the thread that created the activity. After the switch, every message is also passed
	 * to the current mode, including those the switch handled. For a mode change, getCurMode is
	 * read after SetContent.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_FINISH_APP:
				Log
						.e("RadioView",
								"###################### GOT MESSAGE_FINISH_APP");
				finishApp();
				break;
			case MESSAGE_CHANGE_MODE:
				// Touch is disabled while the new screen is set and re-enabled afterwards. NONE,
				// or a mode GlobalData cannot resolve, leaves the screen unchanged.
				GlobalData.setTouchable(HW_BTAUDIOActivity.this, false);
				GlobalData.getCurMode().showProgressBarMsg(false);
				display_mode mode = GlobalData.Int2DisplayMode(msg.getData()
						.getInt(KEY_CHANGE_MODE));
				if (mode != display_mode.NONE) {
					Mode temp_mode = GlobalData.getMode(mode);
					if (temp_mode != null)
						temp_mode.SetContent();
				}
				GlobalData.setTouchable(HW_BTAUDIOActivity.this, true);
				break;
			case MESSAGE_DISPLAY_INFO:
				display_info();
				break;
			}
			Mode cur_mode = GlobalData.getCurMode();
			if (cur_mode != null) {
				cur_mode.handleMessage(msg);
			}
		}
	};

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * Database name, version and table names shared by the helper and the load/save methods.
	 */
	FilelistDBHelper filelistDBHelper;
	static final String FilelistDBName = "filelist_3.db";
	static final int FilelistDBVersion = 3;
	static final String SDFilelistTable = "sd_filelist";
	static final String SDFilelistInfoTable = "sd_filelist_info";
	static final String USBFilelistTable = "usb_filelist";
	static final String USBFilelistInfoTable = "usb_filelist_info";

	static final String A2DPFilelistInfoTable = "a2dp_filelist_info";

	/**
	 * Opens filelist_3.db at version 3; the schema is built on first open.
	 */
	class FilelistDBHelper extends SQLiteOpenHelper {
		public FilelistDBHelper(Context context) {
			super(context, FilelistDBName, null, FilelistDBVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db
					.execSQL("CREATE TABLE sd_filelist(_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, selection INTEGER);");
			db
					.execSQL("CREATE TABLE usb_filelist(_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, selection INTEGER);");
			db
					.execSQL("CREATE TABLE sd_filelist_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, info INTEGER);");
			db
					.execSQL("CREATE TABLE usb_filelist_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, info INTEGER);");

			db
					.execSQL("CREATE TABLE a2dp_filelist_info(_id INTEGER PRIMARY KEY AUTOINCREMENT, selection TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS sd_filelist");
			db.execSQL("DROP TABLE IF EXISTS usb_filelist");
			db.execSQL("DROP TABLE IF EXISTS sd_filelist_info");
			db.execSQL("DROP TABLE IF EXISTS usb_filelist_info");
			db.execSQL("DROP TABLE IF EXISTS a2dp_filelist_info");
			onCreate(db);
		}

	}

	/**
	 * Builds the flat file-navigation lists first, then the tree-shaped full-navigation lists, for
	 * SD, USB and A2DP in turn.
	 */
	void makeFileList() {
		makeFileListForFileMode(FileList.CurrentDisplayMode.SD_DISPLAY_MODE);
		makeFileListForFileMode(FileList.CurrentDisplayMode.USB_DISPLAY_MODE);
		makeFileListForFileMode(FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE);

		makeFileListForFullMode(FileList.CurrentDisplayMode.SD_DISPLAY_MODE);
		makeFileListForFullMode(FileList.CurrentDisplayMode.USB_DISPLAY_MODE);
		makeFileListForFullMode(FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE);
	}

	/**
	 * Does nothing when GlobalData already holds info for this mode. Otherwise it maps the list
	 * mode to a display_mode, creates empty info at index 0, registers it and its list with
	 * GlobalData, and fills it from the database.
	 */
	void makeFileListForFileMode(FileList.CurrentDisplayMode mode) {
		FileListInfo info = GlobalData.getFileListInfo(mode,
				FileList.ListNaviMode.FILE_NAVI_MODE);
		if (info == null) {
			// This starting value only satisfies definite assignment; an unrecognised mode returns
			// before it is used.
			display_mode disp_mode = display_mode.SD_MODE; // disp_mode should
			// be initialized

			if (mode == FileList.CurrentDisplayMode.SD_DISPLAY_MODE)
				disp_mode = display_mode.SD_MODE;
			else if (mode == FileList.CurrentDisplayMode.USB_DISPLAY_MODE)
				disp_mode = display_mode.USB_MODE;
			else if (mode == FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE)
				disp_mode = display_mode.A2DP_MODE;
			else
				return;

			info = new FileListInfo(0, FileList.ListNaviMode.FILE_NAVI_MODE);
			GlobalData.setFileListInfo(mode,
					FileList.ListNaviMode.FILE_NAVI_MODE, info);
			GlobalData.setFileList((ArrayList<String>) info.list, disp_mode);
			getFilelistFromDB(disp_mode, info);
			// Without a connection, an empty SD or USB list gets 20 placeholder names, "FileName
			// 1" to "FileName 20". A2DP stays empty.
			if (GlobalData.isBTConnected() == false
					&& ((ArrayList<String>) info.list).size() <= 0
					&& mode != FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE) {
				for (int i = 0; i < 20; i++) {
					GlobalData.getFileList(disp_mode)
							.add("FileName " + (i + 1));
				}
			}
			GlobalData.setCurrentFileIndex(0, disp_mode);
		}
	}

	/**
	 * For the full-navigation tree, info.list is a map used as the root. The same map is given to
	 * GlobalData as the full list, the current directory and the parent directory, and it is named
	 * "ROOT".
	 */
	void makeFileListForFullMode(FileList.CurrentDisplayMode mode) {
		FileListInfo info = GlobalData.getFileListInfo(mode,
				FileList.ListNaviMode.FULL_NAVI_MODE);
		if (info == null) {
			display_mode disp_mode = display_mode.SD_MODE; // disp_mode should
			// be initialized

			if (mode == FileList.CurrentDisplayMode.SD_DISPLAY_MODE)
				disp_mode = display_mode.SD_MODE;
			else if (mode == FileList.CurrentDisplayMode.USB_DISPLAY_MODE)
				disp_mode = display_mode.USB_MODE;
			else if (mode == FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE)
				disp_mode = display_mode.A2DP_MODE;
			else
				return;

			info = new FileListInfo(0, FileList.ListNaviMode.FULL_NAVI_MODE);
			GlobalData.setFileListInfo(mode,
					FileList.ListNaviMode.FULL_NAVI_MODE, info);
			GlobalData.setFullList((HashMap<String, Object>) info.list,
					disp_mode);
			GlobalData.setCurrentDir((HashMap<String, Object>) info.list,
					disp_mode);
			GlobalData.setParenttDir((HashMap<String, Object>) info.list,
					disp_mode);
			HashMap<String, Object> list = GlobalData.getFullList(disp_mode);
			if (list != null)
				list.put(FileList.NAME_KEY, "ROOT");
			// Without a connection, SD and USB get a sample tree. Keys "0" to "19" hold "File Name
			// 1" to "File Name 20", and key "20" holds a map named "Subdir" with "Sub File Name 1"
			// to "Sub File Name 15".
			if (GlobalData.isBTConnected() == false
					&& mode != FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE) {
				HashMap<String, Object> subdir = new HashMap<String, Object>();
				subdir.put(FileList.NAME_KEY, "Subdir");
				for (int i = 0; i < 15; i++) {
					subdir.put(String.format("%d", i), String.format(
							"Sub File Name %d", i + 1));
				}
				list.put(String.format("%d", 20), subdir);
				for (int i = 0; i < 20; i++) {
					list.put(String.format("%d", i), String.format(
							"File Name %d", i + 1));
				}
			}
		}
	}

	/**
	 * Saves only the file-navigation info for SD, USB and A2DP, each when present; the
	 * full-navigation trees are not persisted.
	 */
	void saveFileList() {
		Log
				.e("RadioView",
						"###################### +saveFileList()");
		FileListInfo info = GlobalData.getFileListInfo(
				FileList.CurrentDisplayMode.SD_DISPLAY_MODE,
				FileList.ListNaviMode.FILE_NAVI_MODE);
		if (info != null) {
			saveFilelistToDB(display_mode.SD_MODE, info);
			Log
					.e("RadioView",
							"###################### saveFilelistToDB(SD_MODE)");
		}
		info = GlobalData.getFileListInfo(
				FileList.CurrentDisplayMode.USB_DISPLAY_MODE,
				FileList.ListNaviMode.FILE_NAVI_MODE);
		if (info != null) {
			saveFilelistToDB(display_mode.USB_MODE, info);
			Log
					.e("RadioView",
							"###################### saveFilelistToDB(USB_MODE)");
		}
		info = GlobalData.getFileListInfo(
				FileList.CurrentDisplayMode.A2DP_DISPLAY_MODE,
				FileList.ListNaviMode.FILE_NAVI_MODE);
		if (info != null) {
			saveFilelistToDB(display_mode.A2DP_MODE, info);
			Log
					.e("RadioView",
							"###################### saveFilelistToDB(A2DP_MODE)");
		}
		Log
				.e("RadioView",
						"###################### -saveFileList()");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes every activity result, including the device pick started from the scan menu item,
		// to GlobalData.
		GlobalData.BTActivityResult(mBluetoothAdapter, requestCode, resultCode,
				data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean res = false;
		Mode cur_mode = GlobalData.getCurMode();
		if (cur_mode != null && cur_mode.isUseMenukeyAction() == true) {
			res = cur_mode.onCreateOptionsMenuAction(menu);
		} else {
			final MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.option_menu, menu);
			res = true;
		}
		return res;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;

		Mode cur_mode = GlobalData.getCurMode();
		if (cur_mode != null && cur_mode.isUseMenukeyAction() == true) {
			res = cur_mode.onOptionsItemSelectedAction(item);
		} else {
			// The menu acts only when the command service exists and is not connecting, and no
			// start signal is being sent.
			if (GlobalData.GetBluetoothCommandService() != null
					&& GlobalData.GetBluetoothCommandService().getState() != BluetoothCommandService.STATE_CONNECTING
					&& GlobalData.isSendingStartSignal() == false) {
				// Stop any automatic connection in progress
				if (GlobalData.isAutoConnecting()) {
					TNNBTDeviceConnect dc = GlobalData
							.getTNNBTDeviceConnect();
					if (dc != null)
						dc.stop();
				}

				// Only the scan item is handled: it sets the scanning flag and opens the device
				// list. Any other item, or a blocked state, returns false.
				switch (item.getItemId()) {
				case R.id.scan:
					GlobalData.setScanning(true);
					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					// The result comes back through onActivityResult to
					// GlobalData.BTActivityResult.
					startActivityForResult(serverIntent,
							GlobalData.REQUEST_CONNECT_DEVICE);
					res = true;
					break;
				}
			}
		}
		return res;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean res = false;
		Mode cur_mode = GlobalData.getCurMode();
		if (cur_mode != null && cur_mode.isUseMenukeyAction() == true) {
			res = cur_mode.onPrepareOptionsMenuAction(menu);
		} else {
			if (GlobalData.isBTConnected() == false)
				res = true;
			else {
				display_devicename();
			}
		}
		return res;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// The closed panel keeps its views: invalidating it builds the menu afresh for the next open.
		invalidateOptionsMenu();
		super.onOptionsMenuClosed(menu);
	}

	private void display_devicename() {
		if (GlobalData.isBTConnected()) {
			// The switch in mHandler has no case for MESSAGE_DEVICE_NAME, so only the current
			// mode's handleMessage acts on it.
			mHandler.sendMessage(mHandler
					.obtainMessage(Mode.MESSAGE_DEVICE_NAME));
		}
	}

	/**
	 * SD and USB read two values from the info table: the first row as total and the second as
	 * signature, matching saveFilelistToDB's insert order. Filenames are then appended to
	 * info.list without clearing it. A2DP instead replaces selection_list with the stored non-null
	 * strings. An unknown mode just closes the helper.
	 */
	void getFilelistFromDB(display_mode disp_mode, FileListInfo info) {
		if (info == null) {
			return;
		}

		SQLiteDatabase db = filelistDBHelper.getReadableDatabase();

		String sel_table_name;
		Cursor cursor;
		if (disp_mode == display_mode.SD_MODE) {
			sel_table_name = SDFilelistInfoTable;
		} else if (disp_mode == display_mode.USB_MODE) {
			sel_table_name = USBFilelistInfoTable;
		} else if (disp_mode == display_mode.A2DP_MODE) {
			sel_table_name = A2DPFilelistInfoTable;
			cursor = db.rawQuery("SELECT " + "selection" + " FROM "
					+ sel_table_name, null);
			ArrayList<String> sel_list = (ArrayList<String>) info.selection_list;
			if (sel_list != null) {
				String selection;
				sel_list.clear();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					selection = cursor.getString(cursor.getColumnIndex("selection"));
					if (selection != null) {
						sel_list.add(selection);
					}
				}
			}
			cursor.close();
			filelistDBHelper.close();
			return;
		} else {
			filelistDBHelper.close();
			return;
		}

		// With fewer than two info rows, total and signature keep whatever values info already
		// had.
		cursor = db.rawQuery("SELECT " + "info" + " FROM " + sel_table_name,
				null);
		if (cursor.moveToNext())
			info.total = cursor.getInt(0);
		if (cursor.moveToNext())
			info.signature = cursor.getInt(0);
		cursor.close();

		String list_table_name = "";
		if (disp_mode == display_mode.SD_MODE) {
			list_table_name = SDFilelistTable;
		} else if (disp_mode == display_mode.USB_MODE) {
			list_table_name = USBFilelistTable;
		}
		cursor = db.rawQuery("SELECT " + "filename" + " FROM "
				+ list_table_name, null);
		int i;
		ArrayList<String> list = (ArrayList<String>) info.list;
		ArrayList<String> selection_list = (ArrayList<String>) info.selection_list;
		int col_index;
		// The counter stops at the end of the cursor, or at once when info.list is null, and gives
		// the number of filenames loaded.
		for (i = 0; list != null && cursor.moveToNext(); i++) {
			list.add(cursor.getString(0));
			col_index = cursor.getColumnIndex("selection");
			if (col_index != -1) {
				if (cursor.getInt(col_index) == 1) {
					if (selection_list != null) {
						selection_list.add(String.valueOf(i));
					}
				}
			}
		}
		cursor.close();
		// If the row count disagrees with the stored total, both values are zeroed. Example:
		// stored total 30 with 28 filename rows gives 0 and 0, which then differ from the stored
		// 30 on the next save and force a rewrite unless updated first.
		if (i != info.total) {
			info.total = 0;
			info.signature = 0;
		}

		Log.i(TAG,
				"##################READ FILELIST FROM DB :" + String.valueOf(i)
						+ "files");

		// Each call closes the helper, so every load or save opens the database afresh.
		filelistDBHelper.close();
	}

	/**
	 * A2DP rewrites its table from selection_list each time. SD and USB first compare the stored
	 * total and signature with info's and check the stored filename count, and skip writing when
	 * all three match.
	 */
	void saveFilelistToDB(display_mode disp_mode, FileListInfo info) {
		Log.e("RadioView",
				"###################### saveFilelistToDB()");
		if (info == null) {
			return;
		}
		SQLiteDatabase db = filelistDBHelper.getWritableDatabase();
		String sel_table_name;
		Cursor cursor;
		if (disp_mode == display_mode.SD_MODE) {
			sel_table_name = SDFilelistInfoTable;
		} else if (disp_mode == display_mode.USB_MODE) {
			sel_table_name = USBFilelistInfoTable;
		} else if (disp_mode == display_mode.A2DP_MODE) {
			sel_table_name = A2DPFilelistInfoTable;
			db.delete(A2DPFilelistInfoTable, null, null);
			ArrayList<String> sel_list = (ArrayList<String>) info.selection_list;
			if (sel_list != null) {
				ContentValues initial_values;
				for (int i = 0; i < sel_list.size(); i++) {
					initial_values = new ContentValues();
					initial_values.put("selection", sel_list.get(i));
					db.insert(A2DPFilelistInfoTable, null, initial_values);
				}
			}
			filelistDBHelper.close();
			return;
		} else {
			filelistDBHelper.close();
			return;
		}

		int pre_total = 0;
		int pre_signature = 0;
		cursor = db.rawQuery("SELECT " + "info" + " FROM " + sel_table_name,
				null);

		if (cursor.moveToNext())
			pre_total = cursor.getInt(0);
		if (cursor.moveToNext())
			pre_signature = cursor.getInt(0);
		cursor.close();

		String list_table_name = "";
		if (disp_mode == display_mode.SD_MODE) {
			list_table_name = SDFilelistTable;
		} else if (disp_mode == display_mode.USB_MODE) {
			list_table_name = USBFilelistTable;
		}
		cursor = db.rawQuery("SELECT " + "filename" + " FROM "
				+ list_table_name, null);

		// Example: stored total 25 and signature 7 with 25 filename rows, and info also 25 and 7,
		// means nothing is written.
		if (pre_total == info.total && pre_signature == info.signature
				&& cursor.getCount() == pre_total) {
			cursor.close();
			filelistDBHelper.close();
			return;
		}
		cursor.close();

		if (disp_mode == display_mode.SD_MODE) {
			sel_table_name = SDFilelistInfoTable;
		} else if (disp_mode == display_mode.USB_MODE) {
			sel_table_name = USBFilelistInfoTable;
		}
		// The info table is replaced by two rows, total then signature, in the order
		// getFilelistFromDB reads them back.
		db.delete(sel_table_name, null, null);
		db.execSQL("INSERT INTO " + sel_table_name + " " + "VALUES (" + "null,"
				+ " " + String.valueOf(info.total) + ");");
		db.execSQL("INSERT INTO " + sel_table_name + " " + "VALUES (" + "null,"
				+ " " + String.valueOf(info.signature) + ");");

		if (disp_mode == display_mode.SD_MODE) {
			list_table_name = SDFilelistTable;
		} else if (disp_mode == display_mode.USB_MODE) {
			list_table_name = USBFilelistTable;
		}
		db.delete(list_table_name, null, null);
		int ncount;
		ArrayList<String> list = (ArrayList<String>) info.list;
		// At most total names are written. Example: 40 names with total 30 write 30 rows; 12 names
		// with total 30 write 12. Only the filename column is set.
		int num = list.size() > info.total ? info.total : list.size();
		for (ncount = 0; ncount < num; ncount++) {
			ContentValues initial_values = new ContentValues();
			initial_values.put("filename", list.get(ncount));
			db.insert(list_table_name, null, initial_values);
		}
		filelistDBHelper.close();
		Log.i(TAG,
				"##################SAVED FILELIST TO DB :" + String.valueOf(ncount)
						+ "files");
	}

	/**
	 * Built and shown on the first info request and kept. Later requests reshow the same dialog,
	 * so its message reflects the connection state and versions at that first build.
	 */
	private AlertDialog.Builder info = null;

	void display_info() {
		if (info == null) {
			info = new AlertDialog.Builder(this);
			info.setTitle(INFORMATION);
			String msg = "";
			String dev_name = "";
			String app_name = getString(R.string.app_name);
			if (app_name.equals("HW BTAUDIO")) {
				dev_name = "HW_BTAUDIO";
			} else if (app_name.equals("Kenwin BTAUDIO")) {
				dev_name = "Kenwin_BTAUDIO";
			}
			// When connected, the head-unit version is added using ALLINFO_FORMAT; otherwise
			// INFO_FORMAT is used without it.
			if (GlobalData.isBTConnected()) {
				msg = String
						.format(
								GlobalData.ALLINFO_FORMAT,
								app_name, GlobalData.TNN_VERSION, GlobalData
										.getHeadUnitVersion(), app_name,
								dev_name);
			} else {
				msg = String
						.format(
								GlobalData.INFO_FORMAT,
								app_name, GlobalData.TNN_VERSION, app_name,
								dev_name);
			}
			info.setMessage(msg);
			// Not cancelable, so only OK closes it. OK clears the displayed flag, which lets the
			// next MESSAGE_DISPLAY_INFO show it again.
			info.setCancelable(false);
			info.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int which) {
					GlobalData.setInfo_display(false);
					GlobalData.setTouchable(HW_BTAUDIOActivity.this, true);
				}
			});
			info.show();
			GlobalData.setInfo_display(true);
			GlobalData.setTouchable(HW_BTAUDIOActivity.this, true);
		} else {
			// While the flag says the dialog is up, repeated requests are ignored.
			if (!GlobalData.isInfo_display()) {
				info.show();
				GlobalData.setInfo_display(true);
				GlobalData.setTouchable(HW_BTAUDIOActivity.this, true);
			}
		}
	}

	/**
	 * The msg.what codes matched in mHandler. KEY_CHANGE_MODE is the bundle key holding the int
	 * that Int2DisplayMode converts into the target mode.
	 */
	public static final int MESSAGE_CHANGE_MODE = 21;
	public static final String KEY_CHANGE_MODE = "change_mode";
	public static final int MESSAGE_DISPLAY_INFO = 18;
	public static final int MESSAGE_FINISH_APP = 20;

};
