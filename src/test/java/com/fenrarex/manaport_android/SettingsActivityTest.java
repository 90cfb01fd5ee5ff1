package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {

    private SettingsActivity open(String level) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_notification_level", level).commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Taps the notification setting and then the entry with the given value, as a user would. */
    @SuppressWarnings("deprecation")
    private static void pick(SettingsActivity activity, String value) {
        ListPreference pref = (ListPreference) activity.findPreference("key_notification_level");
        activity.getListView().performItemClick(null, 0, 0);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, pref.findIndexOfValue(value), 0);
        choices.dismiss(); // the list posts this to the dialog's window, which Robolectric never runs
        idle();
        assertEquals(value, PreferenceManager.getDefaultSharedPreferences(activity).getString("key_notification_level", null));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private PendingIntent syncAlarmIntent(int flags) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ManaSyncAlarm.class), flags);
    }

    private void setBatteryOptimized(boolean optimized) {
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), !optimized);
    }

    @Test
    public void switchingOffCancelsTheCheck() {
        SettingsActivity activity = open("0");
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 360000, syncAlarmIntent(0));
        pick(activity, "2");
        assertNull(syncAlarmIntent(PendingIntent.FLAG_NO_CREATE));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void switchingOnRestartsTheCheckAndOffersBatteryDialog() throws Exception {
        setBatteryOptimized(true);
        SettingsActivity activity = open("2");
        pick(activity, "0");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertNotNull("check not restarted", alarm);
        assertEquals(syncAlarmIntent(PendingIntent.FLAG_NO_CREATE), alarm.operation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.btn_no));
        finishTasks();
    }

    @Test
    public void batteryDialogIsNotOfferedWhenDeclinedOrNotNeeded() throws Exception {
        setBatteryOptimized(true);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dontShowDialog", true).commit();
        SettingsActivity activity = open("2");
        pick(activity, "1");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dontShowDialog", false).commit();
        setBatteryOptimized(false);
        pick(activity, "2");
        pick(activity, "0");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        finishTasks();
    }

    @Test
    public void changingBetweenOnLevelsLeavesTheCheckAlone() {
        pick(open("0"), "1");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void batteryDialogStoresDontShowOnlyWhenTicked() {
        SettingsActivity activity = open("0");
        Utils.launchDialogBattery(activity, context);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).contains("dontShowDialog"));

        Utils.launchDialogBattery(activity, context);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_dontShow).performClick();
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dontShowDialog", false));

        Utils.launchDialogBattery(activity, context);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.getAction());
    }
}
