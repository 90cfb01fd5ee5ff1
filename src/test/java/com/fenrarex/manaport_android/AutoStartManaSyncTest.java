/*
 * Checks what a boot-completed broadcast schedules. With notifications on, it sets one RTC_WAKEUP
 * alarm, under a second ahead, that fires the ManaSyncAlarm broadcast SettingsActivity cancels.
 * With level "2", it sets nothing.
 */
package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AutoStartManaSyncTest extends AppTestBase {

    private ShadowAlarmManager bootAlarms() {
        // idle() runs the main looper so the receiver has handled the broadcast before the alarms
        // are read.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void bootSchedulesTheCheck() {
        ShadowAlarmManager.ScheduledAlarm alarm = bootAlarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The 1000 ms bound leaves room for the time between scheduling and this read.
        assertTrue("delay " + delay, delay > 0 && delay <= 1000);
        // FLAG_NO_CREATE returns a PendingIntent only if one with this target and request code 0
        // already exists, and that one must be the alarm's operation.
        assertEquals(alarm.operation, PendingIntent.getBroadcast(context, 0,
                new Intent(context, ManaSyncAlarm.class), PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void bootSchedulesNothingWhenNotificationsAreOff() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_notification_level", "2").commit();
        assertTrue(bootAlarms().getScheduledAlarms().isEmpty());
    }
}
