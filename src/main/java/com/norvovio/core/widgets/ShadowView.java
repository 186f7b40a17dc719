/*
 * Vertical layout that, once its XML children are inflated, adds a full-width strip holding a
 * shadow drawable. The strip goes above the content when shadowGravity is 0 and below it
 * otherwise, and its height comes from shadowElevation.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norvovio.core.R;

public class ShadowView extends LinearLayout {

    private final int gravity;

    private final float elevation;

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShadowView);
        // Defaults to 1, shadow below, when the attribute is absent.
        this.gravity = a.getInt(R.styleable.ShadowView_shadowGravity, 1);
        this.elevation = a.getDimension(R.styleable.ShadowView_shadowElevation, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        LinearLayout shadowLayout = new LinearLayout(context);
        // gravity 0 puts the shadow above the content, anything else below it
        int bgDrawableId = gravity == 0
                ? R.drawable.shadow_up
                : R.drawable.shadow_down;
        shadowLayout.setBackgroundDrawable(context.getResources().getDrawable(bgDrawableId));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) this.elevation);
        this.setOrientation(LinearLayout.VERTICAL);
        // Inflated children are already counted here, so the end index places the strip after
        // them.
        this.addView(shadowLayout, gravity == 0 ? 0 : getChildCount(),
                layoutParams);
    }

    public float getShadowElevation() {
        return elevation;
    }

}
