/*
 * Per-streamer recording options: a landscape flag read by the publish logging, and a switch
 * forwarded to StatisticsReporter's log upload.
 */
package com.letv.recorder.controller;

import com.letv.statistics.StatisticsReporter;

public class RecorderContext {
    private boolean useLandscape = false;

    public boolean isUseLanscape() {
        return useLandscape;
    }

    /**
     * Returns this so that setters can be chained.
     */
    public RecorderContext setUseLanscape(boolean useLanscape) {
        this.useLandscape = useLanscape;
        return this;
    }
    public void setAutoUpdateLogFile(boolean autoUpdateLogFile) {
        StatisticsReporter.setUploadEnabled(autoUpdateLogFile);
    }
}
