package zte.com.cn.lovetalk;

/**
 * Speaks the next queued message off the caller's thread.
 */
class MsgPlayThread extends Thread
{
    final MsgQueue queue;

    MsgPlayThread(MsgQueue msgQueue)
    {
        queue = msgQueue;
    }

    @Override
    public void run()
    {
        // One playMsg call, and then the thread ends.
        queue.playMsg();
    }
}
