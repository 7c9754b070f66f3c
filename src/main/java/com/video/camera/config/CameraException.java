/*
 * Checked exception for camera failures, optionally wrapping a cause.
 */
package com.video.camera.config;

public final class CameraException extends Exception {
    public CameraException(Throwable throwable) {
        super(throwable);
    }

    public CameraException() {

    }
}
