package com.letv.recorder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** LeLog's HTML log files, as an app gets them with storage mounted. */
@RunWith(RobolectricTestRunner.class)
public class LeLogTest {
    File logDir, todayDir;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SystemUtils.setContext(app);
        LeLog.init(app);
        logDir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/push_stream");
        todayDir = new File(logDir, new SimpleDateFormat("yyyy_MM_dd").format(new Date()));
    }

    static String awaitText(File file, String text) throws Exception {
        for (int i = 0; i < 250 && !(file.exists() && read(file).contains(text)); i++) {
            Thread.sleep(20);
        }
        assertTrue(file + " lacks " + text, file.exists() && read(file).contains(text));
        return read(file);
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void linesLandInTodaysHtmlFileEscaped() throws Exception {
        LeLog.d("a <b> c<br>d");
        LeLog.w("tag", "careful");
        String html = awaitText(new File(todayDir, "000.html"), "careful");
        assertTrue(html, html.startsWith("<header>"));
        assertTrue(html, html.contains("a&nbsp;&lt;b&gt;&nbsp;c<br>d</p>"));
        assertTrue(html, html.contains("<font color =\"orange\">"));
        assertTrue(html, html.contains("[tag][WARN]"));
        assertTrue(html.indexOf("a&nbsp;&lt;b&gt;") < html.indexOf("careful"));
    }

    @Test
    public void fullFileStartsANewOneWithTheHeaderAndOldDaysAreRemoved() throws Exception {
        File old = new File(logDir, "2020_01_01");
        String yesterday = new SimpleDateFormat("yyyy_MM_dd").format(new Date(System.currentTimeMillis() - 86400000L));
        File kept = new File(logDir, yesterday);
        assertTrue(old.mkdirs() && kept.mkdirs() && todayDir.mkdirs());
        Files.write(new File(old, "000.html").toPath(), new byte[10]);
        Files.write(new File(kept, "000.html").toPath(), new byte[10]);
        Files.write(new File(todayDir, "000.html").toPath(), new byte[1000001]);
        Files.write(new File(todayDir, "001.html").toPath(), new byte[1000001]);

        LeLog.d("next file");
        String html = awaitText(new File(todayDir, "002.html"), "next&nbsp;file");
        assertTrue(html, html.startsWith("<header>"));
        assertTrue(html, html.contains(SystemUtils.getPackageName()));
        assertTrue(html, html.contains(SystemUtils.getSDKVersion()));
        assertEquals(1000001, new File(todayDir, "001.html").length());
        assertFalse(old.exists());
        assertTrue(kept.exists());
    }
}
