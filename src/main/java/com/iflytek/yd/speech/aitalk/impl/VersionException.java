/*
 * Thrown by AitalkResource when the version stored in the file header differs from the requested
 * version.
 */
package com.iflytek.yd.speech.aitalk.impl;

import java.io.IOException;

public class VersionException extends IOException {
    final AitalkResource owner;

    public VersionException(AitalkResource resource) {
        this.owner = resource;
    }

    private static final long serialVersionUID = 1512395335636986524L;
}
