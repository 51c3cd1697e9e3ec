/*
 * Tests the crash logging that the application sets up. An uncaught exception on a background
 * thread must appear in the text ApiUtils.readException returns, as the exception's string form
 * followed by its stack. DefaultExceptionHandler must still pass the throwable on to the previous
 * handler when the log file cannot be written.
 */
package com.br.syderix;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void anUncaughtExceptionIsWrittenWhereItIsReadBack() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Checks that Robolectric created the app's own CrrApplication, which the first test
        // relies on.
        assertTrue(app instanceof CrrApplication);
        // No log exists yet, so the text found later can only come from this crash.
        assertNull(ApiUtils.readException(app));

        Thread crashing = new Thread() {
            @Override
            public void run() {
                // Thrown from run and never caught, so it goes to the thread's default uncaught
                // handler.
                throw new IllegalStateException("scanner broke");
            }
        };
        crashing.start();
        crashing.join();

        // Polls because the log may still be written after join returns.
        TestSupport.waitUntil(() -> {
            String log = ApiUtils.readException(app);
            return log != null && log.contains("scanner broke");
        });
        String log = ApiUtils.readException(app);
        // The log must start with the exception's string form followed directly by a newline.
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: scanner broke\n"));
        assertTrue(log, log.contains("at com.br.syderix.CrashLogTest"));
    }

    /** When the log can't be written, the crash still goes on to the previous handler. */
    @Test
    public void aCrashWhoseLogCannotBeWrittenStillReachesThePreviousHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File log = NetworkUtils.getDiskCacheDir(app, "exception.txt");
        // Handlers that earlier tests' applications installed may still be writing the log, so the
        // path is made a directory again until one attempt holds.
        TestSupport.waitUntil(() -> {
            log.delete();
            return log.mkdirs();
        });
        final List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // The previous handler is a lambda that records the throwable. Calling uncaughtException
        // directly on the test thread keeps that thread alive.
        new DefaultExceptionHandler(app, (thread, e) -> passedOn.add(e))
                .uncaughtException(Thread.currentThread(), new IllegalStateException("scanner broke"));
        // Polled, because the hand-over may happen after the failed write returns.
        TestSupport.waitUntil(() -> passedOn.size() == 1);
        assertEquals("scanner broke", passedOn.get(0).getMessage());
    }
}
