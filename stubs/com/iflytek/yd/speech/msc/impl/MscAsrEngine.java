package com.iflytek.yd.speech.msc.impl;

import android.content.Context;

import com.iflytek.yd.settings.AppSettings;
import com.iflytek.yd.speech.msc.interfaces.IMscCallback;
import com.iflytek.yd.speech.msc.interfaces.IMscEngine;
import com.iflytek.yd.speech.msc.interfaces.MscConfig;
import com.iflytek.yd.speech.msc.interfaces.MscResultStatus;
import com.iflytek.yd.speech.msc.interfaces.MscUploadType;
import com.iflytek.yd.speech.vad.VadCheck;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud speech client and its server, which can't be reached here: no network is
 * used, the "server" is this process. A session takes its scene, slot text and 16-bit PCM audio;
 * once the audio ends its final result (resultOver) is UTF-8 JSON computed from what it received:
 * session id, scene, web action, slot text, audio length and the ms of voiced audio. Uploads are
 * kept by type (user words must be the JSON of the "userword" form) and can be downloaded by that
 * name; a search answers with the scene and query it got.
 */
public class MscAsrEngine implements IMscEngine {
    static final int ERROR_NO_SESSION = 10132;
    static final int ERROR_INVALID_DATA = 10109;
    static final int ERROR_NOT_FOUND = 10404;
    private static final int VOICED_RMS = 500;

    private static IMscCallback callback;
    /** What the server keeps: uploads by type name. */
    private static final Map<String, byte[]> stored = new HashMap<>();
    private static int sessionCount = 0;

    protected MscConfig config;
    protected AppSettings settings;
    protected String scene;
    protected String slotText;
    protected int audioBytes;
    protected int voicedMs;
    private final Map<String, String> sessionParams = new HashMap<>();
    private boolean inSession = false;
    private boolean audioEnded = false;
    private boolean resultTaken = false;
    private byte[] result;
    private String uploadResult;
    private int errorCode = 0;
    private int upFlow;
    private int downFlow;

    public MscAsrEngine(Context context) {
    }

    public static void setCallback(IMscCallback mscCallback) {
        callback = mscCallback;
    }

    public void setConfig(MscConfig mscConfig) {
        config = mscConfig;
    }

    public void setSettings(AppSettings appSettings) {
        settings = appSettings;
    }

    public boolean initialize(String params, int timeout) {
        if (callback != null) {
            callback.onNetStatus(1, 0, 0, "local");
        }
        return true;
    }

    public void unInitialize() {
        inSession = false;
    }

    @Override
    public synchronized boolean sessionBegin(String params, String slot, int sampleRate) {
        sessionParams.clear();
        sessionParams.put("sid", "sid" + (++sessionCount));
        sessionParams.put("loginid", "login" + (settings == null ? "" : settings.getUserId()));
        scene = params;
        slotText = "";
        audioBytes = 0;
        voicedMs = 0;
        upFlow = 0;
        downFlow = 0;
        result = null;
        resultTaken = false;
        audioEnded = false;
        inSession = true;
        errorCode = 0;
        return true;
    }

    @Override
    public synchronized void putText(String text, String params) {
        slotText = text.replace("\0", "");
        upFlow += text.length();
    }

    @Override
    public synchronized boolean putAudioData(byte[] data, int length) {
        if (!inSession || audioEnded) {
            errorCode = ERROR_NO_SESSION;
            return false;
        }
        for (int frame = 0; frame + 320 <= length; frame += 320) {
            if (VadCheck.rms(data, frame, frame + 320) > VOICED_RMS) {
                voicedMs += 10;
            }
        }
        audioBytes += length;
        upFlow += length;
        return true;
    }

    @Override
    public synchronized boolean endPutData() {
        if (!inSession) {
            errorCode = ERROR_NO_SESSION;
            return false;
        }
        audioEnded = true;
        try {
            result = buildResult().toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            errorCode = ERROR_INVALID_DATA;
        }
        return true;
    }

    /** The final result of the session's audio. */
    protected JSONObject buildResult() throws JSONException {
        return new JSONObject().put("sid", sessionParams.get("sid")).put("scene", scene)
                .put("action", config == null ? null : config.getWebAction()).put("grammar", slotText)
                .put("audio_bytes", audioBytes).put("speech_ms", voicedMs);
    }

    @Override
    public synchronized MscResultStatus getResultStatus() {
        if (errorCode != 0) {
            return MscResultStatus.error;
        }
        if (!audioEnded || resultTaken) {
            return MscResultStatus.noResult;
        }
        resultTaken = true;
        downFlow += result.length;
        return MscResultStatus.resultOver;
    }

    @Override
    public synchronized byte[] getResult() {
        return result;
    }

    @Override
    public synchronized void sessionEnd(String reason) {
        sessionParams.put("end_reason", reason.replace("\0", ""));
        inSession = false;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public synchronized String getSessionParams(String key) {
        return sessionParams.get(key);
    }

    @Override
    public synchronized void setSessionParams(String key, String value) {
        sessionParams.put(key, value);
    }

    @Override
    public synchronized int setMspParams(String key, String value) {
        sessionParams.put(key, value);
        return 0;
    }

    @Override
    public int getUpTrafficFlow() {
        return upFlow;
    }

    @Override
    public int getDownTrafficFlow() {
        return downFlow;
    }

    /** Returns 0 or an error code. */
    public int upload(String data, MscUploadType type, int reqId) {
        if (type == MscUploadType.userword) {
            try {
                new JSONObject(data).getJSONArray("userword");
            } catch (JSONException e) {
                errorCode = ERROR_INVALID_DATA;
                uploadResult = "invalid userword";
                return errorCode;
            }
        }
        synchronized (stored) {
            stored.put(type.toString(), data.getBytes(StandardCharsets.UTF_8));
        }
        uploadResult = type + ":" + data.length();
        return 0;
    }

    public boolean uploadUserData(String data, MscUploadType type, int reqId) {
        return upload(data, type, reqId) == 0;
    }

    public boolean uploadCantonese(MscUploadType type) {
        uploadResult = "cantonese:" + type;
        return true;
    }

    public String getUploadResult() {
        return uploadResult;
    }

    public byte[] download(String name) {
        synchronized (stored) {
            byte[] data = stored.get(name);
            errorCode = data == null ? ERROR_NOT_FOUND : 0;
            return data;
        }
    }

    public byte[] search(String searchScene, String query, int sampleRate) {
        if (query == null || query.isEmpty()) {
            errorCode = ERROR_INVALID_DATA;
            return null;
        }
        try {
            return new JSONObject().put("scene", searchScene).put("query", query).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            errorCode = ERROR_INVALID_DATA;
            return null;
        }
    }
}
