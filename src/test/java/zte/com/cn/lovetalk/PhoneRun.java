/*
 * Runs the whole app under Robolectric and prints what happens instead of asserting. It installs
 * the speech engines, creates and connects the accessibility service, opens the settings screen
 * and clicks its enable button, then hands the service two WeChat notifications. Speaking is
 * asynchronous, so the run waits on engine readiness and on logged playback between steps. It ends
 * by printing each text given to the synthesizer and the byte count of audio played.
 */
package zte.com.cn.lovetalk;

import static com.iflytek.base.speech.SpeechTestSupport.logged;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.iflytek.base.speech.SpeechTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import zte.com.app.lovetalk.R;
import zte.com.cn.lovetalk.service.ListenMicroMsgService;

/**
 * Starts the app as a phone would: installs it, connects the accessibility service, launches the
 * settings screen, turns reading on and lets WeChat notifications come in; prints the screen and
 * what was spoken. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

    /**
     * Prints leaf views depth-first. CompoundButton is tested before TextView because it is itself
     * a TextView; with the order swapped, its checked mark would never print. Leaves that are
     * neither are skipped.
     */
    private static void print(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof CompoundButton) {
            System.out.println("  (" + (((CompoundButton) view).isChecked() ? "*" : " ") + ") " + ((TextView) view).getText());
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
    }

    @Test
    public void run() throws Exception {
        SpeechTestSupport.installEngines(RuntimeEnvironment.getApplication());
        SpeechTestSupport audio = new SpeechTestSupport();
        ServiceController<ListenMicroMsgService> service = Robolectric.buildService(ListenMicroMsgService.class).create();
        // buildService().create() only runs onCreate, so the connect callback is called by hand.
        // With the service connected, the enable button toggles reading instead of asking for
        // accessibility settings.
        service.get().onServiceConnected();
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        waitFor(() -> TtsPlayer.getInstance().isReady());
        System.out.println("Screen:");
        print(activity.findViewById(android.R.id.content));

        activity.findViewById(R.id.enableButton).performClick();
        System.out.println("After tapping the button:");
        print(activity.findViewById(android.R.id.content));

        for (String text : new String[] { "张三: 你好", "李四: 今晚一起吃饭吗" }) {
            // Each event has the shape of a posted-notification event: WeChat's package name plus
            // the notification text as "sender: message".
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setPackageName("com.tencent.mm");
            event.getText().add(text);
            System.out.println("WeChat notification: " + text);
            service.get().onAccessibilityEvent(event);
        }
        // Waits for two finished playbacks, one per notification, so both speak lines are in the
        // log before it is read.
        waitFor(() -> logged("lovetalk", "播放完成").size() == 2);
        for (String spoken : logged("SPEECH_SpeechSynthesizer", "speak text = ")) {
            System.out.println("Spoken: " + spoken);
        }
        System.out.println("Audio played: " + audio.playedBytes() + " bytes of 16 kHz 16-bit PCM");
    }
}
