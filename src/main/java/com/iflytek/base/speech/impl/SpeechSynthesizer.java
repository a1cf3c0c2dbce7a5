/*
 * Speaks text through one shared instance that queues each request onto a worker thread and sends
 * it either to a local engine (aisoundEngine) or to a cloud engine (ttsEngine). speak() wraps the
 * text in a TTS_ADD message, and MessageThread handles messages one at a time, calling
 * speakInternal or speakWithMsc; it also falls back to speakWithMsc when local init fails. Local
 * audio arrives through onAudioOutput, while cloud audio is cut into chunks by MscPlayerThread,
 * which then feeds the same onAudioOutput. All paths share the status field: pause and resume
 * switch it between RUNNING and PAUSE and wake writers blocked on resumeCondition. stopPlayback
 * sets STOPPING, so the active request ends with an interrupted callback instead of a completed
 * one.
 */
package com.iflytek.base.speech.impl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.base.speech.interfaces.ISpeechSynthesizer;
import com.iflytek.base.speech.interfaces.ISynthesizerListener;
import com.iflytek.yd.speech.SpeechEngine;
import com.iflytek.yd.speech.aisound.AisoundCallbackListener;
import com.iflytek.yd.speech.aisound.AisoundEngineApi;
import com.iflytek.yd.speech.msc.factory.MscFactory;
import com.iflytek.yd.speech.msc.interfaces.IMscTtsEngine;
import com.iflytek.yd.speech.msc.interfaces.IMscTtsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation for ISpeechSynthesizer
 * 本地合成使用Aisound引擎，云端合成以及Aisound初始化失败时使用MSC合成引擎
 * 两种合成方式在调用接口上有区别
 * */
public class SpeechSynthesizer implements ISpeechSynthesizer,
		AisoundCallbackListener {
	/**
	 * 合成状态，切换规则：
	 * UNINIT(初始状态或release()) <--> IDLE(init()调用成功或speak()结束) <--> RUNNING(speak())
	 * RUNNING--->PAUSE(pauseSpeak()) ---> RUNNING(resumeSpeak())
	 * */
	public enum TtsStatus {
		/**
		 * STOPPING is set only by stopPlayback. The finally blocks of both speak paths check for
		 * it and then skip the completion callback and the buffered play-mode-100 write.
		 */
		UNINIT, IDLE, RUNNING, PAUSE, STOPPING
	}

	/** aisound initialized distinguish */
	boolean initialized = false;

	// if initialize fail ,use msc engine

	private Context context = null;
	/**
	 * A single worker thread, started from the constructor, that runs every queued request in
	 * order.
	 */
	private MessageThread messageThread = null;
	/**
	 * The listener of the request now playing. Progress, begin and completion callbacks go to it,
	 * and checkListener compares callers against it.
	 */
	ISynthesizerListener listener = null;
	com.iflytek.base.audio.PcmPlayer player = null;
	IMscTtsEngine ttsEngine;
	AisoundEngineApi aisoundEngine;
	/**
	 * Gathers all synthesized audio when play mode is 100, so it can be played in one write once
	 * synthesis ends. Stopping discards it.
	 */
	private ByteArrayOutputStream audioBuffer;
	/**
	 * Replaced on each enqueueSpeak, so a request handled later reads the parameters of the most
	 * recently queued request.
	 */
	TtsParams ttsParams = new TtsParams();

	/**
	 * Read and written from the caller's thread, the message thread and the player thread; each
	 * audio path checks it before it writes.
	 */
	TtsStatus status = TtsStatus.UNINIT;

	private static SpeechSynthesizer instance = null;
	/**
	 * Result of the last local init. It starts at 0, so isAvailable reports true before any init
	 * has run.
	 */
	private int errorCode = 0;
    /**
     * Last progress value reported, used to drop repeated progress callbacks.
     */
    private int lastProgress = 0;
	
	/**
	 * Guards pausing: writers in onAudioOutput and MscPlayerThread wait on resumeCondition while
	 * status is PAUSE, and notifyResumeWaiters signals them.
	 */
	final ReentrantLock lock = new ReentrantLock();
	final Condition resumeCondition = lock.newCondition();

	/**
	 * Creates the instance lazily on first call; later calls ignore the context argument.
	 */
	public static SpeechSynthesizer getInstance(Context context) {
        if(instance == null) {
            instance = new SpeechSynthesizer(context.getApplicationContext());
        }
		return instance;
	}

	/**
	 * Keeps only the application context and starts the message thread. Engines are built later,
	 * on the first message that needs them.
	 */
	private SpeechSynthesizer(Context context) {
		super();
        this.context = context.getApplicationContext();
        startMessageThread();
	}

    /**
     * Builds both engines and then runs local init. The init() call does not come back here when
     * createAisoundEngine has returned an engine, because aisoundEngine is already set by then.
     */
    final void initEngine() {
        com.iflytek.base.speech.config.MscSettings.init(context);
        aisoundEngine = SpeechEngine.createAisoundEngine(context, context.getFilesDir()
                .getParent()
                + "/", com.iflytek.base.util.ResourceUtil.getResourcePath(context, "aisound"));
        // The 10000 argument and the config object are passed to the factory as they are.
        ttsEngine = MscFactory.createMscTtsEngine(
                com.iflytek.base.speech.config.SpeechSettings.getInstance(context).getMscInitParams(), 10000,
                com.iflytek.base.speech.config.MscSettings.getTtsConfig());
        // Status becomes IDLE even if the local init that follows fails.
        setStatus(TtsStatus.IDLE);
        init();
    }

	/**
	 * Stores the local init result in errorCode, which isAvailable reads, and logs the two result
	 * codes that the log message marks as missing resources.
	 */
	private int checkInitResult() {
        errorCode = initTts();
		if (errorCode == 32776
				|| errorCode == 32777) {
            com.iflytek.yd.log.Logger.error("SPEECH_SpeechSynthesizer","initAisound error | no resource");
		}
        return errorCode;
	}

	/**
	 * 返回初始化结果
	 * 
	 **/
    final boolean init() {
        // initialized is cleared first, so a failed init leaves the local path marked unavailable
        // and handleMessage uses the cloud path.
        boolean ret = false;
		initialized = false;
        if(aisoundEngine == null) {
            initEngine();
        }

        if(checkInitResult() == 0) {
            initialized = true;
            ret = true;
        }

		return ret;
	}


	/**
	 * Runs the local engine init while holding the monitor of the current status value. Status
	 * moves to IDLE only when init returns 0.
	 */
	private int initTts() {
		
		int ret = 0;
		
		synchronized (status) {
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","init tts");
			ret = aisoundEngine.init(context);
			if (0 == ret) {
				setStatus(TtsStatus.IDLE);
			}
		}
		
		return ret;
		
	}

	/**
	 * Returns the shared status value.
	 */
	public TtsStatus getStatus() {
		synchronized (status) {
			return status;
		}
	}
	/**
	 * Reflects only the last local init result; it says nothing about the cloud engine.
	 */
	public boolean isAvailable() {
		return errorCode == 0;
	}
    /**
     * Each request gets a new PcmPlayer built for the requested stream type, and the previous
     * player is released first.
     */
    private void resetPlayer(int streamId) {
        if(player != null) {
            player.release();
            player = null;
        }
        player = new com.iflytek.base.audio.PcmPlayer(context,
                streamId, 16000);
    }
    /**
     * Each notify helper skips a null listener and catches exceptions from the listener, so a
     * failing callback cannot end the thread that made it.
     */
    private void notifyInterrupted(final ISynthesizerListener listener) {
        if(listener != null) {
            try {
                listener.onInterruptedCallback();
            } catch (Exception e) {
             e.printStackTrace();
            }
        }
    }
    /**
     * Status is set to IDLE before the callback runs, so a listener that calls speak from the
     * callback sees the synthesizer as idle.
     */
    private void notifyCompleted(final ISynthesizerListener listener, int error) {
        setStatus(TtsStatus.IDLE);
        if(listener != null) {
            try {
                com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","sendCompletedCallback | error = " + error);
                listener.onPlayCompletedCallBack(error);
            } catch (Exception e) {
             e.printStackTrace();
            }
        }
    }

    private void notifyBegin(final ISynthesizerListener listener) {
        if(listener != null) {
            try {
                listener.onPlayBeginCallBack();
            } catch (Exception e) {
             e.printStackTrace();
            }
        }
    }

    private void notifyPause(final ISynthesizerListener listener) {
        if(listener != null) {
            try {
                listener.onPlayPauseCallBack();
            } catch (Exception e) {
             e.printStackTrace();
            }
        }
    }
    private void notifyResume(final ISynthesizerListener listener) {
        if(listener != null) {
            try {
                listener.onPlayResumeCallBack();
            } catch (Exception e) {
             e.printStackTrace();
            }
        }
    }
    /**
     * procBegin is an offset into the text, and textLength is twice the character count. For
     * example, 10 characters give totalLen 20, and procBegin 5 gives progress 25. Values that are
     * zero or negative, and repeats of the last value, are dropped.
     */
    private void notifyProgress(final ISynthesizerListener listener, int procBegin) {
        if (lastProgress != procBegin && procBegin > 0) {
            lastProgress = procBegin;
            int totalLen = messageThread.getTextLength();

            int progress = 0;
            // An offset past totalLen, or an empty text, reports 0 and not a value above 100.
            if (procBegin <= totalLen && procBegin > 0 && totalLen > 0) {
                progress = (procBegin * 100) / totalLen;
            }
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer", "sendProcessCallback |  totalLen="
                    + totalLen + " procBegin=" + procBegin + " progress="
                    + progress);
            if(listener != null) {
                try {
                    listener.onProgressCallBack(progress);
                } catch (Exception e) {
                 e.printStackTrace();
                }
            }
        }

    }
    /**
     * Does nothing if the thread already exists, so only one worker ever consumes the queue.
     */
    private void startMessageThread() {
        if (messageThread == null) {
            messageThread = new MessageThread(this);
            messageThread.setPriority(Thread.NORM_PRIORITY);
            messageThread.start();
        }

    }

    /**
     * The parameters are stored on the instance right away, not carried in the message. Exceptions
     * are only printed, so speak() never throws from here.
     */
    private void enqueueSpeak(String text, Bundle params,
                              ISynthesizerListener ttsListener, TtsOptions options) {
        try {
            ttsParams = new TtsParams();
            ttsParams.setParams(params);
            ttsParams.setOptions(options);

            TtsMessage message = new TtsMessage(this);
            message.type = TtsMessageType.TTS_ADD;
            message.payload = text;
            messageThread.enqueueMessage(message, ttsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	final int stopPlayback(final ISynthesizerListener listener) {

		int ret = 0;
        com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer", "tts status = " + status);

		// The status is captured before it is overwritten, because the interrupt and wake-up
		// decisions below depend on the state before the stop.
		TtsStatus currentStatus = status;
		
		try {
			setStatus(TtsStatus.STOPPING);
            com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer","ttsStop current time = " + System.currentTimeMillis());

			// A writer blocked in a paused state would otherwise wait forever. Once woken, it sees
			// STOPPING and exits its wait loop.
			if(currentStatus == TtsStatus.PAUSE) {
				notifyResumeWaiters();
			}

			if (player != null)
				player.stop();

			// Queued texts are dropped too, so stopping cancels pending requests as well as the
			// current one.
			if (messageThread != null)
				messageThread.clearQueue();

			if (initialized && aisoundEngine != null)
				ret = aisoundEngine.stop();

			if (ttsEngine != null)
				ttsEngine.stop();

			if (audioBuffer != null) {
				audioBuffer.flush();
				audioBuffer.close();
				audioBuffer = null;
			}

	
			// Only a request that was actually playing or paused gets the interrupted callback;
			// stopping an idle synthesizer sends nothing.
			if (currentStatus == TtsStatus.RUNNING || currentStatus == TtsStatus.PAUSE) {
				notifyInterrupted(listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Any nonzero result from the local engine's stop becomes -1 for callers.
        if(ret != 0) {
            ret = -1;
        }
		return ret;
	}

	/**
	 * True only in RUNNING. A paused request reports false. The listener argument is not used.
	 */
	private boolean checkSpeaking(ISynthesizerListener listener) {
		boolean found = status == TtsStatus.RUNNING;
		if (found) {
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","isTtsSpeaking | true");
		} else {
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","isTtsSpeaking | false");
		}
		return found;
	}

	/**
	 * Stops any playback, destroys both engines and the player, and returns to UNINIT. The next
	 * TTS_ADD rebuilds the engines through initEngine.
	 */
	final int release() {

		try {
			stopPlayback(listener);
			if (aisoundEngine != null) {
				aisoundEngine.destroy();
				aisoundEngine = null;
			}

			// The field is cleared before the factory releases its engine, so no code running
			// after this point uses the released engine.
			if (ttsEngine != null) {
				ttsEngine = null;
				MscFactory.releaseMscTtsEngine();
			}

			if (player != null) {
				player.release();
				player = null;
			}
			setStatus(TtsStatus.UNINIT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

    /**
     * Runs one local request on the message thread. After aisoundEngine.speak returns, the finally
     * block plays any buffered audio, sends completion unless the request was stopped, and returns
     * status to IDLE.
     */
    private int speakInternal(String text, ISynthesizerListener listener){
        int ret = 0;
        setStatus(TtsStatus.RUNNING);
        try {
            this.listener = listener;
            notifyBegin(this.listener);
            resetPlayer(ttsParams.getStreamType());
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","speak text = " + text);
            // Each 0–100 parameter maps linearly onto the range -32767..32767. For example, 0
            // gives -32767, 50 gives 0 (50 × 655.34 = 32767), and 100 gives 32767. A speed of 0 or
            // less is not mapped and stays 0.
            int speed = 0;
            if (ttsParams.getSpeed() > 0) {
                speed = (int) (ttsParams.getSpeed() * 655.34 - 32767);
            }
            int pitch = (int) (ttsParams.getPitch() * 655.34 - 32767);
            int volume = (int) (ttsParams.getVolume() * 655.34 - 32767);
            Bundle aiSoundParams = new Bundle();
            aiSoundParams.putInt("pitch", pitch);
            aiSoundParams.putInt("speed", speed);
            aiSoundParams.putInt("volume", volume);
            aiSoundParams.putInt("role_cn", TtsParams.Roles.getRoleId(ttsParams.getRole()));
            aiSoundParams.putInt("role_en", TtsParams.Roles.getRoleId(ttsParams.getRole()));
            ret = aisoundEngine.speak(text, aiSoundParams, this);
        } catch (Exception e) {
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","", e);
        } finally {
            // A stopped request already received its interrupted callback in stopPlayback, so it
            // gets no completion callback.
            if (status != TtsStatus.STOPPING) {
                // In play mode 100, onAudioOutput only buffered the audio, so all of it is written
                // to the player here in one call.
                if (100 == ttsParams.getPlayMode() && audioBuffer != null && player != null && status == TtsStatus.RUNNING) {
                    com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","play data size = " + audioBuffer.toByteArray().length);
                    player.write(audioBuffer.toByteArray().length, audioBuffer.toByteArray());

                    try {
                        if (audioBuffer != null) {
                            audioBuffer.flush();
                            audioBuffer.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    audioBuffer = null;
                }
                notifyCompleted(this.listener, ret);
            }
            // Status is forced back to IDLE even after a stop, so STOPPING never outlasts the
            // request.
            if (getStatus() != TtsStatus.IDLE) {
                setStatus(TtsStatus.IDLE);
            }

            if (player != null)
                player.stop();
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","tts status = " + status);
        }
        return ret;
    }
	/**
	 * Runs one cloud request on the message thread. A new MscPlayerThread is started first to
	 * consume audio. ttsEngine.speak then delivers data through onAudioGet, and after it returns
	 * this method waits for the player thread to drain before completing.
	 */
	private int speakWithMsc(String text, ISynthesizerListener listener) {
		int ret = 0;
		
		com.iflytek.base.speech.config.MscSettings.setTtsParams(ttsParams);
		com.iflytek.yd.log.TimeLogger.reset();
		setStatus(TtsStatus.RUNNING);
		com.iflytek.yd.log.TimeLogger.debug("SPEECH_SpeechSynthesizer","startMscSpeak begin:" + text);
		
		// This local player shadows the PcmPlayer field. Inside this method, player is the
		// chunking thread and this.player is the audio output.
		MscPlayerThread player = new MscPlayerThread(this);
		player.start();
		
		try {
			this.listener = listener;
			resetPlayer(ttsParams.getStreamType());

			IMscTtsListener ttsListener = new IMscTtsListener() {

				@Override
				public void onLastTrafficFlow(int progress, int procBegin) {
				}

				@Override
				public boolean onAudioGet(byte[] data, int len) {

                    // Audio that arrives after a stop is ignored. The return value is true in
                    // every case.
                    if (status == TtsStatus.RUNNING
                            || status == TtsStatus.PAUSE) {

                        if (ttsParams.getAudioListener() != null) {
                            ttsParams.getAudioListener().onAudioData(data, data.length);
                            // Setting a nonzero position here keeps the timeout watchdog from
                            // cancelling the request when audio goes to the external listener
                            // instead of the player thread.
                            player.position = len;
                        } else {
                            player.addAudio(data, len);
                        }
                    }

                    return true;
				}
			};

			ret = ttsEngine.speak(text, ttsListener, 1);
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","startMscSpeak speak finish ret = " + ret);
			// Flushes the last held-back chunks and queues the empty end marker, so the player
			// thread can finish.
			player.endAudioData();
			// 等待播放线程播完剩余音频
			while (player.isRunning() && (status == TtsStatus.RUNNING
					|| status == TtsStatus.PAUSE)) {
				// Polls every 10 ms until the player thread stops or a stop or completion changes
				// the status.
				Thread.sleep(10L);
			}
			// After draining, it waits another 200 ms while the request is still active and then
			// reports completion.
			if (status == TtsStatus.RUNNING
					|| status == TtsStatus.PAUSE) {
				Thread.sleep(200L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","startMscSpeak end status = " + status);
			// The player thread is stopped before any callback, so it writes no audio after
			// completion; the watchdog ends with the request, so it cannot stop a later one.
			player.stopThread(0);
			if (player.timeoutTimer != null)
				player.timeoutTimer.cancel();

			if (status != TtsStatus.STOPPING) {
				// Play mode 100 collected the cloud audio in audioBuffer; it is played in one call
				// here, as speakInternal does.
				if (100 == ttsParams.getPlayMode() && audioBuffer != null && this.player != null && status == TtsStatus.RUNNING)
					this.player.write(audioBuffer.size(), audioBuffer.toByteArray());
				audioBuffer = null;
				// ret becomes the watchdog's code only when the timer cancelled the request;
				// otherwise the engine's own result is reported.
				if (player.errorCode == 800024){
					ret = player.errorCode;
				}
				notifyCompleted(this.listener, ret);
			}
			if (getStatus() != TtsStatus.IDLE) {
				setStatus(TtsStatus.IDLE);
			}

			if (this.player != null)
				this.player.stop();
		}

		return ret;

	}

	/**
	 * Plain assignment with no lock or notification. Waiters on resumeCondition are woken only
	 * through notifyResumeWaiters.
	 */
	private void setStatus(TtsStatus status) {
		this.status = status;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////// interface to external//////////////
	// ///////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public synchronized void speak(String text, Bundle params,
			final ISynthesizerListener listener) {
        com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","ISpeechSynthesizer | speak");

		// Empty or null text is only logged, and no callback is sent to the listener.
		if (TextUtils.isEmpty(text))
        {
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","ISpeechSynthesizer | speak text length=0");
        }
		else {
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","speak ttsListener = " + listener);
			enqueueSpeak(text, params, listener, null);
		}
	}

	@Override
	public boolean isSpeaking(ISynthesizerListener listener) {
		com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","ISpeechSynthesizer | isSpeaking");
		return checkSpeaking(listener);
	}
    /**
     * Returns -1 only when another request owns playback. Otherwise it returns 0, even when
     * nothing was running and no pause took place.
     */
    @Override
    public int pauseSpeak(ISynthesizerListener listener) {
        int ret = -1;
        com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer","---->> pauseSpeak() currentStatus = " + status);
        if (-1 != checkListener(listener)) {
            // Writers check status in their loops and block on the next chunk; no engine call is
            // made to pause.
            if (status == TtsStatus.RUNNING) {
                com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer", "tts paused");
                status = TtsStatus.PAUSE;
                notifyPause(listener);
            }
            ret = 0;
        }
        return ret;
    }

    /**
     * Same listener rule as pauseSpeak. Only a paused request is resumed, and the blocked writers
     * are woken after the resume callback.
     */
    @Override
    public int resumeSpeak(ISynthesizerListener listener) {
        int ret = -1;
        com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer","---->> resumeSpeak() currentStatus = " + status);
        if (-1 != checkListener(listener)) {
            if (status == TtsStatus.PAUSE) {
                com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer","tts resume ");
                status = TtsStatus.RUNNING;
                notifyResume(listener);
                notifyResumeWaiters();
            }
            ret = 0;
        }
        return ret;
    }
    /**
     * signalAll is used because both onAudioOutput and MscPlayerThread may be waiting on the same
     * condition.
     */
    private void notifyResumeWaiters() {
        lock.lock();
        try {
            resumeCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }
    /**
     * A null caller or a null current listener always passes. The call is refused only when two
     * different non-null listeners are given.
     */
    private int checkListener(ISynthesizerListener listener) {
        int ret = 0;
        if (this.listener != null && listener != null && this.listener != listener) {
            com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer", this.listener + " != " + listener);
            ret = -1;
        }
        return ret;
    }
	/**
	 * Refuses with -1 when the caller's listener does not own playback; otherwise returns the
	 * stopPlayback result.
	 */
	@Override
	public synchronized int stopSpeak(ISynthesizerListener listener) {

        com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer","ISpeechSynthesizer | stop speak tts listener = " + listener);
		int ret = checkListener(listener);
        if (-1 != ret) {
            ret = stopPlayback(listener);
        }
        return ret;

	}
	/**
	 * Skips the listener check, and because it passes null to stopPlayback, no interrupted
	 * callback is sent.
	 */
	public synchronized int forceStopSpeak() {
        com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer","forceStopSpeak begin");
		return stopPlayback(null);
	}

	/**
	 * Engine progress goes to whichever listener owns the current request.
	 */
	@Override
	public void onProgress(int procBegin) {
		notifyProgress(listener, procBegin);
	}

	/**
	 * Receives audio from the local engine callback and from MscPlayerThread. An external audio
	 * listener takes priority and gets the data without pause handling; otherwise play mode 100
	 * buffers the data and any other mode writes it to the player.
	 */
	@Override
	public void onAudioOutput(byte[] audio, int sampleCount) {
		if (ttsParams.getAudioListener() != null) {
			ttsParams.getAudioListener().onAudioData(audio, audio.length);
		} else {
			// Buffered audio is played later by the finally block of speakInternal or
			// speakWithMsc.
			if (ttsParams.getPlayMode() == 100) {

				if (audio != null) {
					if (audioBuffer == null) {
						audioBuffer = new ByteArrayOutputStream();
					}

					try {
						audioBuffer.write(audio);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

			} else {
				if (player != null) {

					lock.lock();
					try {
						// While paused, the player is paused and the writing thread waits, which
						// releases the lock. A stop sets STOPPING and wakes it, and the data is
						// then dropped.
						while (status == TtsStatus.PAUSE) {
							com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer","onOutPutCallBack() blocked");
							try {
								player.pause();
								resumeCondition.await();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The status is checked again after the wait, so data that arrives during
						// a stop is never written.
						if (status == TtsStatus.RUNNING) {
							player.write(audio.length, audio);

							// On the cloud path, sampleCount carries the chunk's text position, so
							// progress works the same way for both engines.
							notifyProgress(listener, sampleCount);

						}
					} finally {
						lock.unlock();
					}
				}
			}
		}
	}

	@Override
	public void onStatusMessage(int percent, String buffer) {
	}

	/**
	 * Message kinds read by handleMessage: local engine init, text to speak, and release.
	 */
	enum TtsMessageType {
		AISOUND_INIT, TTS_ADD, UNINIT
    }

	/**
	 * For TTS_ADD, payload holds the text to speak.
	 */
	static class TtsMessage {
		public TtsMessageType type;
		public Object payload;
        final SpeechSynthesizer synthesizer;
		TtsMessage(SpeechSynthesizer synthesizer) {
			super();
			this.synthesizer = synthesizer;
		}
	}

	/**
	 * Plays cloud audio for one request. addAudio cuts incoming data into chunks tagged with a
	 * text position, threadProc takes the chunks in order and passes them to onAudioOutput, and a
	 * one-shot timer cancels the request if no position has arrived before the timeout.
	 */
	static class MscPlayerThread extends com.iflytek.yd.thread.BaseThread {

		private final LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<byte[]>();
		/**
		 * Chunks from the latest addAudio call are held here until the next call or endAudioData.
		 * They are then queued with the position that came with them.
		 */
		private List<byte[]> pendingChunks = new ArrayList<byte[]>();
		/**
		 * Keyed by array identity, because byte[] uses identity equality, so each chunk keeps its
		 * own position even if two chunks hold the same bytes.
		 */
		private Map<byte[], Integer> chunkPositions = Collections.synchronizedMap(new HashMap<byte[], Integer>());
		/**
		 * Last position reported by the engine. The watchdog treats 0 as meaning that no audio has
		 * arrived yet.
		 */
		int position = 0;
		private boolean endOfAudio = false;
		private boolean started = false;
		/**
		 * Set by the watchdog under queueLock; once set, no further chunks are played.
		 */
		boolean cancelled = false;
		Object queueLock = new Object();
		Timer timeoutTimer;
		public int errorCode;
        final SpeechSynthesizer synthesizer;

		public MscPlayerThread(final SpeechSynthesizer synthesizer) {

			super();
			this.synthesizer = synthesizer;

			int mscTimeOut = synthesizer.ttsParams.getMscTimeout();
            com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","MscPlayerThread TtsWeb Timeout = " + mscTimeOut);

			// Timer.schedule takes the delay in milliseconds, so for example a timeout of 3000
			// fires once, after 3 seconds. A timeout of 0 or less disables the watchdog.
			if (mscTimeOut > 0) {
				timeoutTimer = new Timer();
                com.iflytek.yd.log.TimeLogger.debug("SPEECH_SpeechSynthesizer","MscPlayerThread start timer");
                timeoutTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						
						synchronized (queueLock) {
							// queueLock keeps this check from overlapping with chunk playback in
							// threadProc.
							if (position == 0) {
								com.iflytek.yd.log.TimeLogger.info("SPEECH_SpeechSynthesizer","time up | stop msc tts");
								cancelled = true;
								errorCode = 800024;
								synthesizer.ttsEngine.stop();
							} else {
                                com.iflytek.yd.log.TimeLogger.info("SPEECH_SpeechSynthesizer","time up pos = " + position);
							}
						}

						timeoutTimer.cancel();

					}

				}, mscTimeOut);
			}

		}

		/**
		 * For example, a 4000-byte call is cut into chunks of 1600, 1600 and 800 bytes. A null
		 * data array is ignored and leaves the position unchanged.
		 */
		public void addAudio(byte[] data, int pos) {
			if (data == null) {
                com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","MscPlayerThread data null ");
				return;
			}
			synchronized (pendingChunks) {
				
                com.iflytek.yd.log.TimeLogger.debug("SPEECH_SpeechSynthesizer","MscPlayerThread add length = " + data.length +" pos=" + pos + " oldPos=" + position);
				// Chunks from the previous call are released first, tagged with the position that
				// came with them before it is overwritten below.
				while (pendingChunks.size() > 0) {
					byte[] chunk = pendingChunks.remove(0);
					chunkPositions.put(chunk, position);
					audioQueue.add(chunk);
				}

				int offset = 0;
				while (offset < data.length) {
					int chunkSize = 1600;
					if (data.length - offset < chunkSize)
						chunkSize = data.length - offset;

					byte[] chunk = new byte[chunkSize];
					System.arraycopy(data, offset, chunk, 0, chunkSize);

					offset += chunkSize;
					pendingChunks.add(chunk);
				}

				position = pos;
			}
		}

		/**
		 * Releases the held-back chunks and then queues an empty array. The empty array unblocks
		 * take() in threadProc, which then sees endOfAudio and exits.
		 */
		public void endAudioData() {
			synchronized (pendingChunks) {
				while (pendingChunks.size() > 0) {
					byte[] chunk = pendingChunks.remove(0);
					chunkPositions.put(chunk, position);
					audioQueue.add(chunk);
				}

				endOfAudio = true;
                com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","MscPlayerThread endAudioData ");

				if (pendingChunks.size() == 0)
					audioQueue.add(new byte[0]);
			}
		}

		@Override
		protected void threadProc() {

			setName("MscPlayerThread");
            com.iflytek.yd.log.Logger.error("SPEECH_SpeechSynthesizer","MscPlayerThread running...");

			while (running) {
				try {

                    synthesizer.lock.lock();
                    try {
                        // Waits on the shared condition while paused, and pauses the PcmPlayer so
                        // buffered sound stops too.
                        while(synthesizer.status == TtsStatus.PAUSE) {
                            com.iflytek.base.log.DebugLog.debug("SPEECH_SpeechSynthesizer", "threadProc blocked");
                            try {
                                synthesizer.player.pause();
                                synthesizer.resumeCondition.await();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Blocks until a chunk or the end marker arrives.
                        byte[] audio = audioQueue.take();

                        // Chunks taken while the request is not RUNNING are discarded, and the
                        // empty end marker is never played.
                        if (synthesizer.status == TtsStatus.RUNNING && audio.length > 0) {
                            synchronized (queueLock) {

                                if (!cancelled) {

                                    // The begin callback fires when the first chunk is played, not
                                    // when synthesis starts.
                                    if (!started) {
                                        started = true;
                                        com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","startMscSpeak begin");
                                        synthesizer.notifyBegin(synthesizer.listener);
                                    }

                                    if (synthesizer.status == TtsStatus.RUNNING) {

                                        int pos = 0;
                                        // A chunk with no stored position uses the latest position
                                        // instead.
                                        Integer pos_obj = chunkPositions.get(audio);
                                        if (pos_obj != null)
                                            pos = pos_obj.intValue();
                                        else
                                            pos = position;

                                        synthesizer.onAudioOutput(audio,
                                                pos);

                                    }
                                }
                            }
                        } else {
                            com.iflytek.yd.log.Logger
                                    .debug("SPEECH_SpeechSynthesizer", "MscPlayerThread running not play... ");
                        }
                        // Exits only once the end marker has been seen and nothing is left in the
                        // queue.
                        if(audioQueue.size() == 0 && endOfAudio) {
                            break;
                        }

                    } finally {
                        synthesizer.lock.unlock();
                    }

				} catch (InterruptedException e) {
                    com.iflytek.yd.log.Logger.error("SPEECH_SpeechSynthesizer","MscPlayerThread InterruptedException");
				}
			}

            com.iflytek.yd.log.TimeLogger.debug("SPEECH_SpeechSynthesizer","MscPlayerThread finish...");
		}
	}

	/**
	 * Runs queued messages in arrival order, so at most one request synthesizes at a time. It also
	 * records the text length used for progress.
	 */
	static class MessageThread extends com.iflytek.yd.thread.BaseThread {

		LinkedBlockingQueue<TtsMessage> messageQueue = new LinkedBlockingQueue<TtsMessage>();
        final SpeechSynthesizer synthesizer;

		/**
		 * Set on each enqueue, so a request uses the listener of the most recently queued request
		 * at the time it is handled.
		 */
		ISynthesizerListener currentListener = null;
		/**
		 * Twice the character count of the text being handled; notifyProgress divides by it.
		 */
		private int textLength = 0;

		MessageThread(SpeechSynthesizer synthesizer) {
			super();
			this.synthesizer = synthesizer;
		}

		/**
		 * A new request first stops a running or paused one, so the old listener gets an
		 * interrupted callback, and the new listener becomes the current one before its message is
		 * queued.
		 */
		public void enqueueMessage(TtsMessage message, ISynthesizerListener ttsListener) {

            // 收到新消息时先停止正在进行的合成
            if(synthesizer.status == TtsStatus.RUNNING || synthesizer.status == TtsStatus.PAUSE) {
                synthesizer.stopPlayback(synthesizer.listener);
                synthesizer.listener = ttsListener;
            }

			currentListener = ttsListener;

			messageQueue.add(message);
		}

		/**
		 * Drops every message not yet taken. A message already being handled is not affected.
		 */
		public void clearQueue() {
			while (!messageQueue.isEmpty()) {
				messageQueue.remove();
			}
		}

		@Override
		protected void threadProc() {
			while (running) {
				try {
					TtsMessage message = messageQueue.take();

					if (message == null)
						continue;
					handleMessage(message);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public int getTextLength() {
			return textLength;
		}

		/**
		 * Runs on this thread. Both speak paths block until their request completes or is stopped,
		 * so the next message waits for them.
		 */
		private void handleMessage(TtsMessage message) {

			if (message != null) {

				switch (message.type) {

				case AISOUND_INIT:
                    com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","handleMessage | INIT");
					synthesizer.init();
					break;
				case TTS_ADD:
                    com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","handleMessage | TTS_ADD");
                    // Engines are rebuilt here after release(), so speaking again after a release
                    // works without an explicit init.
                    if(synthesizer.aisoundEngine == null || synthesizer.ttsEngine == null) {
                        synthesizer.initEngine();
                    }
					String text = (String) message.payload;

					if (text != null) {
						// Example: "hello" gives textLength 10.
						textLength = text.length() * 2;
					}

                    // Engine type "cloud" always uses ttsEngine. Any other value tries the local
                    // engine first.
                    if (synthesizer.ttsParams.getEngineType().equals("cloud")) {
						synthesizer.speakWithMsc(text, currentListener);
					} else {
                        if(!synthesizer.initialized) {
                            synthesizer.init();
                            if(!synthesizer.initialized) {
                                // Before falling back to the cloud, a "local" request keeps the
                                // role "xiaoyan" and changes any other role to "xiaoyu".
                                if(synthesizer.ttsParams.getEngineType().equals("local")) {
                                    if(synthesizer.ttsParams.getRole().equals("xiaoyan") ) {
                                        synthesizer.ttsParams.setRole("xiaoyan");
                                    } else {
                                        synthesizer.ttsParams.setRole("xiaoyu");
                                    }
                                }
                                synthesizer.speakWithMsc(text, currentListener);
                            } else {
                                synthesizer.speakInternal(text, currentListener);
                            }

                        } else {
                            synthesizer.speakInternal(text, currentListener);
                        }

					}

					break;
				// Skipped when the synthesizer is already UNINIT, so release runs at most once per
				// init.
				case UNINIT:
                    com.iflytek.yd.log.Logger.debug("SPEECH_SpeechSynthesizer","handleMessage | UNINIT");
                    if(synthesizer.status != TtsStatus.UNINIT) {
					    synthesizer.release();
                    }

					break;
				default:
					break;
				}
			}

		}
	}
}
