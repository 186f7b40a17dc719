/*
 * Tracks a BottomSheet's height as HIDDEN, SHOWING or OPEN and moves the sheet to those heights,
 * either at once or animated. The helper registers itself as the sheet's height listener, so each
 * height change, whether from a drag or an animation, returns through onHeightChanged. That method
 * recomputes the state and then forwards the event to the optional outer listener. setModeHeights
 * must run before the show, open and animate calls, because they use minHeight and maxHeight,
 * which stay 0 until then. A ShadowView parent, when there is one, is shown and hidden together
 * with the sheet.
 */
package com.norvovio.core.stations.ui;

import android.view.View;
import android.view.ViewParent;

import com.norvovio.core.util.Logger;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.widgets.ShadowView;

public class BottomSheetHelper implements BottomSheet.BottomSheetListener {
  public static String TAG = "BOTTOMSHEETHELPER";

  public enum SheetState {
    HIDDEN,
    SHOWING,
    OPEN
  }

  private final int baseHeight;
  private final int snapOffset;
  private final BottomSheet bottomSheet;
  private ShadowView shadow;

  /**
   * Null until a setter or the first height change assigns it; until then toggleState returns
   * false, and setModeHeights only hides the sheet, and only when listHeight is 0.
   */
  private SheetState state;
  private SheetState lastState;
  private BottomSheet.BottomSheetListener listener;

  private int currentHeight;
  private int minHeight;
  private int maxHeight;

  public BottomSheetHelper(BottomSheet bottomSheet, int padding, int snapOffset) {
    baseHeight = padding;
    this.snapOffset = snapOffset;
    this.bottomSheet = bottomSheet;
    this.bottomSheet.setBottomSheetListener(this);
    ViewParent parent = bottomSheet.getParent();
    shadow = parent instanceof ShadowView ? (ShadowView) parent : null;
    // A measure spec of 0 means unspecified with size 0, which gives the sheet a measured height
    // that restoreHeight can start from before any layout pass.
    this.bottomSheet.measure(0, 0);
  }

  public SheetState getMode() {
    return state;
  }

  public boolean isAnimating() {
    return bottomSheet.isAnimating();
  }

  public SheetState getPreAnimationMode() {
    return lastState;
  }

  public boolean isDragging() {
    return bottomSheet.isTouching();
  }

  public int getMinHeight() {
    return bottomSheet.getMinHeight();
  }

  public int getMaxHeight() {
    return bottomSheet.getMaxHeight();
  }

  public int getCurrentHeight() {
    return currentHeight;
  }

  public void setListener(BottomSheet.BottomSheetListener listener) {
    this.listener = listener;
  }

  public void setModeHeights(int showHeight, int listHeight) {
    // Example: padding 16, showHeight 120 and listHeight 80 give bottom 136 and top 136, because
    // top never drops below bottom; these two values are also the only snap points.
    int bottom = baseHeight + showHeight;
    int top = Math.max(bottom, listHeight);
    bottomSheet.setMinHeight(bottom);
    bottomSheet.setMaxHeight(top);
    bottomSheet.setSnapHeights(new int[]{bottom, top});
    minHeight = bottom;
    maxHeight = top;

    Logger.logInfo(TAG, String.format("setModeHeights showHeight=%d bottom=%d top=%d", showHeight, bottom, top));

    // A listHeight of 0 hides the sheet at once whatever its state; otherwise the current state is
    // applied again at the new heights.
    if (SheetState.HIDDEN == state || listHeight == 0) {
      setHiddenInstant();
    } else if (SheetState.OPEN == state) {
      setOpen();
    } else if (SheetState.SHOWING == state) {
      setShowing();
    }
  }

  public void setInterceptTouchMode(int mode) {
    bottomSheet.setInterceptTouchMode(mode);
  }

  public void animateToMin() {
    setSheetVisible(true);
    animateTo(minHeight);
  }

  public void animateToMax() {
    setSheetVisible(true);
    animateTo(maxHeight);
  }

  public void setShowing() {
    state = SheetState.SHOWING;
    setSheetVisible(true);
    bottomSheet.setHeight(minHeight);
  }

  public void setOpen() {
    state = SheetState.OPEN;
    setSheetVisible(true);
    bottomSheet.setHeight(maxHeight);
  }

  public void restoreHeight() {
    // A hidden sheet grows from 0 rather than from an old measured height.
    int start = SheetState.HIDDEN == state ? 0 : bottomSheet.getMeasuredHeight();
    setSheetVisible(true);
    animateTo(start, maxHeight);
  }

  public void showFromHidden() {
    if (bottomSheet.getVisibility() != View.VISIBLE) {
      setSheetVisible(true);
      animateTo(0, minHeight);
    }
  }

  public void animateHidden() {
    if (bottomSheet.getVisibility() != View.GONE) {
      state = SheetState.HIDDEN;
      animateTo(0);
    }
  }

  public void setHiddenInstant() {
    state = SheetState.HIDDEN;
    setSheetVisible(false);
    bottomSheet.setHeight(0);
  }

  /**
   * Steps down one level: SHOWING animates to hidden and OPEN animates to the min height. Returns
   * true only in those two cases.
   */
  public boolean toggleState() {
    boolean showing = false;

    if (SheetState.SHOWING == state) {
      showing = true;
      animateHidden();
    } else if (SheetState.OPEN == state) {
      showing = true;
      animateTo(minHeight);
    }

    return showing;
  }

  private void animateTo(int start, int end) {
    lastState = state;
    bottomSheet.animateHeight(start, end);
  }

  private void animateTo(int end) {
    lastState = state;
    bottomSheet.animateToHeight(end);
  }

  private void setSheetVisible(boolean visible) {
    ViewUtils.setVisible(shadow, visible);
    ViewUtils.setVisible(bottomSheet, visible);
  }

  @Override
  public void onHeightChanged(BottomSheet sheet, int prevHeight, int height, boolean animating) {
    if (prevHeight != height) {
      currentHeight = height;
    }

    if (prevHeight != height) {
      if (height <= bottomSheet.getMinHeight()) {
        state = SheetState.SHOWING;
      }

      if (height > bottomSheet.getMinHeight()) {
        state = SheetState.OPEN;
      }

      if (height == 0) {
        state = SheetState.HIDDEN;
      }

      // Visibility follows the height only while the sheet is not animating, so an animation
      // toward 0 keeps the sheet visible while it plays.
      if (!animating) {
        setSheetVisible(height > 0);
      }
    }

    // The outer listener gets every callback, including those where the height did not change.
    if (listener != null) {
      listener.onHeightChanged(sheet, prevHeight, height, animating);
    }
  }
}
