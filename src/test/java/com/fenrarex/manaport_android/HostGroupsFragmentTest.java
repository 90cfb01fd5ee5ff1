/*
 * Tests the host groups list on the sample status. Each group gives a group row, a header row and
 * one row per member host, and a host may appear in several groups. A tap on a host row opens its
 * filtered view, and a long press opens its graphs. Rows change only once the load's result is
 * delivered on the main thread, and leaving during a load must not crash.
 */
package com.fenrarex.manaport_android;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HostGroupsFragmentTest extends AppTestBase {

    private ManaHomeActivity home;
    private RecyclerView list;

    private void openHostGroups() throws Exception {
        home = homeWithOverview();
        home.navigate(R.id.hostGroups);
        idle();
        list = home.findViewById(R.id.myRecyclerView);
        // A non-zero groups time stamp shows that the fetch has completed.
        waitUntil(() -> Utils.getLatestHostGroupsJsonTimeStamp() > 0);
    }

    @Test
    public void showsGroupsWithTheirHostsAndServiceCounts() throws Exception {
        // The added PEND service with an empty detail raises db-billing-01's pending count.
        writeStatus(sample() + "\nservice | ivory | db-billing-01 | Backup 2 | PEND | false | 0 |\n");
        openHostGroups();
        String header = "Host|State|OK|Wa|Un|Cr|Pd";
        assertEquals(Arrays.asList(
                "Core||||||", header,
                "core-router-01|UP|2|1|0|0|0",
                "backup-01|IN DOWNTIME|1|0|0|0|0",
                "Radio||||||", header,
                "core-router-01|UP|2|1|0|0|0",
                "bts-gw-07|UNREACHABLE|0|0|0|1|0",
                "Billing||||||", header,
                "db-billing-01|UP|1|0|1|1|2",
                "app-billing-02|DOWN|0|1|0|1|0"),
                rows(list, R.id.name, R.id.state, R.id.ok, R.id.warning, R.id.unknown, R.id.critical, R.id.pending));
    }

    @Test
    public void tapOnHostOpensItsFilteredView() throws Exception {
        openHostGroups();
        // Position 3 is backup-01, the second host in Core.
        tap(list, 3);
        assertTrue(shownFragment(home) instanceof FilteredFragment);
        assertEquals("backup-01", Utils.getClickedItem());
        assertEquals("HostGroupsFragment", Utils.getPreviousFragment());
    }

    @Test
    public void longPressOnHostOpensItsGraphs() throws Exception {
        openHostGroups();
        // Position 7 is bts-gw-07 under Radio.
        longPress(list, 7);
        Intent graphs = shadowOf(home).getNextStartedActivity();
        assertEquals(GraphicsActivitySingle.class.getName(), graphs.getComponent().getClassName());
        assertEquals("bts-gw-07", graphs.getStringExtra("HOST"));
        assertEquals("_HOST_", graphs.getStringExtra("SERVICE"));
    }

    @Test
    public void rowsChangeOnlyWhenTheLoadIsDelivered() throws Exception {
        home = homeWithOverview();
        // The held executor keeps the load from running. After release, awaitBackgroundWork lets
        // it run without idling the main looper, so a count still at 0 proves the rows wait for
        // the delivered result.
        CountDownLatch hold = holdTasks();
        home.navigate(R.id.hostGroups);
        idle();
        list = home.findViewById(R.id.myRecyclerView);
        hold.countDown();
        awaitBackgroundWork();
        assertEquals(0, list.getAdapter().getItemCount());
        // Twelve rows: three groups, each with a group row, a header and two hosts.
        waitUntil(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void leavingWhileTheGroupsLoadIsSafe() throws Exception {
        leaveWhileLoading(homeWithOverview(), R.id.hostGroups, R.id.mainoverview);
    }

    @Test
    public void groupAndHeaderRowsIgnoreTapsAndLongPresses() throws Exception {
        openHostGroups();
        // Positions 4 and 5 are the Radio group row and its header.
        for (int position : new int[] {4, 5}) {
            tap(list, position);
            longPress(list, position);
        }
        assertTrue(shownFragment(home) instanceof HostGroupsFragment);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
