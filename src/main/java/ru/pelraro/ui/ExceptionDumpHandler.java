/*
 * An uncaught-exception handler that writes an Android heap dump to the temp directory, then
 * passes the exception on to the handler it wrapped.
 */
package ru.pelraro.ui;

import android.os.Debug;

import java.lang.Thread.UncaughtExceptionHandler;

public final class ExceptionDumpHandler implements UncaughtExceptionHandler {

    private final UncaughtExceptionHandler defaultHandler;

    private ExceptionDumpHandler(UncaughtExceptionHandler handler) {
        defaultHandler = handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // A failure while dumping is only printed, so the wrapped handler still runs.
            Debug.dumpHprofData(System.getProperty("java.io.tmpdir") + "/heapdump.hprof");
        } catch(Throwable e) {
            e.printStackTrace();
        }
        defaultHandler.uncaughtException(thread, ex);
    }

    /**
     * Returns an existing instance as is, so repeated calls never nest wrappers; the caller must
     * still install the result on the thread.
     */
    public static ExceptionDumpHandler wrap(Thread t) {
        UncaughtExceptionHandler currentHandler = t.getUncaughtExceptionHandler();
        return (currentHandler instanceof ExceptionDumpHandler) ? (ExceptionDumpHandler) currentHandler : new ExceptionDumpHandler(currentHandler);
    }
}
