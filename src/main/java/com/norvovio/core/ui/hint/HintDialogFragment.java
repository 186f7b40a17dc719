/*
 * Shows a hint in a transparent dialog with a title, message, one button and a ProxyDrawView, set
 * up through the nested Builder, which packs resource ids into the arguments read in onCreate. If
 * the hosting activity implements HintDialogListener, it styles the proxy view each time the
 * fragment starts and learns on dismiss whether the button was pressed. show dismisses any
 * fragment under the "hintDialogFrg" tag before adding this one, and find looks it up under the
 * same tag.
 */
package com.norvovio.core.ui.hint;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.ui.view.ProxyDrawView;
import com.norvovio.core.util.UiHelper;

/**
 * Dialog fragment that shows a hint.
 * <p/>
 * It may contain title, message, proxy view and ok button.
 */
public class HintDialogFragment extends DialogFragment implements View.OnClickListener, View.OnTouchListener {

    private int titleId;
    private int msgId;
    private int posBtnId;
    //pass any dialog id to differentiate between multiple dialog shown
    private int dialogId;
    private TextView titleView;
    private TextView messageView;
    private Button positiveButton;
    private ProxyDrawView proxyDrawView;
    /**
     * Set only by the button; decides positive versus neutral in onDismiss.
     */
    private boolean confirmed;
    /**
     * Chooses which dimension resource supplies the title's top margin.
     */
    private boolean topElement;

    /**
     * Returns null when nothing is under the tag; the cast throws if another fragment type uses
     * it.
     */
    public static HintDialogFragment find(FragmentActivity activity) {
        return (HintDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("hintDialogFrg");
    }

    public int getDialogId() {
        return dialogId;
    }

    public ProxyDrawView getProxyDrawView() {
        return proxyDrawView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            titleId = args.getInt("titleId");
            msgId = args.getInt("msgId");
            posBtnId = args.getInt("posBtnId");
            dialogId = args.getInt("dialogId");
            // Key name matches the one written by Builder.build.
            topElement = args.getBoolean("topElementId");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.hint_dialog_fragment, null);
        // Touching the content view dismisses the hint, see onTouch.
        view.setOnTouchListener(this);
        Dialog dialog = new Dialog(getContext(), R.style.DialogTheme_Transparent);

        dialog.setContentView(view);

        // Button colors come from the dialog style's resources, while the margins below come from
        // the fragment's own resources.
        Resources resources = DialogStyles.defaultStyle.getResources(getContext());

        titleView = (TextView) dialog.findViewById(R.id.hint_dialog_title_lbl);
        RelativeLayout.LayoutParams lp
                = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        int topMargin
                = getResources()
                .getDimensionPixelOffset(topElement
                        ? R.dimen.action_bar_height_w_dialog_title_top_bottom_margin_top_notice
                        : R.dimen.action_bar_height_w_dialog_title_top_bottom_margin);

        int bottomMargin
                = getResources()
                .getDimensionPixelOffset(R.dimen.dialog_title_top_bottom_margin);

        // These params replace the title's layout params.
        lp.setMargins(0, topMargin, 0, bottomMargin);

        titleView.setLayoutParams(lp);

        // A zero id leaves the text that the layout already has.
        if (titleId != 0) {
            titleView.setText(titleId);
        }

        messageView = (TextView) dialog.findViewById(R.id.hint_dialog_message_lbl);

        if (msgId != 0) {
            messageView.setText(msgId);
        }

        positiveButton = (Button) dialog.findViewById(R.id.hint_dialog_positive_btn);

        if (posBtnId != 0) {
            positiveButton.setText(posBtnId);
        }

        int normalBtnBgColor = resources.getColor(R.color.normal_button_background_color);
        int color = resources.getColor(R.color.normal_button_text_color);

        Drawable bgDrawable = positiveButton.getBackground();
        // SRC_ATOP keeps the background's shape and alpha while replacing its color.
        bgDrawable.setColorFilter(normalBtnBgColor, PorterDuff.Mode.SRC_ATOP);

        positiveButton.setTextColor(color);
        positiveButton.setOnClickListener(this);

        proxyDrawView = (ProxyDrawView) dialog.findViewById(R.id.hint_dialog_proxy_draw_view);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        HintDialogListener listener = getListener();

        if (listener != null) {
            // Runs on every start, so the listener can set up the proxy view again after onStop
            // cleared it.
            listener.styleProxyDrawView(proxyDrawView, dialogId);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches the proxy view while stopped; onStart's callback sets it up again.
        proxyDrawView.setView(null, null);

    }

    public void show(FragmentActivity activity) {
        // Removes any fragment under the same tag first.
        UiHelper.dismissFragmentTag(activity, "hintDialogFrg");
        show(activity.getSupportFragmentManager(), "hintDialogFrg");
    }

    /**
     * Marks confirmed before dismissing so onDismiss reports BUTTON_POSITIVE.
     */
    public void onClick(View v) {
        confirmed = true;
        getDialog().dismiss();
    }

    /**
     * Any touch on the content dismisses without confirming; returning false leaves the event
     * unconsumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        dismiss();
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // No callback once detached.
        if (getActivity() != null) {
            HintDialogListener listener = getListener();

            if (listener != null) {
                // Example: pressing the button gives BUTTON_POSITIVE; a touch on the content or
                // any other dismissal gives BUTTON_NEUTRAL.
                listener.onHintDialog(confirmed ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEUTRAL,
                        dialogId);
            }
        }
    }

    /**
     * Null when detached or when the activity does not implement the listener.
     */
    private HintDialogListener getListener() {
        FragmentActivity activity = getActivity();
        return activity instanceof HintDialogListener
                ? (HintDialogListener) activity
                : null;
    }

    /**
     * Unset fields stay 0 or false, which keeps the layout's texts and picks the plain title
     * margin.
     */
    public static class Builder {

        private int titleId;
        private int msgId;
        private int posBtnId;
        private int dialogId;
        private boolean topElement;

        public void setTitleId(int titleId) {
            this.titleId = titleId;
        }

        public void setMsgId(int msgId) {
            this.msgId = msgId;
        }

        public void setPosBtnId(int posBtnId) {
            this.posBtnId = posBtnId;
        }

        public void setDialogId(int dialogId) {
            this.dialogId = dialogId;
        }

        public void setTopElement(boolean topElement) {
            this.topElement = topElement;
        }

        /**
         * Each call makes a new fragment from the current values.
         */
        public HintDialogFragment build() {
            Bundle args = new Bundle();

            args.putInt("titleId", titleId);
            args.putInt("msgId", msgId);
            args.putInt("posBtnId", posBtnId);
            args.putInt("dialogId", dialogId);
            args.putBoolean("topElementId", topElement);

            HintDialogFragment fragment = new HintDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }
    }

    public interface HintDialogListener {

        void onHintDialog(int pressedButton, int dialogId);

        /**
         * Called from onStart with this fragment's proxy view.
         */
        void styleProxyDrawView(ProxyDrawView proxyDrawView, int dialogId);
    }
}
