/*
 * A ListView that draws a separate header view over its top edge and hides, shows or shifts it as
 * the list scrolls. The caller sets the header and an adapter implementing PinnedHeaderAdapter.
 * Each layout pass measures and places the header at the list's width, then computeState asks the
 * adapter for the state of the first visible position. Overlap hides the header, over shows it in
 * place, and transition shows it shifted up by however much the first child's bottom falls short
 * of the header height; the adapter's onStateChanged gets the header and position each time.
 */
package com.br.syderix;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

	private static final String TAG=L.toLogTag(PinnedHeaderListView.class);
	/**
	 * Bit in mViewFlags that dispatchDraw tests before drawing the header.
	 */
	private static final int SHOW_PINNED_HEADER_VIEW=0x00000001;
	
	/**
	 * Set only when the adapter given to setAdapter implements PinnedHeaderAdapter; computeState
	 * does nothing while it is null.
	 */
	private PinnedHeaderAdapter mAdapter;
	private View mPinnedHeaderView;
	private int mHeaderHeight;
	private int mViewFlags=0;
	/**
	 * Vertical draw offset of the header, zero or negative.
	 */
	private int mTranslateY;
	
	public interface PinnedHeaderAdapter {
		public static final int STATE_OVERLAP=0;
		public static final int STATE_OVER=1;
		public static final int STATE_TRANSITION=2;
		
		public int getState(int position);
		
		public void onStateChanged(View header, int position, int state);
	}
	
	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (mPinnedHeaderView != null) {
			// The header is not a child of the list, so it is measured here with the list's own
			// specs and its height kept for layout and the transition offset.
			measureChild(mPinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderHeight=mPinnedHeaderView.getMeasuredHeight();
		}
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
		Log.d(TAG, "restore pinned header status");
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (mPinnedHeaderView != null) {
			// Placed at the top left, as wide as the list.
			mPinnedHeaderView.layout(0, 0, r - l, mHeaderHeight);
			int position=getFirstVisiblePosition();
			computeState(position);
		}
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		if (adapter instanceof PinnedHeaderAdapter) {
			mAdapter=(PinnedHeaderAdapter) adapter;
		}
	}
	
	public void computeState(int position) {
		if (mAdapter == null || mPinnedHeaderView == null) {
			Log.i(TAG, "reject state computation");
			return;
		}
		
		// A value other than the three constants leaves flags and offset as they were and skips
		// onStateChanged.
		int state=mAdapter.getState(position);
		switch (state) {
			case PinnedHeaderAdapter.STATE_OVERLAP:
				mTranslateY=0;
				mViewFlags=mViewFlags & ~SHOW_PINNED_HEADER_VIEW;
				mAdapter.onStateChanged(mPinnedHeaderView, position, state);
				break;
			case PinnedHeaderAdapter.STATE_OVER:
				mTranslateY=0;
				mViewFlags=mViewFlags | SHOW_PINNED_HEADER_VIEW;
				mAdapter.onStateChanged(mPinnedHeaderView, position, state);
				break;
			case PinnedHeaderAdapter.STATE_TRANSITION:
				mViewFlags=mViewFlags | SHOW_PINNED_HEADER_VIEW;
				// push the pinned header up as the first item scrolls out
				View firstItemView=getChildAt(0);
				int bottom=firstItemView.getBottom();
				// With a 60 px header and the first child's bottom at 20, the offset is -40, so
				// the header's bottom lines up with that child's bottom.
				if (bottom < mHeaderHeight) {
					mTranslateY=-(mHeaderHeight-bottom);
				} else {
					mTranslateY=0;
				}
				mAdapter.onStateChanged(mPinnedHeaderView, position, state);
				break;
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the header covers them; save and restore keep the
		// translation from reaching later drawing.
		super.dispatchDraw(canvas);
		if ((mViewFlags & SHOW_PINNED_HEADER_VIEW) == SHOW_PINNED_HEADER_VIEW && mPinnedHeaderView != null) {
			long drawingTime=getDrawingTime();
			canvas.save();
			canvas.translate(0, mTranslateY);
			drawChild(canvas, mPinnedHeaderView, drawingTime);
			canvas.restore();
		}
	}
	
	public void setPinnedHeaderView(View view) {
		if (view != mPinnedHeaderView) {
			mPinnedHeaderView=view;
			// A new header must be measured and laid out before it can be drawn.
			requestLayout();
		}
	}
	
	public View getPinnedHeaderView() {
		return mPinnedHeaderView;
	}
	
	/**
	 * Only flips the flag and requests no redraw; the next computeState may set it again.
	 */
	public void setPinnedHeaderVisible(boolean b) {
		if (b) {
			mViewFlags |= SHOW_PINNED_HEADER_VIEW;
		} else {
			mViewFlags &= ~SHOW_PINNED_HEADER_VIEW;
		}
	}
	
	public boolean isPinnedHeaderVisible() {
		return mPinnedHeaderView != null && (mViewFlags & SHOW_PINNED_HEADER_VIEW) == SHOW_PINNED_HEADER_VIEW;
	}
}
