/*
 * Builds the call screen's control bar from fragment_call and wires each button to the hosting
 * activity through OnCallEvents. Toggle clicks flip state in the activity and render the boolean
 * it returns through show(), so the bar keeps no mic, camera or speaker state of its own. While
 * the view exists, EventBus events update the chat dot, the camera button and the number line.
 */
package com.calvovex.videoconference;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovex.videoconference.bean.CameraBean;
import com.calvovex.videoconference.bean.ChatTipBean;
import com.calvovex.videoconference.bean.PassCodeMsg;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The call's control bar: room and number used, then leave, mic, camera, speaker, stats, meeting
 * info and chat buttons. Each toggle shows the state the call screen returns.
 */
public class CallFragment extends Fragment {
    TextView muteButton;
    private TextView cameraButton;
    private TextView speakerButton;
    private TextView numberView;
    private ImageView chatTip;
    private View lastPanelButton;
    private OnCallEvents callEvents;

    public CallFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the hosting activity implements OnCallEvents;
        // every click handler relies on callEvents being set here, before onCreateView runs.
        callEvents = (OnCallEvents) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call, container, false);
        // With no arguments or no room id, the room line is formatted with an empty string
        // instead.
        String roomId = getArguments() == null ? null : getArguments().getString("org.appspot.apprtc.ROOMID");
        ((TextView) view.findViewById(R.id.tv_call_room)).setText(getString(R.string.call_room_format, roomId == null ? "" : roomId));
        numberView = (TextView) view.findViewById(R.id.tv_call_number);
        muteButton = (TextView) view.findViewById(R.id.btn_call_mic);
        cameraButton = (TextView) view.findViewById(R.id.btn_call_camera);
        speakerButton = (TextView) view.findViewById(R.id.btn_call_speaker);
        chatTip = (ImageView) view.findViewById(R.id.iv_chat_tip);
        // Starting look before the call screen reports anything: mic off, camera and speaker on.
        showMic(false);
        showCamera(true);
        showSpeaker(true);
        view.findViewById(R.id.btn_call_hangup).setOnClickListener(v -> callEvents.onHangUp());
        muteButton.setOnClickListener(v -> showMic(callEvents.onMicToggle()));
        cameraButton.setOnClickListener(v -> showCamera(callEvents.onCameraToggle()));
        speakerButton.setOnClickListener(v -> showSpeaker(callEvents.onAudioTrackToggle()));
        view.findViewById(R.id.btn_call_stats).setOnClickListener(v -> {
            // Only the stats and meeting-info buttons are remembered; the chat button is not, so
            // after closing chat, onBackKey still focuses whichever of these two was clicked last.
            lastPanelButton = v;
            callEvents.onSignalInfoToggle();
        });
        view.findViewById(R.id.btn_call_meet_info).setOnClickListener(v -> {
            lastPanelButton = v;
            callEvents.onMeetInfoToggle();
        });
        view.findViewById(R.id.btn_call_chat).setOnClickListener(v -> {
            // Opening chat clears the unread dot; the next ChatTipBean with a new message shows it
            // again.
            chatTip.setVisibility(View.GONE);
            callEvents.onChatToggle();
        });
        muteButton.requestFocus();
        // Paired with the unregister in onDestroyView because the subscribers write to views that
        // exist only in between; registering the same object twice makes EventBus throw.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /** Back closed a panel: focus returns to the button that opened it. */
    public void onBackKey() {
        if (lastPanelButton != null) {
            lastPanelButton.requestFocus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatTipBean chatTipBean) {
        chatTip.setVisibility(chatTipBean.isNewMsg() ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CameraBean cameraBean) {
        showCamera(cameraBean.isCameraEnable());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PassCodeMsg passCodeMsg) {
        // The number line keeps its layout text until the first PassCodeMsg arrives; each later
        // one replaces it.
        numberView.setText(getString(R.string.call_number_format, passCodeMsg.getPwd()));
    }

    private void showMic(boolean on) {
        show(muteButton, on, R.string.call_mic_on, R.string.call_mic_off, R.drawable.ic_call_mic_on, R.drawable.ic_call_mic_off);
    }

    private void showCamera(boolean on) {
        show(cameraButton, on, R.string.call_camera_on, R.string.call_camera_off, R.drawable.ic_call_camera_on, R.drawable.ic_call_camera_off);
    }

    private void showSpeaker(boolean on) {
        show(speakerButton, on, R.string.call_speaker_on, R.string.call_speaker_off, R.drawable.ic_call_speaker_on, R.drawable.ic_call_speaker_off);
    }

    /**
     * Text, top drawable (the second argument) and activated state change together, so anything
     * styled on the activated state follows the same on/off value.
     */
    private static void show(TextView button, boolean on, int onText, int offText, int onIcon, int offIcon) {
        button.setText(on ? onText : offText);
        button.setCompoundDrawablesWithIntrinsicBounds(0, on ? onIcon : offIcon, 0, 0);
        button.setActivated(on);
    }

    /** The control bar's buttons, implemented by the call screen. */
    public interface OnCallEvents {
        void onHangUp();

        /**
         * Returns the camera's state after the toggle; true renders the button as on.
         */
        boolean onCameraToggle();

        boolean onMicToggle();

        boolean onAudioTrackToggle();

        void onSignalInfoToggle();

        void onMeetInfoToggle();

        void onChatToggle();
    }
}
