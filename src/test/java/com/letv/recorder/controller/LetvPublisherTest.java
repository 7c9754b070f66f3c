/*
 * Checks how LetvPublisher fetches the machine list for an activity from a LiveCloudServer, whose
 * base URL is put in the recorder.server property before each test and cleared after it. Each test
 * calls handleMachine, which sets the activity credentials, requests the list with a callback that
 * stores either the machines or the failure code and message, and waits for one of them. Listener
 * codes collect in events for the checks. The last test also publishes to an NginxRtmpServer and
 * moves ClockTimer close to the activity's end time to see the stream stopped.
 */
package com.letv.recorder.controller;

import static com.letv.recorder.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.letv.media.MediaPublisher;
import com.letv.recorder.bean.LivesInfo;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.util.ClockTimer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import stubs.LiveCloudServer;
import stubs.NginxRtmpServer;

/** Standard live: the machine list comes from the live cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LetvPublisherTest {
    /**
     * The ids name the activities the server is started with from
     * stubs/live-activities.properties; the tests expect LIVE to give two machines and NOT_STARTED
     * and NO_LIVES to fail with -2.
     */
    static final String USER = "800123", SECRET = "9fc58b7dae4cbfd4d02465605c6f7949";
    static final String LIVE = "A20261201001", NOT_STARTED = "A20261201002", NO_LIVES = "A20261201003";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    LiveCloudServer server;
    Activity activity;
    LetvPublisher publisher;
    /**
     * The listener adds codes here while the test thread polls; a CopyOnWriteArrayList lets both
     * work on it at once.
     */
    final List<Integer> events = new CopyOnWriteArrayList<>();
    ArrayList<LivesInfo> machines;
    Integer failCode;
    String failMsg;

    @Before
    public void setUp() throws Exception {
        server = LiveCloudServer.start(0, new File("stubs/live-activities.properties"));
        System.setProperty("recorder.server", server.baseUrl());
        // setup() drives the activity through create, start and resume, so initPublisher gets a
        // running activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        publisher = LetvPublisher.getInstance();
        publisher.initPublisher(activity);
        // Only the first argument of each listener call, the integer code, is kept.
        publisher.setPublishListener((what, des, extra) -> events.add(what));
    }

    @After
    public void tearDown() {
        publisher.release();
        System.clearProperty("recorder.server");
        server.stop();
    }

    void handleMachine(String activityId, String secret) {
        LetvPublisher.init(activityId, USER, secret);
        publisher.handleMachine(new LetvRecorderCallback<ArrayList<LivesInfo>>() {
            public void onSucess(ArrayList<LivesInfo> list) { machines = list; }
            public void onFailed(int code, String msg) { failCode = code; failMsg = msg; }
        });
        // Ends on whichever callback comes first; a field already set by an earlier call ends the
        // wait at once, so tests that call this twice clear failCode in between.
        await(() -> machines != null || failCode != null, 10000);
    }

    @Test
    public void liveActivityGivesMachinesAndOnlyTheFreeOneCanBeSelected() {
        handleMachine(LIVE, SECRET);
        assertEquals(2, machines.size());
        assertEquals("rtmp://localhost/live/S0001", machines.get(0).pushUrl);
        assertEquals(1, machines.get(1).status);
        assertTrue(events.contains(1005));
        // Machine 1 has status 1 and is refused; machine 0 is accepted, and its pushUrl becomes
        // the URL of the private streamer field read next by reflection.
        assertFalse(publisher.selectMachine(1));
        assertTrue(publisher.selectMachine(0));
        MediaPublisher streamer = ReflectionHelpers.getField(publisher, "streamer");
        assertEquals("rtmp://localhost/live/S0001", streamer.getStreamUrl());
    }

    @Test
    public void notStartedActivityAndOneWithoutCameraPositionsFail() {
        handleMachine(NOT_STARTED, SECRET);
        // A not-started activity fails with -2 and also sends listener code 1001.
        assertEquals(Integer.valueOf(-2), failCode);
        assertTrue(events.contains(1001));
        // Cleared so the next handleMachine waits for its own result instead of ending on this
        // one.
        failCode = null;
        handleMachine(NO_LIVES, SECRET);
        assertEquals(Integer.valueOf(-2), failCode);
    }

    @Test
    public void refusedRequestsGiveTheServersError() {
        // A wrong secret gives 400 with a message starting E01003; passing failMsg as the
        // assertion message shows the actual text on failure.
        handleMachine(LIVE, "not-the-secret");
        assertEquals(Integer.valueOf(400), failCode);
        assertTrue(failMsg, failMsg.startsWith("E01003"));
        failCode = null;
        handleMachine("A404", SECRET);
        assertEquals(Integer.valueOf(400), failCode);
        assertEquals("activity not found: A404", failMsg);
    }

    @Test
    public void deviceClockOffByHoursIsCorrectedByTheServer() {
        // Puts the timer 3 h (10,800,000 ms) behind; after a successful request it must be within
        // 60 s of the system clock.
        ClockTimer.getInstance().setTime(System.currentTimeMillis() - 3 * 3600 * 1000L);
        handleMachine(LIVE, SECRET);
        assertEquals(2, machines.size());
        assertTrue(Math.abs(ClockTimer.getInstance().getTime() - System.currentTimeMillis()) < 60000);
    }

    @Test
    public void publishingStopsAtTheActivitysEndTime() throws Exception {
        // The finally block stops this RTMP server even when an assertion fails.
        NginxRtmpServer rtmp = NginxRtmpServer.start(tmp.newFolder("record"));
        try {
            Camera.CameraInfo back = new Camera.CameraInfo();
            // A new CameraInfo keeps facing 0, which is CAMERA_FACING_BACK.
            ShadowCamera.addCameraInfo(0, back);
            // The AAC encoder copies each input buffer to the output unchanged.
            ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
            ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    // Each read takes about 20 ms and reports the full size without writing the
                    // buffer, so the audio content is left as it is.
                    try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                    return size;
                }
            });
            CameraSurfaceView view = new CameraSurfaceView(activity);
            publisher.getVideoRecordDevice().bindingGLView(view);
            view.onResume();
            // Runs the main-looper work posted by onResume so the camera is open before
            // publishing.
            shadowOf(Looper.getMainLooper()).idle();
            handleMachine(LIVE, SECRET);
            assertTrue(publisher.selectMachine(0));
            // The machine's streamId names the stream on the local nginx, replacing the pushUrl
            // that selectMachine took.
            publisher.setUrl(rtmp.url("live", machines.get(0).streamId));
            assertEquals(0, publisher.publish());
            await(() -> events.contains(101), 10000);

            // The end time in ms; the long literal keeps the product by 1000 in long range.
            long endMs = 4102444800L * 1000;
            // the clock's next tick (start() ticks at once) lands 5 minutes before the end
            ClockTimer.getInstance().setTime(endMs - 305000);
            ClockTimer.getInstance().start();
            // Code 1003 must arrive within 3 s while 1006 is still absent.
            await(() -> events.contains(1003), 3000);
            assertFalse(events.contains(1006));
            // Moving the clock to 5 s before the end must bring code 1006, stop recording and then
            // bring code 110.
            ClockTimer.getInstance().setTime(endMs - 5000);
            ClockTimer.getInstance().start();
            await(() -> events.contains(1006), 3000);
            assertFalse(publisher.isRecording());
            await(() -> events.contains(110), 5000);
            // Both codes are present by now, so indexOf gives real positions and checks that 1003
            // came first.
            assertTrue(events.indexOf(1003) < events.indexOf(1006));
        } finally {
            rtmp.stop();
        }
    }
}
