/*
 * Gathers static helpers and process-wide state that the app's screens share. It builds backend
 * request URLs from the stored license key and the selected data source. It keeps the data sources
 * the key may access as JSON in a private preference file, and it maps data source ids to display
 * names and back. Static fields act as a shared cache of the last HTTP status code, downloaded
 * JSON strings, their download times and the pull-to-refresh flag; their values last until a
 * setter, clearAllTimeStamps or the end of the process replaces them. The remaining helpers centre
 * toast text, post work to the main thread on behalf of a fragment, and show the
 * battery-optimization prompt.
 */
package com.fenrarex.manaport_android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static String baseUrl = "https://backend.example";

    /**
     * Key of the selected data source in the default shared preferences. getUrl and
     * getSettingDataSource read it, and handleOpcosOnAppStart writes it.
     */
    private static String settingsDataSourceKey = "key_data_source";

    /**
     * Last HTTP status code stored through setHttpStatusCode. Screens read it to pick an error
     * message when a request returned no body, and only the most recent value is kept.
     */
    private static int status_code;

    private static String previous_fragment;
    private static String clicked_item;

    private static String manaportdata_jsonStr;
    private static String mainOverview_jsonStr;
    private static String hostGroups_jsonStr;

    /**
     * Download times in epoch milliseconds, compared with the clock by
     * isTimeDifferenceMoreThanFiveMins. Zero, the initial value, makes that check report the data
     * as stale.
     */
    private static long time_stamp_manaportdata;
    private static long time_stamp_manahome;
    private static long time_stamp_mainoverview;
    private static long time_stamp_hostgroups;

    /**
     * Boxed flag that starts as false, so isPTRrefreshing never unboxes null.
     */
    private static Boolean isRefreshing = false;

    public static boolean isConnected(Context context){

        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;

        if(connectivityManager != null) {
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            // A missing ConnectivityManager, no active network, or a network that is not yet
            // connected all count as offline.
            connected = network != null && network.isConnected();
        }

        return connected;
    }

    public static String getSettingDataSource(Context mContext) {
        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        // Returns the empty string when no data source was chosen, whereas getUrl falls back to a
        // fixed id.
        return sharedPref.getString(settingsDataSourceKey, "");
    }

    /**
     * Chooses the endpoint from the caller's simple class name passed as TAG. Every URL carries
     * the stored license key, and all but the key check also carry the data source as name. For
     * example, TAG "HostGroupsFragment" yields baseUrl + "/hostgroups?apiKey=<key>&name=<source>".
     */
    public static String getUrl(String TAG, Context mContext) {

        String url;

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        String dataSource =
                sharedPref.getString(settingsDataSourceKey, "ivory");
        String licenseKey =
                sharedPref.getString("key_license_key", "7");

        if ("MainOverviewFragment".equals(TAG)) {
            url = baseUrl + "/overview?apiKey=" + licenseKey + "&name=" + dataSource;
        }
        else if ("HostGroupsFragment".equals(TAG)) {
            url = baseUrl + "/hostgroups?apiKey=" + licenseKey + "&name=" + dataSource;
        }
        else if ("ServicesAllFragment".equals(TAG)) {
            url = baseUrl + "/manaportdata?apiKey=" + licenseKey + "&name=" + dataSource;
        }
        else if ("SpecialTemplatesFragment".equals(TAG)) {
            url = baseUrl + "/specialtemplates?apiKey=" + licenseKey + "&name=" + dataSource;
        }
        else if ("MainActivity".equals(TAG) || "ActivationActivity".equals(TAG)) {
            // The key check puts the key in the path and sends no data source.
            url = baseUrl + "/apikey/" + licenseKey;

        }
        else {
            // Any TAG not listed above, including null, gets the services endpoint.
            url = baseUrl + "/services?apiKey=" + licenseKey + "&name=" + dataSource;
        }
        return url;
    }

    public static ArrayList<String> getUrlsForAvailOpcos(Context mContext) {

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(mContext);
        String licenseKey =
                sharedPref.getString("key_license_key", "7");
        ArrayList<String> availOpcos = getAvailOpcosIds(mContext);
        ArrayList<String> urls = new ArrayList<>();

        // Builds one overview URL for each data source the key may access, in the order
        // getAvailOpcosIds returns, so demo comes last when present.
        for(int i = 0; i < availOpcos.size(); i++) {
            String url = Utils.baseUrl + "/overview?apiKey=" + licenseKey + "&name=" + availOpcos.get(i);
            urls.add(url);
        }
        return urls;
    }

    public static String getDataSourceName(Context mContext) {
        String dataSource = getSettingDataSource(mContext);
        return getNameOfDataSource(dataSource);
    }

    /**
     * Maps a data source id to its display name, and an id without an entry is shown upper-cased,
     * so "test" becomes "TEST". Both spellings of the nigeria id share one name.
     */
    public static String getNameOfDataSource(String dataSource) {
        String dsName;
        switch (dataSource) {
            case "ivory" : dsName = "MTN-IC";
                break;
            case "demo" : dsName = "Demo";
                break;
            case "afghanistan" : dsName = "MTN-A";
                break;
            case "benin" : dsName = "MTN-B";
                break;
            case "MTNCameroon" : dsName = "MTN-C";
                break;
            case "congo" : dsName = "MTN-CO";
                break;
            case "ghana" : dsName = "MTN-G";
                break;
            case "guinea" : dsName = "MTN-GC";
                break;
            case "iran" : dsName = "MTN-I";
                break;
            case "nigeria" : dsName = "MTN-N";
                break;
            case "Nigeria" : dsName = "MTN-N";
                break;
            case "mauritius" : dsName = "MT";
                break;
            case "omantel" : dsName = "Oman";
                break;
            case "amx" : dsName = "AMX";
                break;
            default : dsName = dataSource.toUpperCase();
                break;
        }
        return dsName;
    }

    /**
     * Reverses getNameOfDataSource for the listed names and lower-cases any other name. The round
     * trip is not exact for every id: the shared nigeria name maps back to "Nigeria", and "TEST"
     * comes back as "test".
     */
    public static String getIdOfDataSource(String dataSource) {
        String id;
        switch (dataSource) {
            case "MTN-IC" : id = "ivory";
                break;
            case "Demo" : id = "demo";
                break;
            case "MTN-A" : id = "afghanistan";
                break;
            case "MTN-B" : id = "benin";
                break;
            case "MTN-C" : id = "MTNCameroon";
                break;
            case "MTN-CO" : id = "congo";
                break;
            case "MTN-G" : id = "ghana";
                break;
            case "MTN-GC" : id = "guinea";
                break;
            case "MTN-I" : id = "iran";
                break;
            case "MTN-N" : id = "Nigeria";
                break;
            case "MT" : id = "mauritius";
                break;
            case "Oman" : id = "omantel";
                break;
            case "AMX" : id = "amx";
                break;
            default : id = dataSource.toLowerCase();
                break;
        }
        return id;
    }

    private static ArrayList<String> getAvailOpcosIds(Context mContext) {
        String availableOpcos;

        SharedPreferences sharedPref =
                mContext.getSharedPreferences("OpcoPreference", Context.MODE_PRIVATE);
        // The stored default does not parse as a JSON object, so until something is saved the
        // catch below leaves the list empty.
        availableOpcos = sharedPref.getString("opcoJson", "0");

        ArrayList<String> availOpcos = new ArrayList<>();

        try {
            // Expects {"access": [ids...]}. A parse error part-way through returns the ids
            // collected so far.
            JSONObject jsonObject = new JSONObject(availableOpcos);
            JSONArray dataArray = jsonObject.getJSONArray("access");
            boolean foundDemo = false;

            for (int i = 0; i < dataArray.length(); i++) {

                String availableOpco = dataArray.getString(i);
                Log.d("ContentValues", "**availableOpco: " + availableOpco);
                // demo is held back and appended once after the last element, so ["demo", "a",
                // "b"] yields [a, b, demo]. Repeated demo entries still add it only once.
                if ("demo".equals(availableOpco)) {
                    foundDemo = true;
                }
                else {
                    availOpcos.add(availableOpco);
                }
                // "demo" is always placed last in the list
                if (foundDemo && i == dataArray.length() -1) {
                    availOpcos.add("demo");
                }
            }
        } catch (JSONException e) {
            Log.e("ContentValues", "Json parsing error: " + e.getMessage());
        }
        return availOpcos;
    }

    static ArrayList<String> getAvailOpcos(Context mContext) {
        ArrayList<String> opcoIds = getAvailOpcosIds(mContext);
        ArrayList<String> opcoNames = new ArrayList<>();

        for(int i = 0; i < opcoIds.size(); i++) {
            opcoNames.add(getNameOfDataSource(opcoIds.get(i)));
        }
        return opcoNames;
    }

    static void handleOpcosOnAppStart(Context mContext, ArrayList<String> opcoIds, String jsonStr) {

        String settingDataSource = Utils.getSettingDataSource(mContext);

        // List.equals compares order as well as content, so the same ids in another order also
        // cause a rewrite. jsonStr is stored as-is and later parsed by getAvailOpcosIds, so it
        // needs the same access array shape.
        if (!opcoIds.equals(getAvailOpcosIds(mContext))) {

            SharedPreferences sharedPref =
                    mContext.getSharedPreferences("OpcoPreference", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("opcoJson", jsonStr);
            // commit writes synchronously, so the next getAvailOpcosIds call already sees the new
            // list.
            editor.commit();
        }

        // Fall back to the first available data source if the selected one is no longer available
        if (opcoIds.size() > 0 && !opcoIds.contains(settingDataSource)) {
            SharedPreferences sharedPref =
                    PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPref.edit();
            // An empty list leaves the choice untouched; otherwise the first id wins, so ids [a,
            // b] with c selected switches to a.
            editor.putString(settingsDataSourceKey, opcoIds.get(0));
            editor.commit();
        }
    }

    public static String getClickedItem() {
        return clicked_item;
    }

    public static void setClickedItem(String clickedItem) {
        clicked_item = clickedItem;
    }

    public static String getPreviousFragment() {
        return previous_fragment;
    }

    public static void setPreviousFragment(String previousFragment) {
        previous_fragment = previousFragment;
    }

    /**
     * Walks the view tree depth-first and centres every TextView it reaches, leaving other leaf
     * views alone. Toast views are passed here so that their messages are centred.
     */
    public static void centerText(View v)
    {
        if (v instanceof TextView) {
            ((TextView) v).setGravity(Gravity.CENTER);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                View vi = vg.getChildAt(i);
                centerText(vi);
            }
        }
    }

    /**
     * Runs r on the UI thread if the fragment is still added by then. A fragment's background
     * task may finish after the fragment was left, when getActivity() is null.
     */
    public static void runOnUiThread(final Fragment fragment, final Runnable r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the posted runnable executes, not when it was posted, so a
                // fragment removed in between is caught.
                if (fragment.isAdded())
                    r.run();
            }
        });
    }

    public static int getHttpStatusCode() {
        return status_code;
    }

    public static void setHttpStatusCode(int statusCode) {
        status_code = statusCode;
    }

    public static long getLatestMainOverviewJsonTimeStamp() {
        return time_stamp_mainoverview;
    }

    public static void setLatestMainOverviewJsonTimeStamp(long timeStamp) {
        time_stamp_mainoverview = timeStamp;
    }

    public static long getLatestHostGroupsJsonTimeStamp() {
        return time_stamp_hostgroups;
    }

    public static void setLatestHostGroupsJsonTimeStamp(long timeStamp) {
        time_stamp_hostgroups = timeStamp;
    }

    public static long getLatestManaportdataJsonTimeStamp() {
        return time_stamp_manaportdata;
    }

    public static void setLatestManaportdataJsonTimeStamp(long timeStamp) {
        time_stamp_manaportdata = timeStamp;
    }

    public static long getLatestManaHomeJsonTimeStamp() {
        return time_stamp_manahome;
    }

    public static void setLatestManaHomeJsonTimeStamp(long timeStamp) {
        time_stamp_manahome = timeStamp;
    }

    public static void clearAllTimeStamps() {
        time_stamp_mainoverview = 0;
        time_stamp_hostgroups = 0;
        time_stamp_manaportdata = 0;
        time_stamp_manahome = 0;
    }

    /**
     * Reports whether the cached data for a screen is older than its limit. Most screens use
     * 305000 ms, which is five minutes and five seconds. ManaHomeActivity uses 240000 ms, which is
     * four minutes. ServiceProblemsFragment and FilteredFragment share the manaportdata time.
     * Example: a stamp 250000 ms old gives true for ManaHomeActivity but false for
     * MainOverviewFragment.
     */
    public static boolean isTimeDifferenceMoreThanFiveMins(String title) {

        long timeStamp = 0;
        long crit_diff_limit = 305000;
        int FRAG_ID;

        switch(title) {
            case "MainOverviewFragment":
                FRAG_ID = 1; break;
            case "HostGroupsFragment":
                FRAG_ID = 2; break;
            case "ManaHomeActivity":
                FRAG_ID = 0;
                crit_diff_limit = 60000 * 4;
                break;
            case "ServiceProblemsFragment":
                FRAG_ID = 3; break;
            case "FilteredFragment":
                FRAG_ID = 4; break;
            default:
                // An unknown title keeps timeStamp at 0, so the difference is the whole epoch time
                // and the result is always true. The same holds for any screen after
                // clearAllTimeStamps.
                FRAG_ID = -1;
        }

        switch(FRAG_ID) {
            case 1:
                timeStamp = Utils.getLatestMainOverviewJsonTimeStamp();
                break;
            case 2:
                timeStamp = Utils.getLatestHostGroupsJsonTimeStamp();
                break;
            case 0: // ManaHomeActivity data uses a shorter limit
                timeStamp = Utils.getLatestManaHomeJsonTimeStamp();
                break;
            case 3:
            case 4:
                timeStamp = Utils.getLatestManaportdataJsonTimeStamp();
                break;
        }
        Date now = new Date();
        // Uses wall-clock time, so if the clock is set back before the stamp the difference turns
        // negative and the data counts as fresh.
        long diffInMillis = now.getTime() - timeStamp;

        return diffInMillis > crit_diff_limit;
    }

    public static String getMainOverviewJsonStr() {
        return mainOverview_jsonStr;
    }

    public static void setMainOverviewJsonStr(String jsonStr) {
        mainOverview_jsonStr = jsonStr;
    }

    public static String getHostGroupsJsonStr() {
        return hostGroups_jsonStr;
    }

    public static void setHostGroupsJsonStr(String jsonStr) {
        hostGroups_jsonStr = jsonStr;
    }

    public static String getManaportDataJsonStr() {
        return manaportdata_jsonStr;
    }

    public static void setManaportDataJsonStr(String jsonStr) {
        manaportdata_jsonStr = jsonStr;
    }

    static void setPTRrefreshing(boolean bool) {
        isRefreshing = bool;
    }

    static boolean isPTRrefreshing() {
        return isRefreshing;
    }

    /**
     * Returns false below Android M, where apps get no per-app exemption, and also when the
     * PowerManager service is missing.
     */
    static boolean isBatteryOptimized(Context mContext){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null)
                return !pm.isIgnoringBatteryOptimizations(mContext.getApplicationContext().getPackageName());
        }
        return false;
    }

    /**
     * mContext inflates and hosts the dialog, so it must be able to show windows such as an
     * Activity; appContext stores the preference and launches the settings screen.
     */
    static void launchDialogBattery(final Context mContext, final Context appContext) {

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View popupView = layoutInflater.inflate(R.layout.dialog_to_battery_mngmt, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setView(popupView);
        final CheckBox cbDontShow = popupView.findViewById(R.id.cb_dontShow);
        final TextView tvDontShow = popupView.findViewById(R.id.tv_dontShow);
        final TextView btnOK = popupView.findViewById(R.id.btn_ok);
        final TextView btnNo = popupView.findViewById(R.id.btn_no);

        final AlertDialog alert = alertDialog.create();

        // Tapping the label toggles the checkbox, so the text works as part of it.
        tvDontShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbDontShow.setChecked(!cbDontShow.isChecked());
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either button saves dontShowDialog when the box is ticked, and nothing here ever
                // clears it.
                if (cbDontShow.isChecked()) {
                    SharedPreferences sharedPref =
                            PreferenceManager.getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("dontShowDialog", true);
                    editor.commit();
                    Log.d("ContentValues", "***Hei its checked!");
                }
                alert.dismiss();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Intent intent = new Intent();
                    // NEW_TASK is required because appContext need not be an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens the system list of battery-optimization exemptions, where the user has
                    // to find this app themselves.
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                    appContext.startActivity(intent);
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbDontShow.isChecked()) {
                    SharedPreferences sharedPref =
                            PreferenceManager.getDefaultSharedPreferences(appContext);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("dontShowDialog", true);
                    editor.commit();
                }
                alert.dismiss();
            }
        });

        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning true for every key consumes all keys, so Back cancels the dialog and
                // any other key does nothing.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    alert.cancel();
                }
                return true;
            }
        });

        alert.show();
    }

}
