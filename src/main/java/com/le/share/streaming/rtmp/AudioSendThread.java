/*
 * Drains the publisher's audio queue on its own thread and sends each packet through the native
 * sendaudio call while the publisher is streaming. When the queue is empty the loop polls every 50
 * ms, and each size check and each removal takes the queue's lock. Send results feed a failure
 * counter shared with the video thread, and successes add to frameStats and videoStats. When that
 * counter passes SEND_FAILURE_LIMIT, onError is raised once under errorLock, until a new start
 * clears errorReported. finish() ends the loop and waits for the thread.
 */
package com.le.share.streaming.rtmp;

import android.util.Log;

import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogLevel;
import com.le.utils.common.Logger;

final class AudioSendThread extends Thread {
    final RtmpPublisher publisher;
    /**
     * volatile so the loop sees the write made by finish() without taking a lock.
     */
    private volatile boolean running = true;

    public AudioSendThread(RtmpPublisher rtmpPublisher) {
        this.publisher = rtmpPublisher;
    }

    public final void run() {
        super.run();
        // finish() clears running from another thread; join waits up to one second.
        while (this.running) {
            int size;
            synchronized (this.publisher.audioQueue) {
                size = this.publisher.audioQueue.size();
            }
            if (size <= 0) {
                try {
                    // Empty queue: back off 50 ms. An interrupt is only printed and the loop keeps
                    // running.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                AudioPacket audioPacket;
                synchronized (this.publisher.audioQueue) {
                    audioPacket = this.publisher.audioQueue.remove();
                }
                // A packet removed while not streaming is discarded, and continue skips the
                // failure check below.
                if (this.publisher.status != RtmpStatus.RTMP_STATUS_STREAMING) {
                    Logger.error("RtmpPublisher", "AudioThread: Invalid status " + this.publisher.status);
                    continue;
                } else {
                    Log.i("rtmp-send", "audio timestamp = " + audioPacket.timestamp);
                    // sendaudio returns 1 on success; any other value counts as one failure.
                    if (RtmpPublisher.sendaudio(audioPacket.data, audioPacket.size, audioPacket.timestamp) != 1) {
                        this.publisher.sendFailures++;
                    } else {
                        this.publisher.frameStats.addBytes(audioPacket.size);
                        this.publisher.videoStats.addSample(audioPacket.size, audioPacket.timestamp);
                        // A success in either send thread resets the shared counter, so only an
                        // unbroken run of failures across both threads reaches the limit.
                        this.publisher.sendFailures = 0;
                    }
                }
                if (this.publisher.sendFailures > RtmpPublisher.SEND_FAILURE_LIMIT) {
                    synchronized (this.publisher.errorLock) {
                        if (this.publisher.listener != null && !this.publisher.errorReported) {
                            this.publisher.listener.onError();
                            this.publisher.errorReported = true;
                            LeLogUtils.log(LogLevel.ERROR, LeLogUtils.format("RtmpPublisher", "AudioSendThread: rtmp send audio error!"));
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
