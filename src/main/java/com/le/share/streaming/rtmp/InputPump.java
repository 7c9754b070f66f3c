/*
 * Reads AAC audio records from the pipe input on its own thread and hands each frame to the
 * RtmpPublisher. start launches the thread once. run opens the audio stream on the first frame and
 * gives each frame a timestamp derived from the sample count. stop closes the input, interrupts
 * the thread and joins it. Call setAudioConfig before start, or timestamps use the default 8000
 * Hz.
 */
package com.le.share.streaming.rtmp;

import android.media.AudioFormat;

import com.le.audio.AudioConfig;
import com.le.audio.AudioRecorder;
import com.le.share.streaming.AudioEncoderConfig;

import java.io.IOException;

public final class InputPump extends StreamSource
        implements Runnable {
    private static final int[] sampleRates = {
            95, 103, 118, 134, 148, 159, 204, 244
    };
    private final int headerSize = 6;
    private int sampleRate = 8000;
    private Thread thread;

    public final void setAudioConfig(AudioEncoderConfig config) {
        this.sampleRate = config.sampleRate;
    }

    @Override
    public final void start() {
        // A second start while the thread exists does nothing.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    public final void stop() {
        if (this.thread != null) {
            try {
                // Closing the input before the interrupt and join lets run leave a pending read
                // through its IOException path; the interrupt ends the sleep in readFully.
                this.input.close();
            } catch (IOException ex) {
            }

            this.thread.interrupt();
            try {
                this.thread.join();
            } catch (InterruptedException ex) {
            }

            this.thread = null;
        }
    }

    /**
     * Reads the records that AudioOutputThread writes (00 00 00 01, size, one AAC frame) until
     * stop. The first record opens the audio stream; each frame's timestamp is the samples sent
     * before it, 1024 per AAC frame, in ms at the configured sample rate.
     */
    @Override
    public final void run() {
        byte[] header = new byte[8];
        byte[] frame = new byte[0];
        long samples = 0;
        try {
            while (readFully(header, 8) && readInt(header, 0) == 1) {
                int size = readInt(header, 4);
                if (frame.length < size) {
                    frame = new byte[size];
                }
                if (!readFully(frame, size)) {
                    break;
                }
                if (samples == 0) {
                    AudioConfig mic = AudioRecorder.getInstance().getConfig();
                    // Two channels only when the recorder's config is stereo input; a missing
                    // config means mono.
                    this.publisher.openAudio(this.sampleRate, mic != null && mic.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
                }
                // Example: at 44100 Hz the third frame follows 2048 samples, so its timestamp is
                // 2048 * 1000 / 44100 = 46 ms.
                this.publisher.sendAudio(frame, size, (int) (samples * 1000 / this.sampleRate));
                samples += 1024;
            }
        } catch (IOException ex) {
            // stop closed the input
        }
    }
}
