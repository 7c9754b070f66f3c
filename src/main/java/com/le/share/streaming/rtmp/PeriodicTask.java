/*
 * Timer callback that handleStartStreaming schedules; it logs a publisher heartbeat on the Timer's
 * thread until stop cancels the timer.
 */
package com.le.share.streaming.rtmp;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask {
    final RtmpHandler handler;

    PeriodicTask(RtmpHandler rtmpHandler) {
        this.handler = rtmpHandler;
    }

    public final void run() {
        RtmpPublisher.logHeartbeat(this.handler.publisher);
    }
}
