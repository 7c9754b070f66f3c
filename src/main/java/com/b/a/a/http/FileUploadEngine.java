/*
 * Sends a list of files to the inherited URL in one POST, as either a raw octet-stream body or a
 * multipart/form-data body, and returns the response text. Callers set the URL, params, files and
 * a ProgressListener, then call upload(). The chosen private method opens the connection, streams
 * each file in 1024-byte chunks, reports progress after every chunk and reads the reply. The
 * outcome is left in the inherited statusCode: 200 on success and -4 for a non-200 reply or any
 * exception. It is unchanged when the file list is null or empty and nothing throws.
 */
package com.b.a.a.http;

import android.net.Uri.Builder;
import android.util.Log;

import com.b.a.a.upload.UploadFile;

import org.apache.http.HttpStatus;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class FileUploadEngine extends HttpEngine {
    /**
     * Files are sent in list order, and the index passed to the listener is the position in this
     * list.
     */
    private ArrayList<UploadFile> files;
    /**
     * Must be set before a non-empty file list is uploaded. It is called on every chunk with no
     * null check, and a NullPointerException there is caught and becomes status -4.
     */
    private ProgressListener listener;
    private boolean multipart;

    public final void setFiles(ArrayList<UploadFile> files) {
        this.files = files;
    }

    public final void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public final void disableMultipart() {
        this.multipart = false;
    }

    /**
     * Picks the body format from the multipart flag. Both branches return the response text, or
     * null on failure or when there are no files.
     */
    public final String upload() {
        return multipart ? uploadMultipart() : uploadRaw();
    }

    /**
     * Writes all files back to back as one application/octet-stream body, with no separators or
     * names, so params have to travel in the query string.
     */
    private String uploadRaw() {
        String resultStr = null;
        String key;
        // Running total over all files that is never reset between files, so the listener sees
        // cumulative bytes rather than per-file bytes.
        int uploadedSize = 0;

        try {
            Map<String, String> params = getParams();

            Builder uriBuilder = new Builder();
            if (params != null) {
                Set<String> paramsSet = params.keySet();
                for (Iterator<String> it = paramsSet.iterator(); it.hasNext();) {
                    key = it.next();
                    // Entries with a null value are left out of the query.
                    if (params.get(key) != null) {
                        String value = params.get(key);
                        uriBuilder.appendQueryParameter(key, value);
                    }
                }
            }

            String urlStr = getUrl() + uriBuilder.build().toString();
            setRequestUrl(urlStr);
            URL url = new URL(urlStr);
            HttpURLConnection conn;

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // These defaults are set before the caller's headers, so a header with the same key
            // replaces them.
            conn.setRequestProperty("Content-Type", "application/octet-stream");

            Map<String, String> headers = getHeaders();
            if (headers != null) {
                Set<String> headersSet = headers.keySet();
                for (Iterator<String> it = headersSet.iterator(); it.hasNext();) {
                    key = it.next();
                    conn.setRequestProperty(key, headers.get(key));
                }
            }

            // After connect, request properties can no longer be changed, so all headers must be
            // set above.
            conn.connect();

            OutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            // With a null or empty list nothing is written and no response is read. The method
            // then returns null and leaves statusCode as it was.
            if (files != null && files.size() > 0) {
                for (int i = 0; i < files.size(); i++) {
                    UploadFile uploadFile = files.get(i);
                    FileInputStream fStream = new FileInputStream(uploadFile);
                    int bytesRead;
                    int maxBufferSize = 1 * 1024;
                    byte[] buffer = new byte[maxBufferSize];

                    // With full reads, files of 1500 and 800 bytes give onProgress(0,1024),
                    // (0,1500), (1,2300). Progress is reported before each chunk is written.
                    while ((bytesRead = fStream.read(buffer)) != -1) {
                        uploadedSize += bytesRead;
                        listener.onProgress(i, uploadedSize);
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    fStream.close();
                }

                // getResponseCode completes the request and waits for the reply, so the whole body
                // must be written first.
                outputStream.flush();

                // 获得响应状态

                int res = conn.getResponseCode();

                Log.i("jdl", "conn.getResponseCode()" + res);

                // Any code other than 200, including other 2xx codes, counts as failure, and no
                // body is read.
                if (res != HttpStatus.SC_OK) {
                    statusCode = -4;
                } else {
                    // The reader decodes UTF-8, so each read returns one char, not one byte.
                    Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    int ch;
                    StringBuilder sb2 = new StringBuilder();
                    while ((ch = in.read()) != -1) {
                        sb2.append((char) ch);
                    }

                    // Closing the stream and disconnecting happen only on this success path.
                    outputStream.close();
                    conn.disconnect();

                    resultStr = sb2.toString();
                    statusCode = HttpStatus.SC_OK;
                }
            }
        } catch (Exception e) {
            statusCode = -4;
            e.printStackTrace();
        }

        return resultStr;
    }

    /**
     * Builds a multipart/form-data body by hand: one text part per param, then one part per file,
     * then the closing boundary. Here params go into the body, not the URL.
     */
    private String uploadMultipart() {
        String resultStr = null;
        String key;
        int uploadedSize = 0;

        try {
            String end = "\r\n";
            String twoHyphens = "--";
            // This boundary must match the one put into the Content-Type header below.
            String boundary = "*****";

            URL url = new URL(getUrl());
            HttpURLConnection conn;
            String contentType = "multipart/form-data";

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", contentType + "; boundary=" + boundary);
            Map<String, String> headers = getHeaders();
            if (headers != null) {
                Set<String> headersSet = headers.keySet();
                for (Iterator<String> it = headersSet.iterator(); it.hasNext();) {
                    key = it.next();
                    conn.setRequestProperty(key, headers.get(key));
                }
            }
            conn.connect();

            StringBuilder postParamBuilder = new StringBuilder();

            Map<String, String> params = getParams();
            if (params != null) {
                Set<String> paramsSet = params.keySet();

                for (Iterator<String> it = paramsSet.iterator(); it.hasNext();) {
                    key = it.next();
                    postParamBuilder.append(twoHyphens);
                    postParamBuilder.append(boundary);
                    postParamBuilder.append(end);
                    // Each part is --*****, CRLF, the disposition line, a blank line, the value
                    // and CRLF. Null values are not skipped, and StringBuilder writes them as the
                    // text null.
                    postParamBuilder.append("Content-Disposition: form-data; name=\"" + key + "\""
                            + end + end);
                    postParamBuilder.append(params.get(key));
                    postParamBuilder.append(end);
                }
            }

            OutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            // getBytes uses the platform default charset. Params are written even when the file
            // list turns out to be empty.
            outputStream.write(postParamBuilder.toString().getBytes());

            if (files != null && files.size() > 0) {
                String fileHeader = null;

                for (int i = 0; i < files.size(); i++) {
                    UploadFile uploadFile = files.get(i);

                    StringBuilder fileParamBuilder = new StringBuilder();
                    fileParamBuilder.append(twoHyphens);
                    fileParamBuilder.append(boundary);
                    fileParamBuilder.append(end);
                    // For form name photo and file a.jpg the header reads --***** CRLF
                    // Content-Disposition: form-data;name="photo";filename="a.jpg" CRLF
                    // Content-Type: image/jpeg CRLF CRLF.
                    fileParamBuilder.append("Content-Disposition: form-data;name=\""
                            + uploadFile.getFormName() + "\";filename=\"" + uploadFile.getName()
                            + "\"" + end);
                    fileParamBuilder.append("Content-Type: " + uploadFile.getContentType() + end
                            + end);

                    fileHeader = fileParamBuilder.toString();
                    outputStream.write(fileHeader.getBytes());

                    FileInputStream fStream = new FileInputStream(uploadFile);
                    int bytesRead;
                    int maxBufferSize = 1 * 1024;
                    byte[] buffer = new byte[maxBufferSize];

                    while ((bytesRead = fStream.read(buffer)) != -1) {
                        uploadedSize += bytesRead;
                        // Same cumulative count as uploadRaw. Header and boundary bytes are not
                        // counted, only file content.
                        listener.onProgress(i, uploadedSize);
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    fStream.close();
                    // CRLF ends this file's part before the next boundary line.
                    outputStream.write(end.getBytes());
                }

                // The closing boundary --*****-- ends the body. It is written only when there is
                // at least one file, and the same holds for the flush and the response handling.
                String footer = twoHyphens + boundary + twoHyphens + end;
                outputStream.write(footer.getBytes());
                outputStream.flush();

                int res = conn.getResponseCode();

                Log.i("jdl", "conn.getResponseCode()" + res);

                if (res != HttpStatus.SC_OK) {
                    statusCode = -4;
                } else {
                    Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                    int ch;
                    StringBuilder sb2 = new StringBuilder();
                    while ((ch = in.read()) != -1) {
                        sb2.append((char) ch);
                    }

                    outputStream.close();
                    conn.disconnect();

                    resultStr = sb2.toString();
                    statusCode = HttpStatus.SC_OK;
                }

            }

        } catch (Exception e) {
            statusCode = -4;
            e.printStackTrace();
        }

        return resultStr;
    }
}
