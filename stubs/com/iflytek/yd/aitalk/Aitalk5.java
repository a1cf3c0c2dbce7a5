package com.iflytek.yd.aitalk;

import com.iflytek.yd.speech.aitalk.entity.AitalkResult;
import com.iflytek.yd.speech.aitalk.impl.AitalkResource;
import com.iflytek.yd.speech.vad.VadCheck;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native offline grammar engine (libaitalkone_yd_v1.so), which can't be had
 * here. It opens the packed resource (the format AitalkResource reads), whose entry "model" holds
 * the voicing threshold as text (stubs/res/libaitalkone_res_cn.so). Grammars are BNF text:
 * "!grammar name;", "!slot <rule>;" and "<rule>:word|word|...;" statements, whose plain words it
 * keeps, and lexicons replace a slot's words. A session counts the syllables of the audio (bursts
 * of 10 ms frames of 16-bit PCM above the threshold) and answers the focus grammar's words whose
 * length in characters comes nearest, best first; audio with no voiced frame gives 800003.
 */
public class Aitalk5 {
    static final int ERROR_INVALID = 800020;
    static final int ERROR_NO_GRAMMAR = 800053;
    static final int ERROR_NO_SESSION = 800014;
    static final int ERROR_NO_SPEECH = 800003;
    static final int FRAME = 160;

    private static boolean jniLoaded = false;
    private static boolean created = false;
    private static int threshold;
    /** grammar name -> rule name -> words */
    private static final Map<String, Map<String, String[]>> grammars = new HashMap<>();
    private static Map<String, String[]> focus;
    private static int syllables;
    private static int silentFrames;
    private static byte[] pending = new byte[0];

    public static void loadLibrary(String path) {
        jniLoaded = true;
    }

    public static boolean isJniLoaded() {
        return jniLoaded;
    }

    public static synchronized int JniCreate(String resPath, int version) {
        AitalkResource resource = new AitalkResource();
        int ret = resource.open(resPath, version);
        if (ret == 0) {
            threshold = 500;
            int index = resource.findIndex("model");
            try {
                if (index > 0) {
                    threshold = Integer.parseInt(new String(resource.readBytes(index, 0, 8), StandardCharsets.US_ASCII)
                            .replaceAll("[^0-9]", ""));
                }
            } catch (Exception e) {
                ret = 800016;
            }
        }
        resource.close();
        created = ret == 0;
        return ret;
    }

    public static synchronized void JniDestroy() {
        created = false;
        grammars.clear();
    }

    public static synchronized int JniBuildGrammar(byte[] grammar) {
        String name = null;
        Map<String, String[]> rules = new LinkedHashMap<>();
        for (String statement : new String(grammar, StandardCharsets.UTF_8).split(";")) {
            statement = statement.trim();
            if (statement.startsWith("!grammar")) {
                name = statement.substring(8).trim();
            } else if (statement.startsWith("!slot")) {
                rules.put(statement.substring(5).trim(), new String[0]);
            } else if (statement.startsWith("<")) {
                int colon = statement.indexOf(':');
                if (colon < 0) {
                    return ERROR_INVALID;
                }
                List<String> words = new ArrayList<>();
                for (String alternative : statement.substring(colon + 1).split("\\|")) {
                    if (!alternative.trim().isEmpty() && !alternative.matches(".*[<\\[(].*")) {
                        words.add(alternative.trim());
                    }
                }
                rules.put(statement.substring(0, colon).trim(), words.toArray(new String[0]));
            }
        }
        if (!created || name == null || name.isEmpty()) {
            return ERROR_INVALID;
        }
        grammars.put(name, rules);
        return 0;
    }

    public static synchronized int JniAddLexicon(String name, String[] items, int baseId, String[] dependGrammars) {
        for (String grammar : dependGrammars) {
            Map<String, String[]> rules = grammars.get(grammar);
            if (rules == null || !rules.containsKey("<" + name + ">")) {
                return ERROR_INVALID;
            }
            rules.put("<" + name + ">", items.clone());
        }
        return 0;
    }

    public static synchronized int JniStart(String grammar, int inputType) {
        focus = grammars.get(grammar);
        syllables = 0;
        silentFrames = 3;
        pending = new byte[0];
        return focus == null ? ERROR_NO_GRAMMAR : 0;
    }

    public static synchronized int JniAppendData(byte[] data, int length) {
        if (focus == null) {
            return ERROR_NO_SESSION;
        }
        byte[] audio = new byte[pending.length + length];
        System.arraycopy(pending, 0, audio, 0, pending.length);
        System.arraycopy(data, 0, audio, pending.length, length);
        int used = 0;
        for (; used + FRAME * 2 <= audio.length; used += FRAME * 2) {
            if (VadCheck.rms(audio, used, used + FRAME * 2) > threshold) {
                if (silentFrames >= 3) {
                    syllables++;
                }
                silentFrames = 0;
            } else {
                silentFrames++;
            }
        }
        pending = java.util.Arrays.copyOfRange(audio, used, audio.length);
        return 0;
    }

    public static synchronized AitalkResult[] JniGetResult() {
        if (focus == null || syllables == 0) {
            return null;
        }
        List<AitalkResult> results = new ArrayList<>();
        for (Map.Entry<String, String[]> rule : focus.entrySet()) {
            String[] words = rule.getValue();
            for (int id = 0; id < words.length; id++) {
                int confidence = Math.max(0, 100 - 25 * Math.abs(words[id].codePointCount(0, words[id].length()) - syllables));
                AitalkResult result = new AitalkResult(0, confidence, 1);
                result.addSlot(rule.getKey(), 1, new int[] { id }, new String[] { words[id] }, 0);
                result.setText(words[id]);
                results.add(result);
            }
        }
        results.sort((a, b) -> b.confidence - a.confidence);
        return results.subList(0, Math.min(3, results.size())).toArray(new AitalkResult[0]);
    }

    public static synchronized int JniGetError() {
        return ERROR_NO_SPEECH;
    }

    public static synchronized void JniStop() {
        focus = null;
    }
}
