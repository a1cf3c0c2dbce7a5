/*
 * One named block of a resource file, with its absolute offset and length.
 */
package com.iflytek.yd.speech.aitalk.impl;

class Entry {
    public String name;
    public int length;
    public int offset;
    final AitalkResource owner;

    Entry(AitalkResource resource) {
        owner = resource;
    }
}
