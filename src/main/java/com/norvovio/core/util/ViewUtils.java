package com.norvovio.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.ui.view2.ItemView;

import java.util.List;

/**
 * Static helpers for views, bitmaps and paints. Every method that takes a view does nothing for a
 * null view. Tinting without an explicit mode uses {@link PorterDuff.Mode#SRC_IN}, which keeps the
 * image's alpha and replaces its colour.
 */
public class ViewUtils {

    private static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    private ViewUtils() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ----- visibility, size and layout -----

    /**
     * VISIBLE or GONE.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * VISIBLE or INVISIBLE: unlike setVisible, a hidden view keeps its space in the layout.
     */
    public static void setShown(View view, boolean shown) {
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public static void setToolbarVisible(Toolbar toolbar, boolean visible) {
        setVisible(toolbar, visible);
    }

    public static void setViewEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Shows the string resource when textResId is not 0, else the given text (which may be null).
     */
    public static void setText(TextView view, int textResId, CharSequence text) {
        if (view == null) {
            return;
        }
        if (textResId != 0) {
            view.setText(textResId);
        } else {
            view.setText(text);
        }
    }

    public static void setHeight(View view, int height) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = obtainLayoutParams(view);
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setWidth(View view, int width) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = obtainLayoutParams(view);
        params.width = width;
        view.setLayoutParams(params);
    }

    private static ViewGroup.LayoutParams obtainLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return params;
    }

    /**
     * Sets the layout gravity (for a view inside a FrameLayout or LinearLayout) and puts the margin
     * on the side(s) the gravity names; the margins of the other sides are set to 0. For example
     * Gravity.BOTTOM with 48 gives bottomMargin 48 and topMargin 0.
     */
    public static void setLayoutGravityAndMargin(View view, int gravity, int margin) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        }
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            margins.topMargin = vertical == Gravity.TOP ? margin : 0;
            margins.bottomMargin = vertical == Gravity.BOTTOM ? margin : 0;
            margins.leftMargin = horizontal == Gravity.LEFT ? margin : 0;
            margins.rightMargin = horizontal == Gravity.RIGHT ? margin : 0;
        }
        view.setLayoutParams(params);
    }

    /**
     * Inflates one row per item from layoutResId into parent (appended after its current
     * children) and binds it with ItemView.setItem. The layout's root view must implement
     * ItemView for the item type.
     */
    @SuppressWarnings("unchecked")
    public static <T> void populateList(ViewGroup parent, int layoutResId, List<T> items) {
        if (parent == null || items == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        for (T item : items) {
            View row = inflater.inflate(layoutResId, parent, false);
            ((ItemView<T>) row).setItem(item);
            parent.addView(row);
        }
    }

    public static void hideSoftKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void removeGlobalLayoutListener(View view,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (view == null || listener == null) {
            return;
        }
        ViewTreeObserver observer = view.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }

    // ----- screen -----

    /**
     * Height of the system status bar in pixels, from the platform's status_bar_height dimension;
     * 0 when the platform has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The shorter side of the screen in pixels, so the value is the same in portrait and landscape.
     */
    public static float getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Colours the status bar (Lollipop and later; earlier versions have no coloured status bar).
     */
    public static void applyStatusBarColor(Activity activity, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }

    // ----- bitmaps and drawables -----

    /**
     * Draws the view as it is laid out now into a new bitmap of its size. Null when the view has
     * no size yet.
     */
    public static Bitmap captureView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static Drawable getTintedDrawable(Context context, int drawableResId, int colorResId) {
        return getTintedDrawable(context, drawableResId, colorResId, DEFAULT_TINT_MODE);
    }

    /**
     * A mutated copy of the drawable, so other users of the same resource keep their colours.
     */
    public static Drawable getTintedDrawable(Context context, int drawableResId, int colorResId,
            PorterDuff.Mode mode) {
        return tint(context, drawableResId, ContextCompat.getColor(context, colorResId), mode);
    }

    public static Bitmap getTintedBitmap(Context context, int drawableResId, int colorResId) {
        return getTintedBitmap(context, drawableResId, colorResId, DEFAULT_TINT_MODE);
    }

    public static Bitmap getTintedBitmap(Context context, int drawableResId, int colorResId,
            PorterDuff.Mode mode) {
        return drawableToBitmap(getTintedDrawable(context, drawableResId, colorResId, mode));
    }

    /**
     * Like getTintedBitmap, but colorValue is a colour (ARGB), not a colour resource.
     */
    public static Bitmap loadSelectedBitmap(Context context, int drawableResId, int colorValue) {
        return drawableToBitmap(tint(context, drawableResId, colorValue, DEFAULT_TINT_MODE));
    }

    private static Drawable tint(Context context, int drawableResId, int color, PorterDuff.Mode mode) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        if (drawable == null) {
            return null;
        }
        drawable = drawable.mutate();
        drawable.setColorFilter(color, mode);
        return drawable;
    }

    /**
     * Draws the drawable (with its colour filter) into a new bitmap of its intrinsic size; a
     * drawable without an intrinsic size (a colour, a shape) gets 1 px in that dimension.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales the bitmap to fit inside the rect, keeping its aspect ratio. For example, a 100x50
     * bitmap and a 40x40 rect give 40x20.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, RectF bounds) {
        float ratio = Math.min(bounds.width() / bitmap.getWidth(), bounds.height() / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return scaleBitmap(bitmap, width, height);
    }

    /**
     * The colour resource with its alpha replaced by alpha (0..1). For example 0.8 gives alpha 204.
     */
    public static int getColorWithAlpha(Context context, float alpha, int colorResId) {
        int color = ContextCompat.getColor(context, colorResId);
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    // ----- paints -----

    /**
     * Anti-aliased and filtered, for drawing bitmaps.
     */
    public static Paint createBitmapPaint() {
        return new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * Anti-aliased, filling shapes with color.
     */
    public static Paint createFillPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }

    /**
     * Anti-aliased, drawing outlines of the given width in color.
     */
    public static Paint createStrokePaint(int color, float strokeWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * Anti-aliased text of size sp scaled by density (pixels per dp). For example 12 at density
     * 2.0 gives a 24 px text size.
     */
    public static Paint createTextPaint(int color, float sp, float density) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setColor(color);
        paint.setTextSize(sp * density);
        return paint;
    }
}
