/*
 * Tests the cloud recognizer that MscFactory builds from a recording listener, a supplier that
 * returns "call", and the app settings. Most tests first call initialized(), which initializes the
 * recognizer, waits for "init true" and clears the events. A session then runs beginRecognize,
 * putRecordData and stopRecognize and waits for the final result, whose JSON the engine fills with
 * values taken from the audio. The remaining tests cover upload, download, search and the gates
 * that refuse work before init or outside a session.
 */
package com.iflytek.yd.speech.msc.impl;

import static com.iflytek.base.speech.SpeechTestSupport.speech;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iflytek.yd.settings.AppSettings;
import com.iflytek.yd.speech.msc.factory.MscFactory;
import com.iflytek.yd.speech.msc.interfaces.IMscListener;
import com.iflytek.yd.speech.msc.interfaces.MscType;
import com.iflytek.yd.speech.msc.interfaces.MscUploadType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MscRecognizerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The supplier's "call" comes back as the "action" field of a session result.
     */
    private final MscRecognizer msc = (MscRecognizer) MscFactory.createMscRecognizer(context, new IMscListener() {
        @Override
        public void onInitFinish(boolean success) {
            events.add("init " + success);
        }

        @Override
        public void onSessionBegin() {
            events.add("begin");
        }

        @Override
        public void onResult(byte[] result, boolean isLast) {
            // isLast is part of the event text, so session() can find the final result by its
            // "result true " prefix.
            events.add("result " + isLast + " " + text(result));
        }

        @Override
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }

        @Override
        public void setLastTrafficFlow(int upFlow, int downFlow) {
        }

        @Override
        public void onUploadResult(String result, String uploadType, int errorCode, int reqId) {
            events.add("upload " + result + " " + uploadType + " " + errorCode + " " + reqId);
        }

        @Override
        public void onNetStatusChange(int netStatus, String info) {
        }

        @Override
        public void onDownloadResult(byte[] data, int errorCode) {
            events.add("download " + text(data) + " " + errorCode);
        }

        @Override
        public void onSearchResult(byte[] data, int errorCode) {
            events.add("search " + text(data) + " " + errorCode);
        }
    }, () -> "call", new AppSettings(context));

    private static String text(byte[] data) {
        // Null data is kept as null, so string concatenation records it as "null", as in "download
        // null 10404".
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private void initialized() throws Exception {
        msc.initialize("caller=test", 10000);
        waitFor(() -> events.contains("init true"));
        events.clear();
    }

    private String waitForEvent(String prefix) throws Exception {
        waitFor(() -> new ArrayList<>(events).stream().anyMatch(e -> e.startsWith(prefix)));
        // Returns the first matching event from a snapshot of the list.
        return new ArrayList<>(events).stream().filter(e -> e.startsWith(prefix)).findFirst().get();
    }

    /** A session over two spoken syllables; its final result. */
    private JSONObject session(String scene, String slot, int token, MscType mode) throws Exception {
        msc.beginRecognize(scene, slot, 16000, token, mode);
        byte[] audio = speech(2, 8000);
        msc.putRecordData(audio, audio.length);
        msc.stopRecognize();
        // substring(12) drops the twelve characters of "result true " to leave the JSON.
        return new JSONObject(waitForEvent("result true ").substring(12));
    }

    @Test
    public void aSessionGivesOneFinalResultFromItsAudio() throws Exception {
        initialized();
        JSONObject result = session("sms", "短信", 5, MscType.recognize);
        waitFor(msc::isIdle);
        assertEquals("begin", events.get(0));
        assertEquals(1, events.stream().filter(e -> e.startsWith("result")).count());
        // audio_bytes equals the number of bytes fed in, and the two syllables yield a speech_ms
        // of 300.
        assertEquals(speech(2, 8000).length, result.getInt("audio_bytes"));
        assertEquals(300, result.getInt("speech_ms"));
        assertEquals("call", result.getString("action"));
        // The result's sid matches getSessionId, and the token passed to beginRecognize is kept.
        assertEquals(result.getString("sid"), msc.getSessionId());
        assertEquals(5, msc.getSessionToken());
    }

    @Test
    public void anAbortEndsTheSessionWithNoResultAndABusyOrUninitializedBeginFails() throws Exception {
        msc.beginRecognize("sms", null, 16000, 1, MscType.recognize);
        // A begin before init fails at once with 801007.
        assertEquals(List.of("error 801007"), events);
        initialized();

        msc.beginRecognize("sms", null, 16000, 2, MscType.recognize);
        msc.beginRecognize("sms", null, 16000, 3, MscType.recognize);
        // A second begin while the first session is still active fails with the same code.
        assertTrue(events.contains("error 801007"));
        // Only the first 4000 bytes of the array are passed in.
        msc.putRecordData(speech(1, 8000), 4000);
        msc.abortRecognize(1);
        waitFor(msc::isIdle);
        Thread.sleep(200);
        assertFalse(events.stream().anyMatch(e -> e.startsWith("result")));
        // The abort leaves the recognizer idle, produces no result within 200 ms and sets
        // end_reason to "user abort".
        assertEquals("user abort", msc.getMspParams("end_reason"));
    }

    @Test
    public void uploadedUserWordsReachTheEngineAsTheirJson() throws Exception {
        initialized();
        msc.uploadData(new String[] { "张三", "李四" }, "contact", 8);
        // A successful upload hands on the engine's result: the type and the length of what it got.
        assertEquals("upload contact:6 contact 0 8", waitForEvent("upload"));
        events.clear();
        msc.uploadData(new String[] { "讯飞", "朗读" }, "userword", 9);
        String words = msc.buildUploadString(new String[] { "讯飞", "朗读" }, MscUploadType.userword);
        // The userword upload reports the length of its JSON string in the same form.
        assertEquals("upload userword:" + words.length() + " userword 0 9", waitForEvent("upload"));

        msc.downloadData("userword");
        // Downloading userword returns exactly the JSON that was uploaded.
        assertEquals("download " + words + " 0", waitForEvent("download"));
    }

    @Test
    public void searchAndDownloadAnswerFromTheEngine() throws Exception {
        initialized();
        msc.searchText("weather", "明天天气");
        // The regex strips the leading "search " and the trailing " 0" error code, leaving the
        // JSON.
        JSONObject found = new JSONObject(waitForEvent("search ").replaceAll("^search | 0$", ""));
        assertEquals("明天天气", found.getString("query"));

        msc.downloadData("no such data");
        // An unknown name gives null data and 10404.
        assertEquals("download null 10404", waitForEvent("download"));
    }

    @Test
    public void anEvaluateSessionRunsOnTheEvaluationEngine() throws Exception {
        initialized();
        JSONObject result = session("read", "你好", 6, MscType.evaluate);
        assertEquals("evaluate", result.getString("mode"));
        assertEquals(100, result.getInt("score"));
    }

    @Test
    public void gatesRefuseWorkOutsideTheirStatus() throws Exception {
        msc.downloadData("userword");
        msc.uploadCantoneseData("contact");
        // Before init, a download fails with 801007, and the Cantonese upload reports a null
        // result, type contact, code 800005 and request id 1.
        assertEquals(List.of("download null 801007", "upload null contact 800005 1"), events);

        initialized();
        // Once initialized, a stop, a data push and an abort with no session running change
        // nothing: the recognizer stays idle and nothing is reported.
        msc.stopRecognize();
        msc.putRecordData(new byte[320], 320);
        msc.abortRecognize(1);
        assertTrue(msc.isIdle());
        assertTrue(events.isEmpty());
    }

    @Test
    public void uploadStringsAreLinesForContactsAndJsonForUserWords() {
        assertEquals("张三\n李四\n", msc.buildUploadString(new String[] { "张三", "李四" }, MscUploadType.contact));
        assertEquals("{\"userword\":[{\"name\": \"MyHotWords\",\"words\":[\"a\",\"b\"]}]}",
                msc.buildUploadString(new String[] { "a", "b" }, MscUploadType.userword));
        // A null word array for contacts yields a single newline.
        assertEquals("\n", msc.buildUploadString(null, MscUploadType.contact));
    }
}
