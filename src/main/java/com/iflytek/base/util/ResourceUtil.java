package com.iflytek.base.util;

import android.content.Context;

/**
 * Where an engine's resources live on the device.
 */
public class ResourceUtil {

    /**
     * The result ends with a slash: engineName "aitalk" gives the files dir plus "/aitalk/".
     */
    public static String getResourcePath(Context context, String engineName) {
        return context.getFilesDir().getAbsolutePath() + "/" + engineName + "/";
    }
}
