/*
 * Lets the user enter a license key, stores it in default shared preferences, and checks it with a
 * background request. The click handler saves the typed key before starting CheckLicenceKey. That
 * task sets url in onPreExecute, fills jsonStr and the static availableOpcoList in doInBackground,
 * and reads both on the UI thread in onPostExecute. On success the parsed list and raw response go
 * to Utils and the activity is replaced by ManaHomeActivity. On a null response the stored key is
 * rolled back to the one read when the activity was created.
 */
package com.fenrarex.manaport_android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity {

    private static final String TAG = "ActivationActivity";

    private final Context context = this;
    private EditText licenseKeyField;


    /**
     * Static, so every instance shares it. It is rebuilt from the "access" array each time a
     * response arrives, with any "demo" entry moved to the end.
     */
    private static ArrayList<String> availableOpcoList = new ArrayList<>();

    private String url;
    /**
     * Raw response body, written on the background thread and read afterwards in onPostExecute;
     * null means the request produced no body.
     */
    private String jsonStr;
    /**
     * Key stored when the activity was created. It is read whether or not savedLicense is set, so
     * a failed check can restore it.
     */
    private String previousKey;

    public ActivationActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        licenseKeyField = (EditText) findViewById(R.id.license_key_input);
        final Button licenseKeyProceedButton = (Button) findViewById(R.id.license_key_login_button);

        // Prefill the last saved license key.
        Boolean savedLicense = PreferenceManager.getDefaultSharedPreferences(ActivationActivity.this).getBoolean("savedLicense", false);
        previousKey = PreferenceManager.getDefaultSharedPreferences(ActivationActivity.this).getString("key_license_key", "");
        // The field is only prefilled once a key has been saved by an earlier click.
        if (savedLicense) {
            licenseKeyField.setText(previousKey);
        }

        licenseKeyProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save the entered license key and check it against the backend
                String licenseKey = licenseKeyField.getText().toString();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
                SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
                sharedPrefsEditor.putBoolean("savedLicense", true);
                sharedPrefsEditor.putString("key_license_key", licenseKey);
                // commit writes synchronously, so the new key is stored before the task that
                // validates it starts.
                sharedPrefsEditor.commit();
                new CheckLicenceKey().execute();
            }

        });

    }

    /**
     * Hides the soft keyboard for the given activity.
     */
    static public void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        // Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // If no view currently has focus, create a new one, just so we can grab a window token from it.
        if (view == null) {
            view = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Class to check for the validity of the entered license key.
     */
    private class CheckLicenceKey extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so url is set before the request is
            // made.
            url = Utils.getUrl(ActivationActivity.class.getSimpleName(), context);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            // Making a request to url and getting response
            jsonStr = sh.makeServiceCall(url);
            if (jsonStr == null) {
                // Toasts need the UI thread, so the error choice is posted there: a 401 status
                // reported by Utils means a rejected key, otherwise a missing network connection,
                // otherwise a generic empty-response message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int statusCode = Utils.getHttpStatusCode();
                        if (statusCode==401) {
                            Toast toast = Toast.makeText(context, getString(R.string.error_license_key), Toast.LENGTH_LONG);

                            Utils.centerText(toast.getView());

                            toast.show();
                        }else if (!Utils.isConnected(context)) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    getString(R.string.error_no_network_connection_login),
                                    Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());

                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(context,
                                    getString(R.string.error_json_null_login),
                                    Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());

                            toast.show();
                        }
                    }
                });
            } else{
                try {
                    // Cleared only when a response arrived, so entries from an older response
                    // never mix with the new ones.
                    availableOpcoList.clear();
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    JSONArray availableOpcos = jsonObj.getJSONArray("access");
                    boolean containsDemo=false;
                    // Non-demo entries are kept in order and every "demo" is skipped; on the last
                    // pass one "demo" is appended if any was seen. Example: ["demo","a","b"] gives
                    // [a, b, demo], ["demo","demo"] gives [demo], and an empty array leaves the
                    // list empty.
                    for (int i = 0; i < availableOpcos.length(); i++) {
                        String availableOpco = availableOpcos.getString(i);
                        Log.d(TAG, "***availableOpco: " + availableOpco);
                        if (availableOpco.equals("demo")) {
                            containsDemo=true;
                        } else {
                            availableOpcoList.add(availableOpco);
                        }
                        if (containsDemo && (i == availableOpcos.length() - 1)) {//Placed the demo determiner at last
                            availableOpcoList.add("demo");
                        }
                    }

                    Log.d(TAG, "***availableOpcoList: " + String.valueOf(availableOpcoList));

                } catch (JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (jsonStr != null) {
                Utils.handleOpcosOnAppStart(getApplicationContext(), availableOpcoList, jsonStr);

                Handler handler = new Handler();
                // After 250 ms the keyboard is hidden and ManaHomeActivity is started with
                // NEW_TASK and CLEAR_TOP. finish removes this screen so Back does not return to
                // it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideKeyboard(ActivationActivity.this);
                        Intent i = new Intent(context, ManaHomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                }, 250);

            } else{
                // Without a response the just-saved key is replaced by previousKey, so the stored
                // license stays the one present when the activity opened.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
                SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
                sharedPrefsEditor.putBoolean("savedLicense", true);
                sharedPrefsEditor.putString("key_license_key", previousKey);
                sharedPrefsEditor.commit();
            }

        }
    }
}
