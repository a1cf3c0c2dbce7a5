/*
 * Runs queued recognizer requests in arrival order on one thread that blocks on a
 * LinkedBlockingQueue. Each handler moves the owner's status through changeStatus around an
 * AitalkEngine call. Results are reported through owner.callback or owner.extendListener. Build,
 * lexicon and start first initialize the engine if status is still Uninit, so they work without a
 * prior init message. Init itself releases the engine and initializes it again.
 */
package com.iflytek.yd.speech.aitalk.impl;

import java.util.concurrent.LinkedBlockingQueue;

import com.iflytek.yd.log.Logging;
import com.iflytek.yd.thread.BaseThread;

class MessageThread extends BaseThread {
    private LinkedBlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
    final AitalkRecognizer owner;

    MessageThread(AitalkRecognizer recognizer) {
        this.owner = recognizer;
    }

    public void enqueue(Message message) {
        // LinkedBlockingQueue built with its default constructor is unbounded, so add does not
        // block the calling thread.
        this.queue.add(message);
    }

    @Override
    protected void threadProc() {

        // take blocks while the queue is empty. An interrupt is only logged, and the loop ends
        // only once running is false.
        while (this.running)
            try {
                Message message = this.queue.take();
                dispatch(message);
            } catch (InterruptedException e) {
                Logging.debug("AitalkEng", "threadProc exit InterruptedException");
            }

    }

    private void dispatch(Message message) {
        switch (message.what) {
            case Message.MSG_INIT:
                handleInit(message);
                break;
            case Message.MSG_BUILD:
                handleBuild(message);
                break;
            case Message.MSG_ADD_LEXICON:
                handleAddLexicon(message);
                break;
            case Message.MSG_START:
                handleStart(message);
                break;
            case Message.MSG_RELEASE:
                handleRelease();
                break;
            case Message.MSG_CHECK_INIT:
                checkAndInit();
                break;
            default:
                Logging.error("AitalkEng", "processMessage error " + message.what);
        }
    }

    private void handleInit(Message message) {

        Logging.debug("AitalkEng", "onInitAitalk begin ");

        if (null != owner.engine) {
            owner.engine.release();
        }

        // Unlike checkAndInit, this path also runs when status is already Idle, re-initializing
        // the engine after the release above.
        owner.changeStatus(AitalkStatus.Initiating);

        int ret = initEngine();

        if (ret != 0) {
            owner.changeStatus(AitalkStatus.Uninit);
        } else {
            owner.changeStatus(AitalkStatus.Idle);
        }

        if (null != owner.callback) {
            owner.callback.onInitFinish(ret);
        }

        Logging.debug("AitalkEng", "onInitAitalk end ");
    }

    private void handleBuild(Message message) {

        // 先检查是否需要初始化
        checkAndInit();

        byte[] rule = (byte[]) message.data;
        String caller = (String) message.extra;
        String ruleid = (String) message.extraTwo;
        int ret = -1;

        // If checkAndInit failed, status is still Uninit, so the change to Building is refused and
        // onBuildFinish reports -1 without calling the engine.
        if (owner.changeStatus(AitalkStatus.Building)) {
            ret = owner.engine.buildGrammar(rule, caller);
            // Status returns to Idle whatever buildGrammar returned, so a failed build does not
            // block later requests.
            owner.changeStatus(AitalkStatus.Idle);

        }

        if (null != owner.callback) {
            owner.callback.onBuildFinish(ruleid, ret, caller);
        }
    }

    private void handleAddLexicon(Message message) {
        checkAndInit();

        String lexName = (String) message.data;
        String[] lexItems = (String[]) message.extra;
        String[] dependGrm = (String[]) message.extraTwo;
        String caller = (String) message.caller;
        int baseId = message.baseId;
        int lexId = message.lexId;
        int ret = -1;

        if (owner.changeStatus(AitalkStatus.Building)) {
            ret = owner.engine.addLexicon(lexName, lexItems, baseId, dependGrm, caller);
            owner.changeStatus(AitalkStatus.Idle);
        }

        if (null != owner.callback) {
            // lexId is reported back as its decimal string; for example, 7 becomes 7 in text.
            owner.callback.onAddLexiconFinish(Integer.toString(lexId), ret, caller);
        }
    }

    private void handleStart(Message message) {

        Logging.debug("AitalkEng", "onStartAitalk begin ");

        checkAndInit();

        String grm = (String) message.data;
        String caller = (String) message.extra;
        int err = 800014;

        // 是否初始化完成
        if (AitalkStatus.Uninit == owner.status) {
            err = 800016;

        }

        if (owner.changeStatus(AitalkStatus.Running)) {
            // Status stays Running while engine.start runs, which is the window in which
            // appendData and endData reach the engine. endData can raise this priority-2 setting;
            // the next line resets it.
            setPriority(2);// 降低线程优先级
            owner.engine.setInputType(owner.config.getInputType());
            owner.engine.setValid(owner.config.isValid());
            owner.engine.start(grm, owner.nativeListener, caller);
            setPriority(BaseThread.NORM_PRIORITY);
            owner.changeStatus(AitalkStatus.Idle);
        } else {
            // startTalk installed extendListener before it queued this message.
            owner.extendListener.onError(err);
        }
        Logging.debug("AitalkEng", "onStartAitalk end ");
    }

    private void handleRelease() {
        Logging.debug("AitalkEng", "onReleaseAitalk begin ");
        // changeStatus always accepts Uninit, so the engine is always released here.
        if (owner.changeStatus(AitalkStatus.Uninit)) {
            owner.engine.release();
        }
        Logging.debug("AitalkEng", "onReleaseAitalk end ");
    }

    private int checkAndInit() {
        int ret = 0;
        // Unlike handleInit, it neither releases the engine first nor calls onInitFinish; the
        // outcome shows only in status.
        if (owner.status == AitalkStatus.Uninit) {
            Logging.debug("AitalkEng", "checkAndInit begin ");

            owner.changeStatus(AitalkStatus.Initiating);
            ret = initEngine();

            if (ret != 0) {
                owner.changeStatus(AitalkStatus.Uninit);
            } else {
                owner.changeStatus(AitalkStatus.Idle);
            }

            Logging.debug("AitalkEng", "checkAndInit end ");
        }
        return ret;
    }

    private int initEngine() {
        // All four init arguments come from owner.config, so setConfig must run before any message
        // is handled.
        return owner.engine.init(owner.config.getLanguage(),
                owner.config.getResPath(), owner.config.getVersion(),
                owner.config.getGrmPath());
    }

}
