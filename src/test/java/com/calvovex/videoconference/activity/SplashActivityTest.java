package com.calvovex.videoconference.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvovex.videoconference.Await;
import com.calvovex.videoconference.BuildConfig;
import com.calvovex.videoconference.CallActivity;
import com.calvovex.videoconference.ConnectActivity;
import com.calvovex.videoconference.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() {
        server = StandInServer.start();
        PrefUtils.putString(app, "new_domain", server.baseUrl());
        PrefUtils.putInt(app, "app_version", BuildConfig.VERSION_CODE);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The splash as Android starts it; returns the main-screen intent it hands on after 500 ms. */
    private Intent splash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void launcherShowsSplashThenMainScreen() {
        PrefUtils.putString(app, "device_name", "Room TV");
        splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals("", PrefUtils.getString(app, "vcsmeeting263_passcode"));
    }

    @Test
    public void linkJoinsItsRoomUnderItsName() throws Exception {
        Intent main = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("videoconference://join?passcode=800101&name=Lobby")));
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, main).setup().get();
        assertEquals("Lobby", PrefUtils.getString(app, "device_name"));
        Intent[] call = new Intent[1];
        Await.until(() -> (call[0] = shadowOf(connect).getNextStartedActivity()) != null);
        assertEquals(CallActivity.class.getName(), call[0].getComponent().getClassName());
        assertEquals("800101", call[0].getStringExtra("org.appspot.apprtc.ROOMPIN"));
        assertEquals("", PrefUtils.getString(app, "vcsmeeting263_passcode"));
    }
}
