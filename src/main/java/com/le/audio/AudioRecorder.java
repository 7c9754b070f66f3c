package com.le.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.le.encoder.MovieEncoderBase;
import com.le.utils.common.Logger;

/**
 * Reads 16-bit PCM from the microphone on its own thread, scales it by the volume gain and hands
 * each chunk to the encoder with its duration in microseconds.
 */
public final class AudioRecorder implements Runnable {
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final AudioRecorder instance = new AudioRecorder();

    private AudioConfig config;
    private AudioRecord audioRecord;
    private MovieEncoderBase encoder;
    private Thread thread;
    private volatile boolean recording;
    private volatile float volumeGain = 1.0f;

    public static AudioRecorder getInstance() {
        return instance;
    }

    /**
     * Opens the microphone; false when it cannot be opened.
     */
    public synchronized boolean init() {
        if (audioRecord != null) {
            return true;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AudioFormat.ENCODING_PCM_16BIT);
        int bufferSize = Math.max(minSize, 2048);
        try {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return false;
            }
            audioRecord = record;
        } catch (RuntimeException e) {
            Logger.error("AudioRecorder", "microphone cannot be opened: " + e);
            return false;
        }
        config = new AudioConfig(SAMPLE_RATE, CHANNEL_CONFIG, bufferSize);
        return true;
    }

    public AudioConfig getConfig() {
        return config;
    }

    public void setVolumeGain(float gain) {
        volumeGain = gain;
    }

    public synchronized void startRecord(MovieEncoderBase movieEncoder) {
        if (audioRecord == null || thread != null) {
            return;
        }
        encoder = movieEncoder;
        recording = true;
        audioRecord.startRecording();
        thread = new Thread(this, "AudioRecorder");
        thread.start();
    }

    public void stopRecord() {
        Thread reader;
        synchronized (this) {
            recording = false;
            reader = thread;
            thread = null;
        }
        if (reader != null) {
            try {
                reader.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
            encoder = null;
        }
    }

    @Override
    public void run() {
        int channels = config.channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        byte[] buffer = new byte[config.bufferSize];
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read <= 0) {
                continue;
            }
            applyGain(buffer, read);
            long durationUs = read / 2 / channels * 1000000L / config.sampleRate;
            encoder.encodeAudio(buffer, read, durationUs);
        }
    }

    private void applyGain(byte[] pcm, int length) {
        float gain = volumeGain;
        if (gain == 1.0f) {
            return;
        }
        for (int i = 0; i + 1 < length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * gain)));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
    }
}
