/*
 * Encodes frames from a GL texture whose EGL context is shared with the caller's. In MediaCodec
 * mode it draws each frame onto a WindowSurface that wraps the codec's input Surface, then swaps.
 * In x264 mode it draws into an offscreen surface, reads the pixels back as RGBA, converts them to
 * YUV420P and passes them to the native encoder. Each accepted frame's millisecond pts is queued
 * with addTimestamp. onStartEncoding builds the session and GL objects, onSharedContextUpdated
 * rebuilds them on a new context, and onRelease frees them.
 */
package com.le.encoder.output;

import android.opengl.GLES20;

import com.le.audio.AudioConfig;
import com.le.encoder.EncoderUtils;
import com.le.encoder.MovieEncoderBase;
import com.le.encoder.sw.X264Encoder;
import com.le.utils.common.Logger;
import com.le.utils.common.PtsTracker;
import com.le.utils.gles.EglCore;
import com.le.utils.gles.EglObject;
import com.le.utils.gles.EglSurfaceBase;
import com.le.utils.gles.FrameDrawer;
import com.le.utils.gles.GlUtil;
import com.le.utils.gles.OffscreenSurface;
import com.le.utils.gles.ProgramType;
import com.le.utils.gles.TextureProgram;
import com.le.utils.gles.WindowSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encode video from a GL texture
 * */
public final class TextureMovieEncoder extends MovieEncoderBase {
    private FrameDrawer drawer;
    private EglSurfaceBase eglSurface;
    private int textureId;
    private EglCore eglCore;
    private ByteBuffer rgbaBuffer;
    private ByteBuffer yuvBuffer;

    /**
     * Draw the frame and submit it to the encoder
     *
     * */
    @Override
    protected final void encodeFrame(final float[] transform, final long timestampNs) {
        // Frames are dropped while paused, or while audio is wanted but not yet ready.
        if (this.paused || (this.recordAudio && !this.audioReady)) {
            return;
        }
        if (EncoderUtils.getEncoderMode() == 0) {
            return;
        }
        long ptsMs;
        // The first frame sets the base. For example, a base of 5,000,000,000 ns makes a frame at
        // 5,040,000,000 ns come out as pts 40 ms.
        if (this.firstFrameTimestamp < 0) {
            this.firstFrameTimestamp = timestampNs;
            ptsMs = 0L;
        } else {
            ptsMs = (timestampNs - this.firstFrameTimestamp) / 1000000L;
        }
        Logger.info("TextureMovieEncoder", "video pts " + ptsMs);
        PtsTracker.trackVideoFrame(timestampNs, ptsMs);
        this.drawer.drawFrame(this.textureId, transform, this.config.width, this.config.height);
        // Gives the session the current audio pts sum, in microseconds.
        this.mediaEncoder.setCurrentTimeUs(this.getPtsOffset());
        if (this.encoderHandle != 0) {
            // Reads back the frame just drawn into the offscreen surface. rgbaBuffer holds
            // width*height*4 bytes, and rewind restores its position before conversion.
            GLES20.glReadPixels(0, 0, this.config.width, this.config.height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, this.rgbaBuffer);
            GlUtil.checkGlError("glReadPixels");
            this.rgbaBuffer.rewind();
            EncoderUtils.convertRgbaToYuv(this.rgbaBuffer, this.yuvBuffer, this.config.width, this.config.height);
            Logger.info("TextureMovieEncoder", "set YUV frame ");
            // The pts is queued only when the native call returns 0. Any other return skips this
            // frame's timestamp.
            if (X264Encoder.h264_encoder_set_yuv(this.encoderHandle, this.yuvBuffer.array(), this.config.width, this.config.height) == 0) {
                this.addTimestamp(ptsMs);
                return;
            }
            Logger.info("TextureMovieEncoder", "--skip video pts " + ptsMs);
            return;
        } else {
            // The pts is queued before swapBuffers submits the frame through the codec's input
            // Surface.
            this.addTimestamp(ptsMs);
            this.eglSurface.swapBuffers();
            return;
        }
    }

    @Override
    protected final void onSetTextureId(final int textureId) {
        this.textureId = textureId;
    }

    @Override
    protected final void onSharedContextUpdated(final EglObject sharedContext) {
        Logger.debug("TextureMovieEncoder", "handleUpdatedSharedContext " + sharedContext);
        // The old surface, drawer and context are released before the new context is made. In
        // window mode the same surface object is recreated on the new core; in x264 mode a new
        // offscreen surface of the configured size replaces it.
        this.eglSurface.releaseEglSurface();
        this.drawer.release(false);
        this.eglCore.release();
        this.eglCore = new EglCore(sharedContext, 1);
        if (this.encoderHandle == 0) {
            this.eglSurface.recreate(this.eglCore);
        } else {
            this.eglSurface = new OffscreenSurface(this.eglCore, this.config.width, this.config.height);
        }
        this.eglSurface.makeCurrent();
        if (this.encoderHandle == 0) {
            this.drawer = new FrameDrawer(new TextureProgram(ProgramType.TEXTURE_2D));
            return;
        }
        this.drawer = new FrameDrawer(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
    }

    @Override
    protected final void drainEncoder() {
    }

    @Override
    protected final void onStartEncoding(final EglObject eglObject, final int width, final int height, final int bitrate, final AudioConfig audioConfig, final File file, final FileOutputStream fileOutputStream, final FileOutputStream fileOutputStream2) {
        try {
            // Readback needs 4 bytes per pixel and YUV420P needs 1.5. At 1280x720 that is
            // 3,686,400 and 1,382,400 bytes.
            this.rgbaBuffer = ByteBuffer.allocateDirect(width * height * 4);
            this.yuvBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
            this.mediaEncoder = new EncodeSession(width, height, bitrate, audioConfig, file, fileOutputStream, fileOutputStream2, this);
            // This is 0 when MediaCodec was chosen, which selects the window-surface path below.
            this.encoderHandle = this.mediaEncoder.getX264Handle();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (Exception ex2) {
            throw new RuntimeException(ex2);
        }
        // Audio capture starts only after the session exists, since encodeAudio writes into it.
        if (this.audioRecorder != null) {
            this.audioRecorder.startRecord(this);
        }
        this.eglCore = new EglCore(eglObject, 1);
        if (this.encoderHandle == 0) {
            this.eglSurface = new WindowSurface(this.eglCore, this.mediaEncoder.getInputSurface());
        } else {
            this.eglSurface = new OffscreenSurface(this.eglCore, this.config.width, this.config.height);
        }
        this.eglSurface.makeCurrent();
        if (this.encoderHandle == 0) {
            this.drawer = new FrameDrawer(new TextureProgram(ProgramType.TEXTURE_2D));
            return;
        } else {
            this.drawer = new FrameDrawer(new TextureProgram(ProgramType.TEXTURE_2D_UPDOWN_FLIP));
            return;
        }
    }

    @Override
    protected final void onRelease() {
        // GL objects are freed from surface down to context, and each is nulled so a second call
        // does nothing.
        if (this.eglSurface != null) {
            this.eglSurface.release();
            this.eglSurface = null;
        }
        if (this.drawer != null) {
            this.drawer.release(false);
            this.drawer = null;
        }
        if (this.eglCore != null) {
            this.eglCore.release();
            this.eglCore = null;
        }
    }
}
