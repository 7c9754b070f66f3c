/*
 * Exercises the camera side of the publisher: two cameras registered with ShadowCamera, an
 * activity laid out with a 200×300 CameraSurfaceView and a 100×100 focus view, and a
 * VideoRecordDevice bound to that view with a listener that counts surface creations and logs zoom
 * callbacks. Tests open the camera through the view's onResume, then drive it with touches built
 * by touch, with Bundles from flag passed to update, and with direct calls. Results are read from
 * the camera's parameters, shadow camera state and the renderer's private fields. tearDown stops
 * the device and releases the publisher.
 */
package com.letv.recorder.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.le.filter.gles.FilterType;
import com.letv.media.CameraController;
import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.ISurfaceCreatedListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Camera controls of the controller VideoRecordDevice and CameraSurfaceView, as an app calls them. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordDeviceTest {
    Activity activity;
    Publisher publisher;
    VideoRecordDevice device;
    CameraSurfaceView surfaceView;
    View focusView;
    /**
     * Each zoomOnTouch call as a (status, zoom, maxZoom) triple, in call order, so a test can
     * compare the whole sequence.
     */
    final List<List<Integer>> zooms = new ArrayList<>();
    /**
     * Incremented by onGLSurfaceCreatedListener; the renderer tests expect 1 after the first
     * surface and 2 after a resume.
     */
    int surfacesCreated;

    @Before
    public void setUp() {
        // The device's two cameras: back (id 0) and front (id 1).
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // The tap test's mapping depends on the back camera's orientation of 90.
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        publisher = Publisher.getInstance();
        publisher.initPublisher(activity);
        device = publisher.getVideoRecordDevice();

        RelativeLayout layout = new RelativeLayout(activity);
        surfaceView = new CameraSurfaceView(activity);
        // These sizes feed the tap test's arithmetic: a 200×300 preview and a 100×100 focus view.
        layout.addView(surfaceView, new RelativeLayout.LayoutParams(200, 300));
        focusView = new View(activity);
        layout.addView(focusView, new RelativeLayout.LayoutParams(100, 100));
        activity.setContentView(layout);
        // Lets the work posted by setContentView run before the device is bound to the view.
        shadowOf(Looper.getMainLooper()).idle();

        device.setSurfaceCreatedListener(new ISurfaceCreatedListener() {
            public void onGLSurfaceCreatedListener() { surfacesCreated++; }
            public void zoomOnTouch(int status, int zoom, int maxZoom) { zooms.add(Arrays.asList(status, zoom, maxZoom)); }
        });
        device.bindingGLView(surfaceView);
    }

    @After
    public void tearDown() {
        // Stops the device before the publisher is released.
        device.stop();
        publisher.release();
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The opened camera's parameters, with zoom (max 10, at 0) and the flash modes off and torch. */
    Camera.Parameters cameraParameters() {
        // Tests change the returned object and expect the device and later getParameters calls to
        // see the change, as the flash test's reads of back show.
        Camera.Parameters p = device.getCamera().getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        p.setZoom(0);
        p.set("flash-mode-values", "off,torch");
        return p;
    }

    static MotionEvent touch(int action, float... xy) {
        // Integer division pairs the coordinates; a trailing odd value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so pointer 1 is the second x, y pair.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down and event time are both now, with no meta state, a pressure and size of 1 and no
        // edge flags.
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    static Bundle flag(int value) {
        // update takes its command from the int under the key flag.
        Bundle b = new Bundle();
        b.putInt("flag", value);
        return b;
    }

    @Test
    public void onResumeOpensTheCameraWithTheDefaultPortraitVideoSize() {
        surfaceView.onResume();

        // The camera is open right after onResume, without idling the looper.
        assertNotNull(device.getCamera());
        CameraParams params = device.getCameraParams();
        assertFalse(publisher.getRecorderContext().isUseLanscape());
        // Portrait default: 368 wide, 640 high.
        assertEquals(368, params.getWidth());
        assertEquals(640, params.getHeight());
    }

    @Test
    public void zoomIsSetOnlyWithinTheCameraRange() {
        surfaceView.onResume();
        // Called only to give the camera a zoom range of 0 to 10.
        cameraParameters();

        assertTrue(device.setZoom(7));
        assertEquals(7, device.getZoom());
        assertEquals(10, device.getMaxZoom());
        // Out-of-range values 11 and -1 are refused and leave the zoom at 7.
        assertFalse(device.setZoom(11));
        assertFalse(device.setZoom(-1));
        assertEquals(7, device.getZoom());
    }

    @Test
    public void pinchSendsZoomStatesAndSetsTheZoom() {
        surfaceView.onResume();
        cameraParameters().setZoom(2);

        surfaceView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 is packed into the action bits; the two fingers start 100 px apart.
        surfaceView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // 60 px wider: 3 zoom steps.
        surfaceView.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 260, 100));
        surfaceView.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 260, 100));
        surfaceView.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));

        // Three callbacks: status 2 with the starting zoom 2, status 3 with 2 + 3 = 5, then status
        // 1 at 5; the max is 10 throughout.
        assertEquals(Arrays.asList(Arrays.asList(2, 2, 10), Arrays.asList(3, 5, 10), Arrays.asList(1, 5, 10)), zooms);
        assertEquals(5, device.getZoom());
    }

    @Test
    public void flashSetsTorchAndOffOnTheBackCameraAndIsRefusedOnTheFront() {
        surfaceView.onResume();
        Camera.Parameters back = cameraParameters();

        // Flag 2 turns the torch on; setFlashFlag(false) then returns 1 and sets off.
        device.update(null, flag(2));
        assertEquals("torch", back.getFlashMode());
        assertEquals(1, device.setFlashFlag(false));
        assertEquals("off", back.getFlashMode());
        device.update(null, flag(2));
        // Flag 2 followed by flag 3 ends with the flash off.
        device.update(null, flag(3));
        assertEquals("off", back.getFlashMode());

        // On the front camera the flash modes off and torch are offered, yet setFlashFlag(true)
        // returns 0 and the mode stays off.
        device.switchCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        cameraParameters().setFlashMode("off");
        assertEquals(0, device.setFlashFlag(true));
        assertEquals("off", device.getCamera().getParameters().getFlashMode());
    }

    @Test
    public void switchingCamerasReopensTheCameraAndTheBackCameraTurnsTheMirrorOff() {
        surfaceView.onResume();
        Camera back = device.getCamera();
        // Taken before any switch; the same renderer is checked after both switches, so the view
        // keeps it.
        Object renderer = ReflectionHelpers.getField(device.getPreviewView(), "renderer");

        // Flag 7 releases the back camera and opens camera 1.
        device.update(null, flag(7));
        Camera front = device.getCamera();
        assertEquals(1, device.getCameraParams().getCameraId());
        assertNotSame(back, front);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // On the front camera the mirror is stored as asked, and the view draws mirrored.
        assertTrue(device.enableFrontCameraMirror(true));
        assertTrue(device.getCameraParams().isFrontCameraMirror());
        assertTrue((Boolean) ReflectionHelpers.getField(renderer, "mirror"));

        // Flag 6 releases the front camera and opens camera 0 as a new Camera object.
        device.update(null, flag(6));
        assertEquals(0, device.getCameraParams().getCameraId());
        assertTrue(shadowOf(front).isReleased());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotSame(front, device.getCamera());
        // Going back clears the stored mirror flag and the renderer's, though it was set to true
        // on the front camera.
        assertFalse(device.getCameraParams().isFrontCameraMirror());
        assertFalse((Boolean) ReflectionHelpers.getField(renderer, "mirror"));
    }

    @Test
    public void eachFilterModelReachesTheViewAndUnknownOnesFallBackToNone() {
        // No onResume here: filter changes reach the renderer without an open camera.
        Object renderer = ReflectionHelpers.getField(device.getPreviewView(), "renderer");
        Object[][] expected = {
                {CameraParams.FILTER_VIDEO_NONE, FilterType.DEFAULT, 0},
                {CameraParams.FILTER_VIDEO_DEFAULT, FilterType.DEFAULT, 80},
                {CameraParams.FILTER_VIDEO_WARM, FilterType.WARM, 80},
                {CameraParams.FILTER_VIDEO_CALM, FilterType.PEACE, 80},
                {CameraParams.FILTER_VIDEO_ROMANCE, FilterType.ROMANTIC, 80},
                {99, FilterType.DEFAULT, 0},
        };
        for (Object[] e : expected) {
            device.setFilterModel((Integer) e[0]);
            assertEquals(e[0], device.getCameraParams().getFilterModel());
            assertEquals(e[1], ReflectionHelpers.getField(renderer, "filterType"));
            assertEquals(e[2], ReflectionHelpers.getField(renderer, "intensity"));
        }
    }

    @Test
    public void aTapSetsFocusAndMeteringAreasAndShowsTheFocusView() {
        // The focus view stays hidden until a tap.
        device.setFocusView(focusView);
        assertEquals(View.GONE, focusView.getVisibility());
        surfaceView.onResume();
        Camera.Parameters p = cameraParameters();

        surfaceView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // A 2 px, 1 px move between down and up still counts as a tap.
        surfaceView.onTouchEvent(touch(MotionEvent.ACTION_UP, 102, 201));

        // (102, 201) on 200x300 is (20, 340) on the view; the back camera's image is shown turned
        // by 90 degrees, so in its -1000..1000 area space that is (340, -20).
        assertEquals(new Rect(240, -120, 440, 80), p.getFocusAreas().get(0).rect);
        assertEquals(600, p.getFocusAreas().get(0).weight);
        assertEquals(new Rect(240, -120, 440, 80), p.getMeteringAreas().get(0).rect);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        assertTrue(shadowOf(device.getCamera()).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, focusView.getVisibility());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) focusView.getLayoutParams();
        // 102 - 100 / 2 = 52 and 201 - 50 = 151, so the focus view is centred on the tap.
        assertEquals(52, lp.leftMargin);
        assertEquals(151, lp.topMargin);
        // 1.7 s of main-looper time is enough for the focus view to hide again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1700));
        assertEquals(View.GONE, focusView.getVisibility());
    }

    @Test
    public void theRenderersSurfaceTextureReachesTheCameraAndTheApp() {
        surfaceView.onResume();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(device.getPreviewView(), "renderer");

        // As the display drives the renderer once its surface exists.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 200, 300);
        renderer.onDrawFrame(null);

        // The renderer logs nothing under CameraRenderer when the frame draws.
        assertTrue("a frame failed to draw", ShadowLog.getLogsForTag("CameraRenderer").isEmpty());
        assertEquals(1, surfacesCreated);
        Object texture = ReflectionHelpers.getField(renderer, "surfaceTexture");
        // The camera controller holds the very SurfaceTexture the renderer made.
        assertSame(texture, ReflectionHelpers.getField(CameraController.getInstance(), "surfaceTexture"));
        // Once the texture is handed on, start begins the preview and the device reports
        // recording.
        assertTrue(device.start());
        assertTrue(shadowOf(device.getCamera()).isPreviewing());
        assertTrue(device.isRecording());
    }

    @Test
    public void stopReleasesTheCameraOnceNobodyHoldsIt() throws InterruptedException {
        surfaceView.onResume();
        Camera camera = device.getCamera();

        device.stop();

        // The holder releases it on its own thread.
        for (int i = 0; i < 250 && !shadowOf(camera).isReleased(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(device.isRecording());
    }

    @Test
    public void pauseThenResumeReopensTheCameraAndTheNetworkReceiver() {
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        surfaceView.onResume();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(device.getPreviewView(), "renderer");
        renderer.onSurfaceCreated(null, null);
        // Creating the surface registers one receiver for connectivity changes.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(connectivity).size());

        surfaceView.onPause();
        assertTrue((Boolean) ReflectionHelpers.getField(renderer, "paused"));
        // Pausing marks the renderer paused and unregisters that receiver.
        assertEquals(0, shadowOf(activity.getApplication()).getReceiversForIntent(connectivity).size());

        surfaceView.onResume();
        // The surface comes back with its context kept: the camera texture is handed on again.
        renderer.onSurfaceChanged(null, 200, 300);
        assertEquals(2, surfacesCreated);
        assertNotNull(device.getCamera());
        assertFalse(shadowOf(device.getCamera()).isReleased());
        // The connectivity receiver is registered again after the resume.
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(connectivity).size());
    }
}
