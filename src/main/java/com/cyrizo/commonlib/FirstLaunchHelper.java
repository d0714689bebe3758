/*
 * Runs a task on a new thread at most once per process, and only when called from the process
 * whose name equals target.
 */
package com.cyrizo.commonlib;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

public enum FirstLaunchHelper {
    INSTANCE;

    public void firstLaunch(Context context, @NonNull String target, @NonNull Runnable completeRunnable) {
        String current = AndroidUtils.getProcessName(context);
        // Because && short-circuits, a call from another process leaves the flag untouched.
        // compareAndSet lets only one matching caller win, even under concurrent calls.
        if (target.equals(current) && firstLaunch.compareAndSet(true, false)) {
            new Thread(completeRunnable).start();
        }
    }

    private final AtomicBoolean firstLaunch = new AtomicBoolean(true);
}
