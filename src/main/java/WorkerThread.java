/**
 * Thread subclass whose run does nothing, so a started instance finishes immediately; isRunning
 * returns true unconditionally.
 */
public final class WorkerThread extends Thread
{
    public final void run()
    {
    }

    public final boolean isRunning()
    {
        return true;
    }
}
