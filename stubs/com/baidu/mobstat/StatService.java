package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside usage statistics library, which can't be reached here. It sends
 * nothing; each page event goes to the log under the tag "StatService".
 */
public class StatService
{
    private static final String TAG = "StatService";

    /**
     * Ignores the flag; the library turns on debug logging with true.
     */
    public static void setDebugOn(boolean debugOn)
    {
    }

    public static void onResume(Context context)
    {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context)
    {
        Log.i(TAG, "onPause " + context.getClass().getName());
    }
}
