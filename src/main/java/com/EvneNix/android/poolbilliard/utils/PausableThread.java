/*
 * A thread whose loop can be paused: sleepOrWait sleeps for the given time, then blocks on the
 * thread's own monitor while paused is set. unpause clears the flag and wakes the thread.
 */
package com.EvneNix.android.poolbilliard.utils;

public class PausableThread extends Thread
{
    protected volatile boolean running = true;
    private volatile boolean paused = false;

    public PausableThread() {
        super();
    }

    public PausableThread(Runnable r) {
        super(r);
    }

    public void setRunning(boolean running){
        this.running = running;
    }

    public void pause(){
        paused = true;
    }

    /**
     * Synchronized because notify needs the monitor that waitIfPaused waits on.
     */
    public synchronized void unpause(){
        paused = false;
        notify();
    }

    // Sleeps, then blocks while paused; returns false if interrupted
    public boolean sleepOrWait(long waitTime)
    {
        boolean result = false;
        try {
            Thread.sleep(waitTime);
            waitIfPaused();
            result = true;
        }
        catch(InterruptedException e) {
        }
        return result;
    }

    public void waitIfPaused() throws InterruptedException
    {
        synchronized (this) {
            // Re-checks after every wake, so a spurious wakeup keeps the thread waiting.
            while(paused) {
                wait();
            }
        }
    }
}
