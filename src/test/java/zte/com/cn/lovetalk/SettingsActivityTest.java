/*
 * Checks SettingsActivity under Robolectric. The saved speed and volume show as checked buttons,
 * and a new pick is saved and confirmed aloud through the installed engine. Page views reach the
 * statistics log. The enable button either leads to accessibility settings or toggles reading,
 * depending on whether ListenMicroMsgService is running. Engine output and log lines are read
 * through SpeechTestSupport.
 */
package zte.com.cn.lovetalk;

import static com.iflytek.base.speech.SpeechTestSupport.logged;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.iflytek.base.speech.SpeechTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import zte.com.app.lovetalk.R;
import zte.com.cn.lovetalk.service.ListenMicroMsgService;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Made anew for each test and used to read how much audio was played and how loud it peaked.
     */
    private SpeechTestSupport audio;
    /**
     * Stays null except in the test that starts the service; tearDown destroys it there so it does
     * not outlive that test.
     */
    private ServiceController<ListenMicroMsgService> service;

    @Before
    public void setUp() throws Exception {
        SpeechTestSupport.installEngines(context);
        audio = new SpeechTestSupport();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    private String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithReadingOffAndTheSavedChoicesChecked() {
        // 30 and 90 are the values that speedRadio0 and volumeRadio2 store when clicked, as the
        // next test shows, so these two buttons should come up checked.
        PrefUtils.setInt(context, "ttsspeed", 30);
        PrefUtils.setInt(context, "ttsvolume", 90);
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);

        assertEquals(context.getString(R.string.titleDisable), text(activity, R.id.enabletitle));
        assertEquals(context.getString(R.string.enable), text(activity, R.id.enableButton));
        assertEquals(R.id.speedRadio0, ((RadioGroup) activity.findViewById(R.id.speedRadioGroup)).getCheckedRadioButtonId());
        assertEquals(R.id.volumeRadio2, ((RadioGroup) activity.findViewById(R.id.volumeRadioGroup)).getCheckedRadioButtonId());
        // setupActivity runs through onResume, and the StatService stub logs each page event with
        // the context's class name.
        assertTrue(logged("StatService", "onResume ").contains(SettingsActivity.class.getName()));

        // A second activity is built just to drive it through onPause.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause();
        assertTrue(logged("StatService", "onPause ").contains(SettingsActivity.class.getName()));
    }

    @Test
    public void aPickedSpeedAndVolumeAreSavedAppliedAndSpoken() throws Exception {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        waitFor(() -> TtsPlayer.getInstance().isReady());

        activity.findViewById(R.id.speedRadio0).performClick();
        assertEquals(30, PrefUtils.getInt(context, "ttsspeed", 0));
        String speedText = "您选择了语速慢";
        // The wait ends on the playback-finished log line. By then the speak text, the played
        // bytes, the start line and the final progress of 100 are all logged.
        waitFor(() -> logged("lovetalk", "").contains("播放完成"));
        assertEquals(speedText, logged("SPEECH_SpeechSynthesizer", "speak text = ").get(0));
        // Slow speech: each of the 7 characters lasts longer than the normal 150 ms.
        assertTrue(audio.playedBytes() > 7 * 16000 * 2 * 150 / 1000);
        assertTrue(logged("lovetalk", "").contains("开始播放"));
        assertTrue(logged("lovetalk", "onProgress pos is ").contains("100"));

        activity.findViewById(R.id.volumeRadio2).performClick();
        assertEquals(90, PrefUtils.getInt(context, "ttsvolume", 0));
        // In the Aisound stub's synthesis, the middle volume of 0 peaks at 16000 * 32767 / 65534 =
        // 8000. A peak above 8000 therefore shows a louder volume was applied, and the wait also
        // requires the second speech to have stopped.
        waitFor(() -> logged("SPEECH_SpeechSynthesizer", "speak text = ").size() == 2
                && TtsPlayer.getInstance().isSpeaking() == false && audio.playedPeak() > 8000);
        assertEquals("您选择了音量大", logged("SPEECH_SpeechSynthesizer", "speak text = ").get(1));
    }

    @Test
    public void theEnableButtonOpensAccessibilitySettingsWhileTheServiceIsOff() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // With no service running, the click opens a dialog and leaves the preference alone.
        activity.findViewById(R.id.enableButton).performClick();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.enableService), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the dialog button posted to the main looper before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theEnableButtonTogglesReadingWhileTheServiceRuns() {
        // Creating and connecting the service is what makes the button toggle reading in this
        // test.
        service = Robolectric.buildService(ListenMicroMsgService.class).create();
        service.get().onServiceConnected();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        Button button = (Button) activity.findViewById(R.id.enableButton);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        button.performClick();
        assertTrue(PrefUtils.getBoolean(context, "enableflag", false));
        assertEquals(context.getString(R.string.titleEnable), text(activity, R.id.enabletitle));
        assertEquals(context.getString(R.string.disable), button.getText().toString());
        // Stopping the activity while reading is on leaves exactly one notification, and bringing
        // the activity back removes it.
        controller.pause().stop();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        controller.restart().resume();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        button.performClick();
        assertEquals(context.getString(R.string.titleDisable), text(activity, R.id.enabletitle));
        assertEquals(context.getString(R.string.enable), button.getText().toString());
        // With reading off, stopping the activity posts nothing.
        controller.pause().stop();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }
}
