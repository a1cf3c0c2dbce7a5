/*
 * Adapts the static ivwzk wake bindings to the SpeechEngine interface. The constructor initialises
 * them with a resource path and this object as the callback target. setWakeResource loads wake
 * data and thresholds, and processAudio feeds audio. Wake results and errors are forwarded to the
 * listener given through setListener.
 */
package com.iflytek.yd.speech.wake;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.wakeup.ivwzk;
import com.iflytek.wakeup.ivwzk.IWakeCallback;
import com.iflytek.yd.log.YdLog;
import com.iflytek.yd.speech.wake.SpeechEngine;
import com.iflytek.yd.speech.wake.WakeListener;

import java.util.List;

/**
* @ClassName: WakeEngine
*/
public class WakeEngine implements IWakeCallback, SpeechEngine{
	public final String tag = "WakeEngine";

	private Context context;
	private WakeListener listener;
	
	public WakeEngine(Context context, String resPath) {
		this.context = context; 
		ivwzk.init(this, resPath);
	}
	
	@Override
	public void onWakeError(int error) {
		// Callbacks that arrive before setListener has run are dropped.
		if(null != this.listener) {
			this.listener.onError(error);
		}
	}

	@Override
	public void onWakeResult(int iResId, int iScore) {
		if(null != this.listener) {
			this.listener.onResult(iResId, iScore);
		}
	}

	@Override
	public void onWakeBuffer(String appName, int appType, int errCode, List results,
			int resultKind) {
	}



	@Override
	public void release() {
	}

	@Override
	public int processAudio(byte []data, int nSize) {
		
		// The native result code is returned unchanged.
		return ivwzk.IvwProcessAudioData(data, nSize);
	}
	
	@Override
	public void setWakeResource(byte[] data, int thresh[]) {
		// Null or empty data returns early and leaves any previously created instance in place.
		if (data == null || data.length == 0) {
			YdLog.warn(tag, "setWakeResource faile, data is null");
			return;
		}
		
		/* destory */
		ivwzk.IvwDestory();
		// The old instance is destroyed first, and the thresholds below are then set on the newly
		// created one.
		ivwzk.IvwCreate(data,data.length);
		if (thresh == null || thresh.length == 0) {
			YdLog.debug(tag, "threshs is null, no need set thresh");
		} else {
			// one threshold per wake word, indexed by position
			for (int i = 0; i < thresh.length; i++) {
				// For example, {800, 900} sets parameter 101 to 800 at position 0 and to 900 at
				// position 1.
				ivwzk.IvwSetParam(101,thresh[i], i);
			}
		}	
	}

	@Override
	public void setListener(WakeListener listener, Bundle bundle) {
		this.listener = listener;
		// bundle must not be null, since getInt is called on it.
		bundle.getInt("sample_rate");
	}
}
