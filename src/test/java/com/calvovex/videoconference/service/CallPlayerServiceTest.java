package com.calvovex.videoconference.service;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ring of the incoming-call screen. */
@RunWith(RobolectricTestRunner.class)
public class CallPlayerServiceTest {

    @Test
    public void ringsInALoopUntilStopped() {
        // the host decodes no sound: any source counts as a 3 s clip
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ServiceController<CallPlayerService> controller = Robolectric.buildService(CallPlayerService.class).create().startCommand(0, 1);
        MediaPlayer player = ReflectionHelpers.getField(controller.get(), "player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        controller.startCommand(0, 2);
        assertSame(player, ReflectionHelpers.getField(controller.get(), "player"));

        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
