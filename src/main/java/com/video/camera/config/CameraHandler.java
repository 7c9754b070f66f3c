/*
 * Runs on the given Looper and, for message what 1, releases the wrapped CameraWrapper only if its
 * refCount is zero; other messages are ignored.
 */
package com.video.camera.config;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 系统相机拍摄 CameraHandler
 */
final class CameraHandler extends Handler {
    final CameraWrapper cameraWrapper;

    CameraHandler(CameraWrapper cameraWrapper, Looper looper) {
        super(looper);
        this.cameraWrapper = cameraWrapper;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                // Locking the wrapper keeps the refCount check and release together against other
                // code that locks it.
                synchronized (cameraWrapper) {
                    if (cameraWrapper.refCount == 0) {
                        cameraWrapper.release();
                    }
                }
                return;
            default:
                return;
        }
    }
}
