package com.iflytek.base.speech;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: installing the engines' files where an app install puts them, the audio
 * that reaches the AudioTrack, the log, and waiting for the engines' threads.
 */
public class SpeechTestSupport {
    /**
     * All bytes written by any AudioTrack. Use it only under its own lock, since the engines'
     * threads write to it.
     */
    public final ByteArrayOutputStream played = new ByteArrayOutputStream();

    public SpeechTestSupport() {
        // Added once per instance and never removed here.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            synchronized (played) {
                played.write(data, 0, data.length);
            }
        });
    }

    /** Copies the engines' files into the plugin folder, as an install would. */
    public static void installEngines(Context context) throws Exception {
        File lib = new File(context.getFilesDir().getParent(), "lib");
        lib.mkdirs();
        for (String name : new String[] { "libTtsResource.so", "libaitalkone_res_cn.so" }) {
            Files.copy(Paths.get("stubs/res/" + name), new File(lib, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // This file comes from target/, not stubs/, so a build must produce it before the tests
        // run.
        Files.copy(Paths.get("target/libIvw35.so"), new File(lib, "libIvw35.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The microphone from now on: script, then quiet noise, at four times real speed.
     */
    public static void microphone(byte[] script) {
        // An array so the reader can advance it. It is shared by every read from this provider.
        int[] position = { 0 };
        // A fixed seed gives the same noise on every run.
        java.util.Random noise = new java.util.Random(1);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Fills whole samples only, so an odd last byte of a read is left as it was.
                for (int i = offset; i + 1 < offset + size; i += 2, position[0] += 2) {
                    // A script with an odd byte count loses its last byte. After the script, the
                    // noise is -40 to 40.
                    short v = position[0] + 1 < script.length
                            ? (short) ((script[position[0]] & 0xff) | (script[position[0] + 1] << 8))
                            : (short) (noise.nextInt(81) - 40);
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                try {
                    // size bytes are size/32 ms at 16 kHz 16-bit, and the sleep is a quarter of
                    // that. For example, 3200 bytes is 100 ms and sleeps 25 ms.
                    Thread.sleep(size / 32 / 4);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Always reports a full read.
                return size;
            }
        });
    }

    /** 16 kHz 16-bit PCM: syllables bursts of 150 ms of a 440 Hz tone, each followed by 100 ms of near silence. */
    public static byte[] speech(int syllables, int amplitude) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int s = 0; s < syllables; s++) {
            // 2400 samples are 150 ms. write keeps only the low 8 bits, so this writes the low
            // byte and then the high byte.
            for (int n = 0; n < 2400; n++) {
                short v = (short) (amplitude * Math.sin(2 * Math.PI * 440 * n / 16000));
                pcm.write(v);
                pcm.write(v >> 8);
            }
            // 1600 samples are 100 ms, alternating +20 and -20 (0xFFEC).
            for (int n = 0; n < 1600; n++) {
                pcm.write(n % 2 == 0 ? 20 : -20);
                pcm.write(n % 2 == 0 ? 0 : -1);
            }
        }
        return pcm.toByteArray();
    }

    public int playedBytes() {
        synchronized (played) {
            return played.size();
        }
    }

    /** The largest sample value played so far. */
    public int playedPeak() {
        // Copies under the lock, then scans without holding it.
        byte[] pcm;
        synchronized (played) {
            pcm = played.toByteArray();
        }
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            // The abs is taken in int, so -32768 gives 32768.
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return peak;
    }

    /** The messages logged under tag that start with prefix, with the prefix taken off. */
    public static List<String> logged(String tag, String prefix) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                found.add(item.msg.substring(prefix.length()));
            }
        }
        return found;
    }

    /** Runs the main looper and waits until condition holds, failing after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            // Advances the main looper by 20 ms so callbacks posted there run, then gives the
            // engines' threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
