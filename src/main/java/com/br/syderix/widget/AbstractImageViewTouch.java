/*
 * Shows a bitmap through an image matrix and supports pan, instant or animated zoom, and rotation.
 * The displayed matrix is the product of a base matrix, which fits and centres the bitmap in the
 * view and is recomputed on each layout, and a supplementary matrix holding the user's pans, zooms
 * and rotations; computeMatrix pushes that product to the view. Setting a bitmap before the view
 * has a width is deferred to the next onLayout, which also records the view size that getMaxZoom
 * divides by. Zoom limits are measured on the supplementary matrix alone, and replaced bitmaps go
 * to an optional Recycler.
 */
package com.br.syderix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public abstract class AbstractImageViewTouch extends ImageView {

    /**
     * One zoomIn or zoomOut step: 1.25 in, 1 / 1.25 = 0.8 out.
     */
    private static final float SCALE_RATE = 1.25F;
    private static final String TAG = "AbstractImageViewTouch";
    protected RotateBitmap mDisplayBitmap = new RotateBitmap();
    /**
     * mBaseMatrix fits the bitmap, mSupplementaryMatrix holds user transforms, and
     * mDisplayedMatrix is reused to hold their product.
     */
    protected Matrix mBaseMatrix = new Matrix();
    protected Matrix mSupplementaryMatrix = new Matrix();
    protected Matrix mDisplayedMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, shared by every matrix read.
     */
    private final float[] mMatrixValues = new float[9];
    /**
     * View size recorded in onLayout and read by getMaxZoom.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Set from getMaxZoom each time a bitmap is assigned; 0 until then.
     */
    private float mMaxZoom;
    private Recycler mRecycler;
    /**
     * Bitmap assignment made before the first layout; onLayout runs it once and clears it.
     */
    private Runnable mOnLayoutRunnable;
    private Handler mHandler;
    private ZoomRunnable mZoomRunnable;

    public AbstractImageViewTouch(Context context) {
        this(context, null);
    }

    public AbstractImageViewTouch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAbstractImageViewTouch();
    }

    private void initAbstractImageViewTouch() {
        super.setScaleType(ImageView.ScaleType.MATRIX);
    }

    /**
     * Unsupported method
     */
    public final void setScaleType(int type) {
        // The int overload always throws; every positioning step here depends on the MATRIX scale
        // type set in the constructor.
        throw new IllegalStateException("not supported method exception, ScaleType has already been changed to matrix internally");
    }

    /**
     * Example: a 1080x1920 view and a 360x480 bitmap give scaleX min(3, 3) = 3 and scaleY min(4,
     * 3) = 3, so scale 3; the 1080x1440 result gets dx 0 and dy (1920 - 1440) / 2 = 240.
     */
    private void computeBaseMatrix(RotateBitmap rotateBitmap, Matrix matrix) {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        final float w = rotateBitmap.getWidth();
        final float h = rotateBitmap.getHeight();
        matrix.reset();

        // phase #1: scale the image to fit the view, scaling up by at most 3x
        float scaleX = Math.min(viewWidth / w, 3f);
        float scaleY = Math.min(viewHeight / h, 3f);
        float scale = Math.min(scaleX, scaleY);

        // The RotateBitmap's own matrix is applied before the fit scale and the centring
        // translation.
        matrix.postConcat(rotateBitmap.getMatrix());
        matrix.postScale(scale, scale);
        // phase #2: translate it to the center of the view
        final float dx = (viewWidth - w * scale) / 2.0f;
        final float dy = (viewHeight - h * scale) / 2.0f;
        matrix.postTranslate(dx, dy);
    }

    public void panBy(float dx, float dy) {
        // Only the supplementary matrix moves and the pan is not bounded here; zoomOut and zoomTo
        // re-centre afterwards.
        postTranslate(dx, dy);
        computeMatrix();
    }

    public void zoomIn() {
        zoomIn(SCALE_RATE);
    }

    public void zoomOut() {
        zoomOut(SCALE_RATE);
    }

    protected void zoomIn(float scaleRate) {
        // A step that would take the current scale past the maximum is not taken.
        if (getCompoundScaleX() * scaleRate > mMaxZoom) {
            return;
        }

        if (mDisplayBitmap.getBitmap() == null) {
            return;
        }

        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;

        // Keep the view center fixed while zooming.
        mSupplementaryMatrix.postScale(scaleRate, scaleRate, cx, cy);
        computeMatrix();
    }

    protected void zoomOut(float scaleRate) {
        if (mDisplayBitmap.getBitmap() == null) {
            return;
        }
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        // Zoom out to at most 1x.
        Matrix tmp = new Matrix(mSupplementaryMatrix);
        tmp.postScale(1F / scaleRate, 1F / scaleRate);
        // The trial copy only tests the resulting scale. Example: at 1.1 a 0.8 step would give
        // 0.88 < 1, so the matrix is set to plain 1x, which also drops any pan and rotation; at
        // 1.25 it gives exactly 1 and the step is taken.
        if (getScale(tmp) < 1F) {
            mSupplementaryMatrix.setScale(1F, 1F, cx, cy);
        } else {
            mSupplementaryMatrix.postScale(1F / scaleRate, 1F / scaleRate, cx, cy);
        }

        computeMatrix();
        // After shrinking, the image may no longer cover the view, so it is re-centred or pushed
        // back to the edges.
        center(true, true);
    }

    /**
     * Pan the point (x, y) to the view center and zoom there.
     */
    public void zoomToPoint(float scale, float x, float y) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;
        panBy(cx - x, cy - y);//pan the point to center
        zoomTo(scale, cx, cy);
    }

    /**
     * Keep center without any translation
     */
    protected void zoomTo(float scale) {
        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;

        zoomTo(scale, cx, cy);
    }

    protected void zoomTo(float scale, float cx, float cy) {
        if (mDisplayBitmap.getBitmap() == null) {
            return;
        }

        // Only the upper bound is enforced here; a target below 1 is applied as given.
        if (scale > mMaxZoom) {
            scale = mMaxZoom;
        }

        float oldScale = getCompoundScaleX();
        // The target is absolute, so the step is target over current: going from 2 to 3 scales the
        // matrix by 1.5 about (cx, cy).
        float deltaScale = scale / oldScale;
        mSupplementaryMatrix.postScale(deltaScale, deltaScale, cx, cy);
        computeMatrix();
        center(true, true);
    }

    /**
     * @param cx    cx, cy in view coord
     */
    public void zoomTo(float scale, float cx, float cy, final int durationMs) {
        // One runnable is reused; a running animation is cancelled, and the new one starts from
        // the current scale.
        if (null == mZoomRunnable) {
            mZoomRunnable = new ZoomRunnable();
        } else {
            mZoomRunnable.stop();
        }
        mZoomRunnable.start(scale, cx, cy, durationMs);
    }

    /**
     * @param scale target scale of the supplementary matrix
     */
    public void zoomTo(float scale, final int durationMs) {

        float cx = getWidth() / 2F;
        float cy = getHeight() / 2F;

        zoomTo(scale, cx, cy, durationMs);
    }

    /**
     * @param isHor need center horizontal
     * @param isVer need center vertical
     */
    protected void center(boolean isHor, boolean isVer) {
        Bitmap bitmap = mDisplayBitmap.getBitmap();
        if (bitmap == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "layout has not performed yet");
            return;
        }

        Matrix m = getCompoundMatrix();
        // Mapping the bitmap bounds through the full matrix shows where the image lands in view
        // coordinates.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float deltaX = 0, deltaY = 0;
        // A narrower image is centred; a wider one is only shifted so no gap shows at an edge.
        // Example: view width 1000 and an 800-wide rect at left 50 give deltaX 100 - 50 = 50; a
        // 1200-wide rect at left 30 gives -30.
        if (isHor) {
            float rw = rect.width();
            if (rw < width) { // rw may a little larger than width
                deltaX = (width - rw) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }
        if (isVer) {
            float rh = rect.height();
            if (rh < height) {
                deltaY = (height - rh) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < height) {
                deltaY = height - rect.bottom;
            }
        }

        postTranslate(deltaX, deltaY);
        computeMatrix();
    }

    protected void postTranslate(float deltaX, float deltaY) {
        mSupplementaryMatrix.postTranslate(deltaX, deltaY);
    }

    public void postRotate(final int rotation) {
        final Bitmap bitmap = mDisplayBitmap.getBitmap();
        if (bitmap == null) {
            return;
        }

        Matrix m = getCompoundMatrix();
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);
        // The pivot is the image's current centre in view coordinates, so it turns in place.
        mSupplementaryMatrix.postRotate(rotation, rect.centerX(), rect.centerY());

        computeMatrix();
    }

    /**
     * @param resetSupp reset the supplementary matrix, usually the supplementary matrix
     *                  is used to record panning offset (translate, scale)
     */
    public void setImageBitmapResetBase(final Bitmap bitmap, final boolean resetSupp) {
        // This is ImageView's ScaleType overload, not the int one above that throws.
        if (getScaleType() != ScaleType.MATRIX) {
            setScaleType(ScaleType.MATRIX);
        }
        setImageRotateBitmapResetBase(new RotateBitmap(bitmap), resetSupp);
    }

    public void clear() {
        // A null bitmap goes through the same path, clearing the view, the base matrix and the
        // user transform.
        setImageBitmapResetBase(null, true);
    }

    /**
     * Since super-class's setImageBitmap() did not update value of base matrix
     * and supplementary matrix, we override the function
     *
     * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    public void setImageRotateBitmapResetBase(final RotateBitmap rotateBitmap, final boolean resetSupp) {
        final int viewWidth = getWidth();

        if (viewWidth <= 0) { //we lazy initialize the component, when it's laid out
            // Only the latest early call is kept; it replaces any earlier pending one.
            mOnLayoutRunnable = new Runnable() {
                @Override
                public void run() {
                    setImageRotateBitmapResetBase(rotateBitmap, resetSupp);
                }
            };
            Log.w(TAG, "assign rotate bitmap before layout, use lazy initialization strategy");
            return;
        }

        // A null bitmap clears the view and resets the base matrix instead of fitting it.
        if (rotateBitmap.getBitmap() == null) {
            setImageBitmap(null);
            mBaseMatrix.reset();
        } else {
            computeBaseMatrix(rotateBitmap, mBaseMatrix);
            setImageBitmap(rotateBitmap.getBitmap(), rotateBitmap.getRotation());
        }
        if (resetSupp) {
            mSupplementaryMatrix.reset();
        }
        computeMatrix();

        // Update the max zoom for the new bitmap.
        mMaxZoom = getMaxZoom();
    }

    /**
     * The limit is four times the larger of the bitmap-to-view ratios: a 2000x1000 bitmap in a
     * 1000x1000 view gives max(2, 1) * 4 = 8. Without a bitmap it is 1.
     */
    protected float getMaxZoom() {
        RotateBitmap rotateBitmap = mDisplayBitmap;
        float fw = 1F;
        if (rotateBitmap.getBitmap() == null) {
            fw = 1F;
        } else {
            fw = (float) rotateBitmap.getWidth() / mWidth;
            float fh = (float) rotateBitmap.getHeight() / mHeight;
            fw = Math.max(fw, fh) * 4;
        }
        return fw;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mZoomRunnable != null) {
            // Removing posted frames keeps the animation from running on a detached view.
            mZoomRunnable.stop();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stored before the pending runnable runs, since that path calls getMaxZoom, which divides
        // by these sizes.
        mWidth = right - left;
        mHeight = bottom - top;

        Runnable r = mOnLayoutRunnable;
        if (r != null) {
            mOnLayoutRunnable = null;
            r.run();
        }

        // The base fit is redone for the new size while the supplementary matrix is kept, so the
        // user's pan and zoom carry over.
        if (mDisplayBitmap.getBitmap() != null) {
            computeBaseMatrix(mDisplayBitmap, mBaseMatrix);
            computeMatrix();
        }
    }

    public void computeMatrix() {
        setImageMatrix(getCompoundMatrix());
    }

    /**
     * postConcat applies the supplementary matrix after the base, so user transforms act in view
     * coordinates. The returned matrix is a shared field, overwritten by the next call.
     */
    protected Matrix getCompoundMatrix() {
        mDisplayedMatrix.set(mBaseMatrix);
        mDisplayedMatrix.postConcat(mSupplementaryMatrix);
        return mDisplayedMatrix;
    }

    /**
     * The new bitmap is installed before the old one is handed to the Recycler, which happens only
     * when a Recycler is set and the old bitmap differs from the new one.
     */
    private void setImageBitmap(Bitmap bitmap, int degree) {
        super.setImageBitmap(bitmap);
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }

        Bitmap old = mDisplayBitmap.getBitmap();
        mDisplayBitmap.setRotation(degree);
        mDisplayBitmap.setBitmap(bitmap);
        if (old != null && old != bitmap && mRecycler != null) {
            mRecycler.recycle(old);
        }

    }

    /**
     * This is the external interface
     *
     * @see android.widget.ImageView#setImageBitmap(android.graphics.Bitmap)
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // External calls set rotation 0 and leave both matrices unchanged.
        setImageBitmap(bitmap, 0);
    }

    public void setRecycler(Recycler r) {
        mRecycler = r;
    }

    protected float getMatrixValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    /**
     * The scale of a matrix, also when it is rotated: after a quarter turn the scale sits in the
     * skew entry and MSCALE_X is 0.
     */
    private float getScale(Matrix matrix) {
        // Example: a 2x scale turned by 45 degrees has MSCALE_X and MSKEW_Y both about 1.414, and
        // their hypot is 2.
        float skew = getMatrixValue(matrix, Matrix.MSKEW_Y);
        return (float) Math.hypot(getMatrixValue(matrix, Matrix.MSCALE_X), skew);
    }

    protected float getCompoundScaleX() {
        return getScale(mSupplementaryMatrix);
    }

    protected float getTranslateX() {
        return getMatrixValue(mSupplementaryMatrix, Matrix.MTRANS_X);
    }

    protected float getTranslateY() {
        return getMatrixValue(mSupplementaryMatrix, Matrix.MTRANS_Y);
    }

    protected float getCompoundScaleY() {
        // Reads the raw entry, so unlike getCompoundScaleX it does not account for rotation.
        return getMatrixValue(mSupplementaryMatrix, Matrix.MSCALE_Y);
    }

    public Recycler getRecycler() {
        return mRecycler;
    }

    private class ZoomRunnable implements Runnable {
        private float mcx, mcy, mScale, mScalePerMills;
        private long mStartTime;
        private int mDuration;

        public ZoomRunnable() {
            // Handler() binds to the looper of the thread that creates this runnable, so every
            // frame runs on that thread.
            mHandler = new Handler();
        }

        @Override
        public void run() {
            long now = System.currentTimeMillis();
            float cost = now - mStartTime;
            // Linear in elapsed time and capped at mDuration, so the last frame lands on the
            // target. Example: 1 to 3 over 200 ms is 0.01 per ms; at 50 ms the scale is 1.5, and
            // any frame at or past 200 ms gives 3.
            float newScale = mScale + Math.min(cost, mDuration) * mScalePerMills;
            zoomTo(newScale, mcx, mcy);
            Log.i(TAG, "Duration zooming at " + newScale + "x=" + mcx + "; y=" + mcy);

            // Posted through mHandler, so stop() can remove every frame still to come.
            if (cost < mDuration) { // has not done, go on
                mHandler.post(this);
            }
        }

        public void start(float scale, float cx, float cy, int durationMs) {
            mScale = getCompoundScaleX();
            mScalePerMills = (scale - mScale) / durationMs;

            // A zero rate means the target equals the current scale, so no frame is posted.
            if (mScalePerMills != 0) {
                mStartTime = System.currentTimeMillis();
                mDuration = durationMs;
                mcx = cx;
                mcy = cy;

                mHandler.post(this);
            }
        }

        public void stop() {
            mHandler.removeCallbacks(this);
        }
    }

    // Receives bitmaps that are replaced and no longer displayed.
    public interface Recycler {
        void recycle(Bitmap b);
    }
}
