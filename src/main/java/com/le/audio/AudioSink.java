package com.le.audio;

import java.io.FileOutputStream;

/**
 * Where the streaming pipeline has camera video and microphone audio encoded: the encoder writes
 * its video and audio records to the two streams until stopRecord.
 */
public interface AudioSink {
    void setBitrate(int bitrate);

    void startRecording(FileOutputStream videoOutput, FileOutputStream audioOutput);

    void stopRecord();
}
