/*
 * Edits how map pins look: the pin style (circle, pie or ring), four colors, and two legend
 * previews rendered with the current settings. A PinAppearanceHelper holds the working settings.
 * It is parked in the activity's ColorDialogState on pause so that a rebuilt view reuses it. Style
 * taps save the style and rebuild the renderer, color taps open a SelectColorDialogFragment, and
 * restoreSettings swaps in a helper built from a given one. The reset button asks for confirmation
 * before defaults are applied. Pressing back persists colors and positions, and it rebuilds the
 * widgets config when configChanged was set.
 */
package com.norvovio.android.spotcycle.preferences.color;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.preferences.MapLegendRenderableStationListItem;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.ui.AlertDialogFragment2;
import com.norvovio.core.ui.BackKeyListener;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.ui.StateFragment;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.UiHelper;

public class CustomizePinFragment extends StateFragment<SpotHomeActivity, SpotHomeActivity.ColorDialogState> implements AbstractActivity.OkCancelListener, BackKeyListener {

    TextView pinsHeader;
    TextView styleHeader;
    TextView colorsHeader;
    ImageButton circleButton;
    ImageButton pieButton;
    ImageButton ringButton;
    CustomizedPinColorPreviewItem textColorItem;
    CustomizedPinColorPreviewItem bikeColorItem;
    CustomizedPinColorPreviewItem dockColorItem;
    CustomizedPinColorPreviewItem backgroundColorItem;
    MapLegendRenderableStationListItem dockLegendItem;
    MapLegendRenderableStationListItem bikeLegendItem;
    Button resetButton;

    /**
     * Id of the reset-colors confirmation, so results of other ok/cancel dialogs are told apart.
     */
    private static final int RESET_COLORS_DIALOG_ID = 300;

    /**
     * Working settings, shared with mState so that a recreated view picks up the same helper
     * instance.
     */
    private PinAppearanceHelper settings;

    public static CustomizePinFragment newInstance() {
        return new CustomizePinFragment_();
    }

    /**
     * Runs after the view fields are assigned. Every field is dereferenced here or in updateStyle
     * without a null check, so all of them must be bound.
     */
    public void initViews() {
        // set color themes
        final DialogStyles.DialogStyle style = DialogStyles.defaultStyle;
        final Resources res = style.getResources(getContext());
        final int headerTextColor = res.getColor(R.color.section_header_text_light);
        styleHeader.setTextColor(headerTextColor);
        colorsHeader.setTextColor(headerTextColor);
        pinsHeader.setTextColor(headerTextColor);

        // Reuses the helper held in the state if there is one; otherwise it creates a helper and
        // shares it with the state right away.
        settings = mState.getPinAppearanceHelper();
        if (settings == null) {
            settings = new PinAppearanceHelper(getCoreApplication(), true);
            mState.setPinAppearanceHelper(settings);
        }
        // init default color views
        textColorItem.setColorName(R.string.PIECHART_COLOR_CHOOSER_COLOR_TEXT);
        textColorItem.setColorID(settings.getTextColor());
        bikeColorItem.setColorName(R.string.PIECHART_COLOR_CHOOSER_COLOR_BIKE);
        bikeColorItem.setColorID(settings.getBikeColor());
        dockColorItem.setColorName(R.string.PIECHART_COLOR_CHOOSER_COLOR_DOCK);
        dockColorItem.setColorID(settings.getDockColor());
        backgroundColorItem.setColorName(R.string.PIECHART_COLOR_CHOOSER_COLOR_PIN_BACKGROUND);
        backgroundColorItem.setColorID(settings.getBackgroundColor());
        // init style icons
        circleButton.setAdjustViewBounds(true);
        circleButton.setImageResource(com.norvovio.android.spotcycle.R.drawable.pin_style_circle);
        pieButton.setAdjustViewBounds(true);
        pieButton.setImageResource(com.norvovio.android.spotcycle.R.drawable.pin_style_pie);
        ringButton.setAdjustViewBounds(true);
        ringButton.setImageResource(com.norvovio.android.spotcycle.R.drawable.pin_style_stroke);
        // init from settings
        this.updateStyle(settings.getPinStyle());
        // By now updateStyle has built the renderer from the stored style and drawn both legends
        // for the first time.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = getResources().getString(R.string.PIECHART_COLOR_CHOOSER_COLORS_RESET_CONFIRMATION);
                // RESET_COLORS_DIALOG_ID tags this confirmation, so onOkCancelResult acts only on
                // this dialog's answer.
                UiHelper.showOkCancelDialog(getBaseActivity(), 0, msg, R.string.ok_btn, R.string.cancel_btn, true, RESET_COLORS_DIALOG_ID);
            }
        });
        // Upper-cases whatever label the layout gave the button.
        String title = (String) this.resetButton.getText();
        resetButton.setText(title.toUpperCase());
        // SRC_ATOP tints only the opaque pixels of the existing background, so the button keeps
        // its shape and takes the button color.
        resetButton.getBackground().setColorFilter(res.getColor(R.color.normal_button_background_color), PorterDuff.Mode.SRC_ATOP);
        resetButton.setTextColor(res.getColor(R.color.normal_button_text_color));
    }

    @Override
    public void onStart() {
        super.onStart();
        this.mActivity.setActionBarVisible(false);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // Hands the current helper back to the state, because restoreSettings or initViews may
        // have replaced the one stored there.
        mState.setPinAppearanceHelper(this.settings);
    }

    @Override
    protected void prepareOptionsMenu(Menu menu) {
        mActivity.setHomeAsUp(true);
        mActivity.setTitle(R.string.PIECHART_COLOR_CHOOSER_VIEW_TITLE);
        // This local shadows the settings field; it holds the search menu item, which is hidden on
        // this screen when present.
        MenuItem settings = this.mActivity.getSearchMenuItem();
        if (settings != null) {
            settings.setVisible(false);
        }
    }

    // 0 = circle, 1 = pie, 2 = ring
    private void updateStyle(int style) {
        // Gives the chosen style's button the bordered background and clears the other two. A
        // value outside 0 to 2 leaves every button unchanged but still rebuilds the renderer with
        // that value.
        final Drawable drawableSelected = DialogStyles.defaultStyle.getResources(getContext()).getDrawable(R.drawable.bordered_shape);
        if (style == 0) {
            circleButton.setBackgroundDrawable(drawableSelected);
            pieButton.setBackgroundResource(0);
            ringButton.setBackgroundResource(0);
        } else if (style == 1) {
            circleButton.setBackgroundResource(0);
            pieButton.setBackgroundDrawable(drawableSelected);
            ringButton.setBackgroundResource(0);
        } else if (style == 2) {
            circleButton.setBackgroundResource(0);
            pieButton.setBackgroundResource(0);
            ringButton.setBackgroundDrawable(drawableSelected);
        }
        // The renderer is recreated for the new style and attached before the legends are redrawn
        // through it.
        settings.createRenderer(style);
        settings.attachToRenderer();
        refreshLegends();
    }

    /**
     * The subclass calls this from touch listeners on the three style buttons; a button not among
     * them only sets the flag.
     */
    void onStyleClicked(View view) {
        // set flag to trigger restart so styles get applied
        mState.configChanged = true;
        if (view == circleButton) {
            settings.savePinStyle(0);
            updateStyle(0);
        } else if (view == pieButton) {
            settings.savePinStyle(1);
            updateStyle(1);
        } else if (view == ringButton) {
            settings.savePinStyle(2);
            updateStyle(2);
        }
    }

    /**
     * Opens the chooser with the same type index order as applyColor: 0 text, 1 bike, 2 dock, 3
     * background. Only text and background pass true for gray shades, and the row's stored color
     * and shade positions go in as the dialog's starting selection.
     */
    void onColorClicked(View v) {
        if (v == textColorItem) {
            this.showColorDialog(R.string.PIECHART_COLOR_CHOOSER_COLOR_TEXT, 0, true, this.settings.getTextColorPosition(), this.settings.getTextShadeColorPosition());
        } else if (v == bikeColorItem) {
            this.showColorDialog(R.string.PIECHART_COLOR_CHOOSER_COLOR_BIKE, 1, false, this.settings.getBikeColorPosition(), this.settings.getBikeShadeColorPosition());
        } else if (v == dockColorItem) {
            this.showColorDialog(R.string.PIECHART_COLOR_CHOOSER_COLOR_DOCK, 2, false, this.settings.getDockColorPosition(), this.settings.getDockShadeColorPosition());
        } else if (v == backgroundColorItem) {
            this.showColorDialog(R.string.PIECHART_COLOR_CHOOSER_COLOR_PIN_BACKGROUND, 3, true, this.settings.getBackgroundColorPosition(), this.settings.getBackgroundShadeColorPosition());
        }
    }

    /**
     * Only the reset confirmation (RESET_COLORS_DIALOG_ID) is handled, and only its positive
     * button acts.
     */
    @Override
    public void onOkCancelResult(AlertDialogFragment2 fragment2, int res, int dialogId) {
        // reset colors
        if (dialogId == RESET_COLORS_DIALOG_ID && res == Dialog.BUTTON_POSITIVE) {
            // reset settings
            settings.resetFields();
            // Colors are read back from SpotPreferences after clearing, so each row and the helper
            // receive whatever getColor returns for indexes 0 to 3 at that point.
            SpotPreferences.clearColors();
            final int textColor = SpotPreferences.getColor(0);
            final int bikeColor = SpotPreferences.getColor(1);
            final int dockColor = SpotPreferences.getColor(2);
            final int bgColor = SpotPreferences.getColor(3);
            // The rows are updated before the helper, so the legend redraws inside applyColor
            // still use the helper's old colors. The refreshLegends call after setColorForPosition
            // is what shows the reset colors.
            applyColor(textColor, 0);
            applyColor(bikeColor, 1);
            applyColor(dockColor, 2);
            applyColor(bgColor, 3);
            settings.setColorForPosition(textColor, 0);
            settings.setColorForPosition(bikeColor, 1);
            settings.setColorForPosition(dockColor, 2);
            settings.setColorForPosition(bgColor, 3);

            this.refreshLegends();
            mState.configChanged = true;
        }
    }

    /**
     * Both legends render through the one shared helper, which is switched to bike mode and then
     * to dock mode; it is left in dock mode afterwards.
     */
    private void refreshLegends() {
        this.bikeLegendItem.setItem(R.string.settings_map_legend_bike_in_service, legendBitmap(PinMode.BIKE));
        this.dockLegendItem.setItem(R.string.settings_map_legend_dock_in_service, legendBitmap(PinMode.DOCK));
    }

    /**
     * Sets the pin mode first, because renderBitmap draws whichever mode the helper was last
     * given.
     */
    private Bitmap legendBitmap(PinMode mode) {
        settings.setPinMode(mode);
        return settings.renderBitmap();
    }

    /**
     * colorType, grayShades and the two positions go to the dialog unchanged. This method only
     * clears mState.helper and shows the dialog under a fixed tag.
     */
    void showColorDialog(final int titleId, int colorType, boolean grayShades, final int colorGroupIndex, final int colorIndex) {
        mState.helper = null;
        final SelectColorDialogFragment dlg = SelectColorDialogFragment.newInstance(titleId, colorType, grayShades, colorGroupIndex, colorIndex);
        FragmentManager fm = getFragmentManager();
        dlg.show(fm, "selectColorDialogFragmentTag");
    }

    /**
     * Builds a new working helper from the given one, creates its renderer for its stored style,
     * shares it with the state, repaints the four rows and attaches the renderer.
     */
    public void restoreSettings(PinAppearanceHelper settings) {
        this.settings = new PinAppearanceHelper(settings);
        this.settings.createRenderer(this.settings.getPinStyle());
        mState.setPinAppearanceHelper(this.settings);
        this.applyColor(this.settings.getTextColor(), 0);
        this.applyColor(this.settings.getBackgroundColor(), 3);
        this.applyColor(this.settings.getBikeColor(), 1);
        this.applyColor(this.settings.getDockColor(), 2);
        this.settings.attachToRenderer();
        // Comes after attachToRenderer, so the final legends are drawn with the restored helper
        // attached.
        refreshLegends();
        // Flagged so that leaving the screen rebuilds the widgets config.
        this.mState.configChanged = true;
    }

    @Override
    public boolean onBackKeyPressed() {
        // Drops the shared helper so that the next initViews creates a fresh one, then persists
        // colors, color positions and shade positions.
        mState.setPinAppearanceHelper(null);
        this.settings.saveColors();
        this.settings.saveColorPositions();
        this.settings.saveShadePositions();
        // In this class, style taps, a confirmed reset and restoreSettings set configChanged; when
        // it is set, the widgets config is rebuilt.
        if (mState.configChanged) {
            Logger.logWarning("CustomizePinFragment", "config will change");
            this.getCoreApplication().getWidgetsConfig().rebuild();
        }
        return false;
    }

    // index: 0 = text, 1 = bike, 2 = dock, 3 = background
    private void applyColor(int color, int index) {
        // The index follows the order used by onColorClicked. Any other value updates no row but
        // still redraws the legends.
        switch (index) {
            case 0:
                textColorItem.setColorID(color);
                break;
            case 1:
                bikeColorItem.setColorID(color);
                break;
            case 2:
                dockColorItem.setColorID(color);
                break;
            case 3:
                backgroundColorItem.setColorID(color);
                break;
        }
        this.refreshLegends();
    }
}
