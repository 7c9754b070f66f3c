package com.le.share.streaming.rtmp;

import java.io.IOException;

public final class InputReader extends StreamSource
        implements Runnable {
    /**
     * The parser is created but never used by run.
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

    @Override
    public final void run() {
    }
}
