/*
 * Reacts to the boot broadcast by scheduling a ManaSyncAlarm broadcast one second later, unless
 * the stored notification level is "2".
 */
package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

public class AutoStartManaSync extends BroadcastReceiver {

    public AutoStartManaSync() {
    }

    /**
     * Set an alarm on start of the android device if the notification is set.
     *
     * @param context  Context from which this intent is launched.
     * @param intent   Intent launched from the above-mentioned context.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts delivered to this receiver are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            String notificationSettingValue= PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("key_notification_level", "2");
            System.out.println("AutoStartManaSync\t***notificationSettingValue: " + notificationSettingValue);

            // If notifications are not switched off
            if (!notificationSettingValue.equals("2")) {

                Intent myIntent = new Intent(context.getApplicationContext(), ManaSyncAlarm.class);
                // Wraps a broadcast to ManaSyncAlarm with request code 0 and no flags, using the
                // application context.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, myIntent, 0);
                AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                // The alarm call depends on the API level. From M, setExactAndAllowWhileIdle lets
                // it fire during Doze. From KitKat, setExact is needed because set became inexact
                // there. Before KitKat, set is already exact. In every case RTC_WAKEUP wakes the
                // device at now plus 1000 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (alarmManager != null) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pendingIntent);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (alarmManager != null) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pendingIntent);
                    }
                } else {
                    if (alarmManager != null) {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L, pendingIntent);
                    }
                }
                System.out.println("AutoStartManaSync\t***Alarm set.");

            }
        }
    }
}
