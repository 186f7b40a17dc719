/*
 * Binds CustomizePinFragment to its layout. onCreate registers this fragment on its own notifier.
 * onCreateView inflates the customize-pin layout unless the superclass returned a view.
 * onViewCreated fires the notifier, and its callback assigns all thirteen view fields, attaches
 * handlers and calls initViews. The four color rows send clicks to onColorClicked, and the three
 * style buttons send touch events to onStyleClicked. findViewById searches the kept root view,
 * which onDestroyView clears.
 */
package com.norvovio.android.spotcycle.preferences.color;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.core.preferences.MapLegendRenderableStationListItem;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomizePinFragment_
        extends CustomizePinFragment
        implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomizePinFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current notifier is swapped for this fragment's own while it registers and is
        // restored afterwards, so the listener lands on onViewChangedNotifier_ and outer
        // registrations are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        registerHolder(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before the view exists and after it is destroyed, because no root view is
        // held then.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass takes precedence. The layout is inflated only when the
        // superclass returns null, and with attachToRoot false the fragment manager does the
        // attaching.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.customize_pin_layout, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that later findViewById calls return null instead of searching a discarded
        // hierarchy.
        rootView = null;
        super.onDestroyView();
    }

    private void registerHolder(Bundle savedInstanceState) {
        // Registers with whichever notifier is current, and onCreate has made that this fragment's
        // own.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after the superclass hook, so the field binding and initViews run once the view
        // hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any id missing from the layout leaves its field null. The listeners below are attached
        // only to views that were found.
        circleButton = (ImageButton) hasViews.findViewById(R.id.mapPinRoundPieChart);
        colorsHeader = (TextView) hasViews.findViewById(R.id.colors_section_header);
        textColorItem = (CustomizedPinColorPreviewItem) hasViews.findViewById(R.id.text_color_layout_item);
        backgroundColorItem = (CustomizedPinColorPreviewItem) hasViews.findViewById(R.id.background_color_layout_item);
        styleHeader = (TextView) hasViews.findViewById(R.id.style_section_header);
        pieButton = (ImageButton) hasViews.findViewById(R.id.mapPinPieChart);
        resetButton = (Button) hasViews.findViewById(R.id.reset_to_default_button);
        bikeLegendItem = (MapLegendRenderableStationListItem) hasViews.findViewById(R.id.bike_pin_legend_item);
        pinsHeader = (TextView) hasViews.findViewById(R.id.pins_section_header);
        ringButton = (ImageButton) hasViews.findViewById(R.id.mapPinRing);
        dockColorItem = (CustomizedPinColorPreviewItem) hasViews.findViewById(R.id.dock_color_layout_item);
        bikeColorItem = (CustomizedPinColorPreviewItem) hasViews.findViewById(R.id.bike_color_layout_item);
        dockLegendItem = (MapLegendRenderableStationListItem) hasViews.findViewById(R.id.dock_pin_legend_item);
        if (textColorItem != null) {
            textColorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomizePinFragment_.this.onColorClicked(view);
                }
            });
        }
        if (bikeColorItem != null) {
            bikeColorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomizePinFragment_.this.onColorClicked(view);
                }
            });
        }
        if (dockColorItem != null) {
            dockColorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomizePinFragment_.this.onColorClicked(view);
                }
            });
        }
        if (backgroundColorItem != null) {
            backgroundColorItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomizePinFragment_.this.onColorClicked(view);
                }
            });
        }
        if (circleButton != null) {
            // Uses touch listeners, so onStyleClicked runs for every touch event the button
            // receives and not only a completed tap; returning true marks each event consumed.
            circleButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    CustomizePinFragment_.this.onStyleClicked(view);
                    return true;
                }
            });
        }
        if (pieButton != null) {
            pieButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    CustomizePinFragment_.this.onStyleClicked(view);
                    return true;
                }
            });
        }
        if (ringButton != null) {
            ringButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    CustomizePinFragment_.this.onStyleClicked(view);
                    return true;
                }
            });
        }
        // Runs last, after every field is assigned, because initViews uses the fields without null
        // checks.
        initViews();
    }

}
