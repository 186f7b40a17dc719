/*
 * Lets the user pick a color and shade for one part of the pin and shows a live preview of the
 * result. onCreateDialog reads the shared dialog state from the host activity, reuses or clones a
 * PinAppearanceHelper kept in that state, sets up the picker with its shade slider, and renders
 * the previews. Each pick goes both to the helper's renderer and to the helper's own color and
 * position fields, and then the previews are redrawn. Save hands the helper to the customize
 * fragment. onPause writes the picker's positions back into the arguments, so a recreated dialog
 * reopens at the same place.
 */
package com.norvovio.android.spotcycle.preferences.color;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotPreferences;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.Logger;
import com.larswerkman.lobsterpicker.LobsterPicker;
import com.larswerkman.lobsterpicker.OnColorListener;
import com.larswerkman.lobsterpicker.adapters.BitmapColorAdapter;
import com.larswerkman.lobsterpicker.sliders.LobsterShadeSlider;

/**
 * Dialog that lets the user pick a color and shade for one part of the pin, with a live preview of the pins
 */
public class SelectColorDialogFragment extends DialogFragment {
    /**
     * The working copy that this dialog edits. It is stored in state.helper so a recreated dialog
     * picks up the same edits.
     */
    private PinAppearanceHelper helper;
    private CustomizePinFragment colorFragment;

    // UI Components
    LobsterPicker colorPicker;
    LobsterShadeSlider shadeSlider;
    ImageView onePinPreview;
    LinearLayout twoPinsPreview;
    ImageView bikePinPreview;
    TextView bikePinPreviewLabel;
    TextView dockPinPreviewLabel;
    ImageView dockPinPreview;

    /**
     * Activity-owned state that outlives this fragment. It holds the helper and the picker's color
     * and shade positions.
     */
    private SpotHomeActivity.ColorDialogState state;

    /**
     * The pin part being edited: 0 text, 1 bike, 2 dock, 3 background. It is read from the
     * arguments in onCreateDialog.
     */
    public int position;
    public boolean show2Pins;

    public SelectColorDialogFragment() {
    }

    /**
     * Every value goes into the arguments bundle, so the fragment keeps it when the system
     * recreates it. The title is a string resource id, which is passed to
     * AlertDialog.Builder.setTitle.
     */
    public static SelectColorDialogFragment newInstance(int title, int position, boolean show2Pins, int initialColorPosition, int initialShadePosition) {
        SelectColorDialogFragment frag = new SelectColorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("fragmentArgumentTitle", title);
        args.putInt("fragmentArgumentPosition", position);
        args.putBoolean("fragmentArgumentShow2Pins", show2Pins);
        args.putInt("fragmentArgumentInitialColorPosition", initialColorPosition);
        args.putInt("fragmentArgumentInitialShadePosition", initialShadePosition);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Assumes the host is a SpotHomeActivity whose state is a ColorDialogState; any other host
        // throws ClassCastException here.
        state = (SpotHomeActivity.ColorDialogState) ((SpotHomeActivity) getActivity()).getState();

        int title = getArguments().getInt("fragmentArgumentTitle");
        position = getArguments().getInt("fragmentArgumentPosition");
        show2Pins = getArguments().getBoolean("fragmentArgumentShow2Pins");

        HomeActivity homeActivity = (HomeActivity) getActivity();
        // The fragment that receives the helper when the user presses Save.
        colorFragment = (CustomizePinFragment) homeActivity.findFragment();

        // load the master view which holds lobster picker and shade slider
        View fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_color_picker, null);

        colorPicker = (LobsterPicker) fragmentView.findViewById(R.id.lobsterpicker);
        shadeSlider = (LobsterShadeSlider) fragmentView.findViewById(R.id.shadeslider);

        // load the layout with one pin preview view and the two pins preview
        onePinPreview = (ImageView) fragmentView.findViewById(R.id.one_pin_preview);
        twoPinsPreview = (LinearLayout) fragmentView.findViewById(R.id.two_pins_preview);

        // load the child sub views which actually draws the bike and dock pins.
        bikePinPreview = (ImageView) fragmentView.findViewById(R.id.bike_pin_preview);
        dockPinPreview = (ImageView) fragmentView.findViewById(R.id.dock_pin_preview);

        // load the labels for above pictures. This will be subsequently hidden when only 1 pin is shown
        bikePinPreviewLabel = (TextView) fragmentView.findViewById(R.id.bike_pin_preview_label);
        dockPinPreviewLabel = (TextView) fragmentView.findViewById(R.id.dock_pin_preview_label);

        // Turns each space in the dock label into a line break, so a two-word label is drawn on
        // two lines.
        String temp = dockPinPreviewLabel.getText().toString();
        dockPinPreviewLabel.setText(temp.replace(' ', '\n'));

        // assign the adapter that provides the custom colors palette images
        colorPicker.setColorAdapter(new BitmapColorAdapter(getContext(), R.drawable.spotcycle_pallete));

        // The argument values overwrite any positions already in the state. They are range-checked
        // further down before the picker uses them.
        state.colorPosition = getArguments().getInt("fragmentArgumentInitialColorPosition");
        state.shadePosition = getArguments().getInt("fragmentArgumentInitialShadePosition");

        if (show2Pins) {
            // show the 2 pin picture
            onePinPreview.setVisibility(View.INVISIBLE);
            twoPinsPreview.setVisibility(View.VISIBLE);
            bikePinPreview.setAdjustViewBounds(true);
            dockPinPreview.setAdjustViewBounds(true);
            bikePinPreviewLabel.setVisibility(View.VISIBLE);
            dockPinPreviewLabel.setVisibility(View.VISIBLE);
        } else {
            // show only 1 pin
            twoPinsPreview.setVisibility(View.INVISIBLE);
            onePinPreview.setVisibility(View.VISIBLE);
            onePinPreview.setAdjustViewBounds(true);
            bikePinPreviewLabel.setVisibility(View.INVISIBLE);
            dockPinPreviewLabel.setVisibility(View.INVISIBLE);
        }


        // Reusing the stored helper keeps unsaved edits across recreation. Cancel leaves
        // state.helper as it is; the customize fragment clears it before each opening.
        if (state.helper != null) {
            // Reuses the stored helper as is. It already has a renderer attached to it.
            helper = state.helper;
        } else {
            // Clone the base helper
            helper = new PinAppearanceHelper(state.getPinAppearanceHelper());
            // The copy constructor already built a renderer for the base helper's style. This call
            // replaces it with one for the style now in preferences, but only for flags 0, 1 and
            // 2; any other flag keeps the copied renderer.
            helper.createRenderer(SpotPreferences.getPinStyle());
            // Must come after createRenderer, because attachToRenderer links the helper to
            // whichever renderer is current at that moment.
            helper.attachToRenderer();
            state.helper = helper;
        }

        colorPicker.addDecorator(shadeSlider);

        // Set colors
        if (state.colorPosition >= 0 && state.colorPosition < colorPicker.getColorAdapter().size()) {
            colorPicker.setColorPosition(state.colorPosition);
        } else {
            state.colorPosition = 0;
            colorPicker.setColorPosition(state.colorPosition);
        }
        // Set shade
        if (state.shadePosition >= 0) {
            colorPicker.setShadePosition(state.shadePosition);
        } else {
            state.shadePosition = 0;
            colorPicker.setShadePosition(state.shadePosition);
        }

        // Draws the first preview from the helper's current values before any listener is
        // attached.
        updatePreviews();

        colorPicker.addOnColorListener(new ColorPickerListener());
        shadeSlider.addOnColorListener(new ShadeColorListener());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), DialogStyles.defaultStyle.getThemeResId());
        builder.setTitle(title);
        builder.setView(fragmentView);
        // Save passes the edited helper on. Cancel has no listener, so it only closes the dialog.
        builder.setPositiveButton(R.string.save_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                colorFragment.restoreSettings(helper);
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, null);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onCreateDialog reads these argument keys again, so a dialog recreated after a pause
        // restores the picker's last color and shade positions.
        getArguments().putInt("fragmentArgumentInitialColorPosition", colorPicker.getColorPosition());
        getArguments().putInt("fragmentArgumentInitialShadePosition", colorPicker.getShadePosition());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Both callbacks do the same three things in the same order. They push the color to the
     * renderer, record the color together with the picker and slider positions in the helper, and
     * then redraw the previews.
     */
    private class ColorPickerListener implements OnColorListener {

        @Override
        public void onColorChanged(int color) {
            Logger.logInfo("selectColorDialogFragmentTag", "ColorPicker color change" + color);
            helper.setColorForPosition(color, position);
            updateHelper(position, color,colorPicker.getColorPosition(),shadeSlider.getShadePosition());
            updatePreviews();
        }

        @Override
        public void onColorSelected(int color) {
            Logger.logInfo("selectColorDialogFragmentTag", "ColorPicker color selected" + color);
            helper.setColorForPosition(color, position);
            updateHelper(position, color,colorPicker.getColorPosition(),shadeSlider.getShadePosition());
            updatePreviews();
        }
    }

    /**
     * Changes while the slider is dragging are ignored. A selection only updates the helper's
     * fields and does not touch the renderer or redraw the previews.
     */
    private class ShadeColorListener implements OnColorListener {

        @Override
        public void onColorChanged(int color) {
        }

        @Override
        public void onColorSelected(int color) {
            Logger.logInfo("selectColorDialogFragmentTag", "Shade color selected" + color);
            updateHelper(position, color, colorPicker.getColorPosition(), shadeSlider.getShadePosition());
        }
    }

    /**
     * In two-pin mode one helper and one renderer produce both images, with the pin mode switched
     * before each render. In one-pin mode only positions 1 and 2 render; for positions 0 and 3 the
     * single preview is left unchanged. setPinMode needs a non-null renderer.
     */
    private void updatePreviews() {
        Logger.logInfo("selectColorDialogFragmentTag", "setBitmapToImageViews " + helper);
        if (show2Pins) {
            helper.setPinMode(PinMode.BIKE);
            Bitmap bitmap = helper.renderBitmap();
            bikePinPreview.setImageBitmap(bitmap);
            helper.setPinMode(PinMode.DOCK);
            bitmap = helper.renderBitmap();
            dockPinPreview.setImageBitmap(bitmap);
        } else if (position == 1) {
            helper.setPinMode(PinMode.BIKE);
            Bitmap bitmap = helper.renderBitmap();
            onePinPreview.setImageBitmap(bitmap);
        } else if (position == 2) {
            helper.setPinMode(PinMode.DOCK);
            Bitmap bitmap = helper.renderBitmap();
            onePinPreview.setImageBitmap(bitmap);
        }
    }

    // position: 0 text, 1 bike, 2 dock, 3 background
    private void updateHelper(int position, int color, int colorPosition, int shadePosition) {
        // Each position maps to its own set of three setters, and an unknown position changes
        // nothing. For example, position 2 with color position 5 and shade 3 sets the dock color,
        // a dock color position of 5 and a dock shade position of 3.
        switch (position) {
            case 0:
                helper.setTextColor(color);
                helper.setTextColorPosition(colorPosition);
                helper.setTextShadeColorPosition(shadePosition);
                break;
            case 1:
                helper.setBikeColor(color);
                helper.setBikeColorPosition(colorPosition);
                helper.setBikeShadeColorPosition(shadePosition);
                break;
            case 2:
                helper.setDockColor(color);
                helper.setDockColorPosition(colorPosition);
                helper.setDockShadeColorPosition(shadePosition);
                break;
            case 3:
                helper.setBackgroundColor(color);
                helper.setBackgroundColorPosition(colorPosition);
                helper.setBackgroundShadeColorPosition(shadePosition);
                break;
            default:
                break;
        }
    }
}
