/*
 * Frees log-directory space in the background, run on the logger's executor each time
 * PeriodicLogTask fires; failures are printed and logged rather than thrown.
 */
package com.letv.recorder.util;

import android.util.Log;

final class LogCheckTask implements Runnable {

    // ////////////////////////////////////////////////////////////
    // Fields.

    final PeriodicLogTask task;

    // ////////////////////////////////////////////////////////////
    // Constructors.

    /**
     * Constructs a new instance with the given parameters.
     * 
     * @param task the task to attach to
     */
    LogCheckTask(PeriodicLogTask task) {
        this.task = task;
    }

    // ////////////////////////////////////////////////////////////
    // Overridden methods.

    @Override
    public final void run() {
        try {
            // The null check must come first so exists() is never called on a null directory;
            // tryFreeSpace runs only when the directory is present on disk.
            if (task.logger.getLogDir() != null && task.logger.getLogDir().exists())
                task.logger.tryFreeSpace();

        } catch (NullPointerException e) {

            e.printStackTrace();

            // String.valueOf turns a null exception message into the text "null".
            Log.e(LogFileManager.TAG, String.valueOf(e.getMessage()));

        } catch (final Exception e) {

            e.printStackTrace();

            Log.e(LogFileManager.TAG, String.valueOf(e.getMessage()));

        }
    }

    // ////////////////////////////////////////////////////////////
}
