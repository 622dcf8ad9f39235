/*
 * Checks the language screen. Tapping a row ticks that language and stores the choice, which newly
 * built screens use. Save returns to ConnectActivity. settingsTitle reads the title of a freshly
 * created SettingActivity to see which language a new screen picks up.
 */
package com.calvovex.videoconference.activity;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.calvovex.videoconference.ConnectActivity;
import com.calvovex.videoconference.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguagesActivityTest {

    private static String settingsTitle() {
        // A new SettingActivity on each call, so its title reflects the language stored at that
        // moment.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        return ((TextView) settings.findViewById(R.id.tv_title_name)).getText().toString();
    }

    @Test
    public void switchesBetweenChineseAndEnglishAndReturnsToMainScreen() {
        LanguagesActivity activity = Robolectric.buildActivity(LanguagesActivity.class).setup().get();
        // English is ticked when no choice has been made.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_english).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_chinese).getVisibility());

        activity.findViewById(R.id.rl_chinese).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_chinese).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_english).getVisibility());
        // The title is the Chinese one straight after the tap, without pressing save.
        assertEquals("设置", settingsTitle());

        activity.findViewById(R.id.rl_english).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_english).getVisibility());
        assertEquals("Settings", settingsTitle());

        activity.findViewById(R.id.tv_title_save).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectActivity.class.getName(), main.getComponent().getClassName());
        // With CLEAR_TOP, screens above an existing ConnectActivity are closed and it returns to
        // the top.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void savedChoiceIsTickedWhenReopened() {
        Robolectric.buildActivity(LanguagesActivity.class).setup().get().findViewById(R.id.rl_chinese).performClick();
        LanguagesActivity again = Robolectric.buildActivity(LanguagesActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.iv_chinese).getVisibility());
        // tv_chinese_tip is gone once Chinese is the saved choice.
        assertEquals(View.GONE, again.findViewById(R.id.tv_chinese_tip).getVisibility());
    }
}
