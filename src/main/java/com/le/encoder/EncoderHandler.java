/*
 * Runs on the encoder thread's Looper and turns message codes into calls on a MovieEncoderBase.
 * The encoder is held through a WeakReference, so a queued message does not keep it alive;
 * messages that arrive after it is collected are dropped with a warning. MovieEncoderBase posts
 * these codes from its public methods, so the posted work runs on one thread in the order it was
 * sent.
 */
package com.le.encoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.le.audio.AudioRecorder;
import com.le.utils.common.Logger;
import com.le.utils.gles.EglObject;

import java.lang.ref.WeakReference;

public final class EncoderHandler extends Handler {
    private WeakReference<MovieEncoderBase> encoderRef;

    public EncoderHandler(final MovieEncoderBase referent) {
        this.encoderRef = new WeakReference<MovieEncoderBase>(referent);
    }

    @Override
    public final void handleMessage(final Message message) {
        final int what = message.what;
        final Object obj = message.obj;
        final MovieEncoderBase movieEncoderBase;
        if ((movieEncoderBase = this.encoderRef.get()) == null) {
            Logger.warn("MovieEncoderBase", "EncoderHandler.handleMessage: encoder is null");
            return;
        }
        switch (what) {
            // Start: clears the pause flag and, when audio is wanted, sets up the shared
            // AudioRecorder first. If its init fails, listeners get 1001 and no encoder is
            // started.
            case 0: {
                final EncoderConfig encoderConfig = (EncoderConfig) obj;
                movieEncoderBase.paused = false;
                if (movieEncoderBase.recordAudio) {
                    movieEncoderBase.audioRecorder = AudioRecorder.getInstance();
                    movieEncoderBase.audioReady = movieEncoderBase.audioRecorder.init();
                    if (!movieEncoderBase.audioReady) {
                        movieEncoderBase.notifyListeners(1001);
                        return;
                    }
                    movieEncoderBase.audioConfig = movieEncoderBase.audioRecorder.getConfig();
                  }
                try {
                    movieEncoderBase.onStartEncoding(encoderConfig.sharedContext, encoderConfig.width, encoderConfig.height, encoderConfig.bitrate, movieEncoderBase.audioConfig, encoderConfig.file, encoderConfig.outputStream, encoderConfig.audioStream);
                } catch (Exception ex) {
                    movieEncoderBase.paused = true;
                    movieEncoderBase.handleStopRecording();
                    movieEncoderBase.notifyListeners(1003);
                    return;
                }
                movieEncoderBase.notifyListeners(1000);
                return;
            }
            case 1: {
                movieEncoderBase.handleStopRecording();
                return;
            }
            case 2: {
                // Rebuilds the 64-bit timestamp that feedFrame split: arg1 holds the high 32 bits
                // and arg2 the low 32 bits, masked so its sign does not spill upward. For example,
                // arg1=1 and arg2=-1 give 0x1FFFFFFFF.
                final long n = (long) message.arg1 << 32 | (((long) message.arg2) & 0xFFFFFFFFL);
                movieEncoderBase.encodeFrame((float[]) obj, n);
                return;
            }
            case 3: {
                movieEncoderBase.onSetTextureId(message.arg1);
                return;
            }
            case 4: {
                movieEncoderBase.onSharedContextUpdated((EglObject) message.obj);
                return;
            }
            case 5: {
                // Quitting ends Looper.loop in run(), which then clears running, the flag that
                // stopRecording polls.
                Looper.myLooper().quit();
                return;
            }
            case 6: {
                return;
            }
            case 7: {
                movieEncoderBase.paused = true;
                return;
            }
            case 8: {
                movieEncoderBase.paused = false;
                return;
            }

            case 10: {
                // Status events are offset by 2000, so the payload 1 sent by requestStatusUpdate
                // reaches listeners as 2001.
                movieEncoderBase.notifyListeners(2000 + (Integer) message.obj);
                break;
            }
            case 11: {
                movieEncoderBase.drainEncoder();
                break;
            }
            // Any code without a case, including 9, throws on the encoder thread.
            default: {
                throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
