/*
 * Handles encoder events for a VideoRecordDevice. Any code other than 1000 is reported to the
 * owner's error callback with code 0, and then the GL view's recording is stopped.
 */
package com.letv.media;

import com.le.encoder.EncoderListener;
import com.letv.recorder.util.LeLog;

final class EncoderErrorListener implements EncoderListener {
    final VideoRecordDevice owner;

    EncoderErrorListener(VideoRecordDevice device) {
        super();
        owner = device;
    }

    @Override
    public final void onEncoderEvent(int errorCode) {
        if (errorCode != 1000) {
            LeLog.w("硬编出错,停止编码");
            // errorCallback must be set through setErrorCallback before encoding starts, or this
            // throws.
            owner.errorCallback.onError("推流失败,硬编出错", 0);
            owner.mGLView.stopRecord();
        }
    }
}
