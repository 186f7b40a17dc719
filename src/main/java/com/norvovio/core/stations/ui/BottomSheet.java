/*
 * A FrameLayout whose height follows vertical finger movement and settles on one of a set of snap
 * heights. onInterceptTouchEvent watches a gesture without consuming it until it passes the system
 * touch slop, then takes it over. onTouchEvent passes each move to onDrag, which resizes the view
 * through its layout params within the min and max; on release onTouchUp picks a snap height and
 * animates to it. The animating flag, set when an animation starts and cleared by
 * SheetAnimationListener at its end, blocks interception meanwhile, and the BottomSheetListener
 * hears each height change and each animation start and end.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.ViewAnimations;

import java.util.Arrays;

public class BottomSheet extends FrameLayout {

	/**
	 * Extreme defaults make the clamping in onDrag a no-op until limits are set.
	 */
	private int minHeight = Integer.MIN_VALUE;
	private int maxHeight = Integer.MAX_VALUE;

	/**
	 * Must be ascending, because onTouchUp searches it with Arrays.binarySearch; null or empty
	 * turns snapping off. setSnapHeights stores the caller's array as given.
	 */
	private int[] snapHeights = null;
	private int interceptTouchMode;
	private static String logTag = "BOTTOMSHEET";
	private int startHeight = -1;
	private int currentHeight = -1;
	private float lastRawY;
	private float lastRawX;
	private boolean touching = false;
	private final SheetAnimationListener animationListener = new SheetAnimationListener();
	private long touchDownTime = -1;
	private long touchDuration = -1;
	private boolean animating;
	/**
	 * One dp in pixels, e.g. 3 on a 3x screen: the margin within which a release snaps to the
	 * neighbour behind the movement.
	 */
	private final int minSnapDelta;
	private BottomSheetListener listener;
	private final float touchSlop;
	private float startRawX;
	private float startRawY;
	private boolean movingUp;

	public BottomSheet(Context context, AttributeSet attrs) {
		super(context, attrs);
		minSnapDelta = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources()
						.getDisplayMetrics());
		this.interceptTouchMode = 0;
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getMinHeight() {
		return minHeight;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public int[] getSnapHeights() {
		return snapHeights;
	}

	public void setSnapHeights(int[] sorted) {
		this.snapHeights = sorted;
	}

	public int getInterceptTouchMode() {
		return interceptTouchMode;
	}

	/**
	 * Intercept touch events
	 * 
	 * @param interceptMode
	 *            0 - hor or vert swipes, 1 - only ver swipes
	 */
	public void setInterceptTouchMode(int interceptMode) {
		this.interceptTouchMode = interceptMode;
	}

	public boolean isAnimating() {
		return this.animating;
	}

	public boolean isTouching() {
		return touching;
	}

	public void setMinHeight(int minHeight) {
		this.minHeight = minHeight;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

	/**
	 * Requires layout params, i.e. a parent; an unchanged height does nothing, otherwise a running
	 * animation is cancelled and the listener is told.
	 */
	public void setHeight(int height) {
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		int fromHeight = layoutParams.height;
		if (fromHeight != height) {
			layoutParams.height = height;
			this.setLayoutParams(layoutParams);

			Animation currentAnimation = getAnimation();
			if (currentAnimation != null) {
				currentAnimation.cancel();
			}

			notifyListener(fromHeight, height, false);
		}
	}

	public void animateToHeight(int height) {
		int fromHeight = getMeasuredHeight();
		startAnimation(fromHeight, height, 200);
	}

	public void animateHeight(int fromHeight, int toHeight) {
		startAnimation(fromHeight, toHeight, 200);
	}

	/**
	 * Equal heights start nothing, so animating stays false and the listener is not called.
	 */
	private void startAnimation(int fromHeight, int toHeight, int duration) {
		if (fromHeight != toHeight) {
			animating = true;
			animationListener.setHeights(fromHeight, toHeight);
			Logger.logInfo(
					logTag,
					String.format(
							"animating fromHeight=%d toHeight=%d duration=%d",
							fromHeight, toHeight, duration));

			ViewAnimations.animateSize(this, fromHeight, toHeight, duration,
					animationListener);
		}
	}

	public void setBottomSheetListener(BottomSheetListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean drag = false;
		boolean result = false;
		if (animating) {
			return false;
		}
		switch (ev.getAction()) {
		// Down is never intercepted, so children still get the gesture; the start point and height
		// seed the slop checks and onDrag.
		case MotionEvent.ACTION_DOWN: {
			lastRawX = ev.getRawX();
			startRawX = lastRawX;

			lastRawY = ev.getRawY();
			startRawY = lastRawY;
			touching = true;
			this.touchDownTime = System.currentTimeMillis();
			this.startHeight = this.getMeasuredHeight();
			result = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			touchDuration = System.currentTimeMillis() - this.touchDownTime;
			float x = ev.getRawX();
			float y = ev.getRawY();

			float startDeltaX = Math.abs(startRawX - x);
			float startDeltaY = Math.abs(startRawY - y);

			float lastDeltaX = Math.abs(lastRawX - x);
			float lastDeltaY = Math.abs(lastRawY - y);

			// Movement beyond the slop on either axis, measured from the start point or from the
			// last unconsumed point, counts as a drag.
			if (startDeltaX > touchSlop || lastDeltaX > touchSlop
					|| startDeltaY > touchSlop || lastDeltaY > touchSlop) {
				drag = true;
			}

			// Vertical means the vertical step exceeds twice the horizontal one: dy=20 and dx=8
			// give 10 > 8 and pass, while dx=12 fails.
			boolean verticalDrag = (startDeltaY > touchSlop || lastDeltaY > touchSlop)
					&& 0.5f * lastDeltaY > lastDeltaX;
			// Mode 1 leaves horizontal swipes to children; mode 0 takes any drag.
			if ((verticalDrag && this.interceptTouchMode == 1)
					|| (drag && this.interceptTouchMode == 0)) {
				result = true;
			}
			Logger.logInfo(
					logTag,
					String.format(
							"startX=%.2f, startY=%.2f, sdx=%.2f, sdy=%.2f, dx=%.2f, dy=%.2f, drag=%b, verticalDrag=%b, intercept=%b, mTouchSlop=%.2f, mInterceptTouchMode=%d",
							startRawX, startRawY, startDeltaX, startDeltaY,
							lastDeltaX, lastDeltaY, drag, verticalDrag, result,
							touchSlop, interceptTouchMode));

			if (!result) {
				// keep the last position current so that the first
				// onTouchEvent does not apply the accumulated deltas
				lastRawX = x;
				lastRawY = y;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			onTouchUp(ev);
			break;
		}
        case MotionEvent.ACTION_CANCEL: {
            resetTouchState();
            break;
        }
        }

		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			lastRawY = ev.getRawY();
			touching = true;
			this.touchDownTime = System.currentTimeMillis();
			this.startHeight = this.getMeasuredHeight();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			onDrag(ev);
			break;
		}
		case MotionEvent.ACTION_UP: {
			onTouchUp(ev);
			break;
		}
		case MotionEvent.ACTION_CANCEL: {
			resetTouchState();
			break;
		}
		}
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	private void onDrag(MotionEvent ev) {
		// -1 marks the reset state; seeding from the event makes the first move after it a zero
		// delta instead of a jump.
		if (lastRawY == -1.0f)
			lastRawY = ev.getRawY();
		touching = true;
		if (this.touchDownTime == -1) {
			this.touchDownTime = System.currentTimeMillis();
		}
		if (startHeight == -1)
			startHeight = this.getMeasuredHeight();
		touchDuration = System.currentTimeMillis() - this.touchDownTime;
		int w = this.getMeasuredHeight();
		// Raw Y falls as the finger rises, so a positive delta grows the sheet: lastRawY 500 and a
		// move to 480 take a 300 px sheet to 320, which is then clamped to the limits.
		float rawDelta = lastRawY - ev.getRawY();
		movingUp = rawDelta > 0.0f;

		lastRawY = ev.getRawY();
		w += (int) rawDelta;
		w = Math.min(w, maxHeight);
		w = Math.max(w, minHeight);
		currentHeight = w;
		setHeight(currentHeight);
	}

	private void onTouchUp(MotionEvent ev) {
		touchDuration = System.currentTimeMillis() - touchDownTime;
		final int prevHeight = startHeight;
		resetTouchState();

		if (snapHeights == null || snapHeights.length == 0)
			return;

		int targetHeight;
		int measuredHeight = getMeasuredHeight();
		// An exact match gives its index; otherwise binarySearch returns -(insertion point)-1, the
		// insertion point being the first larger snap, and moving up picks that snap while moving
		// down picks the one below.
		int i = Arrays.binarySearch(snapHeights, measuredHeight);
		if (i < 0) {
			i = -i - 1;
			i = movingUp ? (i - 0) : (i - 1);
		}

		// the neighbouring snap height against the direction of movement
		int j = CoreUtils.clamp(0, snapHeights.length - 1, i);
		int k = movingUp ? (j - 1) : (j + 1);
		k = CoreUtils.clamp(0, snapHeights.length - 1, k);

		targetHeight = snapHeights[j];
		int prevHeight2 = snapHeights[k];

		int delta = Math.abs(measuredHeight - prevHeight);
		int deltaTarget = Math.abs(measuredHeight - targetHeight);
		int deltaPrev = Math.abs(measuredHeight - prevHeight2);

		int height = targetHeight;
		// The neighbour wins only when it is at least as close and within minSnapDelta: with those
		// snaps and 3 px per dp, a release at 420 moving up goes to 800, but one at 401 goes to
		// 400.
		if (deltaPrev <= deltaTarget && deltaPrev < minSnapDelta) {
			height = prevHeight2;
		}

		Logger.logInfo(
				logTag,
				String.format(
						"snapHeights=%s minDeltaSnap=%d measuredHeight=%d touchUp=%b j=%d k=%d targetHeight=%d prevHeight=%d, delta=%d, deltaTarget=%d, deltaPrev=%d, height=%d",
						Arrays.toString(snapHeights), minSnapDelta,
						measuredHeight, movingUp, j, k, targetHeight,
						prevHeight2, delta, deltaTarget, deltaPrev,
						height));
		if (measuredHeight != height) {
			// Animates from the current measured height.
			startAnimation(measuredHeight, height, 200);
		} else {
			// Without an animation the listener still learns that the gesture ended, with equal
			// heights.
			notifyListener(measuredHeight, measuredHeight, false);
		}
	}

	/**
	 * The -1 markers make onDrag re-seed on the next move; startHeight and movingUp keep their
	 * values.
	 */
	private void resetTouchState() {
		lastRawX = -1.0f;
		lastRawY = -1.0f;
		touching = false;
		touchDownTime = -1;
	}

	private void notifyListener(int fromHeight, int toHeight,
			boolean animationStarting) {
		if (listener != null) {
			listener.onHeightChanged(this, fromHeight, toHeight,
					animationStarting);
		}
	}

	public interface BottomSheetListener {
		/**
		 * Called when bottomsheet height changes, and when a height animation
		 * starts or ends
		 * 
		 * @param animationPending
		 *            true when an animation towards toHeight is starting
		 */
		void onHeightChanged(BottomSheet sheet, int fromHeight, int toHeight,
				boolean animationPending);
	}

	/**
	 * One instance serves every animation, so setHeights overwrites the heights of any earlier
	 * one; start reports animationPending true, while end clears animating, re-enabling
	 * interception, and reports false.
	 */
	private class SheetAnimationListener implements Animation.AnimationListener {

		private int fromHeight, toHeight;

		public void setHeights(int fromHeight, int toHeight) {
			this.fromHeight = fromHeight;
			this.toHeight = toHeight;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			notifyListener(fromHeight, toHeight, true);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			animating = false;

			notifyListener(fromHeight, toHeight, false);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
