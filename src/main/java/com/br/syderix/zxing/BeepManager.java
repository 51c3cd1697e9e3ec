/*
 * Each call plays a 150 ms beep on the music stream and vibrates for 200 ms. The tone generator is
 * created on first use and freed by close; the next call after close creates a new one. Both
 * methods are synchronized, so they never race on mTone.
 */
package com.br.syderix.zxing;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * Plays a short tone and vibrates when a code has been decoded.
 */
public final class BeepManager {

    private static final int BEEP_MILLIS = 150;
    private static final long VIBRATE_MILLIS = 200L;

    private final Activity mActivity;
    private ToneGenerator mTone;

    public BeepManager(Activity activity) {
        mActivity = activity;
        // While the activity is in front, the hardware volume keys adjust the music stream, which
        // is the stream the beep plays on.
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (mTone == null) {
            mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        mTone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_MILLIS);
        }
    }

    public synchronized void close() {
        if (mTone != null) {
            mTone.release();
            mTone = null;
        }
    }
}
