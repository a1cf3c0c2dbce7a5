/*
 * Saves and applies the speech speed picked in the settings radio group, then speaks a short
 * confirmation at the new speed.
 */
package zte.com.cn.lovetalk;

import android.widget.RadioGroup;

import zte.com.app.lovetalk.R;

class SpeedChangeListener implements RadioGroup.OnCheckedChangeListener
{
    final SettingsActivity settings;

    SpeedChangeListener(SettingsActivity settingsActivity)
    {
        settings = settingsActivity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        String str = null;
        // Each button maps to a fixed speed: slow is 30, normal is 65 and fast is 90. The value 65
        // matches the default that SettingsActivity and TtsEventListener read.
        int speed = 65;
        if (R.id.speedRadio0 == checkedId)
        {
            speed = 30;
            str = settings.getString(R.string.ttsSpeedSlow);
        }
        else if (R.id.speedRadio1 == checkedId)
        {
            speed = 65;
            str = settings.getString(R.string.ttsSpeedNormal);
        }
        else if (R.id.speedRadio2 == checkedId)
        {
            speed = 90;
            str = settings.getString(R.string.ttsSpeedFast);
        }

        PrefUtils.setInt(settings, "ttsspeed", speed);

        TtsPlayer.getInstance().setSpeed(speed);

        // Stopping first cuts off any message or earlier confirmation, so the new one is heard at
        // once.
        TtsPlayer.getInstance().stop();
        TtsPlayer.getInstance().speak(settings.getString(R.string.youSelect) + settings.getString(R.string.ttsSpeed) + str);
    }
}
