/*
 * Shows every service of the chosen data source as one flat list, with host header rows, loaded
 * once when the fragment is created. onCreate starts GetServicesList. Its background step
 * downloads the JSON and fills the shared servList1 and timeStamp fields. Its UI step hands
 * servList1 to a ServicesAllAdapter on the RecyclerView found in onViewCreated and shows how old
 * the data is. Taps on header rows scroll to the next row that has a state. Taps or long presses
 * on service rows open GraphicsActivitySingle for that host and service when a network is
 * available.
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
import com.fenrarex.manaport_android.adapters.ServicesAllAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesAllFragment extends Fragment {

    private static final String TAG = ServicesAllFragment.class.getSimpleName();
    private RecyclerView rv;
    private ServicesAllAdapter mAdapter;
    private ProgressDialog pDialog;
    /**
     * Raw response of the last download; it stays null when the download fails, and then
     * onPostExecute leaves the list and the timestamps alone.
     */
    private String jsonStr;
    /**
     * Rows shown by the adapter and indexed by click position; each map has the keys host, state,
     * stale, service and status_detail. Header rows keep host and stale empty and carry the host
     * name in status_detail. The list is filled on the background thread and read on the UI thread
     * by the click handlers.
     */
    private List<HashMap<String, String>> servList1 = new ArrayList<>();
    /**
     * Data time in seconds since the epoch, as a string, taken from the data source or, when that
     * has none, from the top-level object.
     */
    private String timeStamp;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Last no-network toast, kept so that a new tap can cancel it before showing another.
     */
    private Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts here rather than in onViewCreated, so it runs once per fragment instance;
        // its results reach the views only through onPostExecute.
        new GetServicesList().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_services_all, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        swipeContainer = getView().findViewById(R.id.swipeContainerAll);
        // Swipe refresh stays off and not spinning, because this fragment sets no refresh listener
        // of its own.
        swipeContainer.setEnabled(false);
        swipeContainer.setRefreshing(false);

        rv = getView().findViewById(R.id.recycler_view1);

        rv.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // One listener handles both taps and long presses; the adapter position indexes servList1
        // directly, so the adapter must show the same rows in the same order.
        rv.addOnItemTouchListener(new RecyclerTouchListener(getContext(), rv, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // A row with an empty service or an empty state is a header: a host header has an
                // empty state, and the DOWN row under it has an empty service.
                if(servList1.get(position).get("service").isEmpty()
                        || servList1.get(position).get("state").isEmpty()) {
                    // Searches forward for the first row whose state is set; e.g. for rows [host
                    // header, DOWN row, service], tapping row 0 gives i = 1, since the DOWN row's
                    // state is DOWN.
                    int i = position + 1;
                    // scroll recyclerView to next non-header item
                    while (i < servList1.size()) {
                        if(!servList1.get(i).get("state").isEmpty())
                            break;
                        i++;
                    }
                    // Through the layout manager set in setData, the target row ends its scroll at
                    // the top of the list.
                    rv.smoothScrollToPosition(i);
                } else {
                    if( Utils.isConnected(getContext())) {
                        // Makes the adapter rebind the tapped row before the graph screen opens.
                        mAdapter.notifyItemChanged(position);
                        // The 1 ms delayed post moves the activity start to a later message on the
                        // main thread; the captured position still indexes servList1 when the
                        // runnable runs.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // open the graph of the selected service
                                Intent gIntent = new Intent(getContext(), GraphicsActivitySingle.class);
                                gIntent.putExtra("HOST", servList1.get(position).get("host"));
                                gIntent.putExtra("SERVICE", servList1.get(position).get("service"));
                                startActivity(gIntent);
                            }
                        }, 1);
                    } else {   // not connected to the internet
                        // Cancelling the previous toast keeps repeated taps from queuing several
                        // long toasts.
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(getContext(),
                                getString(R.string.error_no_network_connection),
                                Toast.LENGTH_LONG);
                        Utils.centerText(toast.getView());
                        toast.show();
                    }
                }
            }

            @Override
            public void onLongClick(View view, final int position) {
                // Long presses on header rows do nothing; on service rows they open the graph at
                // once, without the delayed post a tap uses.
                if (!(servList1.get(position).get("service").isEmpty())
                        && !(servList1.get(position).get("state").isEmpty())) {
                    if( Utils.isConnected(getContext())) {
                        mAdapter.notifyItemChanged(position);
                        Intent gIntent = new Intent(getContext(), GraphicsActivitySingle.class);
                        gIntent.putExtra("HOST", servList1.get(position).get("host"));
                        gIntent.putExtra("SERVICE", servList1.get(position).get("service"));
                        startActivity(gIntent);
                    } else {   // not connected to the internet
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(getContext(),
                                getString(R.string.error_no_network_connection),
                                Toast.LENGTH_LONG);
                        Utils.centerText(toast.getView());
                        toast.show();
                    }
                }
            }

        }));
    }

    /**
     * Async task class that loads the services list in the background
     */
    private class GetServicesList extends AsyncTask<Void, Void, Void> {

        // getContext() is null on the background thread once the screen has been left.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs the network call on the worker thread; a null result is the only failure
            // checked here, and the HTTP code kept by Utils then picks the message.
            jsonStr = Utils.getManaportDataJsonStr();

            Log.e(TAG, "Response from url: " + jsonStr);

            if(jsonStr==null) {
                Log.e(TAG, "Couldn't get json from server.");
                // inform user via a toast that there is a problem with json
                // and we will replace UI components on the UI thread
                Utils.runOnUiThread(ServicesAllFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // The status code is read when this runnable runs on the UI thread; 401
                        // and 403 get licence-key messages, any other code the generic
                        // empty-response message.
                        if(Utils.getHttpStatusCode()==401){  // 401 is "Unauthorized"
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_license_key_in_app), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                        else if(Utils.getHttpStatusCode()==403){  // 403 is "Forbidden"
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_license_key_403), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                        else {
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_json_null), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                    }
                });
            }
            else {

                    try {
                        // Clearing first makes a reload replace the rows instead of appending to
                        // them; the list stays partly filled if parsing then fails partway.
                        servList1.clear();
                        // Hosts whose state is not UP, as hostName/state pairs, used below to mark
                        // the services of those hosts.
                        List<HashMap<String, String>> hostsList = new ArrayList<>();

                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Getting JSON Array node
                        JSONArray mpData = jsonObj.getJSONArray("manaportData");

                        // looping through All DataSources
                        String prevHost = "";
                        // Only the data source named by the key_data_source preference (default
                        // ivory) is read; when no name matches, the list stays empty and timeStamp
                        // keeps its old value.
                        for (int i = 0; i < mpData.length(); i++) {
                            JSONObject dataSrc = mpData.getJSONObject(i);
                            String sourceName = dataSrc.getString("name");
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            if (sharedPref.getString("key_data_source", "ivory").equals(sourceName)) {

                                // Getting timeStamp
                                if (dataSrc.has("timeStamp"))
                                    timeStamp = dataSrc.getString("timeStamp");
                                else
                                    timeStamp = jsonObj.getString("timeStamp");

                                // Getting Host Groups
                                JSONArray hostGroups = dataSrc.getJSONArray("hostGroups");

                                // looping through All hostGroups
                                for (int j = 0; j < hostGroups.length(); j++) {
                                    JSONObject hostGroup = hostGroups.getJSONObject(j);

                                    // Getting Hosts
                                    JSONArray hosts = hostGroup.getJSONArray("hosts");
                                    // looping through All Hosts
                                    for (int k = 0; k < hosts.length(); k++) {
                                        JSONObject host = hosts.getJSONObject(k);

                                        String host_name = host.getString("host");
                                        String host_state = host.getString("state");
                                        // Only hosts that are not UP are kept, so a host missing
                                        // from hostsList counts as up.
                                        if (!host_state.equals("UP")) {
                                            HashMap<String, String> hl = new HashMap<>();
                                            hl.put("hostName", host_name);
                                            hl.put("state", host_state);
                                            hostsList.add(hl); // adding host to hosts
                                        }
                                    }
                                }  // hostGroups

                                // Getting service Groups
                                JSONArray serviceGroups = dataSrc.getJSONArray("services");

                                // looping through All serviceGroups
                                for (int m = 0; m < serviceGroups.length(); m++) {
                                    JSONObject serviceGroup = serviceGroups.getJSONObject(m);

                                    // Getting Services
                                    JSONArray services = serviceGroup.getJSONArray("services");
                                    // looping through All Services
                                    for (int n = 0; n < services.length(); n++) {
                                        JSONObject service = services.getJSONObject(n);
                                        String host_name = service.getString("host");
                                        String host_state = "";

                                        // Stops at the first matching host; while host_state is
                                        // still the initial empty literal, no match has been
                                        // found.
                                        for (int p = 0; host_state == "" && p < hostsList.size(); p++)
                                            if (host_name.equals(hostsList.get(p).get("hostName")))
                                                host_state = hostsList.get(p).get("state");

                                        // A non-empty state means the host is not UP, so its
                                        // services get a DOWN header block.
                                        if (host_state.length() > 0) {
                                            String tmpStr = "DOWN";

                                            // A header is written for the first service in each
                                            // group and whenever the host differs from the
                                            // previous service's host; e.g. services on hosts a,
                                            // a, b get headers before the first a and before b.
                                            if (!(n != 0 && prevHost.equals(host_name))) {
                                                // Host header: the empty state makes the click
                                                // handler treat it as a header, service holds DOWN
                                                // and status_detail holds the host name.
                                                HashMap<String, String> hostHdr = new HashMap<>();
                                                hostHdr.put("host", "");
                                                hostHdr.put("state", "");
                                                hostHdr.put("stale", "");
                                                hostHdr.put("service", tmpStr);
                                                hostHdr.put("status_detail", host_name);
                                                servList1.add(hostHdr);  // adding host header into service list
                                                // Second header row: state DOWN and the host's own
                                                // state in status_detail, with an empty service so
                                                // that taps still treat it as a header.
                                                HashMap<String, String> serviceDown = new HashMap<>();
                                                serviceDown.put("host", "");
                                                serviceDown.put("state", tmpStr);
                                                serviceDown.put("stale", "");
                                                serviceDown.put("service", "");
                                                serviceDown.put("status_detail", host_state);
                                                servList1.add(serviceDown);  // serviceDown into service list
                                            }
                                            // adding each node to HashMap key => value
                                            HashMap<String, String> serviceNA = new HashMap<>();
                                            // Service rows copy the JSON fields; getString throws
                                            // JSONException when any of them is missing, which
                                            // ends the whole parse.
                                            serviceNA.put("host", service.getString("host"));
                                            serviceNA.put("state", service.getString("state"));
                                            serviceNA.put("service", service.getString("service"));
                                            serviceNA.put("stale", service.getString("stale"));
                                            serviceNA.put("status_detail", service.getString("statusdetails"));
                                            servList1.add(serviceNA);
                                        } else {
                                            // Same header rule as above, but for hosts that are up
                                            // the header has an empty service and no DOWN row
                                            // follows.
                                            if (!(n != 0 && prevHost.equals(host_name))) {
                                                HashMap<String, String> hostHdr = new HashMap<>();
                                                hostHdr.put("host", "");
                                                hostHdr.put("state", "");
                                                hostHdr.put("stale", "");
                                                hostHdr.put("service", "");
                                                hostHdr.put("status_detail", host_name);
                                                servList1.add(hostHdr);   // adding host header into service list
                                            }
                                            // adding each node of Service to HashMap key => value
                                            HashMap<String, String> serviceA = new HashMap<>();
                                            serviceA.put("host", service.getString("host"));
                                            serviceA.put("state", service.getString("state"));
                                            serviceA.put("service", service.getString("service"));
                                            serviceA.put("stale", service.getString("stale"));
                                            serviceA.put("status_detail", service.getString("statusdetails"));
                                            // adding service to service list
                                            servList1.add(serviceA);
                                        }
                                        // Kept for the header rule of the next service, also
                                        // across service groups; at the start of a new group n is
                                        // 0, so a header is written anyway.
                                        prevHost = host_name;

                                    } // Service Group Services

                                }   // Services

                            }

                        }  // all data

                    } catch (final JSONException e) {
                        // After a parse error, the rows added so far stay in servList1 and jsonStr
                        // is non-null, so onPostExecute still shows them.
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                        Utils.runOnUiThread(ServicesAllFragment.this, new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(getActivity(),
                                        getString(R.string.error_json_parsing) + " " + e.getMessage(), Toast.LENGTH_LONG);
                                Utils.centerText(toast.getView());
                                toast.show();
                            }
                        });
                    }

            } // if

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The screen may have been left while the download ran.
            if (!isAdded())
                return;
            /**
             * Updating recycler view adapter
             **/
            if (jsonStr!=null) {

                // Builds a new adapter over the same servList1 object on each load, so later click
                // positions index the rows on screen.
                setData(servList1, rv);

                // timeStamp pre-processing and display
                Log.d(TAG, "timeStamp: " + timeStamp);
                if (timeStamp != null && timeStamp.length() != 0) {
                    // timeStamp holds seconds and Date.getTime() gives milliseconds, hence the
                    // factor 1000; e.g. "1500000000" becomes 1500000000000 ms. A non-numeric value
                    // throws NumberFormatException here on the UI thread.
                    Long tsLong = (Long.parseLong(timeStamp) * 1000);
                    RelativeTimeTextView rt = getView().findViewById(R.id.timestampRefresh);
                    // The refresh label counts from the moment of display, while the data label
                    // counts from the server's timestamp.
                    rt.setReferenceTime((new Date()).getTime());
                    RelativeTimeTextView rtd = getView().findViewById(R.id.timestampData);
                    rtd.setReferenceTime(tsLong);

                    // 20 minutes is 1,200,000 ms; e.g. data stamped 25 minutes ago is 1,500,000 ms
                    // old and gets a bold 14sp label with an animation.
                    if ((new Date()).getTime() - tsLong > (1000 * 60 * 20)) {  // Age > 20 mins

                        rtd.setTypeface(null, Typeface.BOLD);
                        rtd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.text_animation);
                        rtd.startAnimation(anim);
                    }
                }

            }
        }

        /**
         * Sets a fresh SmoothScrollLinearLayoutManager together with the adapter; header-tap
         * scrolling relies on this manager's smoothScrollToPosition.
         */
        void setData(List<HashMap<String, String>> list, RecyclerView rv) {
            mAdapter = new ServicesAllAdapter(list);
            rv.setLayoutManager(new SmoothScrollLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            rv.setAdapter(mAdapter);
        }

    }

}
