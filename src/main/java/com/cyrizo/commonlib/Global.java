/*
 * Process-wide holder for the Application and a main-thread Handler. set must run before
 * getString, toast, post or postDelayed, because they use these fields. Toasts are shown directly
 * when called on the main thread and otherwise posted to the main looper, so callers on any thread
 * can use them.
 */
package com.cyrizo.commonlib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

@SuppressLint("StaticFieldLeak")
public enum Global {
    INSTANCE;

    /**
     * Fixed when the enum is first initialized, not when set is called.
     */
    public final long startTime = System.currentTimeMillis();
    public Application context;
    public Handler sHandler;

    /**
     * The Handler is bound to the main looper whatever thread calls this; a second call replaces
     * both fields.
     */
    public void set(Application context) {
        this.sHandler = new Handler(Looper.getMainLooper());
        this.context = context;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    public void toastDebugOnly(int resId) {
    }

    public void toastDebugOnly(String msg) {
    }

    public void toast(String msg) {
        // A Toast is shown on the main thread, so other threads hand it to sHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void toast(final int resId) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public void toast(final int resId, final Object... formatArgs) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Off the main thread, the string is formatted inside the posted runnable.
            Toast.makeText(context, Global.this.getString(resId, formatArgs), Toast.LENGTH_SHORT).show();
        } else {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, Global.this.getString(resId, formatArgs), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns Handler.post's result, which is false when the main looper is exiting.
     */
    public boolean post(Runnable command) {
        return sHandler.post(command);
    }

    public boolean postDelayed(Runnable command, long delayMillis) {
        return sHandler.postDelayed(command, delayMillis);
    }
}
