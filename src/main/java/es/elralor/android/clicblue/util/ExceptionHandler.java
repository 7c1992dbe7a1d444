/*
 * Builds a crash report from the thread, the first stack frame in the app's package and the full
 * trace. It logs the report and writes it to a file in the app's files directory, then passes the
 * exception to the handler that was the default when this one was built.
 */
package es.elralor.android.clicblue.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Handler for uncaught exceptions: logs the crash with the app frame it came from, stores the
 * report as the app's last crash, then hands over to the previous handler, which ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = ExceptionHandler.class.getSimpleName();
    private static final String CRASH_FILE_NAME = "last_crash.txt";

    private final Context mContext;
    private final String mAppName;
    /** Frames of classes in this package are the app's own */
    private final String mPackage;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public ExceptionHandler(Context appCtx, String appName, String pkg) {
        mContext = appCtx;
        mAppName = appName;
        mPackage = pkg;
        // Captured at construction, so this object must be built before it is installed as the
        // default handler; otherwise it would hand exceptions back to itself.
        mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        String report = mAppName + " crashed on " + new Date() + " in thread " + thread.getName()
                + " at " + findAppFrame(ex) + "\n" + trace;
        Log.e(TAG, report);

        FileWriter writer = null;
        try {
            // FileWriter truncates, so the file only ever holds the latest crash. A write failure
            // is logged, and the chain continues.
            writer = new FileWriter(new File(mContext.getFilesDir(), CRASH_FILE_NAME));
            writer.write(report);
        } catch (IOException e) {
            Log.w(TAG, "Couldn't store the crash report", e);
        } finally {
            Toolbox.closeStream(writer);
        }

        // With no previous handler, the method simply returns.
        if (mPreviousHandler != null) {
            mPreviousHandler.uncaughtException(thread, ex);
        }
    }

    private String findAppFrame(Throwable ex) {
        // Scans the top-level throwable's frames from the throw point outwards; frames of its
        // causes are not looked at.
        for (StackTraceElement frame : ex.getStackTrace()) {
            if (frame.getClassName().startsWith(mPackage)) {
                return frame.toString();
            }
        }
        return "no app frame";
    }
}
