/*
 * Robolectric tests of the services view and its two tab pages. Setup writes a fixed status of
 * three hosts and six services, opens the services view from the overview, and waits until the
 * all-services page has an adapter. page finds a tab's recycler list by fragment type among the
 * child fragments, and rows reads chosen text views of each row into one string, so whole lists
 * compare at once. The tests check which services the problems tab keeps, how the all tab groups
 * services under host headers, leaving while loading, and a pull-down refresh inside the services
 * view.
 */
package com.fenrarex.manaport_android;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ServicesFragmentTest extends AppTestBase {

    /**
     * up-1 has OK, WARN and PEND services; down-1 is DOWN with a CRIT service; up-2 has a CRIT and
     * an UNKN service. The last field is the detail text the all tab shows.
     */
    private static final String STATUS =
            "host | ivory | G | up-1   | UP   | 0\n"
            + "host | ivory | G | down-1 | DOWN | 0\n"
            + "host | ivory | G | up-2   | UP   | 0\n"
            + "service | ivory | up-1   | a | OK   | false | 0 | da\n"
            + "service | ivory | up-1   | b | WARN | false | 0 | db\n"
            + "service | ivory | up-1   | c | PEND | false | 0 | dc\n"
            + "service | ivory | down-1 | d | CRIT | false | 0 | dd\n"
            + "service | ivory | up-2   | e | CRIT | true  | 0 | de\n"
            + "service | ivory | up-2   | f | UNKN | false | 0 | df\n";

    private ManaHomeActivity home;
    private ServicesFragment services;

    @Before
    public void openServices() throws Exception {
        writeStatus(STATUS);
        home = homeWithOverview();
        home.navigate(R.id.services);
        idle();
        services = (ServicesFragment) shownFragment(home);
        waitUntil(() -> page(ServicesAllFragment.class).getAdapter() != null);
    }

    private RecyclerView page(Class<? extends Fragment> type) {
        for (Fragment f : services.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                // The two pages keep their lists under different ids.
                return f.getView().findViewById(type == ServicesAllFragment.class ? R.id.recycler_view1 : R.id.recycler_viewP);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void problemsTabLeavesOutOkPendingAndServicesOnDownHosts() {
        // OK and PEND on up-1 are left out, and CRIT d is left out because its host down-1 is
        // DOWN.
        assertEquals(Arrays.asList("up-1|b|WARN", "up-2|e|CRIT", "up-2|f|UNKN"),
                rows(page(ServiceProblemsFragment.class), R.id.host, R.id.service, R.id.state));
    }

    @Test
    public void allTabGroupsServicesUnderHostHeaders() {
        // A host header shows the host name in the detail column. The DOWN host down-1 also shows
        // DOWN in its header's service column and gets an extra DOWN row before its services.
        assertEquals(Arrays.asList(
                "||up-1", "OK|a|da", "WARN|b|db", "PEND|c|dc",
                "|DOWN|down-1", "DOWN||DOWN", "CRIT|d|dd",
                "||up-2", "CRIT|e|de", "UNKN|f|df"),
                rows(page(ServicesAllFragment.class), R.id.state, R.id.service, R.id.status_detail));
    }

    @Test
    public void leavingWhileTheTabsLoadIsSafe() throws Exception {
        leaveWhileLoading(home, R.id.services, R.id.mainoverview);
    }

    @Test
    public void pullDownRefreshesTheServicesAndEndsWhenLoaded() throws Exception {
        // The activity's own refresh layout is disabled while the services view is shown, so only
        // the inner layout reacts to the pull.
        assertFalse(home.refreshLayout.isEnabled());
        // Adds a CRIT service g on up-1 that only a reload can show.
        writeStatus(STATUS + "service | ivory | up-1 | g | CRIT | false | 0 | dg\n");
        View decor = home.getWindow().getDecorView();
        // Measuring and laying out the decor view at 480 by 800 gives the inner layout a real
        // window position for the touch coordinates.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        SmartRefreshLayout pull = services.getView().findViewById(R.id.smartRefreshLayoutServ);
        int[] at = new int[2];
        pull.getLocationInWindow(at);
        // The gesture starts 100 px right of and 50 px below the inner layout's top-left corner in
        // window coordinates.
        float x = at[0] + 100, y = at[1] + 50;
        long down = SystemClock.uptimeMillis();
        // Down, a move 300 px lower, then up at that spot, each sent through the decor view as a
        // real touch would be.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), step[0], x, y + step[1], 0);
            decor.dispatchTouchEvent(e);
            e.recycle();
        }
        assertEquals(RefreshState.Refreshing, pull.getState());
        waitUntil(() -> pull.getState() == RefreshState.None);
        // The new CRIT service g appears in host order, between b on up-1 and e on up-2.
        assertEquals(Arrays.asList("up-1|b|WARN", "up-1|g|CRIT", "up-2|e|CRIT", "up-2|f|UNKN"),
                rows(page(ServiceProblemsFragment.class), R.id.host, R.id.service, R.id.state));
    }
}
