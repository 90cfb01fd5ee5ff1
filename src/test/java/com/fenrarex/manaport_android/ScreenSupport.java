package com.fenrarex.manaport_android;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps for the list screens: the home with its overview loaded, rows, taps. */
abstract class ScreenSupport extends AppTestBase {

    /** The home screen once its overview has loaded, so that leaving it is safe. */
    static ManaHomeActivity homeWithOverview() throws Exception {
        ManaHomeActivity home = startHome();
        RecyclerView services = home.findViewById(R.id.recycler_view2);
        waitUntil(() -> services.getAdapter().getItemCount() == 7);
        return home;
    }

    static String sample() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/backend/status.txt")), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
