/*
 * Robolectric tests for Global's strings, toasts and main-looper posting and for
 * FirstLaunchHelper's run-once rule, with each test starting from Global holding the current
 * application.
 */
package com.cyrizo.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AndroidHelpersTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Global.INSTANCE.set(app);
    }

    @Test
    public void firstLaunchRunsOnceAndOnlyInTheTargetProcess() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch ran = new CountDownLatch(1);
        Runnable task = () -> {
            runs.incrementAndGet();
            ran.countDown();
        };

        // The test expects Robolectric's process to carry the package name, so a ":remote" target
        // must not run the task.
        FirstLaunchHelper.INSTANCE.firstLaunch(app, app.getPackageName() + ":remote", task);
        FirstLaunchHelper.INSTANCE.firstLaunch(app, app.getPackageName(), task);
        // Waiting on the latch lets the task run on another thread before the check.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        FirstLaunchHelper.INSTANCE.firstLaunch(app, app.getPackageName(), task);
        // The third call repeats the matching process and must not run the task again; the pause
        // gives any stray run time to land before the count is read.
        Thread.sleep(200);
        assertEquals(1, runs.get());
    }

    @Test
    public void stringsAndToastsOnTheMainThread() {
        assertEquals("OK", Global.INSTANCE.getString(android.R.string.ok));
        // The cancel string has no placeholder, so the extra format argument leaves it unchanged.
        assertEquals("Cancel", Global.INSTANCE.getString(android.R.string.cancel, "unused"));

        Global.INSTANCE.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Global.INSTANCE.toast(android.R.string.yes);
        assertEquals(app.getString(android.R.string.yes), ShadowToast.getTextOfLatestToast());
        Global.INSTANCE.toast(android.R.string.no, "unused");
        assertEquals(app.getString(android.R.string.no), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toastsFromAnotherThreadShowOnceTheMainLooperRuns() throws Exception {
        Thread worker = new Thread(() -> {
            Global.INSTANCE.toast("first");
            Global.INSTANCE.toast(android.R.string.ok);
            Global.INSTANCE.toast(android.R.string.cancel, "unused");
        });
        worker.start();
        worker.join();
        // Toasts requested off the main thread are queued on the main looper, which has not run
        // yet, so none has shown.
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ShadowToast.shownToastCount());
        // They show in posting order, so the latest is the cancel text.
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postAndPostDelayedRunOnTheMainLooper() {
        AtomicInteger onMain = new AtomicInteger();
        Runnable task = () -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                onMain.incrementAndGet();
            }
        };

        assertTrue(Global.INSTANCE.post(task));
        assertTrue(Global.INSTANCE.postDelayed(task, 1000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, onMain.get());
        // post runs on the first idle; the task delayed by 1000 ms stays queued after 999 ms and
        // runs once the last 1 ms passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, onMain.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(2, onMain.get());
    }
}
