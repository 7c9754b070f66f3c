package com.le.encoder.output;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.le.utils.common.AppLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Drains the audio encoder on its own thread. Each sample goes either to the shared muxer or, when
 * there is no muxer, to audioOutputStream as a framed record. The loop only exits on an empty dequeue
 * after stopping is set.
 */
public final class AudioOutputThread extends Thread {
    final EncodeSession session;

    public AudioOutputThread(EncodeSession session) {
        this.session = session;
    }

    public final void run() {
        while (true) {
            // The 10000 µs timeout keeps the loop polling, so stopping is seen within about
            // 10 ms of an idle encoder.
            int outputBufferIndex = this.session.audioCodec.dequeueOutputBuffer(this.session.audioBufferInfo, 10000);
            // Stopping only here means pending output keeps being drained until the encoder runs dry.
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (EncodeSession.stopping) {
                    return;
                }
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // Indices returned after this refer to the new array, so the cached one must be
                // replaced first.
                this.session.audioOutputBuffers = this.session.audioCodec.getOutputBuffers();
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track can only be added once the encoder reports its real format.
                MediaFormat newFormat = this.session.audioCodec.getOutputFormat();
                AppLog.info("CameraTextureDemo", "audio output format changed: " + newFormat);
                if (this.session.muxer != null) {
                    synchronized(this.session.muxer) {
                        this.session.audioTrackIndex = this.session.muxer.addTrack(newFormat);
                        this.session.markAudioTrackAdded();
                    }
                    // Busy-waits until videoTrackAdded is set. muxer.start() must not run before
                    // the other track has been added, or that track could not be added any more.
                    while (!this.session.videoTrackAdded) {
                        try {
                            sleep(10);
                        } catch(InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized(this.session.muxer) {
                        // Both output threads reach this block, and muxerStarted under the muxer
                        // lock makes sure start() runs once.
                        if(!this.session.muxerStarted) {
                            this.session.muxer.start();
                            this.session.markMuxerStarted();
                            this.session.writeVivoPlaceholderSample();
                        }
                    }
                }

            } else if (outputBufferIndex < 0) {
                // let's ignore it
                AppLog.warn("CameraTextureDemo", "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferIndex);
            } else {
                ByteBuffer outBuf = this.session.audioOutputBuffers[outputBufferIndex];
                if (outBuf == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex +
                            " was null");
                }
                // Codec config data reaches the muxer through the track format, so the sample is
                // dropped by zeroing its size. The buffer is still released below.
                if ((this.session.audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    this.session.audioBufferInfo.size = 0; //ignore csd buffer
                }
                // Once stop is requested, the sample being written is marked as end of stream.
                if(EncodeSession.stopping) {
                    this.session.audioBufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                }

                if (this.session.audioBufferInfo.size != 0) {
                    // writeSampleData before start() is illegal, so a sample arriving before the
                    // format change is treated as fatal.
                    if (this.session.muxer != null && !this.session.muxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    outBuf.position(this.session.audioBufferInfo.offset);
                    outBuf.limit(this.session.audioBufferInfo.offset + this.session.audioBufferInfo.size);

                    // without a muxer the raw output path locks on the session instead
                    synchronized(this.session.muxer != null ? this.session.muxer : this.session) {

                        if (this.session.muxer != null) {
                            this.session.muxer.writeSampleData(this.session.audioTrackIndex, outBuf, this.session.audioBufferInfo);
                        } else if (this.session.audioOutputStream != null) {
                            // Raw record layout: 00 00 00 01, a big-endian 4-byte payload size,
                            // then the payload. For size 300 the header is 00 00 00 01 00 00 01 2C
                            // and 308 bytes are written.
                            int size = this.session.audioBufferInfo.size + 8;
                            // The scratch buffer only grows, and it is reused across samples.
                            if (this.session.audioRecordBuffer == null || this.session.audioRecordBuffer.length < size) {
                                this.session.audioRecordBuffer = new byte[size];
                            }
                            outBuf.get(this.session.audioRecordBuffer, 8, this.session.audioBufferInfo.size);
                            this.session.audioRecordBuffer[0] = 0x00;
                            this.session.audioRecordBuffer[1] = 0x00;
                            this.session.audioRecordBuffer[2] = 0x00;
                            this.session.audioRecordBuffer[3] = 0x01;
                            this.session.audioRecordBuffer[4] = (byte)((this.session.audioBufferInfo.size >> 24) & 0xFF);
                            this.session.audioRecordBuffer[5] = (byte)((this.session.audioBufferInfo.size >> 16) & 0xFF);
                            this.session.audioRecordBuffer[6] = (byte)((this.session.audioBufferInfo.size >> 8) & 0xFF);
                            this.session.audioRecordBuffer[7] = (byte)((this.session.audioBufferInfo.size) & 0xFF);
                            try {
                                this.session.audioOutputStream.write(this.session.audioRecordBuffer, 0, size);
                            } catch(IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }

                // Every dequeued index must be released, including dropped and config buffers, or
                // the encoder runs out of output buffers.
                this.session.audioCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
        }
    }
}
