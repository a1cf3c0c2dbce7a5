/*
 * Runs speech recognition sessions over three engines, online MSC, local Aitalk and IVW wake, fed
 * by one PCM recorder. Public calls post messages to RecognizerThread, which owns session setup
 * and teardown. Recorder data goes to VadThread, which runs VAD and feeds the engines. Engine
 * callbacks are reposted to CallbackHandler's looper, where results merge into the shared results
 * list and errors into mscError or aitalkError. Each session ends with an internal abort whose
 * finishRecognize gives the listener either the results or one error code. init must run first,
 * since initEngines creates the thread, engines and parser used elsewhere.
 */
package com.iflytek.base.speech.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.iflytek.base.audio.SpeexDenoiser;
import com.iflytek.base.recorder.PcmRecordListener;
import com.iflytek.base.recorder.PcmRecorder;
import com.iflytek.base.speech.config.SpeechConfig;
import com.iflytek.base.speech.interfaces.IRecognizerListener;
import com.iflytek.base.speech.interfaces.ISpeechRecognizer;
import com.iflytek.base.speech.interfaces.RecognizerIntent;
import com.iflytek.base.util.ResourceUtil;
import com.iflytek.yd.log.DebugLog;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.speech.SpeechEngine;
import com.iflytek.yd.speech.ViaAsrResult;
import com.iflytek.yd.speech.aitalk.AitalkEngine;
import com.iflytek.yd.speech.aitalk.AitalkListener;
import com.iflytek.yd.speech.aitalk.AitalkRecoListener;
import com.iflytek.yd.speech.ivw.IvwEngine;
import com.iflytek.yd.speech.ivw.WakeListener;
import com.iflytek.yd.speech.msc.factory.MscFactory;
import com.iflytek.yd.speech.msc.interfaces.IMscListener;
import com.iflytek.yd.speech.msc.interfaces.IMscRecognizer;
import com.iflytek.yd.speech.vad.VadCheck;
import com.iflytek.yd.system.NetworkChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SpeechRecognizer implements PcmRecordListener, ISpeechRecognizer
{
	/**
	 * Replaced on every getInstance call; handleStartRecognize registers whichever instance is
	 * current as the recorder's listener.
	 */
	static SpeechRecognizer sInstance = null;
	private String packageSignature = null;
	private SpeexDenoiser denoiser = null;
	AitalkEngine aitalkEngine;
	IvwEngine ivwEngine;
	IMscRecognizer mscRecognizer;
	AsrResultAnalyser resultParser;
	PcmRecorder recorder;
	VadCheck vadCheck;
	SpeechConfig config;
	/**
	 * Incremented once per start, then compared in finishRecognize and against MSC's own token.
	 */
	int sessionToken = 0;
	int mixThreshold = 0;
	int mixWaitTime = 0;
	Context context;
	RecoStatus status = RecoStatus.Idle;
	int engineType = 0;
	/**
	 * Set by stopRecognize and cleared by startRecognize; it tells MSC whether a stop came from
	 * the caller.
	 */
	boolean stopRequested = false;
	IRecognizerListener currentListener;
	/**
	 * The session's merged final results, guarded by their own monitor. Local results are
	 * appended; a final MSC result or a wake result replaces them.
	 */
	List results = new ArrayList();
	boolean needLocalOptionResult = false;
	/**
	 * Every local result of the session so far, resent in full with each new one when
	 * needLocalOptionResult is set.
	 */
	private List localOptionResults = new ArrayList();

	/**
	 * Recognition callbacks are reposted to the looper thread as messages 11, 12 and 13. Upload
	 * and search callbacks answer directly and then clear their one-shot listener.
	 */
	private IMscListener mscListener = new IMscListener()
	{

		@Override
		public void onSessionBegin()
		{
		}

		@Override
		public void setLastTrafficFlow(int i, int j)
		{
		}

		@Override
		public void onError(int errorCode)
		{
			SpeechRecognizer.this.callbackHandler.sendMessage(SpeechRecognizer.this.callbackHandler.obtainMessage(11, errorCode, 0));
		}

		@Override
		public void onResult(byte[] result, boolean isLast)
		{
			if (isLast)
				SpeechRecognizer.this.callbackHandler.sendMessage(SpeechRecognizer.this.callbackHandler.obtainMessage(12, 0, 0, result));
			else
				SpeechRecognizer.this.callbackHandler.sendMessage(SpeechRecognizer.this.callbackHandler.obtainMessage(13, 0, 0, result));
		}

		@Override
		public void onUploadResult(String dataType, String result, int errorCode, int extra)
		{
			// Each upload result answers and then forgets the listener set by uploadCustomData, so
			// a second result finds none.
			if (SpeechRecognizer.this.uploadListener != null)
				SpeechRecognizer.this.uploadListener.onUploadCustomData(result, errorCode, extra);
			SpeechRecognizer.this.uploadListener = null;
		}

		@Override
		public void onNetStatusChange(int netStatus, String info)
		{
		}

		@Override
		public void onDownloadResult(byte[] data, int errorCode)
		{
			if (SpeechRecognizer.this.uploadListener != null)
				SpeechRecognizer.this.uploadListener = null;
		}

		@Override
		public void onSearchResult(byte[] data, int errorCode)
		{
			ArrayList resultList = null;
			if (data != null)
			{
				resultList = new ArrayList();
				SpeechRecognizer.this.resultParser.parseMscBytes(data, resultList);
			}
			// Null data or an empty parse becomes 800022 whatever code MSC gave. The search
			// listener is called once and then cleared.
			if ((resultList == null) || (resultList.size() == 0))
				errorCode = 800022;
			if (SpeechRecognizer.this.searchListener == null)
				return;
			try
			{
				SpeechRecognizer.this.searchListener.onSearchResults(resultList, errorCode);
			} catch (NullPointerException e) {
				Logging.error("SPEECH_SpeechRecognizer", "onSearchResult NullPointerException");
			} 
			SpeechRecognizer.this.searchListener = null;
		}

		@Override
		public void onInitFinish(boolean success)
		{
		}
	};
	CallbackHandler callbackHandler;
	private Looper looper;
	private RecognizerThread recognizerThread;
	VadThread vadThread;
	IRecognizerListener uploadListener;
	IRecognizerListener searchListener;

	/**
	 * Local engine callbacks; results and errors become messages 14 and 15 for the looper thread.
	 */
	AitalkRecoListener aitalkRecoListener = new AitalkRecoListener() {
		@Override
		public void onResults(String text)
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "mAitalkListener_onResults___" + text);
			SpeechRecognizer.this.callbackHandler.sendMessage(SpeechRecognizer.this.callbackHandler.obtainMessage(14, 0, 0, text));
		}

		@Override
		public String onGetMark()
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "mAitalkListener onGetMark");
			// Prefers the VAD's app parameter, which initEngines sets to the app signature, and
			// computes the signature itself when that parameter is empty.
			String str = vadCheck.getAppParam();
			if (TextUtils.isEmpty(str))
				str = getAppSignature();
			return str;
		}

		@Override
		public void onError(int code) {
			DebugLog.info("SPEECH_SpeechRecognizer", "mAitalkListener onError" + code);
			SpeechRecognizer.this.callbackHandler.sendMessage(SpeechRecognizer.this.callbackHandler.obtainMessage(15, code, 0));
		}
	};

	/**
	 * Forwards init, grammar and lexicon completions to aitalkListener, which is whichever
	 * listener the latest initAitalk, buildGrammar or addLexicon call set. While it is null they
	 * are dropped.
	 */
	private AitalkListener aitalkInitListener = new AitalkListener()
	{
		@Override
		public void onInitFinish(int errorCode)
		{
			if (SpeechRecognizer.this.aitalkListener != null)
				SpeechRecognizer.this.aitalkListener.onInitFinish(errorCode);
		}

		@Override
		public void onBuildFinish(String grammarId, int errorCode, String caller)
		{
			if (SpeechRecognizer.this.aitalkListener != null)
				SpeechRecognizer.this.aitalkListener.onBuildFinish(grammarId, errorCode, caller);
		}

		@Override
		public void onAddLexiconFinish(String lexiconId, int errorCode, String caller)
		{
			if (SpeechRecognizer.this.aitalkListener != null)
				SpeechRecognizer.this.aitalkListener.onAddLexiconFinish(lexiconId, errorCode, caller);
		}
	};

	AitalkListener aitalkListener;
	WakeListener ivwListener = new WakeListener()
	{
		@Override
		public void onIvwResult(int id, int cm)
		{
			// A wake hit replaces any earlier results with the wake result and ends the session
			// through an internal abort.
			List<ViaAsrResult> wakeResults = new ArrayList<ViaAsrResult>();
			resultParser.analyseWakeResults(wakeResults, id+"", cm);
			SpeechRecognizer.this.addResults(wakeResults, true);
			DebugLog.info("SPEECH_SpeechRecognizer", "mIvwListener onIvwResult OK id="+id+" cm="+cm);
			abortSelf(0);
		}

		@Override
		public void onIvwError(int errcode)
		{
			// Stored in aitalkError, the slot finishRecognize reads when mscError is not positive.
			aitalkError = errcode;
			ivwEngine.stop();
			abortSelf(0);
			DebugLog.info("SPEECH_SpeechRecognizer", "mIvwListener onIvwError="+errcode);
		}
	};

	/**
	 * Each call builds a new recognizer and makes it sInstance; init must be called on it before
	 * other use.
	 */
	public static synchronized SpeechRecognizer getInstance(Context context)
	{
		sInstance = new SpeechRecognizer(context);
		return sInstance;
	}

	private SpeechRecognizer(Context context)
	{
		this.context = context;
	}
	
	@Override
	public boolean isSupportOffline() 
	{
		// Needs init first, since initEngines creates aitalkEngine.
		boolean ret = aitalkEngine.isAvailable();
		Logging.info("SPEECH_SpeechRecognizer", "isSupportOffline ret="+ret);
		return ret;
	}
	

	// 上传自定义数据
	@Override
	public void uploadCustomData(String[] items, String dataName, String extra, int dataType,
			IRecognizerListener listener)
	{
		// Blocks until the engines are ready; the listener receives only the next upload result.
		waitEngineInit();
		this.uploadListener = listener;
		mscRecognizer.uploadData(items, dataName, dataType);
	}

	/**
	 * 初始化识别器，已经初始化好了不再初始化
	 */
	public void init()
	{
		waitEngineInit();
	}

	/** 开始识别 */
	@Override
	public void startRecognize(Intent inputIntent, IRecognizerListener listener)
	{
		// Only posts message 1; the checks and setup run later on RecognizerThread, which exists
		// only after init.
		Message message = new Message();
		message.what = 1;
		message.obj = new StartParams(this, inputIntent, listener);
		this.recognizerThread.enqueue(message);
		this.stopRequested = false;
	}

	/** 结束录音，等待结束回调 */
	@Override
	public void stopRecognize(IRecognizerListener listener)
	{
		Message message = new Message();
		message.what = 2;
		message.obj = listener;
		// Set before posting, so the flag is already true when RecognizerThread handles this stop.
		this.stopRequested = true;
		this.recognizerThread.enqueue(message);
	}

	/** 结束识别，不等待回调 */
	@Override
	public void abortRecognize(IRecognizerListener listener)
	{

		Message message = new Message();
		message.what = 3;
		message.obj = listener;
		// A pending text search loses its listener too, so its result is dropped.
		this.recognizerThread.enqueue(message);
		if (this.searchListener != null)
		{
			DebugLog.trace("SPEECH_SpeechRecognizer", "abortRecognize will clean SERCH");
			this.searchListener = null;
		}
	}

	/** 命令词上传中搜索 */
	@Override
	public void understandText(Intent inputIntent, IRecognizerListener listener)
	{

		// Without an intent, scene and searchText stay empty strings and action stays null.
		String scene = "";
		String action = null;
		String searchText = "";
		if (inputIntent != null)
		{
			scene = inputIntent.getStringExtra("web_scene");
			searchText = inputIntent.getStringExtra("search_text");
			action = inputIntent.getStringExtra("web_action");
		}
		NetworkChecker networkChecker = new NetworkChecker(this.context);
		// When offline or when MSC is busy, the call answers at once through onSearchResults with
		// a null list and an error code, and no search is made.
		if (!networkChecker.isNetworkAvailable())
		{
			if (listener != null)
				listener.onSearchResults(null, 800008);
			return;
		}
		if (!this.mscRecognizer.isIdle())
		{
			if (listener != null)
				listener.onSearchResults(null, 800009);
			return;
		}
		this.searchListener = listener;
		this.resultParser.setEngineName(scene);
		this.config.setWebAction(action);
		this.mscRecognizer.searchText(scene, searchText);
	}

	/** 返回识别中 */
	@Override
	public boolean isRecognizing(IRecognizerListener listener)
	{
		// Only BeginRecord and Recording count, and the listener argument is not consulted.
		if ((this.status == RecoStatus.BeginRecord) || (this.status == RecoStatus.Recording))
			return true;
		return false;
	}

	/**
	 * 引擎初始化标志位
	 */
	public boolean isEngineReady()
	{
		// False until the first init has created the handler and initEngines has finished on its
		// looper.
		if (this.callbackHandler == null)
			return false;
		return callbackHandler.isReady();
	}

	/** 等待引擎初始化 */
	private synchronized void waitEngineInit()
	{
		// The first call creates the looper thread and posts message 10, which runs initEngines
		// there. Every call then sleeps in 50 ms steps until CallbackHandler reports ready. The
		// method is synchronized, so concurrent first calls create one thread.
		if (this.callbackHandler == null)
		{
			Logging.info("SPEECH_SpeechRecognizer", "waitAllEngineInit create ");
			HandlerThread handlerThread = new HandlerThread("RecognizerMessageThread", 5);
			handlerThread.start();
			this.looper = handlerThread.getLooper();
			this.callbackHandler = new CallbackHandler(this, this.looper);
			this.callbackHandler.sendEmptyMessage(10);
		}
		if (!this.callbackHandler.isReady())
		{
			DebugLog.trace("SPEECH_SpeechRecognizer", "waitAllEngineInit __begin__");
			while (!this.callbackHandler.isReady())
			{
				SystemClock.sleep(50L);
			}
			DebugLog.trace("SPEECH_SpeechRecognizer", "waitAllEngineInit __end__");
			return;
		}
	}

	/** 制定语法 */
	@Override
	public void buildGrammar(int grammaId,byte[] data, AitalkListener listener, String caller)
	{

		// Replaces aitalkListener, so grammar, lexicon and init completions go to this listener
		// from now on.
		this.aitalkListener = listener;
		Bundle bundle = new Bundle();
		// Numeric ids travel to the engine as decimal strings.
		bundle.putString("grm_id", "" + grammaId);
		bundle.putByteArray("grm_data", data);
		bundle.putString("caller", caller);
		this.aitalkEngine.buildGrammar(bundle);
	}

	/** 制定词典 */
	@Override
	public void addLexicon(int dictType,String lexName,String[] items, int baseId, String[] dependGrammars,AitalkListener listener, String caller)
	{
		this.aitalkListener = listener;
		Bundle bundle = new Bundle();
		bundle.putString("lex_id", "" + dictType);
		bundle.putString("lex_base_id", "" + baseId);
		bundle.putString("lex_name", lexName);
		bundle.putString("caller", caller);
		bundle.putStringArray("lex_item", items);
		bundle.putStringArray("lex_depend_grm", dependGrammars);
		this.aitalkEngine.addLexicon(bundle);
	}

	/** 查询唤醒结果 */
	public void queryIvwResult(byte[] data, int[] resultIds)
	{
		this.ivwEngine.queryResult(data, resultIds);
	}

	private void initAitalk(AitalkListener listener)
	{
		this.aitalkListener = listener;
		this.aitalkEngine.init(this.aitalkInitListener);
	}

	// 获取录音机数据回调
	@Override
	public void onRecordData(byte[] data, int bytes, long recordedMs)
	{
		// More than 30000 ms recorded ends a non-wake session with a stop. Wake sessions can listen
		// indefinitely.
		if ((recordedMs > 30000) && (!isIvwEngine(this.engineType)))
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "onRecordData is timeout: " + 30000);
			if ((this.status == RecoStatus.Recording) || (this.status == RecoStatus.BeginRecord))
			{
				sendStopMessage(this.currentListener);
			}
		}
		// Audio is queued only in Recording or EndRecord, so chunks during BeginRecord, WaitResult
		// or Idle are dropped. An all-zero chunk is dropped too.
		if ((this.status == RecoStatus.Recording) || (this.status == RecoStatus.EndRecord))
		{
			if (isSilent(data))
			{
				Logging.info("SPEECH_SpeechRecognizer", "onRecordData --zero data.");
			}
			else
			{
				this.mscRecognizer.notifyRecordData();
				this.vadThread.queueAudio(data, bytes);
			}
		}
		else
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "onRecordData not begin recording.........");
		}
	}

	@Override
	public void onRecordError(int errorCode)
	{
		Logging.info("SPEECH_SpeechRecognizer", "onRecordError errorCode = " + errorCode);
	}

	// 检测出数据是否为空
	private boolean isSilent(byte[] data)
	{
		// Also true for an empty array, since the loop then finds no nonzero byte.
		for (int i = 0; i < data.length; i++)
			if (data[i] != 0)
			{
				return false;
			}
		return true;
	}

	/**
	 * Ignored unless the session's engine type has the local bit, and empty buffers are skipped.
	 */
	void putAitalkData(byte[] data)
	{
		if (isAitalkEngine(this.engineType))
		{
			if ((data == null) || (data.length == 0))
			{
				Logging.debug("SPEECH_SpeechRecognizer", "putAitalkAudioData empty data.");
				return;
			}

			int code = this.aitalkEngine.appendData(data, data.length);
			Logging.debug("SPEECH_SpeechRecognizer", "putAitalkAudioData error code =" + code + " len=" + data.length);
			return;
		}
	}

	/**
	 * Same gating for MSC, which gets the byte count through notifyVadOut before the data itself.
	 */
	void putMscData(byte[] data)
	{
		if (isMscEngine(this.engineType))
		{
			if ((data == null) || (data.length == 0))
			{
				Logging.debug("SPEECH_SpeechRecognizer", "putMscAudioData empty data.");
				return;
			}
			this.mscRecognizer.notifyVadOut(data.length);
			this.mscRecognizer.putRecordData(data, data.length);
			Logging.debug("SPEECH_SpeechRecognizer", "putMscAudioData len=" + data.length);
			return;
		}
	}

	/**
	 * True only when every bit of ENGINE_WEB is set, so a combined type matches several of these
	 * tests.
	 */
	boolean isMscEngine(int engineType)
	{
		return RecognizerIntent.ENGINE_WEB == (engineType & RecognizerIntent.ENGINE_WEB);
	}

	boolean isAitalkEngine(int engineType)
	{
		return RecognizerIntent.ENGINE_LOCAL == (engineType & RecognizerIntent.ENGINE_LOCAL);
	}

	boolean isIvwEngine(int engineType)
	{
		return RecognizerIntent.ENGINE_WAKE == (engineType & RecognizerIntent.ENGINE_WAKE);
	}

	/**
	 * Posts an abort that keeps the current listener (arg1 1), so finishRecognize reports to it.
	 * The argument becomes arg2, the MSC abort level.
	 */
	void abortSelf(int waitAitalkFinish)
	{
		Message message = new Message();
		message.what = 3;
		message.obj = this.currentListener;
		message.arg1 = 1;
		message.arg2 = waitAitalkFinish;
		this.recognizerThread.enqueue(message);
	}

	/**
	 * Posts a stop without setting stopRequested, which marks the stop as internal.
	 */
	void sendStopMessage(IRecognizerListener listener)
	{
		Message message = new Message();
		message.what = 2;
		message.obj = listener;
		this.recognizerThread.enqueue(message);
	}

	/**
	 * Allowed moves are Idle to BeginRecord, BeginRecord to Recording, Recording to EndRecord,
	 * EndRecord to WaitResult, and any state except Recording to Idle. Any other move is refused
	 * with false, which handleStopRecognize uses to pick its stage.
	 */
	synchronized boolean setStatus(RecoStatus newStatus)
	{
		if (newStatus == RecoStatus.BeginRecord)
		{
			if (status != RecoStatus.Idle)
			{
				DebugLog.info("SPEECH_SpeechRecognizer", "setStatus " + status + "==>" + newStatus + " ERROR");
				return false;
			}
		}
		else if (newStatus == RecoStatus.Recording)
		{
			if (status != RecoStatus.BeginRecord)
			{
				DebugLog.info("SPEECH_SpeechRecognizer", "setStatus " + status + "==>" + newStatus + " ERROR");
				return false;
			}
		}
		else if (newStatus == RecoStatus.EndRecord)
		{
			if (status != RecoStatus.Recording)
			{
				DebugLog.info("SPEECH_SpeechRecognizer", "setStatus " + status + "==>" + newStatus + " ERROR");
				return false;
			}
		}
		else if (newStatus == RecoStatus.WaitResult)
		{
			if (status != RecoStatus.EndRecord)
			{
				DebugLog.info("SPEECH_SpeechRecognizer", "setStatus " + status + "==>" + newStatus + " ERROR");
				return false;
			}
		}
		else if ((newStatus == RecoStatus.Idle) && (status == RecoStatus.Recording))
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "setStatus " + status + "==>" + newStatus + " ERROR");
			return false;
		}
		DebugLog.info("SPEECH_SpeechRecognizer", "setStatus " + status + "==>" + newStatus + " OK");
		status = newStatus;
		return true;
	}

	final void clearResults()
	{
		// Each list is cleared under its own lock, the one its writers take.
		synchronized (this.results)
		{
			this.results.clear();
		}
		synchronized (this.localOptionResults)
		{
			this.localOptionResults.clear();
		}
	}

	/**
	 * Adds the new local results and gives the listener a copy of every local result so far. Does
	 * nothing for null or empty input or when the intent did not ask for them.
	 */
	private void notifyLocalOptionResults(List<ViaAsrResult> resultList)
	{
		if ((resultList == null) || (resultList.size() == 0) || (!this.needLocalOptionResult))
			return;
		synchronized (this.localOptionResults)
		{
			for (ViaAsrResult result : resultList)
				localOptionResults.add(result);
			ArrayList optionResults = new ArrayList();
			optionResults.addAll(localOptionResults);
			if (currentListener != null)
				currentListener.onLocalOptionResults(optionResults);
			else
				DebugLog.warn("SPEECH_SpeechRecognizer", "mCurrentListener == null ");
		}
	}

	/**
	 * cleanHistory true replaces the list, as final MSC and wake results do; false appends, as
	 * local results do.
	 */
	private void addResults(List<ViaAsrResult> resultList, boolean cleanHistory)
	{
		if ((resultList == null) || (resultList.size() == 0))
			return;
		synchronized (this.results)
		{
			if (cleanHistory)
				this.results.clear();
			for (ViaAsrResult result : resultList)
				results.add(result);
		}
	}

	// 发送直接返回错误
	void sendImmediateError(IRecognizerListener listener, int errorId)
	{
		DebugLog.warn("SPEECH_SpeechRecognizer", "sendImmediatError=" + errorId);
		if (listener == null)
		{
			return;
		}
		listener.onError(errorId);
	}

	final void notifyVolume(int volLevel)
	{
		if (this.currentListener == null)
			return;
		try
		{
			this.currentListener.onVolumeChanged(volLevel);
		} catch (NullPointerException e) {
			Logging.info("SPEECH_SpeechRecognizer", "onVolumeChangeCallback error", e);
		} 
	}

	

	/**
	 * Builds the session's outcome from a snapshot of results. With results, the first one carries
	 * MSC's session id when MSC's token matches this session (else null), and the list goes to
	 * onResults. With none, the error is mscError if positive, else aitalkError if positive, else
	 * 800003. Either callback is skipped when timeToken is stale or the listener is null.
	 */
	final void finishRecognize(int timeToken)
	{
		List<ViaAsrResult> resultList = new ArrayList();
		// Copied under the results lock, which the engines' callbacks take to add to it.
		synchronized (this.results)
		{
			resultList.addAll(this.results);
		}
		String msc_sid = null;
		if (this.mscRecognizer.getSessionToken() == this.sessionToken)
		{
			msc_sid = this.mscRecognizer.getSessionId();
			DebugLog.warn("SPEECH_SpeechRecognizer", "onSelfFinisCallback msc_sid=" + msc_sid);
		}
		if(resultList.size() > 0) {
			resultList.get(0).setSessionId(msc_sid);
			try
			{
				DebugLog.warn("SPEECH_SpeechRecognizer", "onSelfFinisCallback size="+resultList.size());
				if (this.sessionToken != timeToken)
					DebugLog.info("SPEECH_SpeechRecognizer", "onSelfFinisCallback errorToken " + this.sessionToken + "!=" + timeToken);
				else if (this.currentListener != null)
					this.currentListener.onResults(resultList);
			}
			catch (NullPointerException e)
			{
				Logging.error("SPEECH_SpeechRecognizer", "NullPointerException ");
			}
		}
		else {
			// Example: the offline mix fallback presets mscError to 800008. If the local engine
			// then fails with its own code, the caller still gets 800008.
			int errorId = 0;
			if (this.mscError > 0)
			{
				DebugLog.warn("SPEECH_SpeechRecognizer", "mCurrentMscError = " + this.mscError);
				errorId = this.mscError;
			}
			else if (this.aitalkError > 0)
			{
				DebugLog.warn("SPEECH_SpeechRecognizer", "mCurrentAitalkError = " + this.aitalkError);
				errorId = this.aitalkError;
			}

			DebugLog.warn("SPEECH_SpeechRecognizer", "onSelfFinisCallback error=" + errorId);
			if (errorId == 0)
			{
				DebugLog.warn("SPEECH_SpeechRecognizer", "onSelfFinisCallback error=0 set to ERROR_NO_MATCH");
				errorId = 800003;
			}
			try
			{
				if (this.sessionToken != timeToken)
					DebugLog.info("SPEECH_SpeechRecognizer", "onSelfFinisCallback errorToken " + this.sessionToken + "!=" + timeToken);
				else if (this.currentListener != null)
					this.currentListener.onError(errorId);
			}
			catch (NullPointerException e)
			{
				Logging.error("SPEECH_SpeechRecognizer", "NullPointerException ");
			}
		}

		DebugLog.warn("SPEECH_SpeechRecognizer", "onSelfFinishCallback TIME.");
	}

	final void notifyBeginOfSpeech()
	{
		if (this.currentListener == null)
			return;
		try
		{
			this.currentListener.onBeginningOfSpeech();
		} catch (NullPointerException e) {
			Logging.info("SPEECH_SpeechRecognizer", "onSelfBeginRecordCallback error", e);
		}
	}

	final void notifyEndOfSpeech()
	{
		if (this.currentListener == null)
			return;
		try
		{
			this.currentListener.onEndOfSpeech();
		} catch (NullPointerException e) {
			Logging.info("SPEECH_SpeechRecognizer", "onSelfEndRecordCallback error", e);
		} 
	}

	void notifyBufferReceived(byte[] data)
	{
		if (this.currentListener == null)
			return;
		try
		{
			this.currentListener.onBufferReceived(data);
		} catch (NullPointerException e) {
			Logging.info("SPEECH_SpeechRecognizer", "onRecordDataCallback error", e);
		} 
	}

	/**
	 * Runs once on the looper thread for message 10. RecognizerThread starts first, and MSC's
	 * initialize with login and user params comes last, after the parser and VAD thread exist.
	 */
	final void initEngines()
	{
		this.recognizerThread = new RecognizerThread(this);
		this.recognizerThread.setPriority(Thread.MAX_PRIORITY);
		this.recognizerThread.setName("RecognizerThread");
		this.recognizerThread.start();
		this.config = SpeechConfig.getInstance(this.context);
		this.mscRecognizer = MscFactory.createMscRecognizer(this.context, this.mscListener, this.config, config.getMscParams());
		// Both engines get the app data directory, the parent of getFilesDir with a trailing
		// slash, plus their own resource path.
		this.aitalkEngine = SpeechEngine.createAitalkEngine(this.context, context.getFilesDir().getParent() + "/", ResourceUtil.getResourcePath(this.context, "aitalk"));
		// With a null listener, the local engine's init completion is forwarded only if
		// buildGrammar or addLexicon has set a listener first.
		this.initAitalk(null);
		this.vadCheck = VadCheck.createVadCheck();
		this.vadCheck.initialize();
		// The app signature becomes the VAD app parameter, which onGetMark returns to the local
		// engine.
		this.vadCheck.setAppParam(this.getAppSignature());
		this.ivwEngine = SpeechEngine.createIvwEngine(this.context, context.getFilesDir().getParent() + "/", ResourceUtil.getResourcePath(this.context, "ivw"));
		this.vadThread = new VadThread(this);
		this.vadThread.setName("VadThread");
		this.vadThread.start();
		this.resultParser = new AsrResultAnalyser();
		this.mscRecognizer.initialize(this.config.getLoginParams(), this.config.getUserParams());
	}

	final int getDefaultEngineType()
	{
		return 0;
	}

	// 获取签名
	final String getAppSignature()
	{
		// If no installed package matches this app's name, the field stays null and each call
		// scans again.
		if (this.packageSignature == null)
		{
			PackageManager packageManager = this.context.getPackageManager();
			// The first signature of this app's own package is cached after the first lookup.
			List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
			for (PackageInfo packageInfo : packages)
				if (packageInfo.packageName.equals(context.getPackageName()))
					this.packageSignature = packageInfo.signatures[0].toCharsString();
		}
		return this.packageSignature;
	}

	/**
	 * Runs on the looper thread for message 11. Code 0 is stored as 10100, so finishRecognize,
	 * which skips codes that are not positive, still has one to report. While the local engine
	 * runs, the session goes on so its result can still be used. Otherwise a pending mixed-wait
	 * message 16 is removed and the session aborts with level 0.
	 */
	final void onMscError(int errorCode)
	{
		DebugLog.warn("SPEECH_SpeechRecognizer", "onMscErrorCallback " + errorCode);
		if (errorCode == 0)
		{
			DebugLog.warn("SPEECH_SpeechRecognizer", "onMscErrorCallback errorCode set to 10100");
			errorCode = 10100;
		}
		if(status == RecoStatus.BeginRecord){
			DebugLog.warn("SPEECH_SpeechRecognizer", "onMscErrorCallback but BeginRecording wait...");
		}
		this.mscError = errorCode;
		if (isAitalkEngine(this.engineType) && aitalkEngine.isRunning())
		{
			DebugLog.warn("SPEECH_SpeechRecognizer", "onMscErrorCallback but Aitalk is runing.");
		} else {
			DebugLog.info("SPEECH_SpeechRecognizer", "onMscErrorCallback selfAbortRecognize.");
			callbackHandler.removeMessages(16);
			this.abortSelf(abortLevelError);
		}
	}

	int mscError = 0;
	int aitalkError = 0;

	/**
	 * Runs on the looper thread for message 15. During BeginRecord it sleeps 450 ms on that
	 * thread, which delays every other callback. It then aborts, unless MSC is still running with
	 * no error, in which case the MSC outcome ends the session.
	 */
	final void onAitalkError(int errorCode)
	{
		DebugLog.warn("SPEECH_SpeechRecognizer", "onAitalkErrorCallback " + errorCode);
		aitalkError = errorCode;
		if (status == RecoStatus.BeginRecord)
		{
			DebugLog.warn("SPEECH_SpeechRecognizer", "onAitalkErrorCallback but BeginRecording wait...");
			SystemClock.sleep(450L);
		}
		if ((isMscEngine(this.engineType)) && (mscRecognizer.isRuning()) && (this.mscError == 0))
			DebugLog.warn("SPEECH_SpeechRecognizer", "onAitalkErrorCallback but MSC is runing.");
		else
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "onAitalkErrorCallback selfAbortRecognize.");
			this.abortSelf(abortLevelError);
		}
	}

	/**
	 * MSC abort levels sent through abortSelf: 0 on errors and final results, 2 when a local
	 * result ends the session.
	 */
	private static final int abortLevelError = 0;
	private static final int abortLevelLocal = 2;

	// 上传引擎结果回调
	void onMscResult(byte[] data, boolean isLast)
	{
		// Runs on the looper thread for messages 12 (last) and 13 (partial). Non-empty data that
		// parses to nothing sets 800021, and empty data sets 800022 unless an error is already
		// set. A last result replaces the merged results, dropping any local ones, aborts the
		// session and removes a pending message 16. A partial result goes straight to
		// onPartialResults when a listener exists and something parsed.
		DebugLog.warn("SPEECH_SpeechRecognizer", "onMscResultCallback TIME.");
		ArrayList resultList = new ArrayList();
		if ((this.resultParser.parseMscBytes(data, resultList) == 0) && (data != null) && (data.length > 0))
		{
			Logging.error("SPEECH_SpeechRecognizer", "onMscResultCallback get Results error.");
			this.mscError = 800021;
		}
		if ((data == null) || (data.length == 0))
		{
			Logging.error("SPEECH_SpeechRecognizer", "onMscResultCallback get Results null.");
			if (this.mscError == 0)
				this.mscError = 800022;
		}
		if (isLast)
		{
			if (resultList.size() > 0)
			{
				addResults(resultList, true);
				DebugLog.info("SPEECH_SpeechRecognizer", "onMscResultCallback . delete aitalk result.");
			}
			// Message 16 is handled on this same looper thread, so it cannot run between the abort
			// post and its removal.
			abortSelf(0);
			callbackHandler.removeMessages(16);
			DebugLog.info("SPEECH_SpeechRecognizer", "onMscResultCallback selfAbortRecognize.");
			mscRecognizer.notifyUiLastShow();
		}
		else
		{
			if (this.currentListener == null)
			{
				DebugLog.info("SPEECH_SpeechRecognizer", "onMscResultCallback mCurrentListener null.");
				return;
			}
			if (resultList.size() == 0)
			{
				DebugLog.info("SPEECH_SpeechRecognizer", "onMscResultCallback desResult size 0.");
				return;
			}
			try {
				this.currentListener.onPartialResults(resultList);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			mscRecognizer.notifyUiFirstShow();
		}
	}

	// 本地结果回调
	void onAitalkResult(String text)
	{
		// Runs on the looper thread for message 14. Parsed local results are appended and, if
		// requested, sent as option results. The session then either waits mixWaitTime ms for MSC
		// through a delayed message 16 or aborts at once with level 2. With nothing parsed, it
		// waits only while MSC runs with no error.
		ArrayList resultList = new ArrayList();
		resultParser.parseMscText(text, resultList);
		DebugLog.info("SPEECH_SpeechRecognizer", "onAitalkResultCallback size=" + resultList.size());
		if (resultList.size() > 0)
		{
			addResults(resultList, false);
			notifyLocalOptionResults(resultList);
			if (needWaitMscResult(resultList))
			{
				// If MSC's final result comes first, it replaces these results and removes this
				// message. Otherwise message 16 aborts with level 2 and the local result is
				// reported.
				this.callbackHandler.sendEmptyMessageDelayed(16, mixWaitTime);
			} else {
				abortSelf(abortLevelLocal);
			}

		}
		else if ((isMscEngine(this.engineType)) && (mscRecognizer.isRuning()) && (this.mscError == 0))
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "onAitalkResultCallback MSC is runn.");
		}
		else
		{
			this.abortSelf(abortLevelLocal);
		}
	}

	/**
	 * Waits only when MSC is still running with no error, mixWaitTime is positive, and the
	 * confidence of the first item in the first result's getXmlDoc JSON is below mixThreshold.
	 * Example: threshold 60, confidence 45 and wait 1500 give true. The default threshold 0 gives
	 * true only for a negative confidence. A parse failure or missing item gives false.
	 */
	private boolean needWaitMscResult(List<ViaAsrResult> resultList)
	{
		boolean needWait = false;
		try
		{
			if ((isMscEngine(engineType)) && (mscRecognizer.isRuning()) && (mscError == 0))
			{
				ViaAsrResult result = resultList.get(0);
				int conf = new JSONObject(result.getXmlDoc()).getJSONArray("items").getJSONObject(0)
						.getInt("confidence");
				DebugLog.info("SPEECH_SpeechRecognizer", "needWaitMscResult, mCurrentMixThreshold:" + this.mixThreshold + " ,mCurrentMixWaitTime: " + this.mixWaitTime);
				if ((conf < mixThreshold) && (mixWaitTime > 0))
				{
					needWait = true;
				}
			}
		}
		catch (Exception e)
		{
			DebugLog.info("SPEECH_SpeechRecognizer", "needWaitMscResult error", e);
			needWait = false;
		}
		DebugLog.info("SPEECH_SpeechRecognizer", "needWaitMscResult is " + needWait);
		return needWait;
	}
}
