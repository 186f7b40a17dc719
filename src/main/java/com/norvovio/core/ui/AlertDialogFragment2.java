/*
 * Shows a two-button alert dialog whose settings travel in the fragment arguments Bundle and, when
 * the dialog is rebuilt, in the saved-state Bundle. newInstance checks the caller's values and
 * packs them under string keys. onCreate unpacks them into fields, and onCreateDialog (after
 * restoreState when state was saved) builds the AlertDialog from those fields. onSaveInstanceState
 * writes the fields back under the same keys. Button presses, cancels and dismisses reach
 * AlertDialogListener on either the activity or the target fragment, as chosen by ForwardTarget;
 * enums are stored as ordinals, so reordering their constants changes how stored Bundles read
 * back.
 */
package com.norvovio.core.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.norvovio.core.R;

/**
 * AlertDialogFragment2 has a title, a message and two buttons.
 * You can use AlertDialogFragment2.newInstance() to create an instance of this dialog.
 * Activity or user provided target fragment must implement an interface AlertDialogListener to get
 * call backs from the dialog.
 */
public class AlertDialogFragment2 extends DialogFragment {

    /**
     * When events go to the activity, the activity is cast to this type, so an activity that does
     * not implement it throws ClassCastException on the first button press.
     */
    public interface AlertDialogListener {

        /**
         * button is the DialogInterface "which" value of the pressed button, e.g. positive or
         * negative.
         */
        void onOkCancelButtonPressed(AlertDialogFragment2 dialog, int button, int dialogId);

        void onOkCancelDialogCancelled(AlertDialogFragment2 dialog, int dialogId);

        void onOkCancelDialogDismissed(AlertDialogFragment2 dialog, int dialogId);
    }

    /**
     * Caller-chosen number passed back in every callback so one listener can tell several dialogs
     * apart.
     */
    private int dialogId = 0;

    // if ForwardToActivity, activity receives events otherwise target fragment receives events
    public enum ForwardTarget {
        ForwardToActivity,
        ForwardToTargetFragment,
    }

    /**
     * OK_CANCEL and YES_NO pick fixed string resources for the buttons; CUSTOM uses posBtnId and
     * negBtnId.
     */
    public enum ButtonStyle {
        OK_CANCEL,
        YES_NO,
        CUSTOM,
    }

    // specifies whether events are forwarded to the activity or to the target fragment
    private ForwardTarget forwardTarget;

    // string resource id with the message displayed on the dialog
    private int msgId = 0;

    // message text displayed when no message resource id is set
    private CharSequence message = null;

    // string resource id with the dialogs' title
    private int titleId = 0;

    // style specifies buttons on the dialog
    private ButtonStyle buttonStyle = ButtonStyle.OK_CANCEL;

    // positive button id if style is Custom
    private int posBtnId = 0;

    // negative button id if style is Custom
    private int negBtnId = 0;

    // is dialog cancelable
    private boolean cancelable;

    public AlertDialogFragment2() {
    }

    /**
     * The style stored is always CUSTOM, so both button ids must be positive and forwardTarget
     * non-null, otherwise IllegalArgumentException is thrown before any fragment is made. A
     * titleId of zero or less is left out of the arguments, so no title is shown.
     */
    public static AlertDialogFragment2 newInstance(String message, int titleId,
                                                   ForwardTarget forwardTarget, int dialogId,
                                                   int posBtnId, int negBtnId, boolean cancel) {
        if (posBtnId <= 0) {
            throw new IllegalArgumentException(
                    "WLAlertDialogFragment positiveBtnResId is invalid: " + posBtnId);
        }

        if (negBtnId <= 0) {
            throw new IllegalArgumentException(
                    "WLAlertDialogFragment negativeBtnResId is invalid: " + negBtnId);
        }

        Bundle args = new Bundle();

        args.putCharSequence("msg", message);
        args.putInt("posBtnId", posBtnId);
        args.putInt("negBtnId", negBtnId);
        // dialog instance id
        args.putInt("dialogId", dialogId);

        if (titleId > 0) {
            args.putInt("title", titleId);
        }
        if (forwardTarget == null) {
            throw new IllegalArgumentException("forwardEvents must be set");
        }

        // Stored as an ordinal and turned back into the enum with values()[...] in onCreate and
        // restoreState.
        args.putInt("events", forwardTarget.ordinal());
        args.putInt("style", ButtonStyle.CUSTOM.ordinal());

        AlertDialogFragment2 frg = new AlertDialogFragment2();
        frg.setArguments(args);
        // The cancelable flag is applied to the DialogFragment itself rather than stored in the
        // arguments.
        frg.setCancelable(cancel);
        return frg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset so that a message resource id can only come from the arguments.
        this.msgId = 0;

        Bundle args = getArguments();
        if (args != null) {
            // A missing "msgId" key reads as 0, in which case the plain text under "msg" is used.
            msgId = args.getInt("msgId");
            if (msgId == 0) {
                message = args.getCharSequence("msg");
            }

            titleId = args.getInt("title");

            // A missing key reads as 0 and maps to the first constant, e.g. ForwardToActivity and
            // OK_CANCEL.
            forwardTarget = ForwardTarget.values()[args.getInt("events")];
            buttonStyle = ButtonStyle.values()[args.getInt("style")];
            dialogId = args.getInt("dialogId");
            posBtnId = args.getInt("posBtnId");
            negBtnId = args.getInt("negBtnId");
            // Reads false when the key is absent.
            cancelable = args.getBoolean("cancel", false);
        }

        // Keeps message non-null so onCreateDialog can always pass it to setMessage.
        if (message == null) {
            message = "";
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved values override the ones read from the arguments in onCreate.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());
        if (titleId > 0) {
            builder.setTitle(titleId);
        }

        // A positive message resource id wins over the text message.
        if (msgId > 0) {
            builder.setMessage(msgId);
        } else {
            builder.setMessage(message);
        }

        // Button labels follow the style: YES_NO gives yes/no, OK_CANCEL gives ok/cancel, CUSTOM
        // uses the ids from newInstance.
        int btn1Id = 0, btn2Id = 0;

        if (buttonStyle == ButtonStyle.YES_NO) {
            btn1Id = R.string.yes_btn;
            btn2Id = R.string.no_btn;
        } else if (buttonStyle == ButtonStyle.OK_CANCEL) {
            btn1Id = R.string.ok_btn;
            btn2Id = R.string.cancel_btn;
        } else {
            btn1Id = posBtnId;
            btn2Id = negBtnId;
        }

        // Key presses on the dialog go to ActivityKeyForwarder, built with the activity and the
        // cancelable flag as it stands now.
        builder.setOnKeyListener(new ActivityKeyForwarder(getActivity(), isCancelable()));

        // Both buttons share this listener; which tells them apart.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (forwardTarget == ForwardTarget.ForwardToActivity) {
                    AlertDialogListener listener = (AlertDialogListener) getActivity();
                    if (listener != null) {
                        listener.onOkCancelButtonPressed(AlertDialogFragment2.this, which, dialogId);
                    }
                } else if (forwardTarget == ForwardTarget.ForwardToTargetFragment) {
                    Fragment targ = getTargetFragment();
                    // A target fragment that does not implement the interface gets no callback.
                    if (targ instanceof AlertDialogListener) {
                        ((AlertDialogListener) targ)
                                .onOkCancelButtonPressed(AlertDialogFragment2.this, which, dialogId);
                    }
                }
                ((Dialog) dialog).setOnDismissListener(null);
                // Runs after the button event has been delivered and removes the fragment.
                dismiss();
            }
        };

        Dialog dialog = builder.setPositiveButton(btn1Id, listener).setNegativeButton(btn2Id, listener).create();
        // Touches outside the dialog do not cancel it, whatever the cancelable flag.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }

    /**
     * A positive saved msgId is kept; otherwise the saved text is used, with null turned into "".
     * A missing or non-positive title falls back to R.string.info_dialog_header, so after a
     * restore a dialog that had no title shows that header.
     */
    private void restoreState(Bundle savedInstanceState) {
        int id = savedInstanceState.getInt("msgId");
        if (id > 0) {
            msgId = id;
        } else {
            message = savedInstanceState.getCharSequence("msg");
            if (message == null) {
                message = "";
            }
        }

        titleId = savedInstanceState.getInt("title");
        if (titleId <= 0) {
            titleId = R.string.info_dialog_header;
        }

        // If the key is absent, the value read in onCreate stays.
        if (savedInstanceState.containsKey("events")) {
            forwardTarget = ForwardTarget.values()[savedInstanceState.getInt("events")];
        }

        if (savedInstanceState.containsKey("style")) {
            buttonStyle = ButtonStyle.values()[savedInstanceState.getInt("style")];
        }

        // custom button resource ids are read here but not restored
        if (buttonStyle == ButtonStyle.CUSTOM) {
            savedInstanceState.getInt("posBtnId", R.string.ok_btn);
            savedInstanceState.getInt("negBtnId", R.string.cancel_btn);
        }

        // Keeps the current dialogId when the key is missing.
        dialogId = savedInstanceState.getInt("dialogId", dialogId);
        // "cancel" is written only when true, so a missing key means false.
        this.cancelable = savedInstanceState.getBoolean("cancel", false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror those read in restoreState and onCreate.
        outState.putInt("msgId", msgId);
        outState.putCharSequence("msg", message);
        outState.putInt("title", titleId);
        outState.putInt("events", forwardTarget.ordinal());
        outState.putInt("style", buttonStyle.ordinal());
        outState.putInt("dialogId", dialogId);

        if (cancelable) {
            outState.putBoolean("cancel", cancelable);
        }

        // save resource ids in case style is custom
        if (posBtnId > 0) {
            outState.putInt("posBtnId", posBtnId);
        }

        if (negBtnId > 0) {
            outState.putInt("negBtnId", negBtnId);
        }
    }

    /**
     * Cancellation is reported only when events go to the activity; a target fragment gets no
     * cancel callback here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        FragmentActivity activity = getActivity();
        if (forwardTarget == ForwardTarget.ForwardToActivity) {
            AlertDialogListener listener = ((AlertDialogListener) activity);
            listener.onOkCancelDialogCancelled(this, dialogId);
        }
    }

    /**
     * Called when the dialog is dismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        FragmentActivity activity = getActivity();
        // Once detached there is no activity or target fragment left to notify.
        if (activity == null) {
            return; // no longer attached
        }

        // Same routing as for button presses.
        if (forwardTarget == ForwardTarget.ForwardToActivity) {
            AlertDialogListener listener = ((AlertDialogListener) activity);
            listener.onOkCancelDialogDismissed(this, dialogId);
        } else if (forwardTarget == ForwardTarget.ForwardToTargetFragment) {
            Fragment targ = getTargetFragment();
            if (targ instanceof AlertDialogListener) {
                ((AlertDialogListener) targ).onOkCancelDialogDismissed(AlertDialogFragment2.this,
                        dialogId);
            }
        }
    }
}
