package com.sollatec.app.HW_BTAUDIO;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.HeadUnit;

/**
 * Starts the app as a fresh process would find it: GlobalData's statics are put back to their
 * values at class load before each test, and any link left open is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	private static Map<Field, Object> initialStatics;

	protected HeadUnit unit;
	protected ActivityController<HW_BTAUDIOActivity> controller;
	protected HW_BTAUDIOActivity activity;

	@Before
	public void resetProcessState() throws Exception {
		if (initialStatics == null) {
			initialStatics = new HashMap<Field, Object>();
			for (Field f : GlobalData.class.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					initialStatics.put(f, f.get(null));
				}
			}
		}
		for (Map.Entry<Field, Object> e : initialStatics.entrySet())
			e.getKey().set(null, e.getValue());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
	}

	/** Stops the link and the start-up exchange's timers, which would act on the next test's state. */
	@After
	public void stopLink() throws Exception {
		TNNBTDeviceConnect con = GlobalData.getTNNBTDeviceConnect();
		if (con != null)
			con.stop();
		if (GlobalData.GetBluetoothCommandService() != null) {
			cancelTimers(TNN860Cmd.class, GlobalData.GetBluetoothCommandService().getCmd860());
			GlobalData.GetBluetoothCommandService().stop();
		}
		cancelTimers(GlobalData.class, null);
		if (unit != null)
			unit.close();
	}

	private static void cancelTimers(Class<?> c, Object owner) throws IllegalAccessException {
		for (Field f : c.getDeclaredFields()) {
			if (f.getType() == Timer.class && Modifier.isStatic(f.getModifiers()) == (owner == null)) {
				f.setAccessible(true);
				Timer timer = (Timer) f.get(owner);
				if (timer != null)
					timer.cancel();
			}
		}
	}

	protected HW_BTAUDIOActivity startApp() {
		controller = Robolectric.buildActivity(HW_BTAUDIOActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Pairs the stand-in, starts the app and waits until its start-up exchange is done. */
	protected HW_BTAUDIOActivity startLinked() throws Exception {
		unit = HeadUnit.pair();
		startApp();
		waitForFrame(0x08, 0x10);
		settle();
		return activity;
	}

	/** Waits until no frame of the app's awaits the unit's acknowledgement: one is sent at a time. */
	protected void settle() {
		waitUntil(() -> !GlobalData.GetBluetoothCommandService().getCmd860().isSendingPacket());
	}

	/** Runs what the main looper has due, moving its clock a frame on so that layout runs too. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	protected void waitUntil(BooleanSupplier condition) {
		long end = System.nanoTime() + 15_000_000_000L;
		while (System.nanoTime() < end) {
			idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not met in time");
	}

	/** Waits for the app to send a frame with this command, type and leading arguments. */
	protected int[] waitForFrame(int command, int type, int... args) {
		int[][] found = new int[1][];
		waitUntil(() -> (found[0] = findFrame(command, type, args)) != null);
		return found[0];
	}

	protected int[] findFrame(int command, int type, int... args) {
		for (int[] f : unit.sent()) {
			if (f[4] == command && f[5] == type && f.length >= args.length + 7
					&& Arrays.equals(Arrays.copyOfRange(f, 6, 6 + args.length), args))
				return f;
		}
		return null;
	}

	/** The texts shown in every window: the activity's, and any menu panel or dialog over it. */
	protected List<String> windowTexts() {
		List<String> texts = new ArrayList<String>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews())
			collectTexts(root, texts);
		return texts;
	}

	private static void collectTexts(View v, List<String> texts) {
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), texts);
	}

	protected void waitForMode(GlobalData.display_mode m) {
		waitUntil(() -> GlobalData.getCurrentDisplayMode() == m);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The unit's text field: the string's bytes, padded with spaces to the field's size. */
	protected static int[] field(String s, int size) {
		int[] f = new int[size];
		for (int i = 0; i < size; i++)
			f[i] = i < s.length() ? s.charAt(i) : ' ';
		return f;
	}

	protected static int[] concat(int[]... parts) {
		int n = 0;
		for (int[] p : parts)
			n += p.length;
		int[] all = new int[n];
		n = 0;
		for (int[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	protected Mode mode() {
		return GlobalData.getCurMode();
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/** A finger down and up in the middle of the view. */
	protected void tap(View v) {
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
		idle();
	}

	protected void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
