/*
 * Finishes camera setup once the GL view has created its SurfaceTexture. It routes new frames to
 * the view, gives the texture to the camera controller, enables capture, then tells the
 * surface-created listener, which must already be set.
 */
package com.letv.media;

import android.graphics.SurfaceTexture;

import com.le.camera.gl.GlCallback;
import com.letv.recorder.util.LeLog;

final class RecordSurfaceListener implements GlCallback {
    final VideoRecordDevice owner;

    RecordSurfaceListener(VideoRecordDevice device) {
        super();
        owner = device;
    }

    @Override
    public final void onSurfaceTextureCreated(SurfaceTexture texture) {
        LeLog.d("GLSurfaceView 成功创建了,打开摄像头");
        texture.setOnFrameAvailableListener(owner.mGLView);
        owner.cameraController.setSurfaceTexture(texture);
        owner.mGLView.enableCapture();
        owner.surfaceCreatedListener.onGLSurfaceCreatedListener();
    }
}
