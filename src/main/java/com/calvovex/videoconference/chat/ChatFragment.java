/*
 * Keeps a meeting's chat messages in a list and mirrors them into a ListView adapter while a view
 * exists. Messages that arrive with no view are replayed when the view is created. Sending and
 * closing go up to the host activity through ChatEvents, which that activity must implement.
 * addMessage moves to the main thread before touching the list or the adapter.
 */
package com.calvovex.videoconference.chat;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.calvovex.videoconference.R;
import com.calvovex.videoconference.bean.AttendeeBean;

import java.util.ArrayList;
import java.util.List;

/** The meeting chat panel: the messages ("origin: text", newest last) and an input to send one. */
public class ChatFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Outlives the view; each onCreateView rebuilds the adapter from it.
     */
    private final List<AttendeeBean> messages = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText input;
    private ChatEvents chatEvents;

    public ChatFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement ChatEvents.
        chatEvents = (ChatEvents) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) view.findViewById(R.id.lv_chat_messages)).setAdapter(adapter);
        // Replays messages received before this view existed.
        for (AttendeeBean msg : messages) {
            adapter.add(format(msg));
        }
        input = (EditText) view.findViewById(R.id.et_chat_input);
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEND) {
                return false;
            }
            send();
            return true;
        });
        view.findViewById(R.id.btn_chat_send).setOnClickListener(v -> send());
        view.findViewById(R.id.iv_chat_close).setOnClickListener(v -> chatEvents.onChatPanelToggle());
        return view;
    }

    /** May be called on any thread; messages without text are left out. */
    public void addMessage(final AttendeeBean msg) {
        // Posting keeps the message list and the adapter touched only on the main thread.
        mainHandler.post(() -> {
            if (TextUtils.isEmpty(msg.getPayload())) {
                return;
            }
            messages.add(msg);
            // Without a view the message is only stored and is shown on the next onCreateView.
            if (adapter != null && getActivity() != null) {
                adapter.add(format(msg));
            }
        });
    }

    private String format(AttendeeBean msg) {
        return getActivity().getString(R.string.chat_item_format, msg.getOrigin(), msg.getPayload());
    }

    private void send() {
        // Trimmed; blank input sends nothing and leaves the field as it is.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        chatEvents.sendChatMessage(text);
        // Cleared only after the text has been handed to the activity.
        input.setText("");
    }

    /** Implemented by the call screen. */
    public interface ChatEvents {
        void sendChatMessage(String msg);

        void onChatPanelToggle();
    }
}
