/*
 * Draws a progress value as a filled pie wedge inside a square. The square's side comes from
 * setInnerInset, and the paint comes from applyPaint instead of from the paint passed to draw.
 */
package com.norvovio.android.spotcycle.preferences.pie;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.norvovio.core.ui.shape.ProgressShapeBase;
import com.norvovio.core.util.CoreUtils;

public class PieChartSlice extends ProgressShapeBase {
    @Override
    public void applyPaint(Paint p) {
        this.paint = p;
    }

    @Override
    public void setInnerInset(float inset) {
        diameter = inset;
    }

    private float fraction;

    @Override
    public void setProgress(float f) {
        fraction = f;
    }

    private float diameter;
    private Paint paint;

    @Override
    public void draw(Canvas canvas, Paint paint) {
        if (fraction != 0.0f) {
            // The fraction is scaled to degrees and swept clockwise from 270, the top, so 0.25
            // gives a 90-degree wedge; a zero fraction draws nothing.
            float clamped = CoreUtils.clamp(0.0f, 360.0f, fraction * 360.0f);
            final RectF rectf = new RectF();
            rectf.set(0.0f, 0.0f, diameter, diameter);
            canvas.drawArc(rectf, 270.0f, clamped, true, this.paint);
        }
    }
}
