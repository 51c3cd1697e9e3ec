/*
 * At process start, installs DefaultExceptionHandler for uncaught exceptions, wrapping the handler
 * set before so it still runs.
 */
package com.br.syderix;

import android.app.Application;

public class CrrApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Thread.UncaughtExceptionHandler defaultExceptionHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this, defaultExceptionHandler));
    }
}
