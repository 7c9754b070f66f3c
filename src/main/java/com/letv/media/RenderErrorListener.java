/*
 * Handles GL render results for a VideoRecordDevice. Any nonzero value is reported to the error
 * callback with code 1, and the preview is stopped.
 */
package com.letv.media;

import com.le.callback.ValueListener;
import com.letv.recorder.util.LeLog;

final class RenderErrorListener implements ValueListener {
    final VideoRecordDevice owner;

    RenderErrorListener(VideoRecordDevice device) {
        super();
        owner = device;
    }

    @Override
    public final void onValue(int value) {
        if (value != 0) {
            LeLog.w("GL渲染出错");
            owner.errorCallback.onError("GL预览错误", 1);
            owner.mGLView.stopPreview();
        }
    }
}
