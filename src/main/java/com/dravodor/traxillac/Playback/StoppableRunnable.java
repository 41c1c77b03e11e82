package com.dravodor.traxillac.Playback;

/**
 * A Runnable whose work is stoppableRun().
 */
public abstract class StoppableRunnable implements Runnable {

    public abstract void stoppableRun();

    @Override
    public void run() {
        stoppableRun();
    }
}
