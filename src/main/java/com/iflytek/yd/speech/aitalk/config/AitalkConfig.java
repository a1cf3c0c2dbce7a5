/*
 * Holds the settings of the Aitalk recogniser for one plugin directory. Construction loads the
 * native library and fixes the grammar build directory. It starts with language "cn", input type
 * 0, and the Chinese resource file at version 1155. setParameter changes the input type, or, for
 * the key "lauguage", switches the resource after test-opening it. The getters expose the current
 * values.
 */
package com.iflytek.yd.speech.aitalk.config;

import android.content.Context;

import com.iflytek.base.config.BaseConfig;
import com.iflytek.yd.aitalk.Aitalk5;
import com.iflytek.yd.log.YdLog;
import com.iflytek.yd.speech.aitalk.impl.AitalkResource;

/**
* @ClassName: AitalkConfig
*/
public class AitalkConfig {

	/** 插件存放路径 */
	private String pluginPath = null;
	private BaseConfig baseConfig = null;
	private String language = "cn";
	private int inputType = 0;
	private String resPath = "";
	private int resVersion = 0;
	private String grmPath = "";

	/**
	 * @param pluginPath 插件存放路径
	 * @param context 插件运行上下文
	 */
	public AitalkConfig(Context context, String pluginPath, BaseConfig cfg) {
		YdLog.debug("AitalkConfig", "AitalkConfig, pluginpath:" + pluginPath);
		this.pluginPath = pluginPath;
		// pluginPath is joined directly to the file names, so it needs a trailing separator.
		Aitalk5.loadLibrary(pluginPath + "lib/libaitalkone_yd_v1.so");

		this.baseConfig = cfg;

		this.inputType = 0;
		this.language = "cn";
		resPath = this.pluginPath + "lib/libaitalkone_res_cn.so";
		grmPath = this.pluginPath + "grmBuild/";
		resVersion = 1155;
	}

	public int setParameter(String key, String value) {
		int result = 0;
		if ("input_type".equals(key)) {
			// Only "0" and "1" are accepted. Any other value is logged and ignored, and the method
			// still returns 0.
			if ("0".equals(value) || "1".equals(value)) {
				inputType = Integer.parseInt(value);
			} else {
				YdLog.debug("AitalkConfig", "setParameter error inputtype:" + value);
			}
		} else if ("lauguage".equals(key)) {
			// Only "cn" maps to a resource. Any other value is checked with an empty path and
			// version 0.
			String lanResPath = "";
			int lanResVersion = 0;
			if ("cn".equals(value)) {
				lanResPath = pluginPath + "lib/libaitalkone_res_cn.so";
				lanResVersion = 1155;
			}
			// The switch happens only when open returns 0. Otherwise the method returns 800016,
			// and the old language, path and version stay.
			if (checkResource(lanResPath, lanResVersion) == 0) {
				resPath = lanResPath;
				resVersion = lanResVersion;
				language = value;
			} else {
				result = 800016;
				YdLog.debug("AitalkConfig", "setParameter error lang:" + value + " res=" + lanResPath
						+ " ver=" + lanResVersion);
			}

		}
		// Unknown keys change nothing and return 0.
		return result;
	}

	private int checkResource(String resPath, int version) {
		// Opens a throwaway resource and closes it at once, only to obtain the open result.
		AitalkResource aiResource = new AitalkResource();
		int result = aiResource.open(resPath, version);
		aiResource.close();
		return result;
	}

	public String getLanguage() {
		return language;
	}

	public String getResPath() {
		return resPath;
	}

	public String getGrmPath() {
		return grmPath;
	}

	public int getVersion() {
		return resVersion;
	}

	public int getInputType() {
		return inputType;
	}

	public boolean isValid() {
		return true;
	}
}
