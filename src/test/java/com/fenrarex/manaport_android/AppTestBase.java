package com.fenrarex.manaport_android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendStandIn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the backend stand-in on 127.0.0.1, behind the licence check: each test
 * starts with the preferences that an accepted key leaves (key, data sources ivory and demo,
 * ivory chosen, notification level "0") and a copy of the sample status file whose data is ten
 * minutes old, so that every load fetches.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Context context;
    protected File statusFile;
    protected BackendStandIn backend;

    @Before
    public void startBackend() throws Exception {
        context = RuntimeEnvironment.getApplication();
        statusFile = File.createTempFile("status", ".txt");
        statusFile.deleteOnExit();
        writeStatus(sample());
        backend = new BackendStandIn(statusFile.getPath());
        Utils.baseUrl = backend.start();

        Utils.clearAllTimeStamps();
        Utils.setHttpStatusCode(0);
        Utils.setPTRrefreshing(false);
        Utils.setPreviousFragment("");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("savedLicense", true)
                .putString("key_license_key", "KEY-1")
                .putString("key_data_source", "ivory")
                .putString("key_notification_level", "0")
                .commit();
        context.getSharedPreferences("OpcoPreference", Context.MODE_PRIVATE).edit()
                .putString("opcoJson", "{\"access\":[\"demo\",\"ivory\"]}")
                .commit();
    }

    static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/backend/status.txt")), StandardCharsets.UTF_8);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Replaces the status file; its data is dated ten minutes back. */
    protected void writeStatus(String text) throws Exception {
        Files.write(statusFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
        statusFile.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
    }

    protected void setOffline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds: background tasks post their results there. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met within 10 s");
    }

    protected static ManaHomeActivity startHome() {
        return Robolectric.buildActivity(ManaHomeActivity.class).setup().get();
    }

    protected static Fragment shownFragment(ManaHomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets pending layout passes and fragment transactions run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits until the background tasks started so far have finished and delivered their results. */
    static void finishTasks() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitUntil(done::get);
        idle();
    }

    /** Holds the background tasks queued from now on until the returned latch is counted down. */
    static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return hold;
    }

    /** Waits until the background work queued so far has run, without delivering its results. */
    static void awaitBackgroundWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }

    /**
     * Opens the screen and goes on to the next one before the screen's load has run, then lets
     * the loads finish; once with the backend answering and once with it out of reach. Fails
     * on an exception in the main thread or a background task: on a device either ends the app.
     */
    static void leaveWhileLoading(ManaHomeActivity home, int screen, int next) throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        String backend = Utils.baseUrl;
        try {
            for (String url : new String[] {backend, "http://127.0.0.1:1"}) {
                Utils.baseUrl = url;
                CountDownLatch hold = holdTasks();
                home.navigate(screen);
                settle();
                home.navigate(next);
                settle();
                hold.countDown();
                finishTasks();
            }
            Thread.sleep(100);   // a task's exception reaches the handler just after its queue moves on
            if (!errors.isEmpty()) {
                throw new AssertionError("a background task failed", errors.get(0));
            }
        } finally {
            Utils.baseUrl = backend;
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    static boolean noProgressDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return false;
            }
        }
        return true;
    }

    /** Waits until the shown fragment's load (progress dialog or pull-to-refresh) has finished. */
    static void waitForLoads(ManaHomeActivity home) throws Exception {
        waitUntil(() -> noProgressDialog() && home.refreshLayout.getState() == RefreshState.None);
        settle();
    }

    /** The home screen once its overview has loaded, so that leaving it is safe. */
    static ManaHomeActivity homeWithOverview() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        return home;
    }

    /** Lays the list out tall enough to hold every row and returns the row at position. */
    static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 5000);
        return rv.getLayoutManager().findViewByPosition(position);
    }

    /** Each row's texts of the given views, joined with '|'. */
    static List<String> rows(RecyclerView rv, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            List<String> texts = new ArrayList<>();
            for (int id : ids) {
                texts.add(((TextView) row.findViewById(id)).getText().toString());
            }
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    /** A finger tap on a row, through the list's touch listeners. */
    static void tap(RecyclerView rv, int position) {
        touch(rv, position, MotionEvent.ACTION_DOWN);
        touch(rv, position, MotionEvent.ACTION_UP);
        idle();
    }

    static void longPress(RecyclerView rv, int position) {
        touch(rv, position, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(rv, position, MotionEvent.ACTION_CANCEL);
        idle();
    }

    private static long downTime;

    private static void touch(RecyclerView rv, int position, int action) {
        View child = row(rv, position);
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent e = MotionEvent.obtain(downTime, now, action,
                (child.getLeft() + child.getRight()) / 2f, (child.getTop() + child.getBottom()) / 2f, 0);
        rv.dispatchTouchEvent(e);
        e.recycle();
    }
}
