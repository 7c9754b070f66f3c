package com.le.share.streaming.rtmp;

/**
 * Counters of one heartbeat window, filled by the send threads and the queue purges and read by
 * logHeartbeat: frames handled (sent or purged), frames and bytes purged, bytes sent and the number
 * of purges ("brakes").
 */
final class SendStatistics {
    /**
     * All five counters are ints guarded by this object's lock; a window's total wraps past
     * Integer.MAX_VALUE unless reset comes first.
     */
    private int frames;
    private int lostFrames;
    private int uploadBytes;
    private int lostBytes;
    private int brakes;

    final synchronized void addFrames(int count) {
        frames += count;
    }

    final synchronized void addLostFrames(int count) {
        lostFrames += count;
    }

    final synchronized void addBytes(int count) {
        uploadBytes += count;
    }

    final synchronized void addLostBytes(int count) {
        lostBytes += count;
    }

    final synchronized void addBrake() {
        brakes++;
    }

    final synchronized int getFrames() {
        return frames;
    }

    final synchronized int getLostFrames() {
        return lostFrames;
    }

    final synchronized int getUploadBytes() {
        return uploadBytes;
    }

    final synchronized int getLostBytes() {
        return lostBytes;
    }

    /**
     * Returns the number of purges in the window as it stands, not a rate.
     */
    final synchronized int getBrakeRate() {
        return brakes;
    }

    /**
     * Zeroes all counters under one lock, so no add lands between two of the zeroings.
     */
    final synchronized void reset() {
        frames = 0;
        lostFrames = 0;
        uploadBytes = 0;
        lostBytes = 0;
        brakes = 0;
    }
}
