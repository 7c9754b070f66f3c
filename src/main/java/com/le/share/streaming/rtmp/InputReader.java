package com.le.share.streaming.rtmp;

import java.io.IOException;

public final class InputReader extends StreamSource
        implements Runnable {
    /**
     * Finds the SPS, PPS and key frames in the records that run reads.
     */
    private PacketParser parser = new PacketParser();
    private Thread thread;

    @Override
    public final void start() {
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    public final void stop() {
        // The same teardown as InputPump. It needs input to be set, because stop uses it whenever
        // the thread is running.
        if (this.thread != null) {
            try {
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
     * Reads the records that VideoOutputThread writes (00 00 00 01, pts in ms, size, Annex-B
     * payload) until stop: the codec-config record opens the video stream, and each
     * record with slices after it is sent with the key-frame flag of its NAL types.
     */
    @Override
    public final void run() {
        byte[] header = new byte[12];
        byte[] frame = new byte[0];
        boolean opened = false;
        try {
            while (readFully(header, 12) && readInt(header, 0) == 1) {
                int timestamp = readInt(header, 4);
                int size = readInt(header, 8);
                if (frame.length < size) {
                    frame = new byte[size];
                }
                if (!readFully(frame, size)) {
                    break;
                }
                this.parser.parse(frame, size);
                if (!opened && this.parser.sps != null && this.parser.pps != null) {
                    this.publisher.openVideo(this.parser.sps, this.parser.sps.length, this.parser.pps, this.parser.pps.length);
                    opened = true;
                }
                if (opened && this.parser.hasSlice) {
                    this.publisher.sendVideo(frame, size, this.parser.keyFrame, timestamp);
                }
            }
        } catch (IOException ex) {
            // stop closed the input
        }
    }
}
