/*
 * Logs an uncaught exception to logcat and, with its full stack trace, to the app's log through
 * PrivlineMainActivity.appendLog. It then passes the exception on to the default handler that was
 * in place when this handler was built.
 */
package app.meeting;

import android.app.Service;
import android.content.Context;
import android.util.Log;

import com.valrono.privline.PrivlineMainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The default uncaught-exception handler: writes the crash to the app's log
 * (PrivlineMainActivity.appendLog) and hands on to the handler it replaced.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static Context applicationContext;
    public Service serviceContext;
    /**
     * Captured when the handler is constructed, so building it before installing it keeps the
     * chain intact. When this is null, logging is all that happens.
     */
    public final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public final void setServiceContext(Service service) {
        serviceContext = service;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        // printStackTrace into the StringWriter turns the trace into text that appendLog can take.
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Log.e("PrivlineUncaughtExceptionHandler", "uncaught exception in " + thread.getName(), throwable);
        PrivlineMainActivity.appendLog("PrivlineUncaughtExceptionHandler: uncaught exception in " + thread.getName() + ": " + stackTrace);
        if (previousHandler != null) {
            // Forwarding lets the previous handler do its own crash handling after the log has
            // been written.
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
