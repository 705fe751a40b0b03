package com.welrovan.smart.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.BindException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubserver.Server;

/**
 * What the tests share: the stand-in server on its default port, and waiting for work that the
 * app's threads hand back to the main thread.
 */
public final class TestSupport {
    private static boolean started;

    /**
     * Starts the stand-in server unless this JVM started it already (from another sandbox).
     */
    public static synchronized void server() throws Exception {
        if (started) return;
        try {
            new Server(Path.of(".")).start(Server.PORT);
        } catch (BindException alreadyUp) {
            // Another test sandbox of this run holds it.
        }
        started = true;
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets queued and delayed main-thread work run, as time passes.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }
}
