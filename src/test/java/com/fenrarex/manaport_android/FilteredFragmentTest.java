/*
 * Tests the filtered list that the overview and the host groups screen open. The status file holds
 * three ivory hosts (up, down and unreachable), each with services. A service-state filter lists
 * matching services on up hosts only. Choosing down hosts, or one down host, lists each service
 * under a host row and a state row. Each row is read as its texts joined by '|'.
 */
package com.fenrarex.manaport_android;

import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class FilteredFragmentTest extends AppTestBase {

    private ManaHomeActivity home;

    @Before
    public void openHome() throws Exception {
        writeStatus("host | ivory | G | up-1   | UP          | 0\n"
                + "host | ivory | G | down-1 | DOWN        | 0\n"
                + "host | ivory | G | unr-1  | UNREACHABLE | 0\n"
                + "service | ivory | up-1   | a | CRIT | false | 0 | da\n"
                + "service | ivory | up-1   | b | OK   | false | 0 | db\n"
                + "service | ivory | down-1 | c | CRIT | false | 0 | dc\n"
                + "service | ivory | down-1 | d | OK   | false | 0 | dd\n"
                + "service | ivory | unr-1  | e | WARN | false | 0 | de\n");
        home = homeWithOverview();
    }

    /** Taps a row of the overview's service list, as a user picks a service state. */
    private void tapOverviewRow(int position) {
        // performClick goes through the row's own click listener instead of a touch sequence.
        row(home.findViewById(R.id.recycler_view2), position).performClick();
        idle();
    }

    private List<String> filteredRows(int... ids) throws Exception {
        RecyclerView list = ((FilteredFragment) shownFragment(home)).getView().findViewById(R.id.recycler_viewF);
        // The fragment gets its adapter only when its load delivers, so the rows are read after
        // that.
        waitUntil(() -> list.getAdapter() != null);
        return rows(list, ids);
    }

    @Test
    public void onDownHostRowListsServicesUnderTheirDownHost() throws Exception {
        // Position 2 is the row whose filter yields the down and unreachable hosts below, each
        // followed by its state row and services.
        tapOverviewRow(2);
        assertEquals(Arrays.asList(
                "|DOWN|down-1", "DOWN||DOWN", "CRIT|c|dc", "OK|d|dd",
                "|DOWN|unr-1", "DOWN||UNREACHABLE", "WARN|e|de"),
                filteredRows(R.id.state, R.id.service, R.id.status_detail));
    }

    @Test
    public void stateFilterListsThatStateOnlyOnHostsThatAreUp() throws Exception {
        // Position 5 selects CRIT: only service a on up-1 is listed, and c is left out because its
        // host down-1 is down.
        tapOverviewRow(5);
        assertEquals(Arrays.asList("up-1|a|CRIT"), filteredRows(R.id.host, R.id.service, R.id.state));
    }

    @Test
    public void leavingWhileTheFilteredListLoadsIsSafe() throws Exception {
        // The filter the fragment reads is set directly, since no overview row is tapped here.
        Utils.setClickedItem("CRIT");
        leaveWhileLoading(home, R.id.filtered, R.id.mainoverview);
    }

    @Test
    public void hostFilterListsAllServicesOfTheHostUnderItsStateIfDown() throws Exception {
        home.navigate(R.id.hostGroups);
        idle();
        RecyclerView groups = home.findViewById(R.id.myRecyclerView);
        // Five rows means one group row, its header and the three hosts, so positions 2 and 3 are
        // up-1 and down-1.
        waitUntil(() -> groups.getAdapter().getItemCount() == 5);
        tap(groups, 2);
        assertEquals(Arrays.asList("||up-1", "CRIT|a|da", "OK|b|db"),
                filteredRows(R.id.state, R.id.service, R.id.status_detail));

        // Going back returns to the host groups with a new list view, so the view is looked up
        // again.
        home.onBackPressed();
        idle();
        RecyclerView again = home.findViewById(R.id.myRecyclerView);
        waitUntil(() -> again.getAdapter().getItemCount() == 5);
        tap(again, 3);
        assertEquals(Arrays.asList("|DOWN|down-1", "DOWN||DOWN", "CRIT|c|dc", "OK|d|dd"),
                filteredRows(R.id.state, R.id.service, R.id.status_detail));
    }
}
