/*
 * Autofocus callback bound to a CameraController; it keeps the controller reference and ignores
 * every focus result.
 */
package com.letv.media;

import android.hardware.Camera;

final class AutoFocusHandler implements Camera.AutoFocusCallback {
	final CameraController owner;

	AutoFocusHandler(CameraController controller) {
		super();
		this.owner = controller;
	}

	@Override
	public final void onAutoFocus(boolean success, Camera camera) {
	}
}
