/*
 * Robolectric tests of app-wide behaviour: what the application sets up when it starts, the volume
 * overlay that an activity's volume keys show, and the floating button that FloatingButtonService
 * adds as an overlay window. overlays() reads the shadow window manager's list of added views
 * again on each call, so every check sees the views added or removed since the last look. The main
 * looper's clock only moves when a test advances it, so an overlay's timed removal runs only at
 * that point.
 */
package com.calvovex.videoconference;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.calvovex.videoconference.activity.AboutActivity;
import com.calvovex.videoconference.service.FloatingButtonService;
import com.calvovex.videoconference.util.PrefUtils;
import com.calvovex.videoconference.view.FloatingButton;
import com.mobile.widget.RoundProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The application and its overlays. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    /**
     * The Robolectric runner creates this application and runs its onCreate before each test, so a
     * guid and crash handler already exist when a test begins.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the views now added to the application's window manager, read through its shadow.
     * The tests take the last view as the newest overlay.
     */
    private List<View> overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        return wm.getViews();
    }

    @Test
    public void applicationCreatesGuidOnceAndInstallsCrashHandler() {
        String guid = PrefUtils.getString(app, "guid");
        // UUID.fromString throws IllegalArgumentException for text that is not a UUID, so this
        // line is the format check.
        UUID.fromString(guid);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(app, MeetApplication.getInstance());

        // A second onCreate must read the stored guid and not write a new one.
        app.onCreate(); // the next start of the process keeps the stored guid
        assertEquals(guid, PrefUtils.getString(app, "guid"));
    }

    @Test
    public void volumeKeyShowsOverlayWithLevelAndStoresIt() {
        // setup() takes the activity through create, start and resume, so it receives the key
        // events below.
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        AudioManager audio = app.getSystemService(AudioManager.class);

        // Two volume-up presses from level 0 give level 2. Integer division gives the bar 2 * 100
        // / 15 = 13.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        RoundProgressBar bar = (RoundProgressBar) overlays().get(overlays().size() - 1);
        assertEquals(13, bar.getProgress()); // 2 * 100 / 15
        assertEquals(R.drawable.ic_adjust_volume_bg, shadowOf(bar.getBackground()).getCreatedFromResId());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, PrefUtils.getInt(app, "audio_volume", -1));

        // Mute sets the stream and the bar to 0 and switches to the mute drawable. audio_volume
        // stays at 2, so the preference keeps the last level before the mute.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertEquals(0, bar.getProgress());
        assertEquals(R.drawable.ic_adjust_volume_mute, shadowOf(bar.getBackground()).getCreatedFromResId());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(2, PrefUtils.getInt(app, "audio_volume", -1));

        // Moving the clock forward 3 s lets the overlay's delayed removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(overlays().contains(bar));
    }

    @Test
    public void theFirstVolumeKeyGoesOnFromTheDeviceLevel() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The device is set to level 12 before onCreate, so the first press starts from the device
        // level: 12 + 1 = 13.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        app.onCreate(); // the app starts with the device at level 12
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(13, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void floatingButtonAppearsWithPermissionAndClickSendsMoveToFront() {
        // The service is created once and then receives two start commands, with start ids 1 and
        // 2. The first runs without overlay permission and must add no view.
        ServiceController<FloatingButtonService> c = Robolectric.buildService(FloatingButtonService.class).create();
        ShadowSettings.setCanDrawOverlays(false);
        c.startCommand(0, 1);
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        c.startCommand(0, 2);
        FloatingButton button = (FloatingButton) overlays().get(0);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) button.getLayoutParams();
        // The button's layout params fix its width at 140 and anchor it at the bottom-left, with x
        // 150 and y 100.
        assertEquals(140, lp.width);
        assertEquals(Gravity.LEFT | Gravity.BOTTOM, lp.gravity);
        assertEquals(150, lp.x);
        assertEquals(100, lp.y);

        // A click removes the button and sends a moveToFront broadcast, which the last recorded
        // broadcast shows.
        button.performClick();
        assertFalse(overlays().contains(button));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.moveToFront", sent.get(sent.size() - 1).getAction());
        c.destroy();
    }
}
