package com.iflytek.yd.speech.msc.interfaces;

/**
 * The settings the cloud engines are given: the web action and the start intent of the session.
 */
public interface MscConfig {
    String getWebAction();
}
