package zte.com.dexloader;

import android.content.Context;

/**
 * Stand-in for the outside plugin loader library, which can't be had here. The app carries no
 * plugins, so there is nothing to load.
 */
public class DexLoader
{
    public static void initPlugin(Context context)
    {
    }
}
