/*
 * Adds an upload mode to the HTTP task. In mode 2 it sends getUploadFiles() through a
 * FileUploadEngine as a raw body, retries on a non-200 status, and publishes each progress tick as
 * (fileIndex, uploadedSize) through ProgressForwarder.
 */
package com.b.a.a.task;

import com.b.a.a.http.FileUploadEngine;
import com.b.a.a.upload.UploadFile;

import java.util.ArrayList;

public abstract class FileUploadTask extends HttpAsyncTask {
    public abstract ArrayList<UploadFile> getUploadFiles();

    @Override
    protected Object doInBackground(Object... params) {
        // 2: 上传文件模式
        if (mode == 2) {
            engine = new FileUploadEngine();

            ((FileUploadEngine) engine).setUrl(buildRequestUrl());

            ((FileUploadEngine) engine).setParams(getParams());

            // 上传文件
            ((FileUploadEngine) engine).setFiles(getUploadFiles());

            ((FileUploadEngine) engine).disableMultipart();

            engine.clearHeaders();

            ((FileUploadEngine) engine).setListener(new ProgressForwarder(this));

            String result = ((FileUploadEngine) engine).upload();
            // With retryCount 2, up to three uploads run. An empty file list leaves status 200, so
            // no retry happens.
            for (int i = 0; i < retryCount && engine.getStatusCode() != 200 && !isCancelled(); i++) {
                result = ((FileUploadEngine) engine).upload();
            }
            return parseResult(result);
        }

        return super.doInBackground(params);
    }

    // 供ProgressForwarder调用受保护的publishProgress
    final void reportProgress(int fileIndex, int uploadedSize) {
        publishProgress(fileIndex, uploadedSize);
    }
}
