/*
 * Base for a movie encoder that runs on its own Looper thread. startRecording spawns the thread,
 * waits until run() has created the EncoderHandler, then posts the start message. The other public
 * methods post messages to that handler, which calls the abstract hooks that subclasses implement.
 * lock guards running, ready and handler while the thread starts and ends. Video timestamps pass
 * through a queue (addTimestamp, pollTimestamp), and audio presentation times build up in
 * ptsOffset.
 */
package com.le.encoder;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import com.le.audio.AudioConfig;
import com.le.audio.AudioRecorder;
import com.le.encoder.output.EncodeSession;
import com.le.encoder.output.OutputListener;
import com.le.utils.common.Logger;
import com.le.utils.gles.EglObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class MovieEncoderBase
implements Runnable, OutputListener {
    protected EncodeSession mediaEncoder = null;
    /**
     * Running sum of audio chunk durations in microseconds, used as the audio presentation time.
     * It is reset to 0 on each start.
     */
    protected long ptsOffset;
    /**
     * Nanosecond timestamp of the first encoded frame. -1 means unset, so the next frame becomes
     * time zero.
     */
    protected long firstFrameTimestamp = -1;
    protected LinkedList<Long> timestamps;
    /**
     * Native x264 handle copied from the session. 0 selects the MediaCodec surface path.
     */
    protected long encoderHandle = 0;
    protected EncoderConfig config;
    private volatile boolean running;
    /**
     * True from handler creation until the loop exits. feedFrame and setTextureId are ignored
     * outside that span.
     */
    private boolean ready;
    private volatile EncoderHandler handler;
    private Object lock = new Object();
    protected AudioRecorder audioRecorder;
    protected boolean paused;
    protected boolean audioReady = false;
    protected AudioConfig audioConfig;
    protected boolean recordAudio;
    private ArrayList<EncoderListener> listeners = new ArrayList();
    private boolean resuming = false;

    public final void startRecording(final EncoderConfig obj) {
        Logger.debug("MovieEncoderBase", "Encoder: startRecording()");
        synchronized (this.lock) {
            if (this.running) {
                Logger.warn("MovieEncoderBase", "Encoder thread already running");
                return;
            }

            this.config = obj;
            this.ptsOffset = 0;

            // If the resuming flag is set, it is cleared and firstFrameTimestamp is kept, so video
            // times continue from the earlier base. Otherwise the base is reset.
            if (this.isResuming()) {
                this.setResuming(false);
            } else {
                this.firstFrameTimestamp = -1;
            }

            this.timestamps = new LinkedList<Long>();

            this.audioRecorder = null;
            this.audioConfig = null;
            // Audio is recorded only for file output or when an audio stream is given. A config
            // with only a video stream records no audio.
            this.recordAudio = (obj.file != null || obj.audioStream != null);

            this.running = true;
            new Thread(this, "MovieEncoderBase").start();

            // Blocks until run() has built the handler, so the start message below has a target.
            // The wait sits in a loop to absorb spurious wakeups and interrupts.
            while (!this.ready) {
                try {
                    this.lock.wait();
                } catch (InterruptedException ex) {}
            }
        }

        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(0, obj));
        }
    }

    public final void stopRecording() {
        if (this.handler != null) {
            // Stop is posted before quit, so resources are released before the loop ends. The
            // caller then polls every 100 ms until run() clears running; this must not be called
            // on the encoder thread, since that thread runs the loop being waited on.
            this.handler.sendMessage(this.handler.obtainMessage(1));
            this.handler.sendMessage(this.handler.obtainMessage(5));
        }
        while (this.running) {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
        }
    }

    public final boolean isRunning() {
        synchronized (this.lock) {
            return this.running;
        }
    }

    public final void setSharedContext(final EglObject eglObject) {
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(4, eglObject));
        }
    }

    public final void feedFrame(final SurfaceTexture surfaceTexture, final long timestampNs) {
        synchronized (this.lock) {
            if (!this.ready) {
                return;
            }
        }
        // A fresh array is made for each frame because the message carries it to the encoder
        // thread.
        final float[] array = new float[16];
        surfaceTexture.getTransformMatrix(array);
        if (timestampNs == 0L) {
            Logger.warn("MovieEncoderBase", "HEY: got SurfaceTexture with timestamp of zero");
            return;
        }
        if (this.handler != null) {
            // The 64-bit time is split across arg1 (high half) and arg2 (low half). EncoderHandler
            // reassembles it.
            this.handler.sendMessage(this.handler.obtainMessage(2, (int) (timestampNs >> 32), (int) timestampNs, array));
        }
    }

    public final void setTextureId(final int n) {
        synchronized (this.lock) {
            if (!this.ready) {
                return;
            }
        }
        if (this.handler != null)
            this.handler.sendMessage(this.handler.obtainMessage(3, n, 0, null));
    }

    @Override
    public void run() {
        // prepare must come before the handler is created, so the handler binds to this thread's
        // queue.
        Looper.prepare();
        synchronized (this.lock) {
            this.handler = new EncoderHandler(this);
            this.ready = true;
            this.lock.notify();
        }
        Looper.loop();
        Logger.debug("MovieEncoderBase", "Encoder thread exiting");
        // Once the loop has quit, state is reset under the lock, so isRunning and stopRecording
        // see the thread as gone.
        synchronized (this.lock) {
            this.ready = false;
            this.running = false;
            this.handler = null;
        }
    }

    public final void addListener(final EncoderListener encoderListener) {
        this.listeners.add(encoderListener);
    }

    /**
     * Event ids sent here: 1000 started, 1001 audio init failed, 1002 stopped, 1003 start failed,
     * and 2000 plus a payload for status.
     */
    final void notifyListeners(final int n) {
        Iterator<EncoderListener> iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            final EncoderListener encoderListener = iterator.next();
            encoderListener.onEncoderEvent(n);
        }
    }

    public final void notifyStopped() {
        this.notifyListeners(1002);
    }

    public final void requestStatusUpdate() {
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(10, Integer.valueOf(1)));
        }
    }

    protected abstract void encodeFrame(float[] transform, long timestampNs);

    protected abstract void drainEncoder();

    protected final long getPtsOffset() {
        return this.ptsOffset;
    }

    /**
     * Only valid after startRecording has created the list. Throws NoSuchElementException when
     * the list is empty.
     */
    public final long pollTimestamp() {
        synchronized (this.timestamps) {
            return this.timestamps.remove().longValue();
        }
    }

    protected final void addTimestamp(final long n) {
        synchronized (this.timestamps) {
            this.timestamps.add(Long.valueOf(n));
        }
    }

    public final void encodeAudio(final byte[] pcm, final int length, final long durationUs) {
        // Chunks are dropped while paused or before audio is ready, and their duration is not
        // counted. Each duration is added before writing, so a first chunk of 23000 µs is written
        // with pts 23000, not 0.
        if (!this.paused && this.audioReady) {
            this.ptsOffset = this.ptsOffset + durationUs;
            this.mediaEncoder.writeAudio(pcm, length, this.ptsOffset);
        }
    }

    protected final void handleStopRecording() {
        Logger.info("MovieEncoderBase", "handleStopRecording");
        // Stops audio capture before releasing the session that encodeAudio writes to. onRelease
        // then lets the subclass free its GL objects.
        if (this.audioRecorder != null) {
            this.audioRecorder.stopRecord();
            this.audioRecorder = null;
        }
        if (this.mediaEncoder != null) {
            this.mediaEncoder.release();
            this.mediaEncoder = null;
        }
        this.onRelease();
    }

    protected abstract void onSetTextureId(int textureId);

    protected abstract void onSharedContextUpdated(EglObject sharedContext);

    public final long getEncoderHandle() {
        return this.encoderHandle;
    }

    protected abstract void onStartEncoding(EglObject sharedContext, int width, int height, int bitrate, AudioConfig audioConfig, File file, FileOutputStream videoStream, FileOutputStream audioStream);

    protected abstract void onRelease();

    /**
     * startRecording reads this flag once and clears it.
     */
    public final synchronized void setResuming(final boolean b) {
        this.resuming = b;
    }

    private synchronized boolean isResuming() {
        return this.resuming;
    }
}
