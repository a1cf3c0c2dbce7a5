/*
 * Moves recorded audio onto its own thread, runs voice activity detection on it and feeds the
 * engines. queueAudio copies each chunk into an unbounded queue, and queueEnd adds an empty buffer
 * marking the end of input. processAudio sends wake audio straight to the wake engine. Other audio
 * goes through VAD, which reports volume and buffers and passes its output to the local and online
 * engines. It also posts stops at an endpoint, a timeout or the end marker. reset must run before
 * a session's audio arrives.
 */
package com.iflytek.base.speech.impl;

import com.iflytek.yd.log.DebugLog;
import com.iflytek.yd.log.Logging;
import com.iflytek.yd.speech.vad.VadCheck;
import com.iflytek.yd.speech.vad.VadData;
import com.iflytek.yd.speech.vad.VadFileLog;
import com.iflytek.yd.thread.BaseThread;

import java.util.concurrent.LinkedBlockingQueue;

class VadThread extends BaseThread
{
    private LinkedBlockingQueue<byte[]> audioQueue = new LinkedBlockingQueue<byte[]>();
    private VadData vadData = new VadData();
    private int lastVolume = 0;
    final SpeechRecognizer recognizer;

    public VadThread(SpeechRecognizer recognizer)
    {
        this.recognizer = recognizer;
    }

    public boolean queueAudio(byte[] data, int len)
    {
        // Copies len bytes, so the caller may reuse its buffer once this returns.
        byte[] copyData = new byte[len];
        System.arraycopy(data, 0, copyData, 0, len);
        return this.audioQueue.add(copyData);
    }

    // an empty buffer marks the end of the audio stream
    public void queueEnd()
    {
        this.audioQueue.add(new byte[0]);
    }

    public void reset()
    {
        this.audioQueue.clear();
        recognizer.vadCheck.reset();
        // -1 makes the next measured level count as a change, so it is reported.
        this.lastVolume = -1;
    }

    @Override
    protected void threadProc()
    {
        setPriority(NORM_PRIORITY);
        while (this.running)
        {
            byte[] data = null;
            try
            {
                data = this.audioQueue.take();
                if (data == null)
                    continue;
                if (this.audioQueue.size() > 0)
                    DebugLog.info("SPEECH_SpeechRecognizer", "VADThread take data size." + audioQueue.size());
                processAudio(data, data.length);
            }
            catch (InterruptedException e)
            {
                DebugLog.trace("SPEECH_SpeechRecognizer", "VADThread queueAudioData.take() InterruptedException", e);
                // After an interrupt the loop pauses one second, then resumes while running is
                // set.
                sleepMs(1000);
            }

        }
    }

    private void processAudio(byte[] data, int length)
    {
        VadFileLog.writeOriginalData(data);
        int code = 0;
        if (length != 0)
        {
            // Wake sessions skip VAD: the chunk goes to the wake engine only. Any code other than
            // 0 or 50 ends the session, and that code is stored as an error only if no result
            // exists yet.
            if (recognizer.isIvwEngine(recognizer.engineType)) {
                code = recognizer.ivwEngine.appendData(data, data.length);
                DebugLog.info("SPEECH_SpeechRecognizer", "mIvwEngine appendData code: "+code);
                if(code != 0 && code != 50) {
                    if(recognizer.results.size() == 0) {
                        recognizer.aitalkError = code;
                    }
                    recognizer.abortSelf(0);
                }
                return;
            }
            else {
                recognizer.mscRecognizer.notifyVadAppend(length);
                recognizer.vadCheck.checkVAD(data, length, vadData);
                if ((recognizer.status == RecoStatus.Recording) && (lastVolume != vadData.volumeLevel))
                {
                    recognizer.notifyVolume(vadData.volumeLevel);
                    lastVolume = vadData.volumeLevel;
                }
                recognizer.notifyBufferReceived(data);
            }
        }
        // For the end marker, VAD is told that input has ended before the final fetch.
        if (length == 0)
            recognizer.vadCheck.endData();
        vadData.status = recognizer.vadCheck.fixFetchData(vadData);

        recognizer.putAitalkData(vadData.wavData);

        // 0 is what handleStartRecognize sets, which sends MSC the raw chunk; any other value
        // sends vadData.cmpFeaData.
        if (recognizer.config.getEngineType() == 0) {
            recognizer.putMscData(data);
        }
        else {
            recognizer.putMscData(vadData.cmpFeaData);
        }

        if (vadData.lastSpeechStart >= 0)
        {
            Logging.info("SPEECH_SpeechRecognizer", "mVadCheck. SpeechStart=" + vadData.lastSpeechStart + " SpeechEnd=" + vadData.lastSpeechEnd
                    + " SpeechQuality=" + vadData.lastSpeechQuality + " SpeechFirstOut=" + vadData.lastSpeechFirstOut);
            recognizer.mscRecognizer.notifyVadPos(vadData.lastSpeechFirstOut, vadData.lastSpeechStart, vadData.lastSpeechEnd);
        }
        if (vadData.status == VadCheck.STATUS_END)
        {
            DebugLog.info("SPEECH_SpeechRecognizer", "vadCheckData  get endpoint");
            // Only a real chunk during Recording posts this stop; the end-marker pass sends its
            // own stop below.
            if ((length != 0) && (recognizer.status == RecoStatus.Recording)) {
                recognizer.sendStopMessage(recognizer.currentListener);
            }

        }

        // A VAD timeout puts 800010 in each active engine's error slot, so finishRecognize reports
        // it when nothing was recognized.
        if(vadData.status == VadCheck.STATUS_TIMEOUT) {
            if(recognizer.isAitalkEngine(recognizer.engineType)) {
                recognizer.aitalkError = 800010;
            }
            if(recognizer.isMscEngine(recognizer.engineType)) {
                recognizer.mscError = 800010;
            }
            if ((length != 0) && (recognizer.status == RecoStatus.Recording)) {
                recognizer.sendStopMessage(recognizer.currentListener);
            }
        }
        // The end marker sends the second stop that completes teardown in handleStopRecognize.
        if (length == 0)
        {
            DebugLog.info("SPEECH_SpeechRecognizer", "vadCheckData is FINISH");
            recognizer.sendStopMessage(recognizer.currentListener);
        }
    }
}
