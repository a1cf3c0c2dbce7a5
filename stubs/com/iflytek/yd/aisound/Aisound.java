package com.iflytek.yd.aisound;

/**
 * Stand-in for the native local synthesis engine (libaisound5_yd_v3.so), which can't be had here.
 * It synthesizes for real in the plainest way: 16 kHz 16-bit mono PCM, one tone per letter or
 * digit and a pause per other character, its length set by speed, its height by pitch and the
 * voice's base frequency, its loudness by volume. Audio and the text position go out through the
 * callback while JniSpeak runs. The voice resource is pulled through onReadResCallBack at create
 * time: its first bytes are "AISR" and the base frequency in Hz as text (stubs/res/libTtsResource.so).
 */
public class Aisound {

    public interface IAisoundCallback {
        void onReadResCallBack(int resourceId, int offset, int size);

        void onOutPutCallBack(int size, byte[] buffer);

        void onProcessCallBack(int position);

        void onJniWatchCallBack(int size, String lyric);
    }

    /** Create's code for a missing or unreadable voice resource. */
    static final int ERROR_NO_RESOURCE = 32776;
    static final int SAMPLE_RATE = 16000;

    private static boolean jniLoaded = false;
    private static IAisoundCallback callback;
    private static byte[] resCopy;
    private static int baseFrequency = 0;
    private static volatile boolean stopped = false;

    public static void loadLibrary(String path) {
        jniLoaded = true;
    }

    public static boolean isJniLoaded() {
        return jniLoaded;
    }

    public static void setAisoundCallbak(IAisoundCallback aisoundCallback) {
        callback = aisoundCallback;
    }

    public static int JniCreate(int[] resourceIds) {
        baseFrequency = 0;
        for (int id : resourceIds) {
            resCopy = null;
            callback.onReadResCallBack(id, 0, 16);
            String head = resCopy == null ? "" : new String(resCopy, java.nio.charset.StandardCharsets.US_ASCII);
            java.util.regex.Matcher voice = java.util.regex.Pattern.compile("^AISR\\s*(\\d+)").matcher(head);
            if (voice.find()) {
                baseFrequency = Integer.parseInt(voice.group(1));
            }
        }
        return baseFrequency > 0 ? 0 : ERROR_NO_RESOURCE;
    }

    public static void JniReadResCopy(int length, byte[] buffer) {
        resCopy = java.util.Arrays.copyOf(buffer, length);
    }

    public static int JniSpeak(String text, int roleCn, int roleEn, int effect, int speed, int pitch, int volume) {
        stopped = false;
        for (int i = 0; i < text.length() && !stopped; i++) {
            byte[] pcm = synthesize(text.charAt(i), baseFrequency, speed, pitch, volume);
            callback.onOutPutCallBack(pcm.length, pcm);
            callback.onProcessCallBack((i + 1) * 2);
        }
        return 0;
    }

    public static int JniStop() {
        stopped = true;
        return 0;
    }

    public static int JniDestory() {
        baseFrequency = 0;
        return 0;
    }

    /**
     * The PCM of one character. speed, pitch and volume run from -32767 to 32767 with 0 as the
     * middle: speed halves or doubles the 150 ms length, pitch lowers or raises by an octave,
     * volume scales from silence to full.
     */
    public static byte[] synthesize(char c, int baseHz, int speed, int pitch, int volume) {
        int samples = (int) (SAMPLE_RATE * 0.150 * Math.pow(2, -speed / 32767.0));
        byte[] pcm = new byte[samples * 2];
        if (!Character.isLetterOrDigit(c)) {
            return pcm;
        }
        double hz = baseHz * Math.pow(2, (c % 12) / 12.0) * Math.pow(2, pitch / 32767.0);
        double amplitude = 16000 * (volume + 32767) / 65534.0;
        int fade = Math.min(samples / 4, SAMPLE_RATE / 100);
        for (int n = 0; n < samples; n++) {
            double envelope = Math.min(1.0, Math.min(n, samples - 1 - n) / (double) Math.max(fade, 1));
            short v = (short) (amplitude * envelope * Math.sin(2 * Math.PI * hz * n / SAMPLE_RATE));
            pcm[2 * n] = (byte) v;
            pcm[2 * n + 1] = (byte) (v >> 8);
        }
        return pcm;
    }
}
