package com.le.camera.gl;

import android.graphics.SurfaceTexture;

public interface GlCallback {
	/**
	 * Called with the camera's SurfaceTexture once the GL surface and its texture are created.
	 */
	void onSurfaceTextureCreated(SurfaceTexture surfaceTexture);
}
