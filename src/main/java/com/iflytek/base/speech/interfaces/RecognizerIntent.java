/*
 * Holds the names of the extra parameters that configure recognition, plus integer engine type
 * codes. The parameters cover scene, grammar, domain, accent, language, VAD timing, mixed-mode
 * wait and threshold, location fields and audio transmission. The engine codes tag results;
 * AsrResultAnalyser stamps ENGINE_LOCAL, ENGINE_WEB or ENGINE_WAKE on what it builds.
 */
package com.iflytek.base.speech.interfaces;

public class RecognizerIntent {

	/** web识别需要上传的词条 */
	public static final String EXT_WEB_UPLOAD_CONTACT = "contact";
	/** web识别需要上传的词条 */
	public static final String EXT_WEB_UPLOAD_USERWORD = "userword";

	// / 参数定义
	/** 本地识别的识别场景 */
	public static final String EXT_LOCAL_SCENE = "local_scene";

	/** 唤醒识别的识别场景 */
	public static final String EXT_WAKE_SCENE = "wake_scene";

	/** web识别的识别场景 */
	public static final String EXT_WEB_SCENE = "web_scene";

	/** web识别的语法场景 */
	public static final String EXT_WEB_GRAMMAR = "web_grammar";

	/** web识别的固定领域 */
	public static final String EXT_WEB_DOMAIN = "web_domain";

	/** web识别的Action */
	public static final String EXT_WEB_ACTION = "web_action";

	/** web识别的方言 */
	public static final String EXT_WEB_ACCENT = "web_accent";

	/** web识别的语言种类 */
	public static final String EXT_WEB_LANGUAGE = "web_language";

	/** 是否需要对本地cache查询结果 */
	public static final String EXT_NEED_OPTION_LOCAL_RESULT = "ext_need_option_local_result";

	/** 指定engine类型 */
	public static final String EXT_ENGINE_TYPE = "engine_type";
	/**
	 * The first three engine types each use a different single bit: 1, 16 and 256. They can be
	 * combined with bitwise OR; for example, ENGINE_LOCAL | ENGINE_WEB = 17. A bitwise AND test on
	 * a combined value shows whether one type is included.
	 */
	public static final int ENGINE_LOCAL = 1 << 0;
	public static final int ENGINE_WEB = 1 << 4;
	public static final int ENGINE_WAKE = 1 << 8;
	/**
	 * 10000 is decimal, not a shifted bit. Its binary form is 8192+1024+512+256+16, so a bitwise
	 * AND with ENGINE_WEB or ENGINE_WAKE is nonzero, while with ENGINE_LOCAL it is 0. Compare it
	 * with == rather than a bit mask.
	 */
	public static final int ENGINE_MIX = 10000;

	/** 录音器采样率 */
	public static final String EXT_RRCORDER_SAMPLERATE = "ext_recorder_samplerate";

	/** mix模式结果返回的等待时间 */
	public static final String EXT_MIXED_WAIT_TIME = "mixed_wait_time";
	/** mix模式触发结果的分数 */
	public static final String EXT_MIXED_THRESHOLD = "mixed_threshold";

	/** 指定VAD之前音频 **/
	public static final String EXT_VAD_FRONT_TIME = "vad_front_time";
	/** VAD后结束点 **/
	public static final String EXT_VAD_END_TIME = "vad_end_time";

	/** 搜索要用到的场景 */
	public static final String EXT_SEARCH_ENTRY = "search_entry";

	/** 搜索要拿到的关键字 */
	public static final String EXT_SEARCH_TEXT = "search_text";

	/** 说唱模式要用到的场景 */
	public static final String EXT_SPEECH_ENTRY = "speech_entry";

	/** 调用方包名 */
	public static final String EXT_CALLER_PKG = "caller_pkg";

	/** 纬度 */
	public static final String EXT_WEB_LATITUDE = "ext_latitude";
	
	/** 经度 */
	public static final String EXT_WEB_LONGTITUDE = "ext_longtitude";
	
	/** 城市 */
	public static final String EXT_WEB_CITY = "ext_city";
	
	/** 街道 */
	public static final String EXT_WEB_STREET = "ext_street";
	
	/** 地址名 */
	public static final String EXT_WEB_ADDRESSNAME = "ext_addressName";
	
	/** 音频文件Uri */
	public static final String EXT_TRANSMIT_AUDIO_FILE_URI = "ext_transmit_audio_file_url";
	
	/** 是否将音频数据远程到其他线程处理 */
	public static final String EXT_TRANSMIT_AUDIO_RECORD_STREAM = "ext_transmit_audio_record_stream";

}
