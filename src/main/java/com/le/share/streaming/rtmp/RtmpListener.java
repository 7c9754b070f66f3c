/*
 * Publisher callbacks. Connect, disconnect, start and stop come from RtmpHandler's looper; onError
 * and onFirstVideoFrame come from the send threads.
 */
package com.le.share.streaming.rtmp;

public interface RtmpListener {
    void onConnect(boolean connected);

    void onDisconnect();

    void onError();

    void onFirstVideoFrame();

    void onAudioDrop(int count, long bytes, long delayMs);

    void onVideoDrop(int count, long bytes, long delayMs);

    void onStartStreaming(boolean started);

    void onStopStreaming();
}
