/*
 * Switches a swipe-to-delete background between a directional delete icon and an undo prompt.
 */
package com.norvovio.core.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.norvovio.core.util.ViewUtils;

public class DeleteLeaveBehindLayout extends RelativeLayout {

    /**
     * DeleteLeaveBehindLayout_ assigns these four views once inflation finishes. Calling the
     * setters before then finds them null.
     */
    View undoLabel;

    View label;

    View rightIcon;

    View leftIcon;

    public DeleteLeaveBehindLayout(Context context) {
        super(context);
    }

    public DeleteLeaveBehindLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUndoClickListener(OnClickListener clickListener) {
        undoLabel.setOnClickListener(clickListener);
    }

    /**
     * Direction 1 shows only the left icon, -1 only the right icon, and any other value neither.
     * Undo mode hides both icons.
     */
    public void setUndoState(boolean undoMode, int direction) {
        ViewUtils.setVisible(leftIcon, !undoMode && direction == 1);
        ViewUtils.setVisible(label, undoMode);
        ViewUtils.setVisible(undoLabel, undoMode);

        ViewUtils.setVisible(rightIcon, !undoMode && direction == -1);
    }
}
