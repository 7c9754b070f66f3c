package com.letv.recorder.util;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one message as an HTML paragraph to the manager's current log file; meant to run off the
 * caller's thread.
 */
final class LogWriteTask implements Runnable {

    // ////////////////////////////////////////////////////////////
    // Fields.

    final String message;

    final String color;

    final LogFileManager logger;

    // ////////////////////////////////////////////////////////////
    // Constructors.

    /**
     * Constructs a new instance with the given parameters.
     * 
     * @param logger the logger to attach to
     * @param message the message
     * @param color the color to display in Html
     */
    LogWriteTask(LogFileManager logger, String message, String color) {
        this.logger = logger;
        this.message = message;
        this.color = color;
    }

    // ////////////////////////////////////////////////////////////
    // Overridden methods.

    @Override
    public final void run() {
        try {
            File folder = logger.getLogDir();

            if (folder != null && folder.exists()) {
                // Try to free some space.

                if (logger.timer == null && !logger.tryFreeSpace())
                    return;

                // Start the periodic space check if required.

                LogFileManager.startTimer(logger);

                // Find out whether we should create the file or just open it
                // and then get it.

                File f = null;

                if ((f = logger.nextLogFile()) == null)
                    return;

                // Records the current target file path on the manager before the write is
                // attempted.
                logger.path = f.getPath();

                boolean create = false;

                // A failed createNewFile is only printed; the exists check below then skips the
                // write.
                if (!f.exists()) {
                    try {
                        f.createNewFile();

                        create = true;

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!f.exists())
                    return;

                // Create a file output stream and write into it our message.

                FileOutputStream fos = null;

                try {
                    // Opens in append mode so earlier entries in the same file are kept.
                    fos = new FileOutputStream(f, true);

                    // The header is written only when this call created the file, so appending to
                    // an existing file never repeats it.
                    if (create) {
                        // Create the file header.

                        final StringBuffer sb = new StringBuffer();
                        sb.append("<header>");
                        sb.append("<meta http-equiv= Content-Type content= text/html; charset=UTF-8>");
                        sb.append("</header>");

                        LogFileManager.appendBaseInfo(sb);
                        fos.write(sb.toString().getBytes());
                    }

                    Date date = new Date();
                    // A new formatter per call, so no SimpleDateFormat instance is shared across
                    // threads.
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss:SSS");

                    // Escapes angle brackets, then restores only the exact "<br>" sequence, so
                    // callers can force line breaks but no other markup. Spaces become &nbsp; so
                    // runs of spaces survive HTML rendering.
                    String message = sdf.format(date)
                            + " "
                            + this.message.replaceAll(">", "&gt;")
                                    .replaceAll("<", "&lt;")
                                    .replaceAll("&lt;br&gt;", "<br>")
                                    .replaceAll(" ", "&nbsp;");

                    // The font tag is left unclosed; each entry is wrapped in its own paragraph.
                    message = "<p><font color =\"" + color + "\">" + message
                            + "</p>";
                    fos.write(message.getBytes());

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (NullPointerException e) {

            e.printStackTrace();

            Log.e(LogFileManager.TAG, String.valueOf(e.getMessage()));

        } catch (Exception e) {

            e.printStackTrace();

            Log.e(LogFileManager.TAG, String.valueOf(e.getMessage()));

        }

    }

}
