/*
 * Text field that shows a clear icon in its right compound-drawable slot while it has focus and
 * text, and empties itself when that icon is tapped. In initView it registers itself as its own
 * touch, focus and text listener. The public touch and focus setters therefore only store the
 * caller's listeners, which onTouch and onFocusChange forward to. Text edits and focus changes
 * both drive setClearIconVisible, and a tap that clears the text notifies the optional
 * OnTextClearedListener.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public class ClearableEditText extends EditText
        implements TextWatcher, View.OnFocusChangeListener, View.OnTouchListener {

    private Drawable clearIcon;
    private View.OnTouchListener userTouchListener;
    private View.OnFocusChangeListener userFocusListener;
    private OnTextClearedListener clearListener;

    public interface OnTextClearedListener {
        public void onTextCleared();
    }

    public void setOnTextClearedListener(OnTextClearedListener listener) {
        this.clearListener = listener;
    }

    public ClearableEditText(Context context) {
        super(context);
        initView();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * The real listener slot already holds this view; the caller's listener is kept here and
     * called from onTouch.
     */
    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        userTouchListener = onTouchListener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        userFocusListener = onFocusChangeListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean tapped = false;
        // Index 2 is the right-hand drawable, which is non-null only while setClearIconVisible has
        // shown the icon.
        Drawable compoundDrawables = getCompoundDrawables()[2];
        if (compoundDrawables != null && event.getAction() == MotionEvent.ACTION_UP) {
            // A hit is any x inside the icon's width, measured left of the right padding: with
            // width 300, padding 16 and a 48-wide icon, x above 236 clears.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight()
                    - clearIcon.getIntrinsicWidth());
            if (tappedX) {
                // the up event is consumed only when it hit the clear icon
                tapped = true;
                setText("");

                // notify any listeners that the text has been cleared
                if (null != clearListener) {
                    clearListener.onTextCleared();
                }
            }
        } else if (userTouchListener != null) {
            // Only when the icon is hidden or the event is not an up does the caller's own
            // listener see it.
            tapped = userTouchListener.onTouch(view, event);
        }
        return tapped;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus shows the icon only if text is present; losing focus always hides it.
        if (hasFocus) {
            setClearIconVisible(hasText(getText()));
        } else {
            setClearIconVisible(false);
        }
        if (userFocusListener != null) {
            userFocusListener.onFocusChange(view, hasFocus);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Edits made while unfocused leave the icon hidden, matching the focus rule.
        if (isFocused()) {
            setClearIconVisible(hasText(s));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void initView() {
        // A right drawable supplied by the layout becomes the icon; otherwise a framework drawable
        // named ic_clear is looked up.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            //noinspection deprecation
            clearIcon = getResources().getDrawable(getDefaultClearIconId());
        }
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set to the
        // intrinsic size here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // Calls go to super because the overrides only record the caller's listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    private int getDefaultClearIconId() {
        int id = getResources().getIdentifier("ic_clear", "drawable", "android");
        // getIdentifier returns 0 when no drawable by that name exists.
        if (id == 0) {
            // Fall back to a built-in framework drawable.
            id = android.R.drawable.presence_offline;
        }
        return id;
    }

    protected void setClearIconVisible(boolean visible) {
        // Rebuilds all four slots, keeping left, top and bottom and swapping only the right one.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1],
                visible ? clearIcon : null, getCompoundDrawables()[3]);
    }

    public static boolean hasText(CharSequence text) {
        return !isEmpty(text);
    }

    public static boolean isEmpty(CharSequence text) {
        return (text == null || text.length() == 0);
    }
}
