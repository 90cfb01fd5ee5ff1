/*
 * Shows the services that are in a problem state for the data source picked in the settings,
 * leaving out services whose host is itself not UP. onCreate resolves the URL and starts
 * GetServicesList. Its doInBackground gets the JSON, either fresh from the network or as the
 * response cached in Utils, and fills servList1. Its onPostExecute then wraps that list in a new
 * adapter, binds it to the RecyclerView and updates the two relative-time labels, so it relies on
 * onViewCreated having run first. servList1, jsonStr and timeStamp are written on the background
 * thread and read on the UI thread after it finishes. Tapping or long-pressing a row opens
 * GraphicsActivitySingle for that row's host and service, but only when a network connection
 * exists.
 */
package com.fenrarex.manaport_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.fenrarex.manaport_android.adapters.ServicesProblemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceProblemsFragment extends Fragment {

    private static final String TAG = ServiceProblemsFragment.class.getSimpleName();

    private String jsonStr;
    /**
     * Static, so every instance shares it; each onCreate overwrites it before the task that reads
     * it is started.
     */
    private static String url;
    /**
     * Seconds as a string, taken from the chosen entry or from the top-level object; onPostExecute
     * multiplies it by 1000 to get milliseconds.
     */
    private String timeStamp;

    private SharedPreferences spLicenseKey;

    /**
     * One map per row, with keys host, state, stale, service and status_detail; row positions in
     * the RecyclerView index straight into this list.
     */
    private List<HashMap<String, String>> servList1 = new ArrayList<>();

    private RecyclerView rv;
    private ServicesProblemAdapter mAdapter;

    private ProgressDialog pDialog;
    private ServicesFragment parentFragment;

    private SwipeRefreshLayout swipeContainerPrb;

    /**
     * Held so that a new no-network message can cancel the one still on screen instead of queueing
     * behind it.
     */
    private Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The URL is looked up under ServicesAllFragment's class name, not this class's name.
        url = Utils.getUrl(ServicesAllFragment.class.getSimpleName(), this.getContext());
        // The cast requires this fragment to be hosted inside a ServicesFragment. onPostExecute
        // calls it, while this fragment is added, to stop the pull-to-refresh animation.
        parentFragment = (ServicesFragment) getParentFragment();
        // execute() runs onPreExecute at once on this thread, so pDialog is assigned before
        // onCreate returns; onDestroy and onPostExecute depend on that.
        new GetServicesList().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_problems, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        swipeContainerPrb = getView().findViewById(R.id.swipeContainerPrb);
        // Pull-to-refresh is switched off on this layout; onPostExecute stops the refresh
        // animation through the parent fragment instead.
        swipeContainerPrb.setEnabled(false);
        swipeContainerPrb.setRefreshing(false);
        // RecyclerView
        rv = getView().findViewById(R.id.recycler_viewP);
        rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // Tap and long-press both open the same graph screen; position is the adapter row, which
        // matches the index in servList1.
        rv.addOnItemTouchListener(new RecyclerTouchListener(getContext(), rv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // check if network connection
                if (Utils.isConnected(getContext())) {
                    // Redraws the touched row before the new screen starts.
                    mAdapter.notifyItemChanged(position);
                    // simple delay
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(getContext(), GraphicsActivitySingle.class);
                            // For the "no problems" placeholder row these extras carry the display
                            // text, including its leading newline.
                            intent.putExtra("HOST", servList1.get(position).get("host"));
                            intent.putExtra("SERVICE", servList1.get(position).get("service"));
                            startActivity(intent);
                        }
                    }, 1);
                } else {
                    if (toast != null)
                        toast.cancel();
                    toast = Toast.makeText(getContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                    Utils.centerText(toast.getView());
                    toast.show();
                }
            }

            // Same as onClick, but the activity starts at once without the posted delay.
            @Override
            public void onLongClick(View view, final int position) {
                // check if network connection
                if (Utils.isConnected(getContext())) {
                    mAdapter.notifyItemChanged(position);

                    Intent intent = new Intent(getContext(), GraphicsActivitySingle.class);
                    intent.putExtra("HOST", servList1.get(position).get("host"));
                    intent.putExtra("SERVICE", servList1.get(position).get("service"));
                    startActivity(intent);
                } else {
                    if (toast != null)
                        toast.cancel();
                    toast = Toast.makeText(getContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                    Utils.centerText(toast.getView());
                    toast.show();
                }
            }
        }));
    }

    @Override
    public void onDestroy() {
        // A download still running when the screen goes must not leave its dialog behind.
        if (pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    /**
     * An inner class, so it reads and writes the fragment's fields directly instead of passing
     * results through its Void type parameters.
     */
    protected class GetServicesList extends AsyncTask<Void, Void, Void> {

        // getContext() is null on the background thread once the screen has been left.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created even when it is not shown, so later isShowing() checks always
            // have an object to call.
            pDialog = new ProgressDialog(getActivity());
            // Showing progress dialog if isPTRrefreshing returns false
            if (!Utils.isPTRrefreshing()) {
                pDialog.setMessage(getString(R.string.msg_downloading)+"\n"+getString(R.string.msg_wait));
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Holds the hosts whose state is anything but UP; services on these hosts are left out
            // of the list.
            List<HashMap<String, String>> hostList = new ArrayList<>();

            // Cleared on every run, so a reload replaces the rows rather than adding to them.
            servList1.clear();
            // fetch fresh data or reuse the cached response
            if(Utils.isTimeDifferenceMoreThanFiveMins(ServiceProblemsFragment.class.getSimpleName())) {
                HttpHandler sh = new HttpHandler();
                jsonStr = sh.makeServiceCall(url);
                Utils.setManaportDataJsonStr(jsonStr);
            }
            else {
                jsonStr = Utils.getManaportDataJsonStr();
            }
            Log.e(TAG, "Response from url: " + jsonStr);

            // Null means no body was obtained; the else branch picks an error message from the
            // stored HTTP status.
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Expected shape: manaportData is an array of entries, each with name, an
                    // optional timeStamp, hostGroups[].hosts[] of {host, state} and
                    // services[].services[] of {host, state, stale, service, statusdetails}.
                    JSONArray manaportData = jsonObj.getJSONArray("manaportData");

                    for (int i = 0; i < manaportData.length(); i++) {

                        JSONObject v = manaportData.getJSONObject(i);
                        String name = v.getString("name");

                        SharedPreferences spDataSource = PreferenceManager.getDefaultSharedPreferences(context);
                        // Only entries whose name equals this preference are processed, with
                        // "ivory" as the default; if several entries share that name, all their
                        // rows are appended and the last entry's timestamp wins.
                        String dataSource = spDataSource.getString("key_data_source", "ivory");

                        if (dataSource.equals(name)) {

                            // if there is timeStamp in each object
                            if (v.has("timeStamp"))
                                timeStamp = v.getString("timeStamp");
                            else
                                timeStamp = jsonObj.getString("timeStamp");

                            JSONArray hostGroups = v.getJSONArray("hostGroups");

                            for (int j = 0; j < hostGroups.length(); j++) {

                                JSONObject hg = hostGroups.getJSONObject(j);
                                JSONArray hosts = hg.getJSONArray("hosts");

                                for (int k = 0; k < hosts.length(); k++) {
                                    JSONObject h = hosts.getJSONObject(k);

                                    String host = h.getString("host");
                                    String state = h.getString("state");
                                    // collect hosts that are not UP
                                    if (!state.equals("UP")){
                                        HashMap<String, String> hmp = new HashMap<>();

                                        hmp.put("hostName", host);
                                        hmp.put("state", state);

                                        hostList.add(hmp);
                                    }
                                }
                            }

                            // All hosts of the entry are scanned before its services, so hostList
                            // is complete when the services are filtered.
                            JSONArray services = v.getJSONArray("services");

                            for (int l = 0; l < services.length(); l++) {

                                JSONObject s = services.getJSONObject(l);
                                JSONArray servicesInner = s.getJSONArray("services");

                                for (int m = 0; m < servicesInner.length(); m++) {
                                    JSONObject serviceObject = servicesInner.getJSONObject(m);

                                    // The map is built before the state test; the JSON key
                                    // statusdetails is stored as status_detail, the key the rest
                                    // of the code uses.
                                    HashMap<String, String> hmp = new HashMap<>();

                                    hmp.put("host", serviceObject.getString("host"));
                                    hmp.put("state", serviceObject.getString("state"));
                                    hmp.put("stale", serviceObject.getString("stale"));
                                    hmp.put("service", serviceObject.getString("service"));
                                    hmp.put("status_detail", serviceObject.getString("statusdetails"));

                                    // skip services that are OK or PEND
                                    if (!serviceObject.getString("state").equals("OK") && !serviceObject.getString("state").equals("PEND")) {
                                        // if list with Down/Unreachable hosts is empty, just add service to list servList
                                        if (hostList.isEmpty())
                                            servList1.add(hmp);
                                        // if list with Down/Unreachable hosts is not empty
                                        else {
                                            boolean match = false;
                                            int t = 0;

                                            //iterate through Down/Unreachable list and check if host for service is in it
                                            while (match == false && t < hostList.size()) {
                                                // if we have match within Down/Unreachable list, do nothing
                                                if (serviceObject.getString("host").equals(hostList.get(t).get("hostName")))
                                                    match = true;
                                                t++;
                                            }

                                            if (match == false) {
                                                servList1.add(hmp);

                                                Log.d(TAG, "***No match, adding to servList.");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } catch (final JSONException e) {
                    // Any missing key or wrong type ends parsing at that point; rows already added
                    // stay in servList1, and onPostExecute still shows them because jsonStr is not
                    // null.
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // Toasts must be shown on the UI thread, so the message is posted there from
                    // this background thread.
                    Utils.runOnUiThread(ServiceProblemsFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_json_parsing) + " " + e.getMessage(), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                    });

                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
                Utils.runOnUiThread(ServiceProblemsFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // 401 and 403 get their own license-key messages; any other status, or
                        // none, gets the generic empty-response message.
                        if (Utils.getHttpStatusCode() == 401) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_license_key_in_app), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        } else if (Utils.getHttpStatusCode() == 403) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_license_key_403), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_json_null), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The screen may have been left while the download ran.
            if (!isAdded())
                return;
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            // Runs on success and on failure alike, so the refresh spinner always stops.
            parentFragment.stopServicesPTRanimation();

            // When jsonStr is null no new adapter is set, so the RecyclerView keeps whatever it
            // showed before.
            if (jsonStr != null) {
                // if servList is empty, show "GREAT! No Problems."
                if (servList1.size() == 0) {
                    HashMap<String, String> hmp = new HashMap<>();

                    hmp.put("host", "\n" + getString(R.string.great));
                    hmp.put("state", "");
                    hmp.put("stale", "");
                    hmp.put("service", "\n" + getString(R.string.no_problems));
                    hmp.put("status_detail", "");

                    servList1.add(hmp);
                }

                // A new adapter is made on every run, but it wraps the same list instance that the
                // click handlers read.
                mAdapter = new ServicesProblemAdapter(servList1);

                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                rv.setLayoutManager(mLayoutManager);

                rv.setAdapter(mAdapter);

                Log.d(TAG, "timeStamp: " + timeStamp);
                if (timeStamp != null && timeStamp.length() != 0) {
                    // Converts seconds to milliseconds; for example "120" becomes 120000.
                    Long timeStampLong = 1000 * Long.parseLong(timeStamp);
                    Utils.setLatestManaportdataJsonTimeStamp(timeStampLong);

                    RelativeTimeTextView timestampRelativeRefresh = getView().findViewById(R.id.timestampRefresh);
                    // The refresh label counts from the moment of display, and the data label
                    // counts from the time stored in the data.
                    timestampRelativeRefresh.setReferenceTime(new Date().getTime());

                    RelativeTimeTextView timestampRelativeData = getView().findViewById(R.id.timestampData);
                    timestampRelativeData.setReferenceTime(timeStampLong);

                    Long diff = (new Date().getTime() - timeStampLong);
                    // Example: data that is 25 minutes old gives 1500000 > 1200000, so the label
                    // turns bold, 14sp and pulsing; exactly 20 minutes does not, because the test
                    // is strict.
                    if(diff > 1200000) {
                        // 1200000ms == 20min
                        timestampRelativeData.setTypeface(null, Typeface.BOLD);
                        timestampRelativeData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        Animation pulse = AnimationUtils.loadAnimation(getContext(), R.anim.text_animation);

                        timestampRelativeData.startAnimation(pulse);
                    }
                }
            }
        }
    }
}
