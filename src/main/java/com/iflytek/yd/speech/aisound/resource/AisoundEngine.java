/*
 * Drives native text-to-speech through the static Aisound bindings. init creates the native engine
 * from the resource ids in the AisoundConfig, and speak starts synthesis with parameters taken
 * from a Bundle. The native side then calls back on this object: to pull resource bytes by id and
 * offset, and to push audio, progress and watch data. Those calls are forwarded to the listener of
 * the latest speak. setConfig has to come before init or speak. destroy closes the resource files
 * and tears down the native engine.
 */
package com.iflytek.yd.speech.aisound.resource;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.iflytek.base.config.BaseConfig;
import com.iflytek.yd.aisound.Aisound;
import com.iflytek.yd.aisound.Aisound.IAisoundCallback;
import com.iflytek.yd.log.YdLog;
import com.iflytek.yd.speech.aisound.AisoundCallbackListener;
import com.iflytek.yd.speech.aisound.AisoundEngineApi;
import com.iflytek.yd.speech.aisound.config.AisoundConfig;

/**
* @ClassName: AisoundEngine
*/
public class AisoundEngine implements IAisoundCallback, AisoundEngineApi{

	/**
	 * Listener of the most recent speak; every output, progress and watch callback goes to
	 * whatever this holds at that moment.
	 */
	private AisoundCallbackListener callback = null;
	/**
	 * Taken from the "watch_type" bundle entry in speak and returned unchanged with each audio
	 * chunk.
	 */
	private int watchType = 0;
	private SparseArray<AisoundResource> resourceArray;
	private AisoundConfig config = null;

	/**
	 * True only after JniCreate returned 0. speak uses it to decide on lazy init, and destroy uses
	 * it to decide whether to call JniDestory.
	 */
	private boolean initialized = false;
	private Object lock = new Object();
	private BaseConfig baseConfig;

	public AisoundEngine(BaseConfig config) {
		// Registers through a static Aisound method, so native read, output, progress and watch
		// callbacks arrive on this object.
		Aisound.setAisoundCallbak(this);
		this.baseConfig = config;
	}

	public void setConfig(AisoundConfig config)
	{
		this.config = config;
	}

	@Override
	public int init(Context context)
	{
		// 800041 stays the result when the library is missing, when the resource table is empty,
		// or when JniCreate returns non-zero. Only a missing config gives 800042.
		int ret = 800041;
		if (!Aisound.isJniLoaded()) {
			YdLog.error("AisoundEng", "init not found library");
			return ret;
		}
		// Re-initialising first tears down the existing engine and closes its files;
		// AisoundResource reopens them lazily on the next read.
		if(initialized)
		{
			this.destroy();
		}

		synchronized(lock)
		{

			if(config != null)
			{
				// Kept in a field so onReadResCallBack can look files up by the same ids.
				resourceArray = config.getResources();
				if(resourceArray != null && resourceArray.size() > 0)
				{
					// Only the keys go to native code; with the default config this is {9}.
					int[] resourceIds = new int[resourceArray.size()];
					for(int i = 0;i < resourceArray.size();i++)
					{
						resourceIds[i] = resourceArray.keyAt(i);
					}
					int createRet = Aisound.JniCreate(resourceIds);
					YdLog.debug("AisoundEng", "init error:" + createRet);
					if(createRet != 0)
					{
						initialized = false;
					}else{
						initialized = true;
						ret = createRet;
					}
				}else{
					YdLog.error("AisoundEng", "init resource is empty");
				}
			}else{
				ret = 800042;
			}
		}

		return ret;
	}

	@Override
	public void onReadResCallBack(int resourceId, int offset, int size) {

		// Ids not in the table are ignored, and nothing is copied back for them.
		AisoundResource res = resourceArray.get(resourceId);
		if(res != null)
		{
			byte[] buffer = res.readBytes(offset, size);
			if(buffer != null)
			{
				// Bytes reach native code through a separate copy call rather than a return value.
				Aisound.JniReadResCopy(buffer.length,buffer);
			}
		}
	}

	@Override
	public void onOutPutCallBack(int size, byte[] buffer) {
		
		if(callback != null)
		{
			// size is not forwarded; the listener receives the whole buffer plus the latest watch
			// type.
			callback.onAudioOutput(buffer, watchType);
		}
	}

	@Override
	public int speak(String text, Bundle bundle, AisoundCallbackListener callback) {
		int ret = 800041;
		// Checks run in order: a null bundle gives 800043, then a missing library gives 800042,
		// then lazy init.
		if(bundle == null)
		{
			YdLog.error("AisoundEng", "speak null param.");
			ret = 800043;
			return ret;
		}
		if (!Aisound.isJniLoaded()) {
			YdLog.error("AisoundEng", "speak not found library");
			ret = 800042;
			return ret;
		}
		if(!initialized)
		{
			// Lazy initialisation; a failed init (800042 with no config) ends the speak with its code.
			ret = init(config == null ? null : config.getContext());
			if (ret != 0)
				return ret;
		}

		// Missing keys read as 0, except speed and pitch, which default to 50.
		int role_cn = bundle.getInt("role_cn");
		int role_en = bundle.getInt("role_en");
		int effect = bundle.getInt("effect");
		int speed = bundle.getInt("speed", 50);
		int pitch = bundle.getInt("pitch", 50);
		int volume = bundle.getInt("volume");

		watchType = bundle.getInt("watch_type");

		// The listener is assigned before JniSpeak, so callbacks raised during synthesis reach it.
		this.callback = callback;
		ret = Aisound.JniSpeak(text, role_cn, role_en, effect, speed, pitch, volume);
		return ret;
	}

	@Override
	public void destroy()
	{
		synchronized(lock)
		{
			if (!Aisound.isJniLoaded()) {
				YdLog.error("AisoundEng", "destory not found library");
				return ;
			}
			// Resource files are closed even when the engine never initialised.
			if(resourceArray != null && resourceArray.size() > 0)
			{
				for(int i = 0;i < resourceArray.size();i++)
				{
					AisoundResource res = resourceArray.valueAt(i);
					if(res != null)
					{
						res.close();
					}
				}
			}
			if(initialized)
			{
				Aisound.JniDestory();
				initialized = false;
			}
		}
	}

	@Override
	public int stop() {
		int ret = 800041;
		if (!Aisound.isJniLoaded()) {
			YdLog.error("AisoundEng", "stop not found library");
			ret = 800042;
			return ret;
		}
		// initialized is not checked here; the native stop code is returned as is.
		ret = Aisound.JniStop();
		return ret;
	}

	@Override
	public void onProcessCallBack(int position) {
		
		if(callback != null)
		{
			callback.onProgress(position);
		}
	}

	@Override
	public void onJniWatchCallBack(int size, String lyric) {
		
		if(callback != null)
		{
			callback.onStatusMessage(size, lyric);
		}
	}

}
