/*
 * Saves a crash report when a thread dies from an uncaught exception. It captures the previous
 * default handler at construction and writes the package, SDK level, device model, stored country,
 * thread name and stack trace to a timestamped file. It then passes the exception on, so the usual
 * crash handling still happens.
 */
package com.welrovan.smart.android.backup;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Writes each uncaught exception's stack trace to a file in dirPath, then hands it on to the
 * handler that was installed before.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;
    private final Context context;
    private final String dirPath;

    public CustomExceptionHandler(Context context, String dirPath, String url) {
        // Read at construction, so the chain points to whichever handler was the default at that
        // moment.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
        this.context = context;
        this.dirPath = dirPath;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File file = new File(dirPath, "crash_" + System.currentTimeMillis() + ".txt");
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            writer.println("package: " + context.getPackageName());
            writer.println("android: " + Build.VERSION.SDK_INT + " " + Build.MODEL);
            writer.println("country: " + Crash.getCountry(context));
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception ignored) {
        }
        // A failure to write the file is swallowed earlier, so the exception still reaches the
        // previous handler here.
        if (previous != null) previous.uncaughtException(thread, throwable);
    }
}
