/*
 * Publishes through the Publisher singleton to an NginxRtmpServer started once for the class, with
 * a LiveCloudServer reached through the recorder.server property. setUp registers a back camera, a
 * pass-through AAC encoder and a microphone whose n-th read fills every sample with 2n, so the
 * recorded FLV shows which reads arrived and in what order. init builds an activity, binds a
 * CameraSurfaceView and records listener codes in events; tearDown releases the publisher and
 * restores static state a test may change. Tests check listener codes, the server's log and FLV
 * and the heartbeat reports.
 */
package com.letv.recorder.controller;

import static com.letv.recorder.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;

import com.le.audio.AudioRecorder;
import com.le.share.streaming.rtmp.RtmpPublisher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import stubs.LiveCloudServer;
import stubs.NginxRtmpServer;

/**
 * Mobile live publishing through Publisher as an app drives it, against the nginx RTMP stand-in.
 * No camera frame can be encoded under Robolectric, so only the microphone's audio reaches the
 * server (the Robolectric AAC codec passes the PCM through). Statistics reports go to the HTTP
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PublisherStreamingTest {
    /**
     * A class rule, so one folder and one record directory serve every test; each test publishes
     * to its own stream name.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static NginxRtmpServer server;
    private static LiveCloudServer cloud;

    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * Incremented by the microphone source on the recording thread and read by the test thread,
     * hence atomic.
     */
    private final AtomicInteger reads = new AtomicInteger();
    /**
     * Captured when each test instance is made, before the test changes it, and put back in
     * tearDown because the static value would otherwise carry over to later tests.
     */
    private final int timeScale = ReflectionHelpers.getStaticField(RtmpPublisher.class, "timeScale");
    private CameraSurfaceView view;

    @BeforeClass
    public static void startServer() throws IOException {
        server = NginxRtmpServer.start(tmp.newFolder("record"));
        cloud = LiveCloudServer.start(0, new File("stubs/live-activities.properties"));
        System.setProperty("recorder.server", cloud.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("recorder.server");
        cloud.stop();
        server.stop();
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo back = new Camera.CameraInfo();
        // facing is set to back explicitly for the opened camera.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the AAC encoder, passing the PCM through
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // The microphone, at about real time: every 16-bit sample of the n-th read holds 2n.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Read 3 gives 6, written little-endian as 0x06 then 0x00; the loop stops before a
                // lone last byte when size is odd.
                int value = 2 * reads.incrementAndGet();
                for (int i = 0; i + 1 < size; i += 2) {
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Releasing lets the next test's init get a fresh Publisher, as
        // releaseLeavesAFreshPublisherThatPublishes checks.
        Publisher.getInstance().release();
        ReflectionHelpers.setStaticField(RtmpPublisher.class, "timeScale", timeScale);
        // Resets the shared AudioRecorder so the 0.5 gain of the first test doesn't carry over.
        AudioRecorder.getInstance().setVolumeGain(1f);
    }

    /** initPublisher, a bound CameraSurfaceView and the listener, as an app sets them up. */
    private Publisher init(boolean resume) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Publisher publisher = Publisher.getInstance();
        publisher.initPublisher(activity);
        view = new CameraSurfaceView(activity);
        publisher.getVideoRecordDevice().bindingGLView(view);
        // onResume followed by idle runs the work posted to the main looper so the camera opens;
        // publishRefusals passes false to keep it closed.
        if (resume) {
            view.onResume();
            idle();
        }
        publisher.setPublishListener((code, message, data) -> events.add(code));
        return publisher;
    }

    @Test
    public void publishSendsTheScaledMicrophoneAudioAndStopClosesTheConnection() throws Exception {
        Publisher publisher = init(true);
        publisher.setUrl(server.url("live", "audio"));
        publisher.setVolumeGain(0.5f);
        // Heartbeats then cover 500 ms windows, which the uploadbps check below relies on.
        ReflectionHelpers.setStaticField(RtmpPublisher.class, "timeScale", 500);

        // publish returns 0 and isRecording is already true here, before code 101 arrives.
        assertEquals(0, publisher.publish());
        assertTrue(publisher.isRecording());
        await(() -> events.contains(101));
        int from = reads.get();
        // 30 further reads at about 20 ms each span roughly 600 ms, more than one 500 ms window.
        await(() -> reads.get() >= from + 30);
        int chunkSize = AudioRecorder.getInstance().getConfig().bufferSize;
        // the heartbeat of a 500 ms window that sent audio: no video frame, whole audio frames
        Predicate<Map<String, String>> sentAudio = r -> "heartbeat".equals(r.get("status")) && !"0".equals(r.get("uploadBytes"));
        await(() -> cloud.reports().stream().anyMatch(sentAudio));
        Map<String, String> beat = cloud.reports().stream().filter(sentAudio).findFirst().get();
        long bytes = Long.parseLong(beat.get("uploadBytes"));
        // Frame count, lost frames and bytes modulo the chunk size are joined into one string so a
        // failure shows all three; uploads of 3 whole chunks leave a remainder of 0.
        assertEquals("0/0/0", beat.get("frame") + "/" + beat.get("lossFrame") + "/" + bytes % chunkSize);
        // Bytes per 500 ms window scaled to one second, bytes * 2; 8192 bytes would give 16384.
        assertEquals(bytes * 1000 / 500, Long.parseLong(beat.get("uploadbps")));
        publisher.stopPublish();
        await(() -> events.contains(110));
        assertFalse(publisher.isRecording());
        // the server saw every connection closed
        await(() -> count(serverLog(), "client connected") == count(serverLog(), "disconnect"));

        // Publishing to stream audio under live leaves its recording in record/audio.flv.
        List<byte[]> audio = audioTags(Files.readAllBytes(new File(tmp.getRoot(), "record/audio.flv").toPath()));
        assertEquals("AAC sequence header: LC, 44100 Hz, mono", "af001208", hex(audio.get(0), 4));
        int frames = 0;
        int last = 0;
        for (byte[] tag : audio) {
            // Byte 1 of an AAC audio tag is the packet type; 1 is a raw frame, while 0, the
            // sequence header checked above, is skipped.
            if (tag[1] != 1) {
                continue;
            }
            // Two header bytes plus exactly one microphone chunk per frame.
            assertEquals(chunkSize + 2, tag.length);
            // The first sample sets the expected value; every sample of the frame must equal it.
            int value = sample(tag, 2);
            for (int i = 2; i < tag.length; i += 2) {
                assertEquals(value, sample(tag, i));
            }
            // read n gave 2n, the gain of 0.5 makes it n: consecutive reads, none lost or repeated
            assertTrue("audio frames out of order", last == 0 || value == last + 1);
            last = value;
            frames++;
        }
        // At least 20 frames, so the order check covered a real run of reads.
        assertTrue("too few audio frames: " + frames, frames >= 20);
    }

    @Test
    public void publishRefusals() throws Exception {
        Publisher publisher = init(false);
        // Without a URL publish refuses with -1.
        assertEquals(-1, publisher.publish());

        int closedPort;
        // Port 0 picks a free port, and the socket is closed on leaving the try, so this test
        // leaves nothing listening on that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        publisher.setUrl("rtmp://127.0.0.1:" + closedPort + "/live/none");
        // the camera was never opened (no onResume)
        publisher.publish();
        // The closed camera stops publish with code 102 alone; no other code is reported.
        assertEquals(List.of(102), events);

        view.onResume();
        idle();
        assertNotNull(publisher.getVideoRecordDevice().getCamera());
        publisher.publish();
        // With the camera open, publish reaches the closed port and reports 100, leaving the
        // publisher not recording.
        await(() -> events.contains(100));
        assertFalse(publisher.isRecording());
    }

    @Test
    public void withoutAVideoFrameTheFirstFrameTimerEndsTheStreamAfter10s() {
        Publisher publisher = init(true);
        publisher.setUrl(server.url("live", "noframe"));
        // nanoTime measures elapsed time independently of wall-clock changes.
        long started = System.nanoTime();
        publisher.publish();
        await(() -> events.contains(110), 15000);

        // 10_000_000_000 ns is 10 s.
        assertTrue(System.nanoTime() - started >= 10_000_000_000L);
        // The exact sequence: 101, then 102, then 110, nothing else.
        assertEquals(List.of(101, 102, 110), events);
        assertFalse(publisher.isRecording());
    }

    @Test
    public void releaseLeavesAFreshPublisherThatPublishes() {
        Publisher first = init(true);
        first.release();

        Publisher publisher = init(true);
        assertNotSame(first, publisher);
        // The new publisher uses the context of the activity the latest init built, the one the
        // view was made with.
        assertSame(view.getContext(), publisher.getContext());
        publisher.setUrl(server.url("live", "again"));
        publisher.publish();
        // a stop before the data starts, then a publish while that stop is pending: the session goes on
        publisher.stopPublish();
        publisher.publish();
        // Right after the second publish the session counts as recording, without waiting for the
        // pending stop.
        assertTrue(publisher.isRecording());
        await(() -> events.contains(101));
        publisher.stopPublish();
        await(() -> events.contains(110));
    }

    /** Bodies of the FLV's audio tags. */
    private static List<byte[]> audioTags(byte[] flv) {
        List<byte[]> tags = new ArrayList<>();
        int at = 13;
        // Same tag walk as in RtmpPublisherVideoTest, but type 8 (audio) tag bodies are copied out
        // whole.
        while (at + 11 <= flv.length) {
            int size = ((flv[at + 1] & 0xff) << 16) | ((flv[at + 2] & 0xff) << 8) | (flv[at + 3] & 0xff);
            if (at + 11 + size > flv.length) {
                break;
            }
            if (flv[at] == 8) {
                byte[] body = new byte[size];
                System.arraycopy(flv, at + 11, body, 0, size);
                tags.add(body);
            }
            at += 11 + size + 4;
        }
        return tags;
    }

    private static String hex(byte[] data, int length) {
        StringBuilder sb = new StringBuilder();
        // Stops at length or at the array's end, whichever comes first, so a short array gives a
        // shorter string.
        for (int i = 0; i < length && i < data.length; i++) {
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    private static int sample(byte[] data, int at) {
        // Little-endian 16-bit sample, cast to short for the sign: bytes 0xfe 0xff give -2.
        return (short) ((data[at] & 0xff) | ((data[at + 1] & 0xff) << 8));
    }

    private static String serverLog() {
        try {
            // The IOException is rethrown unchecked so serverLog can be called inside await's
            // BooleanSupplier lambda.
            return new String(Files.readAllBytes(new File(server.prefix(), "error.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int count(String text, String word) {
        // split takes the word as a regex and limit -1 keeps trailing empty parts, so "a
        // disconnect b disconnect" splits into 3 parts and counts 2.
        return text.split(word, -1).length - 1;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
