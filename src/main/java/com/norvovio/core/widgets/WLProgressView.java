/*
 * Image view that runs the rotation animation from rotate_indefinitely while it is visible. The
 * animation is loaded once in the constructor and started after inflation if the view begins
 * visible. setVisibility restarts it on each change to VISIBLE and clears it on any other change.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.norvovio.core.R;

public class WLProgressView extends ImageView {

    private Animation spinAnimation;

    public WLProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spinAnimation = AnimationUtils.loadAnimation(getContext(),
                R.anim.rotate_indefinitely);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getVisibility() == View.VISIBLE) {
            startAnimation(spinAnimation);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        final int oldVisibility = getVisibility();
        super.setVisibility(visibility);
        // A repeat call with the same value neither restarts nor clears; VISIBLE to GONE and GONE
        // to INVISIBLE both clear.
        if (oldVisibility != visibility && visibility == View.VISIBLE) {
            startAnimation(spinAnimation);
        } else if (oldVisibility != visibility) {
            this.clearAnimation();
        }
    }

}
