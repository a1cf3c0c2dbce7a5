/*
 * Thrown by AitalkResource when the file length differs from the length its header implies.
 */
package com.iflytek.yd.speech.aitalk.impl;

import java.io.IOException;

public class SizeException extends IOException {
    final AitalkResource owner;

    public SizeException(AitalkResource resource) {
        this.owner = resource;
    }

    private static final long serialVersionUID = -6642815741873494992L;
}
