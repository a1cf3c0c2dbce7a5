/*
 * Saves and applies the speech volume picked in the settings radio group, then speaks a
 * confirmation so the user hears the new level.
 */
package zte.com.cn.lovetalk;

import android.widget.RadioGroup;

import zte.com.app.lovetalk.R;

class VolumeChangeListener implements RadioGroup.OnCheckedChangeListener
{
    final SettingsActivity settings;

    VolumeChangeListener(SettingsActivity settingsActivity)
    {
        settings = settingsActivity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        String str = null;
        // Buttons map to volume 30, 55 or 90; 55 is also the default used wherever no value is
        // stored.
        int volume = 55;
        if (R.id.volumeRadio0 == checkedId)
        {
            volume = 30;
            str = settings.getString(R.string.ttsVolumeMin);
        }
        else if (R.id.volumeRadio1 == checkedId)
        {
            volume = 55;
            str = settings.getString(R.string.ttsVolumeMid);
        }
        else if (R.id.volumeRadio2 == checkedId)
        {
            volume = 90;
            str = settings.getString(R.string.ttsVolumeMax);
        }

        PrefUtils.setInt(settings, "ttsvolume", volume);
        TtsPlayer.getInstance().setVolume(volume);

        // The confirmation interrupts current speech; both it and setVolume take effect only once
        // the engine has reported it is ready.
        TtsPlayer.getInstance().stop();
        TtsPlayer.getInstance().speak(settings.getString(R.string.youSelect) + settings.getString(R.string.ttsVolume) + str);
    }
}
