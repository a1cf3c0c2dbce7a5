/*
 * Robolectric tests that drive the recognizer from SpeechRecognizerExt.getInstance end to end on
 * scripted microphone audio. setUp installs the engine files, gives the package a fixed signature,
 * saves the active network, initializes the engine and builds the grammar, waiting on each step's
 * event. The listener turns callbacks into strings such as "build 0 0" or "error 800008" for the
 * tests to compare. Sessions finish on the engines' own threads, so every check waits with
 * waitFor. Tests that take the network away rely on tearDown to put the saved one back.
 */
package com.iflytek.base.speech.adapter;

import static com.iflytek.base.speech.SpeechTestSupport.microphone;
import static com.iflytek.base.speech.SpeechTestSupport.speech;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.iflytek.base.speech.SpeechTestSupport;
import com.iflytek.base.speech.interfaces.IRecognizerListener;
import com.iflytek.yd.speech.ViaAsrResult;
import com.iflytek.yd.speech.aitalk.AitalkEngineTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerExtTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks arrive on engine threads while the test thread reads, hence the copy-on-write
     * lists.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<AsrResult> results = new CopyOnWriteArrayList<>();
    private SpeechRecognizerExt asr;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    private final AsrListener listener = new AsrListener() {
        @Override
        public void onResult(AsrResult result) {
            results.add(result);
            events.add("result");
        }

        @Override
        public void onPartialResult(AsrResult result) {
        }

        @Override
        public void onAddLexiconFinish(String grammarId, int errorCode, String result) {
            events.add("lexicon " + grammarId + " " + errorCode);
        }

        @Override
        public void onBuildFinish(String grammarId, int errorCode, String result) {
            events.add("build " + grammarId + " " + errorCode);
        }

        @Override
        public void onError(Error error) {
            events.add("error " + error.code);
        }

        @Override
        public void onSpeechStart() {
        }

        @Override
        public void onSpeechEnd() {
        }

        @Override
        public void onRecordEnd() {
            events.add("recordEnd");
        }

        @Override
        public void onVolumeChanged(int volume) {
            events.add("volume " + volume);
        }

        @Override
        public void onRecordStart() {
            events.add("recordStart");
        }

        @Override
        public void onInited() {
            events.add("inited");
        }

        @Override
        public void onLocalOptionResult(AsrResult result) {
        }
    };

    @Before
    public void setUp() throws Exception {
        SpeechTestSupport.installEngines(context);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] { new Signature("0a0b") };
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
        asr = SpeechRecognizerExt.getInstance(context);
        asr.initAsrEngine(listener, null);
        // initAsrEngine returns before the engine is ready; the inited event marks that point.
        waitFor(() -> events.contains("inited"));
        assertTrue(asr.isAsrEngineReady());
        Intent grammar = new Intent().putExtra("mode", 0).putExtra("content", AitalkEngineTest.GRAMMAR);
        asr.loadGrammar(grammar);
        // The listener's format is grammar id, then error code, so this means grammar 0 built with
        // code 0.
        waitFor(() -> events.contains("build 0 0"));
        events.clear();
    }

    @After
    public void tearDown() {
        shadowOf(connectivity).setActiveNetworkInfo(network);
    }

    private static byte[] script(byte[] speech) {
        ByteArrayOutputStream script = new ByteArrayOutputStream();
        // 16000 bytes of samples alternating +30 and -30 give 500 ms of faint quiet, at 32 bytes
        // per ms, ahead of the speech.
        byte[] quiet = new byte[16000];
        for (int i = 0; i < quiet.length; i += 2) {
            quiet[i] = (byte) (i % 4 == 0 ? 30 : -30);
            quiet[i + 1] = (byte) (i % 4 == 0 ? 0 : -1);
        }
        script.write(quiet, 0, quiet.length);
        script.write(speech, 0, speech.length);
        return script.toByteArray();
    }

    /** A session over two spoken syllables and the quiet after them. */
    private AsrResult recognize(int engineType, Intent params) throws Exception {
        // Two 150 ms bursts of amplitude 8000 after the 500 ms lead-in make a 1000 ms script,
        // after which the microphone gives only faint random noise. With no stop call, the session
        // has to end by itself.
        microphone(script(speech(2, 8000)));
        asr.startRecognition("call", "sms", 0, 0, params.putExtra("engine_type", engineType));
        // Also stops on any error, so a failing session ends the wait without hitting the 10 s
        // limit.
        waitFor(() -> events.contains("result") || events.stream().anyMatch(e -> e.startsWith("error")));
        return results.isEmpty() ? null : results.get(0);
    }

    private static String bestText(AsrResult result) throws Exception {
        return new JSONObject(result.getResult()).getJSONArray("items").getJSONObject(0).getString("text");
    }

    @Test
    public void aLocalSessionRecordsFindsTheEndPointAndGivesTheOfflineResult() throws Exception {
        AsrResult result = recognize(1, new Intent());
        assertEquals(1, result.getEngine());
        assertEquals("张三", bestText(result));
        assertEquals("recordStart", events.get(0));
        assertTrue(events.indexOf("recordEnd") < events.indexOf("result"));
        List<Integer> volumes = new ArrayList<>();
        for (String e : new ArrayList<>(events)) {
            if (e.startsWith("volume ")) {
                volumes.add(Integer.parseInt(e.substring(7)));
            }
        }
        // The loudest reading must exceed 10 and must not be the first one, because the lead-in is
        // quiet. The last reading must be 0, because the session ends in quiet.
        int loudest = volumes.indexOf(Collections.max(volumes));
        assertTrue(Collections.max(volumes) > 10 && loudest > 0 && volumes.get(volumes.size() - 1) == 0);
    }

    @Test
    public void cloudAndMixedSessionsFollowTheNetwork() throws Exception {
        AsrResult cloud = recognize(16, new Intent());
        assertEquals(16, cloud.getEngine());
        // The second argument of startRecognition, "sms", comes back as the scene of the cloud
        // result.
        assertEquals("sms", new JSONObject(cloud.getResult()).getString("scene"));

        results.clear();
        events.clear();
        // Mixed type 17, with mixed_threshold 101 and the network up, gives a result from the
        // cloud engine, 16.
        AsrResult mixed = recognize(17, new Intent().putExtra("mixed_threshold", 101));
        assertEquals(16, mixed.getEngine());

        // NetworkChecker reports a null active network as unavailable.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        results.clear();
        events.clear();
        // Offline, the mixed type falls back to the local engine, 1.
        assertEquals(1, recognize(17, new Intent()).getEngine());
        results.clear();
        events.clear();
        assertNull(recognize(16, new Intent()));
        // Offline, the cloud type gives no result and exactly one event, error 800008.
        assertEquals(List.of("error 800008"), events);
    }

    @Test
    public void stopGivesWhatWasHeardCancelGivesNothingAndASecondStartFails() throws Exception {
        // 40 syllables of 250 ms make 10 s of speech, so the session is still hearing it when the
        // next start comes.
        byte[] long_speech = speech(40, 8000);
        microphone(script(long_speech));
        asr.startRecognition("call", "sms", 0, 0, new Intent().putExtra("engine_type", 1));
        waitFor(() -> events.stream().filter(e -> e.startsWith("volume")).count() > 20);
        asr.startRecognition("call", "sms", 0, 0, new Intent().putExtra("engine_type", 1));
        // A second start during a running session is refused with error 800009.
        waitFor(() -> events.contains("error 800009"));

        events.clear();
        asr.startRecognition("call", "sms", 0, 0, new Intent().putExtra("engine_type", 1));
        waitFor(() -> events.stream().filter(e -> e.startsWith("volume")).count() > 10);
        // Stopped mid-speech after 10 readings, the local engine still gives a result for what it
        // heard.
        asr.stopRecognize();
        waitFor(() -> events.contains("result"));
        assertEquals(1, results.get(0).getEngine());

        events.clear();
        asr.startRecognition("call", "sms", 0, 0, new Intent().putExtra("engine_type", 1));
        // Polled until the session runs, so the cancel hits a live session; the 500 ms sleep gives
        // a late result or error time to appear.
        waitFor(() -> asr.isRecognizing(null, null));
        asr.cancelRecognize();
        waitFor(() -> !asr.isRecognizing(null, null));
        Thread.sleep(500);
        assertFalse(events.contains("result"));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void loadGrammarBuildsAddsALexiconAndUploads() throws Exception {
        // Three requests go in at once: mode 1 with a grammarId, lexicon name and content, mode 2
        // with an upload type, and mode 0 with empty content.
        asr.loadGrammar(new Intent().putExtra("mode", 1).putExtra("grammarId", "call")
                .putExtra("lexcionName", "contact").putExtra("content", "王小明,赵四"));
        asr.loadGrammar(new Intent().putExtra("mode", 2).putExtra("upload_type", "contact").putExtra("content", "张三,李四"));
        asr.loadGrammar(new Intent().putExtra("mode", 0).putExtra("content", ""));
        // Exactly two events come, in no fixed order, hence the sort; the 300 ms sleep lets an
        // unexpected third event show up.
        waitFor(() -> events.size() == 2);
        Thread.sleep(300);
        assertEquals(Arrays.asList("build contact 0", "lexicon 0 0"), events.stream().sorted().toList());
    }

    @Test
    public void aDynamicSessionWakesOnItsKeywordAndCanBeCancelled() throws Exception {
        // One keyword resource, with its threshold of 30 in position 0.
        asr.setDynamicResource("小飞小飞".getBytes("UTF-8"), new int[] { 30 });
        microphone(script(speech(6, 12000)));
        asr.startDynamicRecognize(0, 0, new ArrayList<>(List.of("小飞小飞")));
        waitFor(() -> events.contains("result"));
        // A wake result reports engine 256, the keyword's position as key, and a cm score at least
        // as high as the threshold.
        assertEquals(256, results.get(0).getEngine());
        JSONObject wake = new JSONObject(results.get(0).getResult());
        assertEquals("0", wake.getString("key"));
        assertTrue(wake.getInt("cm") >= 30);

        events.clear();
        // Only the quiet lead-in and then noise, so nothing wakes before the cancel.
        microphone(script(new byte[0]));
        asr.startDynamicRecognize(0, 0, new ArrayList<>(List.of("小飞小飞")));
        waitFor(() -> asr.isRecognizing(null, null));
        asr.canelDynamicRecognize(0);
        waitFor(() -> !asr.isRecognizing(null, null));
        assertFalse(events.contains("result"));
    }

    @Test
    public void aTransmittedStreamIsRecognizedWithoutARecorder() throws Exception {
        // With this extra, the session takes its audio from appendRecoData instead of the
        // microphone.
        asr.startRecognition("call", "sms", 0, 0,
                new Intent().putExtra("engine_type", 1).putExtra("ext_transmit_audio_record_stream", true));
        waitFor(() -> asr.isRecognizing(null, null));
        byte[] audio = script(speech(2, 8000));
        // A script of nothing is exactly the 16000-byte lead-in, 500 ms of quiet.
        byte[] quiet = Arrays.copyOf(script(new byte[0]), 16000);
        long sent = 0;
        for (int i = 0; i < 6; i++) {
            byte[] chunk = i == 0 ? audio : quiet;
            sent += chunk.length;
            // The third argument is the number of ms sent so far, at 32 bytes per ms. It is 1000
            // after the 32000-byte speech chunk, then rises from 1500 to 3500 over five quiet
            // chunks, giving 2.5 s of quiet after the speech.
            asr.appendRecoData(chunk, chunk.length, sent / 32);
            Thread.sleep(50);
        }
        waitFor(() -> events.contains("result"));
        assertEquals("张三", bestText(results.get(0)));
    }

    @Test
    public void theSpeechLogKeepsTheSessionAudio() throws Exception {
        asr.setSpeechLogOpen(true);
        recognize(1, new Intent());
        asr.setSpeechLogOpen(false);
        File[] logs = new File(Environment.getExternalStorageDirectory(), "speechlog").listFiles();
        assertEquals(1, logs.length);
        // speech(2, 8000) alone is 16000 bytes, so a longer file shows that the lead-in and
        // trailing audio are logged too.
        assertTrue(logs[0].length() > speech(2, 8000).length);
    }

    @Test
    public void understandTextSearchesTheCloudWhileOnline() throws Exception {
        List<String> found = new CopyOnWriteArrayList<>();
        // A dynamic proxy that records each onSearchResults call as the first result's XML plus
        // the code, and returns null for every method.
        IRecognizerListener searcher = (IRecognizerListener) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { IRecognizerListener.class }, (proxy, method, args) -> {
                    if (method.getName().equals("onSearchResults")) {
                        List<?> list = (List<?>) args[0];
                        found.add((list == null ? null : ((ViaAsrResult) list.get(0)).getXmlDoc()) + " " + args[1]);
                    }
                    return null;
                });
        SpeechRecognizerExt.mRecEngine.understandText(
                new Intent().putExtra("web_scene", "weather").putExtra("search_text", "明天天气"), searcher);
        waitFor(() -> !found.isEmpty());
        // Success means code 0, with the query text in the XML.
        assertTrue(found.get(0).endsWith(" 0") && found.get(0).contains("明天天气"));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        SpeechRecognizerExt.mRecEngine.understandText(new Intent().putExtra("search_text", "x"), searcher);
        // Checked without waiting: offline, the callback with a null list and 800008 has already
        // arrived by the time understandText returns.
        assertEquals("null 800008", found.get(1));
    }
}
