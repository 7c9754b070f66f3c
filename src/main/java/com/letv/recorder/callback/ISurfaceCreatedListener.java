/*
 * Callbacks for a ready GL surface and for zoom gestures; a zoomOnTouch status is one of the
 * STATE_ZOOM constants.
 */
package com.letv.recorder.callback;

public interface ISurfaceCreatedListener {

    public static final int STATE_ZOOM_UP = 1;
    public static final int STATE_ZOOM_DOWN = 2;
    public static final int STATE_ZOOM_MOVE = 3;

    public void onGLSurfaceCreatedListener();

    public void zoomOnTouch(int status, int zoom, int maxZoom);
}
