package com.calvovex.videoconference.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvovex.videoconference.BuildConfig;
import com.calvovex.videoconference.ConnectActivity;
import com.calvovex.videoconference.ServerTest;
import com.calvovex.videoconference.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends ServerTest {

    @Before
    public void setUp() {
        PrefUtils.putInt(app, "app_version", BuildConfig.VERSION_CODE);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The splash as Android starts it; returns the main-screen intent it hands on after 500 ms. */
    private Intent splash(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Nothing may be started before the delay has passed.
        assertNull(shadowOf(splash).getNextStartedActivityForResult());
        // Advances the main looper's clock by exactly 500 ms, which runs the posted hand-off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(ConnectActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void launcherShowsSplashThenMainScreen() {
        PrefUtils.putString(app, "device_name", "Room TV");
        splash(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A plain launch leaves the passcode preference empty.
        assertEquals("", PrefUtils.getString(app, "vcsmeeting263_passcode"));
    }

    @Test
    public void linkJoinsItsRoomUnderItsName() throws Exception {
        Intent main = splash(new Intent(Intent.ACTION_VIEW, Uri.parse("videoconference://join?passcode=800101&name=Lobby")));
        // The intent the splash handed on is used to build the main screen, as Android would.
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, main).setup().get();
        // The link's name parameter becomes the stored device name, and its passcode 800101 is
        // sent on as the ROOMPIN extra of the call the main screen places.
        assertEquals("Lobby", PrefUtils.getString(app, "device_name"));
        assertEquals("800101", awaitCall(connect).getStringExtra("org.appspot.apprtc.ROOMPIN"));
        // Even after a link join, the passcode preference stays empty.
        assertEquals("", PrefUtils.getString(app, "vcsmeeting263_passcode"));
    }
}
