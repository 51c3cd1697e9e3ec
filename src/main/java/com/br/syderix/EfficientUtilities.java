/*
 * Helpers for decoding images from a content Uri without running out of memory. scale reads the
 * image bounds first, shrinks the target size to fit free heap memory through guessBestImageDimen,
 * caps it at maxDimen, turns it into a power-of-two sample size with calculateInSampleSize, and
 * then decodes. getImageMaxDimen gives a density-scaled cap that callers can pass as maxDimen.
 */
package com.br.syderix;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class EfficientUtilities {

    private static final String TAG = L.toLogTag(EfficientUtilities.class);
    private static final int WIDTH = 500;

    /**
     * For example, with a display density of 3.0 this returns 500 × 3.0 = 1500 pixels.
     */
    public static int getImageMaxDimen(Context context){
        float density = context.getResources().getDisplayMetrics().density;
        return (int)(WIDTH * density);
    }

    public static int[] guessBestImageDimen(int normalWidth, int normalHeight, @Nullable Bitmap.Config config){
        long availableMemory = Runtime.getRuntime().freeMemory();
        Log.d(TAG, "available memory " + availableMemory/(1024 * 1000));
        // Configs not listed below keep 1 byte per pixel, and a null config is treated as
        // ARGB_8888.
        int byteCount = 1;
        if(config == null){
            config = Bitmap.Config.ARGB_8888;
        }
        switch (config){
            case RGB_565:
            case ARGB_4444:
                byteCount = 2;
                break;
            case ARGB_8888:
                byteCount = 4;
                break;
        }
        long supposeMemory = byteCount * normalWidth * normalHeight;
        int[] size;
        if(supposeMemory <= availableMemory){
            size = new int[]{normalWidth, normalHeight};
        } else {
            // The area is shrunk to fit free memory while keeping the aspect ratio: with
            // 40,000,000 free bytes, 4000x3000 at 4 bytes needs 48,000,000, so height =
            // sqrt(40,000,000 / (4 × 1.333)) ≈ 2738 and width ≈ 3650.
            float ratio = normalWidth / (float) normalHeight;
            int bestHeight = (int) Math.sqrt(availableMemory / (byteCount * ratio));
            int bestWidth = (int) (bestHeight * ratio);
            size = new int[]{bestWidth, bestHeight};
        }
        return size;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight){
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // Doubles the sample size while both halved sides stay above the target: 4000x3000 with a
        // 1000x750 target gives 2, because 1500/2 = 750 is not greater than 750.
        if(height > reqHeight || width > reqWidth){
            int halfHeight = height/2;
            int halfWidth = width/2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth){
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap scale(Context context, Uri imageUri, int maxDimen){
        ContentResolver resolver = context.getContentResolver();
        Bitmap correctBitmap = null;

        try {
            // The stream is read twice: first for the bounds only, then reopened for the real
            // decode, since the first read uses it up.
            InputStream in = resolver.openInputStream(imageUri);
            Rect temp = new Rect();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, temp, options);
            in.close();

            int normalWidth = options.outWidth;
            int normalHeight = options.outHeight;

            int[] size = guessBestImageDimen(normalWidth, normalHeight, null);
            int bestWidth = size[0];
            int bestHeight = size[1];

            // Scales the longer side down to maxDimen: 3650x2738 with maxDimen 1000 gives
            // 1000x750; a maxDimen of 0 or less means no cap.
            if(maxDimen > 0 && (maxDimen < bestWidth || maxDimen < bestHeight)){
                if(bestWidth >= bestHeight){
                    bestHeight = bestHeight * maxDimen / bestWidth;
                    bestWidth = maxDimen;
                } else {
                    bestWidth = bestWidth * maxDimen / bestHeight;
                    bestHeight = maxDimen;
                }
            }
            options.inSampleSize = calculateInSampleSize(options, bestWidth, bestHeight);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(imageUri);
            correctBitmap = BitmapFactory.decodeStream(in, temp, options);
            in.close();
            Log.d(TAG, "size " + correctBitmap + "===>" + (correctBitmap != null ? correctBitmap.getWidth(): null));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the Uri cannot be read or the image fails to decode.
        return correctBitmap;
    }

}
