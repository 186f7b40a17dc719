/*
 * Moves a view vertically between a resting y (position) and a spot shifted by offset, either at
 * once or with 200 ms relative ViewPropertyAnimator moves. For Gravity.TOP the shifted spot is
 * position minus offset, and for any other direction it is position plus offset; getOffset applies
 * that sign. updateHeight moves the resting y to a new height and stores the previous height as
 * the offset.
 */
package com.norvovio.core.stations.ui;

import android.animation.Animator;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.norvovio.core.util.ViewAnimations;
import com.norvovio.core.util.ViewUtils;

public class SlideAnimator {
  private final int direction;
  private final View view;
  private int position;
  private int offset;

  public SlideAnimator(View view, int direction, int position, int offset) {
    this.view = view;
    this.direction = direction;
    this.position = position;
    this.offset = offset;
  }

  public boolean isVisible() {
    return view.getVisibility() == View.VISIBLE;
  }

  public void setVisible(boolean isVisible) {
    ViewUtils.setVisible(view, isVisible);
  }

  public void setVisibleInstant(boolean isVisible) {
    ViewUtils.setShown(view, isVisible);
  }

  public void setOffsetRange(int position, int offset) {
    this.position = position;
    this.offset = offset;
  }

  public void updateHeight(int height, int prevHeight, boolean animate) {
    // The difference is taken against the old position before setOffsetRange overwrites it. For
    // example, with TOP, position 100 and height 140, the view slides by 40.
    int heightDiff = direction == Gravity.TOP ? height - position : position - height;
    setOffsetRange(height, prevHeight);

    if (isVisible() && !animate) {
      showInstant();
    } else if (isVisible()) {
      slideBy(heightDiff);
    }
  }

  public void setExpanded(boolean expanded) {
    ViewUtils.setShown(view, expanded);
  }

  /**
   * Example: with TOP, position 100 and amount 30, the view lands at 70; with any other direction
   * it lands at 130.
   */
  public void setOffset(int amount) {
    ViewUtils.setVisible(view, true);

    int statsDiff = amount;

    if (direction != Gravity.TOP) {
      statsDiff *= -1;
    }

    view.setY(position - statsDiff);
  }

  public void slideBy(int amount) {
    // Zero takes the instant path and places the view exactly at position.
    if (amount == 0) {
      setOffset(amount);
      return;
    }

    ViewUtils.setVisible(view, true);

    int statsDiff = amount;

    if (direction != Gravity.TOP) {
      statsDiff *= -1;
    }

    startAnimation().yBy(statsDiff).setDuration(200L);
  }

  public void showInstant() {
    ViewUtils.setVisible(view, true);

    // setY works from the laid-out top, so before layout the value is written as translation
    // instead.
    if (ViewCompat.isLaidOut(view)) {
      view.setY(position);
    } else {
      view.setTranslationY(position);
    }
  }

  /**
   * Jumps to the shifted spot, then animates back to position.
   */
  public void hideInstant() {
    ViewUtils.setVisible(view, true);

    int diff = getOffset();
    view.setY(position - diff);
    restoreOffset();
  }

  public void restoreOffset() {
    ViewUtils.setVisible(view, true);

    // The move is relative to the current y, so the view lands on position even if an earlier move
    // stopped partway.
    float diff = position - view.getY();
    startAnimation().yBy(diff).setDuration(200L);
  }

  public void resetSlide() {
    ViewUtils.setVisible(view, false);
    int diff = getOffset();

    if (ViewCompat.isLaidOut(view)) {
      view.setY(position - diff);
    } else {
      view.setTranslationY(position - diff);
    }
  }

  public void show() {
    showWithListener(null);
  }

  private void showWithListener(Animator.AnimatorListener listener) {
    ViewUtils.setVisible(view, true);
    view.setY(position);
    animateWithListener(listener);
  }

  public void showThenGone() {
    showWithListener(new ViewAnimations.VisibilityEndListener(view, View.GONE));
  }

  public void animateHide() {
    animateWithListener(null);
  }

  public void hideAnimatedGone() {
    animateWithListener(new ViewAnimations.VisibilityEndListener(view, View.GONE));
  }

  private void animateWithListener(Animator.AnimatorListener listener) {
    ViewUtils.setVisible(view, true);
    int offset = getOffset();
    // Example: with TOP, position 100, offset 40 and y at 100, diff is 40, so the view moves by
    // -40 to 60.
    float diff = view.getY() - (position - offset);

    startAnimation()
        .yBy(-diff)
        .setDuration(200L)
        .setListener(listener);
  }

  private int getOffset() {
    int diff = offset;

    if (direction != Gravity.TOP) {
      diff *= -1;
    }

    return diff;
  }

  private ViewPropertyAnimator startAnimation() {
    // Terminate previous animation controller
    if (view.getAnimation() != null) {
      view.getAnimation().cancel();
    }

    // view.animate() returns the same animator for the view on every call, so its listener is
    // cleared here; otherwise a listener set by an earlier call, such as the one that sets GONE at
    // the end, would also fire at the end of this animation.
    return view.animate().setListener(null);
  }
}
