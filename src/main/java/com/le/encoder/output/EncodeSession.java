/*
 * Owns the encoding back end for one recording: either a native x264 encoder or a MediaCodec H.264
 * encoder fed through an input Surface, an optional AAC MediaCodec fed by writeAudio, and a
 * MediaMuxer when writing to a file. The constructor starts VideoOutputThread and, when audio is
 * on, AudioOutputThread, handing each this session. release sets the static stopping flag, waits
 * up to a second for each thread, then stops the codecs, the x264 handle and the muxer. The thread
 * references are static, so a newer session replaces those of an older one.
 */
package com.le.encoder.output;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.le.audio.AudioConfig;
import com.le.encoder.EncoderUtils;
import com.le.encoder.MovieEncoderBase;
import com.le.encoder.sw.X264Encoder;
import com.le.utils.common.LeLogUtils;
import com.le.utils.common.LogLevel;
import com.le.utils.common.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class EncodeSession {
    MediaMuxer muxer;
    MediaCodec videoCodec;
    MediaCodec audioCodec;
    MediaCodec.BufferInfo videoBufferInfo;
    MediaCodec.BufferInfo audioBufferInfo;
    /**
     * Muxer track indexes, set to -1 in the constructor.
     */
    int videoTrackIndex;
    int audioTrackIndex;
    boolean muxerStarted;
    private Surface inputSurface;
    boolean videoTrackAdded;
    boolean audioTrackAdded;
    boolean audioEnabled = false;
    /**
     * Static, so it is shared by all sessions. The constructor clears it, and release sets it
     * before joining the output threads.
     */
    static boolean stopping;
    long currentTimeUs;
    long lastVideoPtsUs;
    byte[] audioRecordBuffer;
    byte[] videoRecordBuffer;
    OutputListener videoDrainThread;
    private static VideoOutputThread videoOutputThread;
    private static AudioOutputThread audioOutputThread;
    private ByteBuffer[] audioInputBuffers;
    ByteBuffer[] audioOutputBuffers;
    File outputFile;
    FileOutputStream outputStream;
    FileOutputStream audioOutputStream;
    /**
     * True only on the two vivo models named in the constructor. It enables
     * writeVivoPlaceholderSample.
     */
    boolean isVivo;
    private ByteBuffer currentInputBuffer;
    private int audioInputIndex;
    MovieEncoderBase listener;
    /**
     * Nonzero only after x264 init. release uses it to decide whether to stop the native encoder.
     */
    long x264Handle;
    boolean useX264;
    private boolean flag;
    private int encoderMode;

    public final Surface getInputSurface() {
        return this.inputSurface;
    }

    public final long getX264Handle() {
        return this.x264Handle;
    }

    public EncodeSession(final int width, final int height, final int bitrate, final AudioConfig audioConfig, final File outputFile, final FileOutputStream outputStream, final FileOutputStream audioOutputStream, final MovieEncoderBase listener) throws IOException {
        this.isVivo = false;
        this.listener = null;
        this.x264Handle = 0;
        this.useX264 = false;
        this.flag = false;
        // At least one output target is required; otherwise an IOException is thrown before any
        // codec is created.
        if (outputFile == null && outputStream == null && audioOutputStream == null) {
            LeLogUtils.log(LogLevel.ERROR, "No video or audio stream!");
            throw  new IOException("Output file or stream must be set!");
        }
        this.flag = false;
        this.outputFile = outputFile;
        this.outputStream = outputStream;
        this.audioOutputStream = audioOutputStream;
        this.videoDrainThread = null;
        this.encoderMode = 0;
        // encoderMode was just set to 0, so here x264 depends only on
        // EncoderUtils.isX264Enabled().
        this.useX264 = (this.encoderMode == 1 || EncoderUtils.isX264Enabled());
        this.x264Handle = 0;
        try{
            // x264 also needs a video stream. Without one, MediaCodec is used even when x264 is
            // enabled, and videoBufferInfo and audioBufferInfo are only created on that branch.
            if (this.outputStream != null && this.useX264) {
                LeLogUtils.log(LogLevel.INFO, "Encode video with x264");
                Logger.info("CameraTextureDemo", "h264_encoder_init width " + width + "height " + height);
                this.x264Handle = X264Encoder.h264_encoder_init(width, height, bitrate, 15);
                LeLogUtils.log(LogLevel.INFO, "x264 video encoder start!");
            }else {
                this.videoBufferInfo = new MediaCodec.BufferInfo();
                this.audioBufferInfo = new MediaCodec.BufferInfo();
                final MediaFormat videoFormat = MediaFormat.createVideoFormat("video/avc", width, height);
                // COLOR_FormatSurface makes the codec take its input from the Surface created
                // below, not from byte buffers. With i-frame-interval 1, a key frame is requested
                // every second.
                videoFormat.setInteger("color-format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                videoFormat.setInteger("bitrate", bitrate);
                videoFormat.setInteger("frame-rate", 20);
                videoFormat.setInteger("i-frame-interval", 1);
                Logger.debug("CameraTextureDemo", "format: " + videoFormat + "bitRate " + bitrate);
                LeLogUtils.log(LogLevel.INFO, "Encode video with mediacodec");
                this.videoCodec = MediaCodec.createEncoderByType("video/avc");
                // configure must come before createInputSurface, which must come before start.
                this.videoCodec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                this.inputSurface = this.videoCodec.createInputSurface();
                this.videoCodec.start();
                LeLogUtils.log(LogLevel.INFO, "Mediacodec video encoder start!");
            }
        } catch (Exception ex) {
            // Any video encoder failure is rethrown unchecked. EncoderHandler's start case catches
            // it and reports 1003.
            LeLogUtils.log(LogLevel.ERROR, "Video encoder create failed: " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        if (audioConfig != null) {
            // Stereo input maps to 2 AAC channels; any other channel config is encoded as mono.
            final int channelCount = (audioConfig.channelConfig == AudioFormat.CHANNEL_IN_STEREO) ? 2 : 1;
            final MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", audioConfig.sampleRate, channelCount);
            // Profile 2 is AAC-LC at 128 kbps. max-input-size equals the recorder's buffer size,
            // so one full captured chunk fits in an input buffer.
            audioFormat.setInteger("aac-profile", 2);
            audioFormat.setInteger("bitrate", 128 * 1000);
            audioFormat.setInteger("max-input-size", audioConfig.bufferSize);
            (this.audioCodec = MediaCodec.createEncoderByType("audio/mp4a-latm")).configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.audioCodec.start();
            // The buffer arrays are fetched once, and writeAudio indexes them by the dequeued
            // input index.
            this.audioInputBuffers = this.audioCodec.getInputBuffers();
            this.audioOutputBuffers = this.audioCodec.getOutputBuffers();
            this.audioEnabled = true;
        }
        if (outputFile != null) {
            // The muxer exists only for file output.
            this.muxer = new MediaMuxer(outputFile.toString(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }
        // Tracks and the muxer start unset here. The output threads are started afterward, so they
        // see these reset values.
        this.videoTrackIndex = -1;
        this.audioTrackIndex = -1;
        this.muxerStarted = false;
        this.videoTrackAdded = false;
        this.audioTrackAdded = false;
        EncodeSession.stopping = false;
        this.lastVideoPtsUs = -1;
        (EncodeSession.videoOutputThread = new VideoOutputThread(this)).start();
        if (this.audioEnabled) {
            (EncodeSession.audioOutputThread = new AudioOutputThread(this)).start();
        }

        Logger.info("CameraTextureDemo", "setup encoder succeeded");

        final String model = Build.MODEL;
        // Exact, case-insensitive model names select the placeholder-sample behaviour.
        this.isVivo = (model.equalsIgnoreCase("vivo X5L") || model.equalsIgnoreCase("vivo Y23L"));
        this.listener = listener;
    }

    public final void release() {
        // Setting the flag before the joins lets the output threads see the stop request while
        // release waits at most 1000 ms for each.
        EncodeSession.stopping = true;
        try {
            if (EncodeSession.videoOutputThread != null)
                EncodeSession.videoOutputThread.join(1000L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        try{
            if (EncodeSession.audioOutputThread != null)
                EncodeSession.audioOutputThread.join(1000L);
        }catch (Exception e){}
          if (this.videoCodec != null) {
            try {
                this.videoCodec.stop();
                this.videoCodec.release();
                this.videoCodec = null;
                LeLogUtils.log(LogLevel.INFO, "Video encoder stop!");
            } catch (Exception ex2) {
                LeLogUtils.log(LogLevel.ERROR, "Video encoder stop exception: " + ex2.getMessage());
            }
        }
        if (this.audioCodec != null) {
            this.audioCodec.stop();
            this.audioCodec.release();
            this.audioCodec = null;
        }
        if (this.x264Handle != 0) {
            X264Encoder.h264_encoder_stop(this.x264Handle);
            this.x264Handle = 0;
        }
        // stop throws if nothing was written or the muxer never started. The muxer is released in
        // either case.
        if (this.muxer != null) {
            try {
                // stop throws if nothing was written or the muxer never started. The muxer is
                // released in either case.
                this.muxer.stop();
                this.muxer.release();
            } catch (Exception ex3) {
                Logger.error("CameraTextureDemo", "Muxer close error. No data was written");
                this.muxer.release();
            }
            this.muxer = null;
        }
    }

    public final void setCurrentTimeUs(final long currentTimeUs) {
        this.currentTimeUs = currentTimeUs;
    }

    /**
     * Waits up to 10 ms for an input buffer and drops the chunk if none becomes free. length must fit
     * in the buffer. The time is a MediaCodec presentation time, in microseconds.
     */
    public final void writeAudio(final byte[] pcm, final int length, final long ptsUs) {
        if ((this.audioInputIndex = this.audioCodec.dequeueInputBuffer(10000L)) >= 0) {
            this.currentInputBuffer = this.audioInputBuffers[this.audioInputIndex];
            // Resetting the position makes the copy start at the head of the buffer, whatever
            // position an earlier use left behind.
            this.currentInputBuffer.position(0);
            this.currentInputBuffer.put(pcm, 0, length);
            this.audioCodec.queueInputBuffer(this.audioInputIndex, 0, length, ptsUs, 0);
        }
    }

    void markVideoTrackAdded() {
        this.videoTrackAdded = true;
    }

    void markMuxerStarted() {
        this.muxerStarted = true;
    }

    /**
     * On the listed vivo models, writes a one-byte sample to the audio track.
     */
    void writeVivoPlaceholderSample() {
        if (this.isVivo && this.muxer != null) {
            // Only size is changed on the shared audioBufferInfo, so its offset, time and flags
            // keep whatever was last stored there.
            final ByteBuffer buffer = ByteBuffer.wrap(new byte[1]);
            final MediaCodec.BufferInfo info = this.audioBufferInfo;
            info.size = 1;
            this.muxer.writeSampleData(this.audioTrackIndex, buffer, info);
        }
    }

    void markAudioTrackAdded() {
        this.audioTrackAdded = true;
    }
}
