package com.le.share.streaming.rtmp;

import java.io.IOException;

public final class InputPump extends StreamSource
        implements Runnable {
    /**
     * The thread never reads this table.
     */
    private static final int[] sampleRates = {
            95, 103, 118, 134, 148, 159, 204, 244
    };
    private final int headerSize = 6;
    private int sampleRate = 8000;
    private Thread thread;

    @Override
    public final void start() {
        // Calling start again while the thread exists does nothing.
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    @Override
    public final void stop() {
        // Closing the input first unblocks a read that interrupt alone would not end. Then join
        // waits for the thread, so a later start makes a fresh one.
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

    @Override
    public final void run() {
    }
}
