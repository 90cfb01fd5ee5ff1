/*
 * Receives a broadcast, starts a background download of service status JSON, and schedules the
 * same broadcast again 360000 ms (6 minutes) later. The DownloadAllMana task fetches the current
 * JSON and reads the previous run's JSON from private preferences. It turns both into lists of
 * entries whose state is neither OK nor UNKN, with CRIT subsets, and then saves the new JSON.
 * onPostExecute compares the lists: it notifies with id 2 about criticals that are gone and with
 * id 1 about new entries. If there is nothing to compare and Utils.getHttpStatusCode() reports 401
 * or 403, it notifies with id 3 and cancels the alarm. The field newCriticals carries detail text
 * into sendNotification.
 */
package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//receives the alarm intent and executes the async task to refresh service data
public class ManaSyncAlarm extends BroadcastReceiver
{

    /**
     * Set in onReceive before the task is constructed, because the task's field initializers and
     * sendNotification read it.
     */
    private Context mContext;
    private static final String TAG = "ManaSyncAlarm";

    /**
     * Detail text appended to every notification body. onPostExecute sets it right before sending
     * id 1, after any id 2 of the same run. Ids 2 and 3 overwrite it with " " so their body
     * carries no entry list.
     */
    private String newCriticals;
    /**
     * Filled in doInBackground from the saved JSON's "timeStamp" and trimmed in onPostExecute.
     */
    private String timeStampServOld;

    /**
     * Order matters here: mContext must be assigned before new DownloadAllMana() runs, since its
     * field initializers read mContext and call goAsync() on this receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;
        System.out.println(TAG +"\t***onReceive.");

        // The download and parsing run off the main thread; onReceive returns right away and the
        // next alarm is set regardless of the result.
        new DownloadAllMana().execute();

        // schedule the next check
        Intent i = new Intent(context.getApplicationContext(), ManaSyncAlarm.class);
        // Request code 0 and an intent naming only this class give the same PendingIntent on every
        // run, so the FLAG_NO_CREATE lookup in onPostExecute finds the alarm set here.
        PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, i, 0);
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // setExactAndAllowWhileIdle fires even in Doze on M and later; from KitKat on, plain set()
        // may be deferred and batched, so setExact is used there, and set() only on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            if (am != null) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 360000, pi);
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (am != null) {
                am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 360000, pi);
            }
        }
        else {
            if (am != null) {
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 360000, pi);
            }
        }
    }

    /**
     * Builds and posts one notification; the body shown is notificationBody followed by the
     * current newCriticals text. Posting again with the same id replaces the earlier notification
     * of that id.
     */
    public void sendNotification(String notificationTitle, String notificationBody, int notificationId)
    {
        if(notificationId == 2 || notificationId == 3){
            newCriticals = " ";
        }

        PendingIntent contentIntent;
        Notification.Builder mBuilder = new Notification.Builder(mContext);
        // Id 3 opens ActivationActivity and adds an info large icon; ids 1 and 2 open
        // ManaHomeActivity with the extra fragment=ServicesFragment.
        if(notificationId == 3){
            Intent mainIntent = new Intent(mContext, ActivationActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(mContext, 0, mainIntent, 0);
            mBuilder.setContentIntent(contentIntent);
            Bitmap large_icon = ((BitmapDrawable)mContext.getResources().getDrawable(R.mipmap.ic_info_96_light_blue)).getBitmap();
            mBuilder.setLargeIcon(large_icon);
        }
        else {
            Intent notificationIntent = new Intent(mContext, ManaHomeActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("fragment", "ServicesFragment");
            contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
            mBuilder.setContentIntent(contentIntent);
        }

        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // From O a notification needs a channel; each id gets its own channel, e.g. "channel_1",
        // created again on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = mContext.getString(R.string.channel_name);
            String description = mContext.getString(R.string.channel_description);
            String CHANNEL_ID = "channel_"+notificationId;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(description);
            mChannel.setShowBadge(true);
            mBuilder.setSmallIcon(R.mipmap.logo_circlespie_150px).setChannelId(CHANNEL_ID);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        else{
            mBuilder.setSmallIcon(R.mipmap.manaport_app_icon_v3);
        }

        // The same text goes to the collapsed line and to BigTextStyle, so a long list of entries
        // can be read when the notification is expanded.
        mBuilder.setContentTitle(notificationTitle)
                .setContentText((notificationBody +newCriticals))
                .setPriority(Notification.PRIORITY_HIGH)
                .setStyle(new Notification.BigTextStyle().bigText((notificationBody +newCriticals)))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            mBuilder.setShowWhen(true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(mContext.getResources().getColor(R.color.colorFenrarexBackgroundBlue));
        }
        mNotificationManager.notify(notificationId, mBuilder.build());
    }


    /**
     * Runs in two phases: doInBackground fetches, parses and stores the response, then
     * onPostExecute on the main thread compares it with the previous response, notifies, and
     * finishes the pending broadcast.
     */
    private class DownloadAllMana extends AsyncTask<Void, Void, Void>
    {
        private final String TAG = DownloadAllMana.class.getSimpleName();

        /**
         * Entries from the current response whose state is neither OK nor UNKN; each map holds
         * host, state and service.
         */
        private List<HashMap<String, String>> servList = new ArrayList<>();
        /**
         * Subset of servList with state CRIT.
         */
        private List<HashMap<String, String>> critList = new ArrayList<>();
        /**
         * Same two lists built from the JSON saved by the previous run.
         */
        private List<HashMap<String, String>> servListOld = new ArrayList<>();
        private List<HashMap<String, String>> critListOld = new ArrayList<>();
        /**
         * Entries of servList missing from servListOld, all of them and only the CRIT ones, filled
         * in onPostExecute.
         */
        private List<HashMap<String, String>> newCriticalList = new ArrayList<>();
        private List<HashMap<String, String>> newProblemList = new ArrayList<>();

        /**
         * Null when the service call returned nothing; this decides which branch onPostExecute
         * takes.
         */
        private String jsonStr;
        /**
         * "0" when nothing has been saved yet; its length of 1 is what the length() > 1 checks
         * treat as no previous response.
         */
        private String jsonStrOld;
        private String timeStampServ;

        /**
         * The field initializers run once, when onReceive constructs the task. A level never set
         * reads as the settings screen's default, "0".
         */
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        private String notification_setting_value = settings.getString("key_notification_level", "0");
        // Keeps the broadcast, and so the process, alive until onPostExecute has finished.
        private final PendingResult pendingResult = goAsync();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            servList.clear();
            servListOld.clear();
            System.out.println(TAG +"***in doInBackground" +"Nofication level: " +notification_setting_value);

            // Creating service handler class instance
            HttpHandler AsyncSH = new HttpHandler();
            String url = Utils.getUrl(ManaSyncAlarm.class.getSimpleName(), mContext);
            // Making a request to url and getting response
            jsonStr = AsyncSH.makeServiceCall(url);
            Log.e(TAG, "Response from url: " + jsonStr);

            SharedPreferences preferences = mContext.getSharedPreferences("manaSyncPreferences", Context.MODE_PRIVATE);
            // This is read before the new response is saved, so on the first run only the current
            // JSON is parsed and stored, and onPostExecute has nothing to compare.
            jsonStrOld = preferences.getString("json", "0");

            if (jsonStr != null)
            {
                try{
                    // Expected shape: a top-level "timeStamp" and a "services" array of groups,
                    // each with its own "services" array of entries carrying host, state and
                    // service.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONArray group = jsonObj.getJSONArray("services");
                    timeStampServ = jsonObj.getString("timeStamp");
                    for (int i = 0; i < group.length(); i++) {
                        JSONObject statusObject = group.getJSONObject(i);
                        JSONArray statusArray = statusObject.getJSONArray("services");
                        for(int j = 0; j < statusArray.length(); j++) {
                            JSONObject serviceObject = statusArray.getJSONObject(j);
                            String state = serviceObject.getString("state");
                            // Because every map has exactly these three keys, HashMap equality
                            // later means same host, state and service. A WARN entry that turns
                            // CRIT therefore counts as a new entry.
                            if (!state.equals("OK") && !state.equals("UNKN")) {
                                HashMap<String, String> serv = new HashMap<>();
                                serv.put("host", serviceObject.getString("host"));
                                serv.put("state", serviceObject.getString("state"));
                                serv.put("service", serviceObject.getString("service"));
                                servList.add(serv);

                                if (state.equals("CRIT")) {
                                    critList.add(serv);
                                }
                            }
                        }
                    }

                    //create servOld and critOld
                    if(jsonStrOld.length()>1) {
                        // The saved JSON is parsed with the same rules, so old and new maps can be
                        // compared directly.
                        JSONObject jsonObjOld = new JSONObject(jsonStrOld);
                        JSONArray groupOld = jsonObjOld.getJSONArray("services");
                        timeStampServOld = jsonObjOld.getString("timeStamp");

                        for (int x = 0; x < groupOld.length(); x++) {
                            JSONObject statusObjectOld = groupOld.getJSONObject(x);
                            JSONArray statusArrayOld = statusObjectOld.getJSONArray("services");
                            for (int j = 0; j < statusArrayOld.length(); j++) {
                                JSONObject serviceObjectOld = statusArrayOld.getJSONObject(j);
                                String state = serviceObjectOld.getString("state");
                                if (!state.equals("OK") && !state.equals("UNKN")) {

                                    HashMap<String, String> servOld = new HashMap<>();
                                    servOld.put("host", serviceObjectOld.getString("host"));
                                    servOld.put("state", serviceObjectOld.getString("state"));
                                    servOld.put("service", serviceObjectOld.getString("service"));
                                    servListOld.add(servOld);

                                    if (state.equals("CRIT")) {
                                        critListOld.add(servOld);
                                    }
                                }
                            }
                        }
                    }

                    //json saved to preferences (save the new Json String returned from server)
                    SharedPreferences.Editor editor = preferences.edit();
                    // Saved only if both parses get through without a JSONException; on an
                    // exception the earlier saved JSON stays.
                    editor.putString("json", jsonStr);
                    // commit() writes synchronously, which is fine here because this runs on the
                    // background thread.
                    editor.commit();
                }catch (final JSONException e)
                {
                    Log.e(TAG, "Json parsing error: " +e.getMessage());
                }
            }
            else
            {
                Log.e(TAG, "***Couldn't get json from server.");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Compares only when this run got a response and a previous response was saved.
            if(jsonStr != null && jsonStrOld.length() > 1) {

                if(timeStampServ != null){timeStampServ = timeStampServ.trim();}
                if(timeStampServOld != null){timeStampServOld = timeStampServOld.trim();}

                newProblemList.clear();
                newCriticalList.clear();

                // List.equals is order-sensitive. If the same entries arrive in a different order,
                // the loops below find nothing new or gone, and no notification is sent.
                if (!(servList.equals(servListOld))) {

                   StringBuilder newProblems = new StringBuilder();
                    // This local shadows the outer field of the same name; the field is set from
                    // it only just before id 1 is sent.
                    StringBuilder newCriticals = new StringBuilder();
                    for(int n = 0; n < servList.size(); n++) {
                        //check for NEW ENTRY in servList
                        if(!(servListOld.contains(servList.get(n))))
                        {
                            newProblems.append("State: ").append(servList.get(n).get("state")).append(" Host: ").append(servList.get(n).get("host")).
                                    append(" Service: ").append(servList.get(n).get("service")).append(" ");
                            newProblemList.add(servList.get(n));

                            if(servList.get(n).get("state").equals("CRIT")){
                                newCriticals.append("State: ").append(servList.get(n).get("state")).append(" Host: ").append(servList.get(n).get("host")).
                                        append(" Service: ").append(servList.get(n).get("service")).append(" ");
                                newCriticalList.add(servList.get(n));
                            }
                        }
                    }

                    String newProblemsStr = newProblems.toString();

                    //check for DELETED ENTRY in critList
                    int goneCrit = 0;
                    // Counts saved CRIT entries not found among the current ones. Example:
                    // {h1,CRIT,s1} becoming {h1,WARN,s1} gives goneCrit 1, and the WARN entry also
                    // counts as a new problem.
                    for(int n = 0; n < critListOld.size(); n++) {
                        //check for deleted list entry
                        if(!(critList.contains(critListOld.get(n))))
                        {
                            goneCrit++;
                        }
                    }
                    if(goneCrit > 0) {
                        // The body states what is still open: "No open Criticals" at zero,
                        // otherwise e.g. "2 Critical(s) remaining".
                        if(critList.size() == 0) {
                            sendNotification((goneCrit + " Critical(s) disappeared "), "No open Criticals", 2);
                        }
                        else {
                            sendNotification((goneCrit + " Critical(s) disappeared "), critList.size() + (" Critical(s) remaining"), 2);
                        }
                    }

                    // Level "0" reports only new CRIT entries; any other level reports every new
                    // entry. Id 1 passes an empty body, so its text is just the entry list.
                    if (notification_setting_value.equals("0")) {
                        int newCritSize = newCriticalList.size();
                        if(newCritSize > 0) {
                            // Set only now: sending id 2 above blanks it.
                            ManaSyncAlarm.this.newCriticals = newCriticals.toString();
                            sendNotification((newCritSize + " New Critical(s) "), ("" ), 1);
                        }
                    }
                    else {
                        int newProblemSize = newProblemList.size();
                        if(newProblemList.size() > 0) {
                            ManaSyncAlarm.this.newCriticals = newProblemsStr;
                            sendNotification((newProblemSize + " New Problem(s) "), ("" ), 1);
                        }
                    }
                }
            }
            // license key rejected by the server: notify and stop the background check
            else if (Utils.getHttpStatusCode() == 401 || Utils.getHttpStatusCode() == 403)
            {
                // This branch runs whenever the comparison does not, including a first run with
                // nothing saved, but it acts only on a 401 or 403 status.
                sendNotification("Could not validate License Key", "Background check has been deactivated. Please contact Fenrarex product support.", 3);

                Intent intentCancel = new Intent(mContext, ManaSyncAlarm.class);
                // FLAG_NO_CREATE returns the existing PendingIntent or null and never makes a new
                // one. This run has already scheduled the next alarm in onReceive, so both the
                // alarm and the PendingIntent are cancelled to stop the repeating chain.
                PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intentCancel, PendingIntent.FLAG_NO_CREATE);
                AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                if (manager != null && pi != null) {
                    manager.cancel(pi);
                }
                if (pi!= null ) {
                    pi.cancel();
                }
                Log.d(TAG, "Cancelling alarm job because invalid license key.");
                Log.d(TAG, "***Alarm cancelled.");
            }
            // Reached on every path through onPostExecute, ending the hold that goAsync() placed
            // on the broadcast.
            pendingResult.finish();
        }
    }
}
