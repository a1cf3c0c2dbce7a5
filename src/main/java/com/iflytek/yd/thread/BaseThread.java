package com.iflytek.yd.thread;

/**
 * A worker thread whose run() calls threadProc once; threadProc loops while running holds.
 */
public class BaseThread extends Thread {
    /**
     * stopThread clears this. Loops in threadProc must check it, because nothing else ends them.
     */
    protected volatile boolean running = true;
    private volatile boolean finished = false;

    @Override
    public final void run() {
        try {
            threadProc();
        } finally {
            // In finally, so isRunning turns false even when threadProc throws.
            finished = true;
        }
    }

    protected void threadProc() {
    }

    /** False once stopped or once threadProc has returned. */
    public boolean isRunning() {
        return running && !finished;
    }

    /**
     * Ends the loop and wakes a blocking wait; waits up to waitMs for the thread to end, unless
     * called from the thread itself or with 0.
     */
    public void stopThread(int waitMs) {
        running = false;
        // Wakes sleepMs and other blocking waits, so the loop sees running is false.
        interrupt();
        // A thread joining itself would just stall for waitMs.
        if (waitMs > 0 && Thread.currentThread() != this) {
            try {
                join(waitMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag so the loop can see it. sleepMs returns early without an
            // error.
            Thread.currentThread().interrupt();
        }
    }
}
