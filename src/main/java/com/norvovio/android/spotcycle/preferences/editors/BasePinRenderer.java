/*
 * Builds the Google Maps marker bitmaps for bike-share stations. The constructor loads colors,
 * paints, offsets and artwork, then pre-renders base pins into stateBitmaps, keyed by sets of
 * PinState flags. createMarker turns a station and its PinOptions into one of those sets and
 * copies the matching base pin into a reusable bitmap sized by its dimensions. It then draws the
 * live availability ring with its count, or else the not-installed or out-of-service overlay, on
 * top. toMarkerOptions separately supplies lazily built mini-pin descriptors per PinLevel.
 * Subclasses customize through createPinBitmaps, computeOffsets and renderPin, which the
 * constructor calls in that order before any marker is drawn.
 */
package com.norvovio.android.spotcycle.preferences.editors;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.ui.shape.ArcProgressShape;
import com.norvovio.core.ui.shape.ProgressShapeBase;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.widgets.MarkerStyle;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BasePinRenderer implements MarkerStyle {

    private static final PointF haloOffset = ORIGIN;

    protected MarkerIcon markerBuilder;
    protected Bitmap decorationBitmap;
    private BitmapDescriptor emptyIcon;
    private BitmapDescriptor halfIcon;
    private BitmapDescriptor fullIcon;
    private BitmapDescriptor outOfServiceIcon;
    protected Context context;
    protected float density;
    private PointF suggestedOffset;
    protected PointF keyShadowOffset, shadowOffset;
    protected PointF notInstalledOffset;
    /**
     * Reusable output bitmaps keyed by (width, height), created on first use by obtainBitmap; a
     * marker icon returned by createMarker shares its bitmap with every later marker of the same
     * size.
     */
    protected Map<Pair<Integer, Integer>, Bitmap> bitmapCache;
    protected RectF iconBounds, outOfServiceBounds;
    protected Bitmap notInstalledBitmap;
    protected ProgressShapeBase ringGauge;
    protected int bikeColor, dockColor, miniPinColor;
    protected Paint fillPaint, outOfServicePaint, textPaint, bikeRingPaint, dockRingPaint, outlinePaint;
    private Paint haloPaint;
    protected PointF bikeKeyOffset, favoriteOffset, selectedOffset;
    /**
     * Base pins keyed by the exact set of PinState flags; createMarker looks up a freshly built
     * EnumSet, so every combination it can build must have been stored here by the constructor.
     */
    protected Map<Set<PinState>, Bitmap> stateBitmaps;
    protected Paint backgroundPaint;
    protected float ringWidth;

    protected BasePinRenderer(Context context, int pinIconResource, ProgressShapeBase ringGauge) {
        this.context = context;
        
        Resources resources = context.getResources();

        // Density and ring width are read first because every scaled offset and bound computed
        // below depends on them.
        density = resources.getDisplayMetrics().density;
        ringWidth = resources.getDimension(R.dimen.bikes_docks_ring_width);

        bikeKeyOffset = scalePoint(SAMPLE_POINT, density);

        stateBitmaps = new HashMap<>();

        notInstalledBitmap = ViewUtils.getTintedBitmap(context, R.drawable.pin_fill_ni, R.color.pin_not_installed_dash);

        bikeColor = SpotPreferences.getColor(1);
        dockColor = SpotPreferences.getColor(2);
        miniPinColor = SpotPreferences.getColor(3);

        fillPaint = ViewUtils.createBitmapPaint();
        int textColor = SpotPreferences.getColor(0);

        textPaint = ViewUtils.createTextPaint(textColor, 12, density);
        bikeRingPaint = ViewUtils.createFillPaint(bikeColor);
        dockRingPaint = ViewUtils.createFillPaint(dockColor);

        outlinePaint = ViewUtils.createFillPaint(miniPinColor);

        suggestedOffset = scalePoint(CENTER_POINT, density);

        haloPaint = ViewUtils.createFillPaint(resources.getColor(R.color.suggested_station_halo));

        markerBuilder = new MarkerIcon();

        float shadowPad = resources.getDimension(R.dimen.station_decoration_extra_width);

        keyShadowOffset = new PointF(shadowPad, bikeKeyOffset.y);
        shadowOffset = new PointF(shadowPad, 0);

        decorationBitmap = BitmapFactory.decodeResource(resources, R.drawable.station_decoration);

        iconBounds = new RectF(
                ICON_BOUNDS.left * density,
                ICON_BOUNDS.top * density,
                ICON_BOUNDS.right * density,
                ICON_BOUNDS.bottom * density
        );

        notInstalledOffset = new PointF(iconBounds.left, iconBounds.top);

        // A stroke is centered on its path, so insetting the oval by half the ring width keeps the
        // whole stroke inside ICON_BOUNDS; with a ring width of 6 the oval shrinks by 3 on each
        // side.
        float inset = ringWidth / 2;
        outOfServiceBounds = new RectF(
                ICON_BOUNDS.left * density + inset,
                ICON_BOUNDS.top * density + inset,
                ICON_BOUNDS.right * density - inset,
                ICON_BOUNDS.bottom * density - inset
        );

        outOfServicePaint = ViewUtils.createStrokePaint(resources.getColor(R.color.pin_out_of_service_ring), ringWidth);

        this.ringGauge = ringGauge;

        // This inset holds only until createMarker, which overwrites it for gauges that are not
        // ArcProgressShape.
        this.ringGauge.setInnerInset(ringWidth);

        // createPinBitmaps must run before computeOffsets, which reads the bitmap sizes, and both
        // must run before renderPin, which reads selectedOffset and bikeKeyOffset; these
        // overridable calls run before any subclass constructor body.
        PinBitmaps pinBitmaps = createPinBitmaps(pinIconResource);

        computeOffsets(pinBitmaps);

        // pre-render a pin bitmap for each state set
        List<PinState> states = new ArrayList<>(EnumSet.allOf(PinState.class));
        for (List<PinState> statePermutation : CoreUtils.permutations(states)) {
            EnumSet<PinState> stateSet = CoreUtils.enumSetOf(PinState.class, statePermutation);
            stateBitmaps.put(stateSet, renderPin(pinBitmaps, stateSet));
        }
    }

    protected PinBitmaps createPinBitmaps(int pinIconResource) {
        PinBitmaps pinBitmaps = new PinBitmaps();
        Resources resources = context.getResources();

        pinBitmaps.pinBackground = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_station_bkd);
        pinBitmaps.pinShadow = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_station_shadow);
        pinBitmaps.shadowPosition = scalePoint(NAN_X_POINT, density);

        pinBitmaps.pinOffset = scalePoint(ORIGIN_ALIAS, density);
        pinBitmaps.favoriteBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_pin_station_favorite);
        pinBitmaps.favoriteBadgeOffset = scalePoint(NAN_X_POINT_28, density);

        pinBitmaps.inServiceBitmap = ViewUtils.getTintedBitmap(context, pinIconResource, R.color.pin_in_service);
        pinBitmaps.notInServiceBitmap = ViewUtils.getTintedBitmap(context, pinIconResource, R.color.pin_not_in_service);

        // Two tinted copies of the same selection artwork, one in the bike color and one in the
        // dock color; renderPin picks between them by the BIKE flag.
        pinBitmaps.selectedBitmap = ViewUtils.loadSelectedBitmap(context, R.drawable.ic_pin_station_marker_selected, bikeColor);
        pinBitmaps.selectedBikeBitmap = ViewUtils.loadSelectedBitmap(context, R.drawable.ic_pin_station_marker_selected, dockColor);
        pinBitmaps.selectedHaloOffset = scalePoint(haloOffset, density);

        return pinBitmaps;
    }

    protected void computeOffsets(PinBitmaps pinBitmaps) {
        float selectedXInset = (pinBitmaps.selectedBitmap.getWidth() - pinBitmaps.inServiceBitmap.getWidth()) / 2.0f;
        // The selected artwork is larger than the body, so the body is centered horizontally and
        // pushed down; a 60x72 selection over a 48x48 body gives an offset of (6, 19).
        float selectedBottomInset = (pinBitmaps.selectedBitmap.getHeight() - pinBitmaps.inServiceBitmap.getHeight()) * 0.7916667f;

        selectedOffset = new PointF(selectedXInset, selectedBottomInset);
        favoriteOffset = ORIGIN;
    }

    // NaN, MIN_VALUE and MAX_VALUE are placement markers and are not scaled
    protected static PointF scalePoint(PointF point, float scale) {
        float x, y;

        // Example: (2, NaN) at density 3 becomes (6, NaN), so the NaN keeps its centering meaning
        // for drawLayer.
        if (Float.isNaN(point.x) || (point.x == Float.MIN_VALUE) || (point.x == Float.MAX_VALUE)) {
            x = point.x;
        } else {
            x = point.x * scale;
        }

        if (Float.isNaN(point.y) || (point.y == Float.MIN_VALUE) || (point.y == Float.MAX_VALUE)) {
            y = point.y;
        } else {
            y = point.y * scale;
        }

        return new PointF(x, y);
    }

    /**
     * The canvas is sized to the selection artwork when SELECTED is set and to the body otherwise,
     * plus the bike-key offset. Layers are then drawn back to front: the key background, shadow,
     * selection, body and favorite badge.
     */
    protected Bitmap renderPin(PinBitmaps pinBitmaps, Set<PinState> stateSet) {
        final Bitmap icon;

        if (stateSet.contains(PinState.SELECTED)) {
            icon = pinBitmaps.selectedBitmap;
        } else if (stateSet.contains(PinState.IN_SERVICE)) {
            icon = pinBitmaps.inServiceBitmap;
        } else {
            icon = pinBitmaps.notInServiceBitmap;
        }

        PointF pinOffset = stateSet.contains(PinState.SELECTED) ? selectedOffset : ORIGIN;
        PointF keyOffset = stateSet.contains(PinState.BIKE_KEY) ? bikeKeyOffset : ORIGIN;

        // A 48x48 body with a bike-key offset of (0, 12) yields a 48x60 canvas, so the key
        // background has room above the pin.
        Bitmap bitmap = Bitmap.createBitmap((int) (icon.getWidth() + keyOffset.x), (int) (icon.getHeight() + keyOffset.y), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        drawBackground(canvas);

        if (stateSet.contains(PinState.BIKE_KEY)) {
            // The key background is drawn first, so every later layer paints over it.
            drawLayer(canvas, ORIGIN, ORIGIN, pinBitmaps.pinBackground, MAX_X_MIN_Y);
        }

        drawLayer(canvas, pinOffset, keyOffset, pinBitmaps.pinShadow, pinBitmaps.shadowPosition);

        if (stateSet.contains(PinState.SELECTED)) {
            // The bike-colored selection artwork is used in bike mode and the dock-colored one
            // otherwise.
            Bitmap selectedBitmap = stateSet.contains(PinState.BIKE) ? pinBitmaps.selectedBitmap : pinBitmaps.selectedBikeBitmap;
            drawLayer(canvas, ORIGIN, keyOffset, selectedBitmap, pinBitmaps.selectedHaloOffset);
        }

        Bitmap layerBitmap = stateSet.contains(PinState.IN_SERVICE) ? pinBitmaps.inServiceBitmap : pinBitmaps.notInServiceBitmap;
        drawLayer(canvas, pinOffset, keyOffset, layerBitmap, pinBitmaps.pinOffset);

        if (stateSet.contains(PinState.FAVORITE)) {
            drawLayer(canvas, pinOffset, keyOffset, pinBitmaps.favoriteBitmap, pinBitmaps.favoriteBadgeOffset);
        }

        return bitmap;
    }

    /**
     * A null layer is skipped, which lets subclasses drop layers by nulling their PinBitmaps
     * fields. Each coordinate of layerPosition is either a marker, where NaN centers, MIN_VALUE
     * pins to the start and MAX_VALUE pins to the end, or a plain offset added to betweenOffset.
     */
    protected void drawLayer(Canvas canvas, PointF betweenOffset, PointF bottomOffset, Bitmap layer, PointF layerPosition) {
        float x, y;

        if (layer == null) {
            return;
        }

        float width = canvas.getWidth();
        float layerWidth = layer.getWidth();

        if (Float.isNaN(layerPosition.x)) {
            // place it horizontally centered
            x = (width / 2) - (layerWidth / 2);
        } else if (layerPosition.x == Float.MIN_VALUE) {
            // place near the left side
            x = betweenOffset.x;
        } else if (layerPosition.x == Float.MAX_VALUE) {
            // place near the right side
            x = width - layerWidth + (bottomOffset.x / 2);
        } else {
            // explicit offset from the left side
            x = betweenOffset.x + layerPosition.x;
        }

        // The usable height excludes both offsets, and layers start below the larger of them. For
        // a canvas 100 high with offsets of 10 and 6 and a layer 40 high, a centered layer lands
        // at 10 + 42 - 20 = 32.
        float height = canvas.getHeight() - betweenOffset.y - bottomOffset.y;
        float layerHeight = layer.getHeight();
        float offsetY = Math.max(betweenOffset.y, bottomOffset.y);

        if (Float.isNaN(layerPosition.y)) {
            // place it vertically centered
            y = offsetY + (height / 2) - (layerHeight / 2);
        } else if (layerPosition.y == Float.MIN_VALUE) {
            // place near the top
            y = offsetY;
        } else if (layerPosition.y == Float.MAX_VALUE) {
            // place near the bottom
            y = offsetY + height - layerHeight;
        } else {
            y = offsetY + layerPosition.y;
        }

        canvas.drawBitmap(layer, x, y, fillPaint);
    }

    @Override
    public BitmapDescriptor toMarkerOptions(PinLevel pinLevel) {
        // Each level's descriptor is built once per renderer and then reused. The first three
        // levels are tinted with the mini-pin color, and any other level gets the untinted
        // out-of-service icon.
        switch (pinLevel) {
            case High:
                if (fullIcon == null) {
                    Drawable holdIcon = context.getResources().getDrawable(R.drawable.mini_pin_full);
                    holdIcon.setColorFilter(miniPinColor, PorterDuff.Mode.SRC_ATOP);

                    fullIcon = BitmapDescriptorFactory.fromBitmap(ViewUtils.drawableToBitmap(holdIcon));
                }

                return fullIcon;
            case Medium:
                if (halfIcon == null) {
                    Drawable holdIcon = context.getResources().getDrawable(R.drawable.mini_pin_half);
                    holdIcon.setColorFilter(miniPinColor, PorterDuff.Mode.SRC_ATOP);

                    halfIcon = BitmapDescriptorFactory.fromBitmap(ViewUtils.drawableToBitmap(holdIcon));
                }

                return halfIcon;
            case Low:
                if (emptyIcon == null) {
                    Drawable holdIcon = context.getResources().getDrawable(R.drawable.mini_pin_empty);
                    holdIcon.setColorFilter(miniPinColor, PorterDuff.Mode.SRC_ATOP);

                    emptyIcon = BitmapDescriptorFactory.fromBitmap(ViewUtils.drawableToBitmap(holdIcon));
                }

                return emptyIcon;
            default:
                if (outOfServiceIcon == null) {
                    outOfServiceIcon = BitmapDescriptorFactory.fromBitmap(ViewUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.mini_pin_out_of_service)));
                }

                return outOfServiceIcon;
        }
    }

    @Override
    public MarkerIcon createMarker(Station station, PinOptions options) {
        final boolean isBike = options.getMode() == PinMode.BIKE;
        final boolean isNotInstalled = station.isNotInstalled();
        final boolean isOutOfService = station.isOutOfService();
        final boolean isInService = station.isInService();

        // The SELECTED flag, and later the selection offset and the enlarged size in
        // RoundPinRenderer, follow isDockAvailable.
        final boolean isSelected = options.isDockAvailable();
        final boolean isSelectable = options.isSelectable();
        // The bike key and the highlight halo apply only to in-service stations.
        final boolean shouldShowBikeKey = options.isBikeAvailable() && station.isBikeKeyDispenser() && isInService;
        final boolean isHighlighted = options.isHighlighted() && isInService;

        final float scale = options.getScale();

        EnumSet<PinState> stateSet = EnumSet.noneOf(PinState.class);

        CoreUtils.addIf(stateSet, isBike, PinState.BIKE);
        CoreUtils.addIf(stateSet, isInService, PinState.IN_SERVICE);
        CoreUtils.addIf(stateSet, shouldShowBikeKey, PinState.BIKE_KEY);
        CoreUtils.addIf(stateSet, isSelected, PinState.SELECTED);
        CoreUtils.addIf(stateSet, isSelectable, PinState.FAVORITE);

        final PointF pinOffset = isSelectable ? favoriteOffset : ORIGIN;
        final PointF selectedOffset = isSelected ? this.selectedOffset : ORIGIN;
        final PointF keyOffset = shouldShowBikeKey ? bikeKeyOffset : ORIGIN;
        final PointF suggestedPointOffset = isHighlighted ? suggestedOffset : ORIGIN;
        final PointF scaledCenterPoint = isHighlighted ? scalePoint(CENTER_POINT, density) : ORIGIN;

        // This lookup relies on the constructor having stored a bitmap for this exact flag
        // combination.
        final Bitmap baseBitmap = stateBitmaps.get(stateSet);

        // The halo offset is added on both sides. A 40-wide base at scale 1.5 with an offset of 8
        // gives 60 + 16 = 76.
        int width = (int) (baseBitmap.getWidth() * scale) + (int) (suggestedPointOffset.x * 2);
        int height = (int) (baseBitmap.getHeight() * scale) + (int) (suggestedPointOffset.y * 2);

        // The bitmap may be shared with earlier markers of the same size, so it is cleared below
        // before drawing.
        Bitmap bitmap = obtainBitmap(width, height);

        Canvas canvas = new Canvas(bitmap);
        // Scaling first lets everything below be drawn in unscaled base-pin coordinates.
        canvas.scale(scale, scale);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        drawBackground(canvas);

        if (isHighlighted) {
            // The halo circle is centered on the base pin, shifted by the halo margin, and its
            // radius is half the output bitmap's pixel width.
            canvas.drawCircle(
                    suggestedPointOffset.x + ((float) baseBitmap.getWidth() / 2),
                    suggestedPointOffset.y + ((float) baseBitmap.getHeight() / 2),
                    (float) canvas.getWidth() / 2,
                    haloPaint
            );
        }

        if (options.isClustered() && decorationBitmap != null) {
            drawLayer(canvas, ORIGIN, ORIGIN, decorationBitmap, MIN_POINT);
        }

        drawLayer(canvas, ORIGIN, ORIGIN, baseBitmap, scaledCenterPoint);
        // Shifts the origin onto the pin body, so the overlay below is drawn in body coordinates.
        canvas.translate(pinOffset.x + selectedOffset.x,
                pinOffset.y + selectedOffset.y + keyOffset.y);

        // Exactly one overlay is drawn: the not-installed dashes win over out of service, and only
        // a station that is neither gets the ring and count.
        if (isNotInstalled) {
            drawLayer(canvas, ORIGIN, ORIGIN, notInstalledBitmap, notInstalledOffset);
        } else if (isOutOfService) {
            canvas.drawOval(outOfServiceBounds, outOfServicePaint);
        } else {
            float xPos = ORIGIN.x;
            float yPos = ORIGIN.y;

            if (isHighlighted) {
                xPos += suggestedPointOffset.x;
                yPos += suggestedPointOffset.y;
            }
            // A filled circle 2 pixels wider than the icon bounds backs the ring in the mini-pin
            // color.
            canvas.drawCircle(iconBounds.centerX() + xPos, iconBounds.centerY() + yPos, (iconBounds.width() / 2) + 2, outlinePaint);
            // The gauge draws from its own origin, so the canvas moves to the icon's top-left; the
            // translate after it undoes only the icon part and keeps the halo shift for the text.
            canvas.translate(xPos + iconBounds.left, yPos + iconBounds.top);

            float bikePercent = isBike ? station.getBikesPercent() : station.getDocksPercent();
            Paint sweepPaint = isBike ? bikeRingPaint : dockRingPaint;

            ringGauge.setProgress(bikePercent);
            // The gauge instance is shared across calls, and its progress, size or inset is reset
            // on each marker.
            if (ringGauge instanceof ArcProgressShape) {
                ringGauge.resize(iconBounds.width(), iconBounds.height());
            } else {
                ringGauge.setInnerInset(iconBounds.width());
            }
            ringGauge.applyPaint(sweepPaint);
            ringGauge.draw(canvas, sweepPaint);

            canvas.translate(-iconBounds.left, -iconBounds.top);

            String quantityText = Integer.toString(isBike ? station.getBikesAvailable() : station.getDocksAvailable());
            float centerX = iconBounds.centerX();
            float centerY = iconBounds.centerY();
            float cringe = 0.53125f;
            float guh = 0.375f;
            // The text is shifted left by cringe times its width and down by guh times its size. A
            // 20-pixel-wide count starts 10.625 left of center, and with a text size of 24 the
            // baseline sits 9 below center.
            canvas.drawText(quantityText, centerX + (-textPaint.measureText(quantityText) * cringe), centerY + (textPaint.getTextSize() * guh), textPaint);
        }

        // The same MarkerIcon instance is returned on every call, so its icon is replaced by the
        // next marker. The anchor is the bottom center, or 0.8 of the height when the halo margin
        // extends below the pin.
        return markerBuilder
                .setAnchorX(0.5f)
                .setAnchorY(isHighlighted ? 0.8f : 1.0f)
                .setIcon(bitmap);
    }

    /**
     * Returns a cached bitmap for the exact (width, height) pair, creating and storing it on the
     * first request; callers get shared pixels, not a fresh bitmap.
     */
    protected Bitmap obtainBitmap(int width, int height) {
        if (bitmapCache == null) {
            bitmapCache = new HashMap<>();
        }
        Pair<Integer, Integer> key = Pair.create(width, height);
        Bitmap bitmap = bitmapCache.get(key);

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, ICON_CONFIG);
            bitmapCache.put(key, bitmap);
        }

        return bitmap;
    }

    /**
     * backgroundPaint is not assigned in these renderers, so this draws nothing unless a subclass
     * sets it.
     */
    protected void drawBackground(Canvas canvas) {
        if (backgroundPaint != null) {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        }
    }

    /**
     * Independent flags whose combination selects one pre-rendered base pin.
     */
    protected enum PinState {
        BIKE,
        IN_SERVICE,
        BIKE_KEY,
        SELECTED,
        FAVORITE
    }

    /**
     * Artwork and placement points handed from createPinBitmaps to renderPin; each point uses the
     * scalePoint placement markers.
     */
    protected static class PinBitmaps {
        public Bitmap pinBackground;
        public Bitmap pinShadow;
        public PointF shadowPosition;

        public Bitmap inServiceBitmap, notInServiceBitmap;
        public PointF pinOffset;

        public Bitmap favoriteBitmap;
        public PointF favoriteBadgeOffset;

        public Bitmap selectedBitmap, selectedBikeBitmap;
        public PointF selectedHaloOffset;
    }
}
