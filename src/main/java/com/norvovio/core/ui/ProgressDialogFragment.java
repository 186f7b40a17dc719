/*
 * Shows an indeterminate ProgressDialog whose title, message and id come from the arguments set in
 * newInstance, with saved state taking precedence when the dialog is rebuilt. Cancelling reports
 * to the hosting activity only when it implements ProgressDialogListener.
 */
package com.norvovio.core.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class ProgressDialogFragment extends DialogFragment {

    public interface ProgressDialogListener {

        void onProgressDialogCanceled(DialogInterface dialog, int dialogId);
    }

    private int messageId = 0;
    private int titleId = 0;
    private int dialogId = 0;
    private ProgressDialog progressDialog;

    public ProgressDialogFragment() {
    }

    /**
     * titleId may be 0 for no title; msgId is passed to getText, so it must be a valid string
     * resource.
     */
    public static ProgressDialogFragment newInstance(int titleId,
                                                     int msgId, boolean cancel, int dialogId) {
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        args.putInt("msg", msgId);
        args.putInt("dialogId", dialogId);
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setCancelable(cancel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            messageId = args.getInt("msg");
            titleId = args.getInt("title");
            dialogId = args.getInt("dialogId");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Each key falls back to the value already read from the arguments when missing.
            titleId = savedInstanceState.getInt("title", titleId);
            messageId = savedInstanceState.getInt("msg", messageId);
            dialogId = savedInstanceState.getInt("dialogId", dialogId);
        }

        progressDialog = new ProgressDialog(getActivity());
        // Indeterminate mode shows activity without progress values.
        progressDialog.setIndeterminate(true);

        if (titleId > 0) {
            progressDialog.setTitle(titleId);
        }

        progressDialog.setMessage(getActivity().getText(messageId));
        // Key presses go to ActivityKeyForwarder with the cancelable flag read at build time.
        progressDialog.setOnKeyListener(new ActivityKeyForwarder(getActivity(), isCancelable()));

        progressDialog.setCanceledOnTouchOutside(false);

        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        FragmentActivity activity = getActivity();
        // An activity that does not implement the listener gets no callback.
        if (activity instanceof ProgressDialogListener) {
            ((ProgressDialogListener) activity).onProgressDialogCanceled(dialog, dialogId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read back in onCreateDialog.
        outState.putInt("msg", messageId);
        outState.putInt("title", titleId);
        outState.putInt("dialogId", dialogId);
    }
}
