package com.iflytek.wakeup;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * Static bridge to the native wake engine; all state is process-wide, so only one engine instance
 * and one callback exist.
 */
public class ivwzk {

	private static boolean mIsJniLoaded = false;

	private static boolean mIsIVWCreated = false;

	public interface IWakeCallback {
		void onWakeBuffer(String appName, int appType, int errCode,
				List results, int result_kind);

		void onWakeError(int error);

		void onWakeResult(int nKeyID, int nCMScore);
	}

	public static final int MSG_HAVE_WAKEUP = 1280;
	public static final int MSG_ENROLL_FAIL = 1281;
	public static final int MSG_ENROLL_OK = 1282;
	public static final int MSG_ENROLL_DONE = 1283;
	public static final int MSG_WAKEUP_TIME = 1285;

	/**
	 * Must be set by init before any MSG_HAVE_WAKEUP arrives, or handleMessage throws a
	 * NullPointerException.
	 */
	static IWakeCallback mWakeCallback;
	static int g_nKeyWordID;
	static int g_nCMScore;
	private static int g_nStartMS;
	private static int g_nEndMS;
	private static final String TAG = "ivwzk";

	/**
	 * Bound to the main looper so callbacks reach the listener on the UI thread whatever thread
	 * the native side calls from.
	 */
	private static Handler mMsgHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "handleMessage, msg is " + msg.what);
			switch (msg.what) {
			case MSG_WAKEUP_TIME: {
				Log.d(TAG, "wake up, MSG_WAKEUP_TIME:" + MSG_WAKEUP_TIME);
				break;
			}

			case MSG_HAVE_WAKEUP: {
				// Reads the statics at delivery time, so a second wakeup posted before this runs
				// overwrites the first one's key and score.
				mWakeCallback.onWakeResult(g_nKeyWordID, g_nCMScore);
				Log.d(TAG, "wake up, MSG_HAVE_WAKEUP:" + MSG_HAVE_WAKEUP);
				break;
			}
			default: {
				Log.d(TAG, "unkown  message: " + msg.what);
				break;
			}
			}

		}
	};

	public static void init(IWakeCallback wakecallback, String ivwPath) {
		mWakeCallback = wakecallback;
		// ivwPath must end with a separator, since the library name is appended directly.
		loadLibrary(ivwPath + "lib/libIvw35.so");
	}

	/** Called from the native engine; results are forwarded to the main thread. */
	public static int onCallMessage(int kwdID, int cmScore, int message) {
		// For timing messages the arguments carry times, not key and score: cmScore is the start
		// and kwdID the end.
		if (MSG_WAKEUP_TIME == message) {
			ivwzk.g_nStartMS = cmScore;
			ivwzk.g_nEndMS = kwdID;
		} else {
			ivwzk.g_nKeyWordID = kwdID;
			ivwzk.g_nCMScore = cmScore;
		}
		Log.d(TAG, "--> onCallMessage in, MsgID: = " + message);
		Log.d(TAG, "--> onCallMessage in, KeyID: = " + kwdID);
		Log.d(TAG, "--> onCallMessage in, CMScore: = " + cmScore);

		Message imsg = mMsgHandler.obtainMessage(message);
		// A zero delay still queues the message, so the native thread returns without waiting for
		// the listener.
		mMsgHandler.sendMessageDelayed(imsg, 0);
		Log.d(TAG, "--> onCallMessage over");
		return 0;
	}

	private native static int JniCreate(byte[] requInfo, int reqInfoLen);

	private native static int JniCreateModel(byte[] requInfo, int reqInfoLen);

	private native static int JniReleaseModel();

	private native static int JniDestroy();

	private native static int JniProcessData(byte[] data, int len);

	private native static int JniSetParam(int level, int value, int param);
	
	/**
	 * attach model to session
	 */
	public native static int JniIvpCreate(byte[] requInfo, int reqInfoLen);

	/**
	 * kill session
	 * 
	 * @return 0 success; other fail
	 */
	public native static int JniIvpDestroy();

	/**
	 * parallel create session for model parallel train
	 */
	public native static int JniIvpStart();

	/**
	 * reset session
	 */
	public native static int JniReset();

	/**
	 * end current session and compute score and push wakeup
	 * 
	 * @return 0
	 */
	public native static int JniEndData();

	/**
	 * process data for model parallel load and train
	 * 
	 * @return 0 success; other fail
	 */
	public native static int JniIvpProcessData(byte[] data, int dataLen);

	/**
	 * merge separate wakeup model to one model
	 * 
	 * @param keywords
	 *            split words with charter ";"
	 * @return 0 success; other fail
	 */
	public native static int JniMergeRes(byte[] keywords, int keywordsLen,
			String pdstItem);

	/**
	 * get threshold of model
	 * 
	 * @return threshold value
	 */
	public native static int JniIvpGetThresh();

	/**
	 * create wakeup instance
	 * 
	 * @return 0 success; other fail
	 */
	public static int IvwCreate(byte[] request, int reqLen) {
		int ret = JniCreate(request, reqLen);
		// The created flag is set even when the native call returns an error code.
		mIsIVWCreated = true;
		Log.d(TAG, "IvwCreate Create = " + ret);
		return ret;
	}

	/**
	 * create instance for model train
	 */
	public static void IvwCreateModel(byte[] request, int reqLen) {
		int ret = JniCreateModel(request, reqLen);
		Log.d(TAG, "IvwCreateModel Create = " + ret);
	}

	/**
	 * release model train instance
	 * 
	 */
	public static void IvwReleaseModel() {
		int ret = JniReleaseModel();
		Log.d(TAG, "IvwCreate Create = " + ret);
	}

	/**
	 * destroy wakeup instance
	 */
	public static void IvwDestory() {
		JniDestroy();
		// The flag is cleared whatever JniDestroy returns.
		ivwzk.mIsIVWCreated = false;
		Log.d(TAG, " IvwDestory engine destoryed!");
	}

	/**
	 * process mic data for wakeup use. get non-0 return will don't send data
	 * before get next wakeup callback ,when non-static mode
	 * 
	 * @return 0 continue; other stop send data
	 */
	public static int IvwProcessAudioData(byte[] data, int dataLen) {

		return JniProcessData(data, dataLen);
	}

	/**
	 * set level value and param for sdk support.
	 */
	public static int IvwSetParam(int value, int param, int handle) {
		// Arguments pass through positionally as level, value, param, despite the differing names
		// here.
		int nRet = JniSetParam(value, param, handle);
		
		Log.d(TAG, "-> setParam ID =" + handle + " value =  " + param
				+ "  ret =" + nRet);
		return nRet;
	}

	/**
	 * return wakeup engine create status
	 * 
	 * @return true create; 
	 */
	public boolean IvwIsCreated() {
		return mIsIVWCreated;
	}

	private static void loadLibrary(String libpath) {
		// Loading happens at most once per process; a failed load leaves the flag false so a later
		// init retries.
		if (mIsJniLoaded) {
			return;
		}
		try {
			// System.load needs an absolute path to the file, unlike System.loadLibrary.
			System.load(libpath);
			mIsJniLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 

}
