/*
 * Runs the publisher's connection and streaming commands on the given looper, so commands are
 * handled one at a time in the order they arrive. Message codes: 0 connects to the URL in obj, 1
 * closes, 2 starts streaming, 3 stops, and 4 and 5 pass a DropReport for video or audio to the
 * publisher. Codes 0 to 3 each end with the matching listener callback when a listener is set, and
 * report failure through its argument rather than by throwing. Start and stop move status between
 * CONNECTED and STREAMING and own the heartbeat Timer, and stop also tears down both send threads
 * and their queues.
 */
package com.le.share.streaming.rtmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.le.encoder.EncoderUtils;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogLevel;
import com.le.utils.common.Logger;
import com.le.utils.common.SendTimeTracker;

import java.util.Timer;

public final class RtmpHandler extends Handler {
    final RtmpPublisher publisher;

    public RtmpHandler(RtmpPublisher rtmpPublisher, Looper looper) {
        super(looper);
        this.publisher = rtmpPublisher;
    }

    /**
     * Returns true only after the pipeline has started, status is STREAMING and the heartbeat
     * timer is scheduled. Every rejected path returns false, and case 2 passes that result to
     * onStartStreaming.
     */
    private boolean handleStartStreaming() {
        Logger.info("RtmpPublisher", "handleStartStreaming");
        if (this.publisher.status != RtmpStatus.RTMP_STATUS_CONNECTED) {
            Logger.error("RtmpPublisher", "Connect first!");
            LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "Connect first!"));
            return false;
        }
        // Clears the once-per-start guard, so a send failure run in this session can raise onError
        // again.
        synchronized (this.publisher.errorLock) {
            this.publisher.errorReported = false;
        }
        // Mode 0 is set before the checks and mode 1 only once streaming is confirmed, so a start
        // that fails leaves mode 0.
        EncoderUtils.setEncoderMode(0);
        if (this.publisher.mediaPipeline == null) {
            Logger.error("RtmpPublisher", "Config stream first!");
            LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "Config stream first!"));
            return false;
        }
        Logger.info("RtmpPublisher", "handleStartStreaming0 mStopRequest " + this.publisher.stopPending);
        // A stop requested before the pipeline starts cancels this start. Clearing the flag keeps
        // it from also cancelling the next start.
        if (this.publisher.stopPending) {
            Logger.error("RtmpPublisher", "mStopRequest==true 0 ");
            RtmpPublisher.clearStopPending(this.publisher);
            return false;
        }
        try {
            this.publisher.mediaPipeline.start();
            RtmpPublisher.updateStatus(this.publisher, RtmpStatus.RTMP_STATUS_STREAMING);
            this.publisher.uploadMonitor.start();
            Logger.info("RtmpPublisher", "handleStartStreaming1 mStopRequest " + this.publisher.stopPending);
            // A stop requested while the pipeline was starting rolls the start back: the pipeline
            // is stopped and status returns to CONNECTED.
            if (this.publisher.stopPending) {
                Logger.error("RtmpPublisher", "mStopRequest==true 1");
                this.publisher.mediaPipeline.stop();
                RtmpPublisher.updateStatus(this.publisher, RtmpStatus.RTMP_STATUS_CONNECTED);
                RtmpPublisher.clearStopPending(this.publisher);
                return false;
            }
            EncoderUtils.setEncoderMode(1);
            this.publisher.timer = new Timer();
            // PeriodicTask runs on the Timer's own thread, first after timeScale ms and then every
            // timeScale ms.
            this.publisher.timer.scheduleAtFixedRate(new PeriodicTask(this), RtmpPublisher.timeScale, RtmpPublisher.timeScale);
            this.publisher.frameStats.reset();
            // Resetting firstFrameSent to 0 makes the video thread raise onFirstVideoFrame again.
            this.publisher.firstFrameSent = 0;
            return true;
        } catch (Exception e) {
            Logger.error("RtmpPublisher", "Error starting the stream. Stopping...");
            LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "Error starting the stream. Stopping..."));
            this.publisher.stopStreaming();
            return false;
        }
    }

    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        boolean connected;
        switch (msg.what) {
            case 0:
                String url = (String) msg.obj;
                // rtmpconnect returns 0 on success, whereas the send calls return 1 on success.
                if (RtmpPublisher.rtmpconnect(url) == 0) {
                    connected = true;
                    RtmpPublisher.updateStatus(this.publisher, RtmpStatus.RTMP_STATUS_CONNECTED);
                } else {
                    Logger.error("RtmpPublisher", "connecting to " + url + " failed!");
                    LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "connecting to " + url + " failed!"));
                    connected = false;
                    RtmpPublisher.updateStatus(this.publisher, RtmpStatus.RTMP_STATUS_CLOSED);
                }
                if (this.publisher.listener != null) {
                    this.publisher.listener.onConnect(connected);
                    return;
                }
                return;
            case 1:
                // Close runs whatever the current status is, and onDisconnect follows.
                RtmpPublisher.rtmpclose();
                RtmpPublisher.updateStatus(this.publisher, RtmpStatus.RTMP_STATUS_CLOSED);
                if (this.publisher.listener != null) {
                    this.publisher.listener.onDisconnect();
                    return;
                }
                return;
            case 2:
                // Here the variable carries the start result, not the connection state.
                connected = handleStartStreaming();
                if (this.publisher.listener != null) {
                    this.publisher.listener.onStartStreaming(connected);
                    return;
                }
                return;
            case 3:
                Logger.info("RtmpPublisher", "handleStopStreaming");
                // A stop while not streaming only logs, but onStopStreaming still fires below.
                if (this.publisher.status != RtmpStatus.RTMP_STATUS_STREAMING) {
                    Logger.error("RtmpPublisher", "Error stop! Not started yet!");
                    LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "Error stop! Not started yet!"));
                } else {
                    // The pipeline stops first, and each send thread is finished before its queue
                    // is cleared. When the sender exits within the one-second join, the clear does
                    // not race it removing packets.
                    EncoderUtils.setEncoderMode(0);
                    this.publisher.mediaPipeline.stop();
                    if (this.publisher.videoSender != null) {
                        this.publisher.videoSender.finish();
                        RtmpPublisher.clearVideoSender(this.publisher);
                    }
                    synchronized (this.publisher.videoQueue) {
                        this.publisher.videoQueue.clear();
                    }
                    if (this.publisher.audioSender != null) {
                        this.publisher.audioSender.finish();
                        RtmpPublisher.clearAudioSender(this.publisher);
                    }
                    synchronized (this.publisher.audioQueue) {
                        this.publisher.audioQueue.clear();
                    }
                    RtmpPublisher.updateStatus(this.publisher, RtmpStatus.RTMP_STATUS_CONNECTED);
                    if (this.publisher.timer != null) {
                        this.publisher.timer.cancel();
                        this.publisher.timer = null;
                    }
                    // Resets the send-time record that VideoSendThread feeds.
                    SendTimeTracker.reset();
                }
                if (this.publisher.listener != null) {
                    this.publisher.listener.onStopStreaming();
                    return;
                }
                return;
            case 4:
                // obj must hold a DropReport, or the cast throws ClassCastException on the looper
                // thread.
                RtmpPublisher.notifyVideoDrop(this.publisher, (DropReport) msg.obj);
                return;
            case 5:
                RtmpPublisher.notifyAudioDrop(this.publisher, (DropReport) msg.obj);
                return;
            default:
                return;
        }
    }
}
