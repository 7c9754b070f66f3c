/*
 * Runs an RtmpPublisher against a local NginxRtmpServer without a real encoder. setUp connects and
 * starts streaming, and the audio sink's startRecording callback hands over the video
 * FileOutputStream, into which the tests write length-framed records by hand. Listener callbacks
 * become strings in events, which the tests poll with await and compare. One test reads the
 * recorded FLV back and checks the times and bodies of its video tags; the other feeds the
 * publisher's send queues directly and checks the drop reports.
 */
package com.le.share.streaming.rtmp;

import static com.letv.recorder.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.le.audio.AudioSink;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.NginxRtmpServer;

/**
 * The video half of the pipeline, which Robolectric's encoder cannot feed: framed records as
 * VideoOutputThread writes them go through InputReader to the nginx stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherVideoTest {
    static {
        // Loads the native library named rtmp once for the class, before any publisher is made; if
        // it can't be found, class initialization fails and no test runs.
        System.loadLibrary("rtmp");
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The listener adds to this list and the test thread polls it; a CopyOnWriteArrayList lets
     * await read it while callbacks add to it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set inside startRecording and read by the test thread, hence volatile; the tests write to it
     * without a null check, so they rely on startRecording having been called by the time start
     * true is seen.
     */
    private volatile FileOutputStream videoOut;

    private NginxRtmpServer server;
    private RtmpPublisher publisher;

    /** A publisher streaming to the nginx stand-in, set up as MediaPublisher sets it up. */
    @Before
    public void startStreaming() throws Exception {
        server = NginxRtmpServer.start(tmp.newFolder("record"));
        publisher = new RtmpPublisher();
        // Set before connect so that setUp's own connect and start events are recorded; the queue
        // test expects them as the first two entries.
        publisher.setListener(new RtmpListener() {
            public void onConnect(boolean connected) { events.add("connect " + connected); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onError() { events.add("error"); }
            public void onFirstVideoFrame() { events.add("first frame"); }
            public void onAudioDrop(int count, long bytes, long durationMs) { events.add("audio drop " + count + " " + bytes + " " + durationMs); }
            public void onVideoDrop(int count, long bytes, long durationMs) { events.add("video drop " + count + " " + bytes + " " + durationMs); }
            public void onStartStreaming(boolean started) { events.add("start " + started); }
            public void onStopStreaming() { events.add("stop"); }
        });
        publisher.enableDelayDrop();
        // The sink ignores bitrate changes and records encoder stopped on stopRecord, which the
        // first test asserts after stopping the stream.
        publisher.setupStreamer(RuntimeEnvironment.getApplication(), null, new AudioSink() {
            public void setBitrate(int bitrate) { }
            public void startRecording(FileOutputStream video, FileOutputStream audio) { videoOut = video; }
            public void stopRecord() { events.add("encoder stopped"); }
        }, 800000);
        // Each call is followed by a wait for its listener event, so a test starts only once the
        // publisher has reported both a connection and a started stream.
        publisher.connect(server.url("live", "video"));
        await(() -> events.contains("connect true"));
        publisher.startStreaming();
        await(() -> events.contains("start true"));
    }

    @After
    public void stopServer() {
        // In the first test the stream is already stopped and disconnected and events already
        // holds disconnect, so this wait returns at once.
        publisher.stopStreaming();
        publisher.disconnect();
        await(() -> events.contains("disconnect"));
        server.stop();
    }

    @Test
    public void codecConfigOpensTheVideoStreamAndFramesKeepTheirKeyFlagAndTime() throws Exception {
        // codec config (SPS and PPS), then an IDR frame and a P frame with a 3-byte start code
        videoOut.write(record(0, 0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0xaa, 0, 0, 0, 1, 0x68, 0xce, 0x3c, 0x80));
        // record(40, 0, 0, 0, 1, 0x65, 0x11, 0x22) yields the ints 1, 40 and 7 as 00000001
        // 00000028 00000007, then the seven payload bytes.
        videoOut.write(record(40, 0, 0, 0, 1, 0x65, 0x11, 0x22));
        videoOut.write(record(90, 0, 0, 1, 0x41, 0x33, 0, 0, 0, 1, 0x41, 0x44));
        File flv = new File(tmp.getRoot(), "record/video.flv");
        // videoTags returns an empty list while the FLV is missing and leaves out a last tag still
        // being written, so this keeps polling until the tag at 90 ms is complete.
        await(() -> events.contains("first frame") && videoTags(flv).stream().anyMatch(tag -> tag.startsWith("90 ")));
        publisher.stopStreaming();
        await(() -> events.contains("stop"));
        publisher.disconnect();
        await(() -> events.contains("disconnect"));
        assertTrue(events.contains("encoder stopped"));

        List<String> video = videoTags(flv);
        // Only the last three video tags are compared, so video tags written earlier in the file
        // don't affect the result; their times 0, 40 and 90 are the pts passed to record.
        assertEquals(List.of(
                "0 17000000000142001effe100056742001eaa01000468ce3c80",
                "40 170100000000000003651122",
                "90 2701000000000000024133000000024144"), video.subList(video.size() - 3, video.size()));
    }

    @Test
    public void queuesFallingOverOneSecondBehindArePurgedAndReported() {
        // no stream is opened, so nothing drains the queues
        publisher.sendAudio(new byte[10], 10, 0);
        publisher.sendAudio(new byte[20], 20, 100);
        publisher.sendAudio(new byte[5], 5, 1200);
        // video is purged only when a key frame arrives
        publisher.sendVideo(new byte[10], 10, true, 0);
        publisher.sendVideo(new byte[20], 20, false, 100);
        publisher.sendVideo(new byte[30], 30, false, 1200);
        publisher.sendVideo(new byte[5], 5, true, 1300);
        // events already holds connect true and start true from setUp, so a size of four means
        // both drop reports have arrived.
        await(() -> events.size() >= 4);
        // Reports read count, bytes, span: audio 2 packets of 10 + 20 = 30 bytes at 1200, video 3
        // frames of 10 + 20 + 30 = 60 bytes at 1300, the time of the key frame that set off the
        // purge.
        assertEquals(List.of("connect true", "start true", "audio drop 2 30 1200", "video drop 3 60 1300"), events);
    }

    /**
     * Frames a payload as three big-endian ints (1, pts, payload length) followed by the payload;
     * ByteArrayOutputStream.write keeps only the low 8 bits, so each shift emits one byte.
     */
    private static byte[] record(int pts, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : new int[] {1, pts, payload.length}) {
            out.write(v >>> 24);
            out.write(v >>> 16);
            out.write(v >>> 8);
            out.write(v);
        }
        for (int b : payload) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** "timestamp hex-body" of each video tag of the FLV. */
    private static List<String> videoTags(File file) {
        byte[] flv;
        try {
            flv = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return List.of();
        }
        List<String> tags = new ArrayList<>();
        // Starts at 13, past the 9-byte FLV header and the 4-byte previous-tag size; each tag is
        // an 11-byte header (type, 3-byte size, 3-byte time, extended time byte, stream id), the
        // body and a 4-byte trailing size, hence the step 11 + size + 4.
        for (int at = 13; at + 11 <= flv.length; ) {
            int size = ((flv[at + 1] & 0xff) << 16) | ((flv[at + 2] & 0xff) << 8) | (flv[at + 3] & 0xff);
            if (at + 11 + size > flv.length) {
                break; // still being written
            }
            // The byte at at + 7 holds the top 8 bits of the time, so a time of 90 reads 00 00 5a
            // in the three low bytes and 00 above them.
            int time = ((flv[at + 7] & 0xff) << 24) | ((flv[at + 4] & 0xff) << 16) | ((flv[at + 5] & 0xff) << 8) | (flv[at + 6] & 0xff);
            // Type 9 marks video tags; audio and script tags are skipped but still stepped over.
            if (flv[at] == 9) {
                StringBuilder sb = new StringBuilder(time + " ");
                for (int i = at + 11; i < at + 11 + size; i++) {
                    sb.append(String.format("%02x", flv[i] & 0xff));
                }
                tags.add(sb.toString());
            }
            at += 11 + size + 4;
        }
        return tags;
    }

}
