/*
 * Robolectric tests of the home activity. They cover the drawer header's list of data sources (a
 * name, count and colour dot per row), the toolbar subtitle for the chosen source, first-run
 * notification settings and the sync alarm, toolbar and pull-down refresh, switching source from
 * the drawer, logout, and the back button across views. Tests write status lines and preferences
 * before starting the activity, wait for loads, then read views directly. Drawer actions go
 * through animate, which steps the main looper and the drawer's scroll so the open or closed state
 * has settled before assertions. The @After hook waits until no progress dialog remains.
 */
package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.fenrarex.manaport_android.MainOverviewFragmentTest.amounts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ManaHomeActivityTest extends AppTestBase {

    /** ivory: one host down with one service on it; demo: all fine. */
    private static final String CHANGED = "host | ivory | G | h1 | DOWN | 0\n"
            + "service | ivory | h1 | s | OK | false | 0 |\n"
            + "host | demo | G | d1 | UP | 0\n";

    @After
    public void letLoadsFinish() throws Exception {
        waitUntil(MainOverviewFragmentTest::noProgressDialog);
    }

    // ---- home

    @Test
    public void drawerHeaderShowsEachSourceAndSubtitleTheChosenOne() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        // The subtitle shows the display name of the selected source, not its key: the stored key
        // ivory appears as MTN-IC.
        assertEquals("MTN-IC", ((Toolbar) home.findViewById(R.id.toolbar)).getSubtitle());
        ListView header = header(home);
        assertEquals(2, header.getCount());
        // Each row is checked for name, count and dot colour; both sources start with a count of 1
        // shown in red.
        assertRow(header, 0, "MTN-IC", "1", Color.RED);
        assertRow(header, 1, "Demo", "1", Color.RED);
    }

    @Test
    public void headerRowColourIsTheMostSevereNonZeroCount() throws Exception {
        // Five sources with different problems: unkn has 2 UNKN and 1 WARN; warn has 3 WARN plus
        // one OK service on a DOWN host; downhost has four services on DOWN host d1 and one
        // INDOWN; indown has 2 INDOWN and one OK; green is all OK.
        writeStatus("host | unkn | G | u1 | UP | 0\n"
                + "service | unkn | u1 | a | UNKN | false | 0 |\nservice | unkn | u1 | b | UNKN | false | 0 |\n"
                + "service | unkn | u1 | c | WARN | false | 0 |\n"
                + "host | warn | G | w1 | UP | 0\nhost | warn | G | w2 | DOWN | 0\n"
                + "service | warn | w1 | a | WARN | false | 0 |\nservice | warn | w1 | b | WARN | false | 0 |\n"
                + "service | warn | w1 | c | WARN | false | 0 |\nservice | warn | w2 | a | OK | false | 0 |\n"
                + "host | downhost | G | d1 | DOWN | 0\nhost | downhost | G | d2 | IN DOWNTIME | 0\n"
                + "service | downhost | d1 | a | OK | false | 0 |\nservice | downhost | d1 | b | OK | false | 0 |\n"
                + "service | downhost | d1 | c | OK | false | 0 |\nservice | downhost | d1 | d | OK | false | 0 |\n"
                + "service | downhost | d2 | a | INDOWN | false | 0 |\n"
                + "host | indown | G | i1 | UP | 0\nservice | indown | i1 | a | INDOWN | false | 0 |\n"
                + "service | indown | i1 | b | INDOWN | false | 0 |\nservice | indown | i1 | c | OK | false | 0 |\n"
                + "host | green | G | g1 | UP | 0\nservice | green | g1 | a | OK | false | 0 |\n");
        // The access list sets which rows the header shows and their order; gone has no status
        // lines at all.
        context.getSharedPreferences("OpcoPreference", 0).edit()
                .putString("opcoJson", "{\"access\":[\"unkn\",\"warn\",\"downhost\",\"indown\",\"green\",\"gone\"]}")
                .commit();
        // The selected source is green, yet every other row must still show its own count and
        // colour.
        prefs().edit().putString("key_data_source", "green").commit();

        ManaHomeActivity home = startHome();
        waitForLoads(home);
        ListView header = header(home);
        // For unkn, the two UNKN services decide the row (orange, 2) even though a WARN is also
        // present.
        assertRow(header, 0, "UNKN", "2", color(R.color.colorOrange));
        // For warn, three WARN services outrank the single service on a down host.
        assertRow(header, 1, "WARN", "3", Color.YELLOW);
        // For downhost, the four services on the DOWN host give strong blue, not the one INDOWN
        // service.
        assertRow(header, 2, "DOWNHOST", "4", color(R.color.colorStrongBlue));
        assertRow(header, 3, "INDOWN", "2", color(R.color.colorLightBlue));
        // A source with no problems shows a single space as its count, not 0.
        assertRow(header, 4, "GREEN", " ", color(R.color.colorDarkPastelGreen));
        // A source without status data shows the no-data message as its count with a grey dot.
        assertRow(header, 5, "GONE", context.getString(R.string.error_opco_json_null), color(R.color.colorGrey300));
    }

    @Test
    public void headerRowsChangeOnlyWhenTheirLoadIsDelivered() throws Exception {
        ManaHomeActivity home = homeWithOverview();
        ListView header = header(home);
        home.navigate(R.id.hostGroups);   // reloads the statuses: their data is ten minutes old
        // The reload has run in the background but has not been delivered, so the header still has
        // the two rows it had before.
        awaitBackgroundWork();
        assertEquals(2, header.getAdapter().getCount());
        // Lets the pending delivery happen before the @After hook runs.
        waitForLoads(home);
    }

    @Test
    public void noDataSourceLeavesTheHeaderEmpty() throws Exception {
        context.getSharedPreferences("OpcoPreference", 0).edit().putString("opcoJson", "{\"access\":[]}").commit();
        // An empty access list gives a header with no rows.
        assertEquals(0, header(homeWithOverview()).getCount());
    }

    @Test
    public void firstRunSetsNotificationLevelAndSchedulesSync() throws Exception {
        // With no stored level, starting the activity must write "0" and schedule the sync
        // broadcast.
        prefs().edit().remove("key_notification_level").commit();
        waitForLoads(startHome());
        assertEquals("0", prefs().getString("key_notification_level", null));
        // Both the PendingIntent and an entry in the alarm manager's schedule must exist.
        assertNotNull(syncAlarm());
        assertNotNull(shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void noSyncAlarmWhenNotificationsAreOff() throws Exception {
        // Level "2" must leave neither a pending intent nor any scheduled alarm.
        prefs().edit().putString("key_notification_level", "2").commit();
        waitForLoads(startHome());
        assertNull(syncAlarm());
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    // ---- refresh

    @Test
    public void toolbarRefreshShowsChangedStatus() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        writeStatus(CHANGED);
        // Calls the menu handler directly with the item from the activity's optionsMenu instead of
        // clicking the toolbar.
        home.onOptionsItemSelected(home.optionsMenu.findItem(R.id.action_refresh));
        waitForLoads(home);
        // With CHANGED, ivory has a single host and it is DOWN, so its host rows total 1.
        assertEquals(asList("0", "1", "0", "0", "", "", "1"), amounts(home, R.id.recycler_view1));
        // The one OK service sits on the down host, so it counts in the third row, DOWNHOST, not
        // under OK.
        assertEquals(asList("0", "0", "1", "0", "0", "0", "1"), amounts(home, R.id.recycler_view2));
        // The ivory dot turns strong blue for the down host; demo now has nothing to report and
        // shows a space in green.
        assertRow(header(home), 0, "MTN-IC", "1", color(R.color.colorStrongBlue));
        assertRow(header(home), 1, "Demo", " ", color(R.color.colorDarkPastelGreen));
    }

    @Test
    public void pullDownRefreshesAndEndsWhenLoaded() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        Fragment before = shownFragment(home);
        writeStatus(CHANGED);
        SmartRefreshLayout layout = home.findViewById(R.id.smartRefreshLayout);
        // Drags from y 20 to y 350 in timed steps and releases, far enough for the layout to start
        // refreshing.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 350, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 350, 0));
        // Checked right after release, before any load has been delivered.
        assertEquals(RefreshState.Refreshing, layout.getState());

        waitForLoads(home);   // includes the refresh state going back to None
        // The refresh shows a new fragment instance rather than keeping the old one.
        assertNotSame(before, shownFragment(home));
        assertEquals(asList("0", "0", "1", "0", "0", "0", "1"), amounts(home, R.id.recycler_view2));
        // The pull-to-refresh flag in Utils must be cleared once loading ends.
        assertFalse(Utils.isPTRrefreshing());
    }

    @Test
    public void refreshAfterStartingOfflineLoadsTheOverview() throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The current network info is saved so it can be restored after going offline.
        NetworkInfo online = cm.getActiveNetworkInfo();
        setOffline();
        ManaHomeActivity home = startHome();
        // Starting offline shows no fragment at all.
        assertNull(shownFragment(home));
        shadowOf(cm).setActiveNetworkInfo(online);
        // Once the network is back, the toolbar refresh alone must bring up the overview.
        home.onOptionsItemSelected(home.optionsMenu.findItem(R.id.action_refresh));
        waitForLoads(home);
        assertTrue(shownFragment(home) instanceof MainOverviewFragment);
    }

    // ---- data source switch

    @Test
    public void pickingDemoInTheDrawerSwitchesTheDataSource() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        // Row 1 is Demo; choosing it stores the key demo and reloads both lists.
        clickHeaderRow(home, 1);
        waitForLoads(home);
        assertEquals("demo", prefs().getString("key_data_source", null));
        assertEquals("Demo", ((Toolbar) home.findViewById(R.id.toolbar)).getSubtitle());
        // Demo has 2 hosts, both counted in the first row, and 4 services: 2 OK, 1 WARN and 1
        // CRIT.
        assertEquals(asList("2", "0", "0", "0", "", "", "2"), amounts(home, R.id.recycler_view1));
        assertEquals(asList("2", "0", "0", "1", "0", "1", "4"), amounts(home, R.id.recycler_view2));
    }

    @Test
    public void pickingTheCurrentSourceOrPickingOfflineSwitchesNothing() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        Fragment overview = shownFragment(home);
        // Tapping the source that is already selected keeps the same fragment instance.
        clickHeaderRow(home, 0);
        assertSame(overview, shownFragment(home));

        setOffline();
        // While offline, picking a different source only shows a toast; the stored key and
        // subtitle below stay as they were.
        clickHeaderRow(home, 1);
        assertEquals(context.getString(R.string.error_no_network_connection), ShadowToast.getTextOfLatestToast());
        assertSame(overview, shownFragment(home));
        assertEquals("ivory", prefs().getString("key_data_source", null));
        assertEquals("MTN-IC", ((Toolbar) home.findViewById(R.id.toolbar)).getSubtitle());
    }

    // ---- logout

    @Test
    public void logoutOpensActivationAndFinishesHome() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        home.onOptionsItemSelected(home.optionsMenu.findItem(R.id.action_logout));
        // Logout must start the activation screen and finish the home activity.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    // ---- back

    @Test
    public void backFromSecondaryViewsGoesToOverview() throws Exception {
        ManaHomeActivity home = startHome();
        // Each of the three secondary views is opened, then left with back to return to the
        // overview.
        for (int view : new int[] {R.id.hostGroups, R.id.services, R.id.special_templates}) {
            waitForLoads(home);
            home.navigate(view);
            waitForLoads(home);
            assertFalse(shownFragment(home) instanceof MainOverviewFragment);
            home.onBackPressed();
            waitForLoads(home);
            assertTrue(shownFragment(home) instanceof MainOverviewFragment);
        }
    }

    @Test
    public void backFromFilteredViewGoesWhereItCameFrom() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        home.navigate(R.id.hostGroups);
        waitForLoads(home);
        tap(home.findViewById(R.id.myRecyclerView), 2);   // first host of the first group
        waitForLoads(home);
        assertTrue(shownFragment(home) instanceof FilteredFragment);
        home.onBackPressed();
        waitForLoads(home);
        assertTrue(shownFragment(home) instanceof HostGroupsFragment);

        home.navigate(R.id.mainoverview);
        waitForLoads(home);
        // Row 5 is CRIT in the state order. A filtered view opened from the overview must return
        // to the overview, not to host groups.
        row(home.findViewById(R.id.recycler_view2), 5).performClick();
        waitForLoads(home);
        assertTrue(shownFragment(home) instanceof FilteredFragment);
        home.onBackPressed();
        waitForLoads(home);
        assertTrue(shownFragment(home) instanceof MainOverviewFragment);
    }

    @Test
    public void backOnOverviewClosesDrawerThenExitsOnSecondPressWithinThreeSeconds() throws Exception {
        ManaHomeActivity home = startHome();
        waitForLoads(home);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        // The drawer is animated fully open first, so the first back press closes it instead of
        // counting toward exit.
        drawer.openDrawer(GravityCompat.START);
        animate(drawer);
        home.onBackPressed();
        animate(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer must not also show the exit toast.
        assertNull(ShadowToast.getLatestToast());

        // The first press on the overview only shows the exit hint.
        home.onBackPressed();
        assertEquals(context.getString(R.string.pressExit), ShadowToast.getTextOfLatestToast());
        // Advancing the main looper by 3.1 seconds lets the three-second window lapse, so the next
        // press counts as a first press again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // A second press inside the window finishes the activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    // ---- helpers

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private int color(int id) {
        return context.getResources().getColor(id);
    }

    private PendingIntent syncAlarm() {
        // FLAG_NO_CREATE returns the existing matching PendingIntent, or null if none was created
        // with this intent and request code 0.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ManaSyncAlarm.class),
                PendingIntent.FLAG_NO_CREATE);
    }

    /** Runs the drawer's slide animation to its end, frame by frame, as drawing would. */
    private static void animate(DrawerLayout drawer) {
        // Sixty frames of 16 ms, about 0.96 s of main-looper time, with computeScroll after each
        // to move the drawer's scroller on as drawing would.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        settle();
    }

    private static ListView header(ManaHomeActivity home) {
        settle();
        NavigationView navigation = home.findViewById(R.id.navigation);
        // The source list is inside the first header view of the navigation drawer.
        return navigation.getHeaderView(0).findViewById(R.id.lvOpcoTag);
    }

    /** Opens the drawer, clicks a header row (which closes the drawer again) and lets it close. */
    private static void clickHeaderRow(ManaHomeActivity home, int position) {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        animate(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView header = header(home);
        // performItemClick is passed the row view, position and id that a real tap would give the
        // item-click listener.
        header.performItemClick(header.getChildAt(position), position, header.getItemIdAtPosition(position));
        animate(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private static void assertRow(ListView header, int position, String name, String count, int colour) {
        // getChildAt indexes laid-out child views, so the row must be on screen for this lookup to
        // work.
        View row = header.getChildAt(position);
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_opco_name)).getText().toString());
        assertEquals(name + " count", count, ((TextView) row.findViewById(R.id.tv_status_nr)).getText().toString());
        // The dot's colour is read from its colour filter; the cast fails if any other filter type
        // is set.
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((ImageView) row.findViewById(R.id.iv_opco_dot)).getColorFilter();
        // Both sides are formatted as eight-digit hex, so a mismatch message shows readable ARGB
        // values.
        assertEquals(name + " colour", String.format("#%08X", colour), String.format("#%08X", filter.getColor()));
    }
}
