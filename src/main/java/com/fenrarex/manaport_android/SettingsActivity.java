/*
 * Hooks a change listener onto the notification level preference. The listener runs before the new
 * value is written, so the stored string it reads is still the previous level. Only a move into or
 * out of "2" does any work: cancelling the alarm, or an immediate check plus a possible battery
 * dialog. A change between "0" and "1" is just saved.
 */
package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Shows the notification level: "0" new criticals only, "1" all new problems, "2" off. Switching
 * it off cancels the background check; switching it on again starts it.
 */
public class SettingsActivity extends PreferenceActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        findPreference("key_notification_level").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The default "0" stands for a preference never saved, so a first change to "1"
                // does not trigger a check.
                String oldLevel = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                        .getString("key_notification_level", "0");

                if ("2".equals(newValue)) {
                    cancelSyncAlarm();
                } else if ("2".equals(oldLevel)) {
                    // ManaSyncAlarm runs a check and schedules the next one.
                    sendBroadcast(new Intent(getApplicationContext(), ManaSyncAlarm.class));

                    boolean dontShowDialog = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                            .getBoolean("dontShowDialog", false);
                    // The dialog appears only when the system would restrict the background check
                    // and the user has not opted out through dontShowDialog.
                    if (Utils.isBatteryOptimized(getApplicationContext()) && !dontShowDialog) {
                        Utils.launchDialogBattery(SettingsActivity.this, getApplicationContext());
                    }
                }
                // Returning true lets the preference store newValue; false would drop the change.
                return true;
            }
        });
    }

    /**
     * Same target class and request code 0 as the alarm that ManaSyncAlarm schedules.
     */
    private void cancelSyncAlarm() {
        Intent intentCancel = new Intent(getApplicationContext(), ManaSyncAlarm.class);
        // With FLAG_NO_CREATE the call returns null instead of making a new PendingIntent when
        // none matches, so when nothing is scheduled only the log line remains.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intentCancel, PendingIntent.FLAG_NO_CREATE);
        AlarmManager manager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (manager != null && pi != null) {
            manager.cancel(pi);
        }
        if (pi != null) {
            pi.cancel();
        }
        Log.d(TAG, "***Alarm cancelled.");
    }
}
