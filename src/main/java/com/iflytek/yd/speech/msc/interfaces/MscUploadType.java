/*
 * The two upload kinds, contact and userword.
 */
package com.iflytek.yd.speech.msc.interfaces;

public enum MscUploadType {
    contact, userword
}
