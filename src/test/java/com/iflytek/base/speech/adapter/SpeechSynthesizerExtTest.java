/*
 * Drives the speech synthesizer adapter under Robolectric. Each test installs the engines,
 * initializes the shared instance with one listener and then clears the recorded events. The
 * listener writes every callback into a thread-safe list as a string. Tests then speak text and
 * check the order of those strings, the progress values, and how many bytes the audio stub reports
 * as played. The one-shot hooks onFirstProgress and onFirstEnd let a test act from inside a
 * callback, and use of the cloud engine is detected from log lines.
 */
package com.iflytek.base.speech.adapter;

import static com.iflytek.base.speech.SpeechTestSupport.logged;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iflytek.base.speech.SpeechTestSupport;
import com.iflytek.base.speech.impl.SpeechSynthesizer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechSynthesizerExtTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks arrive on engine threads while the test thread reads, so a copy-on-write list is
     * used; helpers also take snapshots before scanning.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private SpeechTestSupport audio;
    private SpeechSynthesizerExt tts;
    /**
     * Each hook runs once, from the first matching callback after a test sets it.
     */
    private Runnable onFirstProgress;
    private Runnable onFirstEnd;

    private final TtsListener listener = new TtsListener() {
        @Override
        public void onProgress(int progress) {
            events.add("progress " + progress);
            if (onFirstProgress != null) {
                Runnable action = onFirstProgress;
                // The hook is cleared before it runs, because the action may itself cause another
                // progress or end callback, which would otherwise run it a second time.
                onFirstProgress = null;
                action.run();
            }
        }

        @Override
        public void onStart() {
            events.add("start");
        }

        @Override
        public void onEnd() {
            events.add("end");
            if (onFirstEnd != null) {
                Runnable action = onFirstEnd;
                onFirstEnd = null;
                action.run();
            }
        }

        @Override
        public void onError(Error error) {
            events.add("error " + error.code);
        }

        @Override
        public void onInited() {
            events.add("inited");
        }
    };

    @Before
    public void setUp() throws Exception {
        SpeechTestSupport.installEngines(context);
        audio = new SpeechTestSupport();
        tts = SpeechSynthesizerExt.getInstance(context);
        tts.initTtsEngine(listener, null);
        // Only after "inited" is seen are the events cleared, so each test sees only its own
        // callbacks.
        waitFor(() -> events.contains("inited"));
        events.clear();
    }

    /**
     * Returns the progress values in the order they arrived; substring(9) skips the nine
     * characters of "progress ".
     */
    private List<Integer> progress() {
        List<Integer> values = new ArrayList<>();
        for (String event : new ArrayList<>(events)) {
            if (event.startsWith("progress ")) {
                values.add(Integer.parseInt(event.substring(9)));
            }
        }
        return values;
    }

    private static boolean cloudSpoke(String text) {
        // True when a message under the synthesizer tag ends with the cloud-begin marker followed
        // by exactly this text.
        return logged("SPEECH_SpeechSynthesizer", "").stream().anyMatch(m -> m.endsWith("startMscSpeak begin:" + text));
    }

    @Test
    public void speaksWithTheLocalAndTheCloudEngine() throws Exception {
        tts.setEngineType("local");
        tts.startSpeak("你好世界", 0);
        waitFor(() -> events.contains("end"));
        assertEquals("start", events.get(0));
        // The four-character local text reports progress in four even steps that end at 100.
        assertEquals(List.of(25, 50, 75, 100), progress());
        // The bound works out to 4 * 16000 * 2 * 150 / 1000 = 19200 bytes, the least the local
        // text must have played.
        assertTrue(audio.playedBytes() >= 4 * 16000 * 2 * 150 / 1000);
        assertFalse(cloudSpoke("你好世界"));

        events.clear();
        tts.setEngineType("cloud");
        tts.startSpeak("早上好", 0);
        waitFor(() -> events.contains("end"));
        assertTrue(cloudSpoke("早上好"));
        assertEquals("start", events.get(0));
        // For the cloud engine only the last value is fixed at 100; the steps before it are not
        // checked.
        assertEquals(100, (int) progress().get(progress().size() - 1));
        // The request's timeout watchdog ends with it, so it cannot stop a later request.
        Thread.sleep(300);
        // java.util.Timer names its threads "Timer-" followed by a number, so none may still be
        // alive once the request is over.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("Timer-")));
    }

    @Test
    public void stopSpeakEndsTheTextEarlyAndDropsWhatWasQueued() throws Exception {
        tts.setEngineType("local");
        // Queued from the end of the first text, while the synthesizer is idle, so both wait.
        onFirstEnd = () -> {
            events.add("queued");
            // From inside the long text's first progress callback, stopSpeak cuts it short, so
            // that text shows one progress value and then its end.
            onFirstProgress = () -> tts.stopSpeak();
            tts.startSpeak("这是一段很长的文字", 0);
            tts.startSpeak("不会被读出", 0);
        };
        tts.startSpeak("第一句", 0);
        // Waits for an "end" that comes after "queued", then sleeps so that a wrongly kept third
        // text would have time to show up.
        waitFor(() -> events.lastIndexOf("end") > events.indexOf("queued") && events.contains("queued"));
        Thread.sleep(300);
        List<String> afterQueue = events.subList(events.indexOf("queued") + 1, events.size());
        assertEquals(List.of("start", "progress 11", "end"), new ArrayList<>(afterQueue));
        // Only the first text and the long one reach the synthesizer's speak log; the third is
        // dropped.
        assertEquals(2, logged("SPEECH_SpeechSynthesizer", "speak text = ").size());
    }

    @Test
    public void pauseHoldsTheOutputAndResumeGoesOn() throws Exception {
        SpeechSynthesizer synthesizer = SpeechSynthesizer.getInstance(context);
        tts.setEngineType("local");
        // The pause goes through the underlying synthesizer singleton with the adapter as its
        // argument, from the first progress callback.
        onFirstProgress = () -> synthesizer.pauseSpeak(tts);
        tts.startSpeak("暂停之后继续", 0);
        waitFor(() -> synthesizer.getStatus() == SpeechSynthesizer.TtsStatus.PAUSE);
        int heard = audio.playedBytes();
        Thread.sleep(300);
        // While paused, the played byte count must not grow over 300 ms.
        assertEquals(heard, audio.playedBytes());
        assertFalse(tts.isSpeaking());

        // resumeSpeak returns 0 when it resumes, and speaking then runs to its end with more audio
        // played.
        assertEquals(0, synthesizer.resumeSpeak(tts));
        waitFor(() -> events.contains("end"));
        assertEquals(100, (int) progress().get(progress().size() - 1));
        assertTrue(audio.playedBytes() > heard);
    }

    @Test
    public void anEmptyTextSpeaksNothing() throws Exception {
        // Empty text yields no callbacks at all and plays no audio.
        tts.startSpeak("", 0);
        Thread.sleep(300);
        assertTrue(events.isEmpty());
        assertEquals(0, audio.playedBytes());
    }
}
