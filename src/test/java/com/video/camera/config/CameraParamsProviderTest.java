package com.video.camera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** The device-quirk table and the stored JSON overrides change what a camera is taken to support. */
@RunWith(RobolectricTestRunner.class)
public class CameraParamsProviderTest {
    Context context;
    Camera.Parameters parameters;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CameraParamsProvider.class, "instance", null);
        // A camera with torch, auto focus and (smooth) zoom.
        Camera camera = Camera.open(0);
        parameters = camera.getParameters();
        parameters.set("flash-mode-values", "off,torch");
        parameters.set("focus-mode-values", "auto");
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        parameters.set("smooth-zoom-supported", "true");
        camera.release();
    }

    /** Later camera opens must not reuse capabilities built for this class's models. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(CameraParamsProvider.class, "instance", null);
    }

    static Object get(CameraCapabilities c, String field) {
        return ReflectionHelpers.getField(c, field);
    }

    @Test
    public void aModelFromTheQuirkTableLosesWhatItCannotDo() {
        ShadowBuild.setModel("5832");
        CameraCapabilities back = CameraParamsProvider.getInstance().getCapabilities(context, parameters, 0);
        assertFalse((Boolean) get(back, "zoomSupported"));
        assertFalse((Boolean) get(back, "autoFlash"));
        assertTrue((Boolean) get(back, "torchEnabled"));
        assertTrue((Boolean) get(back, "smoothZoomSupported"));

        ShadowBuild.setModel("LG-P769");
        ReflectionHelpers.setStaticField(CameraParamsProvider.class, "instance", null);
        CameraCapabilities front = CameraParamsProvider.getInstance().getCapabilities(context, parameters, 1);
        // Only its front camera loses smooth zoom; every front camera loses the torch.
        assertFalse((Boolean) get(front, "smoothZoomSupported"));
        assertTrue((Boolean) get(front, "zoomSupported"));
        assertFalse((Boolean) get(front, "torchEnabled"));
        assertTrue((Boolean) get(CameraParamsProvider.getInstance().getCapabilities(context, parameters, 0), "smoothZoomSupported"));
    }

    @Test
    public void storedJsonOverridesWinOverTheQuirkTable() {
        ShadowBuild.setModel("GT-I9158");
        context.getSharedPreferences("net_camera_params", Context.MODE_PRIVATE).edit()
                .putString("key_back_camera_params_json", "{\"support_expand_fullscreen\":\"1\",\"support_auto_focus\":\"0\",\"support_recording_hint\":\"-1\"}")
                .putString("key_front_camera_params_json", "{\"support_recording_hint\":\"0\"}")
                .commit();

        CameraCapabilities back = CameraParamsProvider.getInstance().getCapabilities(context, parameters, 0);
        assertTrue((Boolean) get(back, "expandFullscreen"));
        assertFalse((Boolean) get(back, "autoFocusSupported"));
        assertTrue((Boolean) get(back, "recordingHintSupported"));

        CameraCapabilities front = CameraParamsProvider.getInstance().getCapabilities(context, parameters, 1);
        assertFalse((Boolean) get(front, "expandFullscreen"));
        assertFalse((Boolean) get(front, "recordingHintSupported"));
        assertTrue((Boolean) get(front, "autoFocusSupported"));
    }
}
