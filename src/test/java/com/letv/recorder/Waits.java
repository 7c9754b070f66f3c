package com.letv.recorder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waiting in tests for what the library's threads and the main looper do. */
public final class Waits {
    /** Idles the main looper until done holds, for at most 10 s. */
    public static void await(BooleanSupplier done) {
        // Ten seconds suits most waits. Longer operations pass their own timeout.
        await(done, 10000);
    }

    /** Idles the main looper until done holds, failing after timeoutMs. */
    public static void await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Listener callbacks posted to the main looper run only when the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test rather than carrying on.
                throw new AssertionError(e);
            }
        }
        // Checked once more after the deadline, so a condition met during the last sleep still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
