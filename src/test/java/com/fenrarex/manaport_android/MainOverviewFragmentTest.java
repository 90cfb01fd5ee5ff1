/*
 * Robolectric tests of the main overview screen. After the home activity starts and its loads
 * finish, they read the amount text of every row in the two recycler lists and render the host and
 * service pie charts into bitmaps to look for each slice colour. They also tap rows to check which
 * fragment replaces the overview, and check the toast text when a data request fails. The @After
 * hook waits until no progress dialog remains, so a load started by one test is not still running
 * when the next begins. The amounts helper is also used by the home activity tests.
 */
package com.fenrarex.manaport_android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainOverviewFragmentTest extends AppTestBase {

    @After
    public void letLoadsFinish() throws Exception {
        waitUntil(MainOverviewFragmentTest::noProgressDialog);
    }

    /**
     * Native graphics mode makes chart.draw paint real pixels for assertSlices to sample; the
     * legacy shadow canvas records calls without filling the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsHostAndServiceCountsAndPies() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);

        // The host list has seven rows. Two of them have no count and show empty text, and the
        // last row is the total: 2+1+1+1 = 5.
        assertEquals(asList("2", "1", "1", "1", "", "", "5"), amounts(home, R.id.recycler_view1));
        // Service rows add up the same way, 4+1+3+1+1+1 = 12 in the total row.
        assertEquals(asList("4", "1", "3", "1", "1", "1", "12"), amounts(home, R.id.recycler_view2));
        int green = color(R.color.colorDarkPastelGreen), orange = color(R.color.colorOrange);
        int lightBlue = color(R.color.colorLightBlue), strongBlue = color(R.color.colorStrongBlue);
        // Only the presence of each colour somewhere in the rendered chart is checked, not slice
        // sizes or order.
        assertSlices(home.findViewById(R.id.chartHostStatistics), green, Color.RED, orange, lightBlue);
        assertSlices(home.findViewById(R.id.chartServiceStatistics),
                green, lightBlue, strongBlue, Color.YELLOW, orange, Color.RED);
    }

    @Test
    public void stateRowTapOpensFilteredViewOfThatState() throws Exception {
        List<String> states = asList("OK", "INDOWN", "DOWNHOST", "WARN", "UNKN", "CRIT");
        ManaHomeActivity home = startHome();
        // Positions 0 to 5 are the state rows in the order of states; position 6 is the total row,
        // which opens the services view instead.
        for (int position = 0; position <= 6; position++) {
            waitForLoads(home);
            // Cleared before each tap so a value left by the previous iteration cannot satisfy the
            // assertion below.
            Utils.setClickedItem(null);
            row(home.findViewById(R.id.recycler_view2), position).performClick();
            waitForLoads(home);
            if (position < 6) {
                assertTrue(shownFragment(home) instanceof FilteredFragment);
                assertEquals(states.get(position), Utils.getClickedItem());
            } else {
                assertTrue("total row opens services", shownFragment(home) instanceof ServicesFragment);
            }
            // Goes back to the overview so the next iteration taps a freshly shown list.
            home.navigate(R.id.mainoverview);
        }
    }

    @Test
    public void countsChangeOnlyWhenTheLoadIsDelivered() throws Exception {
        // Background tasks are held, so the activity starts before any load has run.
        CountDownLatch hold = holdTasks();
        ManaHomeActivity home = startHome();
        hold.countDown();
        // The background work has now finished but has not yet been handed to the fragment, so
        // both adapters are still expected to be empty.
        awaitBackgroundWork();
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recycler_view1)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recycler_view2)).getAdapter().getItemCount());
        waitForLoads(home);
        assertEquals(7, ((RecyclerView) home.findViewById(R.id.recycler_view2)).getAdapter().getItemCount());
    }

    @Test
    public void leavingWhileTheOverviewLoadsIsSafe() throws Exception {
        leaveWhileLoading(homeWithOverview(), R.id.mainoverview, R.id.hostGroups);
    }

    @Test
    public void hostRowTapOpensHostGroups() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        row(home.findViewById(R.id.recycler_view1), 1).performClick();
        waitForLoads(home);
        assertTrue(shownFragment(home) instanceof HostGroupsFragment);
    }

    /** A data request that the server answers with 401 shows the licence message. */
    @Test
    public void failedOverviewRequestTellsWhy() throws Exception {
        // Appending this path makes the server refuse the request; the second half of the test
        // removes it again.
        Utils.baseUrl = Utils.baseUrl + "/apikey";
        waitForLoads(startHome());
        assertEquals(context.getString(R.string.error_license_key_in_app), ShadowToast.getTextOfLatestToast());

        writeStatus("nonsense\n");   // the stand-in answers 500
        Utils.baseUrl = Utils.baseUrl.replace("/apikey", "");
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        assertEquals(context.getString(R.string.error_json_null), ShadowToast.getTextOfLatestToast());
        // A failed load leaves the service list empty rather than showing counts.
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recycler_view2)).getAdapter().getItemCount());
    }

    // ---- helpers, amounts also used by ManaHomeActivityTest

    static List<String> amounts(ManaHomeActivity home, int listId) {
        RecyclerView list = home.findViewById(listId);
        List<String> amounts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads the amount view of each row in adapter order, one string per row, including
            // empty ones.
            amounts.add(((TextView) row(list, i).findViewById(R.id.amount)).getText().toString());
        }
        return amounts;
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    private static void assertSlices(View chart, int... colours) {
        // The chart must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        Set<Integer> drawn = new HashSet<>();
        // Collects every distinct ARGB value drawn; anti-aliased edges add blended colours, which
        // is why only containment is asserted.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                drawn.add(bitmap.getPixel(x, y));
            }
        }
        for (int c : colours) {
            // The failure message names the missing colour as eight hex digits, alpha first.
            assertTrue(String.format("slice #%08X drawn", c), drawn.contains(c));
        }
    }
}
