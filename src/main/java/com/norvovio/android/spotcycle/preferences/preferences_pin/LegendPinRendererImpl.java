/*
 * Holds the state that every legend pin preview shares: a pin area converted from dp to pixels,
 * plus text, background, bike and dock paints taken from a PinAppearanceHelper. Subclasses
 * override setPinMode and renderPin to paint a pin into a bitmap from these paints and pinBounds.
 * The setters change the colour of the existing paint objects, so the next renderPin call draws
 * with the new colours.
 */
package com.norvovio.android.spotcycle.preferences.preferences_pin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.preferences.color.PinAppearanceHelper;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.util.ViewUtils;

public class LegendPinRendererImpl extends ImageView {
  protected Paint textPaint;
  protected Paint backgroundPaint;
  protected Paint bikePaint;
  protected Paint dockPaint;
  protected Context context;
  protected final String labelText = "7";

  protected RectF pinBounds;
  protected Bitmap basicBitmap;

  public LegendPinRendererImpl(Context context) {
    super(context);
    this.context = context;

    float density = this.context.getResources().getDisplayMetrics().density;

    // PIN_BOUNDS is in dp, and each edge is multiplied by the screen density. At density 2.0 the
    // area becomes (8, 8, 56, 56) px, which is 48 px wide with its centre at (32, 32).
    pinBounds = new RectF(PIN_BOUNDS.left * density, PIN_BOUNDS.top * density,
        PIN_BOUNDS.right * density, PIN_BOUNDS.bottom * density);

    origin = new PointF(pinBounds.left, pinBounds.top);

    colors = new PinAppearanceHelper(this.context, false);

    textPaint = ViewUtils.createTextPaint(colors.getTextColor(), TEXT_SP_SIZE, density);

    backgroundPaint = ViewUtils.createFillPaint(colors.getBackgroundColor());
    bikePaint = ViewUtils.createFillPaint(colors.getBikeColor());
    dockPaint = ViewUtils.createFillPaint(colors.getDockColor());
  }

  public void setPinAppearanceHelper(PinAppearanceHelper pinHelper) {
    // The text paint is built again from the helper's text colour at TEXT_SP_SIZE and the current
    // density. The other three paints keep their objects and only change colour.
    textPaint = ViewUtils.createTextPaint(pinHelper.getTextColor(), TEXT_SP_SIZE,
            context.getResources().getDisplayMetrics().density);

    backgroundPaint.setColor(pinHelper.getBackgroundColor());
    bikePaint.setColor(pinHelper.getBikeColor());
    dockPaint.setColor(pinHelper.getDockColor());
  }

  public void setPinMode(PinMode pinMode) {
    //No-op
  }

  public Bitmap renderPin() {
    return null;
  }

  public Bitmap getBasicBitmap() {
    return ViewUtils.getTintedBitmap(context,
        R.drawable.ic_pin_station_marker, R.color.pin_in_service);
  }

  public Paint getDefaultPinPaint() {
    return ViewUtils.createFillPaint(ContextCompat.getColor(context, R.color.pin_background_color));
  }

  private static final PointF ORIGIN = new PointF(0, 0);
  private static final PointF ZERO_POINT = ORIGIN;
  /**
   * Pin area in dp: a 24 dp square set 4 dp in from the top-left corner. The constructor converts
   * it to pixels.
   */
  private static final RectF PIN_BOUNDS = new RectF(4, 4, 28, 28);
  private static final float TEXT_SP_SIZE = 12.0F;
  private PointF origin;
  private PinAppearanceHelper colors;

  public void setTextColor(int textColor) {
    textPaint.setColor(textColor);
  }

  public void setPinBackgroundColor(int pinBackgroundColor) {
    backgroundPaint.setColor(pinBackgroundColor);
  }

  public void setBikeColor(int bikeColor) {
    bikePaint.setColor(bikeColor);
  }

  public void setDockColor(int dockColor) {
    dockPaint.setColor(dockColor);
  }
}
