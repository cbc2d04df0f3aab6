/*
 * Lets tests wait on asynchronous work by repeatedly running the main looper's queued tasks and
 * sleeping 5 ms. This continues until the condition is true, or throws AssertionError after 10 s.
 */
package com.garvelix.pencilsketch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until a condition holds, while timers and worker threads go on. */
public class Idle {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs the callbacks other threads have posted to the main thread. The sleep
            // gives those threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
