/*
 * Shows the terms of use or the attributions as HTML in a web view. In read-only mode it has a
 * close button; otherwise it has accept and refuse buttons whose choice goes to the host activity.
 * The instance is retained, and the text is loaded by a DataLoadTask whose callback is detached in
 * onPause and reattached or replaced in onResume. The buttons stay disabled until the page
 * finishes rendering, and back or search counts as refusal.
 */
package com.norvovio.core.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norvovio.core.R;
import com.norvovio.core.async.DataLoadTask;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.IntentUtils;
import com.norvovio.core.util.Logger;

public class TermsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener, DataLoadTask.Callback {
    private boolean readOnly = true;
    private WebView termsWebView;
    private ProgressBar progressBar;
    private DataLoadTask termsLoadTask;
    private AlertDialog dialog;
    private String savedLanguage;
    private String licenseText;
    private int fileType;

    public static TermsDialogFragment newInstance(boolean readOnly, int fileType) {
        Bundle b = new Bundle();
        b.putBoolean("roKey", readOnly);
        b.putInt("fileTypeKey", fileType);
        TermsDialogFragment f = new TermsDialogFragment();
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Read-only unless the arguments say otherwise.
        readOnly = getArguments() != null ? getArguments().getBoolean("roKey", true) : readOnly;
        if (getArguments() != null) {
            fileType = getArguments().getInt("fileTypeKey");
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling reports refusal only in accept mode, and the cast there requires the host to
        // implement TermsCallback.
        if (!readOnly) {
            TermsCallback c = (TermsCallback) getActivity();
            c.onTermsResult(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (termsLoadTask != null) {
            termsLoadTask.clearCallback();
        }
        // Recorded so onResume can tell whether the language changed while paused, in which case
        // the text must be loaded again.
        savedLanguage = CoreUtils.getLanguageCode(this.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        setAcceptEnabled(false);
        boolean languageChanged = savedLanguage != null && !savedLanguage.equals(CoreUtils.getLanguageCode(this.getContext()));
        // With the same language, a running task is reattached, so a rotation keeps the load in
        // progress. Otherwise a new task starts when no text is held or the language changed.
        if (termsLoadTask != null && !languageChanged) {
            termsLoadTask.setCallback(this);
        } else if (licenseText == null || languageChanged){
            termsLoadTask = new DataLoadTask(this, getActivity().getPackageName(), fileType, getContext());
            termsLoadTask.execute(new Void[0]);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());
        if (readOnly) {
            // A null listener leaves the close button with only the dialog's own dismiss.
            b.setPositiveButton(R.string.close_btn, null);
        } else {
            b.setPositiveButton(R.string.accept_btn, this).setNegativeButton(R.string.refuse_btn, this);
        }
        // fileType 0 selects the terms title and 1 the attributions title; any other value leaves
        // the dialog untitled.
        if(fileType == 0) {
            b.setTitle(R.string.terms_of_use_title);
        } else if (fileType == 1){
            b.setTitle(R.string.MENU_ITEM_ATTRIBUTIONS);
        }
        ViewGroup container = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.terms_and_conditions_dialog, null);
        termsWebView = (WebView) container.findViewById(R.id.tnc_wbv);
        progressBar = (ProgressBar) container.findViewById(R.id.tnc_progressbar);
        b.setView(container);
        dialog = b.create();
        dialog.setOnKeyListener(this);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = getActivity();
        if (activity instanceof TermsCallback) {
            ((TermsCallback) activity).onTermsResult(which == DialogInterface.BUTTON_POSITIVE);
        }
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // With a retained instance, clearing the dismiss message keeps the view teardown during
        // recreation from dismissing and removing the fragment.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
        // Cleared so onPageFinished, which checks it, does nothing after the view is gone.
        termsWebView = null;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean consumed = false;
        // Back or search refuses in either mode. The load callback and the page client are dropped
        // first, so no late result touches the closing dialog, and then the host hears false.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
            if (termsLoadTask != null) {
                termsLoadTask.clearCallback();
            }
            if (termsWebView != null) {
                termsWebView.setWebViewClient(null);
            }
            FragmentActivity a = getActivity();
            if (a instanceof TermsCallback) {
                ((TermsCallback) a).onTermsResult(false);
            }
            dismiss();
            consumed = true;
        }

        return consumed;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("roKey", readOnly);
    }

    @Override
    public void onTermsLoaded(String result) {
        // Links in the page open through IntentUtils instead of inside the web view.
        termsWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                IntentUtils.openUrl(getContext(), url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (termsWebView != null) {
                    progressBar.setVisibility(View.GONE);
                    termsWebView.setVisibility(View.VISIBLE);
                    setAcceptEnabled(true);
                }
            }
        });
        Logger.logWarning("LICENSE", "processTermsLoadResult IN, " + System.currentTimeMillis());
        // A null result renders as an empty page rather than failing.
        termsWebView.loadDataWithBaseURL(null, CoreUtils.emptyIfNull(result), "text/html", "UTF-8", null);
    }

    private void setAcceptEnabled(boolean enable) {
        // In read-only mode only the close button (positive) is toggled; otherwise both answer
        // buttons are toggled together.
        if (readOnly) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
        } else {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enable);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
        }
    }

    public interface TermsCallback {
        void onTermsResult(boolean accepted);
    }
}
