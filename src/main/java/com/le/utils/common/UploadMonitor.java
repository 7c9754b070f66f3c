package com.le.utils.common;

/**
 * Marks when uploading started; started again with each stream.
 */
public final class UploadMonitor {
    /**
     * Wall-clock milliseconds, volatile so a start on one thread is seen by others; 0 until start
     * is called.
     */
    private volatile long startTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }
}
