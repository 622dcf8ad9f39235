/*
 * Every dialog comes from dialog_common or dialog_loading with the MeetDialog style. create sets
 * the layout, setText hides an empty title or message, addButton appends a button that first
 * dismisses and then calls its listener, and show sets cancelability and shows it. A touch outside
 * never closes any of them; the cancelable flag only governs Back. Order matters: the button bar's
 * orientation must be set before addButton runs, because addButton reads it to size each button.
 */
package com.mobile.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvovex.videoconference.R;

import java.util.List;

/**
 * The app's dialogs. Each method builds a framework dialog, shows it and returns it; the caller
 * keeps it to check or dismiss it later. A button closes its dialog, then calls its listener.
 */
public final class DialogUtil {

    /**
     * Receives the index of the row picked in a list dialog.
     */
    public interface ItemClickListener {
        void onItemClick(int index);
    }

    private DialogUtil() {
    }

    /**
     * The first-launch agreement: body text, links to the two policy pages (the dialog stays up),
     * Decline and Accept. Neither Back nor a touch outside closes it.
     */
    public static Dialog showAgreementDialog(Context context, String text, String privacyLinkText,
                                             String agreementLinkText, String declineText, String acceptText,
                                             View.OnClickListener onPrivacy, View.OnClickListener onAgreement,
                                             View.OnClickListener onDecline, View.OnClickListener onAccept) {
        // A null title hides the title view; Decline is added first and Accept, added last, takes
        // focus.
        Dialog dialog = createTwoButtons(context, null, text, declineText, onDecline, acceptText, onAccept);
        // This method makes the links row visible; the other methods leave it as the layout has
        // it.
        dialog.findViewById(R.id.dialog_links).setVisibility(View.VISIBLE);
        setLink(dialog, R.id.dialog_link_privacy, privacyLinkText, onPrivacy);
        setLink(dialog, R.id.dialog_link_agreement, agreementLinkText, onAgreement);
        // Not cancelable, so only Decline or Accept closes it; the links leave it open.
        return show(dialog, false);
    }

    /**
     * A spinner with a message; the caller dismisses it.
     */
    public static Dialog showLoadingDialog(Context context, String message, boolean cancelable) {
        // No buttons are added, so only the caller's dismiss or, when cancelable, Back closes it.
        Dialog dialog = create(context, R.layout.dialog_loading);
        setText(dialog, R.id.dialog_message, message);
        return show(dialog, cancelable);
    }

    /**
     * The loading dialog under another name; it is shown already.
     */
    public static Dialog createProgressDialog(Context context, String message, boolean cancelable) {
        return showLoadingDialog(context, message, cancelable);
    }

    public static Dialog showUpdateDialog(Context context, String title, String message, String positiveText,
                                          String negativeText, View.OnClickListener onPositive,
                                          View.OnClickListener onNegative) {
        // The negative button is added first and sits before the positive one; Back closes this
        // dialog without any callback.
        return show(createTwoButtons(context, title, message, negativeText, onNegative, positiveText, onPositive), true);
    }

    /**
     * Title, message (hidden when null) and two buttons; onBack runs when Back closes it.
     */
    public static Dialog showMessageDialog(Context context, String title, String message, String negativeText,
                                           String positiveText, View.OnClickListener onNegative,
                                           View.OnClickListener onBack, View.OnClickListener onPositive) {
        Dialog dialog = createTwoButtons(context, title, message, negativeText, onNegative, positiveText, onPositive);
        // onBack runs only on cancel by Back: a button's dismiss does not call a cancel listener.
        onCancel(dialog, onBack);
        return show(dialog, true);
    }

    /**
     * Title, message (hidden when null), Confirm and Cancel; onBack runs when Back closes it.
     */
    public static Dialog showConfirmDialog(Context context, String title, String message, String confirmText,
                                           String cancelText, View.OnClickListener onCancel,
                                           View.OnClickListener onConfirm, View.OnClickListener onBack) {
        // The listener order differs from showMessageDialog: onCancel, onConfirm, then onBack.
        Dialog dialog = createTwoButtons(context, title, message, cancelText, onCancel, confirmText, onConfirm);
        onCancel(dialog, onBack);
        return show(dialog, true);
    }

    /**
     * Title and three stacked buttons. An option with empty text is left out.
     */
    public static Dialog showChoiceDialog(Context context, String title, String option1Text, String option2Text,
                                          String cancelText, View.OnClickListener on1, View.OnClickListener on2,
                                          View.OnClickListener onCancel) {
        Dialog dialog = create(context, R.layout.dialog_common);
        setText(dialog, R.id.dialog_title, title);
        // A null message hides the message view, leaving the title and the buttons.
        setText(dialog, R.id.dialog_message, null);
        ((LinearLayout) dialog.findViewById(R.id.dialog_buttons)).setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(option1Text)) {
            addButton(dialog, R.id.dialog_option1, option1Text, on1);
        }
        if (!TextUtils.isEmpty(option2Text)) {
            addButton(dialog, R.id.dialog_option2, option2Text, on2);
        }
        // Cancel is added even when its text is empty, unlike the two options.
        addButton(dialog, R.id.dialog_negative, cancelText, onCancel);
        return show(dialog, true);
    }

    public static Dialog showChoiceDialog(Context context, String title, List<String> items, int checkedIndex,
                                          ItemClickListener listener) {
        // Forwards unchanged; items must be non-null because its size is read.
        return showSingleChoiceDialog(context, title, items, checkedIndex, listener);
    }

    public static Dialog showListDialog(Context context, String title, List<String> items, int checkedIndex,
                                        ItemClickListener listener) {
        return showSingleChoiceDialog(context, title, items, checkedIndex, listener);
    }

    /**
     * Title and one row per item, the checked row marked (-1: none). A tap on a row closes the
     * dialog, then reports the row's index.
     */
    public static Dialog showSingleChoiceDialog(Context context, String title, List<String> items, int checkedIndex,
                                                final ItemClickListener listener) {
        final Dialog dialog = create(context, R.layout.dialog_common);
        setText(dialog, R.id.dialog_title, title);
        setText(dialog, R.id.dialog_message, null);
        // The list takes the place of the hidden message.
        ListView list = dialog.findViewById(R.id.dialog_list);
        list.setVisibility(View.VISIBLE);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items));
        // An index out of range, such as 5 for three items or -1, leaves no row checked.
        if (checkedIndex >= 0 && checkedIndex < items.size()) {
            list.setItemChecked(checkedIndex, true);
            // setSelection also scrolls the checked row into view.
            list.setSelection(checkedIndex);
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the listener runs, so the listener can show another
                // dialog.
                dialog.dismiss();
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        // Focus starts on the list, so key navigation moves through its rows.
        list.requestFocus();
        return show(dialog, true);
    }

    /**
     * A message that stays up until the caller dismisses it, with one optional button.
     */
    public static Dialog showTipDialog(Context context, String message, boolean cancelable, boolean showButton,
                                       View.OnClickListener onButton) {
        Dialog dialog = create(context, R.layout.dialog_common);
        // No title; the message alone fills the dialog.
        setText(dialog, R.id.dialog_title, null);
        setText(dialog, R.id.dialog_message, message);
        if (showButton) {
            // The button's text comes from a string resource, and it takes focus so a key press
            // hits it.
            addButton(dialog, R.id.dialog_positive, context.getString(R.string.dialog_tip_button), onButton)
                    .requestFocus();
        }
        // With no button and cancelable false, only the caller's dismiss closes it.
        return show(dialog, cancelable);
    }

    /**
     * Title and message (each hidden when empty), then the negative and the focused positive button.
     */
    private static Dialog createTwoButtons(Context context, String title, String message, String negativeText,
                                           View.OnClickListener onNegative, String positiveText,
                                           View.OnClickListener onPositive) {
        Dialog dialog = create(context, R.layout.dialog_common);
        setText(dialog, R.id.dialog_title, title);
        setText(dialog, R.id.dialog_message, message);
        addButton(dialog, R.id.dialog_negative, negativeText, onNegative);
        // Focus goes to the positive button, so a key press picks it by default.
        addButton(dialog, R.id.dialog_positive, positiveText, onPositive).requestFocus();
        return dialog;
    }

    private static Dialog create(Context context, int layoutId) {
        Dialog dialog = new Dialog(context, R.style.MeetDialog);
        dialog.setContentView(layoutId);
        return dialog;
    }

    private static Dialog show(Dialog dialog, boolean cancelable) {
        dialog.setCancelable(cancelable);
        // Always false, whatever cancelable says.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    private static void setText(Dialog dialog, int id, String text) {
        TextView view = dialog.findViewById(id);
        view.setText(text);
        // GONE, not INVISIBLE, so an empty title or message takes no space.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * A link runs its listener and leaves the dialog up.
     */
    private static void setLink(Dialog dialog, int id, String text, View.OnClickListener listener) {
        TextView link = dialog.findViewById(id);
        link.setText(text);
        // The underline is set through the paint's flag, not through a span in the text.
        link.getPaint().setUnderlineText(true);
        link.setOnClickListener(listener);
    }

    private static Button addButton(final Dialog dialog, int id, String text, final View.OnClickListener listener) {
        LinearLayout bar = dialog.findViewById(R.id.dialog_buttons);
        Button button = new Button(dialog.getContext(), null, android.R.attr.buttonBarButtonStyle);
        // The id lets findViewById on the dialog reach this button later.
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss comes first; the listener then gets the clicked button as its view.
                dialog.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        // A horizontal bar keeps buttons side by side at their own width; a vertical one, as in
        // the three-button choice dialog, stretches them to full width.
        boolean stacked = bar.getOrientation() == LinearLayout.VERTICAL;
        bar.addView(button, new LinearLayout.LayoutParams(
                stacked ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private static void onCancel(final Dialog dialog, final View.OnClickListener listener) {
        if (listener != null) {
            // No button was clicked, so the listener gets the dialog window's decor view instead.
            dialog.setOnCancelListener(d -> listener.onClick(dialog.getWindow().getDecorView()));
        }
    }
}
