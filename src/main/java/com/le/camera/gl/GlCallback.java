package com.le.camera.gl;

import android.graphics.SurfaceTexture;

public interface GlCallback {
	/**
	 * Called with the SurfaceTexture whose new frame is ready to be consumed.
	 */
	void onFrameAvailable(SurfaceTexture surfaceTexture);
}
