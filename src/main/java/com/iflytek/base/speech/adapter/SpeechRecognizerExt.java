/*
 * Adapts one shared SpeechRecognizer engine to the AsrListener callback interface. Callers get the
 * lazily created singleton, set a listener through initAsrEngine or registerAsrListener, then
 * start, stop or cancel recognition and load grammars, lexicons or custom data. Requests go to the
 * engine with this object as its IRecognizerListener, and the engine's callbacks are translated
 * here into AsrListener calls, wrapping list results into AsrResult and integer errors into Error.
 * Grammar building and lexicon adding report back through an inner AitalkListener, while
 * custom-data upload reports through onUploadCustomData. Every forwarded callback goes to the
 * single mAsrListenerExt field without a null check, so a listener has to be set before the engine
 * calls back.
 */
package com.iflytek.base.speech.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.base.speech.factory.SpeechFactory;
import com.iflytek.base.speech.impl.SpeechRecognizer;
import com.iflytek.base.speech.interfaces.IRecognizerListener;
import com.iflytek.base.speech.interfaces.RecognizerIntent;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.speech.ViaAsrResult;
import com.iflytek.yd.speech.aitalk.AitalkListener;
import com.iflytek.yd.speech.vad.VadFileLog;

import java.util.ArrayList;
import java.util.List;

public class SpeechRecognizerExt implements IRecognizerListener {
    private static final String TAG = "SpeechRecognizerExt";
    /**
     * Created by the first getInstance call; later calls return it and ignore their Context.
     */
    private static SpeechRecognizerExt mInstance;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * delayed recognition starts and the init readiness check run on that thread.
     */
    private Handler mHandler = new Handler();
    private static final String SPLIT_CHAR = ",";
    /**
     * Receives every translated callback; each call to initAsrEngine or registerAsrListener
     * replaces it.
     */
    AsrListener mAsrListenerExt;
    /**
     * Static, but assigned in the private constructor, which getInstance runs once.
     */
    static SpeechRecognizer mRecEngine;

    private SpeechRecognizerExt(Context context) {
        // The factory result is cast to SpeechRecognizer, so any other concrete type would fail
        // here with ClassCastException.
        mRecEngine = (SpeechRecognizer)SpeechFactory.createSpeechRecognizer(context);
    }

    public static synchronized SpeechRecognizerExt getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SpeechRecognizerExt(context);
        }
        return mInstance;
    }

    /**
     * 初始化识别引擎.
     * @param asrListener ASR通用回调
     * @param params 扩展参数
     */

    public void initAsrEngine(AsrListener asrListener, Intent params) {
        Logging.debug(TAG, "initAsrEngine begin");
        mAsrListenerExt = asrListener;
        mRecEngine.init();
        // 短暂延迟后，若引擎就绪则回调初始化完毕
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the engine is not ready when this runs 50 ms later, no onInited is sent from
                // here and the check is not repeated.
                if (mRecEngine.isEngineReady()) {
                    mAsrListenerExt.onInited();
                }
            }
        }, 50);
    }

    public void setSpeechLogOpen(boolean isOpen) {
        VadFileLog.setVadLogOpen(isOpen);
    }

    /**
     * 注册识别引擎回调。
     * @param asrListener ASR通用回调
     */
    public void registerAsrListener(AsrListener asrListener) {
        Logging.debug(TAG, "registerAsrListener begin");
        mAsrListenerExt = asrListener;
    }

    /**
     * 识别引擎是否就绪.
     * @return true表示就绪，false表示未就绪
     */
    public boolean isAsrEngineReady() {
        Logging.debug(TAG, "isAsrEngineReady");
        // Returns false rather than throwing when no engine was created.
        return mRecEngine == null ? false : mRecEngine.isEngineReady();
    }

    /**
     * 延迟dropLength毫秒后开始识别.
     * @param grammarId 本地识别场景
     * @param scene web识别场景
     * @param recordType 录音类型
     * @param dropLength 启动识别前的延迟时间
     * @param params 扩展参数
     */
    public void startRecognition(final String grammarId, final String scene, final int recordType, final int dropLength, final Intent params) {
        Logging.debug(TAG, "startRecognition begin, grammarName is " + grammarId + ", scene is " +
                scene + ", recordMode is " + recordType + ", dropLength is " + dropLength);
        // dropLength is the delay in milliseconds before the engine is started; for example 300
        // posts the start 300 ms later on the Handler's thread.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A supplied Intent is modified in place, so the caller's Intent gains the
                // local_scene and web_scene extras; null is replaced by a new Intent.
                Intent recoParams = (params == null ? (new Intent()) : params);
                recoParams.putExtra("local_scene", grammarId);
                recoParams.putExtra("web_scene", scene);
                mRecEngine.startRecognize(recoParams, SpeechRecognizerExt.this);
            }
        }, dropLength);
    }

    /**
     * 识别引擎是否正在识别.
     * @return true表示正在识别，false表示识别停止或处于空闲状态
     */
    public boolean isRecognizing(String scene, Intent params) {
        //该方法中的场景参数暂时不用
        return mRecEngine.isRecognizing(this);
    }

    /**
     * 取消语音识别.
     */
    public void cancelRecognize() {
        Logging.debug(TAG, "cancelRecognize begin");
        mRecEngine.abortRecognize(SpeechRecognizerExt.this);
    }

    /**
     * 结束录音.
     */
    public void stopRecognize() {
        Logging.debug(TAG, "stopRecognize begin");
        mRecEngine.stopRecognize(SpeechRecognizerExt.this);
    }

    /**
     * 构建语法、添加词典或上传自定义数据.
     * @param params mode为0构建语法，1添加词典，2上传自定义数据；content为内容
     */
    public void loadGrammar(Intent params) {
        if (params == null) {
            Logging.error(TAG, "loadGrammar error, params is null");
            return;
        }
        // A missing mode extra defaults to 0, which builds a grammar.
        int mode = params.getIntExtra("mode", 0);
        String content = params.getStringExtra("content");
        // Null or empty content is only logged, and the listener gets no callback for this
        // request.
        if (TextUtils.isEmpty(content)) {
            Logging.error(TAG, "loadGrammar error, content is null");
        } else {
            switch (mode) {
                case 0:
                    // The build result returns through mAitalkInitlistener and reaches the
                    // listener as onBuildFinish.
                    mRecEngine.buildGrammar(0, content.getBytes(), mAitalkInitlistener, null);
                    break;
                case 1:
                    String grammarId = params.getStringExtra("grammarId");
                    if (TextUtils.isEmpty(grammarId)) {
                        Logging.error(TAG, "loadGrammar error, grammarId is null");
                        // Without a grammar ID nothing is added and the listener gets no callback.
                        break;
                    }
                    String lexiconName = params.getStringExtra("lexcionName");
                    // Both values are comma separated; for example grammarId "g1,g2" gives two IDs
                    // and content "a,b," gives items "a" and "b", since String.split drops
                    // trailing empty strings but keeps inner ones, so "a,,b" gives three items.
                    String[] grammarIds = grammarId.split(SPLIT_CHAR);
                    String[] lexItems = content.split(SPLIT_CHAR);
                    mRecEngine.addLexicon(0, lexiconName, lexItems, 0, grammarIds, mAitalkInitlistener, null);
                    break;
                case 2:
                    String[] uploadItems = content.split(SPLIT_CHAR);

                    String uploadType = params.getStringExtra("upload_type");
                    // Completion of this upload arrives through onUploadCustomData, which forwards
                    // it as onBuildFinish.
                    mRecEngine.uploadCustomData(uploadItems, uploadType, null, 0, SpeechRecognizerExt.this);
                    break;
                // Any other mode is ignored without a log entry or callback.
                default:
                    break;
            }
        }
    }

    /**
     * Forwards lexicon and grammar completion to the current listener; engine init completion is
     * received but not forwarded.
     */
    private AitalkListener mAitalkInitlistener = new AitalkListener() {

        @Override
        public void onInitFinish(int errorCode) {
        }

        @Override
        public void onAddLexiconFinish(String lexiconId, int errorCode, String caller) {
            mAsrListenerExt.onAddLexiconFinish(lexiconId, errorCode, caller);
        }

        @Override
        public void onBuildFinish(String grammarId, int errorCode, String caller) {
            mAsrListenerExt.onBuildFinish(grammarId, errorCode, caller);
        }
    };

    /**
     * 动态启动识别引擎.
     * @param dynamicType 识别场景类型，仅用于日志
     * @param enquiryFlag 动态资源加载标志，仅用于日志
     * @param commandList 命令词
     */
    public void startDynamicRecognize(int dynamicType, int enquiryFlag, ArrayList commandList) {
        Logging.debug(TAG, "startDynamicRecognize begin, dynamicType is " + dynamicType + "," +
                "dynamicMode is " + enquiryFlag + "," + "commandsList is " + commandList);
        // dynamicType and enquiryFlag reach only the log; the request selects the wake engine and
        // passes commandList as the wake_scene extra.
        Intent params = new Intent();
        params.putExtra("engine_type", RecognizerIntent.ENGINE_WAKE);
        params.putExtra("wake_scene", commandList);
        mRecEngine.startRecognize(params, SpeechRecognizerExt.this);
    }

    /**
     * 动态启动识别引擎.
     * @param dynamicType 识别场景类型，仅用于日志
     * @param enquiryFlag 动态资源加载标志，仅用于日志
     * @param commandList 命令词
     * @param params 扩展参数
     */
    public void startDynamicRecognize(int dynamicType, int enquiryFlag, ArrayList commandList, Intent params) {
        Logging.debug(TAG, "startDynamicRecognize begin, dynamicType is " + dynamicType + "," +
                "dynamicMode is " + enquiryFlag + "," + "commandsList is " + commandList);
        // As in startRecognition, a supplied Intent gains the extras in place, and null is
        // replaced by a new Intent.
        Intent param = (null == params ? new Intent() : params);
        param.putExtra("engine_type", RecognizerIntent.ENGINE_WAKE);
        param.putExtra("wake_scene", commandList);
        mRecEngine.startRecognize(param, SpeechRecognizerExt.this);
    }

    /**
     * 设置动态资源.
     * @param data 动态资源数据
     * @param params 资源参数
     */
    public void setDynamicResource(byte[] data, int[] params) {
        mRecEngine.queryIvwResult(data, params);
    }

    /**
     * Passes externally supplied audio, its length and the recorded time straight to the engine.
     */
    public void appendRecoData(byte[] buffer, int len, long recordedMs) {
        mRecEngine.onRecordData(buffer, len, recordedMs);
    }

    /**
     * 取消识别.
     * @param dynamicType 识别场景类型，暂时没有使用
     */
    public void canelDynamicRecognize(int dynamicType) {
        Logging.debug(TAG, "canelDynamicRecognize begin");
        mRecEngine.abortRecognize(this);
    }

    /**
     * 销毁引擎，目前不做任何处理.
     */
    public void destroy() {
    }

    @Override
    public void onBeginningOfSpeech() {
        // Engine speech begin and end are reported as onRecordStart and onRecordEnd; this class
        // never calls onSpeechStart or onSpeechEnd.
        mAsrListenerExt.onRecordStart();
    }

    @Override
    public void onEndOfSpeech() {
        mAsrListenerExt.onRecordEnd();
    }

    @Override
    public void onVolumeChanged(int volume) {
        mAsrListenerExt.onVolumeChanged(volume);
    }

    /**
     * Raw audio buffers from the engine are not forwarded.
     */
    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onError(int errorType) {
        // The integer error is stored as its decimal string, so 5 becomes "5".
        Error errorExt = new Error();
        errorExt.code = "" + errorType;
        mAsrListenerExt.onError(errorExt);
    }

    @Override
    public void onResults(List results) {
        // Only the first list element is used; it is cast to ViaAsrResult, whose engine value and
        // XML document become the AsrResult. A null or empty list sends nothing.
        if (results != null && results.size() > 0) {
            ViaAsrResult resultsExt = (ViaAsrResult)results.get(0);
            AsrResult result = (new AsrResult(resultsExt.getEngine(), resultsExt.getXmlDoc()));
            mAsrListenerExt.onResult(result);
        }
    }

    @Override
    public void onLocalOptionResults(List results) {
        // Same conversion as onResults, delivered as onLocalOptionResult.
        if (results != null && results.size() > 0) {
            ViaAsrResult resultsExt = (ViaAsrResult)results.get(0);
            AsrResult result = (new AsrResult(resultsExt.getEngine(), resultsExt.getXmlDoc()));
            mAsrListenerExt.onLocalOptionResult(result);
        }
    }

    /**
     * Search results and their error code are not forwarded.
     */
    @Override
    public void onSearchResults(List results, int errorCode) {
    }

    @Override
    public void onPartialResults(List results) {
        // Same conversion as onResults, delivered as onPartialResult.
        if (results != null && results.size() > 0) {
            ViaAsrResult resultsExt = (ViaAsrResult)results.get(0);
            AsrResult result = (new AsrResult(resultsExt.getEngine(), resultsExt.getXmlDoc()));
            mAsrListenerExt.onPartialResult(result);
        }
    }

    @Override
    public void onUploadCustomData(String contact, int errorCode, int requestId) {
        // Upload completion reuses onBuildFinish with contact as the ID and a null result;
        // requestId is dropped.
        mAsrListenerExt.onBuildFinish(contact, errorCode, null);
    }
}
