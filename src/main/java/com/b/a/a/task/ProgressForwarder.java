/*
 * Passes FileUploadEngine's progress calls to FileUploadTask.reportProgress, which publishes them
 * as AsyncTask progress values (fileIndex, uploadedSize).
 */
package com.b.a.a.task;

import com.b.a.a.http.ProgressListener;

final class ProgressForwarder implements ProgressListener {
    final FileUploadTask task;

    ProgressForwarder(FileUploadTask task) {
        this.task = task;
    }

    @Override
    public final void onProgress(int uploadedItem, int uploadedSize) {
        task.reportProgress(uploadedItem, uploadedSize);
    }
}
