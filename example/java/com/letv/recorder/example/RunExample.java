package com.letv.recorder.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import stubs.LiveCloudServer;
import stubs.NginxRtmpServer;

/**
 * Runs ExampleActivity under Robolectric, which plays the device: permissions granted, storage
 * mounted, a back camera, an AAC encoder and a 440 Hz tone as the microphone. It publishes for a few
 * seconds to -Dexample.url (else to the nginx RTMP stand-in) with -Drecorder.server (else the HTTP
 * stand-in) taking the reports, then prints what the servers received. Not a test: it asserts nothing.
 * Run: mvn -q test -Dtest=RunExample -Dsurefire.failIfNoSpecifiedTests=false [-Dexample.url=rtmp://...]
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    int value = (int) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                    data[offset + i] = (byte) value;
                    data[offset + i + 1] = (byte) (value >> 8);
                }
                pause(size * 1000L / 88200);
                return size;
            }
        });

        File work = Files.createTempDirectory("example").toFile();
        String url = System.getProperty("example.url");
        NginxRtmpServer rtmpServer = null;
        if (url == null) {
            rtmpServer = NginxRtmpServer.start(work);
            url = rtmpServer.url("live", "example");
        }
        LiveCloudServer httpServer = null;
        if (System.getProperty("recorder.server") == null) {
            httpServer = LiveCloudServer.start(0, new File("stubs/live-activities.properties"));
            System.setProperty("recorder.server", httpServer.baseUrl());
        }
        try {
            ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class).setup();
            app.get().startLive(url);
            runMainLooper(5000);
            app.get().stopLive();
            runMainLooper(2000);
            app.pause().stop().destroy();
        } finally {
            if (rtmpServer != null) {
                rtmpServer.stop();
                for (File flv : work.listFiles((dir, name) -> name.endsWith(".flv"))) {
                    printFlv(flv);
                }
            }
            if (httpServer != null) {
                System.clearProperty("recorder.server");
                for (Map<String, String> report : httpServer.reports()) {
                    System.out.println("report received: " + report);
                }
                httpServer.stop();
            }
        }
    }

    /** What the RTMP server recorded: the FLV's size and its tags by kind. */
    private static void printFlv(File flv) throws Exception {
        byte[] data = Files.readAllBytes(flv.toPath());
        int audio = 0;
        int video = 0;
        int audioBytes = 0;
        for (int at = 13; at + 11 <= data.length; ) {
            int size = ((data[at + 1] & 0xff) << 16) | ((data[at + 2] & 0xff) << 8) | (data[at + 3] & 0xff);
            if (data[at] == 8) {
                audio++;
                audioBytes += size;
            } else if (data[at] == 9) {
                video++;
            }
            at += 11 + size + 4;
        }
        System.out.println("server recorded " + flv.getName() + ": " + data.length + " bytes, " + audio
                + " audio tags (" + audioBytes + " bytes), " + video + " video tags");
    }

    private static void runMainLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            pause(10);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
