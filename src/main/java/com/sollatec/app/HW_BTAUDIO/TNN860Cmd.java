/*
 * Runs a framed, checksummed command protocol with a head unit over a Bluetooth link, turning its
 * reports into GlobalData state and UI handler messages. Outgoing payloads are framed by
 * sendMessageForTNN860Cmd and queued in sendDataBuffer, which a send thread writes in batches
 * every 50 ms. Frames that need an acknowledgement also wait in sendPackets, where an
 * acknowledgement removes them and checkOldPackets resends them until they run out of retries.
 * Incoming chunks go through receivedDataProcess into the ReceivedPacketQueue ring buffer. A
 * receive thread cuts that buffer into frames at the FF FF sync bytes and drops repeated
 * signatures and acknowledgements; it acknowledges each remaining frame and dispatches it by
 * command byte to a validator and handler pair. File list entries are handed to a third thread
 * through recvFilelists, and Start must run, normally through sendStartSignal, before any of these
 * threads exist.
 */
package com.sollatec.app.HW_BTAUDIO;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sollatec.app.HW_BTAUDIO.FileList.CurrentDisplayMode;
import com.sollatec.app.HW_BTAUDIO.FileList.ListNaviMode;
import com.sollatec.app.HW_BTAUDIO.GlobalData.CurrentEQ;
import com.sollatec.app.HW_BTAUDIO.GlobalData.CurrentRepeatMode;
import com.sollatec.app.HW_BTAUDIO.GlobalData.display_mode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The constructor only allocates queues; the three worker threads are created and restarted by
 * Start.
 */
public final class TNN860Cmd {
	/**
	 * Link used by sendThread for every write; when it is null, batches are taken off the queue
	 * but not written.
	 */
	BluetoothCommandService txRx;
	/**
	 * Compared with GlobalData.GetInterval(sentDate) in checkOldPackets; a tracked frame past this
	 * value is resent and restamped.
	 */
	public static final int MAX_DELAY_TIME = 500;
	/**
	 * A tracked frame is dropped once its retry count reaches this, whether the resends came from
	 * timeouts or from error acknowledgements.
	 */
	public static final int MAX_RETRY = 10;
	public static final int MAX_DELAY_TIME_FOR_READY_SEND_PACKET = 200;
	/**
	 * The two 0xFF entries that open every frame, written by sendMessageForTNN860Cmd and searched
	 * for by checkPacketSync.
	 */
	public static final int PACKET_SYNC = 0xFFFF;

	private RecvThreadRunnable mRecvThreadRunnable = new RecvThreadRunnable();
	private SendThreadRunnable mSendThreadRunnable = new SendThreadRunnable();
	private recvFilelistsThreadRunnable mRecvFilelistsThreadRunnable = null;
	/**
	 * Set true by the file list thread after each entry it stores; read and reset through
	 * isFileListUpdate and setFileListUpdate.
	 */
	private Boolean filelistUpdate = null;
	/**
	 * While true, the file list thread leaves queued entries in recvFilelists and only sleeps.
	 */
	private Boolean filelistRefresh = new Boolean(false);
	Thread currentRecvThread = null;
	Thread currentSendThread = null;
	private Thread recvFilelistsThread = null;

	boolean debugOn;
	/**
	 * Gate for receivedDataProcess: incoming chunks are discarded while this is false.
	 */
	boolean sentStartSignal = false;
	private Timer startTimer = null;
	/**
	 * Signature of the last accepted incoming frame; -1 means none, so the first frame after a
	 * reset always passes checkSignature.
	 */
	int prevReceivedSignature = -1;
	/**
	 * Stamped with the wall clock each time an accepted chunk is queued by receivedDataProcess.
	 */
	long prevTime;
	long prev;

	/**
	 * Ring buffer fed by receivedDataProcess and drained one frame at a time by recvThread; its
	 * methods lock the queue object itself.
	 */
	ReceivedPacketQueue recvQueue = new ReceivedPacketQueue();
	/**
	 * Complete framed byte sequences waiting for sendThread, in send order; every access locks the
	 * list itself.
	 */
	ArrayList<PacketData> sendDataBuffer = null;
	/**
	 * File list entries waiting for the file list thread, oldest at index 0; locked on the list
	 * itself.
	 */
	ArrayList<SimplePacketData> recvFilelists = null;
	RecvThreadHandler recvHandler;
	SendThreadHandler sendHandler;
	boolean recvThreadStop;

	/**
	 * Only storage is prepared here; GlobalData.isBTConnected must be true when Start runs, or the
	 * new threads leave their loops at once.
	 */
	TNN860Cmd(BluetoothCommandService cmdService) {

		sendDataBuffer = new ArrayList<PacketData>();

		txRx = cmdService;
		recvFilelists = new ArrayList<SimplePacketData>();
		mRecvFilelistsThreadRunnable = new recvFilelistsThreadRunnable();
		filelistUpdate = new Boolean(false);
	}

	/**
	 * Wall-clock milliseconds of the latest accepted incoming chunk.
	 */
	void setprevTime() {
		prevTime = System.currentTimeMillis();
	}

	// / <summary>
	// / communication commands of TNN860
	// / </summary>
	public final class CMD {
		/** main mode */
		static public final int MAIN_MODE = 0x01;
		/** setting mode */
		static public final int SETTING_MODE = 0x02;
		/** EQ setting mode */
		static public final int EQSETTING_MODE = 0x03;
		/** RDS setting mode */
		static public final int RDSSETTING_MODE = 0x04;
		/** Play setting mode */
		static public final int PLAYSETTING_MODE = 0x05;
		/** Folder Easy Navi Setting mode */
		static public final int FOLDER_EASY_NAVI_SETTING_MODE = 0x06;
		/** TUNER Menu Setting mode */
		static public final int TUNER_MENU_SETTING = 0x07;
		/** Language Setting mode */
		static public final int LANGUAGE_SETTING = 0x08;
		/** Timer Setting mode */
		static public final int TIMER_SETTING = 0x09;
		/** TUNER mode */
		static public final int TUNNER_MODE = 0x10;
		/** SEG display mode */
		static public final int SEG_DISPLAY_MODE = 0x11;
		/** SD, USB, CD mode */
		static public final int SD_USB_CD_MODE = 0x12;
		/** file search mode */
		static public final int FILESEARCH_MODE = 0x13;
		/** playing mode */
		static public final int PLAYING_MODE = 0x14;
		/** connection status */
		static public final int CONNECTION_STATUS = 0xF0;
		/** upper bound of the command values */
		static public final int MAX_VALUE = 0xF0;
	}

	/**
	 * Values sent to or received from the head unit under command MAIN_MODE; FROM860 names appear
	 * in received frames and TO860 names in sent ones.
	 */
	public final class MainMode {
		/**
		 * Received frames with this header carry two arguments, current and maximum volume, and
		 * receivedPacketProcess routes them to the volume methods.
		 */
		static public final int VOLUME_HEADER_FROM860 = 0x2;
		static public final int VOLUME_HEADER_TO860 = 0x30;
		static public final int HEADER_FROM860 = 0x1;
		static public final int SLEEP_HEADER_FROM860 = 0x6;
		static public final int TIMER_HEADER_FROM860 = 0x7;
		static public final int DISPLAY_HEADER_FROM860 = 0x8;
		static public final int POWER_HEADER_FROM860 = 0x9;

		static public final int MUTE_HEADER_TO860 = 0x20;
		static public final int TOUCHED_POSITION_HEADER_TO860 = 0x40;

		/**
		 * Argument values for a mode change request sent with HEADER_TO860.
		 */
		public final class ModeChange {
			static public final int HEADER_TO860 = 0x10;
			/**
			 * Equal to the highest argument below, ARG_TIMER_SETTING_MODE_TO860.
			 */
			static public final int MAX_ARG_TO860 = 0x0D;
			static public final int ARG_RADIO_MODE_TO860 = 1;
			static public final int ARG_SDCARD_MODE_TO860 = 2;
			static public final int ARG_USB_MODE_TO860 = 3;
			static public final int ARG_CD_MODE_TO860 = 4;
			static public final int ARG_HANDSFREE_MODE_TO860 = 5;
			static public final int ARG_A2DP_MODE_TO860 = 6;
			static public final int ARG_AUX_MODE_TO860 = 7;
			static public final int ARG_SETTING_MODE_TO860 = 8;
			static public final int ARG_IPOD_MODE_TO860 = 9;
			static public final int ARG_IPOD_MASTER_MODE_TO860 = 10;
			static public final int ARG_AUX2_MODE_TO860 = 11;
			static public final int ARG_LANGUAGE_SETTING_MODE_TO860 = 12;
			static public final int ARG_TIMER_SETTING_MODE_TO860 = 13;
		}

		/**
		 * Bit flags of a system option report, tested with a bitwise AND.
		 */
		public final class SystemOption {
			static public final int HEADER_FROM860 = 0x5;
			static public final int NO_DECK_FROM860 = 1;
			static public final int DISABLE_RDS_FROM860 = 2;
			static public final int DISABLE_AUX_FROM860 = 4;
		}

		/**
		 * Bit flags of the first argument byte of a two-byte media report; rcvProcessForMainMode
		 * reads only the SD card and USB bits.
		 */
		public final class PossibleMediaMode {
			static public final int HEADER_FROM860 = 0x4;
			static public final int RADIO_MODE_ARG1_FROM860 = 0x1;
			static public final int SDCARD_MODE_ARG1_FROM860 = 0x2;
			static public final int USB_MODE_ARG1_FROM860 = 0x4;
			static public final int CD_MODE_ARG1_FROM860 = 0x8;
			static public final int HANDSFREE_MODE_ARG1_FROM860 = 0x10;
			static public final int A2DP_MODE_ARG1_FROM860 = 0x20;
			static public final int AUX_MODE_ARG1_FROM860 = 0x40;
			static public final int IPOD_PLAY_MODE_ARG1_FROM860 = 0x80;

			/**
			 * This flag lives in the second argument byte, not the first.
			 */
			static public final int AUX2_MODE_ARG2_FROM860 = 0x1;
		}

		/**
		 * Mute reports share MAIN_MODE but are routed by receivedPacketProcess to the mute methods
		 * before the general main mode handler.
		 */
		public final class Mute {
			static public final int HEADER_FROM860 = 0x3;
			static public final int ARG_ON_FROM860 = 0x1;
			static public final int ARG_OFF_FROM860 = 0x2;
		}

		/**
		 * First-argument values of a HEADER_FROM860 frame, each mapped to a UI action by
		 * rcvProcessForMainMode.
		 */
		static public final int ARG_RADIO_MODE_FROM860 = 0x1;
		static public final int ARG_SDCARD_MODE_FROM860 = 0x2;
		static public final int ARG_USB_MODE_FROM860 = 0x3;
		static public final int ARG_CD_MODE_FROM860 = 0x4;
		static public final int ARG_HANDSFREE_MODE_FROM860 = 0x5;
		static public final int ARG_A2DP_FROM860 = 0x6;
		static public final int ARG_AUX_MODE_FROM860 = 0x7;
		static public final int ARG_SETTING_MODE_FROM860 = 0x8;
		static public final int ARG_IPOD_SMART_MODE_FROM860 = 0x9;
		static public final int ARG_IPOD_PLAY_MODE_FROM860 = 0x0A;
		/**
		 * Shares 0x0A with ARG_IPOD_PLAY_MODE_FROM860, so the two cannot both be case labels of
		 * one switch; the switches here use this name.
		 */
		static public final int ARG_SMARTPHONE_MODE_FROM860 = 0x0A;
		static public final int ARG_AUX2_MODE_FROM860 = 0x0B;
		static public final int ARG_POWER_OFF_FROM860 = 0x0C;
		static public final int ARG_ACC_OFF_FROM860 = 0x0D;
		static public final int ARG_LANGUAGE_SETTING_FROM860 = 0x0E;
		static public final int ARG_POP_UP_FROM860 = 0x0F;
		static public final int ARG_TIMER_SETTING_FROM860 = 0x10;
		static public final int ARG_POWER_ON_FROM860 = 0x11;

		/**
		 * Equal to the highest value above, ARG_POWER_ON_FROM860.
		 */
		static public final int MAX_ARG_FROM860 = 0x11;

		// sleep
		static public final int SLEEP_ARG_ON_FROM860 = 0x1;
		static public final int SLEEP_ARG_OFF_FROM860 = 0x2;

		// timer
		static public final int TIMER_ARG_ON_FROM860 = 0x1;
		static public final int TIMER_ARG_OFF_FROM860 = 0x2;

		// display
		static public final int DISPLAY_ARG_ON_FROM860 = 0x1;
		static public final int DISPLAY_ARG_OFF_FROM860 = 0x2;

		// power
		static public final int POWER_ARG_ON_FROM860 = 0x1;
		static public final int POWER_ARG_OFF_FROM860 = 0x2;

		/**
		 * Arguments of a TOUCHED_POSITION_HEADER_TO860 frame, naming the item the user touched.
		 */
		static public final int TOUCHED_POSITION_ARG_POWER_TO860 = 0x1;
		static public final int TOUCHED_POSITION_ARG_SLEEP_TO860 = 0x2;
		static public final int TOUCHED_POSITION_ARG_TIMER_TO860 = 0x3;
		static public final int TOUCHED_POSITION_ARG_DISPLAY_TO860 = 0x4;
	}

	/**
	 * Play state, title and time reports; TIME_HEADER_FROM860 carries two 16-bit big-endian
	 * values.
	 */
	public final class PlayingMode {
		static public final int PLAY_PAUSE_HEADER_TO860 = 0x10;
		static public final int PLAY_PAUSE_ARG_PLAY_TO860 = 0x0;
		static public final int PLAY_PAUSE_ARG_PAUSE_TO860 = 0x1;

		static public final int NEXT_BACK_HEADER_TO860 = 0x30;
		static public final int NEXT_BACK_ARG_NEXT_TO860 = 0x1;
		static public final int NEXT_BACK_ARG_BACK_TO860 = 0x2;

		/**
		 * Header of a sent seek request; no argument format is defined here.
		 */
		static public final int SEEK_TIME_HEADER_TO860 = 0x20;

		static public final int PLAY_PAUSE_HEADER_FROM860 = 0x1;
		static public final int PLAY_PAUSE_ARG_PLAY_FROM860 = 0x0;
		static public final int PLAY_PAUSE_ARG_PAUSE_FROM860 = 0x1;

		static public final int FILENAME_HEADER_FROM860 = 0x2;
		static public final int TIME_HEADER_FROM860 = 0x3;
	}

	/**
	 * Setting screen requests sent to the head unit plus the EQ and 3D sound reports it returns.
	 */
	public final class SettingMode {
		static public final int HEADER_TO860 = 0x10;
		static public final int ARG_EQ_TO860 = 0x1;
		static public final int ARG_RDS_TO860 = 0x2;
		static public final int ARG_PLAY_TO860 = 0x3;
		static public final int ARG_FULL_EASY_NAVI_TO860 = 0x4;
		static public final int ARG_TUNER_SETTING_TO860 = 0x5;
		static public final int ARG_USER_EQ_TO860 = 0x6;
		static public final int ARG_PRESET1_EQ_TO860 = 0x7;
		static public final int ARG_PRESET2_EQ_TO860 = 0x8;
		static public final int ARG_PRESET3_EQ_TO860 = 0x9;
		static public final int ARG_FLAT_TO860 = 0x0A;
		static public final int ARG_3D_SOUND_TO860 = 0x0B;
		static public final int ARG_RESET_TO860 = 0x0C;

		static public final int EQ_HEADER_FROM860 = 0x2;
		static public final int EQ_ARG_FLAT_FROM860 = 0x1;
		static public final int EQ_ARG_PS1_FROM860 = 0x2;
		static public final int EQ_ARG_PS2_FROM860 = 0x3;
		static public final int EQ_ARG_PS3_FROM860 = 0x4;

		static public final int SOUND_3D_HEADER_FROM860 = 0x1;
		static public final int SOUND_3D_ARG_ON_FROM860 = 0x1;
		static public final int SOUND_3D_ARG_OFF_FROM860 = 0x2;
	}

	/**
	 * User EQ exchange: band and frequency values in both directions, and preset load and save
	 * requests.
	 */
	public final class EQSettingMode {
		static public final int SETTING_DATA_HEADER_FROM860 = 0x2;
		static public final int SETTING_DATA_HEADER_TO860 = 0x20;

		static public final int USER_EQ_SETTING_HEADER_TO860 = 0x30;
		static public final int USER_EQ_SETTING_ARG_LOAD_TO860 = 0x1;
		static public final int USER_EQ_SETTING_ARG_PS1_TO860 = 0x2;
		static public final int USER_EQ_SETTING_ARG_PS2_TO860 = 0x3;
		static public final int USER_EQ_SETTING_ARG_PS3_TO860 = 0x4;
		static public final int USER_EQ_SETTING_ARG_SAVE_TO860 = 0x5;

		public final class TouchedPosition {
			static public final int HEADER_TO860 = 0x10;
			static public final int ARG_BASS_TO860 = 0x1;
			static public final int ARG_TREBLE_TO860 = 0x2;
			static public final int ARG_FADER_TO860 = 0x3;
			static public final int ARG_BALANCE_TO860 = 0x4;
			static public final int ARG_RESET_TO860 = 0x5;
			static public final int ARG_ROCK_TO860 = 0x6;
			static public final int ARG_POP_TO860 = 0x7;
			static public final int ARG_JAZZ_TO860 = 0x8;
			static public final int ARG_CLASS_TO860 = 0x9;
			static public final int ARG_FLAT_TO860 = 0x0A;
		}

		/**
		 * Plain values, not headers, used within the user EQ exchange.
		 */
		static public final int USER_EQ_REQ_COEF_FROM860 = 6;
		static public final int USER_EQ_REQ_COEF_ALL_FROM860 = 7;

		static public final int USER_EQ_7BAND_HEADER_FROM860 = 0x3;
		static public final int USER_EQ_7BAND_ARG1_DEFAULT_FLAT_FROM860 = 0;
		static public final int USER_EQ_7BAND_ARG1_FLAT_FROM860 = 1;
		static public final int USER_EQ_7BAND_ARG1_PS1_FROM860 = 2;
		static public final int USER_EQ_7BAND_ARG1_PS2_FROM860 = 3;
		static public final int USER_EQ_7BAND_ARG1_PS3_FROM860 = 4;

		static public final int USER_EQ_BAND_SETTING_HEADER_FROM860 = 0x4;
		static public final int USER_EQ_BAND_SETTING_ARG1_1BAND_FROM860 = 1;
		static public final int USER_EQ_BAND_SETTING_ARG1_2BAND_FROM860 = 2;
		static public final int USER_EQ_BAND_SETTING_ARG1_3BAND_FROM860 = 3;
		static public final int USER_EQ_BAND_SETTING_ARG1_4BAND_FROM860 = 4;
		static public final int USER_EQ_BAND_SETTING_ARG1_5BAND_FROM860 = 5;
		static public final int USER_EQ_BAND_SETTING_ARG1_6BAND_FROM860 = 6;
		static public final int USER_EQ_BAND_SETTING_ARG1_7BAND_FROM860 = 7;

		static public final int USER_EQ_BAND_FREQ_SETTING_HEADER_FROM860 = 0x5;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_1BAND_FROM860 = 1;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_2BAND_FROM860 = 2;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_3BAND_FROM860 = 3;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_4BAND_FROM860 = 4;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_5BAND_FROM860 = 5;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_6BAND_FROM860 = 6;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_7BAND_FROM860 = 7;

		/**
		 * Per-band setting headers; ARG1 names the band from 1 to 7.
		 */
		static public final int USER_EQ_BAND_SETTING_HEADER_TO860 = 0x40;
		static public final int USER_EQ_BAND_SETTING_ARG1_1BAND_TO860 = 1;
		static public final int USER_EQ_BAND_SETTING_ARG1_2BAND_TO860 = 2;
		static public final int USER_EQ_BAND_SETTING_ARG1_3BAND_TO860 = 3;
		static public final int USER_EQ_BAND_SETTING_ARG1_4BAND_TO860 = 4;
		static public final int USER_EQ_BAND_SETTING_ARG1_5BAND_TO860 = 5;
		static public final int USER_EQ_BAND_SETTING_ARG1_6BAND_TO860 = 6;
		static public final int USER_EQ_BAND_SETTING_ARG1_7BAND_TO860 = 7;

		static public final int USER_EQ_BAND_FREQ_SETTING_HEADER_TO860 = 0x50;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_1BAND_TO860 = 1;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_2BAND_TO860 = 2;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_3BAND_TO860 = 3;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_4BAND_TO860 = 4;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_5BAND_TO860 = 5;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_6BAND_TO860 = 6;
		static public final int USER_EQ_BAND_FREQ_SETTING_ARG1_7BAND_TO860 = 7;

		static public final int USER_EQ_BAND_TOTAL_FREQ_SETTING_HEADER_TO860 = 0x60;
		static public final int USER_EQ_RESPONSE_COEF_TO860 = 0x70;
		static public final int USER_EQ_RESPONSE_COEF_ALL_TO860 = 0x80;

		/**
		 * EQ preset values in a received HEADER_FROM860 report.
		 */
		public final class AllValues {
			static public final int HEADER_FROM860 = 0x1;
			static public final int ARG_RESET_FROM860 = 0x0;
			static public final int ARG_ROCK_FROM860 = 0x1;
			static public final int ARG_POP_FROM860 = 0x2;
			static public final int ARG_JAZZ_FROM860 = 0x3;
			static public final int ARG_CLASS_FROM860 = 0x4;
			static public final int ARG_FLAT_FROM860 = 0x5;
		}
	}

	/**
	 * Tuner reports: band name plus six presets, current frequency, program type name, search type
	 * and traffic state.
	 */
	public final class TunerMode {
		static public final int BAND_AND_ALLPRESETS_HEADER_FROM860 = 0x1;
		static public final int CURRENT_FREQ_HEADER_FROM860 = 0x2;
		static public final int PTYNAME_HEADER_FROM860 = 0x3;
		static public final int SEARCH_TYPE_HEADER_FROM860 = 0x4;
		static public final int TRAFFIC_STATE_HEADER_FROM860 = 0x6;

		/**
		 * Last argument byte of the band and presets report; a value outside these two makes the
		 * handler drop the frame.
		 */
		static public final int FREQUENCY_UNIT_MHZ_ARG_FROM860 = 0x1;
		static public final int FREQUENCY_UINT_KHZ_ARG_FROM860 = 0x2;

		static public final int PTYNAME_NORMAL_ARG_FROM860 = 0x1;
		static public final int PTYNAME_BLINK_ARG_FROM860 = 0x2;

		static public final int TRAFFIC_STATE_OFF_ARG_FROM860 = 0x1;
		static public final int TRAFFIC_STATE_ON_ARG_FROM860 = 0x2;

		static public final int HEADER_STORING_PRESET_TO860 = 0x20;

		/**
		 * Tuner key arguments sent with HEADER_TO860; MAX_ARG equals the highest one.
		 */
		public final class Values {
			static public final int HEADER_TO860 = 0x10;
			static public final int ARG_PRESET1_TO860 = 0x1;
			static public final int ARG_PRESET2_TO860 = 0x2;
			static public final int ARG_PRESET3_TO860 = 0x3;
			static public final int ARG_PRESET4_TO860 = 0x4;
			static public final int ARG_PRESET5_TO860 = 0x5;
			static public final int ARG_PRESET6_TO860 = 0x6;
			static public final int ARG_BAND_TO860 = 0x7;
			static public final int ARG_NEXT_TO860 = 0x8;
			static public final int ARG_BACK_TO860 = 0x9;
			static public final int ARG_SEARCH_UP_TO860 = 0x0A;
			static public final int ARG_SEARCH_DOWN_TO860 = 0x0B;
			static public final int MAX_ARG = 0x0B;
		}
	}

	/**
	 * RDS setting requests and reports.
	 */
	public final class RDSSettingMode {
		static public final int TA_VOLUME_HEADER_TO860 = 0x20;

		static public final int PTY_SEL_HEADER_TO860 = 0x30;

		static public final int PTY_SETTING_HEADER_FROM860 = 3;
		static public final int TA_VOLUME_HEADER_FROM860 = 2;

		public final class TouchedPosition {
			static public final int HEADER_TO860 = 0x10;
			static public final int AF_ARG_TO860 = 0x1;
			static public final int PTY_ARG_TO860 = 0x2;
			static public final int TA_ARG_TO860 = 0x3;
			static public final int EON_ARG_TO860 = 0x5;
			static public final int REGION_ARG_TO860 = 0x6;
			static public final int ALARM_ARG_TO860 = 0x7;
			static public final int TA_VOLUME_ARG_TO860 = 0x9;
			static public final int PTY_SETTING_ARG_TO860 = 0x0A;
		}

		/**
		 * Bit flags of one received byte, tested with a bitwise AND.
		 */
		public final class AllFlags {
			static public final int HEADER_FROM860 = 0x1;
			static public final int ARG_ALARM_FROM860 = 0x2;
			static public final int ARG_REG_FROM860 = 0x4;
			static public final int ARG_EON_FROM860 = 0x8;
			static public final int ARG_TP_FROM860 = 0x10;
			static public final int ARG_TA_FROM860 = 0x20;
			static public final int ARG_PTY_FROM860 = 0x40;
			static public final int ARG_AF_FROM860 = 0x80;
		}
	}

	/**
	 * Timer, sleep, balance and speaker power headers; the sent header is 0x10 higher in tens than
	 * each received one.
	 */
	public final class TimerSettingMode {
		static public final int SLEEP_TIME_HEADER_FROM860 = 1;
		static public final int TIMER_HEADER_FROM860 = 2;
		static public final int BALANCE_HEADER_FROM860 = 3;
		static public final int SPEAKER_WATT_HEADER_FROM860 = 4;

		static public final int TIMER_HEADER_TO860 = 0x20;
		static public final int SLEEP_TIME_HEADER_TO860 = 0x10;
		static public final int BALANCE_HEADER_TO860 = 0x30;
		static public final int SPEAKER_WATT_HEADER_TO860 = 0x40;
	}

	/**
	 * Folder navigation choice; rcvProcessForFolderNaviSetting maps the two arguments to the two
	 * ListNaviMode values.
	 */
	public final class FolderNaviSettingMode {
		static public final int HEADER_FROM860 = 0x1;
		static public final int FULL_NAVI_FOLDER_STRUCTURE_ARG_FROM860 = 0x1;
		static public final int FILE_NAVI_FOLDER_STRUCTURE_ARG_FROM860 = 0x2;

		static public final int HEADER_TO860 = 0x10;
		static public final int FULL_NAVI_FOLDER_STRUCTURE_ARG_TO860 = 0x1;
		static public final int FILE_NAVI_FOLDER_STRUCTURE_ARG_TO860 = 0x2;
	}

	/**
	 * HEADER_FROM860 carries one byte whose ST, LOC and AMS bits are read separately.
	 */
	public final class TunerSettingMode {
		static public final int HEADER_FROM860 = 0x1;
		static public final int ST_ARG_FROM860 = 0x1;
		static public final int LOC_ARG_FROM860 = 0x2;
		static public final int AMS_ARG_FROM860 = 0x4;

		static public final int HEADER_TO860 = 0x10;
		static public final int TOUCHED_POSITION_ST_ARG_TO860 = 0x1;
		static public final int TOUCHED_POSITION_LOC_ARG_TO860 = 0x2;
		static public final int TOUCHED_POSITION_AMS_ARG_TO860 = 0x3;
	}

	/**
	 * Repeat, shuffle and intro arguments; each received value has a sent counterpart with the
	 * same number.
	 */
	public final class PlaySettingMode {
		public final class Value {
			static public final int VALUE_HEADER_FROM860 = 0x1;
			static public final int REPEAT_TRACK_ARG_FROM860 = 0x1;
			static public final int REPEAT_FOLDER_ARG_FROM860 = 0x2;
			static public final int SHUFFLE_ALL_ARG_FROM860 = 0x3;
			static public final int SHUFFLE_FOLDER_ARG_FROM860 = 0x4;
			static public final int INTRO_ALL_ARG_FROM860 = 0x5;
			static public final int INTRO_FOLDER_ARG_FROM860 = 0x6;
			static public final int RESET_ARG_FROM860 = 0x7;

			static public final int VALUE_HEADER_TO860 = 0x10;
			static public final int REPEAT_TRACK_ARG_TO860 = 0x1;
			static public final int REPEAT_FOLDER_ARG_TO860 = 0x2;
			static public final int SHUFFLE_ALL_ARG_TO860 = 0x3;
			static public final int SHUFFLE_FOLDER_ARG_TO860 = 0x4;
			static public final int INTRO_ALL_ARG_TO860 = 0x5;
			static public final int INTRO_FOLDER_ARG_TO860 = 0x6;
			static public final int RESET_ARG_TO860 = 0x7;
		}
	}

	/**
	 * File browsing for SD, USB and CD, including file list entries that are queued for the file
	 * list thread.
	 */
	public final class SDUSBCDMode {
		static public final int FILELIST_INFORMATION_HEADER_TO860 = 0x50;
		static public final int FILELIST_INFORMATION_SD_ARG_TO860 = 0x1;
		static public final int FILELIST_INFORMATION_USB_ARG_TO860 = 0x2;
		static public final int FILELIST_INFORMATION_CD_ARG_TO860 = 0x3;

		static public final int FILENAME_HEADER_FROM860 = 0x1;
		/**
		 * One media type byte plus 35 stored bytes: a 2-byte index, an entry type byte and a
		 * 32-byte name.
		 */
		static public final int FILENAME_HEADER_FROM860_ARG_SIZE = 36;
		static public final int FILENAME_PARENT_FOLDER_ARG_FROM860 = 0x1;
		static public final int FILENAME_SUB_FOLDER_ARG_FROM860 = 0x2;
		static public final int FILENAME_FILE_ARG_FROM860 = 0x3;

		static public final int FILE_SELECTION_FROM860 = 0x2;

		static public final int INDEX_NUMBER_SELECTED_FROM860 = 0x3;

		static public final int FILELIST_HEADER_FROM860 = 0x4;
		/**
		 * One media type byte plus 34 stored bytes: a 2-byte index and a 32-byte name, with no
		 * entry type byte.
		 */
		static public final int FILELIST_HEADER_FROM860_ARG_SIZE = 35;
		static public final int FILELIST_SD_TYPE_FROM860 = 0x1;
		static public final int FILELIST_USB_TYPE_FROM860 = 0x2;
		static public final int FILELIST_CD_TYPE_FROM860 = 0x3;

		static public final int MEDIATYPE_HEADER_FROM860 = 0x5;

		static public final int FOLDER_TOTAL_LIST_NUMBER_HEADER_FROM860 = 0x6;

		static public final int PAGE_UPDOWN_HEADER_TO860 = 0x20;
		static public final int PAGE_UPDOWN_ARG_PREVIOUS_PAGE_TO860 = 0x1;
		static public final int PAGE_UPDOWN_ARG_NEXT_PAGE_TO860 = 0x2;
		static public final int PAGE_UPDOWN_ARG_MOVEUP_PARENT_FOLDER_TO860 = 0x3;
		static public final int PAGE_UPDOWN_ARG_GOTO_NAVI_MODE_TO860 = 0x10;
		static public final int PAGE_UPDOWN_ARG_GOTO_PLAY_MODE_TO860 = 0x11;

		static public final int SELECTED_LINE_HEADER_TO860 = 0x10;
		static public final int SELECTED_FILEINDEX_HEADER_TO860 = 0x30;
		static public final int SELECTED_INDEX_NUMBER_HEADER_TO860 = 0x40;
	}

	public final class LanguageSettingMode {
		static public final int HEADER_FROM860 = 0x1;
		static public final int KOREAN_ARG_FROM860 = 0x1;
		static public final int SIMPLIFIED_CHINESE_ARG_FROM860 = 0x2;
		static public final int TRADITIONAL_CHINESE_ARG_FROM860 = 0x3;
		static public final int JAPANESE_ARG_FROM860 = 0x4;
		static public final int ARABIC_ARG_FROM860 = 0x5;
		static public final int WESTERN_EUROPE_ARG_FROM860 = 0x6;
		static public final int CENTRAL_EUROPE_ARG_FROM860 = 0x7;
		static public final int RUSSIAN_ARG_FROM860 = 0x8;

		static public final int HEADER_TO860 = 0x10;
		static public final int KOREAN_ARG_TO860 = 0x1;
		static public final int SIMPLIFIED_CHINESE_ARG_TO860 = 0x2;
		static public final int TRADITIONAL_CHINESE_ARG_TO860 = 0x3;
		static public final int JAPANESE_ARG_TO860 = 0x4;
		static public final int ARABIC_ARG_TO860 = 0x5;
		static public final int WESTERN_EUROPE_ARG_TO860 = 0x6;
		static public final int CENTRAL_EUROPE_ARG_TO860 = 0x7;
		static public final int RUSSIAN_ARG_TO860 = 0x8;
	}

	/**
	 * Indicator reports: a flags frame with an on byte and a blink byte, an EQ frame, and a user
	 * EQ preset frame.
	 */
	public final class SegDisplay {
		static public final int EQ_HEADER_FROM860 = 2;
		/**
		 * Header of the two-byte flags frame; each ARG_*_FROM860 bit below is tested in both
		 * bytes.
		 */
		static public final int SEG_DISPLAY_HEADER_FLAGS = 1;
		static public final int USER_EQ_HEADER_FROM860 = 3;
		static public final int ARG_ST_FROM860 = 0x1;
		static public final int ARG_LOC_FROM860 = 0x2;
		static public final int ARG_REG_FROM860 = 0x4;
		static public final int ARG_EON_FROM860 = 0x8;
		static public final int ARG_TP_FROM860 = 0x10;
		static public final int ARG_TA_FROM860 = 0x20;
		static public final int ARG_PTY_FROM860 = 0x40;
		static public final int ARG_AF_FROM860 = 0x80;

		static public final int EQ_NORMAL = 0x0;
		static public final int EQ_ROCK = 0x1;
		static public final int EQ_POP = 0x2;
		static public final int EQ_JAZZ = 0x3;
		static public final int EQ_CLASS = 0x4;
		static public final int EQ_FLAT = 0x5;

		static public final int MAX_EQ = 0x5;
		/**
		 * Bits of the second argument byte of an EQ_HEADER_FROM860 frame; rcvProcessForSegDisplay
		 * reads only the AMS bit.
		 */
		static public final int EQ_REPEAT_ARG2_FROM860 = 0x80;
		static public final int EQ_INTRO_ARG2_FROM860 = 0x10;
		static public final int EQ_AMS_ARG2_FROM860 = 0x8;
		static public final int EQ_SHUFFLE_ARG2_FROM860 = 0x20;
		static public final int EQ_FOLDER_ARG2_FROM860 = 0x40;

		static public final int USER_EQ_ARG_PS1_FROM860 = 1;
		static public final int USER_EQ_ARG_PS2_FROM860 = 2;
		static public final int USER_EQ_ARG_PS3_FROM860 = 3;
		static public final int USER_EQ_ARG_FLAT_FROM860 = 4;
	}

	/**
	 * Connection control and acknowledgements, carried under command CONNECTION_STATUS.
	 */
	public final class ConnectionStatus {
		static public final int HEADER_FROM860 = 0x1;

		static public final int MODE_REQUEST_CONNECTION_STATUS_ARG_FROM860 = 0x1;
		static public final int MODE_ENTER_DEBUGGING_MODE_ARG_FROM860 = 0xF1;
		static public final int MODE_EXIT_DEBUGGING_MODE_ARG_FROM860 = 0xF2;

		static public final int SYSTEM_INFORMATION_HEADER_FROM860 = 0x2;
		static public final int SMARTPHONE_INFORMATION_HEADER_TO860 = 0x20;

		static public final int HEADER_TO860 = 0x10;
		static public final int ARG_CONNECTED_TO860 = 0x01;
		static public final int ARG_DISCONNECTED_TO860 = 0x02;

		/**
		 * Acknowledgement frames: HEADER_FROM860 in acknowledgements we receive, HEADER_TO860 in
		 * those we send; status values sit after the header.
		 */
		public final class CommandStatus {
			static public final int HEADER_FROM860 = 0xA;
			static public final int OK_ARG_FROM860 = 0x0;
			static public final int LENGTH_ERROR_ARG_FROM860 = 0x1;
			static public final int CHECKSUM_ERROR_ARG_FROM860 = 0x2;
			static public final int INVALID_COMMAND_PARAMETERS_ARG_FROM860 = 0x3;

			static public final int HEADER_TO860 = 0xA0;
			static public final int OK_ARG_TO860 = 0x0;
			static public final int LENGTH_ERROR_ARG_TO860 = 0x1;
			static public final int CHECKSUM_ERROR_ARG_TO860 = 0x2;
			static public final int INVALID_COMMAND_PARAMETERS_ARG_TO860 = 0x3;

			/**
			 * The acknowledgement family used while debugOn is set; its status values are equal to
			 * the plain family's.
			 */
			public final class DebuggingMode {
				static public final int HEADER_FROM860 = 0xB;
				static public final int OK_ARG_FROM860 = 0x0;
				static public final int LENGTH_ERROR_ARG_FROM860 = 0x1;
				static public final int CHECKSUM_ERROR_ARG_FROM860 = 0x2;
				static public final int INVALID_COMMAND_PARAMETERS_ARG_FROM860 = 0x3;

				static public final int HEADER_TO860 = 0xB0;
				static public final int OK_ARG_TO860 = 0x0;
				static public final int LENGTH_ERROR_ARG_TO860 = 0x1;
				static public final int CHECKSUM_ERROR_ARG_TO860 = 0x2;
				static public final int INVALID_COMMAND_PARAMETERS_ARG_TO860 = 0x3;
			}
		}
	}

	static private final String TAG = "TNN860Cmd";

	// if debugOn is true, the acknowledgement header is 0xB, H/U - S/W Test Mode
	// if debugOn is false, the acknowledgement header is 0xA, LINK MODE
	private static final boolean D = true;

	/**
	 * Copy of a tracked outgoing frame kept for matching acknowledgements and for resending;
	 * data[2] is the signature, data[3] the length byte and data[4] the command.
	 */
	public class TNN860CmdPacket {
		int[] data;
		int dataLen;
		int retry;
		boolean completed;
		long sentDate;
		int dataSignature;

		/**
		 * The frame is copied, so the caller's array may be reused; sentDate is left to the
		 * caller.
		 */
		TNN860CmdPacket(int[] _data, int _data_len, int signature) {
			data = new int[_data_len];
			System.arraycopy(_data, 0, data, 0, _data_len);
			dataLen = _data_len;
			dataSignature = signature;
			retry = 0;
		}
	}

	/**
	 * Cancel only sets a flag that recvThread checks at the top of each pass, so a cancelled
	 * thread finishes its current pass and sleep first.
	 */
	class RecvThreadRunnable implements Runnable {
		private boolean mCanceled = false;

		public void cancel() {
			mCanceled = true;
		}

		public boolean isCanceled() {
			return mCanceled;
		}

		@Override
		public void run() {
			recvThread(this);
		}
	}

	/**
	 * Same cancel scheme for sendThread.
	 */
	class SendThreadRunnable implements Runnable {
		private boolean mCanceled = false;

		public void cancel() {
			mCanceled = true;
		}

		public boolean isCanceled() {
			return mCanceled;
		}

		@Override
		public void run() {
			sendThread(this);
		}
	}

	/**
	 * Tracked frames waiting for acknowledgement, locked on the list; while it holds anything, new
	 * tracked sends are refused.
	 */
	ArrayList<TNN860CmdPacket> sendPackets = new ArrayList<TNN860CmdPacket>();

	/**
	 * Signature written into the next outgoing frame; it cycles through 0 to 254 and is advanced
	 * under the instance lock.
	 */
	Integer currentSendSignature = 0;
	public static final int FILE_SEARCH_MODE_FILENAME_TO860 = 0x10;

	class RecvThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		}
	}

	class SendThreadHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
		}
	}

	/**
	 * True while any tracked frame awaits acknowledgement; the start timer polls this to see the
	 * connect frame through.
	 */
	boolean isSendingPacket() {
		boolean ret = false;
		synchronized (sendPackets) {
			if (sendPackets.size() > 0)
				ret = true;
		}

		return ret;
	}

	/**
	 * Sends as a tracked frame, which must be acknowledged and is resent by checkOldPackets.
	 */
	boolean sendMessageForTNN860Cmd(int[] data, int data_len) {
		return sendMessageForTNN860Cmd(data, data_len, false);
	}

	/**
	 * Frames the payload, queues it for sendThread and, unless ack is true, tracks it for
	 * acknowledgement; returns false only when a tracked send is refused.
	 */
	synchronized boolean sendMessageForTNN860Cmd(int[] data, int data_len, boolean ack) {
		boolean ret = false;

		// Only one tracked frame is in flight at a time, while acknowledgements skip this check so
		// they can go out when our own frame is still waiting.
		if (ack == false) {
			synchronized (sendPackets) {
				int numPackets = sendPackets.size();
				if (numPackets > 0)
					return ret;
			}
		}

		// Worked frame for the start payload {4, 0xF0, 0x10, 0x01}: FF FF sig 04 F0 10 01 05. The
		// frame is four entries longer than the payload: two sync bytes, the signature and the
		// checksum.
		int[] temp = new int[data_len + 4];
		if (temp != null) {
			temp[0] = 0xFF;
			temp[1] = 0xFF;
			// Only the low 8 bits go on the wire; the counter itself never exceeds 254.
			temp[2] = currentSendSignature.intValue() & 0xFF;

			// Calculate the Checksum value
			int checksum = 0;
			// The sum covers the whole payload starting at its length byte, the same span
			// checkCheckSum adds on receipt (frame indexes 3 to length minus 2).
			for (int i = 0; i < data_len; i++) {
				checksum += data[i];
			}

			checksum = checksum & 0xFF;
			// A checksum of 0xFF is sent as 0, so the checksum byte never equals the sync byte;
			// checkCheckSum applies the same mapping on receipt.
			if (checksum == 0xFF)
				checksum = 0;

			// The payload goes after sync and signature, so its length byte lands at index 3 where
			// receivers read it.
			System.arraycopy(data, 0, temp, 3, data_len);
			temp[data_len + 3] = checksum & 0xFF;

			// The tracked copy keeps the signature that was stamped into temp[2], which
			// searchPacket later matches.
			TNN860CmdPacket cmdPacket = new TNN860CmdPacket(temp,
					temp.length, currentSendSignature);
			if (cmdPacket != null) {
				cmdPacket.sentDate = System.currentTimeMillis();
				// The transmit queue receives its own copy; the tracked packet keeps another for
				// resends.
				insertSendData(temp, temp.length);
				// Acknowledgements are sent once and never tracked, so an acknowledgement is not
				// itself acknowledged or resent.
				if (ack == false) {
					synchronized (sendPackets) {
						sendPackets.add(cmdPacket);
					}
				}

				// The counter advances for acknowledgements too, so every frame leaving this side
				// carries a new value.
				currentSendSignature++;
				// Example: after a frame sent with 254 the counter reaches 255 and is reset to 0,
				// so 255 is never sent, matching checkSignature, which rejects 255.
				if (currentSendSignature >= 255)
					currentSendSignature = 0;
			}

			ret = true;
		}

		return ret;
	}

	/**
	 * Called by recvThread on every pass, roughly every 30 ms plus processing time; holds the
	 * sendPackets lock throughout.
	 */
	void checkOldPackets() {
		synchronized (sendPackets) {
			int numPackets = sendPackets.size();

			try {
				for (int i = 0; i < numPackets; i++) {
					TNN860CmdPacket cmdPacket = sendPackets.get(i);
					if (cmdPacket != null) {
						long interval = GlobalData
								.GetInterval(cmdPacket.sentDate);
						// A late frame is requeued with its retry count raised and its timer
						// restarted, so the next resend waits another full MAX_DELAY_TIME.
						if (interval > MAX_DELAY_TIME) {
							cmdPacket.retry++;
							cmdPacket.sentDate = System.currentTimeMillis();
							insertSendData(cmdPacket.data, cmdPacket.dataLen);
						}

						// On the tenth resend the count reaches MAX_RETRY and the frame is dropped
						// in the same pass, right after that last copy was queued.
						if (cmdPacket.retry >= MAX_RETRY) {
							removePacketNoLock(cmdPacket);
							numPackets = sendPackets.size();
							// Stepping back keeps the loop on the element that moved into the
							// removed slot; numPackets is refreshed for the same reason.
							i--;
						}
					}
				}
			} catch (Exception e) {
				// stop scanning on an unexpected error
			}
		}
	}

	/**
	 * Copy of a frame or raw chunk plus its creation time; insertPacket orders waiting chunks by
	 * that time.
	 */
	class PacketData {
		int[] data;
		int dataLength;
		long date;

		/**
		 * With a null packet the array stays zero-filled at the given length; getPacket relies on
		 * this and fills it through copyPacket.
		 */
		PacketData(int[] packet, int packetLength) {
			data = new int[packetLength];
			if (data != null) {
				dataLength = packetLength;
				date = System.currentTimeMillis();

				if (packet != null)
					System.arraycopy(packet, 0, data, 0, packetLength);
			}
		}
	}

	/**
	 * Queues a copy for sendThread, taking the sendDataBuffer lock; a call waits while sendThread
	 * is writing a batch.
	 */
	void insertSendData(int[] data, int dataLength) {
		PacketData packetData = new PacketData(data, dataLength);
		if (packetData != null) {
			if (packetData.data != null) {
				synchronized (sendDataBuffer) {
					sendDataBuffer.add(packetData);
				}
			}
		}
	}

	/**
	 * Runs until cancelled or until GlobalData.isBTConnected turns false; each pass sends at most
	 * one batch and then sleeps 50 ms.
	 */
	void sendThread(SendThreadRunnable callerRunobject) {
		if (callerRunobject != null) {
			while (callerRunobject.isCanceled() == false
					&& GlobalData.isBTConnected() == true) {
				synchronized (sendDataBuffer) {
					int packetNum = sendDataBuffer.size();
					if (packetNum > 0) {
						int bytes = 0;
						int buf_pos = 0;
						// A batch holds at most 511 entries because of the strict comparison
						// below.
						int[] buf = new int[512];
						for (int i = 0; i < packetNum; i++) {
							// Always index 0: each frame taken is removed, the next one moves to
							// the front, and send order is kept.
							PacketData packetData = sendDataBuffer.get(0);
							if (packetData != null) {
								// Only whole frames are batched; the first one that would not fit
								// ends the batch and stays queued. Example: frames of 300 and 250
								// entries give 300 now, since 550 is not below 512, and 250 on the
								// next pass.
								if ((bytes + packetData.dataLength) < buf.length) {
									System.arraycopy(packetData.data, 0, buf,
											buf_pos, packetData.dataLength);
									buf_pos += packetData.dataLength;
									bytes += packetData.dataLength;
									sendDataBuffer.remove(0);
								} else
									break;
							}
						}

						// An empty batch means the front frame did not fit, and nothing is written
						// this pass.
						if (bytes > 0) {
							byte[] byte_buf = new byte[bytes];
							for (int i = 0; i < byte_buf.length; i++)
								byte_buf[i] = (byte) (buf[i] & 0xFF);
							if (txRx != null) {
								// The write happens while sendDataBuffer is still locked, so
								// producers wait until it returns.
								txRx.write(byte_buf, 0, bytes);
							}
						}
					}
				}

				try {
					// An interrupt is only printed; the loop ends through the cancel flag or a
					// dropped link, not through the interrupt.
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each pass processes at most one frame from the ring, then runs the resend check and sleeps
	 * 30 ms; all frame handling happens on this thread and UI changes go out as handler messages.
	 */
	void recvThread(RecvThreadRunnable callerRunobject) {
		if (callerRunobject != null) {
			while (callerRunobject.isCanceled() == false
					&& GlobalData.isBTConnected() == true) {
				PacketData buffer = null;
				// getPacket is synchronized on the queue as well, so this block takes the same
				// lock again.
				synchronized (recvQueue) {
					buffer = recvQueue.getPacket();
				}

				if (buffer != null) {
					if (buffer.data != null) {
						// Every non-empty piece is passed on, including short fragments that
						// getPacket hands out whole; receivedPacketProcess rejects those.
						if (buffer.dataLength > 0)
							receivedPacketProcess(buffer.data,
									buffer.dataLength);
					}
				}

				// Runs even when no frame arrived, so tracked frames keep being resent while the
				// head unit is silent.
				checkOldPackets();

				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Queues a disconnect frame; it is refused if a tracked frame is still waiting.
	 */
	void exitAction() {
		sendStopSignal();
	}

	/**
	 * Reads the flag under its current Boolean object; setFileListUpdate and the file list thread
	 * replace that object on each write.
	 */
	public boolean isFileListUpdate() {
		boolean ret = false;
		synchronized (filelistUpdate) {
			ret = filelistUpdate.booleanValue();
		}

		return ret;
	}

	/**
	 * Replaces the Boolean object instead of changing it, since Boolean is immutable.
	 */
	public void setFileListUpdate(boolean set) {
		synchronized (filelistUpdate) {
			filelistUpdate = new Boolean(set);
		}
	}

	/**
	 * True while the file list thread should pause; read the same way as isFileListUpdate.
	 */
	public boolean isFileListRefresh() {
		boolean ret = false;
		synchronized (filelistRefresh) {
			ret = filelistRefresh.booleanValue();
		}

		return ret;
	}

	/**
	 * Set to true to hold queued list entries back from the file list thread; set to false to
	 * resume.
	 */
	public void setFileListRefresh(boolean set) {
		synchronized (filelistRefresh) {
			filelistRefresh = new Boolean(set);
		}
	}

	/**
	 * Stops the start timer and replaces all three worker threads, in the order file list,
	 * receive, send; old threads are cancelled and interrupted, given 100 ms, and not joined.
	 */
	void Start() {
		if (startTimer != null)
			startTimer.cancel();

		// An old thread may still be finishing a pass when its replacement starts, since nothing
		// waits for it to end.
		if (recvFilelistsThread != null) {
			mRecvFilelistsThreadRunnable.cancel();
			recvFilelistsThread.interrupt();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.e(TAG, "Restart recvFilelistsThread");
		}

		// A new runnable each time, so the cancel flag of the old one stays set.
		mRecvFilelistsThreadRunnable = new recvFilelistsThreadRunnable();

		recvFilelistsThread = new Thread(mRecvFilelistsThreadRunnable);
		recvFilelistsThread.start();

		// Receive thread restart follows the same cancel, interrupt and 100 ms pause as above.
		if (currentRecvThread != null) {
			mRecvThreadRunnable.cancel();
			currentRecvThread.interrupt();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.e(TAG, "Restart currentRecvThread");
		}

		mRecvThreadRunnable = new RecvThreadRunnable();

		currentRecvThread = new Thread(mRecvThreadRunnable);
		currentRecvThread.start();

		// The send thread is replaced last, after both consumers are running again.
		if (currentSendThread != null) {
			mSendThreadRunnable.cancel();
			currentSendThread.interrupt();

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Log.e(TAG, "Restart currentSendThread");
		}

		mSendThreadRunnable = new SendThreadRunnable();

		currentSendThread = new Thread(mSendThreadRunnable);
		currentSendThread.start();
	}

	void StartRecv() {
	}

	/**
	 * Checks a payload that starts at its length byte: at least 3 entries and a declared length of
	 * at least 3, covering length, command and header.
	 */
	boolean checkData(int[] data, int data_len) {
		boolean ret = false;

		if (data == null)
			return ret;

		// Fewer than 3 entries cannot hold length, command and header.
		if (data_len < 3)
			return ret;
		// The declared length must also cover those three entries, so argument length packet_size
		// - 3 is never negative.
		if (data[0] < 3)
			return ret;

		ret = true;

		return ret;
	}

	/**
	 * Puts a single space in the SD and USB title and artist slots before a new session begins.
	 */
	void startAction() {
		GlobalData.setCurrentPlayingFileName(" ",
				GlobalData.display_mode.SD_MODE);
		GlobalData.setCurrentPlayingFileName(" ",
				GlobalData.display_mode.USB_MODE);

		GlobalData.setCurrentPlayingArtist(" ",
				GlobalData.display_mode.SD_MODE);
		GlobalData.setCurrentPlayingArtist(" ",
				GlobalData.display_mode.USB_MODE);
	}

	/**
	 * Posts to the current mode's handler, so it may be called from worker or timer threads;
	 * nothing is sent when there is no current mode.
	 */
	void setTouchable(boolean value) {
		Mode mode = GlobalData.getCurMode();
		if (mode != null) {
			Message msg = mode.getHandler().obtainMessage(Mode.MESSAGE_TOUCHABLE);
			Bundle data = new Bundle();
			data.putBoolean(Mode.KEY_TOUCHABLE, value);
			msg.setData(data);
			mode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Starts a session: blocks touch, restarts threads, sends the connect frame, then a 500 ms
	 * timer ends the start state once nothing awaits acknowledgement.
	 */
	void sendStartSignal() {
		GlobalData.setSendingStartSignal(true);
		setTouchable(false);

		startAction();

		// Cleared before Start so receivedDataProcess discards incoming chunks while the threads
		// are being replaced.
		sentStartSignal = false;
		// Start also cancels any earlier startTimer, so a repeated call does not leave two start
		// timers running.
		Start();

		int[] data = new int[4];
		data[0] = 4; // length
		data[1] = CMD.CONNECTION_STATUS;
		data[2] = ConnectionStatus.HEADER_TO860;
		data[3] = ConnectionStatus.ARG_CONNECTED_TO860;

		// Sent tracked, so the timer below waits until it is acknowledged or dropped after
		// MAX_RETRY resends.
		sendMessageForTNN860Cmd(data, data.length, false);

		// From here on incoming chunks are queued, so the acknowledgement of the connect frame can
		// be received.
		sentStartSignal = true;
		GlobalData.setStartingCommunication(true);
		GlobalData.getCurMode().showProgressBar(true);

		// Runs on the Timer thread; its UI work goes through GlobalData and handler messages.
		TimerTask task = new TimerTask() {
			public void run() {
				// sendPackets empties either through an OK or invalid-parameter acknowledgement or
				// through retries running out, and both paths end the start sequence here.
				if (isSendingPacket() == false) {
					startTimer.cancel();

					GlobalData.sendSystemInfo();
					GlobalData.setSendingStartSignal(false);
					setTouchable(true);

					GlobalData.getCurMode().showProgressBar(false);
					GlobalData.setStartingCommunication(false);
					GlobalData.setFirstTouchAfterConnection(true);
					startTimer.cancel();
				} else if (GlobalData.isStartingCommunication()) {
					GlobalData.getCurMode().showProgressBar(true);
				}
			}
		};

		// The task reads this field when it runs, so it must be set before the first tick 10 ms
		// after scheduling.
		startTimer = new Timer();
		// First check after 10 ms, then every 500 ms.
		startTimer.schedule(task, 10, 500);
	}

	/**
	 * Same frame as the start signal, but with ARG_DISCONNECTED_TO860. It is tracked, so it is not
	 * queued while another frame awaits acknowledgement.
	 */
	void sendStopSignal() {
		int[] data = new int[4];
		data[0] = 4; // length
		data[1] = CMD.CONNECTION_STATUS;
		data[2] = ConnectionStatus.HEADER_TO860;
		data[3] = ConnectionStatus.ARG_DISCONNECTED_TO860;

		sendMessageForTNN860Cmd(data, data.length, false);
	}

	/**
	 * Matches an acknowledgement to a tracked frame by signature, length byte and command; the
	 * search runs newest first and returns null when none matches.
	 */
	TNN860CmdPacket searchPacket(int signature, int argument_len,
			int argument_type) {
		TNN860CmdPacket ret = null;

		synchronized (sendPackets) {
			for (int i = sendPackets.size() - 1; i >= 0; i--) {
				TNN860CmdPacket packet = sendPackets.get(i);
				if (packet != null) {
					// An acknowledgement echoes frame entries 2 to 4. Example: the connect frame
					// FF FF 05 04 F0 10 01 05 is matched by an acknowledgement ending in 05 04 F0
					// and its checksum.
					if (packet.data[2] == signature
							&& packet.data[3] == argument_len
							&& packet.data[4] == argument_type) {
						ret = packet;
						break;
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Locking wrapper for callers that do not hold sendPackets.
	 */
	void removePacket(TNN860CmdPacket packet) {
		synchronized (sendPackets) {
			removePacketNoLock(packet);
		}
	}

	/**
	 * For callers that already hold the sendPackets lock, such as checkOldPackets; a null packet
	 * is ignored.
	 */
	void removePacketNoLock(TNN860CmdPacket packet) {
		if (packet != null) {
			// Fields are cleared before removal; any other holder of this object sees an emptied
			// frame.
			packet.dataLen = 0;
			packet.dataSignature = 0;
			packet.retry = 0;
			packet.data = null;
			sendPackets.remove(packet);
		}
	}

	/**
	 * Removes the matching tracked frame; when none matches, removePacket receives null and does
	 * nothing.
	 */
	void checkOKPacket(int signature, int argument_len, int argument_type) {
		TNN860CmdPacket packet = searchPacket(signature, argument_len,
				argument_type);
		removePacket(packet);
	}

	/**
	 * Resends the matching frame at once after an error acknowledgement, or drops it when its
	 * retries are used up.
	 */
	void checkRetryPacket(int signature, int argument_len, int argument_type) {
		TNN860CmdPacket packet = searchPacket(signature, argument_len,
				argument_type);
		if (packet != null) {
			if (packet.retry >= MAX_RETRY) {
				removePacket(packet);
			} else {
				// sentDate is not restamped here, so checkOldPackets times this frame from its
				// last timed send.
				packet.retry++;
				insertSendData(packet.data, packet.dataLen);
			}
		}
	}

	/**
	 * Adds every entry from the length byte at index 3 up to the entry before the last, applies
	 * the 0xFF to 0 mapping, and compares with the last entry.
	 */
	boolean checkCheckSum(int[] data, int data_len) {
		boolean ret = false;
		int ptr = 0;
		int[] byteBuffer = new int[data_len];

		for (int i = 0; i < data_len; i++)
			byteBuffer[i] = data[ptr + i] & 0xFF;

		int checksum = 0;
		// data_len - 4 entries are summed, leaving out the two sync bytes, the signature and the
		// checksum. Example: for FF FF 05 04 F0 10 01 05 the four entries 04 F0 10 01 sum to
		// 0x105, whose low byte 05 matches.
		for (int i = 0; i < data_len - 4; i++) {
			checksum += byteBuffer[i + 3];
		}

		checksum = checksum & 0xFF;
		if (checksum == 0xFF)
			checksum = 0;

		// The buffer entries were masked to 0 to 255 above, so the comparison works on byte
		// values.
		if ((checksum & 0xFF) == byteBuffer[data_len - 1])
			ret = true;

		return ret;
	}

	/**
	 * Handles an acknowledgement from the head unit; true means it was consumed and
	 * receivedPacketProcess stops there.
	 */
	boolean checkAckPacket(int[] data, int data_len) {
		boolean ret = false;

		// An acknowledgement frame has 11 entries: FF FF, signature, length 07, F0, header,
		// status, then the echoed signature, length and command, then checksum.
		if (data_len != 11)
			return ret;

		if (data[3] != 0x07)
			return ret;

		if (data[4] != CMD.CONNECTION_STATUS)
			return ret;

		if (checkCheckSum(data, data_len) == false)
			return ret;

		// The debugging header is accepted only while debugOn; when debugOn is false such a frame
		// returns false here and checkNonAckPacket then recognises it as an acknowledgement and
		// drops it.
		if (debugOn && data[5] == ConnectionStatus.CommandStatus.DebuggingMode.HEADER_FROM860) {
			switch (data[6]) {
			case ConnectionStatus.CommandStatus.DebuggingMode.OK_ARG_FROM860:
				checkOKPacket(data[7], data[8], data[9]);
				ret = true;
				break;
			case ConnectionStatus.CommandStatus.DebuggingMode.CHECKSUM_ERROR_ARG_FROM860:
			case ConnectionStatus.CommandStatus.DebuggingMode.LENGTH_ERROR_ARG_FROM860:
				checkRetryPacket(data[7], data[8], data[9]);
				ret = true;
				break;
			// An invalid-parameters report removes the frame like OK, so it is not resent.
			case ConnectionStatus.CommandStatus.DebuggingMode.INVALID_COMMAND_PARAMETERS_ARG_FROM860:
				checkOKPacket(data[7], data[8], data[9]);
				ret = true;
				break;
			default:
				break;
			}
		} else if (data[5] == ConnectionStatus.CommandStatus.HEADER_FROM860) {
			switch (data[6]) {
				case ConnectionStatus.CommandStatus.OK_ARG_FROM860:
					checkOKPacket(data[7], data[8], data[9]);
					ret = true;
					break;
				case ConnectionStatus.CommandStatus.CHECKSUM_ERROR_ARG_FROM860:
				case ConnectionStatus.CommandStatus.LENGTH_ERROR_ARG_FROM860:
					checkRetryPacket(data[7], data[8], data[9]);
					ret = true;
					break;
				// Same as the debugging family: the frame is removed rather than resent.
				case ConnectionStatus.CommandStatus.INVALID_COMMAND_PARAMETERS_ARG_FROM860:
					checkOKPacket(data[7], data[8], data[9]);
					ret = true;
					break;
				default:
					break;
			}
		}

		return ret;
	}

	/**
	 * Returns true for a frame that is not an acknowledgement and passes the length and checksum
	 * tests; a failed frame gets an error acknowledgement and false.
	 */
	boolean checkNonAckPacket(int[] data, int data_len) {
		boolean ret = false;

		boolean isAckPacket = false;

		// Same shape test as checkAckPacket, without the checksum; acknowledgements that reach
		// this point return false and are dropped without a reply.
		if (data_len == 11 && data[3] == 0x07
				&& data[4] == CMD.CONNECTION_STATUS
				&& (data[5] == ConnectionStatus.CommandStatus.DebuggingMode.HEADER_FROM860
						|| data[5] == ConnectionStatus.CommandStatus.HEADER_FROM860))
			isAckPacket = true;

		// ret stays false for acknowledgement-shaped frames, so receivedPacketProcess stops on
		// them.
		if (isAckPacket == false) {
			ret = true;

			int[] ack_data = new int[7];

			ack_data[0] = 7; // length
			ack_data[1] = CMD.CONNECTION_STATUS;
			if (debugOn)
				ack_data[2] = ConnectionStatus.CommandStatus.DebuggingMode.HEADER_TO860;
			else
				ack_data[2] = ConnectionStatus.CommandStatus.HEADER_TO860;

			// The length byte must equal the frame size minus the sync bytes, signature and
			// checksum. Example: an 8-entry frame needs length 4.
			if (data[3] != (data_len - 4)) {
				if (debugOn)
					ack_data[3] = ConnectionStatus.CommandStatus.DebuggingMode.LENGTH_ERROR_ARG_TO860;
				else
					ack_data[3] = ConnectionStatus.CommandStatus.LENGTH_ERROR_ARG_TO860;
				ret = false;

				Log.e(TAG, "LENGTH ERROR");
			}

			// Checked after length, so when both fail the checksum error code is the one reported.
			if (checkCheckSum(data, data_len) == false) {
				if (debugOn)
					ack_data[3] = ConnectionStatus.CommandStatus.DebuggingMode.CHECKSUM_ERROR_ARG_TO860;
				else
					ack_data[3] = ConnectionStatus.CommandStatus.CHECKSUM_ERROR_ARG_TO860;
				ret = false;

				Log.e(TAG, "CHECKSUM ERROR");
			}

			// A frame of only 4 entries has no command entry; the catches send 0 in its place.
			try {
				ack_data[4] = data[2];
			} catch (ArrayIndexOutOfBoundsException e) {
				ack_data[4] = 0;
			}

			try {
				ack_data[5] = data[3];
			} catch (ArrayIndexOutOfBoundsException e) {
				ack_data[5] = 0;
			}

			try {
				ack_data[6] = data[4];
			} catch (ArrayIndexOutOfBoundsException e) {
				ack_data[6] = 0;
			}

			// Sent untracked, so the error report is neither acknowledged nor resent.
			if (ret == false)
				sendMessageForTNN860Cmd(ack_data, ack_data.length, true);
		}

		return ret;
	}

	/**
	 * Acknowledges a received frame with OK or invalid parameters, echoing its signature, length
	 * byte and command; packet is the whole frame as received.
	 */
	void sendAckPacket(boolean valid_packet, int[] packet) {
		int[] ack_data = new int[7];

		ack_data[0] = 7; // length
		ack_data[1] = CMD.CONNECTION_STATUS;
		if (debugOn)
			ack_data[2] = ConnectionStatus.CommandStatus.DebuggingMode.HEADER_TO860;
		else
			ack_data[2] = ConnectionStatus.CommandStatus.HEADER_TO860;

		// The plain status constants are used under either header; their values equal the
		// debugging family's.
		if (valid_packet == true) {
			ack_data[3] = ConnectionStatus.CommandStatus.OK_ARG_TO860;
		} else {
			ack_data[3] = ConnectionStatus.CommandStatus.INVALID_COMMAND_PARAMETERS_ARG_TO860;
		}

		// Entries 2 to 4 of the received frame are exactly what the sender's searchPacket matches.
		ack_data[4] = packet[2]; // command signature
		ack_data[5] = packet[3]; // argument length
		ack_data[6] = packet[4]; // command argument type

		sendMessageForTNN860Cmd(ack_data, ack_data.length, true);
	}

	/**
	 * Accepts a frame only when its signature is below 255 and differs from the last accepted one,
	 * which then becomes the new last value.
	 */
	boolean checkSignature(int signature) {
		boolean ret = false;

		// A resent copy of the last frame is dropped before any acknowledgement or handling, so it
		// is not processed twice.
		if (signature < 255 && prevReceivedSignature != signature) {
			prevReceivedSignature = signature;
			ret = true;
		}

		return ret;
	}

	// send a command message to the head unit
	boolean sendMessage(int cmd_type, int message_type, int[] argument,
			int argument_len) {
		// Builds the payload as length, command, header, arguments; the length byte counts these
		// entries, argument_len + 3.
		boolean ret = false;

		// CONNECTION_STATUS and higher are refused here; connection frames go through the
		// dedicated senders.
		if (cmd_type >= CMD.MAIN_MODE && cmd_type < CMD.CONNECTION_STATUS) {
			int[] data = new int[argument_len + 3];
			// Example: a page request with argument 0x11 becomes {4, 0x12, 0x20, 0x11}, which is
			// framed as FF FF sig 04 12 20 11 47, since 4+18+32+17 = 71.
			data[0] = data.length;
			data[1] = cmd_type;
			data[2] = message_type;

			if (argument != null) {
				if (argument_len > 0) {
					System.arraycopy(argument, 0, data, 3, argument_len);
				}
			}

			// Tracked send, so it returns false while another tracked frame awaits
			// acknowledgement.
			ret = sendMessageForTNN860Cmd(data, data.length);
		}

		return ret;
	}

	/**
	 * Sends like sendMessage and, on success, fills check with the signature, length byte and
	 * command that an acknowledgement of this frame will echo; check must have exactly three
	 * entries.
	 */
	boolean sendMessageForCheck(int cmd_type, int message_type, int[] argument,
			int argument_len, int[] check) {
		boolean ret = false;

		if (cmd_type >= CMD.MAIN_MODE && cmd_type < CMD.CONNECTION_STATUS
				&& check.length == 3) {
			// The same lock as sendMessageForTNN860Cmd, which stamps and advances the signature.
			synchronized (this) {
				// Captured before sending, because the send advances the counter.
				int temp = currentSendSignature;
				ret = sendMessage(cmd_type, message_type, argument,
						argument_len);
				if (ret == true) {
					// On failure all three entries are zero instead.
					check[0] = temp;
					check[1] = argument_len + 3;
					check[2] = cmd_type;
				} else {
					check[0] = 0;
					check[1] = 0;
					check[2] = 0;
				}
			}
		}

		return ret;
	}

	/**
	 * Order per frame: duplicate filter, acknowledgement handling, length and checksum test,
	 * payload extraction, then validation, acknowledgement and handling by command.
	 */
	void receivedPacketProcess(int[] data, int data_len) {
		if (data == null)
			return;

		if (data_len <= 3)
			return;

		boolean ret = false;
		// A repeated or 255 signature ends here before any acknowledgement is sent.
		if (checkSignature(data[2]) == false)
			return;

		// Acknowledgements of our own frames are consumed here and never acknowledged back.
		if (checkAckPacket(data, data_len) == true)
			return;

		// A frame failing the length or checksum test has already been answered with an error
		// acknowledgement.
		if (checkNonAckPacket(data, data_len) == false) {
			return;
		}

		// The length byte is trusted only up to the frame size; checkNonAckPacket has already
		// required it to be data_len - 4.
		int packet_size = data[3];
		if (packet_size > data_len)
			packet_size = data_len;

		// packet starts at the length byte. Example: frame FF FF 07 04 01 01 02 05 gives packet 04
		// 01 01 02, command MAIN_MODE, header 1 and one argument 02.
		int[] packet = new int[packet_size];
		System.arraycopy(data, 3, packet, 0, packet_size);
		if (checkData(packet, packet_size) == true) {
			// argument holds only the bytes after the header; its length, packet_size - 3, is what
			// every handler receives.
			int[] argument = new int[packet_size - 3];
			System.arraycopy(packet, 3, argument, 0, packet_size - 3);

			// Each case validates first, acknowledges with that result, then runs the handler even
			// when validation failed; commands without a case get no acknowledgement.
			switch (packet[1]) {
			case CMD.MAIN_MODE:
				// Volume and mute frames are split off before the general main mode pair.
				if (packet[2] == MainMode.VOLUME_HEADER_FROM860) {
					ret = rcvValidProcessForVolumeSetting(packet[2], argument,
							(packet_size - 3));
					// The whole frame is passed so the acknowledgement can echo entries 2 to 4.
					sendAckPacket(ret, data);
					// The handler's own result is not used; ret keeps the validator's answer.
					rcvProcessForVolumeSetting(packet[2], argument,
							(packet_size - 3));
				} else if (packet[2] == MainMode.Mute.HEADER_FROM860) {
					ret = rcvValidProcessForMuteSetting(packet[2], argument,
							(packet_size - 3));
					sendAckPacket(ret, data);
					rcvProcessForMuteSetting(packet[2], argument,
							(packet_size - 3));
				} else {
					ret = rcvValidProcessForMainMode(packet[2], argument,
							(packet_size - 3));
					sendAckPacket(ret, data);
					rcvProcessForMainMode(packet[2], argument,
							(packet_size - 3));
				}
				break;
			case CMD.CONNECTION_STATUS:
				ret = rcvValidProcessForConnectionStatus(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForConnectionStatus(packet[2], argument,
						(packet_size - 3));
				break;
			case CMD.SD_USB_CD_MODE:
				ret = rcvValidProcessForFileList(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForFileList(packet[2], argument,
						(packet_size - 3));
				break;
			case CMD.PLAYSETTING_MODE:
				ret = rcvValidProcessForPlaySetting(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForPlaySetting(packet[2], argument,
						(packet_size - 3));
				break;
			case CMD.FOLDER_EASY_NAVI_SETTING_MODE:
				ret = rcvValidProcessForFolderNaviSetting(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForFolderNaviSetting(packet[2], argument,
						(packet_size - 3));
				break;
			case CMD.TUNNER_MODE:
				ret = rcvValidProcessForTunnerMode(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForTunnerMode(packet[2], argument,
						(packet_size - 3));
				break;
			case CMD.TUNER_MENU_SETTING:
				ret = rcvValidProcessForTunerSetting(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForTunerSetting(packet[2], argument,
						(packet_size - 3));
				break;
			case CMD.SEG_DISPLAY_MODE:
				ret = rcvValidProcessForSegDisplay(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForSegDisplay(packet[2], argument,
						(packet_size - 3));
				break;
			case CMD.PLAYING_MODE:

				ret = rcvValidProcessForPlayingMode(packet[2], argument,
						(packet_size - 3));
				sendAckPacket(ret, data);
				rcvProcessForPlayingMode(packet[2], argument,
						(packet_size - 3));
				break;
			}
		}

		// Reached when the validator refused the frame, when checkData failed, or when the command
		// has no case; the raw frame is logged in hexadecimal.
		if (ret == false) {
			StringBuffer strBuffer = new StringBuffer();
			for (int i = 0; i < data_len; i++)
				strBuffer.append(String.format("%x ", data[i]));
			Log.e(TAG, String.format("INVALID CMD/PARAMETER(arg size = %d) : %s",
					(packet_size - 3), strBuffer));
		}
	}

	/**
	 * Entry point for incoming chunks; they are dropped until sendStartSignal has set
	 * sentStartSignal.
	 */
	void receivedDataProcess(int[] data, int data_len) {
		if (sentStartSignal) {
			setprevTime();
			synchronized (recvQueue) {
				recvQueue.addPacket(data, data_len);
			}
		}
	}

	/**
	 * Also clears the last signature, so the first frame after a reset is accepted whatever its
	 * signature.
	 */
	void resetRecvQueue() {
		synchronized (recvQueue) {
			recvQueue.reset();
		}

		prevReceivedSignature = -1;
	}

	/**
	 * Goes to whichever mode GlobalData.getCurMode returns; nothing happens when there is none.
	 */
	void sendMessageToMainMode(int msg_num) {
		Mode curMode = GlobalData.getCurMode();
		if (curMode != null) {
			Message msg = curMode.getHandler().obtainMessage(msg_num);
			curMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Same target, with one boolean stored under the given key.
	 */
	void sendMessageToMainMode(int msg_num, String pos, boolean val) {
		Mode curMode = GlobalData.getCurMode();
		if (curMode != null) {
			Message msg = curMode.getHandler().obtainMessage(msg_num);
			Bundle data = new Bundle();
			data.putBoolean(pos, val);
			msg.setData(data);
			curMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Goes to the MAIN_MODE instance even when another screen is current.
	 */
	void sendMessageToMainModeEx(int msg_num) {
		Mode curMode = GlobalData.getMode(display_mode.MAIN_MODE);
		if (curMode != null) {
			Message msg = curMode.getHandler().obtainMessage(msg_num);
			curMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * MAIN_MODE instance again, with one boolean under the given key.
	 */
	void sendMessageToMainModeEx(int msg_num, String pos, boolean val) {
		Mode curMode = GlobalData.getMode(display_mode.MAIN_MODE);
		if (curMode != null) {
			Message msg = curMode.getHandler().obtainMessage(msg_num);
			Bundle data = new Bundle();
			data.putBoolean(pos, val);
			msg.setData(data);
			curMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Tells the main menu whether the SD card choice is disabled.
	 */
	void disable_sd_mode(boolean disable) {
		sendMessageToMainModeEx(Main.MESSAGE_SD_DISABLE, Main.KEY_SD_DISABLE, disable);
	}

	void disable_usb_mode(boolean disable) {
		sendMessageToMainModeEx(Main.MESSAGE_USB_DISABLE, Main.KEY_USB_DISABLE, disable);
	}

	/**
	 * Acts on main mode reports: mode changes, media availability, sleep, timer, display and
	 * power; returns true for a null argument array without acting.
	 */
	boolean rcvProcessForMainMode(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = true;

		if (argument_value != null) {
			// Mode changes need exactly one argument, the target value.
			if (message_type == MainMode.HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case MainMode.ARG_RADIO_MODE_FROM860:
					GlobalData
							.getCurMode()
							.ChangeModeForMainMenu(display_mode.RADIO_MODE);
					break;
				case MainMode.ARG_SDCARD_MODE_FROM860:
					GlobalData.getCurMode().ChangeModeForMainMenu(
							display_mode.SD_MODE);
					break;
				case MainMode.ARG_USB_MODE_FROM860:
					GlobalData.getCurMode().ChangeModeForMainMenu(
							display_mode.USB_MODE);
					break;
				case MainMode.ARG_CD_MODE_FROM860:
					break;
				case MainMode.ARG_HANDSFREE_MODE_FROM860:
					break;
				case MainMode.ARG_A2DP_FROM860:
					// No change is requested when the UI already shows A2DP.
					display_mode cur_mode = GlobalData.getCurrentDisplayMode();
					if (cur_mode != display_mode.A2DP_MODE) {
						GlobalData.getCurMode().ChangeModeForMainMenu(
								display_mode.A2DP_MODE);
					}
					break;
				case MainMode.ARG_AUX_MODE_FROM860:
					GlobalData.getCurMode().ChangeModeForMainMenu(
							display_mode.AUX_MODE);
					break;
				case MainMode.ARG_SETTING_MODE_FROM860:
					// The setting screen opens only from these six display modes; each is cast to
					// its own screen type because each has its own ChangeMode.
					cur_mode = GlobalData.getCurrentDisplayMode();
					if (cur_mode == display_mode.SD_MODE
							|| cur_mode == display_mode.USB_MODE
							|| cur_mode == display_mode.AUX_MODE
							|| cur_mode == display_mode.AUX2_MODE
							|| cur_mode == display_mode.RADIO_MODE
							|| cur_mode == display_mode.MAIN_MODE) {
						// The mode instance is fetched by the current display mode, so the cast
						// matches the screen type kept for it.
						if (cur_mode == display_mode.AUX_MODE
								|| cur_mode == display_mode.AUX2_MODE) {
							AuxInPlay playingMode = (AuxInPlay) GlobalData
									.getMode(cur_mode);
							if (playingMode != null) {
								playingMode.ChangeMode(display_mode.SETTING_MODE);
							}
						} else if (cur_mode == display_mode.RADIO_MODE) {
							RadioPlay radioPlayingMode = (RadioPlay) GlobalData
									.getMode(cur_mode);
							if (radioPlayingMode != null) {
								radioPlayingMode
										.ChangeMode(display_mode.SETTING_MODE);
							}
						} else if (cur_mode == display_mode.MAIN_MODE) {
							Main mainPlayingMode = (Main) GlobalData
									.getMode(cur_mode);
							if (mainPlayingMode != null) {
								mainPlayingMode
										.ChangeMode(display_mode.SETTING_MODE);
							}
						} else {
							Play playingMode = (Play) GlobalData.getMode(cur_mode);
							if (playingMode != null) {
								playingMode.ChangeMode(display_mode.SETTING_MODE);
							}
						}
					}
					break;
				case MainMode.ARG_IPOD_SMART_MODE_FROM860:
					break;
				case MainMode.ARG_SMARTPHONE_MODE_FROM860:
					break;
				case MainMode.ARG_AUX2_MODE_FROM860:
					GlobalData.getCurMode().ChangeModeForMainMenu(
							display_mode.AUX2_MODE);
					break;
				// Power off and on both return to the main menu and, after 100 ms, post
				// MESSAGE_POWER_ON to the main mode so it can redraw for the new power state.
				case MainMode.ARG_POWER_OFF_FROM860:
					GlobalData.setPowerOn(false);
					GlobalData.getCurMode().GotoMainMenu();

					// The delay runs on a new one-shot Timer thread.
					TimerTask task = new TimerTask() {
						public void run() {
							sendMessageToMainModeEx(Main.MESSAGE_POWER_ON);
						}
					};

					Timer timer = new Timer();
					timer.schedule(task, 100);
					break;
				case MainMode.ARG_ACC_OFF_FROM860:
					break;
				case MainMode.ARG_LANGUAGE_SETTING_FROM860:
					break;
				case MainMode.ARG_POP_UP_FROM860:
					sendMessageToMainMode(Mode.MESSAGE_DISPLAY_TRAFFIC_POPUP);
					break;
				case MainMode.ARG_TIMER_SETTING_FROM860:
					GlobalData.getCurMode().ChangeModeForMainMenu(
							display_mode.TIME_SETTING_MODE);
					break;
				// Same sequence as power off, with the power flag set true.
				case MainMode.ARG_POWER_ON_FROM860:
					GlobalData.setPowerOn(true);
					GlobalData.getCurMode().GotoMainMenu();

					task = new TimerTask() {
						public void run() {
							sendMessageToMainModeEx(Main.MESSAGE_POWER_ON);
						}
					};

					timer = new Timer();
					timer.schedule(task, 100);
					break;
				default:
					ret = false;
					break;
				}
			} else if (message_type == MainMode.PossibleMediaMode.HEADER_FROM860
					&& argument_len == 2) {
				// A cleared bit disables the matching menu item. Example: 0x06 enables SD card and
				// USB, while 0x01, radio only, disables both.
				if ((argument_value[0] & MainMode.PossibleMediaMode.SDCARD_MODE_ARG1_FROM860) > 0) {
					disable_sd_mode(false);
				} else {
					disable_sd_mode(true);
				}

				if ((argument_value[0] & MainMode.PossibleMediaMode.USB_MODE_ARG1_FROM860) > 0) {
					disable_usb_mode(false);
				} else {
					disable_usb_mode(true);
				}
			} else if (message_type == MainMode.SLEEP_HEADER_FROM860
					&& argument_len == 1) {
				// Sleep on and off both post MESSAGE_SLEEP_ON to the current mode; the new state
				// is read from GlobalData.
				switch (argument_value[0]) {
				case MainMode.SLEEP_ARG_ON_FROM860:
					GlobalData.setSleepOn(true);
					break;
				case MainMode.SLEEP_ARG_OFF_FROM860:
					GlobalData.setSleepOn(false);
					break;
				default:
					ret = false;
					break;
				}

				// An unknown argument leaves the flag unchanged and posts nothing.
				if (ret == true) {
					sendMessageToMainMode(Main.MESSAGE_SLEEP_ON);
				}
			} else if (message_type == MainMode.TIMER_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case MainMode.TIMER_ARG_ON_FROM860:
					GlobalData.setTimerOn(true);
					break;
				case MainMode.TIMER_ARG_OFF_FROM860:
					GlobalData.setTimerOn(false);
					break;
				default:
					ret = false;
					break;
				}
			} else if (message_type == MainMode.DISPLAY_HEADER_FROM860
					&& argument_len == 1) {
			} else if (message_type == MainMode.POWER_HEADER_FROM860
					&& argument_len == 1) {
				// An unknown argument returns before the main menu change and the delayed message.
				switch (argument_value[0]) {
				case MainMode.POWER_ARG_ON_FROM860:
					GlobalData.setPowerOn(true);
					break;
				case MainMode.POWER_ARG_OFF_FROM860:
					GlobalData.setPowerOn(false);
					break;
				default:
					ret = false;
					return ret;
				}

				// Same main menu return and delayed MESSAGE_POWER_ON as the mode-change power
				// arguments.
				GlobalData.getCurMode().GotoMainMenu();

				TimerTask task = new TimerTask() {
					public void run() {
						sendMessageToMainModeEx(Main.MESSAGE_POWER_ON);
					}
				};

				Timer timer = new Timer();
				timer.schedule(task, 100);
			} else {
				// Any other header, or a known header with the wrong argument count, is reported
				// as not handled.
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Validator for the main mode frames; it mirrors the handler's header and length rules but
	 * accepts a null argument array.
	 */
	boolean rcvValidProcessForMainMode(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = true;

		if (argument_value != null) {
			if (message_type == MainMode.HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case MainMode.ARG_RADIO_MODE_FROM860:
				case MainMode.ARG_SDCARD_MODE_FROM860:
				case MainMode.ARG_USB_MODE_FROM860:
				case MainMode.ARG_CD_MODE_FROM860:
				case MainMode.ARG_HANDSFREE_MODE_FROM860:
				case MainMode.ARG_A2DP_FROM860:
				case MainMode.ARG_AUX_MODE_FROM860:
				case MainMode.ARG_SETTING_MODE_FROM860:
				case MainMode.ARG_IPOD_SMART_MODE_FROM860:
				case MainMode.ARG_SMARTPHONE_MODE_FROM860:
				case MainMode.ARG_AUX2_MODE_FROM860:
				case MainMode.ARG_POWER_OFF_FROM860:
				case MainMode.ARG_ACC_OFF_FROM860:
				case MainMode.ARG_LANGUAGE_SETTING_FROM860:
				case MainMode.ARG_POP_UP_FROM860:
				case MainMode.ARG_TIMER_SETTING_FROM860:
				case MainMode.ARG_POWER_ON_FROM860:
					break;
				default:
					ret = false;
					break;
				}
			} else if (message_type == MainMode.PossibleMediaMode.HEADER_FROM860
					&& argument_len == 2) {
			} else if (message_type == MainMode.SLEEP_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case MainMode.SLEEP_ARG_ON_FROM860:
				case MainMode.SLEEP_ARG_OFF_FROM860:
					break;
				default:
					ret = false;
					break;
				}
			} else if (message_type == MainMode.TIMER_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case MainMode.TIMER_ARG_ON_FROM860:
				case MainMode.TIMER_ARG_OFF_FROM860:
					break;
				default:
					ret = false;
					break;
				}
			} else if (message_type == MainMode.DISPLAY_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case MainMode.DISPLAY_ARG_ON_FROM860:
				case MainMode.DISPLAY_ARG_OFF_FROM860:
					break;
				default:
					ret = false;
					break;
				}
			} else if (message_type == MainMode.POWER_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case MainMode.POWER_ARG_ON_FROM860:
				case MainMode.POWER_ARG_OFF_FROM860:
					break;
				default:
					ret = false;
					break;
				}
			} else {
				// Unknown header or wrong argument count fails validation, and the frame is
				// acknowledged as invalid.
				ret = false;
			}
		}

		return ret;
	}

	/**
	 * Handles connection reports: status requests, debugging mode switches and system information.
	 */
	boolean rcvProcessForConnectionStatus(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			if (message_type == ConnectionStatus.HEADER_FROM860) {
				switch (argument_value[0]) {
				case ConnectionStatus.MODE_REQUEST_CONNECTION_STATUS_ARG_FROM860:
					ret = true;
					break;
				// debugOn chooses which acknowledgement family is sent and accepted from now on.
				case ConnectionStatus.MODE_ENTER_DEBUGGING_MODE_ARG_FROM860:
					debugOn = true;
					ret = true;
					break;
				case ConnectionStatus.MODE_EXIT_DEBUGGING_MODE_ARG_FROM860:
					debugOn = false;
					ret = true;
					break;
				}
			} else if (message_type == ConnectionStatus.SYSTEM_INFORMATION_HEADER_FROM860
					&& argument_len == 40) {
				// A 41-byte buffer starts out zero, so unfilled bytes decode as NUL characters.
				byte[] strBuffer = new byte[41];

				for (int i = 0; i < 41; i++)
					strBuffer[i] = 0;

				// Only the first 4 of the 40 argument bytes are used.
				for (int i = 0; i < 4; i++) {
					strBuffer[i] = (byte) (argument_value[i] & 0xFF);
				}
				// trim removes every leading and trailing character up to U+0020, so the NULs from
				// the unused bytes vanish.
				try {
					GlobalData.headUnitVersion = new String(strBuffer, "UTF8")
							.trim();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Validator for connection reports: the three known status arguments, or system information
	 * with exactly 40 arguments.
	 */
	boolean rcvValidProcessForConnectionStatus(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			if (message_type == ConnectionStatus.HEADER_FROM860) {
				switch (argument_value[0]) {
				case ConnectionStatus.MODE_REQUEST_CONNECTION_STATUS_ARG_FROM860:
				case ConnectionStatus.MODE_ENTER_DEBUGGING_MODE_ARG_FROM860:
				case ConnectionStatus.MODE_EXIT_DEBUGGING_MODE_ARG_FROM860:
					ret = true;
					break;
				}
			} else if (message_type == ConnectionStatus.SYSTEM_INFORMATION_HEADER_FROM860
					&& argument_len == 40) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Handles play state, title and artist, and time reports, only while the UI shows SD or USB
	 * playback.
	 */
	boolean rcvProcessForPlayingMode(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = false;

		if (argument_value == null)
			return ret;

		Play playingMode;
		display_mode cur_mode;

		cur_mode = GlobalData.getCurrentDisplayMode();
		// In any other display mode the report is ignored and false is returned.
		if (cur_mode != display_mode.USB_MODE
				&& cur_mode != display_mode.SD_MODE) {
			return false;
		}

		playingMode = (Play) GlobalData.getMode(cur_mode);
		if (playingMode == null) {
			return false;
		}

		// Play and pause post the new state to the playback screen and store it in GlobalData.
		if (message_type == PlayingMode.PLAY_PAUSE_HEADER_FROM860
				&& argument_len == 1) {
			switch (argument_value[0]) {
			case PlayingMode.PLAY_PAUSE_ARG_PLAY_FROM860:
				Message msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_PLAY_STATUS);
				Bundle data = new Bundle();
				data.putBoolean(Play.KEY_CHANGE_PLAY_STATUS, true);
				msg.setData(data);
				playingMode.getHandler().sendMessage(msg);
				GlobalData.setCurrentPlayingStatus(true);
				ret = true;
				break;
			case PlayingMode.PLAY_PAUSE_ARG_PAUSE_FROM860:
				msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_PLAY_STATUS);
				data = new Bundle();
				data.putBoolean(Play.KEY_CHANGE_PLAY_STATUS, false);
				msg.setData(data);
				playingMode.getHandler().sendMessage(msg);
				GlobalData.setCurrentPlayingStatus(false);
				ret = true;
				break;
			}
		} else if (message_type == PlayingMode.FILENAME_HEADER_FROM860
				&& argument_len == 64) {
			// Song Title 32 bytes, Artist Name 32 bytes

			byte[] strBuffer = new byte[33];

			// The title occupies the first 32 argument bytes; byte 32 of the buffer stays zero.
			for (int i = 0; i < 32; i++)
				strBuffer[i] = (byte) (argument_value[i] & 0xFF);
			strBuffer[32] = 0;
			// Trailing spaces are zeroed from the end until the last non-space. Example: "ABC" and
			// 29 spaces leaves bytes 3 to 31 zero.
			for (int i = 0; i < 32; i++) {
				if (strBuffer[31 - i] != ' ') {
					strBuffer[32 - i] = 0;
					break;
				} else
					strBuffer[31 - i] = 0;
			}

			String strName = null;
			try {
				strName = new String(strBuffer, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// If decoding failed, strName is still null here.
			strName = strName.trim();
			GlobalData.setCurrentPlayingFileName(strName);

			// Marks that a title has arrived for this session.
			GlobalData.setReceived_filename(true);

			Message msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_FILENAME);
			Bundle data = new Bundle();
			data.putString(Play.KEY_CHANGE_FILENAME, strName);
			msg.setData(data);
			playingMode.getHandler().sendMessage(msg);

			// The artist uses the next 32 bytes and overwrites the whole title part of the buffer;
			// unlike the title it is not trimmed.
			for (int i = 0; i < 32; i++)
				strBuffer[i] = (byte) (argument_value[i + 32] & 0xFF);
			strBuffer[32] = 0;

			// If this decode failed, strName would still hold the title.
			try {
				strName = new String(strBuffer, "UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_ARTIST);
			Bundle data2 = new Bundle();
			data2.putString(Play.KEY_CHANGE_ARTIST, strName);
			msg.setData(data2);
			playingMode.getHandler().sendMessage(msg);
			GlobalData.setCurrentPlayingArtist(strName);

			ret = true;
		} else if (message_type == PlayingMode.TIME_HEADER_FROM860
				&& argument_len == 4) {
			// Current playing time 2 bytes (M/S)
			// Total playing time 2 bytes
			int current_time = ((argument_value[0] << 8) | argument_value[1]);
			// Both times are big-endian 16-bit values. Example: 01 2C 0F 00 gives current 300 and
			// total 3840.
			int total_time = ((argument_value[2] << 8) | argument_value[3]);

			// The seekbar message carries both values, and each label gets its own message below.
			Message msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_TIME_SEEKBAR);
			Bundle data = new Bundle();
			data.putInt(Play.KEY_CHANGE_TIME_SEEKBAR, current_time);
			data.putInt(Play.KEY_CHANGE_TOTAL_TIMELABEL, total_time);
			msg.setData(data);
			playingMode.getHandler().sendMessage(msg);

			msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_CURRENT_TIMELABEL);
			Bundle data2 = new Bundle();
			data2.putInt(Play.KEY_CHANGE_CURRENT_TIMELABEL, current_time);
			msg.setData(data2);
			playingMode.getHandler().sendMessage(msg);

			msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_TOTAL_TIMELABEL);
			data2 = new Bundle();
			data2.putInt(Play.KEY_CHANGE_TOTAL_TIMELABEL, total_time);
			msg.setData(data2);
			playingMode.getHandler().sendMessage(msg);

			ret = true;
		}

		return ret;
	}

	/**
	 * Validator for playing mode reports; it does not look at the display mode the handler depends
	 * on.
	 */
	boolean rcvValidProcessForPlayingMode(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			if (message_type == PlayingMode.PLAY_PAUSE_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case PlayingMode.PLAY_PAUSE_ARG_PLAY_FROM860:
				case PlayingMode.PLAY_PAUSE_ARG_PAUSE_FROM860:
					ret = true;
					break;
				}
			} else if (message_type == PlayingMode.FILENAME_HEADER_FROM860
					&& argument_len == 64) {
				ret = true;
			} else if (message_type == PlayingMode.TIME_HEADER_FROM860
					&& argument_len == 4) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Handles file browsing reports: list entries are queued for the file list thread, while
	 * selection, media and folder reports act on the lists and the file list screen right away.
	 */
	boolean rcvProcessForFileList(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = false;

		if (argument_value == null)
			return ret;

		// Name or filename --------------------------------------------------
		if (message_type == SDUSBCDMode.FILENAME_HEADER_FROM860
				&& argument_len == SDUSBCDMode.FILENAME_HEADER_FROM860_ARG_SIZE
				&& (argument_value[0] >= SDUSBCDMode.FILELIST_SD_TYPE_FROM860 && argument_value[0] <= SDUSBCDMode.FILELIST_CD_TYPE_FROM860)) {
			// The condition above admits media type 3, but the CD case falls through to default
			// and returns false.
			CurrentDisplayMode mode = null;
			switch (argument_value[0]) {
			case SDUSBCDMode.FILELIST_SD_TYPE_FROM860:
				mode = CurrentDisplayMode.SD_DISPLAY_MODE;
				break;
			case SDUSBCDMode.FILELIST_USB_TYPE_FROM860:
				mode = CurrentDisplayMode.USB_DISPLAY_MODE;
				break;
			case SDUSBCDMode.FILELIST_CD_TYPE_FROM860:
				// CD lists are not accepted
				mode = CurrentDisplayMode.CD_DISPLAY_MODE;
			default:
				return ret;
			}

			// The media type byte is removed; the remaining 35 bytes hold the index, entry type
			// and name.
			int[] temp = new int[argument_len - 1];
			System.arraycopy(argument_value, 1, temp, 0, argument_len - 1);

			// Entries from this header are marked FULL_NAVI_MODE, so the file list thread reads an
			// entry type byte at index 2.
			SimplePacketData packetData = new SimplePacketData(temp,
					SDUSBCDMode.FILENAME_HEADER_FROM860_ARG_SIZE - 1,
					mode, ListNaviMode.FULL_NAVI_MODE);

			synchronized (recvFilelists) {
				recvFilelists.add(packetData);
			}

			ret = true;
		} else if (message_type == SDUSBCDMode.FILE_SELECTION_FROM860
				&& argument_len == 2) {
			// A selection report is ignored unless the file list screen is showing.
			display_mode cur_mode = GlobalData.getCurrentDisplayMode();
			if (cur_mode != display_mode.FILELIST_MODE)
				return ret;

			FileList filelistMode = (FileList) GlobalData
					.getMode(cur_mode);

			// Position 0 is passed to the file list screen, which then gets a request to switch to
			// play mode.
			Message msg = filelistMode.getHandler().obtainMessage(FileList.MESSAGE_FILE_SELECTION);
			Bundle data = new Bundle();
			data.putInt(FileList.KEY_FILE_SELECTION, 0);
			msg.setData(data);
			filelistMode.getHandler().sendMessage(msg);

			// The reply asks the head unit to go to play mode through a tracked PAGE_UPDOWN frame.
			int arg = SDUSBCDMode.PAGE_UPDOWN_ARG_GOTO_PLAY_MODE_TO860;
			sendMessage(CMD.SD_USB_CD_MODE,
					SDUSBCDMode.PAGE_UPDOWN_HEADER_TO860, new int[] { arg },
					1);

			ret = true;
		} else if ((message_type == SDUSBCDMode.INDEX_NUMBER_SELECTED_FROM860)
				&& argument_len == 2) {
			// The file list screen instance is looked up even when it is not the current screen.
			FileList filelistMode = (FileList) GlobalData
					.getMode(GlobalData.display_mode.FILELIST_MODE);
			if (filelistMode == null)
				return ret;

			// Big-endian 16-bit index where 0 means the parent folder. Example: 00 05 selects
			// entry 5 and asks isSelectedDir for entry 4.
			int len = ((argument_value[0] << 8) & 0xFF00)
					| (argument_value[1] & 0xFF);
			boolean isSubDir = false;
			// isSelectedDir receives a zero-based position, one less than the reported index.
			if (len > 0) {
				isSubDir = filelistMode.isSelectedDir(len - 1);
			}

			// Entering another folder discards every queued entry, since they describe the folder
			// being left.
			if (len == 0 || isSubDir) {
				// The loop removes from the front as many times as the queue had entries when it
				// began.
				synchronized (recvFilelists) {
					int numrecvFilelists = recvFilelists.size();
					for (int i = 0; i < numrecvFilelists; i++) {
						try {
							SimplePacketData packetData = recvFilelists.get(0);
							if (packetData != null)
								recvFilelists.remove(0);
						} catch (Exception e) {
							break;
						}
					}
				}

				// 0 opens the parent folder; any other index opens that sub folder, passed as
				// reported.
				if (len == 0) {
					Message msg = filelistMode.getHandler().obtainMessage(FileList.MESSAGE_ENTER_PARENT_DIR);
					filelistMode.getHandler().sendMessage(msg);
				} else {
					Message msg = filelistMode.getHandler().obtainMessage(FileList.MESSAGE_ENTER_SUB_DIR);
					Bundle data = new Bundle();
					data.putInt(FileList.KEY_ENTER_SUB_DIR, len);
					msg.setData(data);
					filelistMode.getHandler().sendMessage(msg);
				}
			} else {
				// A file was chosen: the screen switches to file selection and the head unit is
				// asked to go to play mode.
				filelistMode.ChangeModeForFileSelection(0);

				int arg = SDUSBCDMode.PAGE_UPDOWN_ARG_GOTO_PLAY_MODE_TO860;
				sendMessage(CMD.SD_USB_CD_MODE,
						SDUSBCDMode.PAGE_UPDOWN_HEADER_TO860,
						new int[] { arg }, 1);
			}

			ret = true;
		}
		// Sub Folder, File Name ---------------------------------------------------------
		else if (message_type == SDUSBCDMode.FILELIST_HEADER_FROM860
				&& argument_len == SDUSBCDMode.FILELIST_HEADER_FROM860_ARG_SIZE
				&& (argument_value[0] >= SDUSBCDMode.FILELIST_SD_TYPE_FROM860 && argument_value[0] <= SDUSBCDMode.FILELIST_CD_TYPE_FROM860)) {
			// As above, media type 3 reaches default and is rejected.
			CurrentDisplayMode mode = null;
			switch (argument_value[0]) {
			case SDUSBCDMode.FILELIST_SD_TYPE_FROM860:
				mode = CurrentDisplayMode.SD_DISPLAY_MODE;
				break;
			case SDUSBCDMode.FILELIST_USB_TYPE_FROM860:
				mode = CurrentDisplayMode.USB_DISPLAY_MODE;
				break;
			case SDUSBCDMode.FILELIST_CD_TYPE_FROM860:
				// CD lists are not accepted
				mode = CurrentDisplayMode.CD_DISPLAY_MODE;
			default:
				return ret;
			}

			// Received raw data and put in Buffer
			int[] temp = new int[argument_len - 1];
			// The media type byte is removed; the remaining 34 bytes are the index and the name.
			System.arraycopy(argument_value, 1, temp, 0, argument_len - 1);

			// Entries from this header are marked FILE_NAVI_MODE, so the file list thread reads
			// the name from index 2.
			SimplePacketData packetData = new SimplePacketData(temp,
					SDUSBCDMode.FILELIST_HEADER_FROM860_ARG_SIZE - 1,
					mode, ListNaviMode.FILE_NAVI_MODE);

			synchronized (recvFilelists) {
				recvFilelists.add(packetData);
			}

			ret = true;
		}
		// Media Type --------------------------------------------------------
		else if (message_type == SDUSBCDMode.MEDIATYPE_HEADER_FROM860
				&& argument_len == 5) {
			// Media report: type, then a 16-bit total and a 16-bit signature, both big-endian; CD
			// is rejected here as in the entry reports.
			CurrentDisplayMode mode = null;
			switch (argument_value[0]) {
			case SDUSBCDMode.FILELIST_SD_TYPE_FROM860:
				mode = CurrentDisplayMode.SD_DISPLAY_MODE;
				break;
			case SDUSBCDMode.FILELIST_USB_TYPE_FROM860:
				mode = CurrentDisplayMode.USB_DISPLAY_MODE;
				break;
			case SDUSBCDMode.FILELIST_CD_TYPE_FROM860:
				// CD lists are not accepted
				mode = CurrentDisplayMode.CD_DISPLAY_MODE;
			default:
				return ret;
			}

			// Example: 01 2C gives a total of 300 entries.
			int total = ((argument_value[1] << 8) & 0xFF00)
					| (argument_value[2] & 0xFF);
			int signature = ((argument_value[3] << 8) & 0xFF00)
					| (argument_value[4] & 0xFF);

			// Queued entries of the same media, and null ones, are dropped so that no older
			// entries land in the list after this report.
			synchronized (recvFilelists) {
				int numrecvFilelists = recvFilelists.size();
				int i = 0;
				while (i < numrecvFilelists) {
					try {
						SimplePacketData packetData = recvFilelists.get(i);
						// The index advances only when nothing was removed, because removal shifts
						// the next entry into place.
						if (packetData == null
								|| (packetData != null && packetData.mode == mode)) {
							recvFilelists.remove(i);
						} else {
							i++;
						}
					} catch (Exception e) {
						break;
					}
				}
			}

			// The file navigation list is an ArrayList of names and is emptied when the total or
			// signature changed.
			FileListInfo listInfo = GlobalData.getFileListInfo(mode,
					ListNaviMode.FILE_NAVI_MODE);
			if (listInfo != null) {
				synchronized (listInfo) {
					@SuppressWarnings("unchecked")
					ArrayList<String> list = (ArrayList<String>) listInfo.list;

					// Same total and signature keep the stored names; either change empties the
					// list.
					if (listInfo.total != total
							|| listInfo.signature != signature) {
						if (list != null)
							list.removeAll(list);
					}

					listInfo.total = total;
					listInfo.signature = signature;
				}
			}

			// The full navigation list is a HashMap and follows the same clear rule.
			listInfo = GlobalData.getFileListInfo(mode,
					ListNaviMode.FULL_NAVI_MODE);
			if (listInfo != null) {
				synchronized (listInfo) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> list = (HashMap<String, Object>) listInfo.list;

					if (listInfo.total != total
							|| listInfo.signature != signature) {
						if (list != null)
							list.clear();
					}

					listInfo.total = total;
					listInfo.signature = signature;
				}
			}

			ret = true;
		}
		// Folder List Number ------------------------------------------------
		else if (message_type == SDUSBCDMode.FOLDER_TOTAL_LIST_NUMBER_HEADER_FROM860
				&& argument_len == 2) {
			// Only used while the file list screen is showing.
			display_mode cur_mode = GlobalData.getCurrentDisplayMode();
			if (cur_mode != display_mode.FILELIST_MODE)
				return ret;

			// Big-endian 16-bit count of the current folder.
			int len = ((argument_value[0] << 8) & 0xFF00)
					| (argument_value[1] & 0xFF);
			// One less than reported, never below zero. Example: 00 0A stores "9", and 00 00
			// stores "0".
			int sub_len = --len < 0 ? 0 : len;
			// The count is stored under PWDTOTAL_KEY in the directory map of the previous display
			// mode, the media being browsed.
			HashMap<String, Object> dict = GlobalData
					.getCurrentDir(GlobalData.getPrevDisplayMode());
			dict.put(FileList.PWDTOTAL_KEY, String.format("%d", sub_len));

			FileList filelistMode = (FileList) GlobalData
					.getMode(cur_mode);
			if (filelistMode != null) {
				Message msg = filelistMode.getHandler().obtainMessage(FileList.MESSAGE_REFRESH_LIST);
				filelistMode.getHandler().sendMessage(msg);
			}

			ret = true;
		}

		return ret;
	}

	/**
	 * Validator for file browsing reports; it may rewrite the media type byte in place, which the
	 * handler then sees.
	 */
	boolean rcvValidProcessForFileList(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			if (message_type == SDUSBCDMode.FILENAME_HEADER_FROM860
					&& argument_len == SDUSBCDMode.FILENAME_HEADER_FROM860_ARG_SIZE) {
				// Media types 1 to 3 pass as they are.
				if (argument_value[0] >= SDUSBCDMode.FILELIST_SD_TYPE_FROM860
						&& argument_value[0] <= SDUSBCDMode.FILELIST_CD_TYPE_FROM860) {
					ret = true;
				} else {
					// unknown media type: fall back to the media that was playing
					if (GlobalData.getPrevDisplayMode() == display_mode.SD_MODE) {
						// The byte is rewritten to SD or USB from the previous display mode, so
						// the handler, which gets the same array, stores the entry for that media;
						// with neither, validation fails.
						argument_value[0] = SDUSBCDMode.FILELIST_SD_TYPE_FROM860;
						ret = true;
					} else if (GlobalData.getPrevDisplayMode() == display_mode.USB_MODE) {
						argument_value[0] = SDUSBCDMode.FILELIST_USB_TYPE_FROM860;
						ret = true;
					}
				}
			} else if (message_type == SDUSBCDMode.FILE_SELECTION_FROM860
					&& argument_len == 2) {
				ret = true;
			} else if ((message_type == SDUSBCDMode.INDEX_NUMBER_SELECTED_FROM860)
					&& argument_len == 2) {
				ret = true;
			} else if (message_type == SDUSBCDMode.FILELIST_HEADER_FROM860
					&& argument_len == SDUSBCDMode.FILELIST_HEADER_FROM860_ARG_SIZE) {
				if (argument_value[0] >= SDUSBCDMode.FILELIST_SD_TYPE_FROM860
						&& argument_value[0] <= SDUSBCDMode.FILELIST_CD_TYPE_FROM860) {
					ret = true;
				}
			} else if (message_type == SDUSBCDMode.MEDIATYPE_HEADER_FROM860
					&& argument_len == 5) {
				// Media report types 1 to 3 all pass here, while the handler returns false for
				// type 3.
				switch (argument_value[0]) {
				case SDUSBCDMode.FILELIST_SD_TYPE_FROM860:
				case SDUSBCDMode.FILELIST_USB_TYPE_FROM860:
				case SDUSBCDMode.FILELIST_CD_TYPE_FROM860:
					ret = true;
					break;
				}
			} else if (message_type == SDUSBCDMode.FOLDER_TOTAL_LIST_NUMBER_HEADER_FROM860
					&& argument_len == 2) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Enables or disables the list button on the playback screen, but only when that screen shows
	 * the same media as the entries.
	 */
	void changeListButton(CurrentDisplayMode mode, boolean enable) {
		display_mode cur_mode = GlobalData.getCurrentDisplayMode();
		// SD entries affect only the SD playback screen and USB entries only the USB one.
		if ((cur_mode == display_mode.SD_MODE && mode == CurrentDisplayMode.SD_DISPLAY_MODE)
				|| (cur_mode == display_mode.USB_MODE && mode == CurrentDisplayMode.USB_DISPLAY_MODE)) {
			Play playingMode = (Play) GlobalData.getMode(cur_mode);
			if (playingMode != null) {
				Message msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_CHANGE_LIST_BUTTON);
				Bundle data = new Bundle();
				data.putBoolean(Play.KEY_CHANGE_LIST_BUTTON, enable);
				msg.setData(data);
				playingMode.getHandler().sendMessage(msg);
			}
		}
	}

	/**
	 * True when the playing media's list for the current navigation mode has at least as many
	 * entries as the reported total, and both are above zero.
	 */
	public boolean checkListNum() {
		boolean ret = false;

		if (GlobalData.getCurrentDisplayMode() == display_mode.SD_MODE
				|| GlobalData.getCurrentDisplayMode() == display_mode.USB_MODE) {
			CurrentDisplayMode mode = null;

			if (GlobalData.getCurrentDisplayMode() == display_mode.SD_MODE)
				mode = CurrentDisplayMode.SD_DISPLAY_MODE;
			else if (GlobalData.getCurrentDisplayMode() == display_mode.USB_MODE)
				mode = CurrentDisplayMode.USB_DISPLAY_MODE;

			// The list is chosen by the playing media and the current navigation mode.
			FileListInfo listInfo = GlobalData.getFileListInfo(mode,
					GlobalData.getCurrentNaviMode());

			int total = listInfo.total;
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) listInfo.list;
			int listSize = list.size();
			// Example: total 12 with 12 stored entries gives true; 11 entries gives false.
			if ((listSize > 0) && (total > 0) && listSize >= total) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Posts to the setting screen instance whether or not it is showing.
	 */
	void sendMessageToSettingMode(int msg_num) {
		Setting settingMode = (Setting) GlobalData
				.getMode(display_mode.SETTING_MODE);
		if (settingMode != null) {
			Message msg = settingMode.getHandler().obtainMessage(msg_num);
			settingMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Posts to the A2DP setting screen instance whether or not it is showing.
	 */
	void sendMessageToA2DPSettingMode(int msg_num) {
		A2DPSetting settingMode = (A2DPSetting) GlobalData
				.getMode(display_mode.A2DP_SETTING_MODE);
		if (settingMode != null) {
			Message msg = settingMode.getHandler().obtainMessage(msg_num);
			settingMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Asks each existing radio, SD, USB and AUX screen to redraw its indicators, not only the
	 * current one.
	 */
	void sendMessageToSegDisplay() {
		RadioPlay radioMode = (RadioPlay) GlobalData
				.getMode(display_mode.RADIO_MODE);
		if (radioMode != null) {
			Message msg = radioMode.getHandler().obtainMessage(RadioPlay.MESSAGE_DISPLAY_SEGS);
			radioMode.getHandler().sendMessage(msg);
		}

		SDPlay sdplayingMode = (SDPlay) GlobalData.getMode(display_mode.SD_MODE);
		if (sdplayingMode != null) {
			Message msg = sdplayingMode.getHandler().obtainMessage(Mode.MESSAGE_DISPLAY_SEGS);
			sdplayingMode.getHandler().sendMessage(msg);
		}

		USBPlay usbplayingMode = (USBPlay) GlobalData
				.getMode(display_mode.USB_MODE);
		if (usbplayingMode != null) {
			Message msg = usbplayingMode.getHandler().obtainMessage(Mode.MESSAGE_DISPLAY_SEGS);
			usbplayingMode.getHandler().sendMessage(msg);
		}

		AuxInPlay auxInMode = (AuxInPlay) GlobalData
				.getMode(display_mode.AUX_MODE);
		if (auxInMode != null) {
			Message msg = auxInMode.getHandler().obtainMessage(Mode.MESSAGE_DISPLAY_SEGS);
			auxInMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Only the current screen is told about a user EQ change, and only when it is SD, USB, radio
	 * or AUX.
	 */
	void sendMessageToUserEQSegDisplay() {
		display_mode cur_mode = GlobalData.getCurrentDisplayMode();
		if (cur_mode == display_mode.SD_MODE
				|| cur_mode == display_mode.USB_MODE) {
			Play playingMode = (Play) GlobalData.getMode(cur_mode);
			if (playingMode != null) {
				Message msg = playingMode.getHandler().obtainMessage(Play.MESSAGE_DISPLAY_USER_EQ);
				playingMode.getHandler().sendMessage(msg);
			}
		}

		if (cur_mode == display_mode.RADIO_MODE) {
			RadioPlay playingMode = (RadioPlay) GlobalData.getMode(cur_mode);
			if (playingMode != null) {
				Message msg = playingMode.getHandler().obtainMessage(RadioPlay.MESSAGE_DISPLAY_USER_EQ);
				playingMode.getHandler().sendMessage(msg);
			}
		}

		if (cur_mode == display_mode.AUX_MODE || cur_mode == display_mode.AUX2_MODE) {
			AuxInPlay playingMode = (AuxInPlay) GlobalData.getMode(cur_mode);
			if (playingMode != null) {
				Message msg = playingMode.getHandler().obtainMessage(AuxInPlay.MESSAGE_DISPLAY_USER_EQ);
				playingMode.getHandler().sendMessage(msg);
			}
		}
	}

	/**
	 * Only the radio screen is told to redraw the indicators and EQ status.
	 */
	void sendMessageToEQSegDisplay() {
		RadioPlay radioMode = (RadioPlay) GlobalData
				.getMode(display_mode.RADIO_MODE);
		if (radioMode != null) {
			Message msg = radioMode.getHandler().obtainMessage(RadioPlay.MESSAGE_DISPLAY_SEGS);
			radioMode.getHandler().sendMessage(msg);

			msg = radioMode.getHandler().obtainMessage(RadioPlay.MESSAGE_DISPLAY_EQ_STATUS);
			radioMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Updates the indicator flags or the user EQ preset in GlobalData and asks the screens to
	 * redraw.
	 */
	boolean rcvProcessForSegDisplay(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = false;

		if (argument_value == null)
			return ret;

		// The first argument byte says which indicators are on and the second which of them blink,
		// using the same bit for each. Example: 0x81 and 0x80 give AF on and blinking, ST on and
		// steady, and the rest off.
		if (message_type == SegDisplay.SEG_DISPLAY_HEADER_FLAGS
				&& argument_len == 2) {
			// A new Seg object is made for each indicator, so earlier objects passed to GlobalData
			// are not changed afterwards.
			GlobalData.Seg flag = new GlobalData.Seg();

			if ((argument_value[0] & SegDisplay.ARG_AF_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_AF_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;
			GlobalData.setAF_flag(flag);

			flag = new GlobalData.Seg();
			if ((argument_value[0] & SegDisplay.ARG_PTY_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_PTY_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;

			GlobalData.setPTY_flag(flag);

			flag = new GlobalData.Seg();
			if ((argument_value[0] & SegDisplay.ARG_TA_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_TA_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;

			GlobalData.setTA_flag(flag);

			flag = new GlobalData.Seg();
			if ((argument_value[0] & SegDisplay.ARG_TP_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_TP_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;

			GlobalData.setTP_flag(flag);

			flag = new GlobalData.Seg();
			if ((argument_value[0] & SegDisplay.ARG_EON_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_EON_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;

			GlobalData.setEON_flag(flag);

			flag = new GlobalData.Seg();
			if ((argument_value[0] & SegDisplay.ARG_REG_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_REG_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;

			GlobalData.setREG_flag(flag);

			flag = new GlobalData.Seg();
			if ((argument_value[0] & SegDisplay.ARG_LOC_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_LOC_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;

			GlobalData.setLOC_flag(flag);

			flag = new GlobalData.Seg();
			if ((argument_value[0] & SegDisplay.ARG_ST_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			if ((argument_value[1] & SegDisplay.ARG_ST_FROM860) > 0)
				flag.blink = true;
			else
				flag.blink = false;

			GlobalData.setST_flag(flag);

			sendMessageToSegDisplay();

			ret = true;
		} else if (message_type == SegDisplay.EQ_HEADER_FROM860
				&& argument_len == 4) {
			// The EQ frame carries four arguments, but only the AMS bit of the second is read; the
			// AMS indicator never blinks.
			GlobalData.Seg flag = new GlobalData.Seg();
			flag.blink = false;

			// AMS is tested in the second argument byte, unlike the flags frame where on bits sit
			// in the first.
			if ((argument_value[1] & SegDisplay.EQ_AMS_ARG2_FROM860) > 0)
				flag.on = true;
			else
				flag.on = false;

			GlobalData.setAMS_flag(flag);

			sendMessageToEQSegDisplay();
			ret = true;
		} else if (message_type == SegDisplay.USER_EQ_HEADER_FROM860
				&& argument_len == 1) {
			// An unknown preset value returns false before any redraw.
			switch (argument_value[0]) {
			case SegDisplay.USER_EQ_ARG_PS1_FROM860:
				GlobalData.setCurrentEQ(CurrentEQ.PS1);
				break;
			case SegDisplay.USER_EQ_ARG_PS2_FROM860:
				GlobalData.setCurrentEQ(CurrentEQ.PS2);
				break;
			case SegDisplay.USER_EQ_ARG_PS3_FROM860:
				GlobalData.setCurrentEQ(CurrentEQ.PS3);
				break;
			case SegDisplay.USER_EQ_ARG_FLAT_FROM860:
				GlobalData.setCurrentEQ(CurrentEQ.FLAT);
				break;
			default:
				return ret;
			}

			sendMessageToUserEQSegDisplay();
			ret = true;
		}

		return ret;
	}

	/**
	 * Validator for indicator reports.
	 */
	boolean rcvValidProcessForSegDisplay(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			// Headers 1 and 2 pass at any argument length, while the handler acts only on 2 and 4
			// arguments.
			if (message_type == SegDisplay.SEG_DISPLAY_HEADER_FLAGS
					|| message_type == SegDisplay.EQ_HEADER_FROM860) {
				ret = true;
			} else if (message_type == SegDisplay.USER_EQ_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case SegDisplay.USER_EQ_ARG_PS1_FROM860:
				case SegDisplay.USER_EQ_ARG_PS2_FROM860:
				case SegDisplay.USER_EQ_ARG_PS3_FROM860:
				case SegDisplay.USER_EQ_ARG_FLAT_FROM860:
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Posts to the play setting screen instance whether or not it is showing.
	 */
	void sendMessageToPlaySetting(int msg_num) {
		PlaySetting settingMode = (PlaySetting) GlobalData
				.getMode(display_mode.PLAY_SETTING_MODE);
		if (settingMode != null) {
			Message msg = settingMode.getHandler().obtainMessage(msg_num);
			settingMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Stores the reported play mode and tells the play setting screen which item to mark.
	 */
	boolean rcvProcessForPlaySetting(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = false;

		if (argument_value == null)
			return ret;

		if (message_type == PlaySettingMode.Value.VALUE_HEADER_FROM860
				&& argument_len == 1) {
			switch (argument_value[0]) {
			case PlaySettingMode.Value.REPEAT_TRACK_ARG_FROM860:
				GlobalData
						.setCurrentRepeatMode(CurrentRepeatMode.REPEAT_ONE);
				sendMessageToPlaySetting(PlaySetting.MESSAGE_REPEAT_ONE);
				break;
			case PlaySettingMode.Value.REPEAT_FOLDER_ARG_FROM860:
				GlobalData
						.setCurrentRepeatMode(CurrentRepeatMode.REPEAT_FOLDER);
				sendMessageToPlaySetting(PlaySetting.MESSAGE_REPEAT_FOLDER);
				break;
			case PlaySettingMode.Value.SHUFFLE_ALL_ARG_FROM860:
				GlobalData
						.setCurrentRepeatMode(CurrentRepeatMode.SHUFFLE_ALL);
				sendMessageToPlaySetting(PlaySetting.MESSAGE_SHUFFLE_ALL);
				break;
			case PlaySettingMode.Value.SHUFFLE_FOLDER_ARG_FROM860:
				GlobalData
						.setCurrentRepeatMode(CurrentRepeatMode.SHUFFLE_FOLDER);
				sendMessageToPlaySetting(PlaySetting.MESSAGE_SHUFFLE_FOLDER);
				break;
			case PlaySettingMode.Value.INTRO_ALL_ARG_FROM860:
				GlobalData
						.setCurrentRepeatMode(CurrentRepeatMode.INTRO_ALL);
				sendMessageToPlaySetting(PlaySetting.MESSAGE_INTRO_ALL);
				break;
			case PlaySettingMode.Value.INTRO_FOLDER_ARG_FROM860:
				GlobalData
						.setCurrentRepeatMode(CurrentRepeatMode.INTRO_FOLDER);
				sendMessageToPlaySetting(PlaySetting.MESSAGE_INTRO_FOLDER);
				break;
			// Reset stores REPEAT_ALL as the play mode.
			case PlaySettingMode.Value.RESET_ARG_FROM860:
				GlobalData
						.setCurrentRepeatMode(CurrentRepeatMode.REPEAT_ALL);
				sendMessageToPlaySetting(PlaySetting.MESSAGE_RESET);
				break;
			default:
				return ret;
			}

			ret = true;
		}

		return ret;
	}

	boolean rcvValidProcessForPlaySetting(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			if (message_type == PlaySettingMode.Value.VALUE_HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case PlaySettingMode.Value.REPEAT_TRACK_ARG_FROM860:
				case PlaySettingMode.Value.REPEAT_FOLDER_ARG_FROM860:
				case PlaySettingMode.Value.SHUFFLE_ALL_ARG_FROM860:
				case PlaySettingMode.Value.SHUFFLE_FOLDER_ARG_FROM860:
				case PlaySettingMode.Value.INTRO_ALL_ARG_FROM860:
				case PlaySettingMode.Value.INTRO_FOLDER_ARG_FROM860:
				case PlaySettingMode.Value.RESET_ARG_FROM860:
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Stores the reported navigation mode, which selects which list the file list code reads.
	 */
	boolean rcvProcessForFolderNaviSetting(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value == null)
			return ret;

		if (message_type == FolderNaviSettingMode.HEADER_FROM860
				&& argument_len == 1) {
			switch (argument_value[0]) {
			case FolderNaviSettingMode.FULL_NAVI_FOLDER_STRUCTURE_ARG_FROM860:
				GlobalData
						.setCurrentNaviMode(ListNaviMode.FULL_NAVI_MODE);
				break;
			case FolderNaviSettingMode.FILE_NAVI_FOLDER_STRUCTURE_ARG_FROM860:
				GlobalData
						.setCurrentNaviMode(ListNaviMode.FILE_NAVI_MODE);
				break;
			default:
				return ret;
			}

			// The play setting screen is told to redraw its folder item for either value.
			sendMessageToPlaySetting(PlaySetting.MESSAGE_FOLDER);
			ret = true;
		}

		return ret;
	}

	boolean rcvValidProcessForFolderNaviSetting(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			if (message_type == FolderNaviSettingMode.HEADER_FROM860
					&& argument_len == 1) {
				switch (argument_value[0]) {
				case FolderNaviSettingMode.FULL_NAVI_FOLDER_STRUCTURE_ARG_FROM860:
				case FolderNaviSettingMode.FILE_NAVI_FOLDER_STRUCTURE_ARG_FROM860:
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * The first argument is the current volume and the second the maximum; both are stored before
	 * the display is refreshed.
	 */
	boolean rcvProcessForVolumeSetting(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = true;

		if (argument_value != null && argument_len == 2) {
			GlobalData.setCurrentVolume(argument_value[0]);
			GlobalData.setMaxVolume(argument_value[1]);

			GlobalData.display_current_volume();
		} else {
			ret = false;
		}

		return ret;
	}

	boolean rcvValidProcessForVolumeSetting(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null && argument_len == 2) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Stores the mute state and refreshes the volume display; any other value leaves the state
	 * unchanged.
	 */
	boolean rcvProcessForMuteSetting(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = true;

		if (argument_value != null && argument_len == 1) {
			if (argument_value[0] == MainMode.Mute.ARG_ON_FROM860) {
				GlobalData.setMute(true);
				GlobalData.display_current_volume();
			} else if (argument_value[0] == MainMode.Mute.ARG_OFF_FROM860) {
				GlobalData.setMute(false);
				GlobalData.display_current_volume();
			} else
				ret = false;
		} else {
			ret = false;
		}

		return ret;
	}

	/**
	 * Accepts exactly one argument equal to the on or off value.
	 */
	boolean rcvValidProcessForMuteSetting(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = true;

		if (argument_value == null || argument_len != 1) {
			ret = false;
		} else if (argument_value[0] != MainMode.Mute.ARG_ON_FROM860
				&& argument_value[0] != MainMode.Mute.ARG_OFF_FROM860)
			ret = false;

		return ret;
	}

	/**
	 * Posts one string under the given key to the radio screen instance.
	 */
	void sendMessageToRadioMode(int msg_num, String text, String arg) {
		RadioPlay radioMode = (RadioPlay) GlobalData
				.getMode(display_mode.RADIO_MODE);
		if (radioMode != null) {
			Message msg = radioMode.getHandler().obtainMessage(
					msg_num);
			Bundle data = new Bundle();
			data.putString(text, arg);
			msg.setData(data);
			radioMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Posts one preset label and its number from 1 to 6 to the radio screen.
	 */
	void sendMessageToRadioModeForPreset(int num, String text) {
		RadioPlay radioMode = (RadioPlay) GlobalData
				.getMode(display_mode.RADIO_MODE);
		if (radioMode != null) {
			Message msg = radioMode.getHandler().obtainMessage(RadioPlay.MESSAGE_DISPLAY_PRESET_BUTTON);
			Bundle data = new Bundle();
			data.putString(RadioPlay.KEY_DISPLAY_PRESET_BUTTON, text);
			data.putInt(RadioPlay.KEY_DISPLAY_PRESET_BUTTON_NUM, num);
			msg.setData(data);
			radioMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Decodes length bytes as UTF-8 and trims them; a blank or undecodable result becomes a single
	 * space so the screen receives non-empty text.
	 */
	String convertCharToString(int[] argument_value, int length) {
		String text = null;

		byte[] strBuffer = new byte[length + 1];
		for (int i = 0; i < length; i++) {
			strBuffer[i] = (byte) (argument_value[i] & 0xFF);
		}
		// The extra zero byte decodes as a NUL character, which trim removes.
		strBuffer[length] = 0;

		try {
			text = new String(strBuffer, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Example: six spaces trim to an empty string and are returned as " ".
		if (text != null) {
			text = text.trim();
			if (text.length() <= 0)
				text = " ";
		} else
			text = " ";

		return text;
	}

	/**
	 * Handles tuner reports and posts their text to the radio screen.
	 */
	boolean rcvProcessForTunnerMode(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = false;

		if (argument_value == null)
			return ret;

		switch (message_type) {
		case TunerMode.BAND_AND_ALLPRESETS_HEADER_FROM860:
			// The band report is 41 bytes: band name 0 to 3, six 6-byte presets from 4 to 39, and
			// the unit at 40.
			if (argument_len == 41) {
				// The unit is checked first, so a report with an unknown unit sends nothing at
				// all.
				switch (argument_value[40]) // DISPLAY_MHZ
				{
				case TunerMode.FREQUENCY_UNIT_MHZ_ARG_FROM860:
					sendMessageToRadioMode(RadioPlay.MESSAGE_DISPLAY_FREQ_UNIT, RadioPlay.KEY_DISPLAY_FREQ_UNIT, "MHz");
					break;
				case TunerMode.FREQUENCY_UINT_KHZ_ARG_FROM860:
					sendMessageToRadioMode(RadioPlay.MESSAGE_DISPLAY_FREQ_UNIT, RadioPlay.KEY_DISPLAY_FREQ_UNIT, "KHz");
					break;
				default:
					return ret;
				}

				// band name: 4 bytes, then six presets of 6 bytes each
				int argument_pos = 0;
				String text = convertCharToString(argument_value, 4);
				sendMessageToRadioMode(RadioPlay.MESSAGE_DISPLAY_BAND, RadioPlay.KEY_DISPLAY_BAND, text);

				argument_pos += 4;
				// One 6-entry buffer is reused for every preset; each copy overwrites all of it.
				int[] temp = new int[6];
				System.arraycopy(argument_value, argument_pos, temp, 0, 6);
				text = convertCharToString(temp, 6);
				sendMessageToRadioModeForPreset(1, text);

				argument_pos += 6;
				System.arraycopy(argument_value, argument_pos, temp, 0, 6);
				text = convertCharToString(temp, 6);
				sendMessageToRadioModeForPreset(2, text);

				argument_pos += 6;
				System.arraycopy(argument_value, argument_pos, temp, 0, 6);
				text = convertCharToString(temp, 6);
				sendMessageToRadioModeForPreset(3, text);

				argument_pos += 6;
				System.arraycopy(argument_value, argument_pos, temp, 0, 6);
				text = convertCharToString(temp, 6);
				sendMessageToRadioModeForPreset(4, text);

				argument_pos += 6;
				System.arraycopy(argument_value, argument_pos, temp, 0, 6);
				text = convertCharToString(temp, 6);
				sendMessageToRadioModeForPreset(5, text);

				argument_pos += 6;
				// Preset 6 starts at 4 + 5 * 6 = 34 and ends at 39, just before the unit byte.
				System.arraycopy(argument_value, argument_pos, temp, 0, 6);
				text = convertCharToString(temp, 6);
				sendMessageToRadioModeForPreset(6, text);

				ret = true;
			}
			break;
		case TunerMode.CURRENT_FREQ_HEADER_FROM860:
			if (argument_len == 6) {
				String text = convertCharToString(argument_value, 6);
				sendMessageToRadioMode(RadioPlay.MESSAGE_DISPLAY_FREQ, RadioPlay.KEY_DISPLAY_FREQ, text);
				ret = true;
			}
			break;
		case TunerMode.PTYNAME_HEADER_FROM860:
			// Eight name bytes, then a display flag at index 8; an unknown flag returns before
			// anything is posted.
			if (argument_len == 9) {
				String text = convertCharToString(argument_value, 8);
				boolean blink = false;
				// Only the values 1 and 2 choose steady or blinking text.
				switch (argument_value[8]) {
				case TunerMode.PTYNAME_NORMAL_ARG_FROM860:
					blink = false;
					break;
				case TunerMode.PTYNAME_BLINK_ARG_FROM860:
					blink = true;
					break;
				default:
					return ret;
				}

				RadioPlay radioMode = (RadioPlay) GlobalData
						.getMode(display_mode.RADIO_MODE);
				if (radioMode != null) {
					Message msg = radioMode.getHandler().obtainMessage(RadioPlay.MESSAGE_DISPLAY_PTYNAME);
					Bundle data = new Bundle();
					data.putString(RadioPlay.KEY_DISPLAY_PTYNAME, text);
					data.putBoolean(RadioPlay.KEY_DISPLAY_PTYNAME_BLINK, blink);
					msg.setData(data);
					radioMode.getHandler().sendMessage(msg);
				}

				ret = true;
			}
			break;
		case TunerMode.SEARCH_TYPE_HEADER_FROM860:
			// Three text bytes are posted as the search type.
			if (argument_len == 3) {
				String text = convertCharToString(argument_value, 3);
				sendMessageToRadioMode(RadioPlay.MESSAGE_DISPLAY_TUNNER_SEARCH, RadioPlay.KEY_DISPLAY_TUNNER_SEARCH, text);
				ret = true;
			}
			break;
		case TunerMode.TRAFFIC_STATE_HEADER_FROM860:
			// Traffic state is accepted, but nothing is stored or posted.
			if (argument_len == 1) {
				switch (argument_value[0]) {
				case TunerMode.TRAFFIC_STATE_OFF_ARG_FROM860:

					ret = true;
					break;
				case TunerMode.TRAFFIC_STATE_ON_ARG_FROM860:
					ret = true;
					break;
				}
			}
			break;
		}

		return ret;
	}

	/**
	 * Validator for tuner reports with the same length and value rules as the handler.
	 */
	boolean rcvValidProcessForTunnerMode(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null) {
			switch (message_type) {
			case TunerMode.BAND_AND_ALLPRESETS_HEADER_FROM860:
				if (argument_len == 41) {
					switch (argument_value[40]) {
					case TunerMode.FREQUENCY_UINT_KHZ_ARG_FROM860:
					case TunerMode.FREQUENCY_UNIT_MHZ_ARG_FROM860:
						ret = true;

						break;
					}
				}
				break;
			case TunerMode.CURRENT_FREQ_HEADER_FROM860:
				if (argument_len == 6) {
					ret = true;
				}
				break;
			case TunerMode.PTYNAME_HEADER_FROM860:
				if (argument_len == 9) {
					switch (argument_value[8]) {
					case TunerMode.PTYNAME_NORMAL_ARG_FROM860:
					case TunerMode.PTYNAME_BLINK_ARG_FROM860:
						ret = true;
						break;
					}
				}
				break;
			case TunerMode.SEARCH_TYPE_HEADER_FROM860:
				if (argument_len == 3) {
					ret = true;
				}
				break;
			case TunerMode.TRAFFIC_STATE_HEADER_FROM860:
				if (argument_len == 1) {
					switch (argument_value[0]) {
					case TunerMode.TRAFFIC_STATE_OFF_ARG_FROM860:
					case TunerMode.TRAFFIC_STATE_ON_ARG_FROM860:
						ret = true;
						break;
					}
				}
				break;
			}
		}

		return ret;
	}

	/**
	 * Posts to the tuner setting screen instance whether or not it is showing.
	 */
	void sendMessageToTunerSetting() {
		TunerSetting tunersettingMode = (TunerSetting) GlobalData
				.getMode(display_mode.TUNER_SETTING_MODE);
		if (tunersettingMode != null) {
			Message msg = tunersettingMode.getHandler().obtainMessage(TunerSetting.MESSAGE_DISPLAY_TOUCHED_POSITION);
			tunersettingMode.getHandler().sendMessage(msg);
		}
	}

	/**
	 * Stores the ST, LOC and AMS bits of one argument byte and tells the tuner setting screen to
	 * redraw.
	 */
	boolean rcvProcessForTunerSetting(int message_type, int[] argument_value,
			int argument_len) {
		boolean ret = false;

		if (argument_value != null && (message_type == TunerSettingMode.HEADER_FROM860)) {
			if (argument_len == 1) {
				// Example: 0x05 sets ST and AMS on and LOC off.
				if ((argument_value[0] & TunerSettingMode.ST_ARG_FROM860) > 0)
					GlobalData.setTuner_setting_st(true);
				else
					GlobalData.setTuner_setting_st(false);

				if ((argument_value[0] & TunerSettingMode.LOC_ARG_FROM860) > 0)
					GlobalData.setTuner_setting_loc(true);
				else
					GlobalData.setTuner_setting_loc(false);

				if ((argument_value[0] & TunerSettingMode.AMS_ARG_FROM860) > 0)
					GlobalData.setTuner_setting_ams(true);
				else
					GlobalData.setTuner_setting_ams(false);

				sendMessageToTunerSetting();

				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Accepts the tuner setting header with exactly one argument; the value is not checked.
	 */
	boolean rcvValidProcessForTunerSetting(int message_type,
			int[] argument_value, int argument_len) {
		boolean ret = false;

		if (argument_value != null
				&& message_type == TunerSettingMode.HEADER_FROM860
				&& argument_len == 1) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Ring buffer of received wire bytes: readPosition is where the next frame starts,
	 * writePostion where the next chunk goes, and dataLength how many are stored. Chunks that do
	 * not fit wait in readyPackets until a timer moves them in.
	 */
	class ReceivedPacketQueue {
		/**
		 * Capacity in entries; the ints hold one byte each.
		 */
		final static int MAX_BUFFER_SIZE = 1024 * 1024;
		int[] data = null; // MAX_BUFFER_SIZE

		/**
		 * Both positions stay within 0 to MAX_BUFFER_SIZE - 1 and wrap to 0.
		 */
		int readPosition;
		int writePostion;
		int dataLength;

		/**
		 * Chunks waiting for room in the ring.
		 */
		ArrayList<PacketData> readyPackets;

		/**
		 * Exists only while readyPackets holds anything; insertPacket cancels and clears it when
		 * the list empties.
		 */
		Timer insertPacketTimer = null;

		ReceivedPacketQueue() {
			readPosition = 0;
			writePostion = 0;
			dataLength = 0;
			readyPackets = new ArrayList<PacketData>();

			data = new int[MAX_BUFFER_SIZE];
		}

		/**
		 * Positions and count return to zero and waiting chunks are dropped; the data itself is
		 * left in place.
		 */
		void reset() {
			readPosition = 0;
			writePostion = 0;
			dataLength = 0;
			readyPackets.clear();
		}

		void copyToWritePosition(int[] packet, int packetLength) {
			// Example: with writePostion = MAX_BUFFER_SIZE - 3 and 10 entries, 3 go at the end, 7
			// at the start, and writePostion becomes 7. dataLength is not bounded here; addPacket
			// and insertPacket check the free space beforehand.
			if ((writePostion + packetLength) > MAX_BUFFER_SIZE) {
				// split the packet at the end of the ring buffer
				int len = MAX_BUFFER_SIZE - writePostion;
				System.arraycopy(packet, 0, data, writePostion, len);
				System.arraycopy(packet, len, data, 0, (packetLength - len));

				writePostion = (packetLength - len);
			} else {
				System.arraycopy(packet, 0, data, writePostion, packetLength);
				writePostion += packetLength;
			}

			// Landing exactly on the end wraps to 0.
			if (writePostion >= MAX_BUFFER_SIZE)
				writePostion = 0;
			// The count grows by the full chunk whichever branch copied it.
			dataLength += packetLength;
		}

		/**
		 * Moves waiting chunks into the ring, oldest first by creation time, for as long as the
		 * oldest fits.
		 */
		synchronized void insertPacket() {
			// Runs on the timer thread under the queue lock, the same lock addPacket and getPacket
			// take.
			int numPacket = readyPackets.size();
			while (numPacket > 0) {
				long oldest = 0;
				PacketData readyPacket = null;
				int oldest_index = 0;

				// The largest GetInterval(date) marks the oldest waiting chunk.
				for (int i = 0; i < numPacket; i++) {
					PacketData packet = readyPackets.get(i);
					if (packet != null) {
						long interval = GlobalData
								.GetInterval(packet.date);
						if (interval > oldest) {
							oldest = interval;
							readyPacket = packet;
							oldest_index = i;
						}
					}
				}

				if (readyPacket != null) {
					// The chunk fits when dataLength plus its length is at most MAX_BUFFER_SIZE;
					// otherwise the move stops and the timer retries 20 ms later.
					if (dataLength > (MAX_BUFFER_SIZE - readyPacket.dataLength))
						break;
					readyPackets.remove(oldest_index);
					copyToWritePosition(readyPacket.data,
							readyPacket.dataLength);
				}

				// Refreshed each round, since a chunk was removed.
				numPacket = readyPackets.size();
			}

			// Only an empty waiting list ends the timer; while anything waits it keeps firing.
			if (readyPackets.size() == 0) {
				insertPacketTimer.cancel();
				insertPacketTimer = null;
			}
		}

		/**
		 * Stores a received chunk, returning true when it went straight into the ring and false
		 * when it had to wait.
		 */
		synchronized boolean addPacket(int[] tempData, int tempDataLength) {
			boolean immediately = false;

			// A chunk also waits whenever others are already waiting, so it cannot get ahead of
			// bytes that arrived earlier.
			if ((dataLength > (MAX_BUFFER_SIZE - tempDataLength))
					|| readyPackets.size() > 0) {
				PacketData readyPacket = new PacketData(tempData,
						tempDataLength);
				if (readyPacket != null) {
					if (readyPacket.data != null) {
						readyPackets.add(readyPacket);

						// The caller is the link's reading thread, which has no looper, so a
						// Timer moves the waiting chunks in every 20 ms.
						if (insertPacketTimer == null) {
							insertPacketTimer = new Timer();
							insertPacketTimer.schedule(new TimerTask() {
								@Override
								public void run() {
									insertPacket();
								}
							}, 20, 20);
						}
					}
				}
			} else {
				// Direct copy: the room check above guarantees it fits.
				copyToWritePosition(tempData, tempDataLength);
				immediately = true;
			}

			return immediately;
		}

		/**
		 * True when the entry at curPos and the next one, wrapping at the end, are both 0xFF.
		 */
		boolean checkPacketSync(int curPos) {
			boolean ret = false;

			if (curPos < 0 || curPos >= MAX_BUFFER_SIZE)
				return ret;

			int pos = 0;
			// Example: curPos MAX_BUFFER_SIZE - 1 pairs the last entry with entry 0.
			if (curPos == (MAX_BUFFER_SIZE - 1))
				pos = 0;
			else
				pos = curPos + 1;

			if (data[curPos] == 0xFF && data[pos] == 0xFF)
				ret = true;

			return ret;
		}

		/**
		 * Copies packetLength entries from readPosition and consumes them; a null target or a
		 * request beyond the stored count does nothing.
		 */
		void copyPacket(int[] packet, int packetLength) {
			if (packet == null || packetLength > dataLength)
				return;

			// Example: readPosition MAX_BUFFER_SIZE - 2 and length 5 copy 2 entries from the end
			// and 3 from the start, and leave readPosition at 3.
			if ((readPosition + packetLength) > MAX_BUFFER_SIZE) {
				int len = MAX_BUFFER_SIZE - readPosition;
				System.arraycopy(data, readPosition, packet, 0, len);
				System.arraycopy(data, 0, packet, len, (packetLength - len));
			} else
				System.arraycopy(data, readPosition, packet, 0, packetLength);

			// The read position wraps the same way as the copy.
			readPosition += packetLength;
			if (readPosition > MAX_BUFFER_SIZE - 1)
				readPosition -= MAX_BUFFER_SIZE;
			dataLength -= packetLength;
		}

		/**
		 * Returns the next frame, or a fragment of fewer than 7 entries, or null when the ring is
		 * empty; 7 is the shortest frame that checkData accepts.
		 */
		synchronized PacketData getPacket() {
			PacketData packetData = null;

			if (dataLength <= 0)
				return packetData;

			// A remainder under 7 entries is handed out whole and the ring emptied, so it is not
			// joined with later bytes.
			if (dataLength < 7) {
				int tempDataLength = dataLength;
				packetData = new PacketData(null, tempDataLength);
				if (packetData != null)
					copyPacket(packetData.data, dataLength);

				// Setting both positions equal marks the ring as empty.
				readPosition = writePostion;
				dataLength = 0;
			} else {
				// Bytes before the next FF FF are skipped. Example: 00 FF FF ... moves the read
				// position forward by one.
				if (checkPacketSync(readPosition) == false) {
					// skip to the next sync marker
					for (int i = 1; i < dataLength - 1; i++) {
						// Offsets wrap at the end of the ring like every other position.
						int curPos = readPosition + i;
						if (curPos >= MAX_BUFFER_SIZE)
							curPos -= MAX_BUFFER_SIZE;

						if (checkPacketSync(curPos) == true) {
							// The skipped entries leave the count; when no sync is found nothing
							// is skipped.
							dataLength -= i;
							readPosition = curPos;
							break;
						}
					}
				}

				// After skipping, a short remainder is handed out whole as above.
				if (dataLength < 7) {
					packetData = new PacketData(null, dataLength);
					if (packetData != null)
						copyPacket(packetData.data, dataLength);

					readPosition = writePostion;
					dataLength = 0;
				} else {
					// The length byte sits 3 entries after the sync, after FF FF and the
					// signature.
					int curPos = readPosition + 3;
					if (curPos >= MAX_BUFFER_SIZE)
						curPos -= MAX_BUFFER_SIZE;

					// Frame size is the length byte plus 4. Example: length 04 gives an 8-entry
					// frame.
					int tempDataLength = (data[curPos] & 0xFF) + 4;
					// A frame not yet fully received is cut to what is stored, and
					// receivedPacketProcess then rejects it.
					if (tempDataLength > dataLength)
						tempDataLength = dataLength;

					packetData = new PacketData(null, tempDataLength);
					if (packetData != null)
						copyPacket(packetData.data, tempDataLength);
					else {
						readPosition += tempDataLength;
						if (readPosition > MAX_BUFFER_SIZE - 1)
							readPosition -= MAX_BUFFER_SIZE;
					}
				}
			}

			return packetData;
		}
	}

	/**
	 * Copy of one file list entry with the media and navigation mode that decide which list it
	 * goes into.
	 */
	public class SimplePacketData {
		int[] data = null;
		int dataLength;
		CurrentDisplayMode mode;
		ListNaviMode naviMode;

		/**
		 * packetLength is 35 for full navigation entries and 34 for file navigation entries.
		 */
		SimplePacketData(int[] packet, int packetLength, CurrentDisplayMode m,
				ListNaviMode navi) {
			data = new int[packetLength];
			if (data != null) {
				dataLength = packetLength;
				System.arraycopy(packet, 0, data, 0, packetLength);

				mode = m;
				naviMode = navi;
			}
		}
	}

	/**
	 * File list consumer: turns each queued entry into a list slot or a map key, oldest first, one
	 * entry per pass.
	 */
	class recvFilelistsThreadRunnable implements Runnable {
		private boolean mCanceled = false;

		public void cancel() {
			mCanceled = true;
		}

		/**
		 * Picks the media being browsed: the previous display mode when it is SD or USB, for
		 * example while the file list screen is current, else the current mode when it is SD or
		 * USB, else null.
		 */
		private display_mode getCurrentPlayingMode() {
			display_mode prev_mode = GlobalData.getPrevDisplayMode();
			display_mode cur_mode = GlobalData.getCurrentDisplayMode();
			display_mode mode = null;

			// Example: previous SD and current FILELIST gives SD; previous and current both
			// something else gives null.
			if (prev_mode != display_mode.SD_MODE
					&& prev_mode != display_mode.USB_MODE) {
				if (cur_mode == display_mode.SD_MODE
						|| cur_mode == display_mode.USB_MODE) {
					mode = cur_mode;
				}
			} else
				mode = prev_mode;

			return mode;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			// Runs until cancelled or the link drops, sleeping 100 ms after an entry and 1 s when
			// idle or paused.
			while (mCanceled == false && GlobalData.isBTConnected() == true) {
				int numrecvFilelists = 0;
				synchronized (recvFilelists) {
					numrecvFilelists = recvFilelists.size();
				}

				// While the refresh flag is set, entries stay queued.
				if (numrecvFilelists > 0 && isFileListRefresh() == false) {
					SimplePacketData packetData = null;
					int[] packetTemp = null;
					synchronized (recvFilelists) {
						// The entry is copied and removed under one lock, so other threads never
						// see it half taken.
						packetData = recvFilelists.get(0);

						packetTemp = new int[packetData.dataLength];
						if (packetTemp != null) {
							System.arraycopy(packetData.data, 0, packetTemp,
									0, packetData.dataLength);
						}

						// From here on the entry exists only in packetTemp and packetData.
						recvFilelists.remove(0);
					}

					if (packetTemp != null) {
						byte[] strBuffer = new byte[33];

						for (int i = 0; i < 33; i++)
							strBuffer[i] = 0;

						// Full navigation entries carry an entry type byte at index 2, so their
						// name starts one entry later than file navigation names.
						int start_pos = 0;
						if (packetData.naviMode == ListNaviMode.FILE_NAVI_MODE)
							start_pos = 2;
						else if (packetData.naviMode == ListNaviMode.FULL_NAVI_MODE)
							start_pos = 3;

						for (int i = 0; i < 32; i++) {
							strBuffer[i] = (byte) (packetTemp[start_pos + i] & 0xFF);
						}

						// Big-endian index where 1 is the first entry. Example: 00 01 becomes slot
						// 0.
						int filelistIndex = ((packetTemp[0] & 0xFF) << 8)
								| (packetTemp[1] & 0xFF);
						// indices from the head unit start at 1
						filelistIndex--;

						// The list is chosen by the entry's own media and navigation mode, not by
						// the current screen.
						FileListInfo listInfo = GlobalData.getFileListInfo(
								packetData.mode, packetData.naviMode);
						String text = null;
						try {
							text = new String(strBuffer, "UTF8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// text is null only if UTF-8 decoding is unsupported.
						if (text == null)
							text = " ";
						if (listInfo != null) {
							synchronized (listInfo) {
								{
									// An index of 0 from the head unit becomes -1 and is skipped.
									if (packetData.naviMode == ListNaviMode.FILE_NAVI_MODE
											&& filelistIndex >= 0) {
										ArrayList<String> list = (ArrayList<String>) listInfo.list;
										synchronized (list) {
											int listSize = list.size();
											// An existing slot is replaced: removing it and
											// inserting at the same position keeps the list
											// length.
											if (listSize > filelistIndex)
												list.remove(filelistIndex);
											else if (listSize < filelistIndex) {
												// Gaps are padded with single spaces. Example: size
												// 3 and slot 5 adds two spaces, then the name goes
												// in at 5, giving size 6.
												int len = filelistIndex
														- listSize;
												for (int i = 0; i < len; i++) {
													list.add(" ");
												}
											}
											list.add(filelistIndex, text);

											// The list button is enabled once the list holds the
											// reported total.
											if (list.size() >= listInfo.total) {
												changeListButton(
														packetData.mode, true);
											}
										}
									} else if (packetData.naviMode == ListNaviMode.FULL_NAVI_MODE) {
										// These entries live in the current-directory map, keyed
										// by the decimal index. A sub folder is a nested map with
										// NAME_KEY, a file is a String, and the folder's own name
										// is stored under NAME_KEY.
										Mode filelist = GlobalData
												.getMode(display_mode.FILELIST_MODE);
										// The entry type byte picks what the name is.
										switch (packetTemp[2]) {
										// 1: folder name, 2: sub folder entry, 3: file entry
										case SDUSBCDMode.FILENAME_PARENT_FOLDER_ARG_FROM860: // 1
										{
											for (int i = 0; i < 32; i++) {
												if (strBuffer[31 - i] != ' ') {
													strBuffer[32 - i] = 0;
													break;
												}
											}
											// text was built before the loop, so it is trimmed
											// as the title is.
											text = text.trim();

											// Nothing is stored when neither the previous nor the
											// current display mode is SD or USB.
											display_mode playing_mode = getCurrentPlayingMode();
											if (playing_mode != null) {
												HashMap<String, Object> dict = GlobalData
														.getCurrentDir(playing_mode);
												dict.put(FileList.NAME_KEY, text);
												// The title message goes to the current screen only
												// when a file list screen instance exists.
												if (filelist != null) {
													dict = GlobalData
															.getCurrentDir(playing_mode);
													dict.put(FileList.NAME_KEY, text);

													Message msg = GlobalData
															.getCurMode()
															.getHandler()
															.obtainMessage(FileList.MESSAGE_DISPLAY_PARENT_TITLE);
													GlobalData
															.getCurMode()
															.getHandler()
															.sendMessage(msg);
												}
											}
										}
											break;
										case SDUSBCDMode.FILENAME_SUB_FOLDER_ARG_FROM860: // 2
										{
											// A sub folder is written only when the same key does
											// not already hold a map with the same name.
											boolean update = true;
											display_mode playing_mode = getCurrentPlayingMode();
											if (playing_mode != null) {
												HashMap<String, Object> prev_dict = GlobalData
														.getCurrentDir(playing_mode);
												Object object = prev_dict
														.get(String.format(
																"%d",
																filelistIndex));
												// A new map holds only NAME_KEY, so a folder with a
												// changed name replaces whatever was stored under
												// that key.
												if (object != null
														&& object instanceof HashMap) {
													HashMap<String, Object> dict = (HashMap<String, Object>) object;

													if (((String) dict
															.get(FileList.NAME_KEY))
															.equals(text)) {
														update = false;
													}
												}

												// The key is the zero-based index in decimal.
												// Example: slot 4 is stored under "4".
												if (update == true) {
													HashMap<String, Object> dict = new HashMap<String, Object>();
													if (dict != null) {
														dict.put(FileList.NAME_KEY, text);
													}

													prev_dict.put(String
															.format("%d",
																	filelistIndex),
															dict);
												}
											}
										}
											break;
										case SDUSBCDMode.FILENAME_FILE_ARG_FROM860: // 3
										{
											// A file is written only when the same key does not
											// already hold the same name.
											boolean update = true;
											display_mode playing_mode = getCurrentPlayingMode();
											if (playing_mode != null) {
												HashMap<String, Object> dict = GlobalData
														.getCurrentDir(playing_mode);
												Object object = dict.get(String
														.format("%d",
																filelistIndex));
												// An entry of another type under this key, such as a
												// folder map, is replaced by the file name.
												if (object != null
														&& object instanceof String) {
													if (((String) object)
															.equals(text)) {
														update = false;
													}
												}

												if (update == true) {
													dict.put(String.format(
															"%d", filelistIndex),
															text);
												}
											}
										}
											break;
										}
									}
								}
							}
						}

						// Set after every entry taken from the queue, including ones that changed
						// no list.
						synchronized (filelistUpdate) {
							filelistUpdate = new Boolean(true);
						}
					}

					// Between entries the thread pauses 100 ms.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// One second when nothing is queued or the refresh flag holds entries back.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
