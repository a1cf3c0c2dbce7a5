/*
 * Wraps recognition output from three sources into ViaAsrResult objects and appends each one to a
 * list the caller passes in: web results as UTF-8 bytes, wake hits as a keyword and confidence
 * pair, and local results as plain text. Every path goes through buildResult, which stamps the
 * result with an engine type from RecognizerIntent and the current engineName. setEngineName must
 * therefore be called before parsing. Each public method returns the list size after the append,
 * or 0 when an input is null.
 */
package com.iflytek.base.speech.impl;

import com.iflytek.base.speech.interfaces.RecognizerIntent;
import com.iflytek.yd.log.Logger;
import com.iflytek.yd.speech.ViaAsrResult;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AsrResultAnalyser{

	/**
	 * Read each time a result is built and copied into it, so results carry null until
	 * setEngineName is called.
	 */
	protected String engineName;
	protected String sessionId;

	
	/* 将二进制结果转换为 ViaAsrResult, 并放到anwsers中*/
	public int parseMscBytes(byte[] bytes,List answers){
		// The return value counts every entry in the list, not only the new one: a list that
		// already holds 2 results gives 3.
		int answerSize = 0;
		if(bytes != null && answers != null ){
			String result = null;
			try {
				// Java requires every platform to support UTF-8, so the catch below is not
				// expected to run.
				result = new String(bytes,"UTF-8");
				Logger.info("ViaFly_ActionAnalyser", "getMscResults result  " + result);
			} catch (UnsupportedEncodingException e) {
				Logger.debug("ViaFly_ActionAnalyser", "getMscResults error", e);
				return answerSize;
			}
			// Results decoded from bytes are tagged ENGINE_WEB (16).
			ViaAsrResult aResult = buildResult(result, RecognizerIntent.ENGINE_WEB);
			if(aResult != null){
				answers.add(aResult);
			}
			answerSize = answers.size();
		}
		else{
			Logger.info("ViaFly_ActionAnalyser","getMscResults result or desResult null.");
		}
		return answerSize;
	}
	
	/** 将text构造成 ViaAsrResult*/
	private ViaAsrResult buildResult(String text,int type){
	
		/** 如果text 为null，结果中的result为空 */	
		if(text == null){
			// A null text becomes an empty string, so the result never holds a null text.
			text = "";
		}
		ViaAsrResult result = new ViaAsrResult(
					"1.0", 0, type, engineName, "",text);
		return result;
	}
		
	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**解析唤醒结果
	 * 将唤醒词和置信度放入JsonObject中，keys: key 和 cm， 并封装成ViaAsrResult,
	 * 并放到answers中
	 * **/
	public int analyseWakeResults(List answers,String key,int cm){
		int answerSize = 0;
		Logger.debug("ViaFly_ActionAnalyser", "analysWakeResults result, key is " +
				 key + " , cm is " + cm);
		if(key != null && answers != null){
			// Wake hits are stored as JSON text with fields key and cm; for example, key "hi" and
			// cm 80 give {"key":"hi","cm":80}.
			JSONObject json = new JSONObject();
			try {
				json.put("key", key);
				json.put("cm", cm);
				ViaAsrResult aResult = buildResult(json.toString(), RecognizerIntent.ENGINE_WAKE);
				if(aResult != null){
					answers.add(aResult);
				}
				answerSize = answers.size();
			} catch (JSONException e) {
				Logger.debug("ViaFly_ActionAnalyser", "analysWakeResults error", e);
				return answerSize;
			}
		}
		else{
			Logger.info("ViaFly_ActionAnalyser","getMscResults result or desResult null.");
		}
		return answerSize;
	}
	
	/* 将本地识别结果text转换为 ViaAsrResult, 并放到answers中*/
	public int parseMscText(String text,List answers){
		int answerSize = 0;
		if(text != null && answers != null ){
			// Local text is passed through unchanged and tagged ENGINE_LOCAL (1).
			ViaAsrResult aResult = buildResult(text, RecognizerIntent.ENGINE_LOCAL);
			if(aResult != null){
				answers.add(aResult);
			}
			answerSize = answers.size();
		}
		else{
			Logger.info("ViaFly_ActionAnalyser","getMscResults result or desResult null.");
		}
		return answerSize;
	}
	
}
