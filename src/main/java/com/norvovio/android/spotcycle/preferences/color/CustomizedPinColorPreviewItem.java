/*
 * A list row that shows a color's name and a color swatch. The two child views are assigned by the
 * CustomizedPinColorPreviewItem_ subclass after it inflates its layout, and that subclass then
 * calls bind. The setters write both the field and the view at once, so they work only after those
 * views are bound.
 */
package com.norvovio.android.spotcycle.preferences.color;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomizedPinColorPreviewItem
        extends RelativeLayout {

    private Context context;
    public int colorName;
    public int colorID;

    TextView nameText;
    View colorPreview;

    public CustomizedPinColorPreviewItem(Context context) {
        super(context);
        this.context = context;
    }

    public CustomizedPinColorPreviewItem(Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    public void bind() {
        if (colorName != 0) {
            this.nameText.setText(colorName);
        }
        if (colorID != 0){
            int mColor = android.support.v4.content.ContextCompat.getColor(this.context, this.colorID);
            // A GradientDrawable background keeps its shape and only changes its fill; any other
            // background is replaced by a flat color.
            if (this.colorPreview.getBackground() instanceof GradientDrawable) {
                ((GradientDrawable) this.colorPreview.getBackground()).setColor(mColor);
            } else {
                this.colorPreview.setBackgroundColor(mColor);
            }
        }
    }
    public void setColorName(int name){
        this.colorName = name;
        this.nameText.setText(this.colorName);
    }
    public void setColorID(int colorID){
        this.colorID = colorID;
        // The swatch background is cast without a check, so it has to be a GradientDrawable; only
        // its fill color changes.
        GradientDrawable bgShape = (GradientDrawable) colorPreview.getBackground();
        bgShape.setColor(this.colorID);
    }
}
