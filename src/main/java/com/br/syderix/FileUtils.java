/*
 * Static file helpers: taking a file name or extension out of a URL, encoding and saving bitmaps,
 * reading free space on a path, launching an image picker, and asking the media scanner to index a
 * file. The class cannot be instantiated.
 */
package com.br.syderix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public final class  FileUtils {

    private static final String TAG = L.toLogTag(FileUtils.class);

    private FileUtils(){

    }

    public static
    @Nullable
    String guessFileName(String input){
        String fileName = null;
        try {
            URI uri = new URI(input);
            String path = uri.getPath();
            // An opaque URI such as "mailto:a" has no path, and so no file name.
            int sepIndex = path == null ? -1 : path.lastIndexOf("/");
            if(sepIndex != -1){
                fileName = path.substring(sepIndex + 1);
            }
        } catch (URISyntaxException e) {
            Log.e(TAG, "malformed url, can not be parsed");
        }
        return fileName;
    }

    public static @Nullable
    String guessExt(String fileName){
        // Only the last dot counts, so "b.tar.gz" gives "gz"; with no dot the result is null.
        int sepIndex = fileName.lastIndexOf(".");
        return sepIndex == -1? null: fileName.substring(sepIndex + 1);
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The bitmap is compressed before any recycle, since a recycled bitmap can no longer be
        // compressed; PNG is lossless, so the quality value has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * @param dir the path of local
     * @return the available storage space in bytes
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getDirectoryAvailableBytes(String dir) {
        if (dir == null){
            throw new IllegalArgumentException("dir = null");
        }
        StatFs state = new StatFs(dir);
        state.restat(dir);
        // Free blocks times block size, e.g. 1000 blocks of 4096 bytes give 4,096,000 bytes.
        return state.getAvailableBlocksLong() * state.getBlockSizeLong();
    }

    public static void startGalleryActivity(Fragment fragment, int requestCode){
        fragment.startActivityForResult(getIntentOfGallery(), requestCode);
    }

    public static void startGalleryActivity(Activity activity, int requestCode){
        activity.startActivityForResult(getIntentOfGallery(), requestCode);
    }

    public static String timestampFileName(){
        // The current millisecond count becomes the name, e.g. "12345.jpg", so names repeat only
        // within the same millisecond.
        return String.format("%s.jpg", System.currentTimeMillis());
    }

    @NonNull
    private static Intent getIntentOfGallery(){
        // Asks any app that can supply openable image content to return one picture.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("return-data", true);
        return intent;
    }

    public static void acquireOSFile(Context context, File file){
        // Makes the media scanner index the file so other apps can see it; the callback only logs.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d(TAG, "file acquired " + path);
                    }
                });
    }

    public static File saveDisk(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat format){
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = null;
        // Files go to the public Downloads folder; when that folder is missing a toast is shown
        // and null is returned.
        if(folder != null && folder.exists()){
            file = new File(folder, fileName);
            FileOutputStream out = null;
            try {
                // An existing file with the same name is overwritten, and a file object is still
                // returned even when opening the stream fails.
                out = new FileOutputStream(file);
                bitmap.compress(format, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(TAG, "compress stream to local failed ");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {/*ignore*/}
                }
            }
        } else {
            Toast.makeText(context, R.string.msg_disk_card_not_available, Toast.LENGTH_SHORT).show();
        }
        return file;
    }

    public static File saveDisk(Context context, Bitmap bitmap, String fileName){
        // Defaults to JPEG at quality 100.
        return saveDisk(context, bitmap, fileName, Bitmap.CompressFormat.JPEG);
    }

}
