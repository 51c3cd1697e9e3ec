/*
 * Tracks one touch gesture and reports changes in vertical drag direction to an optional listener.
 * The caller forwards each MotionEvent to onTouchEvent. ACTION_DOWN records the active pointer and
 * its position, each ACTION_MOVE compares the new position with the previous sample, and ACTION_UP
 * and ACTION_CANCEL reset everything to static. When a secondary pointer lifts and it was the
 * tracked one, tracking passes to another pointer. mX and mY always hold the last sampled
 * position, so direction is measured between successive events rather than from the first touch.
 */
package com.br.syderix.widget;

import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.br.syderix.L;

/**
 * This class intend to decouple vertical scroll state change detection of
 * several interrelated views
 * 
 */
public final class ScrollDelegator {

    public static interface OnScrollStateChangeListener {
	/**
	 * Callback method to be invoked when the direction of user's figure
	 * slide has been changed
	 * 
	 * @param dir
	 *            {@link ScrollDelegator#DIR_DOWN},
	 *            {@link ScrollDelegator#DIR_UP}
	 *            {@link ScrollDelegator#DIR_STATIC}
	 */
	void onScrollStateChange(int dir);
    }

    public static final int DIR_STATIC = 0, DIR_UP = 1, DIR_DOWN = 2;
    private static final String TAG = L.toLogTag(ScrollDelegator.class);
    private static final int INVALID_POINTER = -1;
    private int mDir = DIR_STATIC;
    private int mTouchSpotX, mTouchSpotY;
    private int mActivePointerId;
    private int mX;
    private int mY;
    private OnScrollStateChangeListener mListener;
    private int mTouchSlop;

    /**
     * 
     * @param listener
     *            OnScrollStateChangeListener which listening for the changed
     *            state of user's figure slide direction
     */
    public ScrollDelegator(OnScrollStateChangeListener listener) {
	super();
	mTouchSlop = ViewConfiguration.getTouchSlop();
	mListener = listener;
    }

    public ScrollDelegator() {
	this(null);
    }

    public void onTouchEvent(MotionEvent ev) {
	final int action = ev.getAction();
	int x, y;
	switch (action & MotionEvent.ACTION_MASK) {
	case MotionEvent.ACTION_DOWN: {
	    mActivePointerId = ev.getPointerId(0);
	    mY = mTouchSpotY = (int) ev.getY(0);
	    mX = mTouchSpotX = (int) ev.getX(0);
	    Log.d(TAG, "touch on<" + mTouchSpotX + ":" + mTouchSpotY + ">");
	    break;
	}

	case MotionEvent.ACTION_MOVE: {
	    final int pointerIndex = MotionEventCompat.findPointerIndex(ev,
		mActivePointerId);
	    x = (int) ev.getX(pointerIndex);
	    y = (int) ev.getY(pointerIndex);
	    Log.d(TAG, "touch on<" + x + ":" + y + ">");
	    // A move counts only if it is more vertical than horizontal and its vertical step exceeds
	    // the touch slop. For example, going from (100,200) to (105,230) gives a horizontal step
	    // of 5 and a vertical step of 30, so it counts as DIR_DOWN if 30 is above the slop.
	    if (Math.abs(x - mX) < Math.abs(y - mY)
		    && Math.abs(y - mY) > mTouchSlop) {
		int dir = DIR_STATIC;
		if (y > mY) {
		    dir = DIR_DOWN;
		} else if (y < mY) {
		    dir = DIR_UP;
		}
		// Inside this branch y always differs from mY, so dir is DIR_UP or DIR_DOWN. The listener
		// therefore fires on the first qualifying move and on each reversal, not on repeated moves
		// the same way.
		if ((mDir != DIR_STATIC && dir != mDir)
			|| (mDir == DIR_STATIC && dir != DIR_STATIC)) {
		    if (null != mListener) {
			mListener.onScrollStateChange(dir);
		    }
		    Log.d(TAG, "dir changed from " + mDir + " to " + dir);
		}
		mDir = dir;
	    }
	    // The reference point advances on every move, including moves that did not qualify, so
	    // each later step is judged only against the previous event.
	    mX = x;
	    mY = y;
	    break;
	}

	case MotionEvent.ACTION_CANCEL: {
	    mTouchSpotX = mTouchSpotY = mX = mY = INVALID_POINTER;
	    mDir = DIR_STATIC;
	    mActivePointerId = INVALID_POINTER;
	    break;
	}

	case MotionEvent.ACTION_UP: {
	    mTouchSpotX = mTouchSpotY = mX = mY = INVALID_POINTER;
	    mDir = DIR_STATIC;
	    mActivePointerId = INVALID_POINTER;
	    break;
	}

	case MotionEvent.ACTION_POINTER_UP: {
	    onSecondaryPointerUp(ev);
	    break;
	}
	}

    }

    private void onSecondaryPointerUp(MotionEvent ev) {
	// Extracts, from the action bits, the index of the pointer that went up.
	final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	final int pointerId = ev.getPointerId(pointerIndex);
	if (pointerId == mActivePointerId) {
	    // This was our active pointer going up. Choose a new
	    // active pointer and adjust accordingly.
	    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
	    mX = (int) ev.getX(newPointerIndex);
	    mY = (int) ev.getY(newPointerIndex);
	    mActivePointerId = ev.getPointerId(newPointerIndex);
	}
    }
}
