package com.calvovex.videoconference;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper while the server stand-in and worker threads answer, until a condition holds. */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        boolean reached = condition.getAsBoolean();
        for (int i = 0; i < 400 && !reached; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            reached = condition.getAsBoolean();
        }
        assertTrue("condition not reached", reached);
    }
}
