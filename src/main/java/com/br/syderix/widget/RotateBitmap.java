package com.br.syderix.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

/**
 * This class is a simple wrapper around a {@link Bitmap} object that adds
 * support for rotating the Bitmap by 90 degree increments.
 */
public class RotateBitmap {

    private static final String TAG = "RotateBitmap";

    private Bitmap mBitmap;
    private int mRotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
	mBitmap = bitmap;
	// Java's % keeps the sign: 450 becomes 90, and -90 stays -90.
	mRotation = rotation % 360;
    }

    public RotateBitmap(Bitmap bitmap) {
	this(bitmap, 0);
    }

    public RotateBitmap(int rotate) {
	this(null, rotate);
    }

    public RotateBitmap() {
	this(null, 0);
    }

    public void setRotation(int r) {
	mRotation = r % 360;
    }

    public void setBitmap(Bitmap b) {
	mBitmap = b;
    }

    public int getRotation() {
	return mRotation;
    }

    public Bitmap getBitmap() {
	return mBitmap;
    }

    public Matrix getMatrix() {
	Matrix matrix = new Matrix();
	// mBitmap must be non-null whenever the rotation is nonzero.
	if (mRotation != 0) {
	    // Put the bitmap center as the origin point
	    int cx = mBitmap.getWidth() / 2;
	    int cy = mBitmap.getHeight() / 2;
	    // Move the bitmap's center to the origin, rotate, then shift to the center of the rotated
	    // bounds. For example, 100x50 at 90 degrees ends centered at (25, 50).
	    matrix.postTranslate(-cx, -cy);
	    matrix.postRotate(mRotation);
	    // Move the bitmap center to the new center point
	    matrix.postTranslate(getWidth() / 2, getHeight() / 2);
	}
	Log.d(TAG, "RotateBitmap matrix: " + matrix);
	return matrix;
    }

    public int getWidth() {
	return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
    }

    public int getHeight() {
	return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
    }

    public boolean isOrientationChanged() {
	// True for 90, 270 and -90. Rotations that are not multiples of 90 give uneven results, e.g.
	// 45/90 is 0, so false.
	return mRotation / 90 % 2 != 0;
    }

    public void recycle() {
	if (mBitmap != null) {
	    mBitmap.recycle();
	}
    }

}
