/*
 * Shows a title and a message with one OK button and, when the dialog is dismissed, applies a
 * DismissAction to the host activity: report the dialog id back, finish the activity, or do
 * nothing. The factory packs the texts, the action and the id into the arguments, and onCreate
 * reads them back. onCreateDialog rereads them from saved state when that is present, and
 * onSaveInstanceState writes the same keys, so the dialog survives recreation.
 */
package com.norvovio.core.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.norvovio.core.R;

public class AlertDialogFragment extends DialogFragment {
    private CharSequence message;
    private CharSequence title;
    private DismissAction dismissAction;
    private int dialogId = 0; // only used with dismissAction forwardtoactivity

    public static AlertDialogFragment newInstance(CharSequence title, CharSequence message, DismissAction dismissAction, int dialogId) {
        Bundle b = new Bundle();
        b.putCharSequence("title", title);
        b.putCharSequence("msg", message);
        // Stored by ordinal and mapped back through values(), so reordering the enum changes the
        // meaning of saved bundles; a null action throws here.
        b.putInt("dismiss", dismissAction.ordinal());
        b.putInt("dialogId", dialogId);
        AlertDialogFragment f = new AlertDialogFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            restoreState(args);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());
        b.setTitle(title);
        b.setMessage(message);
        // A cancelable dialog lets the back key through to the activity and to the dialog's own
        // handling, while a non-cancelable one swallows it.
        b.setOnKeyListener(new ActivityKeyForwarder(getActivity(), isCancelable()));
        b.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        Dialog rtn = b.create();
        // Taps outside the dialog leave it open.
        rtn.setCanceledOnTouchOutside(false);
        return rtn;
    }

    private void restoreState(Bundle savedInstanceState) {
        message = savedInstanceState.getCharSequence("msg");
        title = savedInstanceState.getCharSequence("title");
        // A missing key reads as 0, which is ForwardToActivity.
        dismissAction = DismissAction.values()[savedInstanceState.getInt("dismiss", 0)];
        dialogId = savedInstanceState.getInt("dialogId");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("title", title);
        outState.putCharSequence("msg", message);
        outState.putInt("dismiss", dismissAction.ordinal());
        outState.putInt("dialogId", dialogId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Without a host activity nothing happens. ForwardToActivity casts without a check, so the
        // host must implement AlertDismissListener.
        Activity a = getActivity();
        if (a != null) {
            if (dismissAction == DismissAction.ForwardToActivity) {
                ((AlertDismissListener) a).onAlertDialogDismissed(this, dialogId);
            } else if (dismissAction == DismissAction.FinishActivity) {
                a.finish();
            }
        }
    }

    public interface AlertDismissListener {
        void onAlertDialogDismissed(AlertDialogFragment frg, int dialogId);
    }

    public enum DismissAction {
        ForwardToActivity,
        FinishActivity,
        None,
    }
}
