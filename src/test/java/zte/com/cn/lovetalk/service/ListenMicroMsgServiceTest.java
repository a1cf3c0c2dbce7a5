/*
 * Feeds WeChat notification events straight into ListenMicroMsgService and checks the log for what
 * was spoken. Each "sender: message" text becomes one speak call: a fixed prefix, the sender and
 * the message, joined by commas. Queued messages play one after another, texts without a colon are
 * dropped, and nothing is read once reading is off. Every test starts with reading on, the service
 * connected and the engine ready.
 */
package zte.com.cn.lovetalk.service;

import static com.iflytek.base.speech.SpeechTestSupport.logged;
import static com.iflytek.base.speech.SpeechTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.iflytek.base.speech.SpeechTestSupport;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import zte.com.cn.lovetalk.PrefUtils;
import zte.com.cn.lovetalk.TtsPlayer;

@RunWith(RobolectricTestRunner.class)
public class ListenMicroMsgServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<ListenMicroMsgService> controller;
    private SpeechTestSupport audio;

    @Before
    public void setUp() throws Exception {
        SpeechTestSupport.installEngines(context);
        audio = new SpeechTestSupport();
        // Saved before the service is created, so reading is already on when it starts.
        PrefUtils.setBoolean(context, "enableflag", true);
        controller = Robolectric.buildService(ListenMicroMsgService.class).create();
        controller.get().onServiceConnected();
        waitFor(() -> TtsPlayer.getInstance().isReady());
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds a notification-state event with WeChat's package name and the text as its only entry,
     * then delivers it directly.
     */
    private void notify(String text) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.tencent.mm");
        event.getText().add(text);
        controller.get().onAccessibilityEvent(event);
    }

    /**
     * Both counts must match, so the wait ends only after the last message has finished playing,
     * not merely been handed to the synthesizer.
     */
    private static boolean spokenAll(int count) {
        return logged("SPEECH_SpeechSynthesizer", "speak text = ").size() == count
                && logged("lovetalk", "播放完成").size() == count;
    }

    @Test
    public void weChatMessagesAreSpokenOneAfterTheOther() throws Exception {
        notify("张三: 你好");
        notify("李四: 在吗");
        waitFor(() -> spokenAll(2));
        assertEquals(Arrays.asList("微信消息,来自,张三,你好", "微信消息,来自,李四,在吗"),
                logged("SPEECH_SpeechSynthesizer", "speak text = "));
        assertTrue(audio.playedBytes() > 0);
    }

    @Test
    public void aTextWithoutSenderQueuedBehindAMessageDoesNotStopTheNext() throws Exception {
        notify("周九: 第一条");
        // Has no colon and so no sender; it is skipped without stopping the message queued behind
        // it.
        notify("[2条]没有冒号");
        notify("吴十: 第三条");
        waitFor(() -> spokenAll(2));
        assertEquals(Arrays.asList("微信消息,来自,周九,第一条", "微信消息,来自,吴十,第三条"),
                logged("SPEECH_SpeechSynthesizer", "speak text = "));
    }

    @Test
    public void aTextWithoutSenderIsDroppedAndNothingIsSpokenWithReadingOff() throws Exception {
        notify("[图片]");
        // The queue reports null for the dropped text.
        waitFor(() -> logged("MsgQueue", "getOneMsg:").contains("null"));
        notify("王五: 收到");
        waitFor(() -> spokenAll(1));
        assertEquals(Arrays.asList("微信消息,来自,王五,收到"), logged("SPEECH_SpeechSynthesizer", "speak text = "));

        ListenMicroMsgService.setEnabled(false);
        notify("赵六: 晚上好");
        Thread.sleep(300);
        // Only two reads from the queue, the null and the one spoken message, so the text sent
        // with reading off never reached the reader within 300 ms.
        assertEquals(2, logged("MsgQueue", "getOneMsg:").size());
    }
}
