/*
 * Static helpers for logging and printing throwables, closing resources while ignoring failures,
 * sleeping without losing an interrupt, and truncating text.
 */
package com.cyrizo.commonlib;

import com.orhanobut.logger.Logger;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {

    public static void logThrowable(Throwable throwable) {
        Logger.e(throwable, "");
    }

    public static String throwableToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Each resource goes through closeQuietly, so a null entry or a failing close does not stop
     * the rest.
     */
    public static void closeAll(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            closeQuietly(closeable);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // for callers to see; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The text cut to at most maxLength characters; null stays null.
     */
    public static String truncate(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
