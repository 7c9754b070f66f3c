/*
 * Publisher connection states. Starting needs CONNECTED; stopping and sending need STREAMING.
 */
package com.le.share.streaming.rtmp;

enum RtmpStatus {
    RTMP_STATUS_CLOSED,
    RTMP_STATUS_CONNECTING,
    RTMP_STATUS_CONNECTED,
    RTMP_STATUS_CLOSING,
    RTMP_STATUS_STREAMING
}
