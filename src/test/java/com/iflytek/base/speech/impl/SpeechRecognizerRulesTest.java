/*
 * Checks two rules of the recognizer singleton: which status changes setStatus accepts, and which
 * outcome finishRecognize reports to the listener. The second test sits in the same package so
 * that it can set the listener, session token, error fields and result list directly. A dynamic
 * proxy stands in for the listener and records each call as its method name and first argument.
 */
package com.iflytek.base.speech.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import com.iflytek.base.speech.SpeechTestSupport;
import com.iflytek.base.speech.interfaces.IRecognizerListener;
import com.iflytek.yd.speech.ViaAsrResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerRulesTest {

    @Test
    public void statusMovesForwardAndNeverFromRecordingToIdle() {
        SpeechRecognizer recognizer = SpeechRecognizer.getInstance(RuntimeEnvironment.getApplication());
        // setStatus returns whether the change was taken. The accepted path is BeginRecord,
        // Recording, EndRecord, WaitResult and then Idle; repeats, skipped steps and going from
        // Recording to Idle are all refused.
        assertFalse(recognizer.setStatus(RecoStatus.Recording));
        assertTrue(recognizer.setStatus(RecoStatus.BeginRecord));
        assertFalse(recognizer.setStatus(RecoStatus.BeginRecord));
        assertFalse(recognizer.setStatus(RecoStatus.EndRecord));
        assertTrue(recognizer.setStatus(RecoStatus.Recording));
        assertFalse(recognizer.setStatus(RecoStatus.Idle));
        assertFalse(recognizer.setStatus(RecoStatus.WaitResult));
        assertTrue(recognizer.setStatus(RecoStatus.EndRecord));
        assertTrue(recognizer.setStatus(RecoStatus.WaitResult));
        assertTrue(recognizer.setStatus(RecoStatus.Idle));
    }

    @Test
    public void aSessionEndsWithItsResultsOrTheCloudErrorBeforeTheLocalOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SpeechTestSupport.installEngines(context);
        // The package signature is set on Robolectric's package manager before init runs.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] { new Signature("0a0b") };
        SpeechRecognizer recognizer = SpeechRecognizer.getInstance(context);
        recognizer.init();
        List<String> told = new ArrayList<>();
        // Every listener call becomes one entry in told, and the proxy returns null.
        recognizer.currentListener = (IRecognizerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IRecognizerListener.class }, (proxy, method, args) -> {
                    told.add(method.getName() + " " + args[0]);
                    return null;
                });
        // The session token is 4, so the call to finishRecognize(3) belongs to another session and
        // adds nothing to told.
        recognizer.sessionToken = 4;

        // Trace of the four calls: with both errors set, the cloud error 800008 is reported. With
        // only the local error set, 800014 is reported. With neither error and no results, 800003
        // is reported. The call with the wrong token reports nothing.
        recognizer.mscError = 800008;
        recognizer.aitalkError = 800014;
        recognizer.finishRecognize(4);
        recognizer.mscError = 0;
        recognizer.finishRecognize(4);
        recognizer.aitalkError = 0;
        recognizer.finishRecognize(4);
        recognizer.finishRecognize(3);
        assertEquals(List.of("onError 800008", "onError 800014", "onError 800003"), told);

        told.clear();
        // Once a result is present it wins over the cloud error that is still set, giving one
        // onResults call.
        recognizer.results.add(new ViaAsrResult("1.0", 0, 1, null, "", "{}"));
        recognizer.mscError = 800008;
        recognizer.finishRecognize(4);
        assertEquals(1, told.size());
        assertTrue(told.get(0).startsWith("onResults ["));
    }
}
