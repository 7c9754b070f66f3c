/*
 * Receives upload progress as a file index plus bytes sent so far across all files.
 */
package com.b.a.a.http;

public interface ProgressListener {
    public void onProgress(int fileIndex, int uploadedSize);
}
