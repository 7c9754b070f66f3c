/*
 * Carries the settings for one recording run: either an output file or a pair of video and audio
 * streams, plus frame size, bitrate and the EGL context to share. Each constructor nulls the other
 * target's fields. EncoderHandler hands every field to onStartEncoding, and MovieEncoderBase turns
 * audio on when file or audioStream is non-null.
 */
package com.le.encoder;

import com.le.utils.gles.EglObject;

import java.io.File;
import java.io.FileOutputStream;

public final class EncoderConfig {
    public final File file;
    public final FileOutputStream outputStream;
    public final FileOutputStream audioStream;
    public final int width;
    public final int bitrate;
    public final int height;
    public final EglObject sharedContext;

    public EncoderConfig(final File file, final int width, final int height, final int bitrate, final EglObject sharedContext) {
        this.audioStream = null;
        this.file = file;
        this.outputStream = null;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.sharedContext = sharedContext;
    }

    public EncoderConfig(final FileOutputStream outputStream, final FileOutputStream audioStream, final int width, final int height, final int bitrate, final EglObject sharedContext) {
        this.file = null;
        this.outputStream = outputStream;
        this.audioStream = audioStream;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.sharedContext = sharedContext;
    }
}
