package com.letv.recorder.util;

import java.util.TimerTask;

/**
 * Timer callback that only hands the space check to the manager's executor, keeping the timer
 * thread free.
 */
final class PeriodicLogTask extends TimerTask {

    // ////////////////////////////////////////////////////////////
    // Fields.

    final LogFileManager logger;

    // ////////////////////////////////////////////////////////////
    // Constructors.

    /**
     * Constructs a new instance.
     * 
     * @param logger the logger to attach to
     */
    PeriodicLogTask(LogFileManager logger) {
        this.logger = logger;
    }

    // ////////////////////////////////////////////////////////////
    // Overridden methods.

    @Override
    public final void run() {
        // Queues a new check each tick, so a slow check can leave several checks waiting behind
        // it.
        logger.executor.execute(new LogCheckTask(this));
    }

}
