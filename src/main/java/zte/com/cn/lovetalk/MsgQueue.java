package zte.com.cn.lovetalk;

import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide FIFO of message texts waiting to be spoken, one at a time.
 */
public class MsgQueue
{
    private static MsgQueue instance = new MsgQueue();

    private List<String> messages = new LinkedList<String>();

    private MsgQueue()
    {

    }

    public static MsgQueue getInstance()
    {
        return instance;
    }

    // Takes the same lock as playMsg, so adding a message and taking one cannot interleave.
    public synchronized void enqueue(String msg)
    {
        if (!TextUtils.isEmpty(msg))
        {
            // A play thread is started only when the queue goes from empty to non-empty; later
            // messages wait for playIfPending on playback end. The message is added first, so the
            // thread always finds it.
            boolean wasEmpty = messages.isEmpty();
            messages.add(msg);
            if (wasEmpty)
            {
                Log.d("MsgQueue", "msgs.isEmpty()");
                startPlayThread();
            }
        }
    }

    public void playIfPending()
    {
        if (!messages.isEmpty())
        {
            Log.d("MsgQueue", "msgs isEmpty() = false");
            startPlayThread();
        }
    }

    private void startPlayThread()
    {
        new MsgPlayThread(this).start();
    }

    // One play thread at a time takes a message and hands it to the engine, so a thread started
    // for a later message cannot speak it before an earlier one.
    final synchronized void playMsg()
    {
        Log.d("MsgQueue", "playMsg .....");
        boolean isSpeaking = TtsPlayer.getInstance().isSpeaking();
        // Nothing is taken from the queue while speech is in progress, so the current utterance is
        // not cut off.
        if (!isSpeaking)
        {
            String msg = pollMsg();
            if (TextUtils.isEmpty(msg))
            {
                Log.d("MsgQueue", "msg isEmpty()");
                // A dropped text: go on with the next message, if any.
                playIfPending();
                return;
            }
            TtsPlayer.getInstance().speak(msg);
        }
    }

    private String pollMsg()
    {
        String msg = null;
        if (messages.isEmpty())
        {
            Log.d("MsgQueue", "msgs.isEmpty()");
            return null;
        }
        String text = messages.get(0);
        // Only texts with a "name: body" form are spoken; others are still removed but yield null,
        // which playMsg skips.
        if (text.contains(": "))
        {
            int separator = text.indexOf(": ");
            String userName = text.substring(0, separator);
            String msgCon = text.substring(separator + ": ".length());
            msg = "微信消息,来自," + userName + "," + msgCon;
        }
        Log.d("MsgQueue", "getOneMsg:" + msg);
        messages.remove(0);
        return msg;
    }
}
