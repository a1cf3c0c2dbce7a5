/*
 * Accepts recognizer calls from any thread and turns init, grammar builds, lexicon updates and
 * starts into Message objects for one lazily started MessageThread. Audio data, stop and status
 * queries go straight to the AitalkEngine on the caller's thread. The shared status field links
 * the two sides: the message thread moves it through changeStatus, and appendData and endData
 * reach the engine only while it reads Running. setConfig must be called before any queued work
 * runs, because the message thread and setParameter both read config. startTime, set when a start
 * is queued, makes stopTalk and endData hold off during the first 500 ms of a session.
 */
package com.iflytek.yd.speech.aitalk.impl;

import android.os.Bundle;
import android.os.SystemClock;

import com.iflytek.yd.aitalk.Aitalk5;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.speech.aitalk.ExtendListener;
import com.iflytek.yd.speech.aitalk.Recognizer;
import com.iflytek.yd.speech.aitalk.RecognizerCallback;
import com.iflytek.yd.speech.aitalk.config.AitalkConfig;
import com.iflytek.yd.util.CommonUtil;

/**
 * Front end of the offline recognizer: every engine operation except stop, appendData and endData
 * is queued as a Message and run on one MessageThread, so init, build, lexicon and start never
 * overlap.
 */
public class AitalkRecognizer implements Recognizer {

    /**
     * After construction this field is written only through changeStatus, which is synchronized.
     * The query methods read it without locking.
     */
    AitalkStatus status = AitalkStatus.Uninit;

    AitalkEngine engine;
    /**
     * Holds the elapsedRealtime of the last queued start. It stays 0 until then, so the 500 ms
     * guard in stopTalk and endData does not trigger before the first start.
     */
    private long startTime = 0;

    private MessageThread mainThread;

    AitalkConfig config;
    RecognizerCallback callback;
    ExtendListener extendListener;
    /**
     * Handed to the engine on every start, it forwards engine events to whichever extendListener
     * is current.
     */
    ExtendListener nativeListener = new NativeListener(this);

    public AitalkRecognizer() {
        status = AitalkStatus.Uninit;
        engine = new AitalkEngine();
    }

    @Override
    public synchronized void init(RecognizerCallback callback) {
        if (null == mainThread) {
            startThread();
        }
        // Stored before the message is queued, so handleInit has it when it reports onInitFinish.
        this.callback = callback;
        Message message = new Message(this);
        message.what = Message.MSG_INIT;
        mainThread.enqueue(message);
    }

    public void setConfig(AitalkConfig config) {
        this.config = config;
    }

    @Override
    public int setParameter(String key, String value) {
        // Delegates to config, so setConfig must have been called first. Values the message thread
        // reads from config take effect at its next init or start.
        return config.setParameter(key, value);
    }

    @Override
    public void buildGrammar(Bundle bundle) {
        // Every queued entry point starts the thread lazily, so calls made before init still run.
        // handleBuild initializes the engine itself if status is Uninit.
        if (null == mainThread) {
            startThread();
        }
        Message message = new Message(this);
        message.what = Message.MSG_BUILD;
        // Bundle keys map to Message slots: grm_data (bytes) goes to data, caller to extra and
        // grm_id to extraTwo, which handleBuild reports back as the rule id.
        message.data = bundle.getByteArray("grm_data");
        message.extra = bundle.getString("caller");
        message.extraTwo = bundle.getString("grm_id");
        mainThread.enqueue(message);
    }

    @Override
    public void addLexicon(Bundle bundle) {
        if (null == mainThread) {
            startThread();
        }
        Message message = new Message(this);
        message.what = Message.MSG_ADD_LEXICON;
        String caller = bundle.getString("caller");
        String lexResStr = bundle.getString("lex_name");
        String[] lexItems = bundle.getStringArray("lex_item");
        // 词典id实际为int，来自上层的值都为String
        int lexId = CommonUtil.toInt(bundle.getString("lex_id"));
        int lexBaseId = CommonUtil.toInt(bundle.getString("lex_base_id"));
        String[] lexDependGrm = bundle.getStringArray("lex_depend_grm");
        message.data = lexResStr;
        message.extra = lexItems;
        message.extraTwo = lexDependGrm;
        message.caller = caller;
        message.baseId = lexBaseId;
        // lexId is only echoed back in onAddLexiconFinish; the engine receives baseId instead.
        message.lexId = lexId;
        mainThread.enqueue(message);
    }

    @Override
    public void startTalk(ExtendListener glistener, Bundle params) {
        int err = 0;

        Logging.info("AitalkEng", "startTalk __1___");

        if (null == mainThread) {
            startThread();
        }

        // Polls up to 10 times at 50 ms, about 500 ms in all, for a queued init to leave
        // Initiating. If init is still running after that, the check below reports 800051.
        if (AitalkStatus.Initiating == status) {
            // 等待正在进行的初始化线程
            for (int i = 0; i < 10; i++) {
                SystemClock.sleep(50);
                if (AitalkStatus.Initiating != status) {
                    break;
                }
            }

            Logging.info("AitalkEng", "startTalk __1.1___wait init OK.");
        }

        if (glistener != null) {
            // The checks run in order and each later match overwrites err. A null params (800020)
            // therefore wins over a missing native library (800052), which wins over a state
            // error.
            if ((AitalkStatus.Building == status)
                    || (AitalkStatus.Initiating == status)) {
                // 引擎正在构建、初始化，错误
                err = 800051;
            } else if (AitalkStatus.Running == status) {
                // 正在识别，返回识别正在进行中
                err = 800011;
                // A session that is already Running is stopped here, but the call still fails with
                // the error code and the new listener is not installed.
                engine.stop();
            }

            // 检查语音识别so是否加载成功
            if (!Aitalk5.isJniLoaded()) {
                err = 800052;
            }

            // 参数错误
            if (params == null) {
                err = 800020;
            }

            if (err > 0) {
                glistener.onError(err);
            } else {
                // Installed only after every check has passed; NativeListener forwards engine
                // events to this listener.
                this.extendListener = glistener;

                Message message = new Message(this);
                message.what = Message.MSG_START;
                String grm = params.getString("focus");
                String caller = params.getString("caller");
                message.data = grm;
                message.extra = caller;

                // An empty focus grammar fails after the listener is already installed. No message
                // is queued, so startTime stays unchanged.
                if (CommonUtil.isEmpty(grm)) {
                    glistener.onError(800053);
                } else {
                    mainThread.enqueue(message);
                    Logging.info("AitalkEng", "startTalk __1.3___ " + grm);
                    startTime = SystemClock.elapsedRealtime();
                }
            }
        } else {
            Logging.info("AitalkEng", "startTalk __1.2___listener null");
        }
    }

    @Override
    public boolean isIdle() {
        Logging.debug("AitalkEng", "isIdle " + status);
        return (AitalkStatus.Idle == status);
    }

    @Override
    public boolean isRunning() {
        Logging.debug("AitalkEng", "isRunning " + status);
        return (AitalkStatus.Running == status);
    }

    @Override
    public boolean isInitialized() {
        // Initiating, Idle, Running and Building all count as initialized.
        return (AitalkStatus.Uninit != status);
    }

    @Override
    public boolean isJniLoaded() {
        return Aitalk5.isJniLoaded();
    }

    @Override
    public void stopTalk(ExtendListener listener) {
        if (null == mainThread) {
            Logging.error("AitalkEng", "stopTalk NULL mMainThread");
        } else {
            // 距离开始识别不足500ms时先等待
            long curTime = SystemClock.elapsedRealtime();
            // Sleeps a full 500 ms, not the remainder. A stop issued 200 ms after start therefore
            // reaches the engine about 700 ms after the start.
            if ((curTime - startTime) < 500) {
                SystemClock.sleep(500);
            }
            // Goes to the engine directly rather than through the queue, because the message
            // thread stays inside engine.start for as long as status is Running.
            engine.stop();
        }
    }

    @Override
    public int appendData(byte[] buffer, int length) {
        // Returns 800014 when there is no message thread or no Running session. Otherwise it
        // returns the engine's own result, and a non-zero result is logged.
        int ret = 800014;
        if (null == mainThread) {
            Logging.error("AitalkEng", "appendData NULL mMainThread");
        } else if (AitalkStatus.Running == status) {
            ret = engine.appendData(buffer, length);
            if (ret != 0) {
                Logging.error("AitalkEng", "appendData  ret" + ret);
            }
        } else {
            Logging.error("AitalkEng", "appendData  mStatus error." + status);
        }
        return ret;
    }

    @Override
    public int endData() {
        // Stays -1 when endData is called while no session is Running.
        int ret = -1;
        if (null == mainThread) {
            Logging.error("AitalkEng", "endData NULL mMainThread");
            ret = 800014;
        } else {
            // 距离开始识别不足500ms时先等待
            long curTime = SystemClock.elapsedRealtime();
            if ((curTime - startTime) < 500) {
                SystemClock.sleep(500);
            }
            if (AitalkStatus.Running == status) {
                // 提高线程优先级
                mainThread.setPriority(Thread.MAX_PRIORITY);
                ret = engine.endData();
                Logging.error("AitalkEng", "endData ret=" + ret);
            } else {
                Logging.error("AitalkEng", "endData  mStatus error." + status);
            }
        }
        return ret;
    }

    /**
     * Transition rules: Initiating only from Uninit or Idle, Running and Building only from Idle,
     * Idle from anything but Uninit, and Uninit from anything. A rejected change leaves status as
     * it was and returns false; for example, Building to Running returns false and status stays
     * Building.
     */
    synchronized boolean changeStatus(AitalkStatus newStatus) {
        boolean ret = true;

        Logging.info("AitalkEng", "changeStatus " + status + " ==>" + newStatus);
        if ((newStatus == AitalkStatus.Initiating)
                && (status != AitalkStatus.Idle)
                && status != AitalkStatus.Uninit) {
            ret = false;
            Logging.info("AitalkEng", " changeStatus error " + status);
        } else if ((newStatus == AitalkStatus.Running)
                && (status != AitalkStatus.Idle)) {
            ret = false;
            Logging.info("AitalkEng", " changeStatus error " + status);
        } else if ((newStatus == AitalkStatus.Building)
                && (status != AitalkStatus.Idle)) {
            ret = false;
            Logging.info("AitalkEng", " changeStatus error " + status);
        } else if ((newStatus == AitalkStatus.Idle)
                && (status == AitalkStatus.Uninit)) {
            ret = false;
            Logging.info("AitalkEng", " changeStatus error " + status);
        }

        if (ret) {
            status = newStatus;
        }

        return ret;
    }

    /**
     * The null check under the recognizer's lock means concurrent first callers share one thread.
     * The thread is named and started before the caller enqueues to it.
     */
    private synchronized void startThread() {
        if (null == mainThread) {
            mainThread = new MessageThread(this);
            mainThread.setName("Aitalk4RunThread");
            mainThread.start();
        }
    }
}
