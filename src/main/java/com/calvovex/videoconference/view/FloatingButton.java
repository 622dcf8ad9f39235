package com.calvovex.videoconference.view;

import android.content.Context;
import android.widget.ImageView;

import com.calvovex.videoconference.R;

/**
 * The round button FloatingButtonService lays over other apps; a click brings the meeting back.
 */
public class FloatingButton extends ImageView {

    public FloatingButton(Context context) {
        super(context);
        setBackgroundResource(R.drawable.meet_finish_normal);
        setClickable(true);
        setFocusable(true);
    }
}
