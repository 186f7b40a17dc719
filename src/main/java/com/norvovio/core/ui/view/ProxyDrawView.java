/*
 * Redraws an anchor view, or a bitmap given with it, at the anchor's window position, and can add
 * a tinted action icon placed relative to it. setView records the anchor, reads its window
 * location and listens for global layouts, which refreshes the location whenever the anchor moves.
 * onDraw then paints at that location shifted up by the status bar height. Anchor and bitmap are
 * held weakly, so once either is collected the view draws nothing for it.
 */
package com.norvovio.core.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.norvovio.core.R;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * A view that draws another view (or a bitmap of it) at that view's position in the window,
 * optionally with an action icon placed relative to it.
 */
public class ProxyDrawView extends View implements ViewTreeObserver.OnGlobalLayoutListener {

    private WeakReference<View> anchorView;
    private WeakReference<Bitmap> anchorBitmap;

    private Bitmap actionIcon;
    private int actionAlign;

    private int statusBarHeight;

    /**
     * The anchor's last known position in window coordinates, x then y. The same array is reused
     * across calls.
     */
    private int[] location;
    private float verticalSpacing;
    private Paint tintPaint;

    public ProxyDrawView(Context context) {
        super(context);
        init();
    }

    public ProxyDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        tintPaint = new Paint();
        // SRC_IN keeps each pixel's alpha but replaces its color with the filter color, which
        // turns the anchor bitmap into a flat silhouette.
        tintPaint.setColorFilter(new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN));
        statusBarHeight = ViewUtils.getStatusBarHeight(getContext());

        location = new int[2];
        verticalSpacing = getContext().getResources()
                .getDimension(R.dimen.vertical_top_bottom_spacing);
    }

    public void setView(View anchor, Bitmap anchorBitmap) {

        View oldView = this.anchorView != null ? this.anchorView.get() : null;
        Bitmap oldBitmap =
                this.anchorBitmap != null ? this.anchorBitmap.get() : null;

        // Passing the same anchor and bitmap again does nothing, so the layout listener is never
        // added twice.
        if (oldView != anchor || oldBitmap != anchorBitmap) {

            if (anchor != null) {
                anchor.getLocationInWindow(location);
                anchor.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }

            // The old anchor is unhooked so its layouts stop moving this view's drawing.
            ViewUtils.removeGlobalLayoutListener(oldView, this);

            this.anchorView = new WeakReference<View>(anchor);
            this.anchorBitmap = new WeakReference<Bitmap>(anchorBitmap);

            invalidate();
        }
    }

    public void setAction(int iconId, int color, int align) {
        // An icon id of 0 removes the icon.
        actionIcon = iconId == 0 ?
                null :
                ViewUtils.getTintedBitmap(getContext(), iconId, color);
        actionAlign = align;
        invalidate();
    }

    @Override
    public void onGlobalLayout() {

        View view = anchorView != null ? anchorView.get() : null;
        if (view != null) {
            // Layout can move the anchor, so its position is read again and a redraw is requested.
            view.getLocationInWindow(location);
            invalidate();

            Logger.log("ProxyDrawView",
                    "onGlobalLayout mLocationInWindow=" + Arrays.toString(location));
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override protected void onDraw(Canvas canvas) {
        Logger.log("ProxyDrawView", "onDraw");

        View view = anchorView != null ? anchorView.get() : null;
        Bitmap bitmap = anchorBitmap != null ? anchorBitmap.get() : null;

        if (view != null || bitmap != null) {

            float x = location[0];
            float y = location[1] - statusBarHeight;

            // alignments 2 and 3 draw the anchor bitmap tinted
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, x, y,
                        actionAlign == 2 || actionAlign == 3 ? tintPaint : null);
            } else if (view != null) {
                // The view draws at its own origin, so the canvas is moved to the anchor's
                // position and then moved back afterwards.
                canvas.translate(x, y);
                view.draw(canvas);
                canvas.translate(-x, -y);
            }

            // Alignments 0 to 3 need the anchor view's size, so the icon is skipped without it.
            if (actionIcon != null && (view != null || actionAlign < 0 || actionAlign > 3)) {

                float ax = 0;
                float ay = 0;

                // Example: anchor 100 wide, icon 24x24, spacing 16. Align 0 gives ax = 50 - 12 =
                // 38 and ay = -16 - 24 = -40, which centres the icon above the anchor with a gap.
                if (actionAlign == 0) {
                    ax = view.getMeasuredWidth() / 2.0f - actionIcon.getWidth() / 2.0f;
                    ay = -verticalSpacing - actionIcon.getHeight();
                } else if (actionAlign == 1) {
                    ax = view.getMeasuredWidth() / 2.0f - actionIcon.getWidth() / 2.0f;
                    ay = view.getMeasuredHeight() / 2.0f - actionIcon.getHeight() / 2.0f;
                } else if (actionAlign == 2 ||
                        actionAlign == 3) {
                    ax = view.getMeasuredWidth() / 2.0f - actionIcon.getWidth() / 2.0f;
                    ay = verticalSpacing - actionIcon.getHeight() / 2.0f;
                }
                // Alignments outside 0 to 3 leave both offsets at 0, which puts the icon's corner
                // on the anchor's top-left.
                canvas.drawBitmap(actionIcon, x + ax, y + ay, null);
            }
        }
    }

}
