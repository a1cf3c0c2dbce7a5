package com.iflytek.yd.speech.msc.interfaces;

/**
 * Network status of the cloud client.
 */
public interface IMscCallback {
    /**
     * Nothing in the shown code says how often this is called or what the numbers mean.
     */
    void onNetStatus(int netStatus, int errCode, int period, String netType);
}
