/*
 * Runs the local grammar engine end to end against engine files installed under the parent of the
 * app's files directory. The helpers build on each other: initedEngine installs the engines and
 * waits for a successful init. engineWithGrammar then builds GRAMMAR under id 7 and clears the
 * events. Tests start a session with a focus bundle, feed synthetic speech, stop the session and
 * read its first recorded event. Both listener objects write into one thread-safe list as strings,
 * so every assertion compares those text forms.
 */
package com.iflytek.yd.speech.aitalk;

import static com.iflytek.base.speech.SpeechTestSupport.speech;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.base.speech.SpeechTestSupport;
import com.iflytek.yd.speech.SpeechEngine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AitalkEngineTest {
    /**
     * A grammar named call: an optional dialing phrase followed by the contact slot, which has two
     * names. The lexicon test targets that slot by its name.
     */
    public static final String GRAMMAR = "#BNF+IAT 1.0 UTF-8;\n!grammar call;\n!slot <contact>;\n!start <callStart>;\n"
            + "<callStart>:[<dial>]<contact>;\n<dial>:打电话给|呼叫;\n<contact>:张三|李四;\n";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Ends with a slash so that relative paths such as lib/libaitalkone_res_cn.so can be joined to
     * it; the tests delete and patch that file here.
     */
    private final String pluginPath = context.getFilesDir().getParent() + "/";
    private final List<String> events = new CopyOnWriteArrayList<>();

    private final AitalkListener jobs = new AitalkListener() {
        @Override
        public void onInitFinish(int errorCode) {
            events.add("init " + errorCode);
        }

        @Override
        public void onBuildFinish(String grammarId, int errorCode, String caller) {
            events.add("build " + grammarId + " " + errorCode + " " + caller);
        }

        @Override
        public void onAddLexiconFinish(String lexiconId, int errorCode, String caller) {
            events.add("lexicon " + lexiconId + " " + errorCode + " " + caller);
        }
    };

    private final AitalkRecoListener session = new AitalkRecoListener() {
        @Override
        public void onResults(String result) {
            events.add("result " + result);
        }

        @Override
        public String onGetMark() {
            return "mark";
        }

        @Override
        public void onError(int errorCode) {
            events.add("error " + errorCode);
        }
    };

    private AitalkEngine initedEngine() throws Exception {
        SpeechTestSupport.installEngines(context);
        // Init is asynchronous; its result arrives through onInitFinish as "init <code>".
        AitalkEngine engine = SpeechEngine.createAitalkEngine(context, pluginPath, null);
        engine.init(jobs);
        waitFor(() -> events.contains("init 0"));
        return engine;
    }

    private AitalkEngine engineWithGrammar() throws Exception {
        AitalkEngine engine = initedEngine();
        Bundle grammar = new Bundle();
        grammar.putString("grm_id", "7");
        grammar.putByteArray("grm_data", GRAMMAR.getBytes(StandardCharsets.UTF_8));
        grammar.putString("caller", "app");
        engine.buildGrammar(grammar);
        // The build callback echoes the grammar id, the error code and the caller from the bundle.
        waitFor(() -> events.contains("build 7 0 app"));
        events.clear();
        return engine;
    }

    private static Bundle focus(String grammar) {
        Bundle params = new Bundle();
        params.putString("focus", grammar);
        return params;
    }

    /**
     * The recognizer reports Running just before the native session opens; audio is taken (code 0)
     * once it is open.
     */
    private static void append(AitalkEngine engine, byte[] audio) throws Exception {
        waitFor(() -> engine.appendData(audio, audio.length) == 0);
    }

    /**
     * Callers clear events before the session starts, so the first event is that session's
     * outcome, either a result or an error.
     */
    private String waitForEnd() throws Exception {
        waitFor(() -> !events.isEmpty());
        return events.get(0);
    }

    @Test
    public void initOpensTheResourceOrReportsItsError() throws Exception {
        AitalkEngine engine = initedEngine();
        assertTrue(engine.isAvailable());

        events.clear();
        // With the resource file removed, a second init reports 800016 and the engine is no longer
        // available.
        new File(pluginPath, "lib/libaitalkone_res_cn.so").delete();
        engine.init(jobs);
        waitFor(() -> events.contains("init 800016"));
        assertFalse(engine.isAvailable());
    }

    @Test
    public void buildsAGrammarAndAddsALexicon() throws Exception {
        AitalkEngine engine = engineWithGrammar();
        Bundle lexicon = new Bundle();
        lexicon.putString("lex_id", "3");
        lexicon.putString("lex_name", "contact");
        lexicon.putStringArray("lex_item", new String[] { "王小明", "赵四" });
        // Ties the lexicon to the grammar declared as "!grammar call;".
        lexicon.putStringArray("lex_depend_grm", new String[] { "call" });
        lexicon.putString("caller", "app");
        engine.addLexicon(lexicon);
        waitFor(() -> events.contains("lexicon 3 0 app"));

        // The lexicon's words replace the slot's: three syllables now match 王小明 exactly.
        events.clear();
        engine.start(session, focus("call"));
        append(engine, speech(3, 8000));
        engine.stop();
        // substring(7) drops the seven characters of "result " to leave the JSON.
        JSONObject best = new JSONObject(waitForEnd().substring(7)).getJSONArray("items").getJSONObject(0);
        assertEquals("王小明", best.getString("text"));
    }

    @Test
    public void aSessionGivesTheGrammarWordsThatMatchTheAudio() throws Exception {
        AitalkEngine engine = engineWithGrammar();
        engine.start(session, focus("call"));
        append(engine, speech(2, 8000));
        engine.stop();
        String result = waitForEnd();
        JSONArray items = new JSONObject(result.substring("result ".length())).getJSONArray("items");
        assertEquals("张三", items.getJSONObject(0).getString("text"));
        // The best match has a confidence of exactly 100, and the next item is ranked no higher.
        assertEquals(100, items.getJSONObject(0).getInt("confidence"));
        assertTrue(items.getJSONObject(1).getInt("confidence") <= 100);
        waitFor(engine::isIdle);
    }

    @Test
    public void silenceAnEmptyFocusAndAnAbortGiveNoResult() throws Exception {
        AitalkEngine engine = engineWithGrammar();
        engine.start(session, focus("call"));
        // 6400 zero bytes of silence end with error 800003 instead of a result.
        append(engine, new byte[6400]);
        engine.stop();
        assertEquals("error 800003", waitForEnd());
        waitFor(engine::isIdle);

        events.clear();
        engine.start(session, focus(""));
        // An empty focus fails at once: the error is already in events when start returns, with no
        // waiting.
        assertEquals(List.of("error 800053"), events);

        events.clear();
        engine.start(session, focus("call"));
        append(engine, speech(2, 8000));
        // After an abort and a later stop, nothing is reported within 200 ms.
        engine.abort(session);
        waitFor(engine::isIdle);
        engine.stop();
        Thread.sleep(200);
        assertTrue(events.isEmpty());
    }

    @Test
    public void theLanguageSwitchesOnlyToAResourceOfVersion1155() throws Exception {
        AitalkEngine engine = initedEngine();
        // setParam returns 0 for the installed cn resource and 800016 for en.
        assertEquals(0, engine.setParam("lauguage", "cn"));
        assertEquals(800016, engine.setParam("lauguage", "en"));

        byte[] resource = java.nio.file.Files.readAllBytes(new File(pluginPath, "lib/libaitalkone_res_cn.so").toPath());
        // In the layout that AitalkRulesTest.resource builds, offset 8 is the low byte of the
        // little-endian version int. Setting it to 1 turns 1155 (0x483) into 1025 (0x401), so
        // switching to cn fails.
        resource[8] = 1;
        java.nio.file.Files.write(new File(pluginPath, "lib/libaitalkone_res_cn.so").toPath(), resource);
        assertEquals(800016, engine.setParam("lauguage", "cn"));
    }
}
