package com.letv.recorder.callback;

/**
 * Result of an asynchronous request: the data on success, or an error code and reason.
 */
public interface LetvRecorderCallback<T> {
    void onSucess(T t);

    void onFailed(int code, String msg);
}
