package com.letv.recorder.example;

import android.app.Activity;
import android.os.Bundle;

import com.letv.recorder.callback.ISurfaceCreatedListener;
import com.letv.recorder.callback.PublishListener;
import com.letv.recorder.controller.CameraSurfaceView;
import com.letv.recorder.controller.Publisher;

/**
 * An app's live screen: camera preview, then publishing to an RTMP address.
 */
public class ExampleActivity extends Activity implements ISurfaceCreatedListener, PublishListener {
    private Publisher publisher;
    private CameraSurfaceView cameraView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        publisher = Publisher.getInstance();
        publisher.initPublisher(this);
        cameraView = new CameraSurfaceView(this);
        setContentView(cameraView);
        publisher.getVideoRecordDevice().bindingGLView(cameraView);
        publisher.getVideoRecordDevice().setSurfaceCreatedListener(this);
        publisher.setPublishListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    protected void onPause() {
        cameraView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        publisher.release();
        super.onDestroy();
    }

    /** The "go live" button. */
    public void startLive(String rtmpUrl) {
        publisher.setUrl(rtmpUrl);
        System.out.println("publish(" + rtmpUrl + ") = " + publisher.publish());
    }

    /** The "stop" button. */
    public void stopLive() {
        publisher.stopPublish();
    }

    @Override
    public void onGLSurfaceCreatedListener() {
        publisher.getVideoRecordDevice().start();
    }

    @Override
    public void zoomOnTouch(int status, int zoom, int maxZoom) {
        System.out.println("zoom " + zoom + "/" + maxZoom);
    }

    @Override
    public void onPublish(int what, String des, Object... extra) {
        System.out.println("event " + what + ": " + des);
    }
}
