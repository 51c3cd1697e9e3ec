/*
 * Puts a crash step in front of the previous default handler: each uncaught throwable is first
 * written out by ApiUtils.writeException, then handed on unchanged.
 */
package com.br.syderix;

import android.content.Context;

import java.io.IOException;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context mContext;
    /**
     * May be null when no default handler was set; then nothing follows the write.
     */
    private Thread.UncaughtExceptionHandler mHandler;

    public DefaultExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultExceptionHandler) {
        mContext = context;
        mHandler = defaultExceptionHandler;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        // The write and the hand-off run on a new thread, so this method returns right after
        // starting it; an IOException from the write is only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    ApiUtils.writeException(mContext, ex);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The previous handler gets the original thread and throwable after the write,
                    // whether or not the write succeeded.
                    if (null != mHandler) {
                        mHandler.uncaughtException(thread, ex);
                    }
                }
            }
        }.start();
    }
}
