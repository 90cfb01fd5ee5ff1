/*
 * Robolectric tests of the status check started by the ManaSyncAlarm broadcast. runCheck sends the
 * broadcast and drains the work, and the tests then inspect the snapshot stored in
 * manaSyncPreferences, the notifications posted under ids 1, 2 and 3, and the next scheduled
 * alarm. change edits the status file in place between runs, so each test compares a second run
 * against a first with a known difference. The stored notification level decides which new states
 * are reported; a refused licence key removes the schedule, while an unreachable server leaves
 * both snapshot and schedule as they were.
 */
package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ManaSyncAlarmTest extends AppTestBase {

    /** Delivers the alarm broadcast and waits until the check it starts has finished. */
    static void runCheck(Context context) throws Exception {
        // The intent names the receiver class directly, matching the intent the alarm's
        // PendingIntent is built from.
        context.sendBroadcast(new Intent(context, ManaSyncAlarm.class));
        idle();
        finishTasks();
    }

    /** Changes the status file in place, e.g. a service's state. */
    private void change(String from, String to) throws Exception {
        // Asserting the old text is present keeps a replacement that matches nothing from passing
        // silently.
        String status = new String(Files.readAllBytes(statusFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(status.contains(from));
        writeStatus(status.replace(from, to));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(int id, String key) {
        Notification n = notifications().getNotification(id);
        assertNotNull("notification " + id, n);
        // Fails with a NullPointerException if the notification has no value for this key.
        return n.extras.getCharSequence(key).toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void reportsClearedAndNewCriticalOfOneRunAndSchedulesNextCheck() throws Exception {
        runCheck(context);
        // The first run stores the snapshot under key json and posts no notification.
        assertNotNull(context.getSharedPreferences("manaSyncPreferences", Context.MODE_PRIVATE).getString("json", null));
        assertEquals(0, notifications().size());
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        // The scheduled operation must be the same PendingIntent that a FLAG_NO_CREATE lookup of
        // the broadcast intent finds.
        assertEquals(next.operation, PendingIntent.getBroadcast(context, 0,
                new Intent(context, ManaSyncAlarm.class), PendingIntent.FLAG_NO_CREATE));
        // The next check is set about six minutes ahead: more than 350000 ms and at most 360000 ms
        // from now, which leaves slack for the time the run took.
        long delay = next.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("delay " + delay, delay > 350000 && delay <= 360000);

        // One critical clears and another appears in the same run.
        change("db-billing-01  | Disk /var          | CRIT", "db-billing-01  | Disk /var          | OK");
        change("core-router-01 | CPU load           | WARN", "core-router-01 | CPU load           | CRIT");
        runCheck(context);

        // Id 2 reports the cleared critical. The three remaining are the two untouched criticals
        // plus the new one on core-router-01.
        assertEquals("1 Critical(s) disappeared ", text(2, Notification.EXTRA_TITLE));
        assertEquals("3 Critical(s) remaining ", text(2, Notification.EXTRA_TEXT));
        // Id 1 lists each new critical as state, host and service; the text and the big text carry
        // the same line.
        assertEquals("1 New Critical(s) ", text(1, Notification.EXTRA_TITLE));
        String expected = "State: CRIT Host: core-router-01 Service: CPU load ";
        assertEquals(expected, text(1, Notification.EXTRA_TEXT));
        assertEquals(expected, text(1, Notification.EXTRA_BIG_TEXT));
        // Tapping the notification opens the home activity with the fragment extra set to
        // ServicesFragment.
        Intent open = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
        assertEquals(ManaHomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("ServicesFragment", open.getStringExtra("fragment"));
    }

    @Test
    public void levelDecidesWhichNewProblemsAreReported() throws Exception {
        runCheck(context);
        change("db-billing-01  | Memory             | OK", "db-billing-01  | Memory             | WARN");
        runCheck(context);
        // At level 0 the new WARN on Memory posts nothing.
        assertEquals("level 0: a new warning is not reported", 0, notifications().size());

        // At level 1, the PING going to PEND is reported but the UNKN in the same run is not, and
        // no cleared-criticals notification appears.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_notification_level", "1").commit();
        change("backup-01      | PING               | OK", "backup-01      | PING               | PEND");
        change("core-router-01 | PING               | OK", "core-router-01 | PING               | UNKN");
        runCheck(context);
        assertEquals("1 New Problem(s) ", text(1, Notification.EXTRA_TITLE));
        assertEquals("State: PEND Host: backup-01 Service: PING ", text(1, Notification.EXTRA_TEXT));
        assertNull(notifications().getNotification(2));
    }

    @Test
    public void levelNeverSetReportsNewCriticals() throws Exception {
        // Even with no level stored, a new critical must still be reported.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("key_notification_level").commit();
        runCheck(context);
        change("core-router-01 | CPU load           | WARN", "core-router-01 | CPU load           | CRIT");
        runCheck(context);
        assertEquals("1 New Critical(s) ", text(1, Notification.EXTRA_TITLE));
    }

    @Test
    public void broadcastStaysPendingUntilTheCheckEnds() throws Exception {
        // The background tasks are left unfinished so the check is still running when the receiver
        // is inspected.
        context.sendBroadcast(new Intent(context, ManaSyncAlarm.class));
        idle();
        BroadcastReceiver receiver = null;
        // Finds the registered ManaSyncAlarm instance; if there are several, the last one in the
        // list is used.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ManaSyncAlarm) {
                receiver = w.broadcastReceiver;
            }
        }
        ShadowBroadcastReceiver shadow = shadowOf(receiver);
        // The receiver must have called goAsync, which keeps the broadcast open after onReceive
        // returns.
        assertTrue(shadow.wentAsync());
        // The pending result's future completes only once the background check has finished.
        Future<?> finished = shadowOf(shadow.getOriginalPendingResult()).getFuture();
        assertFalse(finished.isDone());
        finishTasks();
        assertTrue(finished.isDone());
    }

    @Test
    public void reportsWhenNoCriticalIsLeft() throws Exception {
        runCheck(context);
        // These are the three criticals in the initial status; the replacement "OK  " is padded to
        // the width of "CRIT".
        for (String crit : new String[] {"db-billing-01  | Disk /var          |", "app-billing-02 | HTTP               |",
                "bts-gw-07      | PING               |"}) {
            change(crit + " CRIT", crit + " OK  ");
        }
        runCheck(context);
        assertEquals("3 Critical(s) disappeared ", text(2, Notification.EXTRA_TITLE));
        // With none left, the text says so instead of giving a count, and no new-critical
        // notification (id 1) is posted.
        assertEquals("No open Criticals ", text(2, Notification.EXTRA_TEXT));
        assertNull(notifications().getNotification(1));
    }

    @Test
    public void refusedKeyRaisesLicenceNotificationAndStopsTheCheck() throws Exception {
        // Adding this path makes the server refuse the key. Notification id 3 then carries the
        // licence message, and both the pending intent and every scheduled alarm are gone.
        Utils.baseUrl = Utils.baseUrl + "/apikey";
        runCheck(context);
        assertEquals("Could not validate License Key", text(3, Notification.EXTRA_TITLE));
        assertNull(PendingIntent.getBroadcast(context, 0, new Intent(context, ManaSyncAlarm.class), PendingIntent.FLAG_NO_CREATE));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void unreachableServerKeepsSnapshotAndSchedule() throws Exception {
        runCheck(context);
        String stored = context.getSharedPreferences("manaSyncPreferences", Context.MODE_PRIVATE).getString("json", null);
        // Points the check at a loopback port, where the request fails.
        Utils.baseUrl = "http://127.0.0.1:1";
        runCheck(context);
        assertEquals(0, notifications().size());
        // The failed run posts nothing and leaves the stored snapshot unchanged, and a next alarm
        // is still scheduled.
        assertEquals(stored, context.getSharedPreferences("manaSyncPreferences", Context.MODE_PRIVATE).getString("json", null));
        assertNotNull(alarms().peekNextScheduledAlarm());
    }
}
