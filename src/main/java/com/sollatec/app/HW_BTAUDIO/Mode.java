/*
 * Base for the app's screen modes. The constructor inflates the mode's layout, takes the handler
 * from the HW_BTAUDIOActivity and registers itself with GlobalData under its display mode. Other
 * methods post messages to that handler, and handleMessage turns the ids defined near the end into
 * volume display, toasts, progress bar, touchability and the traffic popup. When Bluetooth is
 * connected, volume and mute changes are sent as TNN860Cmd commands; otherwise they are stored in
 * GlobalData and redrawn locally. vol_icon, vol_seekbar and vol_seekbar_layout are never set here,
 * so they must be assigned before any volume method runs.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;

public class Mode
{
	/**
	 * Must be an HW_BTAUDIOActivity, because the constructor casts it to reach the handler.
	 */
	Activity mCurActivity;
	private View mCurView;
	private int mCurViewResId;
    public GlobalData.display_mode getCurDisplayMode()
	{ return m_cur_mode; }
    public void setCurDisplayMode(GlobalData.display_mode cur_mode)
    { m_cur_mode = cur_mode; }
    GlobalData.display_mode m_cur_mode; 
    
	/**
	 * A null activity fails at once with NullPointerException. An activity of another type fails
	 * with ClassCastException at the handler lookup. The layout is inflated with no parent, so its
	 * root layout parameters are not applied until it is attached somewhere.
	 */
	Mode(Activity act, GlobalData.display_mode mode, int viewResId) {
		// Constructor
		if (act == null)
			throw new NullPointerException("act==null");
		mCurActivity = act;
		m_cur_mode = mode;
		mCurViewResId = viewResId;
		
		LayoutInflater li = (LayoutInflater) getCurActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setCurView(li.inflate( mCurViewResId, null ));
        mHandler = ((HW_BTAUDIOActivity)getCurActivity()).getHandler();
		// Registration comes last, so GlobalData only sees a mode whose view and handler are
		// already set.
		GlobalData.saveMode(m_cur_mode, this);
	}

	public Activity getCurActivity() {
		return mCurActivity;
	}

	public void setCurActivity(Activity mCurActivity) {
		this.mCurActivity = mCurActivity;
	}

	public View getCurView() {
		return mCurView;
	}

	public void setCurView(View mCurView) {
		this.mCurView = mCurView;
	}

	/**
	 * Only reports this mode to GlobalData.changeDisplayMode. No content view is set here.
	 */
	void SetContentEx()
	{
		GlobalData.changeDisplayMode(m_cur_mode);
	}
	void SetContent()
	{
		SetContentEx();
	}
	
	/**
	 * Builds fresh listeners on every call. reloadVolumeResource below reuses the existing ones
	 * and only creates them when they are still null.
	 */
	void setVolumeResource() {
        vol_seekbar.setMax(GlobalData.getMaxVolume());
        mVolumeOnSeekBarChangeListener = new VolumeOnSeekBarChangeListener();
        vol_seekbar.setOnSeekBarChangeListener(mVolumeOnSeekBarChangeListener);
        vol_seekbar_layout.setPadding(vol_seekbar_layout.getPaddingLeft(),vol_seekbar_layout.getPaddingTop(),vol_seekbar_layout.getPaddingRight(),vol_seekbar_layout.getPaddingBottom());
        mVolumeIconOnClickListener = new VolumeIconOnClickListener();
        vol_icon.setOnClickListener(mVolumeIconOnClickListener);
        GlobalData.display_current_volume();
	}

	void reloadVolumeResource() {
		vol_seekbar.setMax(GlobalData.getMaxVolume());
		if (mVolumeOnSeekBarChangeListener == null)
			mVolumeOnSeekBarChangeListener = new VolumeOnSeekBarChangeListener();
        vol_seekbar.setOnSeekBarChangeListener(mVolumeOnSeekBarChangeListener);
        vol_seekbar_layout.setPadding(vol_seekbar_layout.getPaddingLeft(),vol_seekbar_layout.getPaddingTop(),vol_seekbar_layout.getPaddingRight(),vol_seekbar_layout.getPaddingBottom());
        if (mVolumeIconOnClickListener == null)
        	mVolumeIconOnClickListener = new VolumeIconOnClickListener();
        vol_icon.setOnClickListener(mVolumeIconOnClickListener);
        GlobalData.display_current_volume();
	}
	
	/**
	 * When connected, the pair {new_volume, max} is sent with count 2, and the local volume is
	 * left unchanged here. When not connected, the value is stored and the display is refreshed
	 * through GlobalData.
	 */
	private void display_current_volume(int new_volume)
	{
		if (GlobalData.isBTConnected()) {
			int[] volume = {new_volume, GlobalData.getMaxVolume()};
			GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.MAIN_MODE,
					TNN860Cmd.MainMode.VOLUME_HEADER_TO860, volume, 2);
		} else {
			GlobalData.setCurrentVolume(new_volume);
            GlobalData.display_current_volume();
        }
	}
	/**
	 * Posting to vol_icon defers the check until the view's queue runs, after the current work
	 * finishes. vol_icon must be non-null.
	 */
	void display_connection_status_in_restart()
	{
		// Show the connected device, or fall back to the connect action
		vol_icon.post(new Runnable() {
			@Override
			public void run() {
                if (GlobalData.isBTConnected()) {
                    display_toast("Connected to "
                            + GlobalData.GetConnectedDeviceName());
                } else
                	display_connect_device();
			}
		});
	}
	/**
	 * The connect action: the option menu, whose Connect item leads to the device list.
	 */
	void display_connect_device()
	{
		getCurActivity().openOptionsMenu();
	}

	/**
	 * Mute wins over the level: muted always shows mute_icon; unmuted shows vol_down at 0 and
	 * vol_up above 0. The maximum is set before the progress so that SeekBar does not clamp the
	 * progress against a stale maximum.
	 */
	void display_volume()
	{
		int cur_vol = GlobalData.getCurrentVolume();
		if (!GlobalData.isMute()) {
			if (cur_vol > 0) {
				vol_icon.setImageResource(R.drawable.vol_up);
			} else {
				vol_icon.setImageResource(R.drawable.vol_down);
			}
		} else {
			vol_icon.setImageResource(R.drawable.mute_icon);
		}
		vol_seekbar.setMax(GlobalData.getMaxVolume());
		vol_seekbar.setProgress(cur_vol);
	}
	void display_toast(String text)
	{
		Context context = getCurActivity().getApplicationContext();
		CharSequence str_text = text;
		int duration = Toast.LENGTH_SHORT;
		
		Toast toast = Toast.makeText(context, str_text, duration);
		toast.show();
	}

	/**
	 * Posts rather than touching the view directly. The progress bar changed is the current mode's
	 * from GlobalData.getCurMode(), not necessarily this one's, and the call does nothing when
	 * that bar is null.
	 */
	void showProgressBar(boolean bShow) {
		if (GlobalData.getCurMode().progressbar != null) {
			Message msg = getHandler().obtainMessage(MESSAGE_SHOW_PROGRESSBAR);
			Bundle bundle = new Bundle();
			bundle.putBoolean(KEY_SHOW_PROGRESS, bShow);
			msg.setData(bundle);
			getHandler().sendMessage(msg);
		}
	}
	void showProgressBarMsg(boolean bShow) {
		if (GlobalData.getCurMode().progressbar != null) {
			if (bShow) {
			    // bringToFront comes before showing, so the bar draws above its siblings in the
			    // parent.
			    GlobalData.getCurMode().progressbar.bringToFront();
			    GlobalData.getCurMode().progressbar.setVisibility(View.VISIBLE);
			} else {
				GlobalData.getCurMode().progressbar.setVisibility(View.INVISIBLE);
			}
		}
	}
	/**
	 * Unknown message ids are ignored. For MESSAGE_TOUCHABLE a bundle without KEY_TOUCHABLE means
	 * touchable (true).
	 */
	void handleDefaultMessage(Message msg) {		
		switch (msg.what)
		{
		case MESSAGE_DISPLAY_VOLUME:
			display_volume();
			break;
		case MESSAGE_DEVICE_NAME:
            display_toast("Connected to "
	                    + GlobalData.GetConnectedDeviceName());
			break;
		case MESSAGE_DISPLAY_TOAST:
            display_toast(msg.getData().getString(GlobalData.TOAST));
			break;
		case MESSAGE_SHOW_PROGRESSBAR:
			showProgressBarMsg(msg.getData().getBoolean(KEY_SHOW_PROGRESS));
			break;
		case MESSAGE_TOUCHABLE:
			GlobalData.setTouchable(getCurActivity(), msg.getData().getBoolean(KEY_TOUCHABLE, true));
			break;
		case MESSAGE_DISPLAY_TRAFFIC_POPUP:
			displayTrafficStatePopUp();
			break;
		}
	}
	public void handleMessage(Message msg) {
		handleDefaultMessage(msg);
	}
	
	/**
	 * Stacks a fade to half alpha, a 110% scale about the centre and a -1 to 2 degree rotation.
	 * The rotation pivots on the centre of the enlarged size and swings back and forth every 100
	 * ms without end, so only stopAnimation ends it.
	 */
	protected void startAnimation(View v)
	{
		AnimationSet set = new AnimationSet(true);
			 //渐变展示
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.5f);
		set.addAnimation(alphaAnimation);
		
		//缩放展示
		ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f,v.getWidth()/2,
				  v.getHeight()/2);
		set.addAnimation(scaleAnimation);
				  

				  //旋转动画效果
		RotateAnimation rotate_anim = new RotateAnimation(-1,2,(v.getWidth()*1.1f)/2,
				  v.getHeight()*1.1f/2);
		rotate_anim.setDuration(100); 
		rotate_anim.setRepeatMode(Animation.REVERSE);
		rotate_anim.setRepeatCount(Animation.INFINITE);
		set.addAnimation(rotate_anim);
		v.startAnimation(set);
	}

	protected void stopAnimation(View v)
	{
		v.clearAnimation();
	}
	
	
	
	/**
	 * Adds each ancestor's left and top until android.R.id.content is reached, giving a rect
	 * relative to the content view. For example, a button at left 10 inside a layout at left 20
	 * gives x=30. The button must lie under the content view.
	 */
	Rect getPos(View btn) {
	    int x= btn.getLeft();
	    int y= btn.getTop();
	    View ContentsView = getCurActivity().getWindow().findViewById(android.R.id.content);
	    View ParentView= btn;
	    while (true) {
	        if((ParentView=(View)ParentView.getParent())!=ContentsView){
	            x+=ParentView.getLeft();
	            y+=ParentView.getTop();
	        }else{
	            break;
	        }
	    }
	    return new Rect(x, y, x+btn.getWidth(), y+btn.getHeight());
	}
	
	/**
	 * Blocks the calling thread, polling every 100 ms until the command service reports no packet
	 * being sent. An interrupt is only printed and the wait goes on.
	 */
	void waitSendingPacket() {
		if (GlobalData.isBTConnected()) {
			while (GlobalData.GetBluetoothCommandService().getCmd860().isSendingPacket() == true)
			{
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Only a 3-element info is used. It first waits until no queued packet matches info[0..2],
	 * then until sending stops. Any other length returns at once.
	 */
	void waitSendingPacket(int[] info) {
		if (info.length == 3) {
			if (GlobalData.isBTConnected()) {
				while (GlobalData.GetBluetoothCommandService().getCmd860().searchPacket(info[0], info[1], info[2]) != null)
				{
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			waitSendingPacket();
		}
	}
	
	/**
	 * Shrinks one unit at a time while the text is at least layout_width wide. If the next step
	 * would reach 10 or less, it gives up and restores baseTextSize. getTextSize reads back pixels,
	 * so it is turned into sp before setTextSize writes it.
	 */
	protected void fitTextSize( int layout_width, TextView tv, String text, float baseTextSize)
	{
		//진법문자길이가  너무 길면 문자길이를 조종하기 위해 적당한 문자크기를 찾기한다.
		float measure_text_length, text_size;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
		measure_text_length = tv.getPaint().measureText(text);
		while(measure_text_length >= layout_width)
		{
			// Converts the current size from pixels back to sp and takes one off. For example, 40
			// px at scaledDensity 2 gives 19 sp.
			text_size = tv.getTextSize()/tv.getResources().getDisplayMetrics().scaledDensity-1;
			if(text_size <= 10)
			{
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);		
				break;
			}
			else
			{
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
				measure_text_length = tv.getPaint().measureText(text);
			}
		}
		// One more unit always comes off after the loop, so text that fit at base 20 ends at 19.
		// Results at or below 10 become exactly 10.
		text_size = tv.getTextSize()/tv.getResources().getDisplayMetrics().scaledDensity-1;
		if(text_size <= 10){
			text_size = 10;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
		}			
		else {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
		}	
	} 
	/**
	 * Same search, but the floor is lowerLimitSize, raised to at least 10, and giving up leaves
	 * the text at that floor rather than at baseTextSize.
	 */
	protected void fitTextSize( int layout_width, TextView tv, String text, float baseTextSize, float lowerLimitSize)
	{
		//진법문자길이가  너무 길면 문자길이를 조종하기 위해 적당한 문자크기를 찾기한다.
		float minTextSize = 10;
		float measure_text_length, text_size;
		if(lowerLimitSize < minTextSize)
			lowerLimitSize = minTextSize;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseTextSize);
		measure_text_length = tv.getPaint().measureText(text);
		while(measure_text_length >= layout_width)
		{
			text_size = tv.getTextSize()/tv.getResources().getDisplayMetrics().scaledDensity-1;
			if(text_size <= lowerLimitSize)
			{
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, lowerLimitSize);		
				break;
			}
			else
			{
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
				measure_text_length = tv.getPaint().measureText(text);
			}
		}
		// After the loop the size again drops one sp, but never below lowerLimitSize. A bar
		// already at the floor stays there.
		text_size = tv.getTextSize()/tv.getResources().getDisplayMetrics().scaledDensity-1;
		if(text_size <= lowerLimitSize){
			text_size = lowerLimitSize;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
		}			
		else {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, text_size);
		}
	} 

	/**
	 * Requests a switch only when not already in MAIN_MODE, but always clears the first-touch
	 * flag.
	 */
	protected void GotoMainMenu()
	{
		if (GlobalData.getCurrentDisplayMode() != GlobalData.display_mode.MAIN_MODE)
		{ // change display main mode
			ChangeMode(GlobalData.display_mode.MAIN_MODE);
		}
		GlobalData.setFirstTouchAfterConnection(false);
	}
	/**
	 * SD and USB both clear the received-filename flag before the switch. The first-touch flag is
	 * cleared for every mode.
	 */
	protected void ChangeModeForMainMenu(GlobalData.display_mode new_mode)
	{
		if (new_mode == GlobalData.display_mode.SD_MODE)
		{
			GlobalData.setReceived_filename(false);
			GlobalData.isBTConnected();
		}
		else if (new_mode == GlobalData.display_mode.USB_MODE)
		{
			GlobalData.setReceived_filename(false);
			GlobalData.isBTConnected();
		}
		else if (new_mode == GlobalData.display_mode.RADIO_MODE) {
			GlobalData.isBTConnected();
		}
		GlobalData.setFirstTouchAfterConnection(false);
		ChangeMode(new_mode);
	}
	
	protected void ChangeMode(GlobalData.display_mode new_mode)
	{
		ChangeModeEx(new_mode);
	}
	/**
	 * The activity handler reads KEY_CHANGE_MODE from MESSAGE_CHANGE_MODE to switch modes.
	 */
	protected void ChangeModeEx(GlobalData.display_mode new_mode)
	{
		// change display main mode
		Bundle bundle = new Bundle();
		// The mode travels as an int from displayMode2Int, because the Bundle carries only the
		// number. The switch happens when the handler runs, after this call returns.
		bundle.putInt(HW_BTAUDIOActivity.KEY_CHANGE_MODE, GlobalData.displayMode2Int(new_mode));
		android.os.Message msg = mHandler.obtainMessage(HW_BTAUDIOActivity.MESSAGE_CHANGE_MODE);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	void  loadSegs()
	{ }
	
	void BackKeyDown()
	{}
	void BackKeyUp()
	{}
    // =================================
    // Trafic state pop up
    // =================================
    private AlertDialog.Builder trafficState = null;
    private boolean trafficState_display = false;
	/**
	 * The builder is made once and reused. Each show() opens a new dialog, so trafficState_display
	 * keeps a second one from stacking while the first is open. Because the dialog cannot be
	 * cancelled, OK is the only thing that clears the flag.
	 */
	void displayTrafficStatePopUp()
	{
		if (trafficState == null) 
		{
			trafficState = new AlertDialog.Builder(this.getCurActivity());
			trafficState.setTitle(GlobalData.TRAFFIC_STATE_POPUP_TITLE);
			trafficState.setMessage(GlobalData.TRAFFIC_STATE_POPUP_MSG);
			trafficState.setCancelable(false);
			trafficState.setPositiveButton("OK", 
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	        				trafficState_display = false;
	                    }
	                });
	
			trafficState.show();
			trafficState_display = true;
		}
		else if (trafficState_display == false) {
			trafficState.show();
			trafficState_display = true;
		}
	}
	void onStopAction() {}
	// Menu key 가 눌리워졌을때와 동일한 이벤트를 보장하기 위해 Menu key 가 눌리워졌어도
	// 이동한 Activity가 계속해서 이 Activity를 이용한다면 이 변수의 값을 true로 설정한다.
	// 디폴트값은 false이다.
	protected boolean bUseMenukeyAction = false;
	public boolean isUseMenukeyAction() {
		return bUseMenukeyAction;
	}
	public void setUseMenukeyAction(boolean bUseMenukeyAction) {
		this.bUseMenukeyAction = bUseMenukeyAction;
	}
        /**
         * Default menu hooks do nothing and return false, leaving menu handling to the modes that
         * override them.
         */
        boolean onCreateOptionsMenuAction(Menu menu) {
        	return false;
 	    }
         boolean onOptionsItemSelectedAction(MenuItem item) {
            switch (item.getItemId())
            {
            default:
                return false;
            }
        }
         boolean onPrepareOptionsMenuAction(Menu menu)
         {
    		return false;
         }
	void onPauseAction() {}

  	void onDestroyAction() {}
  	
   	
   	protected Handler mHandler = null;
     public Handler getHandler() { return mHandler; }
     public static final String KEY_TOUCHABLE = "touchable";
     public static final int MESSAGE_TOUCHABLE = 4121;
	/**
	 * Goes through the handler, so GlobalData.setTouchable runs when handleDefaultMessage receives
	 * MESSAGE_TOUCHABLE.
	 */
	public void setTouchable(boolean bTouchable)
	{
		Message msg = getHandler().obtainMessage(MESSAGE_TOUCHABLE);
		Bundle bundle = new Bundle();
		bundle.putBoolean(KEY_TOUCHABLE, bTouchable);
		msg.setData(bundle);
		getHandler().sendMessage(msg);
	}
     // 표시창이동 flashing 을 위한 타이머
    protected Timer flag_blink_timer = null;
    public static final String KEY_SHOW_PROGRESS = "progressbar";

    // Message types handled by handleDefaultMessage
    public static final int MESSAGE_DISPLAY_VOLUME= 4097;
    public static final int MESSAGE_DISPLAY_TOAST= 4098;
    public static final int MESSAGE_DEVICE_NAME = 4099;
    public static final int MESSAGE_SHOW_PROGRESSBAR = 4113;

    /**
     * 4129 to 4131 have no case in handleDefaultMessage. 4132, this value plus 3, opens the
     * traffic popup.
     */
    public static final int MESSAGE_GET_FRAMEBAR_HEIGHT = 4129;
    public static final int MESSAGE_DISPLAY_SEGS = MESSAGE_GET_FRAMEBAR_HEIGHT+1;
    public static final int MESSAGE_DISPLAY_SEGS_BLINK = MESSAGE_GET_FRAMEBAR_HEIGHT+2;
    public static final int MESSAGE_DISPLAY_TRAFFIC_POPUP = MESSAGE_GET_FRAMEBAR_HEIGHT+3;
	protected boolean flag_blink_on = false;
	ImageView vol_icon;
	SeekBar vol_seekbar;
    RelativeLayout vol_seekbar_layout = null;
    private VolumeOnSeekBarChangeListener mVolumeOnSeekBarChangeListener = null;
    private VolumeIconOnClickListener mVolumeIconOnClickListener = null;

    public ProgressBar progressbar = null;
    
	/**
	 * When connected, sends the mute command with no payload and leaves GlobalData's mute flag
	 * unchanged here. When not connected, flips the flag and redraws the volume.
	 */
	class VolumeIconOnClickListener implements View.OnClickListener
	{	@Override
		public void onClick(View v) {
            if (GlobalData.isBTConnected()) {
            	GlobalData.GetBluetoothCommandService().getCmd860().sendMessage(TNN860Cmd.CMD.MAIN_MODE,
            			TNN860Cmd.MainMode.MUTE_HEADER_TO860, null, 0);
            } else {
            	if (GlobalData.isMute()) {
            		GlobalData.setMute(false);
            	} else {
            		GlobalData.setMute(true);
            	}
            	GlobalData.display_current_volume();
            }
		}
    }
	class VolumeOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{	boolean bTouched = false;
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			bTouched = false;
			int progress = seekBar.getProgress();
			int maxvol = GlobalData.getMaxVolume();
			// Volume is applied only on release, since onProgressChanged does nothing. The top
			// quarter starts at unit*3, with unit from integer division: max 16 gives 12, max 15
			// gives 9. With max 16 and current 10, a drag to 16 is cut to 12; from current 13 it
			// becomes 15, two above the current volume, and from current 15 it stops at 16.
			int unit = maxvol/4;
			int curvol = GlobalData.getCurrentVolume();
			// Limit jumps into the top quarter of the volume range
			if (progress > (unit*3) && (progress > curvol))
			{
				if (curvol >= (unit*3))
					progress = Math.min(curvol + 2, maxvol);
				else
					progress = (unit * 3); // = unit*3
			}
			// The possibly reduced value takes the same route as any other volume change, sent or
			// stored depending on the connection.
			display_current_volume(progress);
        }
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			bTouched = true;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
		}
	}
}
