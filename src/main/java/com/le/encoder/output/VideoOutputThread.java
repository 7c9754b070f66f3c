/*
 * Pulls encoded video from one of two sources on a dedicated thread and writes it out. In
 * MediaCodec mode the loop dequeues output buffers and adds the video track to the shared muxer on
 * the format change. It waits for the audio track when audio is enabled and starts the muxer once
 * under its lock. It then sends each sample to outputStream as a record with a 12-byte header, or
 * to the muxer. In x264 mode it polls the native handle, splits keyframe chunks into a
 * parameter-set record and a frame record, and writes both to outputStream.
 */
package com.le.encoder.output;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.le.encoder.sw.X264Encoder;
import com.le.utils.common.AppLog;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogLevel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Drains encoded video on its own thread. It uses MediaCodec when there is no outputStream or
 * useX264 is false, and otherwise polls the x264 handle. Output goes to the shared muxer or to
 * outputStream as framed records.
 */
public final class VideoOutputThread extends Thread {
    /**
     * Shared encoder state (codecs, buffer infos, muxer, track flags, streams, timestamps), which
     * this thread and the audio drain thread both use.
     */
    final EncodeSession session;

    public VideoOutputThread(EncodeSession session) {
        this.session = session;
    }

    public final void run() {
        // This branch never falls through, because its loop leaves only by return. So only a
        // non-null outputStream together with a true useX264 reaches the x264 loop below.
        if (this.session.outputStream == null || !this.session.useX264) {
            AppLog.debug("CameraTextureDemo", "mediacodec encoder  ");
            // End of input is signalled here only when stopping is already set at thread start;
            // this thread makes no other call to signal it.
            if (EncodeSession.stopping) {
                this.session.videoCodec.signalEndOfInputStream();
            }
            // Dequeued indices point into this local array, so it must be refreshed on
            // INFO_OUTPUT_BUFFERS_CHANGED before any later index is used.
            ByteBuffer[] encoderOutputByteBuffers = this.session.videoCodec.getOutputBuffers();
            while (true) {
                int outputBufferIndex;
                try {
                    // A dequeue failure is reported once through listener.notifyStopped() and ends the
                    // thread. Nothing further is drained.
                    outputBufferIndex = this.session.videoCodec.dequeueOutputBuffer(this.session.videoBufferInfo, 10000);
                } catch (Exception e) {
                    LeLogUtils.log(LogLevel.ERROR, "Video encoder queue output buffer failed: " + e.getMessage());
                    if (this.session.listener != null) {
                        this.session.listener.notifyStopped();
                        return;
                    }
                    return;
                }
                // With the 10000 µs timeout, an idle encoder returns INFO_TRY_AGAIN_LATER about
                // every 10 ms. That is the only point where stopping ends this loop, so pending
                // output is drained first.
                if (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        encoderOutputByteBuffers = this.session.videoCodec.getOutputBuffers();
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = this.session.videoCodec.getOutputFormat();
                        AppLog.info("CameraTextureDemo", "encoder output format changed: " + newFormat);
                        if (this.session.muxer != null) {
                            // Adding the track and marking it happen under the muxer lock that the
                            // audio thread also takes, so the two addTrack calls cannot
                            // interleave.
                            synchronized (this.session.muxer) {
                                this.session.videoTrackIndex = this.session.muxer.addTrack(newFormat);
                                this.session.markVideoTrackAdded();
                            }
                            // The wait for the other track is optional here, unlike on the audio
                            // thread. With audioEnabled false, the muxer may start with only
                            // the video track.
                            if (this.session.audioEnabled) {
                                while (!this.session.audioTrackAdded) {
                                    try {
                                        sleep(10);
                                    } catch (InterruptedException e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                            // Both threads reach this block. The muxerStarted check under the lock
                            // means the first to arrive starts the muxer and writes the session's
                            // placeholder sample, and the other skips it.
                            synchronized (this.session.muxer) {
                                if (!this.session.muxerStarted) {
                                    this.session.muxer.start();
                                    this.session.markMuxerStarted();
                                    this.session.writeVivoPlaceholderSample();
                                }
                            }
                        }
                    } else if (outputBufferIndex < 0) {
                        // Other negative codes are only logged; there is no buffer to release.
                        AppLog.warn("CameraTextureDemo", "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
                    } else {
                        ByteBuffer outBuf = encoderOutputByteBuffers[outputBufferIndex];
                        // A null entry throws, ending the thread without releasing this index.
                        if (outBuf == null) {
                            LeLogUtils.log(LogLevel.ERROR, "Video encoderOutputBuffer " + outputBufferIndex + " was null");
                            throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
                        }
                        // Zero-size buffers are not written, but they are still released below.
                        if (this.session.videoBufferInfo.size != 0) {
                            // A non-empty sample that arrives before the format-change block has
                            // started the muxer ends the thread here.
                            if (this.session.muxer != null && !this.session.muxerStarted) {
                                throw new RuntimeException("muxer hasn't started");
                            }
                            outBuf.position(this.session.videoBufferInfo.offset);
                            outBuf.limit(this.session.videoBufferInfo.offset + this.session.videoBufferInfo.size);
                            // The encoder's timestamp is replaced by the session's current time.
                            // If that is not later than the previous sample's, 10000 µs is added
                            // to the previous one instead, so timestamps strictly increase; for
                            // example, last 500000 and current 500000 give 510000.
                            this.session.videoBufferInfo.presentationTimeUs = this.session.currentTimeUs;
                            if (this.session.videoBufferInfo.presentationTimeUs <= this.session.lastVideoPtsUs) {
                                this.session.videoBufferInfo.presentationTimeUs = this.session.lastVideoPtsUs + 10000;
                            }
                            this.session.lastVideoPtsUs = this.session.videoBufferInfo.presentationTimeUs;
                            // Without videoDrainThread every sample goes to outputStream. With it,
                            // only codec config goes there and the rest goes to the muxer.
                            if (this.session.videoDrainThread == null || (this.session.videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                if (this.session.outputStream != null) {
                                    // Bytes 0-3 are 00 00 00 01, bytes 4-7 hold the big-endian PTS
                                    // in milliseconds, and bytes 8-11 hold the big-endian payload
                                    // size, followed by the payload. A 1000-byte sample makes a
                                    // 1012-byte record.
                                    int size = this.session.videoBufferInfo.size + 12;
                                    // Microseconds are divided down and cut to int; for example,
                                    // 1234567 µs gives 1234, stored as bytes 0, 0, 4, 210.
                                    int ptsMs = (int) (this.session.videoBufferInfo.presentationTimeUs / 1000);
                                    // The record buffer only grows and is reused, so only its
                                    // first size bytes are meaningful after each fill.
                                    if (this.session.videoRecordBuffer == null || this.session.videoRecordBuffer.length < size) {
                                        this.session.videoRecordBuffer = new byte[size];
                                    }
                                    // The copy starts at outBuf's position, which was set from
                                    // offset above, and advances it.
                                    outBuf.get(this.session.videoRecordBuffer, 12, this.session.videoBufferInfo.size);
                                    this.session.videoRecordBuffer[0] = (byte) 0;
                                    this.session.videoRecordBuffer[1] = (byte) 0;
                                    this.session.videoRecordBuffer[2] = (byte) 0;
                                    this.session.videoRecordBuffer[3] = (byte) 1;
                                    this.session.videoRecordBuffer[4] = (byte) ((ptsMs >> 24) & 255);
                                    this.session.videoRecordBuffer[5] = (byte) ((ptsMs >> 16) & 255);
                                    this.session.videoRecordBuffer[6] = (byte) ((ptsMs >> 8) & 255);
                                    this.session.videoRecordBuffer[7] = (byte) (ptsMs & 255);
                                    this.session.videoRecordBuffer[8] = (byte) ((this.session.videoBufferInfo.size >> 24) & 255);
                                    this.session.videoRecordBuffer[9] = (byte) ((this.session.videoBufferInfo.size >> 16) & 255);
                                    this.session.videoRecordBuffer[10] = (byte) ((this.session.videoBufferInfo.size >> 8) & 255);
                                    this.session.videoRecordBuffer[11] = (byte) (this.session.videoBufferInfo.size & 255);
                                    try {
                                        this.session.outputStream.write(this.session.videoRecordBuffer, 0, size);
                                    } catch (IOException e3) {
                                        e3.printStackTrace();
                                    }
                                }
                            } else if (this.session.muxer != null) {
                                this.session.muxer.writeSampleData(this.session.videoTrackIndex, outBuf, this.session.videoBufferInfo);
                            }
                        }
                        // Releasing hands the buffer back to the codec; buffers never released
                        // leave the encoder with no output buffers to fill.
                        this.session.videoCodec.releaseOutputBuffer(outputBufferIndex, false);
                    }
                } else if (EncodeSession.stopping) {
                    return;
                }
            }
        }
        // Each pass of this loop asks the native encoder for whatever it has buffered; stopping is
        // checked only between passes.
        AppLog.debug("CameraTextureDemo", "x264 encoder  ");
        while (!EncodeSession.stopping) {
            // A fresh 2097152-byte array is made each pass. The native call fills it and returns
            // the byte count, where zero or less means nothing is ready.
            byte[] stream = new byte[2097152];
            int stream_len = X264Encoder.h264_encoder_get_streaming(this.session.x264Handle, stream);
            AppLog.debug("CameraTextureDemo", "==encoder : stream len =  " + stream_len);
            if (stream_len > 0) {
                // seipos: first SEI, or the key frame when there is no SEI; everything before it is SPS/PPS
                int seipos = 0;
                int keyframepos = 0;
                boolean hasSei = false;
                boolean haskeyframe = false;
                boolean hasSps = false;
                // Splitting is tried only when the chunk begins with a four-byte start code
                // followed by the byte the code treats as SPS. Any other chunk is sent whole as
                // one plain frame record.
                if (stream[0] == (byte) 0 && stream[1] == (byte) 0 && stream[2] == (byte) 0 && stream[3] == (byte) 1 && stream[4] == (byte) 103) {
                    hasSps = true;
                    AppLog.debug("CameraTextureDemo", "hasSps ");
                }
                if (hasSps) {
                    // Both scans match 00 00 01 followed by a type byte. Starting at 1 and
                    // stopping four short of stream_len keeps i + 3 in range. With a four-byte
                    // start code the match lands on its second zero, so one zero byte stays in the
                    // part before it.
                    for (int i = 1; i < stream_len - 4; i++) {
                        if (stream[i] == (byte) 0 && stream[i + 1] == (byte) 0 && stream[i + 2] == (byte) 1 && stream[i + 3] == (byte) 6) {
                            seipos = i;
                            hasSei = true;
                            AppLog.debug("CameraTextureDemo", "find  SEI " + seipos);
                            break;
                        }
                    }
                    // The keyframe position goes into keyframepos when an SEI was found and into
                    // seipos otherwise, so in both cases seipos marks the end of the parameter-set
                    // prefix.
                    for (int i = 1; i < stream_len - 4; i++) {
                        if (stream[i] == (byte) 0 && stream[i + 1] == (byte) 0 && stream[i + 2] == (byte) 1 && stream[i + 3] == (byte) 101) {
                            haskeyframe = true;
                            if (hasSei) {
                                keyframepos = i;
                            } else {
                                seipos = i;
                            }
                            AppLog.debug("CameraTextureDemo", "find  keyframe spspps " + seipos + "seipos " + keyframepos);
                            break;
                        }
                    }
                }
                // The prefix record uses the same 12-byte header as the frame record, with seipos
                // as its size. It is written only for chunks in which a keyframe was found.
                byte[] spspps = new byte[(seipos + 12)];
                // pts comes from currentTimeUs at the time of this pass rather than from the
                // encoder, and both records of the chunk share it.
                int pts = (int) (this.session.currentTimeUs / 1000);
                if (haskeyframe) {
                    AppLog.debug("CameraTextureDemo", "pos  " + seipos);
                    System.arraycopy(stream, 0, spspps, 12, seipos);
                    spspps[0] = (byte) 0;
                    spspps[1] = (byte) 0;
                    spspps[2] = (byte) 0;
                    spspps[3] = (byte) 1;
                    spspps[4] = (byte) ((pts >> 24) & 255);
                    spspps[5] = (byte) ((pts >> 16) & 255);
                    spspps[6] = (byte) ((pts >> 8) & 255);
                    spspps[7] = (byte) (pts & 255);
                    spspps[8] = (byte) ((seipos >> 24) & 255);
                    spspps[9] = (byte) ((seipos >> 16) & 255);
                    spspps[10] = (byte) ((seipos >> 8) & 255);
                    spspps[11] = (byte) (seipos & 255);
                    try {
                        if (this.session.outputStream != null) {
                            this.session.outputStream.write(spspps, 0, seipos + 12);
                            AppLog.debug("CameraTextureDemo", "spspps: %d " + seipos);
                        }
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                }
                int frameStart;
                // The frame record starts at the keyframe and drops everything before it. For
                // example, an SEI at 40 and a keyframe at 70 in a 5000-byte chunk give frameStart
                // 70 and stream_len 4930, so bytes 40-69 go in neither record.
                if (hasSei) {
                    frameStart = keyframepos;
                    stream_len -= keyframepos;
                } else if (haskeyframe) {
                    frameStart = seipos;
                    stream_len -= seipos;
                } else {
                    frameStart = 0;
                }
                // Keyframe records get one extra zero byte after the header, which turns the
                // matched three-byte prefix into 00 00 00 01. The size field therefore counts
                // stream_len + 1.
                int pos = 12;
                if (haskeyframe) {
                    pos = 13;
                }
                byte[] framebuf = new byte[(stream_len + pos)];
                System.arraycopy(stream, frameStart, framebuf, pos, stream_len);
                framebuf[0] = (byte) 0;
                framebuf[1] = (byte) 0;
                framebuf[2] = (byte) 0;
                framebuf[3] = (byte) 1;
                framebuf[4] = (byte) ((pts >> 24) & 255);
                framebuf[5] = (byte) ((pts >> 16) & 255);
                framebuf[6] = (byte) ((pts >> 8) & 255);
                framebuf[7] = (byte) (pts & 255);
                if (haskeyframe) {
                    framebuf[8] = (byte) (((stream_len + 1) >> 24) & 255);
                    framebuf[9] = (byte) (((stream_len + 1) >> 16) & 255);
                    framebuf[10] = (byte) (((stream_len + 1) >> 8) & 255);
                    framebuf[11] = (byte) ((stream_len + 1) & 255);
                    framebuf[12] = (byte) 0;
                } else {
                    framebuf[8] = (byte) ((stream_len >> 24) & 255);
                    framebuf[9] = (byte) ((stream_len >> 16) & 255);
                    framebuf[10] = (byte) ((stream_len >> 8) & 255);
                    framebuf[11] = (byte) (stream_len & 255);
                }
                try {
                    if (this.session.outputStream != null) {
                        this.session.outputStream.write(framebuf, 0, stream_len + pos);
                        AppLog.debug("CameraTextureDemo", "frame_len: %d " + stream_len);
                    }
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            } else {
                try {
                    // Nothing was ready, so the thread waits 50 ms before polling again.
                    sleep(50);
                } catch (InterruptedException e6) {
                    e6.printStackTrace();
                }
            }
        }
    }
}
