/*
 * Chains onto the default uncaught-exception handler: the constructor captures whichever handler
 * is installed at that moment. uncaughtException writes to Logcat and to the page log before
 * passing the error on.
 */
package com.atlantus.betatest.Atlantus_pBoz_beta;

import android.content.Context;
import android.util.Log;

import com.atlantus.betatest.Atlantus_D7Vk_beta.AppLog;

/**
 * The crash handler: logs the uncaught exception, then hands it to the handler set before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("Crash", "Uncaught exception in " + thread.getName(), error);
        AppLog.log("<b>Erro:</b> " + error);
        // With no earlier handler the error goes no further than the two logs.
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
