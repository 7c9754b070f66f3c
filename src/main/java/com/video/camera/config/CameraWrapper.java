package com.video.camera.config;

import android.hardware.Camera;
import android.os.HandlerThread;

/**
 * 系统相机持有者 CameraWrapper
 * Holds the one opened camera with the count of its users (CameraController, counted once however
 * often it opens the camera). The close that brings the count to 0 hands the release to
 * CameraHandler (message 1), which releases the camera only if nobody opened it again meanwhile;
 * opening another camera id releases the held one at once.
 */
public final class CameraWrapper {
    /**
     * Made lazily under the class lock in getInstance; nothing here quits its HandlerThread.
     */
    private static CameraWrapper instance = null;

    private Camera camera;
    private int cameraId = -1;
    int refCount = 0;
    private final CameraHandler handler;

    private CameraWrapper() {
        HandlerThread thread = new HandlerThread("CameraWrapper");
        thread.start();
        handler = new CameraHandler(this, thread.getLooper());
    }

    public static synchronized CameraWrapper getInstance() {
        if (instance == null) {
            instance = new CameraWrapper();
        }
        return instance;
    }

    /**
     * @param id 摄像头ID
     * @return 打开的摄像头，同一个ID已打开时返回同一个
     */
    public final synchronized Camera openCamera(int id) throws CameraException {
        // Cancels a pending release, so a quick close and reopen keeps the same camera open.
        handler.removeMessages(1);
        // Only one camera is held: a different id releases the current one at once.
        if (camera != null && cameraId != id) {
            release();
        }
        if (camera == null) {
            try {
                // Camera.open throws RuntimeException when the camera is busy or unavailable; the
                // exception is wrapped as CameraException.
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                throw new CameraException(e);
            }
            // Set only after open succeeds, so a failed open leaves cameraId at -1.
            cameraId = id;
        }
        // CameraController is the one user: opening the camera it holds again adds no user.
        refCount = 1;
        return camera;
    }

    public final synchronized void close() {
        // Never goes below 0, but every close at 0 still posts another release.
        if (refCount > 0) {
            refCount--;
        }
        if (refCount == 0) {
            // The release runs later on the handler thread; an openCamera before then cancels it.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Package-private for CameraHandler. openCamera also calls it with the lock already held,
     * which works because the lock is reentrant.
     */
    final synchronized void release() {
        if (camera != null) {
            camera.release();
            camera = null;
            cameraId = -1;
        }
        refCount = 0;
    }
}
