package com.letv.statistics;

import static com.letv.recorder.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import com.letv.recorder.bean.CameraParams;
import com.letv.recorder.callback.LetvRecorderCallback;
import com.letv.recorder.controller.Publisher;
import com.letv.recorder.util.LeLog;
import com.letv.recorder.util.LogFileManager;
import com.letv.recorder.util.SystemUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.LiveCloudServer;

/** Statistics reports and the log file upload, against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsReporterTest {
    LiveCloudServer server;
    Application app;
    String success;
    Integer failCode;

    final LetvRecorderCallback<String> callback = new LetvRecorderCallback<String>() {
        public void onSucess(String msg) { success = msg; }
        public void onFailed(int code, String msg) { failCode = code; }
    };

    @Before
    public void setUp() throws Exception {
        server = LiveCloudServer.start(0, new File("stubs/live-activities.properties"));
        System.setProperty("recorder.server", server.baseUrl());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SystemUtils.setContext(app);
        LeLog.init(app);
    }

    @After
    public void tearDown() {
        Publisher.getInstance().release();
        System.clearProperty("recorder.server");
        server.stop();
    }

    Map<String, String> report(Runnable call) throws InterruptedException {
        int n = server.reports().size();
        call.run();
        await(() -> server.reports().size() > n, 10000);
        return server.reports().get(n);
    }

    @Test
    public void publishSessionsReachTheServerInOrder() throws Exception {
        StatisticsReporter reporter = new StatisticsReporter(app);
        CameraParams params = new CameraParams();
        Map<String, String> start = report(() -> reporter.reportStart("rtmp://push.example.net:1935/live/app2/stream9?k=1", params, true));
        assertEquals("start", start.get("status"));
        assertEquals("push.example.net:1935", start.get("domain"));
        assertEquals("live/app2", start.get("appname"));
        assertEquals("stream9", start.get("streamname"));
        assertEquals(app.getPackageName(), start.get("package"));
        assertTrue(start.get("uuid").matches("[0-9a-f]{32}"));
        Map<String, String> run = report(() -> reporter.reportRun(3, "push.example.net", 0, null));
        assertEquals("run", run.get("status"));
        assertEquals("3", run.get("encType"));
        assertEquals(params.getWidth() + "*" + params.getHeight(), run.get("Resolution"));
        Map<String, String> beat = report(() -> reporter.reportHeartbeat(250, 3, 7, 40960, 2048, 512000, 64000, 1200, 5, 2));
        assertEquals("heartbeat", beat.get("status"));
        assertEquals("250/3/7/40960/2048/512000/64000/2/1000", String.join("/", beat.get("frame"), beat.get("lossFrame"),
                beat.get("frameInBuf"), beat.get("vByteInBuf"), beat.get("aByteInBuf"), beat.get("uploadbps"),
                beat.get("uploadBytes"), beat.get("filterName"), beat.get("bufsize")));
        assertEquals("0", report(() -> reporter.reportStop(true)).get("type"));
        Map<String, String> end = report(reporter::reportEnd);
        assertEquals("end", end.get("status"));
        for (Map<String, String> r : server.reports()) {
            assertEquals(start.get("uuid"), r.get("uuid"));
        }

        StatisticsReporter failed = new StatisticsReporter(app);
        report(() -> failed.reportStart("rtmp://push.example.net/live/s2", params, false));
        assertEquals("100", report(() -> failed.reportRun(3, "push.example.net", 100, "connect failed")).get("errorcode"));
        Map<String, String> stop = report(() -> failed.reportStop(false));
        assertEquals("1", stop.get("type"));
        assertEquals("stream9", server.reports().get(0).get("streamname"));
        assertEquals("s2", stop.get("streamname"));
    }

    File writeLog(String marker) throws Exception {
        LeLog.d(marker);
        await(() -> {
            try {
                return LeLog.getPath() != null && new String(Files.readAllBytes(new File(LeLog.getPath()).toPath())).contains(marker);
            } catch (Exception e) {
                return false;
            }
        }, 5000);
        return new File(LeLog.getPath());
    }

    @Test
    public void sendLogFileUploadsTheCurrentLogFile() throws Exception {
        File file = writeLog("upload-marker");
        String id = Publisher.getInstance().sendLogFile(callback);
        await(() -> success != null || failCode != null, 10000);
        assertNotNull(success);
        LiveCloudServer.Upload upload = server.uploads().get(0);
        assertTrue(String.valueOf(id), id != null && id.matches("[0-9a-f]{32}"));
        assertEquals(id, upload.params.get("uuid"));
        String body = new String(upload.body);
        assertTrue(body.contains("upload-marker"));
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith(body));
        assertEquals(app.getPackageName(), upload.params.get("package"));
        assertEquals(SystemUtils.getSDKVersion(), upload.params.get("ver"));
    }

    @Test
    public void sendLogFileFailures() throws Exception {
        // a fresh process has written no log file yet
        LogFileManager original = ReflectionHelpers.getStaticField(LeLog.class, "fileManager");
        ReflectionHelpers.setStaticField(LeLog.class, "fileManager", new LogFileManager());
        try {
            Publisher.getInstance().sendLogFile(callback);
        } finally {
            ReflectionHelpers.setStaticField(LeLog.class, "fileManager", original);
        }
        assertEquals(Integer.valueOf(-1), failCode);

        writeLog("refused-marker");
        server.setUploadResponse(500, 0);
        failCode = null;
        Publisher.getInstance().sendLogFile(callback);
        await(() -> failCode != null, 10000);
        assertEquals(Integer.valueOf(-4), failCode);
        assertEquals(3, server.uploads().size());

        server.setUploadResponse(200, 30000);
        failCode = null;
        long t0 = System.currentTimeMillis();
        Publisher.getInstance().sendLogFile(callback);
        await(() -> failCode != null, 15000);
        assertEquals(Integer.valueOf(-2), failCode);
        assertTrue(System.currentTimeMillis() - t0 >= 9000);
    }
}
