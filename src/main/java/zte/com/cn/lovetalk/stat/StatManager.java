/*
 * Forwards activity resume and pause events to the StatService analytics library after a one-time
 * init, gated by the statEnabled switch, which starts true. init may be called from every
 * activity's onCreate. Only the first successful call does the setup, though each call replaces
 * the stored application context.
 */
package zte.com.cn.lovetalk.stat;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.StatService;

public final class StatManager
{

    private static StatManager instance = new StatManager();

    private Context appContext;

    private boolean initialized = false;

    /**
     * When false, init still marks itself done, and tracking calls only log.
     */
    private boolean statEnabled = true;

    private StatManager()
    {
    }

    public static StatManager getInstance()
    {
        return instance;
    }

    public void init(Context context)
    {
        Log.d("DMUserEventMgr", "init()");
        appContext = context.getApplicationContext();

        if (!initialized)
        {
            try
            {
                if (statEnabled)
                {
                    StatService.setDebugOn(false);
                }
                // Set only if setup throws nothing, so a failed attempt is retried on the next
                // init.
                initialized = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void trackResume(Activity activity)
    {
        // Tracking calls are dropped silently until init has succeeded.
        if (!initialized)
            return;
        Log.d("DMUserEventMgr", activity.getClass().getName() + " Resume");
        if (statEnabled)
        {
            StatService.onResume(activity);
        }
    }

    public void trackPause(Activity activity)
    {
        // Mirrors trackResume: ignored before init, then logged, then forwarded only while
        // statEnabled is true.
        if (!initialized)
            return;
        Log.d("DMUserEventMgr", activity.getClass().getName() + " Pause");

        if (statEnabled)
        {
            StatService.onPause(activity);
        }
    }

}
