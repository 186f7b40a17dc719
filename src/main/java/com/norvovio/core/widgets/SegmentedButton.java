/*
 * Button that adds one of three custom drawable states, left, middle or right, so a background
 * selector can draw the matching segment shape. The position comes from XML booleans in
 * readAttributes or from setPosition, and onCreateDrawableState turns it into the state set.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.norvovio.core.R;
import com.norvovio.core.util.Logger;

public class SegmentedButton extends Button {

    /**
     * 0 is left, 1 middle and 2 right; any other value adds no position state.
     */
    private int position = 0;

    private static final int[] STATE_LEFT_SET = {R.attr.state_left};

    private static final int[] STATE_MIDDLE_SET = {R.attr.state_middle};

    private static final int[] STATE_RIGHT_SET = {R.attr.state_right};

    /**
     * Without attributes the position stays 0, which is left.
     */
    public SegmentedButton(final Context context) {
        super(context);
    }

    public SegmentedButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public SegmentedButton(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SegmentedButton);

        boolean left = a.getBoolean(R.styleable.SegmentedButton_state_left, false);
        boolean center = a.getBoolean(R.styleable.SegmentedButton_state_middle, false);
        boolean right = a.getBoolean(R.styleable.SegmentedButton_state_right, false);
        Logger.logInfo("BUTTON l: " + left + " c: " + center + " r: " + right);

        int c = 0;
        if (left) c++;
        if (right) c++;
        if (center) c++;
        // Setting two or more of the flags in XML makes inflation fail with this exception.
        if (c > 1) {
            throw new RuntimeException(
                    "SegmentedButton has more than one position specified can only specify "
                            + "one of the following: state_left, state_center, state_right");
        }
        // state_middle gives 1, state_right gives 2, and with neither set the button is 0, left.
        position = center ? 1 : right ? 2 : 0; // default is left

        a.recycle();
    }

    public void setPosition(final int position) {
        this.position = position;
        // Makes onCreateDrawableState run again so the background picks up the new segment.
        refreshDrawableState();
    }

    public int getPosition() {
        return position;
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // Need 3 extra spaces for this drawable
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        // The caller's requested space is enlarged by three so the merged position state fits.
        if (position == 0) {
            mergeDrawableStates(drawableState, STATE_LEFT_SET);
        } else if (position == 1) {
            mergeDrawableStates(drawableState, STATE_MIDDLE_SET);
        } else if (position == 2) {
            mergeDrawableStates(drawableState, STATE_RIGHT_SET);
        }
        return drawableState;
    }
}
