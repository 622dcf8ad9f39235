package com.calvovex.videoconference.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calvovex.videoconference.R;

/**
 * Asks for a meeting PIN. The button hands the typed PIN to the listener and leaves the dialog
 * open; the caller dismisses it once the server accepts the PIN. Back cancels it.
 */
public class PinDialog extends Dialog {

    public interface PinInputListener {
        void onPinInput(String pin);
    }

    private final String title;
    private final String buttonText;
    private final PinInputListener listener;

    public PinDialog(Context ctx, String title, String buttonText, PinInputListener listener) {
        super(ctx);
        this.title = title;
        this.buttonText = buttonText;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_pin);
        ((TextView) findViewById(R.id.tv_pin_title)).setText(title);
        final EditText pinEdit = findViewById(R.id.et_pin);
        Button okButton = findViewById(R.id.btn_pin_ok);
        okButton.setText(buttonText);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPinInput(pinEdit.getText().toString());
                }
            }
        });
    }
}
