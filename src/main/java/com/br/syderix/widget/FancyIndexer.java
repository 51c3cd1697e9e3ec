/*
 * Draws 28 section keys evenly down the view's height and maps a touch's vertical position to one
 * of them. Touch down and move pick the key under the finger and bold it on the next draw. The
 * listener hears about a key only when it changes. Lifting or cancelling the touch clears the
 * selection.
 */
package com.br.syderix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Letter index bar beside the contacts list. It draws the section letters from top to bottom and
 * tells its listener which letter the finger is on.
 */
public class FancyIndexer extends View {

    public interface OnTouchLetterChangedListener {
        void onTouchLetterChanged(String letter);
    }

    /**
     * The section keys of ContactOrder: "*" for other characters, "#" for digits, then letters.
     */
    private static final String[] LETTERS = {"*", "#", "A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
            "Z"};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchLetterChangedListener mListener;
    /**
     * Index into LETTERS of the key under the finger, or -1 when nothing is touched.
     */
    private int mTouched = -1;

    public FancyIndexer(Context context) {
        this(context, null);
    }

    public FancyIndexer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnTouchLetterChangedListener(OnTouchLetterChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getHeight() / LETTERS.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setFakeBoldText(i == mTouched);
            // Each key gets a cell of height / 28. The baseline sits half a text size below the
            // cell's centre, which roughly centres the glyph. With a height of 840 and a text size
            // of 24, each cell is 30, so "A" (i = 2) is drawn at 60 + 27 = 87.
            canvas.drawText(LETTERS[i], x, cell * i + (cell + mPaint.getTextSize()) / 2, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Uses the same cell split as onDraw. With a height of 840, a touch at y = 100
                // gives 100 / 840 × 28 = 3.33, so index 3, which is "B". The clamp keeps drags
                // above or below the view on the first or last key.
                int index = (int) (event.getY() / getHeight() * LETTERS.length);
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                if (index != mTouched) {
                    mTouched = index;
                    if (mListener != null) {
                        mListener.onTouchLetterChanged(LETTERS[index]);
                    }
                    invalidate();
                }
                // Returning true for DOWN is what makes the view receive the MOVE and UP events
                // that follow.
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouched = -1;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
