package com.norvovio.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.norvovio.core.AppResources;

/**
 * Vertical LinearLayout that adds a strip with a shadow drawable before or after its inflated
 * children.
 */
public class ShadowView extends LinearLayout {

    private final int gravity;

    private final float elevation;

    public ShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AppResources.Styleable.ShadowView);
        // The defaults put the shadow below and give a strip of zero height.
        this.gravity = a.getInt(AppResources.Styleable.ShadowView_shadowGravity, 1);
        this.elevation = a.getDimension(AppResources.Styleable.ShadowView_shadowElevation, 0);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Context context = getContext();
        LinearLayout shadowLayout = new LinearLayout(context);
        // gravity 0 puts the shadow above the content, anything else below it
        int bgDrawableId = gravity == 0
                ? AppResources.Drawable2.shadow_up
                : AppResources.Drawable2.shadow_down;
        shadowLayout.setBackgroundDrawable(context.getResources().getDrawable(bgDrawableId));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, (int) this.elevation);
        this.setOrientation(LinearLayout.VERTICAL);
        // Index 0 places the strip first. getChildCount appends it after the children inflated
        // from XML.
        this.addView(shadowLayout, gravity == 0 ? 0 : getChildCount(),
                layoutParams);
    }

    public float getShadowElevation() {
        return elevation;
    }

}
