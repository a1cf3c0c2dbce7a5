/*
 * Forwards notification texts to the speech queue from an accessibility service. Two static flags
 * are shared with the app: running follows the service's connect and destroy, and enabled gates
 * forwarding. enabled is loaded from the enableflag preference on connect and changed by
 * setEnabled. Each matching event's text items are enqueued one by one, and an interrupt stops
 * speech.
 */
package zte.com.cn.lovetalk.service;

import android.accessibilityservice.AccessibilityService;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

import zte.com.cn.lovetalk.MsgQueue;
import zte.com.cn.lovetalk.PrefUtils;
import zte.com.cn.lovetalk.TtsPlayer;

/**
 * Accessibility service that hands the text of each WeChat notification ("name: body") to the
 * message queue while reading is on.
 */
public class ListenMicroMsgService extends AccessibilityService
{
    private static boolean running = false;

    private static boolean enabled = false;

    public static boolean getServiceRunning()
    {
        return running;
    }

    /**
     * Changes only the field; the preference is read again on the next connect.
     */
    public static void setEnabled(boolean enable)
    {
        enabled = enable;
    }

    @Override
    public void onServiceConnected()
    {
        super.onServiceConnected();
        running = true;
        enabled = PrefUtils.getBoolean(this, "enableflag", false);
        // Speech keeps running for the service after the settings screen closes.
        TtsPlayer.getInstance().init(getApplicationContext());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        // String.valueOf turns a null package name into the text "null", so the equals check does
        // not throw.
        if (!enabled || event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED
            || !"com.tencent.mm".equals(String.valueOf(event.getPackageName())))
        {
            return;
        }
        List<CharSequence> texts = event.getText();
        for (CharSequence text : texts)
        {
            Log.d("lovetalk", "notification: " + text);
            MsgQueue.getInstance().enqueue(String.valueOf(text));
        }
    }

    @Override
    public void onInterrupt()
    {
        TtsPlayer.getInstance().stop();
    }

    @Override
    public void onDestroy()
    {
        running = false;
        super.onDestroy();
    }
}
