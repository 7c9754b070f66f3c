/*
 * Sends video the way AudioSendThread sends audio. It drains the publisher's video queue on its
 * own thread and sends each packet, with its keyframe flag, through the native sendvideo call
 * while status is STREAMING. Every send attempt, successful or not, is reported to SendTimeTracker
 * with the packet timestamp. A successful send updates frame and byte counts in frameStats and
 * videoStats, resets the failure count shared with the audio thread, and raises onFirstVideoFrame
 * once per start. When failures pass SEND_FAILURE_LIMIT, onError is raised once, until
 * handleStartStreaming clears errorReported.
 */
package com.le.share.streaming.rtmp;

import android.util.Log;

import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogLevel;
import com.le.utils.common.Logger;
import com.le.utils.common.SendTimeTracker;

final class VideoSendThread extends Thread {
    final RtmpPublisher publisher;
    /**
     * volatile so the loop sees finish()'s write without taking a lock.
     */
    private volatile boolean running = true;

    public VideoSendThread(RtmpPublisher rtmpPublisher) {
        this.publisher = rtmpPublisher;
    }

    public final void run() {
        super.run();
        while (this.running) {
            int size;
            synchronized (this.publisher.videoQueue) {
                size = this.publisher.videoQueue.size();
            }
            if (size <= 0) {
                try {
                    // Empty queue: back off 50 ms. An interrupt is printed and ignored.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                VideoPacket videoPacket;
                synchronized (this.publisher.videoQueue) {
                    // Checked again under this lock because the size was read in an earlier lock
                    // hold, and the queue may have been cleared since.
                    if (this.publisher.videoQueue.isEmpty()) {
                        continue;
                    }
                    videoPacket = this.publisher.videoQueue.remove();
                }
                // A packet removed while not streaming is discarded, and continue skips the
                // failure check.
                if (this.publisher.status != RtmpStatus.RTMP_STATUS_STREAMING) {
                    Logger.error("RtmpPublisher", "VideoThread: Invalid status " + this.publisher.status);
                    continue;
                } else {
                    Log.i("rtmp-send", "video timestamp = " + videoPacket.timestamp);
                    // size is reused to hold the send result; 1 means success.
                    size = RtmpPublisher.sendvideo(videoPacket.data, videoPacket.size, videoPacket.keyFrame, videoPacket.timestamp);
                    // Recorded whether or not the send succeeded.
                    SendTimeTracker.onVideoSent(videoPacket.timestamp);
                    if (size != 1) {
                        this.publisher.sendFailures++;
                    } else {
                        this.publisher.frameStats.addFrames(1);
                        this.publisher.frameStats.addBytes(videoPacket.size);
                        this.publisher.videoStats.addSample(videoPacket.size, videoPacket.timestamp);
                        this.publisher.videoStats.addFrame(videoPacket.timestamp);
                        this.publisher.sendFailures = 0;
                        // firstFrameSent 0 means no frame has been sent since start; the event fires
                        // once and then sets it to 1.
                        if (this.publisher.firstFrameSent == 0 && this.publisher.listener != null) {
                            this.publisher.listener.onFirstVideoFrame();
                            this.publisher.firstFrameSent = 1;
                        }
                    }
                }
                // Runs after each send attempt. Once errorReported is set, further failures keep
                // counting but raise nothing until the next start.
                if (this.publisher.sendFailures > RtmpPublisher.SEND_FAILURE_LIMIT) {
                    synchronized (this.publisher.errorLock) {
                        if (this.publisher.listener != null && !this.publisher.errorReported) {
                            this.publisher.listener.onError();
                            this.publisher.errorReported = true;
                            LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "VideoSendThread: rtmp send video error!"));
                        }
                    }
                }
            }
        }
    }

    public final void finish() {
        this.running = false;
        this.publisher.videoStats.reset();
        try {
            join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
