package com.calvovex.videoconference;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calvovex.videoconference.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A test against the server stand-in, started for each test with the domain preference pointing at it. */
public abstract class ServerTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
        PrefUtils.putString(app, "new_domain", server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper while the server and worker threads answer, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean reached = condition.getAsBoolean();
        for (int i = 0; i < 500 && !reached; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
            reached = condition.getAsBoolean();
        }
        assertTrue(what, reached);
    }

    /** Waits for the call screen that a join chain starts for result 100, and returns its intent. */
    protected static Intent awaitCall(Activity activity) throws InterruptedException {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        waitFor("call screen", () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(100, started[0].requestCode);
        assertEquals(CallActivity.class.getName(), started[0].intent.getComponent().getClassName());
        return started[0].intent;
    }
}
