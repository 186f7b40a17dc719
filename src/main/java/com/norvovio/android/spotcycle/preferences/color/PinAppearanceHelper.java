package com.norvovio.android.spotcycle.preferences.color;

import android.content.Context;
import android.graphics.Bitmap;

import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.android.spotcycle.preferences.preferences_pin.LegendPinRendererImpl;
import com.norvovio.android.spotcycle.preferences.preferences_pin.PieChartLegendPinRenderer;
import com.norvovio.android.spotcycle.preferences.preferences_pin.PieChartRoundLegendPinRenderer;
import com.norvovio.android.spotcycle.preferences.preferences_pin.RingLegendPinRenderer;
import com.norvovio.core.shared.PinMode;

/**
 * A class responsible for coordinating and saving the color for drawing a pin view
 */
public class PinAppearanceHelper {
    // the renderer that draws the pin with the values of this helper
    // the renderer is hooked to this class by calling attachToRenderer() function
    private LegendPinRendererImpl renderer;
    // pin style
    // 0 : pie chart round, 1 : pie chart,
    // 2 : ring style
    private int pinStyle;
    /**
     * Set only through setPinMode() and otherwise read only by toString(); it stays null in a
     * clone until setPinMode() is called.
     */
    private PinMode pinMode;
    /**
     * A color of 0 means "not loaded yet". The getter then reads preference slot 0 text, 1 bike, 2
     * dock or 3 background. A color really set to 0 is also reloaded from preferences on the next
     * get.
     */
    private int textColor;
    private int bikeColor;
    private int dockColor;
    private int backgroundColor;

    /**
     * -1 means "not loaded yet". The getter then reads the stored color position from the same
     * slot numbers as the colors.
     */
    private int textColorPosition = -1;
    private int bikeColorPosition = -1;
    private int dockColorPosition = -1;
    private int backgroundColorPosition = -1;

    /**
     * -1 means "not loaded yet". The getter then reads the stored shade position from the same
     * slot numbers.
     */
    private int textShadeColorPosition = -1;
    private int bikeShadeColorPosition = -1;
    private int dockShadeColorPosition = -1;
    private int backgroundShadeColorPosition = -1;

    private Context context;

    /**
     * Return a completely empty customized pin appearance helper profile.
     *
     * @param context        the context
     * @param createRenderer whether to create the renderer for the stored pin style
     */
    public PinAppearanceHelper(Context context, boolean createRenderer) {
        this.context = context;
        // Puts every field in its "not loaded" state so each getter reads its value from
        // preferences on first use.
        resetFields();
        // The flag of pin style is extracted from preferences
        pinStyle = SpotPreferences.getPinStyle();
        // Without a renderer, renderBitmap() returns null, and setPinMode(), attachToRenderer()
        // and setColorForPosition() throw NullPointerException.
        if (createRenderer) {
            createRenderer(pinStyle);
        }
    }

    /**
     * Clone the base helper
     *
     * @param base the helper to copy
     */
    public PinAppearanceHelper(PinAppearanceHelper base) {
        // Copies values as they stand, including the 0 / -1 "not loaded" markers. pinMode is not
        // copied. The clone gets its own renderer, which is not attached until attachToRenderer()
        // is called.
        textColor = base.textColor;
        bikeColor = base.bikeColor;
        dockColor = base.dockColor;
        backgroundColor = base.backgroundColor;
        textColorPosition = base.textColorPosition;
        bikeColorPosition = base.bikeColorPosition;
        dockColorPosition = base.dockColorPosition;
        backgroundColorPosition = base.backgroundColorPosition;
        textShadeColorPosition = base.textShadeColorPosition;
        bikeShadeColorPosition = base.bikeShadeColorPosition;
        dockShadeColorPosition = base.dockShadeColorPosition;
        backgroundShadeColorPosition = base.backgroundShadeColorPosition;
        this.context = base.context;
        this.pinStyle = base.pinStyle;
        createRenderer(pinStyle);
    }

    // =============================================================================================
    // Getters and setters
    // =============================================================================================
    public int getTextColor() {
        // Lazy load: the first call with an unset color replaces it with the stored one.
        if (textColor == 0) {
            textColor = SpotPreferences.getColor(0);
        }
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getBikeColor() {
        if (bikeColor == 0) {
            bikeColor = SpotPreferences.getColor(1);
        }
        return bikeColor;
    }

    public void setBikeColor(int bikeColor) {
        this.bikeColor = bikeColor;
    }

    public int getDockColor() {
        if (dockColor == 0) {
            dockColor = SpotPreferences.getColor(2);
        }
        return dockColor;
    }

    public void setDockColor(int dockColor) {
        this.dockColor = dockColor;
    }

    public int getBackgroundColor() {
        if (backgroundColor == 0) {
            backgroundColor = SpotPreferences.getColor(3);
        }
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColorPosition() {
        // Lazy load: the first call with -1 replaces it with the stored position.
        if (backgroundColorPosition == -1) {
            backgroundColorPosition = SpotPreferences.getColorPosition(3);
        }
        return backgroundColorPosition;
    }

    public void setBackgroundColorPosition(int backgroundColorPosition) {
        this.backgroundColorPosition = backgroundColorPosition;
    }

    public int getTextColorPosition() {
        if (textColorPosition == -1) {
            textColorPosition = SpotPreferences.getColorPosition(0);
        }
        return textColorPosition;
    }

    public void setTextColorPosition(int textColorPosition) {
        this.textColorPosition = textColorPosition;
    }

    public int getBikeColorPosition() {
        if (bikeColorPosition == -1) {
            bikeColorPosition = SpotPreferences.getColorPosition(1);
        }
        return bikeColorPosition;
    }

    public void setBikeColorPosition(int bikeColorPosition) {
        this.bikeColorPosition = bikeColorPosition;
    }

    public int getDockColorPosition() {
        if (dockColorPosition == -1) {
            dockColorPosition = SpotPreferences.getColorPosition(2);
        }
        return dockColorPosition;
    }

    public void setDockColorPosition(int dockColorPosition) {
        this.dockColorPosition = dockColorPosition;
    }

    public int getTextShadeColorPosition() {
        if (textShadeColorPosition == -1) {
            textShadeColorPosition = SpotPreferences.getShadePosition(0);
        }
        return textShadeColorPosition;
    }

    public void setTextShadeColorPosition(int textShadeColorPosition) {
        this.textShadeColorPosition = textShadeColorPosition;
    }

    public int getBikeShadeColorPosition() {
        if (bikeShadeColorPosition == -1) {
            bikeShadeColorPosition = SpotPreferences.getShadePosition(1);
        }
        return bikeShadeColorPosition;
    }

    public void setBikeShadeColorPosition(int bikeShadeColorPosition) {
        this.bikeShadeColorPosition = bikeShadeColorPosition;
    }

    public int getDockShadeColorPosition() {
        if (dockShadeColorPosition == -1) {
            dockShadeColorPosition = SpotPreferences.getShadePosition(2);
        }
        return dockShadeColorPosition;
    }

    public void setDockShadeColorPosition(int dockShadeColorPosition) {
        this.dockShadeColorPosition = dockShadeColorPosition;
    }

    public int getBackgroundShadeColorPosition() {
        if (backgroundShadeColorPosition == -1) {
            backgroundShadeColorPosition = SpotPreferences.getShadePosition(3);
        }
        return backgroundShadeColorPosition;
    }

    public void setBackgroundShadeColorPosition(int backgroundShadeColorPosition) {
        this.backgroundShadeColorPosition = backgroundShadeColorPosition;
    }

    /**
     * This is used to create a completely blank helper
     */
    public void resetFields() {
        textColor = 0;
        bikeColor = 0;
        dockColor = 0;
        backgroundColor = 0;

        textColorPosition = -1;
        bikeColorPosition = -1;
        dockColorPosition = -1;
        backgroundColorPosition = -1;

        textShadeColorPosition = -1;
        bikeShadeColorPosition = -1;
        dockShadeColorPosition = -1;
        backgroundShadeColorPosition = -1;
    }

    /**
     * Save the pin style to the preferences
     */
    public void savePinStyle(int pinStyle) {
        // Writes preferences only. The pinStyle field and the current renderer keep the old style.
        SpotPreferences.setPinStyle(pinStyle);
    }

    /**
     * Comes from preferences, not from the pinStyle field captured at construction.
     */
    public int getPinStyle() {
        return SpotPreferences.getPinStyle();
    }

    /**
     * Update current color positions to the preferences so they can be used on next reload of colors
     */
    public void saveColorPositions() {
        // Uses the getters, so unloaded positions are first read from preferences and then written
        // back unchanged. Arguments are value first, slot second.
        SpotPreferences.setColorPosition(getTextColorPosition(), 0);
        SpotPreferences.setColorPosition(getBikeColorPosition(), 1);
        SpotPreferences.setColorPosition(getDockColorPosition(), 2);
        SpotPreferences.setColorPosition(getBackgroundColorPosition(), 3);
    }

    /**
     * Save the current shade positions of the various colors to the preferences
     */
    public void saveShadePositions() {
        // Same slot order as saveColorPositions(): 0 text, 1 bike, 2 dock, 3 background.
        SpotPreferences.setShadePosition(getTextShadeColorPosition(), 0);
        SpotPreferences.setShadePosition(getBikeShadeColorPosition(), 1);
        SpotPreferences.setShadePosition(getDockShadeColorPosition(), 2);
        SpotPreferences.setShadePosition(getBackgroundShadeColorPosition(), 3);
    }

    /**
     * Save the updated color values to the preferences
     */
    public void saveColors() {
        // Unset colors are resolved through the getters before writing, so a 0 field is never
        // written as 0 unless the stored value is 0.
        SpotPreferences.setColor(getTextColor(), 0);
        SpotPreferences.setColor(getBikeColor(), 1);
        SpotPreferences.setColor(getDockColor(), 2);
        SpotPreferences.setColor(getBackgroundColor(), 3);
    }

    /**
     * Set pin mode flag to the renderer. This pushes the pin mode to the renderer
     *
     * @param pinMode the pin mode
     */
    public void setPinMode(PinMode pinMode) {
        this.pinMode = pinMode;
        // Requires a renderer. Each call changes which pin the next renderBitmap() draws.
        renderer.setPinMode(pinMode);
    }

    /**
     * Create the renderer for select pin style.
     *
     * @param pinStyleFlag flag of pin style
     */
    public void createRenderer(int pinStyleFlag) {
        // Any value other than 0, 1 or 2 leaves the renderer unchanged, either null or the
        // previous one.
        if (pinStyleFlag == 0) {
            renderer = new PieChartRoundLegendPinRenderer(context);
        } else if (pinStyleFlag == 1) {
            renderer = new PieChartLegendPinRenderer(context);
        } else if (pinStyleFlag == 2) {
            renderer = new RingLegendPinRenderer(context);
        }
    }

    /**
     * Hook our current helper with the renderer
     */
    public void attachToRenderer() {
        // Must be called after the final createRenderer(). A renderer created later has no link to
        // this helper.
        renderer.setPinAppearanceHelper(this);
    }

    /**
     * Render the current settings into a bitmap pinview
     */
    public Bitmap renderBitmap() {
        // Null when no renderer exists. Otherwise it is an immutable bitmap built from the
        // renderer's current pin image.
        return renderer == null ? null : Bitmap.createBitmap(renderer.renderPin());
    }

    /**
     * Set the color to specified position.
     *
     * @param color    the color
     * @param position the position:
     *                 text = 0;
     *                 bike = 1;
     *                 dock = 2;
     *                 background = 3;
     */
    public void setColorForPosition(int color, int position) {
        // Only pushes the color to the renderer for the preview. The helper's own color fields are
        // not changed. Positions outside 0..3 are ignored.
        switch (position) {
            case 0:
                //textcolor changed
                renderer.setTextColor(color);
                break;
            case 1:
                renderer.setBikeColor(color);
                break;
            case 2:
                renderer.setDockColor(color);
                break;
            case 3:
                //backgroundcolor changed
                renderer.setPinBackgroundColor(color);
                break;
            default:
                break;
        }
    }

    @Override
    public String toString() {
        // Prints raw fields, so values not yet loaded show as 0 or -1.
        return "CustomizedPinAppearanceHelper{" +
                "mPinStyle=" + pinStyle +
                ", mPinMode=" + pinMode +
                ", mTextColor=" + textColor +
                ", mBikeColor=" + bikeColor +
                ", mDockColor=" + dockColor +
                ", mBackgroundColor=" + backgroundColor +
                ", mTextColorPosition=" + textColorPosition +
                ", mBikeColorPosition=" + bikeColorPosition +
                ", mDockColorPosition=" + dockColorPosition +
                ", mBackgroundColorPosition=" + backgroundColorPosition +
                ", mTextShadeColorPosition=" + textShadeColorPosition +
                ", mBikeShadeColorPosition=" + bikeShadeColorPosition +
                ", mDockShadeColorPosition=" + dockShadeColorPosition +
                ", mBackgroundShadeColorPosition=" + backgroundShadeColorPosition +
                '}';
    }
}
