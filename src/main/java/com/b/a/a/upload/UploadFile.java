/*
 * A file path that also carries the form field name and MIME type written into each multipart part
 * header.
 */
package com.b.a.a.upload;

import java.io.File;

public final class UploadFile extends File {
    private String formName;
    private String contentType = "image/jpeg";

    public UploadFile(String filePath) {
        super(filePath);
    }

    public final String getFormName() {
        return formName;
    }

    public final String getContentType() {
        return contentType;
    }
}
