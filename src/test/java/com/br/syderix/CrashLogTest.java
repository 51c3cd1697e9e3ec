package com.br.syderix;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void anUncaughtExceptionIsWrittenWhereItIsReadBack() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CrrApplication);
        assertNull(ApiUtils.readException(app));

        Thread crashing = new Thread() {
            @Override
            public void run() {
                throw new IllegalStateException("scanner broke");
            }
        };
        crashing.start();
        crashing.join();

        TestSupport.waitUntil(() -> {
            String log = ApiUtils.readException(app);
            return log != null && log.contains("scanner broke");
        });
        String log = ApiUtils.readException(app);
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: scanner broke\n"));
        assertTrue(log, log.contains("at com.br.syderix.CrashLogTest"));
    }
}
