/*
 * Asks for one line of text and hands a non-empty entry, with the dialog id, to the host activity.
 * The builder packs the texts, the initial input, the button label ids and the id into the
 * arguments. onCreate resolves them, with saved state taking priority for the current text and the
 * select-all flag. onShow replaces the button click handlers so that an empty entry leaves the
 * dialog open instead of dismissing it, and both submit paths end in submitInput.
 */
package com.norvovio.core.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.util.ViewUtils;

public class TextInputDialogFragment extends DialogFragment implements DialogInterface.OnShowListener, View.OnClickListener, TextView.OnEditorActionListener {
    private String message;
    private String title;
    private String input;
    private int positiveButtonId;
    private int negativeButtonId;
    private int dialogId;
    private EditText inputField;
    private boolean allSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        Resources res = getResources();
        String title = args.getString("title");
        if (title != null) {
            this.title = title;
        }
        int titleId = args.getInt("titleId");
        // A title resource id overrides a literal title when both are given, since it is applied
        // second; the message follows the same rule.
        if (titleId != 0) {
            this.title = res.getString(titleId);
        }
        String message = args.getString("msg");
        if (message != null) {
            this.message = message;
        }
        int messageId = args.getInt("msgId");
        if (messageId != 0) {
            this.message = res.getString(messageId);
        }
        String savedInput = savedInstanceState != null ? savedInstanceState.getString("currentInput") : null;
        // Text saved at recreation wins over the initial input, so edits survive rotation.
        this.input = CoreUtils.firstNonNull(savedInput, args.getString("input"));
        this.positiveButtonId = args.getInt("posBtnId");
        this.negativeButtonId = args.getInt("negBtnId");
        this.dialogId = args.getInt("dialogId");
        // False on first creation, so onCreateDialog selects the initial text once.
        this.allSelected = savedInstanceState != null && savedInstanceState.getBoolean("selectedAll");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());
        b.setTitle(title);
        b.setMessage(message);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.wl_input_dialog_fragment, null);
        inputField = (EditText)v.findViewById(android.R.id.input);
        inputField.setText(input);
        // The keyboard's done key is labelled like the positive button, so positiveButtonId must
        // be a valid string id.
        inputField.setImeActionLabel(getResources().getString(positiveButtonId), EditorInfo.IME_ACTION_DONE);
        inputField.setOnEditorActionListener(this);
        // All text is selected only on first creation, and the flag is saved, so a recreated
        // dialog does not select everything again.
        if (!allSelected) {
            inputField.selectAll();
            allSelected = true;
        }
        b.setView(v);
        // Null listeners here; onShow installs the real handlers once the buttons exist.
        b.setPositiveButton(positiveButtonId, null);
        b.setNegativeButton(negativeButtonId, null);
        Dialog rtn = b.create();
        rtn.setCanceledOnTouchOutside(false);
        // Asks for the soft keyboard to open with the dialog.
        rtn.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        rtn.setOnShowListener(this);
        return rtn;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentInput", inputField.getText().toString());
        outState.putBoolean("selectedAll", allSelected);
    }

    public void showFromActivity(FragmentActivity act) {
        // Replaces any input dialog already shown under the same tag.
        UiHelper.dismissFragmentTag(act, "wlInputDialogFrg");
        show(act.getSupportFragmentManager(), "wlInputDialogFrg");
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog d = (AlertDialog)dialog;
        // Set on the button view itself, so a click no longer dismisses automatically. onClick
        // submits only non-empty text; otherwise the dialog stays open.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismissing so it does not stay up over the
                // activity.
                ViewUtils.hideSoftKeyboard(inputField);
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (!CoreUtils.isEmptyText(inputField)) {
            submitInput();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        // Empty text leaves the action unconsumed, so the editor handles done in its default way.
        if (actionId == EditorInfo.IME_ACTION_DONE && !CoreUtils.isEmptyText(inputField)) {
            submitInput();
            consumed = true;
        }
        return consumed;
    }

    private void submitInput() {
        String enteredText = inputField.getText().toString();
        FragmentActivity a = getActivity();
        // A host that is not an InputListener gets nothing, but the dialog still closes.
        if (a instanceof InputListener) {
            ((InputListener)a).onInputDialogInput(enteredText, dialogId);
        }
        ViewUtils.hideSoftKeyboard(inputField);
        getDialog().dismiss();
    }

    public interface InputListener {

        void onInputDialogInput(String input, int dialogId);

    }

    public static class TextInputDialogBuilder {

        private String title;
        private int titleId;
        private String message;
        private int messageId;
        private String input;
        private int positiveButtonId;
        private int negativeButtonId;
        private int dialogId;

        public TextInputDialogBuilder() { }

        public void setMessageId(int messageId) {
            // Setting a message id clears any literal message.
            this.message = null;
            this.messageId = messageId;
        }

        public void setInput(String input) {
            this.input = input;
        }

        public void setPositiveButtonId(int positiveButtonId) {
            this.positiveButtonId = positiveButtonId;
        }

        public void setNegativeButtonId(int negativeButtonId) {
            this.negativeButtonId = negativeButtonId;
        }

        public void setDialogId(int dialogId) {
            this.dialogId = dialogId;
        }

        /**
         * Fields left unset go in as null or 0, which onCreate reads as absent for the texts.
         */
        public TextInputDialogFragment build() {
            Bundle b = new Bundle();
            b.putString("title", title);
            b.putInt("titleId", titleId);
            b.putString("msg", message);
            b.putInt("msgId", messageId);
            b.putString("input", input);
            b.putInt("posBtnId", positiveButtonId);
            b.putInt("negBtnId", negativeButtonId);
            b.putInt("dialogId", dialogId);
            TextInputDialogFragment f = new TextInputDialogFragment();
            f.setArguments(b);
            return f;
        }
    }
}
