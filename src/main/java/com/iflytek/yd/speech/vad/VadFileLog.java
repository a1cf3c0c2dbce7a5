/*
 * Shares one static output stream behind the class lock. open closes any previous file and creates
 * a new one only while the log flag is on. Writes go nowhere when no file is open, and every I/O
 * failure is logged instead of thrown.
 */
package com.iflytek.yd.speech.vad;

import android.os.Environment;

import com.iflytek.yd.log.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * While the log is on, each session's original audio goes to a raw PCM file,
 * speechlog/speech_(time)_(sample rate).pcm on the external storage.
 */
public class VadFileLog {
    private static boolean logOpen = false;
    private static OutputStream file;

    /**
     * Only the next open reads the flag; a file that is already open keeps taking writes until
     * close.
     */
    public static void setVadLogOpen(boolean open) {
        logOpen = open;
    }

    public static synchronized void open(int sampleRate) {
        close();
        if (!logOpen) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "speechlog");
        dir.mkdirs();
        try {
            // On failure, file stays null, so the session's writes are skipped.
            file = new FileOutputStream(new File(dir, "speech_" + System.currentTimeMillis() + "_" + sampleRate + ".pcm"));
        } catch (IOException e) {
            Logging.error("VadFileLog", "open failed " + e);
        }
    }

    public static synchronized void writeOriginalData(byte[] data) {
        if (file == null) {
            return;
        }
        try {
            file.write(data);
        } catch (IOException e) {
            Logging.error("VadFileLog", "write failed " + e);
        }
    }

    public static synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Logging.error("VadFileLog", "close failed " + e);
            }
            file = null;
        }
    }
}
