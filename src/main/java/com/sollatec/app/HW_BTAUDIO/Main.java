/*
 * Drives the home screen of mode buttons and sends its choices over Bluetooth as MAIN_MODE
 * commands. TouchListenerClass acts on a release inside the button. Without a connection it calls
 * display_connect_device. With one, most buttons send a mode-change or button-touched command and
 * show the progress bar. If a send fails, retry_sendMessage locks the screen and resends once a
 * second until it succeeds or gives up, then unlocks the screen and hides the bar. SD and USB
 * availability arrive as handler messages, and disable_btn dims those buttons and blocks their
 * touches. A timer started on back-key press and the back-key release race on
 * back_key_long_pressed.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class Main extends Mode {
	private static final String TAG = "Main";
	private static final boolean D = true;

	ImageButton radio_btn;
	ImageButton memory_btn;
	ImageButton usb_btn;
	ImageButton aux_btn;
	ImageButton setting_btn;
	ImageButton clock_btn;
	ImageButton a2dp_btn;
	ImageButton power_onoff_btn;
	
	RelativeLayout a2dp_btn_layout;
    
    public final static int	MESSAGE_SD_DISABLE = 0x10012;
    public final static int	MESSAGE_USB_DISABLE = 0x10013;
    public final static String KEY_SD_DISABLE = "sd_disable";
    public final static String KEY_USB_DISABLE = "usb_disable";

    public final static int MESSAGE_POWER_ON = 0x10014;
    public final static int MESSAGE_SLEEP_ON = 0x10015;
    public final static int	MESSAGE_DISPLAY_ON = 0x10017;
    public final static int	MESSAGE_TEST = 0x10018;

    private Timer                   retry_send_timer = null;
    private int                     retry = 0;	
    
    private int    msg_arg;
    private int    msg_hdr;
    Timer    back_key_long_pressed_timer;
    private boolean	usb_btn_disabled = false;
    private boolean	memory_btn_disabled = false;
    
    /**
     * Both start disabled, so the memory and USB buttons stay dimmed until a MESSAGE_SD_DISABLE or
     * MESSAGE_USB_DISABLE carrying false arrives.
     */
    private boolean	sd_disabled = true;
    private boolean	usb_disabled = true;
    private boolean back_key_long_pressed = false;
    
	Main(Activity act, GlobalData.display_mode mode, int resId) {
		
		super(act, mode, resId);
	}

	void SetContent() {
		super.SetContent();

		getCurActivity().setContentView(getCurView());
		vol_icon = (ImageView)getCurView().findViewById(R.id.vol_icon);
		vol_seekbar = (SeekBar)getCurView().findViewById(R.id.vol_seek_bar);
		vol_seekbar_layout = (RelativeLayout)getCurView().findViewById(R.id.vol_seek_bar_layout);
		
		setVolumeResource();

		TouchListenerClass tl = new TouchListenerClass();
		radio_btn = (ImageButton)getCurView().findViewById(R.id.radio_btn);
		radio_btn.setOnTouchListener(tl);
		memory_btn = (ImageButton)getCurView().findViewById(R.id.memory_btn);
		memory_btn.setOnTouchListener(tl);
		usb_btn = (ImageButton)getCurView().findViewById(R.id.usb_btn);
		usb_btn.setOnTouchListener(tl);
		aux_btn = (ImageButton)getCurView().findViewById(R.id.aux_btn);
		aux_btn.setOnTouchListener(tl);
		clock_btn = (ImageButton)getCurView().findViewById(R.id.clock_btn);
		clock_btn.setOnTouchListener(tl);
		a2dp_btn = (ImageButton)getCurView().findViewById(R.id.a2dp_btn);
		a2dp_btn.setOnTouchListener(tl);
		a2dp_btn_layout = (RelativeLayout)getCurView().findViewById(R.id.a2dp_btn_layout);
		a2dp_btn_layout.setVisibility(View.VISIBLE);
		setting_btn = (ImageButton)getCurView().findViewById(R.id.setting_btn);
		setting_btn.setOnTouchListener(tl);
		power_onoff_btn = (ImageButton)getCurView().findViewById(R.id.power_onoff_btn);
		power_onoff_btn.setOnTouchListener(tl);
		
		// Clears the segment flags before the screen is used.
		init_segs();
		
		// Applies the SD and USB flags that handleMessage stored while this screen was not
		// displayed.
		disable_btn(memory_btn, sd_disabled);
		disable_btn(usb_btn, usb_disabled);
	
		// Dims or brightens the power button to match the current power state.
		display_power_onoff_btn_pressed();
		disable_btn(memory_btn, sd_disabled);
		disable_btn(usb_btn, usb_disabled);

		progressbar = (ProgressBar)getCurView().findViewById(R.id.progressbar);
	}
	private void init_segs() {
		// One Seg object, set to off and not blinking, is passed to all eight setters.
		GlobalData.Seg    flag = new GlobalData.Seg();

		flag.on = false;
		flag.blink = false;
		
		GlobalData.setAF_flag(flag);
		GlobalData.setPTY_flag(flag);
		GlobalData.setTA_flag(flag);
		GlobalData.setTP_flag(flag);
		GlobalData.setEON_flag(flag);
		GlobalData.setREG_flag(flag);
		GlobalData.setST_flag(flag);
		GlobalData.setAMS_flag(flag);
	}
	class TouchListenerClass implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			ImageButton btn = (ImageButton)v;		
			
			// A disabled button returns false, so the touch is not consumed and the button neither
			// animates nor acts.
			if(is_btn_disabled(btn))	return	false;
			
			boolean	inside;
			switch (event.getAction()) {
				// Press only starts the animation; the action waits for the release.
				case MotionEvent.ACTION_DOWN:
					startAnimation(btn);
					break;
				case MotionEvent.ACTION_UP:
					stopAnimation(btn);
					Rect rect = new Rect(0, 0, btn.getWidth(), btn.getHeight());
					// Event coordinates are relative to the button, so a release after dragging
					// off it, for example at x = -5, stops the animation and does nothing else.
					inside = rect.contains((int)event.getX(), (int)event.getY());
					if (inside) {
						if(GlobalData.isBTConnected()==false) {
							display_connect_device();
						} else {
							if (btn == memory_btn) {
								if(GlobalData.isBTConnected()) {
									// The bar is shown only when the command went out or a retry
									// was scheduled; the mode itself changes later, in handling
									// outside this file.
									if(Main.this.sendMessageForModeChange(TNN860Cmd.MainMode.ModeChange.ARG_SDCARD_MODE_TO860)) {
										Main.this.showProgressBar(true);
									}
								} 
								else {
									ChangeMode(GlobalData.display_mode.SD_MODE);
								}
							} else if (btn == radio_btn) {
								if(GlobalData.isBTConnected()) {
									if(Main.this.sendMessageForModeChange(TNN860Cmd.MainMode.ModeChange.ARG_RADIO_MODE_TO860)) {
										Main.this.showProgressBar(true);
									}
								}
								else {
									ChangeMode(GlobalData.display_mode.RADIO_MODE);
								} 
							} else if (btn == usb_btn) {
								if(GlobalData.isBTConnected()) {
									if(Main.this.sendMessageForModeChange(TNN860Cmd.MainMode.ModeChange.ARG_USB_MODE_TO860)) {
										Main.this.showProgressBar(true);
									}
								}
								else {
									ChangeMode(GlobalData.display_mode.USB_MODE);
								} 
							} else if (btn == aux_btn) {
								if(GlobalData.isBTConnected()) {
									if(Main.this.sendMessageForModeChange(TNN860Cmd.MainMode.ModeChange.ARG_AUX_MODE_TO860)) {
										Main.this.showProgressBar(true);
									}
								}
								else {
									ChangeMode(GlobalData.display_mode.AUX_MODE);
								} 
							} else if (btn == a2dp_btn) {
								// A2DP also needs the power on, and it switches screens at once
								// whatever the send returns, with no progress bar.
								if(GlobalData.isBTConnected() && GlobalData.isPowerOn()) {
									Main.this.sendMessageForModeChange(TNN860Cmd.MainMode.ModeChange.ARG_A2DP_MODE_TO860);
									ChangeMode(GlobalData.display_mode.A2DP_MODE);
								}
							} else if (btn == setting_btn) {
								if(GlobalData.isBTConnected()) {
									if(Main.this.sendMessageForModeChange(TNN860Cmd.MainMode.ModeChange.ARG_SETTING_MODE_TO860)) {
										Main.this.showProgressBar(true);
									}
								}
								else {
									ChangeMode(GlobalData.display_mode.SETTING_MODE);
								} 
							} else if (btn == power_onoff_btn) {
								if(GlobalData.isBTConnected()) {
									// The starting-power-on flag keeps showProgressBar(false) from
									// hiding the bar until MESSAGE_POWER_ON clears the flag.
									if(Main.this.sendMessageForBtnTouched(TNN860Cmd.MainMode.TOUCHED_POSITION_ARG_POWER_TO860)) {
										GlobalData.setStartingPowerOn(true);
										GlobalData.setFirstTouchAfterConnection(false);
										Main.this.showProgressBar(true);
									}
								}
								else 
								if (GlobalData.isPowerOn()) {
									GlobalData.setPowerOn(false);
								} else {
									GlobalData.setPowerOn(true);
								}
							} else if (btn == clock_btn) {
								// The clock is a local screen, so it opens without sending any
								// command and without checking power.
								ChangeMode(GlobalData.display_mode.CLOCK_MODE);
							}						
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					stopAnimation(btn);
					return false;
				default:
					return false;
			}
			return true;
		}
	}

	
	/**
	 * Header and argument go into fields that the timer task reads, so a second call replaces them
	 * and cancels the earlier timer before its retries finish.
	 */
	void	retry_sendMessage(int header, int arg) {		
		// The screen stays untouchable until the task posts MESSAGE_TOUCHABLE with true.
		GlobalData.setTouchable(getCurActivity(), false);
		msg_hdr = header;
		msg_arg = arg;
		
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				int[] arg = { msg_arg };
				boolean ret = GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.MAIN_MODE, msg_hdr, arg, 1);
				
				retry++;
				// retry counts attempts from 1, so the task stops after a success or on the 26th
				// attempt, about 26 seconds after the call.
				if(ret || retry > 25) {
					if(retry_send_timer != null) {
						retry_send_timer.cancel();
						retry_send_timer = null;
					}
					retry = 0;
					Message msg;
					Bundle  data;
					
					// make the screen touchable again
					msg = getHandler().obtainMessage(MESSAGE_TOUCHABLE);
					data = new Bundle();
					data.putBoolean(KEY_TOUCHABLE, true);
					msg.setData(data);
					getHandler().sendMessage(msg);
					
					// hide the progress bar
					msg = getHandler().obtainMessage(MESSAGE_SHOW_PROGRESSBAR);
					data = new Bundle();
					data.putBoolean(KEY_SHOW_PROGRESS, false);
					msg.setData(data);
					getHandler().sendMessage(msg);
				}
			}
		};
		// Only one retry timer may run; the counter restarts at zero for the new command.
		if(retry_send_timer != null) {
			retry_send_timer.cancel();
			retry_send_timer = null;
		}
		retry = 0;
		retry_send_timer = new Timer();
		retry_send_timer.schedule(task, 1000, 1000);
	}
	/**
	 * Returns true whenever connected, even if the first send failed, because the retry then takes
	 * over; it returns false only when disconnected.
	 */
	boolean sendMessageForModeChange(int mode) {
		boolean ret = false;		
		if(GlobalData.isBTConnected()) {
			int[] arg = {mode};
			boolean sent = GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.MAIN_MODE,
					TNN860Cmd.MainMode.ModeChange.HEADER_TO860, arg, 1);
			if(!sent) {
				retry_sendMessage(TNN860Cmd.MainMode.ModeChange.HEADER_TO860, mode);
			}
			ret = true;
		}
		return ret;
	}
	boolean sendMessageForBtnTouched(int btn) {
		boolean ret = false;		
		if(GlobalData.isBTConnected()) {
			int[] arg = {btn};
			boolean sent = GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.MAIN_MODE,
					TNN860Cmd.MainMode.TOUCHED_POSITION_HEADER_TO860, arg, 1);
			if(!sent) {
				retry_sendMessage(TNN860Cmd.MainMode.TOUCHED_POSITION_HEADER_TO860, btn);
			}
			ret = true;
		}
		return ret;
	}
	/**
	 * 0xFF is fully opaque for power on; 0x40, about a quarter, marks power off.
	 */
	void display_power_onoff_btn_pressed() {
		if (GlobalData.isPowerOn()) {
			power_onoff_btn.setAlpha(0xFF);
		} else {
			power_onoff_btn.setAlpha(0x40);
		}
	}
	boolean	is_btn_disabled(ImageButton btn) {
		// Only the USB and memory buttons can be disabled; every other button always counts as
		// enabled.
		if(btn==usb_btn && usb_btn_disabled || btn==memory_btn && memory_btn_disabled)
			return	true;
		else				
			return	false;
	}
	@Override
	void showProgressBar(boolean visible) {
		// Showing always goes through; hiding is skipped while a power-on is starting or the first
		// touch after a connection is pending.
		if((visible==true)
		||
		(visible==false && GlobalData.isStartingPowerOn()==false && GlobalData.isFirstTouchAfterConnection()==false)
		)
{
	// Binds the bar here if it is still null, since this can be called before SetContent binds it.
	if(progressbar==null)
		progressbar = (ProgressBar)getCurView().findViewById(R.id.progressbar);
			super.showProgressBar(visible);
		}
	}	
	/**
	 * Dimming to 0x40 and the disabled flag go together, so the look always matches what
	 * is_btn_disabled reports; buttons other than these two are ignored.
	 */
	void disable_btn(ImageButton btn, boolean disable) {
		if(btn == usb_btn) {
			if(disable) {
				usb_btn.setAlpha(0x40);
				usb_btn_disabled = true;
			} else {
				usb_btn.setAlpha(0xFF);
				usb_btn_disabled = false;
			}
		} else
		if(btn == memory_btn) {
			if(disable) {
				memory_btn.setAlpha(0x40);
				memory_btn_disabled = true;
			} else {
				memory_btn.setAlpha(0xFF);
				memory_btn_disabled = false;
			}
		}
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {		
		case	MESSAGE_SD_DISABLE:
		{
			Bundle data = msg.getData();
			// The flag is stored even while another mode is displayed, so SetContent can apply it
			// later.
			sd_disabled = data.getBoolean(KEY_SD_DISABLE);
			
			if (GlobalData.getCurrentDisplayMode() == getCurDisplayMode()) {
				disable_btn(memory_btn, sd_disabled);
			}
		}
			break;
		case	MESSAGE_USB_DISABLE:
		{
			Bundle data = msg.getData();
			usb_disabled = data.getBoolean(KEY_USB_DISABLE);

			if (GlobalData.getCurrentDisplayMode() == getCurDisplayMode()) {
				disable_btn(usb_btn, usb_disabled);
			}
		}
			break;
		case MESSAGE_POWER_ON:
			// Posted to the power button's view, so the redraw and the bar change run on that
			// view's thread.
			power_onoff_btn.post(new Runnable() {
				public void run() {
					display_power_onoff_btn_pressed();
					// Clearing the flag first lets the showProgressBar(false) call below actually
					// hide the bar.
					GlobalData.setStartingPowerOn(false);
					Main.this.showProgressBar(false);
				}
			});
			break;
		default:
			break;
		}
		super.handleMessage(msg);
	}
	
	/**
	 * The setting screen's quit returns to the mode recorded here.
	 */
	@Override
	protected void ChangeMode(GlobalData.display_mode md) {
		if (md == GlobalData.display_mode.SETTING_MODE)
			GlobalData.setSettingDisplayMode(GlobalData.getCurrentDisplayMode());
		super.ChangeMode(md);
	}

	void BackKeyDown() {
		if(GlobalData.isScanning()) {
			return;
		}
		// Touch stays locked from press to release; BackKeyUp unlocks it unless it returns early
		// while scanning.
		GlobalData.setTouchable(getCurActivity(), false);
		// Reset only while info display is off; otherwise the flag keeps its last value.
		if(GlobalData.isInfo_display() == false) {
			back_key_long_pressed = false;
		}
		// fires when the back key is held for a second
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The timer and BackKeyUp share back_key_long_pressed, so whichever comes first
				// sends its message (MESSAGE_DISPLAY_INFO after 1 s, or MESSAGE_FINISH_APP on
				// release) and the other does nothing.
				// While info display is on the flag is not reset, so a flag left set suppresses
				// both.
				synchronized(Main.this) {
					if(back_key_long_pressed==false) {
						back_key_long_pressed = true;
						Log.e(TAG, "#######################################################RUN TIMER");
						mHandler.sendMessage(mHandler.obtainMessage(HW_BTAUDIOActivity.MESSAGE_DISPLAY_INFO));
					}
				}
			}
		};
		// One-shot timer that fires 1000 ms after the press if the key has not been released and
		// the timer cancelled first.
		back_key_long_pressed_timer = new Timer();
		back_key_long_pressed_timer.schedule(task, 1000);
		
		super.BackKeyDown();
	}
	void BackKeyUp() {
		// The press has ended, so its timer is done with and cannot fire into the next press.
		if(back_key_long_pressed_timer != null)
			back_key_long_pressed_timer.cancel();
		// A release while scanning only ends the scan: no finish message is sent, and the base
		// class does not see the key.
		if(GlobalData.isScanning()) {
			GlobalData.setScanning(false);
			return;
		}
		synchronized(this) {
			if(back_key_long_pressed==false) {
				back_key_long_pressed = true;
				// A short press whose release wins the race ends the app.
				getHandler().sendMessage(getHandler().obtainMessage(HW_BTAUDIOActivity.MESSAGE_FINISH_APP));
			}
		}
		// Scanning is cleared and touch restored only after the long-press race is settled.
		GlobalData.setScanning(false);
		GlobalData.setTouchable(getCurActivity(), true);
		super.BackKeyUp();
	}
	
}
