package com.iflytek.base.speech.interfaces;

import java.util.List;

/**
 * Receives recognizer events; the result lists carry ViaAsrResult entries built by
 * AsrResultAnalyser.
 */
public interface IRecognizerListener {
	
	public void onBeginningOfSpeech();

	public void onEndOfSpeech();

	public void onError(int error);
	
	public void onPartialResults(List results);
	
	public void onResults(List results);
	
	public void onVolumeChanged(int volume);
	
	/**
	 * Reports the result of uploading custom data such as contacts or user words.
	 */
	public void onUploadCustomData(String result,int errorCode,int requestId);
	
	/**
	 * errorCode is 0 when the search succeeded.
	 */
	public void onSearchResults(List results,int errorCode);
	
	public void onLocalOptionResults(List results);
	
	public void onBufferReceived(byte[] buffer);
}
