/*
 * Drives GalleryImageViewTouch in a Robolectric activity, with a 600x600 bitmap in a 300x300 view.
 * It checks the zoom limits, an animated zoom after the view is detached, how touch sequences
 * become press state, long clicks and double clicks, and one ImageChannel fallback. setUp counts
 * long clicks and double clicks in fields that the tests assert on. touch() sends synthetic events
 * and wait() advances the main looper clock, so each timeout fires when the test chooses.
 */
package com.br.syderix.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.br.syderix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules of the page-image gallery's image view: zoom limits and animation, and how touches
 * become taps, double taps and long presses.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryWidgetsTest {

    private Activity activity;
    private GalleryImageViewTouch image;
    private int longClicks;
    private int doubleClicks;
    private long downTime;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        image = new GalleryImageViewTouch(activity);
        activity.setContentView(image, new FrameLayout.LayoutParams(300, 300));
        // Runs pending main looper work so the view is laid out at 300x300 before the bitmap is
        // set; the zoom maximum checked below depends on that size.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        image.setImageBitmapResetBase(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888), true);
        // Returning true consumes the long click; the expression is true whenever it counts.
        image.setOnLongClickListener(v -> ++longClicks > 0);
        image.setOnGestureListener(new GalleryImageViewTouch.OnGestureListener() {
            public void onGestureScale(boolean up, int distance, int step, int x, int y, GalleryImageViewTouch v) {
            }

            public void onGestureClick(GalleryImageViewTouch v) {
            }

            public void onGestureDoubleClick(int x, int y, GalleryImageViewTouch v) {
                doubleClicks++;
            }
        });
    }

    /**
     * downTime comes from the last ACTION_DOWN, so every event in a gesture shares it; y stays at
     * 150, the centre of the 300 px view.
     */
    private void touch(int action, int x) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 150, 0);
        image.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void zoomStopsAtTheMaximumAndWorksOnARotatedImage() {
        // 600px in a 300px view: the maximum is 2 * 4 = 8
        for (int i = 0; i < 20; i++) {
            image.zoomIn();
        }
        // Twenty zoomIn calls must bring the scale near the maximum of 8 without passing it.
        assertTrue(image.getCompoundScaleX() <= 8f);
        assertTrue(image.getCompoundScaleX() > 6f);

        image.zoomTo(1f);
        image.postRotate(90);
        image.zoomTo(2f);
        assertEquals(2f, image.getCompoundScaleX(), 0.001f);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        for (float v : values) {
            assertFalse(Float.isNaN(v) || Float.isInfinite(v));
        }
    }

    @Test
    public void anAnimatedZoomStopsWhenTheViewIsDetached() throws Exception {
        wait(100);
        image.zoomTo(3f, 300);
        shadowOf(activity.getMainLooper()).runOneTask();  // the first frame
        ((ViewGroup) image.getParent()).removeView(image);
        // This scale is the reference: after removeView, neither real time nor more looper time
        // may change it, so no later frame may apply.
        float scale = image.getCompoundScaleX();
        Thread.sleep(50);
        wait(10);
        assertEquals(scale, image.getCompoundScaleX(), 0f);
    }

    @Test
    public void dragOrCancelEndsThePressWithoutALongClick() {
        touch(MotionEvent.ACTION_DOWN, 150);
        assertTrue(image.isPressed());
        // A 50 px move makes this a drag, so the press clears and the long-press timeout passes
        // with no long click.
        touch(MotionEvent.ACTION_MOVE, 200);
        wait(ViewConfiguration.getLongPressTimeout() + 100);
        assertFalse(image.isPressed());
        touch(MotionEvent.ACTION_UP, 200);

        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_CANCEL, 150);
        wait(ViewConfiguration.getLongPressTimeout() + 100);
        assertFalse(image.isPressed());
        assertEquals(0, longClicks);
    }

    @Test
    public void aTapLeavesNoLongPressForTheNextPress() {
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        int doubleTap = ViewConfiguration.getDoubleTapTimeout();
        int longPress = ViewConfiguration.getLongPressTimeout();
        // The wait lands between the two timeouts, e.g. 350 ms with 300 and 400 ms timeouts. That
        // is past the double-tap window, so the next down is a fresh press. A long-press timer
        // left from the first down would fire about 50 ms after that press, inside the longPress /
        // 2 wait.
        wait((doubleTap + longPress) / 2);
        touch(MotionEvent.ACTION_DOWN, 150);
        wait(longPress / 2);
        assertEquals(0, longClicks);
        wait(longPress);
        assertEquals(1, longClicks);
    }

    @Test
    public void aDoubleTapThatTurnsIntoADragIsNoDoubleClick() {
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        wait(100);
        touch(MotionEvent.ACTION_DOWN, 150);
        // Moving 70 px during the second down turns the would-be double tap into a drag.
        touch(MotionEvent.ACTION_MOVE, 220);
        touch(MotionEvent.ACTION_UP, 220);
        assertEquals(0, doubleClicks);

        // Two plain taps 100 ms apart, inside the double-tap timeout, must then give exactly one
        // double click, so the drag left nothing behind.
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        wait(100);
        touch(MotionEvent.ACTION_DOWN, 150);
        touch(MotionEvent.ACTION_UP, 150);
        assertEquals(1, doubleClicks);
    }

    @Test
    public void aChannelFallsBackToItsOwnPlaceholder() {
        ImageChannel channel = new ImageChannel.Builder().setImageResourceSuccess(R.drawable.loading)
                .setImageResourceFailure(R.drawable.error).build();
        ImageView view = new ImageView(activity);
        // Given null, the view must show this channel's success resource, not its failure one; the
        // shadow reports which resource id the drawable came from.
        channel.get(null, view, 0);
        assertEquals(R.drawable.loading, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
