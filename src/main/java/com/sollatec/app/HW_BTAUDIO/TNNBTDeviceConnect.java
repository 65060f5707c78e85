/*
 * Finds and connects to the unit over Bluetooth on a worker thread. The constructor picks the
 * target name from the app_name resource. start() ends any earlier worker, collects bonded devices
 * whose trimmed name equals that target, then runs a worker that tries a single paired match first
 * and otherwise runs discovery, whose matches arrive through addToList, and tries the first one.
 * The worker polls the command service's state, posts progress visibility to the activity handler,
 * and clears GlobalData's auto-connecting flag on each path that set it. stop() and start() end
 * the worker through bThreadEnd.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class TNNBTDeviceConnect {
	private Thread mThread = null;
	/**
	 * Volatile because start() or stop() sets it on the caller's thread while the worker polls it
	 * between sleeps.
	 */
	private volatile boolean bThreadEnd = false;
	ArrayList<BluetoothDevice> mPairedList;
	ArrayList<BluetoothDevice> mNewList; 
	private BluetoothAdapter mBtAdapter;
	/**
	 * Static, so each new instance overwrites it; stays empty when app_name matches neither
	 * expected value.
	 */
	public static String TargetDeviceName = "";
	
	TNNBTDeviceConnect() {
		String dev_name = "";
		String app_name = GlobalData.GetCurrentActivity().getString(R.string.app_name);  
		if (app_name.equals("HW BTAUDIO")) {
			dev_name = "HW_BTAUDIO";
		} else if (app_name.equals("Kenwin BTAUDIO")) {
			dev_name = "Kenwin_BTAUDIO";
		}
		TargetDeviceName = dev_name;

		mPairedList = new ArrayList<BluetoothDevice>();
		mNewList = new ArrayList<BluetoothDevice>();
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	public void start() {
		// The old worker is told first, since it holds mNewList while it connects and uses both
		// lists.
		endWorker();
		
		mPairedList.clear();
		clearList();
		// Read again on each start, so the paired list reflects the bonds at that moment.
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		if (pairedDevices.size() > 0) {
			Iterator<BluetoothDevice> iter = pairedDevices.iterator();
			while(iter.hasNext()) {
				BluetoothDevice bt_device = iter.next();
				String bt_name = bt_device.getName();
				if (bt_name != null) {
					bt_name = bt_name.trim();
		        	// compareTo returning 0 means an exact, case-sensitive match after trimming.
		        	if (bt_name.compareTo(TargetDeviceName) == 0) {
		        		mPairedList.add(bt_device);
		        	}
				}
			}
		}
		
		mThread = new Thread(new Runnable() {
			// Hands the text to GlobalData as a MESSAGE_TOAST bundle under the TOAST key; null
			// text is dropped.
			void display_toast(String message) {
				if (message != null) {
		    		Bundle bundle = new Bundle();
		    		bundle.putString(GlobalData.TOAST, message);
		    		GlobalData.BTCommandHandleMessage(GlobalData.MESSAGE_TOAST, 0, bundle);
				}
			}

			@Override
			public void run() {
				BluetoothCommandService bt_cmd_service = GlobalData.GetBluetoothCommandService();
				// With no command service the worker ends at once, with no progress, toast or flag
				// changes.
				if (bt_cmd_service != null){
					// SHOW PROGRESS
					showProgress(true);
					display_toast(String.format("Searching %s", TargetDeviceName));
					GlobalData.setAutoConnecting(true);
					
					// CHECK PAIRED LIST
					if (mPairedList.size() == 1) {
						// Reached only with exactly one paired match; with none or several, the
						// paired step is skipped and discovery runs.
						int sleep_count;
						
						// SHOW PROGRESS
						showProgress(true);
						Iterator<BluetoothDevice> iter = mPairedList.iterator();
						while(iter.hasNext()) {
							BluetoothDevice bt_device = iter.next();
							sleep_count = 0;
							
							bt_cmd_service.connect(bt_device);
							
							// Polls every 200 ms. Connected ends the search, listening reconnects,
							// connecting keeps waiting, and any other state gives up.
							while(true) {
								if (bThreadEnd) {
									
									// HIDE PROGRESS
									showProgress(false);
									GlobalData.setAutoConnecting(false);
									return;
								}
								
								int state = bt_cmd_service.getState();
								
								if (state == BluetoothCommandService.STATE_CONNECTED) {
									
									// HIDE PROGRESS
									showProgress(false);
									GlobalData.setAutoConnecting(false);
									return;
									
								} else {
									if (state == BluetoothCommandService.STATE_LISTEN) {
										
										// sleep_count counts reconnects after the link falls back
										// to listening: counts 0 through 5 each retry, so there
										// are six reconnects about 400 ms apart, and the seventh
										// listening reading breaks out to discovery. A connecting
										// state waits here with no limit.
										if (sleep_count > 5) {
											break;
										}
										sleep_count++;
										
										// SHOW PROGRESS
										showProgress(true);
										
										try {
											Thread.sleep(200);
										} catch (InterruptedException ie) {
											ie.printStackTrace();
										}
										
										// A stop during the wait ends the search, with no new
										// connect.
										if (!bThreadEnd)
											bt_cmd_service.connect(bt_device);
									} else if (state == BluetoothCommandService.STATE_CONNECTING) {
									} else {
										
										// HIDE PROGRESS
										showProgress(false);
										GlobalData.setAutoConnecting(false);
										return;
									}
								}
	
								try {
									Thread.sleep(200);
								} catch (InterruptedException ie) {
									ie.printStackTrace();
								}
							}
						}
					}
					
					// Any scan already running is cancelled before a new one starts.
					if (mBtAdapter.isDiscovering())
						mBtAdapter.cancelDiscovery();
					
					// SHOW PROGRESS
					showProgress(true);
					
					GlobalData.setDiscoveringDevice(true);					
					mBtAdapter.startDiscovery();
					
					// Waits until something else clears the discovering flag, or a stop is
					// requested; nothing in this loop clears it.
					while (bThreadEnd == false) {
						if(GlobalData.isDiscoveringDevice()) {

							try {
								Thread.sleep(200);
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						} else { 
							break;
						}
					}
					
					if (bThreadEnd) {
						
						// HIDE PROGRESS
						showProgress(false);
						GlobalData.setAutoConnecting(false);
						return;
					}
					
					// SHOW PROGRESS
					showProgress(true);
					
					// While this block runs, addToList and clearList on other threads wait at
					// their own synchronized blocks.
					synchronized(mNewList) {
						Log.e("mNewLis", String.format("size = %d", mNewList.size()));
						if (mNewList.size() <= 0) {
							
							// HIDE PROGRESS
							showProgress(false);
							GlobalData.setAutoConnecting(false);
							return;
						}
	
						int sleep_count;
						Iterator<BluetoothDevice> iter = mNewList.iterator();
						// only the first discovered device is tried
						if(iter.hasNext()) {
							BluetoothDevice bt_device = iter.next();
							sleep_count = 0;
							
							bt_cmd_service.connect(bt_device);
							
							// If a stop ends this loop, control falls through to the hide-progress
							// step after the if block.
							while(bThreadEnd == false) {
								int state = bt_cmd_service.getState();
								
								if (state == BluetoothCommandService.STATE_CONNECTED) {
									
									// HIDE PROGRESS
									showProgress(false);
									GlobalData.setAutoConnecting(false);
									return;
									
								} else {
									if (state == BluetoothCommandService.STATE_LISTEN) {
										Log.e("retry", String.format("%d", sleep_count));
										// Here the limit is 31 reconnects, each with a 2000 ms
										// wait plus the 200 ms poll, so about 31 × 2.2 s = 68 s of
										// retrying before giving up.
										if (sleep_count > 30) {
											
											// HIDE PROGRESS
											showProgress(false);
											GlobalData.setAutoConnecting(false);
											return;
										}
										sleep_count++;
	
										// SHOW PROGRESS
										showProgress(true);
										
										try {
											Thread.sleep(2000);
										} catch (InterruptedException ie) {
											ie.printStackTrace();
										}
										
										if (!bThreadEnd)
											bt_cmd_service.connect(bt_device);
									} else if (state == BluetoothCommandService.STATE_CONNECTING) {
									} else {
										
										// HIDE PROGRESS
										showProgress(false);
										GlobalData.setAutoConnecting(false);
										return;
									}
								}
	
								try {
									Thread.sleep(200);
								} catch (InterruptedException ie) {
									ie.printStackTrace();
								}
							}
						}
						
						// HIDE PROGRESS
						showProgress(false);
						GlobalData.setAutoConnecting(false);
					}
				}
			}

			// Runs on the worker, so visibility is posted as MESSAGE_SHOW_PROGRESSBAR to the
			// activity's handler. It casts the current mode's activity to
			// HW_BTAUDIOActivity.
			void showProgress(boolean show) {
				HW_BTAUDIOActivity act = (HW_BTAUDIOActivity)GlobalData.getCurMode().getCurActivity();
				Message msg = act.getHandler().obtainMessage(Mode.MESSAGE_SHOW_PROGRESSBAR);
				Bundle data = new Bundle();
				data.putBoolean(Mode.KEY_SHOW_PROGRESS, show);
				msg.setData(data);
				act.getHandler().sendMessage(msg);
			}
		});
		// Reset after endWorker so the new worker does not start with the previous stop request
		// set.
		bThreadEnd = false;
		mThread.start();
	}

	/**
	 * Cancels discovery and ends the worker as start() does. The connecting-state check runs only
	 * if the worker was still alive.
	 */
	void stop() {
		Log.e("TNNBTDeviceConnect", "stop()");
		if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
		
		if (endWorker()) {
			// stop a connection attempt that is still in progress
			if (GlobalData.GetBluetoothCommandService() != null && GlobalData.GetBluetoothCommandService().getState() == BluetoothCommandService.STATE_CONNECTING) {
				GlobalData.GetBluetoothCommandService().stop();
			}
		}
	}

	/**
	 * A live worker gets 500 ms to notice bThreadEnd and return before it is interrupted. Returns
	 * whether a worker was still alive.
	 */
	private boolean endWorker() {
		if (mThread == null || !mThread.isAlive())
			return false;
		bThreadEnd = true;
		try {
			Thread.sleep(500);
		} catch (InterruptedException ie) {
			ie.printStackTrace();
		}
		if (mThread.isAlive()) {
			mThread.interrupt();
		}
		return true;
	}

	/**
	 * Keeps only devices whose trimmed name equals TargetDeviceName, ignoring null devices and
	 * null names; the same device added twice is stored twice.
	 */
	public void addToList(BluetoothDevice device) {
		
		if (device!= null) {
			String bt_name = device.getName();
        	if (bt_name != null) {
        		bt_name = bt_name.trim();
            	if (bt_name.compareTo(TargetDeviceName) == 0) {
                	synchronized (mNewList) {
                		mNewList.add(device);
                	}
            	}
			}
		}
	}

	/**
	 * Locks the same list so it cannot be cleared while the worker iterates it.
	 */
	public void clearList() {
		synchronized (mNewList) {
    		mNewList.clear();
		}
	}
}
