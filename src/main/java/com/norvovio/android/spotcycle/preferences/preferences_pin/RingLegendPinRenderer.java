/*
 * Renders a legend preview pin with an arc ring in place of a pie slice. It draws the tinted
 * marker, a background disc and a ring at 0.3 progress sized to the pin area, then the label. The
 * mode stored by setPinMode is read at draw time to choose between the bike and dock paints.
 */
package com.norvovio.android.spotcycle.preferences.preferences_pin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.norvovio.android.spotcycle.R;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.ui.shape.ArcProgressShape;

public class RingLegendPinRenderer extends LegendPinRendererImpl {

  private ArcProgressShape ring;
  private PinMode pinMode;

  public RingLegendPinRenderer(Context context) {
    super(context);

    // The ring's inset is the ring-width dimension resource, which is already in pixels.
    float strokeWidth = context.getResources().getDimension(R.dimen.bikes_docks_ring_width);
    ring = new ArcProgressShape();
    ring.setInnerInset(strokeWidth);
  }

  @Override
  public void setPinMode(PinMode pinMode) {
    this.pinMode = pinMode;
  }

  @Override
  public Bitmap renderPin() {
    basicBitmap = getBasicBitmap();

    Bitmap renderedBmp = Bitmap.createBitmap(basicBitmap.getWidth(),
        basicBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(renderedBmp);
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    canvas.drawBitmap(basicBitmap, 0, 0, null);
    canvas.drawCircle(pinBounds.centerX(), pinBounds.centerY(),
        pinBounds.width()/2 + 2, backgroundPaint);

    canvas.translate(pinBounds.left, pinBounds.top);
    ring.setProgress(0.3f);
    // The ring is sized on every render to the pixel pin area, e.g. 48 by 48 px at density 2.0,
    // and is drawn from the translated origin.
    ring.resize(pinBounds.width(), pinBounds.height());
    // pinMode stays null until setPinMode is called, and null or any mode other than BIKE takes
    // the dock paint.
    if (pinMode == PinMode.BIKE) {
      ring.draw(canvas, bikePaint);
    } else {
      ring.draw(canvas, dockPaint);
    }
    canvas.translate(-pinBounds.left, -pinBounds.top);

    float xOffset = pinBounds.centerX() - 0.53125f * textPaint.measureText(labelText);
    float yOffset = pinBounds.centerY() + 0.375f * textPaint.getTextSize();
    canvas.drawText(labelText, xOffset, yOffset, textPaint);

    return renderedBmp;
  }

}
