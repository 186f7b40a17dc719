/*
 * Renders a legend preview pin into a new bitmap in layers. First comes the tinted station-marker
 * drawable, then a background disc over the pin area, then a pie slice fixed at 0.3 progress, then
 * the label on top. setPinMode gives the slice the bike paint for BIKE and the dock paint for any
 * other mode, so the slice colour depends on the last mode set before renderPin.
 */
package com.norvovio.android.spotcycle.preferences.preferences_pin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.preferences.pie.PieChartSlice;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.util.ViewUtils;

public class PieChartLegendPinRenderer extends LegendPinRendererImpl {
  private PieChartSlice pieChart;

  public PieChartLegendPinRenderer(Context context) {
    super(context);

    float radius = pinBounds.width();
    pieChart = new PieChartSlice();
    pieChart.setInnerInset(radius);
  }

  @Override
  public void setPinMode(PinMode pinMode) {
    if (pinMode == PinMode.BIKE)
      pieChart.applyPaint(bikePaint);
    else
      pieChart.applyPaint(dockPaint);
  }

  @Override
  public Bitmap renderPin() {
    basicBitmap = getBasicBitmap();

    Bitmap renderedBmp = Bitmap.createBitmap(basicBitmap.getWidth(),
        basicBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(renderedBmp);
    // A bitmap created as ARGB_8888 is cleared to fully transparent so that areas outside the
    // marker shape stay see-through.
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

    canvas.drawBitmap(basicBitmap, 0, 0, null);
    // The disc radius is half the pin width plus 2 px. With a 48 px area that gives 26 px, so the
    // disc reaches 2 px past the area on every side.
    canvas.drawCircle(pinBounds.centerX(), pinBounds.centerY(),
        pinBounds.width()/2 + 2, backgroundPaint);

    // The slice is drawn in coordinates relative to pinBounds, so the origin moves to its top-left
    // corner. The origin is moved back before the label, which uses absolute coordinates.
    canvas.translate(pinBounds.left, pinBounds.top);
    pieChart.setProgress(0.3f);
    pieChart.draw(canvas, getDefaultPinPaint());

    canvas.translate(-pinBounds.left, -pinBounds.top);
    //Canvas coordinates origin is top-left corner.
    float xOffset = pinBounds.centerX() - 0.53125f * textPaint.measureText(labelText);
    float yOffset = pinBounds.centerY() + 0.375f * textPaint.getTextSize();
    canvas.drawText(labelText, xOffset, yOffset, textPaint);

    return renderedBmp;
  }

  @Override
  public Bitmap getBasicBitmap() {
    return ViewUtils.getTintedBitmap(context,
        R.drawable.ic_pin_station_marker, R.color.pin_in_service);
  }

}
