/*
 * Takes one wake-word engine from start to stop. Audio is appended before any keyword is loaded,
 * then two keywords are loaded with queryResult and the engine is restarted. Quiet speech must
 * wake nothing, while loud speech must return 50 and report keyword 1 with a score between the two
 * given values. After stop, nothing more may be reported. Results come through the listener, so
 * the test idles the main looper before checking that none arrived.
 */
package com.iflytek.yd.speech.ivw;

import static com.iflytek.base.speech.SpeechTestSupport.speech;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.iflytek.base.speech.SpeechTestSupport;
import com.iflytek.yd.speech.SpeechEngine;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IvwEngineTest {

    /**
     * One engine through its life: the native engine's state is process-wide, so the check before
     * any resource comes first.
     */
    @Test
    public void wakesOnlyOnAudioLoudEnoughForAKeywordAndOnlyWhileStarted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeechTestSupport.installEngines(context);
        List<String> results = new CopyOnWriteArrayList<>();
        WakeListener listener = new WakeListener() {
            @Override
            public void onIvwResult(int keywordId, int score) {
                results.add(keywordId + " " + score);
            }

            @Override
            public void onIvwError(int errorCode) {
                results.add("error " + errorCode);
            }
        };
        IvwEngine engine = SpeechEngine.createIvwEngine(context, context.getFilesDir().getParent() + "/", null);
        engine.start(listener, new Bundle());
        // With no keyword loaded yet, appendData returns a code that is neither 0 nor the wake
        // code 50.
        int code = engine.appendData(new byte[3200], 3200);
        assertNotEquals(0, code);
        assertNotEquals(50, code);

        // The two keywords are separated by ';', and one int is given for each, in the same order.
        engine.queryResult("小飞小飞;你好小乐".getBytes(StandardCharsets.UTF_8), new int[] { 60, 30 });
        engine.start(listener, new Bundle());
        byte[] quiet = speech(4, 1000);
        assertEquals(0, engine.appendData(quiet, quiet.length));
        // Runs any callbacks posted to the main looper, so that "no result" is checked only after
        // they have had their chance.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());

        byte[] loud = speech(4, 12000);
        // A wake returns 50 from appendData, but the result itself is delivered later, hence the
        // wait.
        assertEquals(50, engine.appendData(loud, loud.length));
        waitFor(() -> !results.isEmpty());
        String[] result = results.get(0).split(" ");
        assertEquals("1", result[0]);
        // The score lies between the two ints given to queryResult: at least 30 and below 60.
        assertTrue(Integer.parseInt(result[1]) >= 30 && Integer.parseInt(result[1]) < 60);

        results.clear();
        engine.stop();
        // After stop the return code is not checked; only the absence of any callback matters.
        engine.appendData(loud, loud.length);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
