/*
 * Settings screen that turns spoken reading of incoming messages on or off and picks speech speed
 * and volume. onCreate starts the shared TtsPlayer and StatManager, binds the radio groups to the
 * stored prefs and shows the current state. The "enableflag" pref counts only while
 * ListenMicroMsgService reports itself running, and it is forced off otherwise. When the service
 * is not running, the toggle button sends the user to the system accessibility settings instead of
 * switching.
 */
package zte.com.cn.lovetalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import zte.com.cn.lovetalk.service.ListenMicroMsgService;
import zte.com.cn.lovetalk.service.NotificationHelper;
import zte.com.cn.lovetalk.stat.StatManager;
import zte.com.app.lovetalk.R;
import zte.com.dexloader.DexLoader;

public class SettingsActivity extends Activity
{
    private TextView statusTitle;

    private Button toggleButton;

    private RadioGroup.OnCheckedChangeListener speedListener = new SpeedChangeListener(this);

    private RadioGroup.OnCheckedChangeListener volumeListener = new VolumeChangeListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DexLoader.initPlugin(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Both singletons keep the application context rather than this activity.
        TtsPlayer.getInstance().init(this.getApplicationContext());
        StatManager.getInstance().init(this.getApplicationContext());

        setContentView(R.layout.setting_layout);
        toggleButton = findViewById(R.id.enableButton);
        statusTitle = findViewById(R.id.enabletitle);
        initRadioGroups();
        updateEnableState();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The running service shares the TtsPlayer singleton, so the engine is kept alive while it
        // runs.
        if(!ListenMicroMsgService.getServiceRunning())
        {
            TtsPlayer.getInstance().shutdown();
        }
    }

    private void initRadioGroups()
    {
        int speed = PrefUtils.getInt(this, "ttsspeed", 65);
        int volume = PrefUtils.getInt(this, "ttsvolume", 55);

        RadioGroup speedGroup = findViewById(R.id.speedRadioGroup);

        int id = R.id.speedRadio1;

        // Maps the stored value to a button: below 65 is slow, above 65 is fast, and exactly 65
        // (also the default) is normal. For example, the 30 that SpeedChangeListener stores
        // selects speedRadio0.
        if (speed < 65)
        {
            id = R.id.speedRadio0;
        }
        else if (speed > 65)
        {
            id = R.id.speedRadio2;
        }
        speedGroup.check(id);
        // The listener is attached after check, so restoring the saved choice neither writes the
        // pref again nor speaks a confirmation.
        speedGroup.setOnCheckedChangeListener(speedListener);

        RadioGroup volumeGroup = findViewById(R.id.volumeRadioGroup);

        id = R.id.volumeRadio1;
        // Same three-way mapping around the default of 55; for example, a stored 90 selects
        // volumeRadio2.
        if (volume < 55)
        {
            id = R.id.volumeRadio0;
        }
        else if (volume > 55)
        {
            id = R.id.volumeRadio2;
        }
        volumeGroup.check(id);
        volumeGroup.setOnCheckedChangeListener(volumeListener);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        updateEnableState();
        NotificationHelper.cancelNotification(this);
        StatManager.getInstance().trackResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        StatManager.getInstance().trackPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Shows the ongoing notification on leaving the screen only when the feature is enabled
        // and the service is running; onResume cancels it again.
        if ((ListenMicroMsgService.getServiceRunning())
            && (PrefUtils.getBoolean(this, "enableflag", false)))
        {
            NotificationHelper.showNotification(this);
        }
    }

    private void updateEnableState()
    {
        // A true flag left over after the service stopped would show the feature as enabled, so
        // the flag is reset before it is read.
        if(!ListenMicroMsgService.getServiceRunning())
        {
            PrefUtils.setBoolean(this, "enableflag", false);
        }
        if (PrefUtils.getBoolean(this, "enableflag", false))
        {
            NotificationHelper.showNotification(this);
            statusTitle.setText(getString(R.string.titleEnable));
            toggleButton.setText(getString(R.string.disable));
        }
        else
        {
            statusTitle.setText(getString(R.string.titleDisable));
            toggleButton.setText(getString(R.string.enable));
        }
    }

    public void onClickTopBarBack(View v)
    {
        onBackPressed();
    }

    public void onClickWechat(View v)
    {
        // The new state is saved, then pushed to the service, then redrawn.
        if(ListenMicroMsgService.getServiceRunning())
        {
            // 切换开关状态
            boolean enabled = !PrefUtils.getBoolean(this, "enableflag", false);
            PrefUtils.setBoolean(this, "enableflag", enabled);
            ListenMicroMsgService.setEnabled(enabled);
            updateEnableState();
        }
        else
        {
            showEnableServiceDialog();
        }
    }

    private void showEnableServiceDialog()
    {
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(getString(R.string.app_name))
        .setMessage(getString(R.string.enableService))
        .setPositiveButton(getString(R.string.goToEnableService), new ServiceDialogListener(this))
        .show();
    }

    public void enableService(View v)
    {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
    }

}
