/*
 * Loads the Aisound native library from the plugin directory and builds the resource table that
 * the synthesis engine reads from. The table maps key 9 to an AisoundResource over the plugin's
 * TTS resource file. AisoundEngine.init pulls the table through getResources and passes its keys
 * to native code.
 */
package com.iflytek.yd.speech.aisound.config;

import android.content.Context;
import android.util.SparseArray;

import com.iflytek.base.config.BaseConfig;
import com.iflytek.yd.aisound.Aisound;
import com.iflytek.yd.log.YdLog;
import com.iflytek.yd.speech.aisound.resource.AisoundResource;

/**
* @ClassName: AisoundConfig
*/
public class AisoundConfig {

	private Context context;
	/** 合成插件存放路径 */
	private String pluginPath = null;
	private BaseConfig baseConfig = null;
	/** 语音合成资源存放路径 */
	private String resPath = null;
	private SparseArray<AisoundResource> resources;

	public AisoundConfig(Context context,String pluginPath,BaseConfig cfg) {
		this.baseConfig = cfg;
		this.pluginPath = pluginPath;
		this.context = context;

		// The native library is loaded here, before any engine call. pluginPath is joined directly
		// to "lib/...", so it needs a trailing separator.
		Aisound.loadLibrary(pluginPath + "lib/libaisound5_yd_v3.so");
		resources = new SparseArray<AisoundResource>();
		resPath = this.pluginPath + "lib/libTtsResource.so";
		// Key 9 is the resource id given to JniCreate; native read callbacks pass it back to find
		// this file.
		resources.put(9, new AisoundResource(resPath));
	}
	public Context getContext() {
		return context;
	}
	/**
	 * 获取语音合成引擎所需资源。
	 * @return 返回资源指针。
	 */
	public SparseArray<AisoundResource> getResources() {
		YdLog.debug("AisoundConfig", "getResources resourceArray size = " + resources.size());
		return resources;
	}
}
