/*
 * Turns raw touch events into a pressed look, long clicks, single and double taps reported through
 * OnGestureListener, two-finger pinch zoom and clamped drag panning of the displayed bitmap.
 * onTouchEvent drives everything. A single tap is confirmed by a delayed Handler TAP message.
 * handleMessage reports it at once if the finger is already up, or sets DEFER_TAP so ACTION_UP
 * reports it. A second down that arrives while that message is still pending becomes a double tap.
 * Gesture phases share the mPrivateFlags bit set and the pointer-coordinate fields, which
 * ACTION_UP and ACTION_CANCEL reset. canScrollHorInternal tells an enclosing pager whether the
 * image can still pan sideways.
 */
package com.br.syderix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.br.syderix.L;

import java.util.ArrayList;

/**
 * Image view dealing with taps, double taps, multi-touch scaling and
 * translating.
 */
public class GalleryImageViewTouch extends AbstractImageViewTouch implements
		Handler.Callback, GalleryViewPager.InternallyScrollable {

	/**
	 * Lets the pager ask whether a horizontal drag with this sign should pan the image rather than
	 * change pages; the sign of delta picks the side checked.
	 */
	@Override
	public boolean internallyScrollable(int delta) {
		return canScrollHorInternal(delta);
	}

	private static final String TAG = L.toLogTag(GalleryImageViewTouch.class);

	/**
	 * Used only as the Handler message code (Message.what), never as a bit of mPrivateFlags, so
	 * sharing the value of PRESSED does not collide.
	 */
	private static final int TAP = 0x1;

	/**
	 * These constants are bits of mPrivateFlags; each gesture phase sets and clears its own bit,
	 * so several can hold at once.
	 */
	private static final int LONG_PRESSED = 0x2;

	private static final int SCALED = 0x4;

	private static final int DOUBLE_TAP = 0x10;

	private static final int STILL_DOWN = 0x20;

	private static final int MOVED = 0x80;

	private static final int DEFER_TAP = 0x40;

	private static final int IN_TAP_REGION = 0x100;

	private static final int SCALING = 0x200;

	/**
	 * Marks the prepressed state: a down was seen on a zoomed image, but the pressed look waits
	 * until CheckForTap runs.
	 */
	private static final int PRESSED = 0x1;

	/**
	 * Target scale of the zoom-in step of toggleZooming.
	 */
	private static final float SCALE_FACTOR = 2.0f;

	/**
	 * Lower bound applied by dispatchScaling, so a pinch can never shrink the scale below one
	 * tenth.
	 */
	private static final float MIN_SCALE_FACTOR = 0.1f;

	private static final int FINGER_TOUCH_SCALE = 2;

	/**
	 * Sentinel for an untracked pointer id, also written into the second-pointer coordinate fields
	 * when they are reset.
	 */
	private static final int INVALID_POINTER = -1;

	private static final int THREASHOLD_CLICK_COLLECTION = 10;

	/**
	 * Scratch rectangle that dispatchTouchMove and canScrollHorInternal refill with the bitmap
	 * bounds mapped through the compound matrix.
	 */
	private RectF mRect;

	private int mPrivateFlags;

	private CheckForTap mCheckForTap;

	private CheckForLongTap mCheckForLongTap;

	/**
	 * Position of the primary pointer at ACTION_DOWN; the slop tests for panning and scaling
	 * measure from here.
	 */
	private int mInitX;

	private int mInitY;

	private int mSecondInitY;

	private int mSecondInitX;

	/**
	 * Last seen position of the primary pointer; pan deltas and scaling directions are measured
	 * against it.
	 */
	private int mMotionX;

	private int mMotionY;

	private int mSecondMotionX;

	private int mSecondMotionY;

	private int mTouchSlop;

	/**
	 * Squared slops let the distance tests compare squared lengths without taking a square root.
	 */
	private int mTouchSlopSquare;

	private int mDoubleTapSlop;

	private int mDoubleTapSlopSquare;

	private UnsetPressedState mUnsetPressedState;

	private int mDoubleTapTimeout;

	/**
	 * A second down sooner than this many milliseconds after the first up is not counted as a
	 * double tap.
	 */
	private int mDoubleTapTimeoutMin;

	/**
	 * Private copies obtained with MotionEvent.obtain; each is recycled before being replaced, and
	 * the next down compares against both.
	 */
	private MotionEvent mUpEvent;

	private MotionEvent mDownEvent;

	private Handler mHandler;

	private ArrayList<ClickSnapshot> mClickCollection = new ArrayList<ClickSnapshot>();

	/**
	 * Id of the pointer that drives panning. The field starts at 0, so the first ACTION_DOWN looks
	 * up id 0 rather than reading the id from the event.
	 */
	private int mPointerId;

	/**
	 * Set only while exactly two pointers are down; scaling is attempted only while it is valid.
	 */
	private int mSecondPointerId = INVALID_POINTER;

	private PerformClickRunnable mPerformClick;

	private OnGestureListener mOnGestureListener;

	private static final int DOUBLE_TAP_MIN_TIME = 40;

	private static final int IN_SCALING = 0x200;

	/**
	 * distance and deltaStep of onGestureScale are the pixel values computed in
	 * onPrepareTouchScale; centerX and centerY are the midpoint of the two fingers.
	 */
	public interface OnGestureListener {

		void onGestureScale(boolean scalingUp, int distance, int deltaStep,
				int centerX, int centerY, GalleryImageViewTouch v);

		void onGestureClick(GalleryImageViewTouch v);

		void onGestureDoubleClick(int centerX, int centerY,
				GalleryImageViewTouch v);
	}

	static class ClickSnapshot {

		private long timestamp;

		private int pointerId;

		private int x;

		private int y;

		public void clear() {
			x = 0;
			y = 0;
			timestamp = 0;
			pointerId = 0;
		}

		public ClickSnapshot(int x, int y, long timestamp, int pointerId) {
			this.x = x;
			this.y = y;
			this.timestamp = timestamp;
			this.pointerId = pointerId;
		}
	}

	public GalleryImageViewTouch(Context context) {
		super(context);
		initGalleryImageViewTouch(context);
	}

	/**
	 * Reads the platform touch slop, double-tap slop and double-tap timeout once. The Handler uses
	 * the constructing thread's looper and routes its messages to handleMessage.
	 */
	private void initGalleryImageViewTouch(Context context) {
		mRect = new RectF();
		final ViewConfiguration configuration = ViewConfiguration
				.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mDoubleTapSlop = configuration.getScaledDoubleTapSlop();
		mDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
		mDoubleTapTimeoutMin = DOUBLE_TAP_MIN_TIME;
		mTouchSlopSquare = mTouchSlop * mTouchSlop;
		mDoubleTapSlopSquare = mDoubleTapSlop * mDoubleTapSlop;
		mHandler = new Handler(this);
	}

	public GalleryImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGalleryImageViewTouch(context);
	}

	public GalleryImageViewTouch(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initGalleryImageViewTouch(context);
	}

	@Override
	public void center(boolean horizontal, boolean vertical) {
		super.center(horizontal, vertical);
	}

	/**
	 * Toggles between the zoomed-in scale and the original scale.
	 */
	public void toggleZooming(int centerX, int centerY, int duration) {
		// SCALED records only which way the last toggle went, not the real scale; pinching does
		// not update it. Example: the first call zooms to 2.0 around the given point, and the next
		// call returns to 1.0.
		if ((mPrivateFlags & SCALED) == 0) {
			mPrivateFlags |= SCALED;
			Log.d(TAG, "start x=" + centerX + "; y" + centerY);
			zoomTo(SCALE_FACTOR, centerX, centerY, duration);
		} else {
			mPrivateFlags &= ~SCALED;
			zoomTo(1.0f, duration);
		}
	}

	/**
	 * Zoom back to full bitmap view.
	 */
	public void zoomBack() {
		// Also resets when only a pinch changed the scale and SCALED was never set.
		float scale = getCompoundScaleX();
		if ((mPrivateFlags & SCALED) != 0 || scale != 1.0f) {
			mPrivateFlags &= ~SCALED;
			zoomTo(1.0f);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// We handle click, long-tap, scale up/down, drag-panning.
		boolean clickable = isClickable() || isLongClickable();
		if (isEnabled()) {
			if (clickable || mOnGestureListener != null) {
				int index = 0;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// A tracked pointer is looked up by id; otherwise the pointer at index 0
					// becomes the tracked one.
					if (mPointerId != INVALID_POINTER) {
						index = MotionEventCompat.findPointerIndex(event,
								mPointerId);
					} else {
						mPointerId = MotionEventCompat.getPointerId(event,
								index);
					}
					mInitX = (int) MotionEventCompat.getX(event, index);
					mInitY = (int) MotionEventCompat.getY(event, index);
					mMotionX = mInitX;
					mMotionY = mInitY;

					// A pending TAP means the previous tap is not reported yet. If this down is
					// close enough in time and place, DOUBLE_TAP is set and the pending single tap
					// is dropped, so only the double click fires on up. Otherwise a new TAP is
					// scheduled after the double-tap timeout, carrying the event time.
					if (mOnGestureListener != null) {
						final boolean hadTapMessage = mHandler
								.hasMessages(TAP);
						if (hadTapMessage)
							mHandler.removeMessages(TAP);
						if (hadTapMessage
								&& mUpEvent != null
								&& mDownEvent != null
								&& isConsiderAsDoubleTap(mDownEvent, mUpEvent, event)) {
							Log.d(TAG, "considering double tap");
							mPrivateFlags |= DOUBLE_TAP;
						} else {
							Message m = mHandler.obtainMessage(TAP,
									event.getEventTime());
							mHandler.sendMessageDelayed(m,
									mDoubleTapTimeout);
						}
					}

					// A scaled view may scroll itself, so its press state is
					// delayed; otherwise the view is pressed immediately and
					// the check for long tap starts right away
					if (shouldDelayPressState()) {
						// The prepressed path waits a tap timeout before pressing, then
						// CheckForTap starts the long-press wait for the remaining time.
						mPrivateFlags |= PRESSED;
						checkForTap();
						Log.d(TAG,
								"view can scroll itself, use tap checking routine");
					} else {
						setPressed(true);
						checkForLongTap(0);
						Log.d(TAG,
								"view can not scroll, checking for tap straightly");
					}
					// The old copy is recycled before a new one is stored. STILL_DOWN stays set
					// until ACTION_UP, and handleMessage reads it.
					if (mDownEvent != null)
						mDownEvent.recycle();
					mPrivateFlags |= IN_TAP_REGION | STILL_DOWN;
					mDownEvent = MotionEvent.obtain(event);
					break;

				case MotionEvent.ACTION_MOVE:
					// Positions always come from the tracked pointer, whichever index it has in
					// this event.
					final int xindex = MotionEventCompat.findPointerIndex(
							event, mPointerId);
					int x = (int) MotionEventCompat.getX(event,
							xindex);
					int y = (int) MotionEventCompat.getY(event,
							xindex);
					Log.d(TAG, "new xy coordinates x=" + x + "; y="
							+ y);
					// Once scaling is confirmed, every move goes to scaling and panning stops. The
					// bit is cleared only on ACTION_UP or ACTION_CANCEL.
					if ((mPrivateFlags & IN_SCALING) != 0) {
						if (mSecondPointerId != INVALID_POINTER)
							onPrepareTouchScale(event, x, y);
						break;
					}
					// With a second finger down but scaling not yet confirmed, onPrepareTouchScale
					// may confirm it. If it does not, the move falls through to the pan logic
					// below.
					if (mSecondPointerId != INVALID_POINTER
							&& onPrepareTouchScale(event, x, y)) {
						break;
					}
					// The first move past the slop on either axis is clamped to the slop boundary,
					// so the drag does not jump by the whole slop distance. Example: init 100,
					// slop 8, mMotionX 104, x 130: x becomes 108 and the image pans by 4; the next
					// event at 130 pans by 22.
					if ((mPrivateFlags & MOVED) == 0) {
						boolean xMoved = Math.abs(x - mInitX) > mTouchSlop;
						boolean yMoved = Math.abs(y - mInitY) > mTouchSlop;
						if (yMoved || xMoved) {
							mPrivateFlags |= MOVED;
							mPrivateFlags &= ~IN_SCALING;
							if (xMoved) {
								if (x >= mInitX)
									x = mInitX + mTouchSlop;
								else
									x = mInitX - mTouchSlop;
							}
							if (yMoved) {
								if (y >= mInitY)
									y = mInitY + mTouchSlop;
								else
									y = mInitY - mTouchSlop;
							}
							boolean prepressed = ((mPrivateFlags & PRESSED) != 0);
							if (prepressed) {
								// Moving cancels the pending press state
								removeCallbacks(mCheckForTap);
							}
							// and the pending long press, so a drag neither long-clicks nor
							// stays pressed
							removeCallbacks(mCheckForLongTap);
							setPressed(false);
							dispatchTouchMove(x - mMotionX,
									y - mMotionY);
							// Leaving the tap region drops both the pending single tap and any
							// double tap, so a drag reports neither.
							if ((mPrivateFlags & IN_TAP_REGION) != 0) {
								Log.d(TAG,
										"***********************as a reason of moving alway longer enough, do not considered it as tap");
								mPrivateFlags &= ~IN_TAP_REGION & ~DOUBLE_TAP;
								mHandler.removeMessages(TAP);
							}
						}
					} else {
						dispatchTouchMove(x - mMotionX, y - mMotionY);
					}
					// Stored even while still inside the slop, so the first real pan delta starts
					// from the last position seen.
					mMotionX = x;
					mMotionY = y;

					break;

				case MotionEvent.ACTION_POINTER_UP:
					Log.d(TAG,
							"the secondary pointer is up, switch pointer id");
					final int pointerCount = MotionEventCompat
							.getPointerCount(event);
					// The count still includes the lifting pointer, so two or fewer means at most
					// one finger remains and second-pointer tracking ends.
					if(pointerCount <= 2){
						mSecondPointerId = INVALID_POINTER;
						mSecondMotionX = INVALID_POINTER;
						mSecondMotionY = INVALID_POINTER;
						mSecondInitY = INVALID_POINTER;
						mSecondInitX = INVALID_POINTER;
					}
					final int pointerIndex = MotionEventCompat
							.getActionIndex(event);
					final int pointerId = MotionEventCompat.getPointerId(
							event, pointerIndex);
					// If the primary finger lifted, the other of indices 0 and 1 is promoted. Its
					// current position becomes the motion origin, so the next pan delta does not
					// jump.
					if (pointerId == mPointerId) {
						final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

						mPointerId = MotionEventCompat.getPointerId(event,
								newPointerIndex);
						mMotionX = (int) MotionEventCompat.getX(event,
								newPointerIndex);
						mMotionY = (int) MotionEventCompat.getY(event,
								newPointerIndex);
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					// A cancel, e.g. when the pager takes over a swipe, ends the press and its long
					// press too.
					removeCallbacks(mCheckForTap);
					removeCallbacks(mCheckForLongTap);
					setPressed(false);
					mHandler.removeMessages(TAP);
					// Pointer tracking is reset so the next ACTION_DOWN takes a fresh pointer.
					mSecondPointerId = INVALID_POINTER;
					mPointerId = INVALID_POINTER;
					mSecondMotionX = INVALID_POINTER;
					mSecondMotionY = INVALID_POINTER;
					mSecondInitY = INVALID_POINTER;
					mSecondInitX = INVALID_POINTER;
					mPrivateFlags &= ~SCALING & ~PRESSED & ~LONG_PRESSED
							& ~DOUBLE_TAP & ~STILL_DOWN & ~DEFER_TAP & ~MOVED;
					break;

				case MotionEvent.ACTION_UP:
					// Cleared first, so a TAP message arriving after this up reports the click
					// directly from handleMessage.
					mPrivateFlags &= ~(STILL_DOWN);
					final int upIndex = MotionEventCompat.findPointerIndex(
							event, mPointerId);
					final int actionX = (int) (MotionEventCompat.getX(event,
							upIndex));
					final int actionY = (int) (MotionEventCompat.getY(event,
							upIndex));
					boolean prepressed = ((mPrivateFlags & PRESSED) != 0);
					if (isPressed() || prepressed) {
						if (prepressed) {
							// The button is being released before we actually
							// showed it as pressed. Make it show the pressed
							// state now to ensure the user sees it.
							setPressed(true);
						}
						if (mUnsetPressedState == null) {
							mUnsetPressedState = new UnsetPressedState();
						}
						// A prepressed view shows the pressed look for the pressed-state duration.
						// An already pressed view is unpressed on the next loop turn. If posting
						// fails, it is unpressed right away.
						if (prepressed) {
							postDelayed(mUnsetPressedState,
									ViewConfiguration.getPressedStateDuration());
						} else if (!post(mUnsetPressedState)) {
							// If the post failed, unpress right now
							mUnsetPressedState.run();
						}
						removeCallbacks(mCheckForTap);
						// A long press still pending would fire during the next press.
						removeCallbacks(mCheckForLongTap);
					} else {
						Log.d(TAG, "can not detect pressed or prepressed");
					}
					// A double tap reports at the up position. A single click is reported here
					// only if TAP already fired while the finger was down (DEFER_TAP) and the
					// finger stayed in the tap region. Otherwise the still-pending TAP reports it
					// later.
					if ((mPrivateFlags & DOUBLE_TAP) != 0) {
						if (mOnGestureListener != null)
							mOnGestureListener.onGestureDoubleClick(actionX,
									actionY, this);
					} else if ((mPrivateFlags & IN_TAP_REGION) != 0
							&& (mPrivateFlags & DEFER_TAP) != 0) {
						if (mOnGestureListener != null)
							mOnGestureListener.onGestureClick(this);
					}
					// Kept so the next ACTION_DOWN can test for a double tap.
					if (mUpEvent != null) {
						mUpEvent.recycle();
					}
					mUpEvent = MotionEvent.obtain(event);

					// Reset all special values to their initial value
					mSecondPointerId = INVALID_POINTER;
					mPointerId = INVALID_POINTER;
					mSecondMotionX = INVALID_POINTER;
					mSecondMotionY = INVALID_POINTER;
					mSecondInitY = INVALID_POINTER;
					mSecondInitX = INVALID_POINTER;
					// IN_TAP_REGION, PRESSED and LONG_PRESSED are not cleared here; the next
					// ACTION_DOWN sets IN_TAP_REGION again.
					mPrivateFlags &= ~SCALING & ~DOUBLE_TAP & ~DEFER_TAP
							& ~MOVED;

					break;

				// Any extra finger ends tap and double-tap detection. A second finger records its
				// id and start point; a third drops second-pointer tracking, so scaling stops.
				case MotionEvent.ACTION_POINTER_DOWN:
					cancelTaps();
					if (MotionEventCompat.getPointerCount(event) == 2) {
						final int secondPointerIndex = MotionEventCompat
								.getActionIndex(event);
						mSecondPointerId = MotionEventCompat.getPointerId(
								event, secondPointerIndex);
						mSecondInitX = (int) MotionEventCompat.getX(event,
								secondPointerIndex);
						mSecondInitY = (int) MotionEventCompat.getY(event,
								secondPointerIndex);
					} else {
						mSecondPointerId = INVALID_POINTER;
						mSecondMotionX = INVALID_POINTER;
						mSecondMotionY = INVALID_POINTER;
						mSecondInitY = INVALID_POINTER;
						mSecondInitX = INVALID_POINTER;
					}
					break;

				}
				return true;
			}
			return false;
		}
		return clickable;
	}

	/**
	 * Confirmation: both fingers must pass the touch slop from their start points and move the
	 * same way relative to their midpoint. Then IN_SCALING is set and the first step uses the slop
	 * as its size. Afterwards each call steps by the smaller of the two fingers' moves since the
	 * last event, and mixed directions are ignored. Returns true when this event was handled as
	 * scaling.
	 */
	private boolean onPrepareTouchScale(MotionEvent event, int firstX,
			int firstY) {
		// Multi-touch scaling...
		final int secPointerIndex = MotionEventCompat.findPointerIndex(
				event, mSecondPointerId);
		final int secMotionX = (int) MotionEventCompat.getX(event,
				secPointerIndex);
		final int secMotionY = (int) MotionEventCompat.getY(event,
				secPointerIndex);
		// Integer midpoint of the two fingers, used both as the zoom pivot and as the reference
		// for direction tests.
		final int centerX = (firstX + secMotionX) / 2;
		final int centerY = (firstY + secMotionY) / 2;
		boolean touchScaling = false;
		if ((mPrivateFlags & IN_SCALING) != 0) {
			touchScaling = true;
			final int iDistance = getSqrtOf(firstX, firstY, mInitX,
					mInitY);
			final int secIDistance = getSqrtOf(secMotionX, secMotionY,
					mSecondInitX, mSecondInitY);
			// Example: the first finger moved 6 px since the last event and the second 4 px, both
			// away from the center: newDistance is 4 and the scale grows by 0.04.
			final int initialDistance = iDistance < secIDistance ? iDistance
					: secIDistance;
			final int nDistance = getSqrtOf(firstX, firstY, mMotionX,
					mMotionY);
			final int secNDistance = getSqrtOf(secMotionX, secMotionY,
					mSecondMotionX, mSecondMotionY);
			final int newDistance = nDistance < secNDistance ? nDistance
					: secNDistance;
			boolean firstMovingAway = getSqrtOf(firstX, firstY, centerX,
					centerY) > getSqrtOf(mMotionX, mMotionY, centerX,
					centerY);
			boolean secondMovingAway = getSqrtOf(secMotionX, secMotionY,
					centerX, centerY) > getSqrtOf(mSecondMotionX,
					mSecondMotionY, centerX, centerY);
			if (firstMovingAway == secondMovingAway) {
				dispatchScaling(centerX, centerY, firstMovingAway
						&& secondMovingAway, initialDistance,
						newDistance);
			} else {
				Log.w(TAG, "multi-touch scaling: illegal direction routing");
			}
		} else {
			// Checking the square of finger moving distance, if the distance
			// > mTouchSlopSquare, we can confirm the scaling
			int xDistance = Math.abs(firstX - mInitX);
			int yDistance = Math.abs(firstY - mInitY);
			boolean firstMoved = xDistance * xDistance + yDistance
					* yDistance > mTouchSlopSquare;
			xDistance = Math.abs(secMotionX - mSecondInitX);
			yDistance = Math.abs(secMotionY - mSecondInitY);
			boolean secondMoved = xDistance * xDistance + yDistance
					* yDistance > mTouchSlopSquare;
			if (firstMoved && secondMoved) {// Multi-touch scaling is preparing
											// from here
				boolean firstMovingAway = false;
				boolean firstMovingClose = false;
				if (movingAway(firstX, firstY, mMotionX, mMotionY, centerX,
						centerY)) {
					if (movingAway(secMotionX, secMotionY, mSecondInitX,
							mSecondInitY, centerX, centerY)) {
						firstMovingAway = true;
					}
				} else if (movingClose(firstX, firstY, mMotionX, mMotionY,
						centerX, centerY)) {
					if (movingClose(secMotionX, secMotionY, mSecondInitX,
							mSecondInitY, centerX, centerY)) {
						firstMovingClose = true;
					}
				}
				if (firstMovingAway || firstMovingClose) {
					mPrivateFlags |= IN_SCALING;
					int iDistance = getSqrtOf(firstX, firstY, mInitX,
							mInitY);
					int secIDistance = getSqrtOf(secMotionX, secMotionY,
							mSecondInitX, mSecondInitY);
					int initialDistance = iDistance < secIDistance ? iDistance
							: secIDistance;
					dispatchScaling(centerX, centerY, firstMovingAway,
							initialDistance, mTouchSlop);
					touchScaling = true;
				}
			}
		}
		// Always stored, so the next call compares against this event whether or not scaling
		// happened.
		mMotionX = firstX;
		mMotionY = firstY;
		mSecondMotionX = secMotionX;
		mSecondMotionY = secMotionY;
		return touchScaling;
	}

	/**
	 * Each call changes the scale by deltaStep hundredths, with no upper bound here. Example: at
	 * 1.5 a step of 8 up gives 1.58; at 0.12 a step of 8 down gives 0.04, clamped to 0.1. The
	 * listener then receives the same step.
	 */
	private void dispatchScaling(int centerX, int centerY,
			boolean touchScaleUp, int distance, int deltaStep) {
		float scale = getCompoundScaleX();
		if (touchScaleUp)
			scale += deltaStep * 0.01f;
		else
			scale -= deltaStep * 0.01f;
		if (scale < MIN_SCALE_FACTOR)
			scale = MIN_SCALE_FACTOR;
		Log.d(TAG, "before scale to " + scale);
		zoomTo(scale, centerX, centerY);
		if (mOnGestureListener != null)
			mOnGestureListener.onGestureScale(touchScaleUp, distance,
					deltaStep, centerX, centerY, this);
	}

	/**
	 * Euclidean distance truncated to an int; for example, (0,0) and (3,4) give 5.
	 */
	private int getSqrtOf(int oneX, int oneY, int twoX, int twoY) {
		int x = Math.abs(oneX - twoX);
		int y = Math.abs(oneY - twoY);
		return (int) Math.sqrt(x * x + y * y);
	}

	/**
	 * Checking whether the new point is farther from the center than the old
	 * point.
	 */
	private boolean movingAway(int newX, int newY, int oldX, int oldY,
			int centerX, int centerY) {
		// Compares squared distances to the center; equal distances give false here and in
		// movingClose.
		int xDiff = Math.abs(oldX - centerX);
		int yDiff = Math.abs(oldY - centerY);
		int iDistance = xDiff * xDiff + yDiff * yDiff;
		xDiff = Math.abs(newX - centerX);
		yDiff = Math.abs(newY - centerY);
		int nDistance = xDiff * xDiff + yDiff * yDiff;
		return iDistance < nDistance;
	}

	private boolean movingClose(int newX, int newY, int oldX, int oldY,
			int centerX, int centerY) {
		int xDiff = Math.abs(oldX - centerX);
		int yDiff = Math.abs(oldY - centerY);
		int iDistance = xDiff * xDiff + yDiff * yDiff;
		xDiff = Math.abs(newX - centerX);
		yDiff = Math.abs(newY - centerY);
		int nDistance = xDiff * xDiff + yDiff * yDiff;
		return iDistance > nDistance;
	}

	/**
	 * Drops any pending or deferred tap and double tap, and forgets that the finger left the slop.
	 */
	private void cancelTaps() {
		mPrivateFlags &= ~IN_TAP_REGION & ~MOVED & ~DOUBLE_TAP & ~DEFER_TAP;
		mHandler.removeMessages(TAP);
	}

	private boolean isConsiderAsDoubleTap(MotionEvent downFirstEvent,
			MotionEvent upFirstEvent, MotionEvent downSecondEvent) {
		// The gap between the first up and the second down must lie between the minimum and the
		// double-tap timeout. The two downs must also be within the double-tap slop. Example: with
		// a 300 ms timeout and 100 px slop, a 120 ms gap and downs 20 px apart give 400 < 10000, a
		// double tap.
		long diff = downSecondEvent.getEventTime()
				- upFirstEvent.getEventTime();
		if (diff > mDoubleTapTimeout)
			return false;
		if (diff < mDoubleTapTimeoutMin)
			return false;
		int xt = (int) (downSecondEvent.getX() - downFirstEvent.getX());
		int yt = (int) (downSecondEvent.getY() - downFirstEvent.getY());
		return (xt * xt + yt * yt) < mDoubleTapSlopSquare;
	}

	/**
	 * Pans the image by the given delta, clamped so that the image edges do
	 * not move inside the view.
	 */
	private void dispatchTouchMove(int deltaX, int deltaY) {
		Log.d(TAG, String.format("Moved along x=%s, y=%s", deltaX, deltaY));
		int lockX = 0;
		int lockY = 0;
		float tranX, tranY;
		final int width = getWidth();
		final int height = getHeight();

		// The mapped bitmap rect gives the image's current on-screen bounds; its left and top are
		// the current translation.
		Bitmap bitmap = mDisplayBitmap.getBitmap();
		if (bitmap != null) {
			final Matrix m = getCompoundMatrix();
			mRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			m.mapRect(mRect);

			// The left represent the current x translation distance
			tranX = mRect.left;
			tranY = mRect.top;
			// Panning on an axis happens only when the mapped image is larger than the view and
			// the scale is above 1.
			if (mRect.width() > width) {
				// Only pan when the image is scaled larger than 1.0f
				if (deltaX == 0 || getCompoundScaleX() <= 1f)
					lockX = 0;
				else
					lockX = deltaX;
				// A leftward delta is limited to just under one view width, then to the part of
				// the image still hidden on the right. Example: image 2000 wide, tranX -500, view
				// 800: hidden part 700, delta -900 becomes -799, then -700. A rightward delta is
				// limited to |tranX| = 500.
				if (lockX < 0) {
					lockX = Math.max(-(width - 1), lockX);
					lockX = (int) Math.max(
							-(mRect.width() - Math.abs(tranX) - width),
							lockX);
				} else if (lockX > 0) {
					lockX = Math.min(width - 1, lockX);
					lockX = (int) Math.min(Math.abs(tranX), lockX);
				}
			}
			if (mRect.height() > height) {
				if (deltaY == 0 || getCompoundScaleY() <= 1f)
					lockY = 0;
				else
					lockY = deltaY;
				if (lockY < 0) {
					lockY = Math.max(-(height - 1), lockY);
					lockY = (int) Math.max(
							-(mRect.height() - Math.abs(tranY) - height),
							lockY);
				} else if (lockY > 0) {
					lockY = Math.min(height - 1, lockY);
					lockY = (int) Math.min(Math.abs(tranY), lockY);
				}
			}
			// The base class is called only when something actually moves.
			if (lockX != 0 || lockY != 0)
				panBy(lockX, lockY);
		}
	}

	void dumpMatrix() {
		Log.d(TAG, String.format("tranX=%s; tranY=%s", getTranslateX(),
				getTranslateY()));
	}

	/**
	 * TAP fires when no second down came within the double-tap timeout. If the finger is up, the
	 * click is reported now; if not, DEFER_TAP lets ACTION_UP report it. Returning false leaves
	 * the message to the Handler's own handling.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TAP:
			Log.d(TAG, "tap message received " + msg.obj);
			if (mOnGestureListener != null) {
				if ((mPrivateFlags & STILL_DOWN) == 0) {// No longer pressing
														// this
														// view,
														// performing
														// onClick now
					mOnGestureListener.onGestureClick(this);
				} else {
					mPrivateFlags |= DEFER_TAP;
				}
			}
			break;
		}
			return false;
	}

	private void safeAddSnapshot(ClickSnapshot snapshot) {
		final int size = mClickCollection.size();
		Log.d(TAG, "before safe add " + size);
		final int timeout = ViewConfiguration.getTapTimeout();
		if (size >= THREASHOLD_CLICK_COLLECTION
				&& (snapshot.timestamp - mClickCollection.get(size - 1).timestamp > timeout)) {
			mClickCollection.clear();
			mClickCollection.trimToSize();
		}
		mClickCollection.add(snapshot);
	}

	private void onSendDoubleClick() {
		if (mOnGestureListener != null && mClickCollection.size() > 0) {
			ClickSnapshot snapshot = mClickCollection.get(mClickCollection
					.size() - 1);
			mOnGestureListener.onGestureDoubleClick(snapshot.x, snapshot.y,
					this);
		}
	}

	private boolean checkForDoubleClick(int pointerId) {
		final int size = mClickCollection.size();
		if (size >= 2) {
			ClickSnapshot first = mClickCollection.get(size - 2);
			ClickSnapshot second = mClickCollection.get(size - 1);
			Log.d(TAG, "recognizing double clicking, size=" + size
					+ "; diff=" + (first.timestamp - second.timestamp));
			if (pointerId == second.pointerId
					&& (second.timestamp - first.timestamp) < mDoubleTapTimeout) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scheduling a long-tap check routine.
	 * 
	 * @param offset
	 *            Time already spent waiting for the tap, subtracted from the
	 *            long-press timeout
	 */
	private void checkForLongTap(int offset) {
		if (mCheckForLongTap == null) {
			mCheckForLongTap = new CheckForLongTap();
		} else {
			mCheckForLongTap.updateAttachCount();
		}
		// Subtract time offset from long-press time out
		postDelayed(mCheckForLongTap,
				ViewConfiguration.getLongPressTimeout() - offset);
	}

	/**
	 * The runnable is created once and reused; later posts only refresh its attach count.
	 */
	private void checkForTap() {
		if (mCheckForTap == null) {
			mCheckForTap = new CheckForTap(mInitX, mInitY);
		} else {
			mCheckForTap.updateAttachCount();
		}
		postDelayed(mCheckForTap, ViewConfiguration.getTapTimeout());
	}

	/**
	 * Above scale 1 the image can pan, so the pressed look is delayed to avoid flashing it at the
	 * start of a drag.
	 */
	private boolean shouldDelayPressState() {
		// Return true if internal view (bitmap view) can scroll itself
		return getCompoundScaleX() > 1.0f || getCompoundScaleY() > 1.0f;
	}

	/**
	 * Centers the image on both axes, installs a recycler that frees bitmaps passed to it, and
	 * logs the resulting translation.
	 */
	public void setup() {
		center(true, true);
		setRecycler(new ImageRecycler());
		dumpMatrix();
	}

	static class ImageRecycler implements
			AbstractImageViewTouch.Recycler {
		/**
		 * Bitmap.recycle frees the pixels, so a bitmap passed here must not be drawn afterwards.
		 */
		public void recycle(Bitmap map) {
			map.recycle();
		}
	}

	private void clearClickHistory() {
		mClickCollection.clear();
		Log.d(TAG, "clear all click histroy(" + mClickCollection.size()
				+ ")");
	}

	/**
	 * Set a GestureListener on the view.
	 */
	public void setOnGestureListener(OnGestureListener l) {
		mOnGestureListener = l;
	}

	public OnGestureListener getOnGestureListener() {
		return mOnGestureListener;
	}

	/**
	 * For a negative direction the answer is true when the image's left edge lies left of the
	 * view. For a positive direction, the image must be wider than the view with part still hidden
	 * on the right. Example: rect 2000, tranX -500, view 800: 500 + 800 - 2000 = -700, so true; at
	 * tranX -1200 it is 0, so false. Zero gives false.
	 */
	private boolean canScrollHorInternal(int direction) {
		// Checks the horizontal translation of the mapped bitmap rect to
		// decide whether the image itself can still scroll in the given
		// direction
		boolean result = false;
		Bitmap bitmap = mDisplayBitmap.getBitmap();
		if (bitmap != null) {
			mRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final Matrix matrix = getCompoundMatrix();
			matrix.mapRect(mRect);
			final float tranX = mRect.left;
			Log.d(TAG, direction + "======current transX " + tranX + ":::::::::"
					+ getWidth() + ":::::" + mRect.width());
			if (direction < 0) {// Scrolling right to the left
				int delta = (int) (tranX);
				result = delta < 0;
			} else if (direction > 0) { // Scrolling left to the right
				int delta = (int) (Math.abs(tranX) + getWidth() -mRect.width());
				final float rectWidth =mRect.width();
				result = rectWidth > getWidth() && delta < 0;
			}
		}
		return result;
	}

	/**
	 * Shares the pager's answer, so View-level scroll checks agree with internallyScrollable.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		boolean result = canScrollHorInternal(direction);
		Log.d(TAG, "===" + result);
		return result;
	}

	class CheckForTap extends AbsWindowRunnable {
		private int mX;
		private int mY;

		public CheckForTap(int x, int y) {
			mX = x;
			mY = y;
		}

		/**
		 * If the window attach count is unchanged, the prepressed state becomes the pressed look
		 * and the long-press wait starts for the remaining time; otherwise only the prepressed bit
		 * is dropped.
		 */
		public void run() {
			if (attachMatch()) {
				mPrivateFlags &= ~PRESSED;
				setPressed(true);
				GalleryImageViewTouch.this
						.checkForLongTap(ViewConfiguration.getTapTimeout());
				Log.d(TAG, "check for tap runnable passed");
			} else {
				mPrivateFlags &= ~PRESSED;
			}
		}
	}

	class UnsetPressedState implements Runnable {
		public void run() {
			setPressed(false);
		}
	}

	class PerformClickRunnable implements Runnable {
		public void run() {
			performClick();
			if (mOnGestureListener != null)
				mOnGestureListener.onGestureClick(GalleryImageViewTouch.this);
		}

	}

	/**
	 * The window attach count changes when the view is detached and attached again, so a runnable
	 * posted before that no longer matches and does nothing.
	 */
	abstract class AbsWindowRunnable implements Runnable {
		private int mAttachCount;

		public AbsWindowRunnable() {
			updateAttachCount();
		}

		/**
		 * Returns whether the view's window attach count is unchanged since
		 * this runnable was scheduled.
		 */
		boolean attachMatch() {
			return mAttachCount == getWindowAttachCount();
		}

		protected void updateAttachCount() {
			mAttachCount = getWindowAttachCount();
		}
	}

	class CheckForLongTap extends AbsWindowRunnable {
		/**
		 * A long click is performed only while the view is still pressed and has a parent;
		 * LONG_PRESSED is set only when a long-click handler consumed it.
		 */
		public void run() {
			if (attachMatch()) {
				if (mCheckForLongTap == null) {
					Log.d(TAG, "check for tap empty");
				} else {
					if (isPressed() && getParent() != null) {
						// Only perform the long click while the view is
						// attached to a parent
						if (performLongClick()) {
							mPrivateFlags |= LONG_PRESSED;
						}
					}
				}
			} else {
				Log.d(TAG, "attach counting mismatched");
			}
		}
	}
}
