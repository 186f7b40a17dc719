package com.norvovio.core.ui.view2;

import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;
import java.util.List;

/**
 * A small class to allow grouping otherwise independent {@link RadioButton}s
 * to form an exclusive selection, like a {@link RadioGroup}.
 */
public class ExclusiveCheckListener implements CompoundButton.OnCheckedChangeListener {

    private final RadioGroup.OnCheckedChangeListener listener;
    private final List<RadioButton> buttons;

    public ExclusiveCheckListener(RadioGroup.OnCheckedChangeListener listener, RadioButton... buttons) {
        this.listener = listener;
        this.buttons = Arrays.asList(buttons);

        // Replaces any checked-change listener the buttons already had.
        for (RadioButton button : this.buttons) {
            button.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        // Unchecks are ignored, including those caused by the loop below, so unchecking does not
        // recurse.
        if (!checked) {
            return;
        }

        // This is a 'select' event, uncheck all other buttons
        for (RadioButton button : buttons) {
            if (button != compoundButton) {
                button.setChecked(false);
            }
        }

        if (listener != null) {
            // Reported as a RadioGroup change with no group and the checked button's id.
            listener.onCheckedChanged(null, compoundButton.getId());
        }
    }
}
