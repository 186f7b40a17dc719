package com.norvovio.core.widgets;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from the maximum size down to the minimum size (both in
 * pixels), until it fits the width of its lines. When the text does not fit even at the minimum
 * size it is ellipsized at the end, unless setAddEllipsis(false) leaves the ellipsize setting to
 * the caller.
 */
public class WLTextView extends TextView {

    private static final float STEP_PX = 1f;

    private float minTextSize;
    private float maxTextSize;
    private boolean addEllipsis = true;

    public WLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Until the limits are set the text keeps the size it was inflated with.
        maxTextSize = getTextSize();
        minTextSize = maxTextSize;
    }

    public void setAddEllipsis(boolean addEllipsis) {
        this.addEllipsis = addEllipsis;
        refitText(getWidth());
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        refitText(getWidth());
    }

    public void setMaxTextSize(float maxTextSize) {
        this.maxTextSize = maxTextSize;
        refitText(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            refitText(w);
        }
    }

    private void refitText(int viewWidth) {
        // Called from the super constructor through onTextChanged before the sizes are set.
        if (maxTextSize <= 0 || viewWidth <= 0) {
            return;
        }
        int lines = Math.max(1, getMaxLines());
        float available = (float) (viewWidth - getCompoundPaddingLeft() - getCompoundPaddingRight()) * lines;
        if (available <= 0) {
            return;
        }
        CharSequence text = getText();
        float lowest = Math.min(minTextSize > 0 ? minTextSize : maxTextSize, maxTextSize);
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        float width = paint.measureText(text, 0, text.length());
        while (width > available && size - STEP_PX >= lowest) {
            size -= STEP_PX;
            paint.setTextSize(size);
            width = paint.measureText(text, 0, text.length());
        }
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (addEllipsis) {
            setEllipsize(width > available ? TextUtils.TruncateAt.END : null);
        }
    }
}
