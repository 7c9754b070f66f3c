/*
 * Runs TextureMovieEncoder under Robolectric with a fake microphone and a pass-through AAC
 * encoder, and checks the listener's event codes and the outputs. setUp installs the shadows and a
 * listener that records every code. Each test starts recording, waits for the expected codes and
 * stops. The tests cover a file output that holds the microphone reads, millisecond timing of
 * frames fed in encoder mode 1, and a start with no outputs that reports 1003 and never 1000.
 */
package com.le.encoder.output;

import static com.letv.recorder.Waits.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;

import com.le.audio.AudioRecorder;
import com.le.encoder.EncoderConfig;
import com.le.encoder.EncoderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TextureMovieEncoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final TextureMovieEncoder encoder = new TextureMovieEncoder();
    /**
     * Thread-safe list and counter, because the encoder and recorder threads write them while the
     * test thread polls them.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private final AtomicInteger chunks = new AtomicInteger();

    @Before
    public void setUp() {
        // The microphone: every 16-bit sample of the n-th read holds n.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Paces each read at about 5 ms.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                int n = chunks.incrementAndGet();
                // Writes n little-endian into each 16-bit sample, so n=300 gives the bytes 0x2C,
                // 0x01; i + 1 < size skips an odd last byte.
                for (int i = 0; i + 1 < size; i += 2) {
                    data[offset + i] = (byte) n;
                    data[offset + i + 1] = (byte) (n >> 8);
                }
                return size;
            }
        });
        // The device's AAC encoder, passing PCM through, with input buffers that hold a whole read.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // Gain 1 leaves the samples as read, so the output can be matched against n; it is set in
        // each test because the singleton keeps it.
        AudioRecorder.getInstance().setVolumeGain(1f);
        encoder.addListener(events::add);
    }

    @After
    public void tearDown() {
        encoder.stopRecording();
        // The encoder mode is static; resetting it keeps the mode 1 set by one test from carrying
        // into the next.
        EncoderUtils.setEncoderMode(0);
    }

    @Test
    public void fileModeWritesMicrophonePcmToMp4() throws Exception {
        File mp4 = new File(tmp.getRoot(), "movie.mp4");
        encoder.startRecording(new EncoderConfig(mp4, 368, 640, 800000, null));
        // Waits for code 1000 and then for at least ten microphone reads.
        await(() -> events.contains(1000));
        await(() -> chunks.get() >= 10);
        encoder.stopRecording();

        assertFalse(encoder.isRunning());
        assertPcmChunks(Files.readAllBytes(mp4.toPath()));
    }

    @Test
    public void framesAreTimedInMsFromTheFirstEncodedFrameAndDroppedInMode0() throws Exception {
        File audio = tmp.newFile("audio.bin");
        SurfaceTexture texture = new SurfaceTexture(0);
        try (FileOutputStream v = new FileOutputStream(tmp.newFile("video.bin")); FileOutputStream a = new FileOutputStream(audio)) {
            encoder.startRecording(new EncoderConfig(v, a, 368, 640, 800000, null));
            await(() -> events.contains(1000));
            encoder.feedFrame(texture, 1000000L);
            encoder.requestStatusUpdate();
            await(() -> events.contains(2001));

            // The 1000000 ns frame was fed in mode 0 and is dropped, so timing starts with the
            // next frame.
            EncoderUtils.setEncoderMode(1);
            // The second time has bit 31 set in its low word.
            encoder.feedFrame(texture, 2140000000L);
            // This frame is 33366666 ns after the first encoded frame, that is 33.37 ms, expected
            // as 33; the first frame itself is at 0.
            encoder.feedFrame(texture, 2173366666L);
            // A camera time of zero is dropped, so only two timestamps are queued.
            encoder.feedFrame(texture, 0L);
            encoder.stopRecording();
        }

        assertEquals(0L, encoder.pollTimestamp());
        assertEquals(33L, encoder.pollTimestamp());
        try {
            encoder.pollTimestamp();
            fail("the frame given in mode 0 and the zero-time frame must be dropped");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void startWithNoOutputReports1003AndStops() {
        encoder.startRecording(new EncoderConfig(null, null, 368, 640, 800000, null));
        await(() -> events.contains(1003));
        encoder.stopRecording();

        assertFalse(encoder.isRunning());
        assertFalse(events.contains(1000));
    }

    /** The data is whole microphone reads, each as given (samples all equal n), n increasing. */
    private static void assertPcmChunks(byte[] data) {
        // The chunk size is the recorder's read size, because each read passes through the codec
        // unchanged.
        int chunkSize = AudioRecorder.getInstance().getConfig().bufferSize;
        assertTrue("no audio written", data.length >= chunkSize);
        assertEquals(0, data.length % chunkSize);
        int last = 0;
        for (int start = 0; start < data.length; start += chunkSize) {
            int n = sample(data, start);
            // Only a strictly increasing n is required, so gaps between reads are allowed.
            assertTrue("reads out of order", n > last);
            for (int i = start; i < start + chunkSize; i += 2) {
                assertEquals(n, sample(data, i));
            }
            last = n;
        }
    }

    private static int sample(byte[] data, int at) {
        // Rebuilds the little-endian 16-bit value, reversing the fake microphone's byte split.
        return (data[at] & 0xff) | ((data[at + 1] & 0xff) << 8);
    }

}
