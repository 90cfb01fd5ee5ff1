/*
 * Shows a filtered list of monitoring rows (services, plus header rows for hosts that are not UP)
 * chosen by the item the user clicked on an earlier screen. onCreate reads the endpoint and the
 * search string from Utils and starts GetServicesList. That task either downloads fresh JSON or
 * reuses the cached copy, then fills servList1 from the data source selected in preferences.
 * onPostExecute then picks one of two adapters and shows how old the data is. servList1, jsonStr
 * and timeStamp are written on the background thread and read on the UI thread once the task
 * finishes. Tapping or long-pressing a row that has both a service and a state opens a graph
 * screen for that host and service.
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
import com.fenrarex.manaport_android.adapters.ServicesProblemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilteredFragment extends Fragment {

    private static final String TAG = FilteredFragment.class.getSimpleName();
    /**
     * Last response text, either downloaded or cached; null means nothing could be fetched, and
     * onPostExecute then leaves the list and timestamps untouched.
     */
    private String jsonStr;
    private ProgressDialog pDialog;
    /**
     * Rows keyed by host, state, stale, service and status_detail; header rows leave service or
     * state empty, which is how the click handlers tell them apart from real service rows.
     */
    private List<HashMap<String, String>> servList1 = new ArrayList<>();
    /**
     * Static, so it is shared by every instance; it is looked up under ServicesAllFragment's name,
     * so this screen fetches from the same endpoint as that one.
     */
    private static String url;

    private RecyclerView rv;
    private ServicesProblemAdapter ProblemAdapter;
    private ServicesAllAdapter AllAdapter;

    /**
     * Epoch seconds as text, taken from the selected data source or, failing that, from the top
     * level of the response.
     */
    private String timeStamp;
    private String stateOfHost;
    /**
     * Depending on the previous screen this is a host name, a service state, or the special value
     * "DOWNHOST".
     */
    private String searchStr;

    /**
     * Kept so that a repeated tap without network cancels the previous toast instead of stacking
     * another one.
     */
    private Toast toast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = Utils.getUrl(ServicesAllFragment.class.getSimpleName(), getContext());
        searchStr = Utils.getClickedItem();

        // onPostExecute uses rv and getView(), which are only set up in onViewCreated.
        new FilteredFragment.GetServicesList().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_filtered, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Picks the same layout as the adapter choice in onPostExecute: coming from host groups,
        // or a search such as "DOWNHOST" that contains "DOWN", shows the all-services title row;
        // any other search shows the problems title row.
        if(Utils.getPreviousFragment().equals("HostGroupsFragment") || (searchStr.contains("DOWN"))) {
            getView().findViewById(R.id.services_problem_title_row).setVisibility(View.GONE);
            getView().findViewById(R.id.services_all_title_row).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.services_problem_title_row).setVisibility(view.VISIBLE);
            getView().findViewById(R.id.services_all_title_row).setVisibility(view.GONE);
        }

        rv=getView().findViewById(R.id.recycler_viewF);
        rv.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));
        rv.addOnItemTouchListener(new RecyclerTouchListener(getContext(), rv, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onClick(View view, final int position) {

                // Header and placeholder rows have an empty service or state, so taps on them do
                // nothing.
                if (!servList1.get(position).get("service").isEmpty() && !servList1.get(position).get("state").isEmpty()) {
                    if (Utils.isConnected(getContext())) {

                        // Redraws the touched row before the graph screen opens.
                        rv.getAdapter().notifyItemChanged(position);

                        // The start is posted one millisecond later, so it runs on a later pass of
                        // the main loop, after the row update queued above.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                final Intent intent = new Intent(getContext(), GraphicsActivitySingle.class);
                                intent.putExtra("HOST", servList1.get(position).get("host"));
                                intent.putExtra("SERVICE", servList1.get(position).get("service"));
                                startActivity(intent);
                            }
                        }, 1);
                    } else {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(getContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                        Utils.centerText(toast.getView());
                        toast.show();
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
                // Same checks as a tap, but the graph screen starts at once, without the delayed
                // post.
                if (!servList1.get(position).get("service").isEmpty() && !servList1.get(position).get("state").isEmpty()) {
                    if (Utils.isConnected(getContext())) {
                        rv.getAdapter().notifyItemChanged(position);

                        Intent intent = new Intent(getContext(), GraphicsActivitySingle.class);
                        intent.putExtra("HOST", servList1.get(position).get("host"));
                        intent.putExtra("SERVICE", servList1.get(position).get("service"));
                        startActivity(intent);
                    } else {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(getContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                        Utils.centerText(toast.getView());
                        toast.show();
                    }
                }
            }
        }));
    }

    @Override
    public void onDestroy() {
        // A download still running when the screen goes must not leave its dialog behind.
        if (pDialog.isShowing())
            pDialog.dismiss();
        // pDialog is created in onPreExecute, which AsyncTask runs synchronously inside execute()
        // from onCreate, so it is set by the time the fragment is destroyed.
        super.onDestroy();
    }

    /**
     * Fetches or reuses the JSON, builds servList1 on the background thread, and binds it to the
     * list on the UI thread.
     */
    protected class GetServicesList extends AsyncTask<Void, Void, Void> {

        // getContext() is null on the background thread once the screen has been left.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(getActivity());
            // During pull-to-refresh the dialog is built but not shown; onPostExecute still
            // dismisses it only if showing, and stops the pull-to-refresh animation either way.
            if(!Utils.isPTRrefreshing()) {
                pDialog.setMessage(getString(R.string.msg_downloading) + "\n" + getString(R.string.msg_wait));
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Host of the last "DOWN" header written in DOWNHOST mode, so consecutive services of
            // the same host share one header.
            String tag = "";

            // The cached response is reused unless Utils reports it as more than five minutes old;
            // a fresh response is stored back into the cache even when it is null.
            if(Utils.isTimeDifferenceMoreThanFiveMins(FilteredFragment.class.getSimpleName())) {
                // Creating service handler class instance
                HttpHandler sh = new HttpHandler();

                // Making a request to url and getting response
                jsonStr = sh.makeServiceCall(url);
                Utils.setManaportDataJsonStr(jsonStr);
            } else {
                jsonStr = Utils.getManaportDataJsonStr();
            }

            // Logs the whole response body at error level.
            Log.e(TAG, "Response from url: " + jsonStr);
            if (jsonStr != null) {
                try {

                    String state, host;
                    // Cleared so that running the task again does not append to rows from an
                    // earlier run.
                    servList1.clear();
                    // Every host in the selected source whose state is not "UP", with its state,
                    // used below to match services to their hosts.
                    List<HashMap<String, String>> hostsList = new ArrayList<>();

                    // Coming from host groups, the first row is a header whose status_detail is
                    // the clicked name; onPostExecute reads that field to choose the adapter.
                    if(Utils.getPreviousFragment().equals("HostGroupsFragment")) {
                        HashMap<String, String> myRow = new HashMap<String, String>();
                        myRow.put("host", "");
                        myRow.put("state", "");
                        myRow.put("stale", "");
                        myRow.put("service", "");
                        myRow.put("status_detail", searchStr);
                        servList1.add(myRow);
                    }

                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray manaportData = jsonObj.getJSONArray("manaportData");

                    // looping through All manaportData
                    for (int i = 0; i < manaportData.length(); i++) {
                        JSONObject x = manaportData.getJSONObject(i);

                        String name = x.getString("name");

                        // Only the entry whose name equals the chosen data source (default
                        // "ivory") is parsed; all other entries are skipped.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        String selectedDataSource = preferences.getString("key_data_source", "ivory");
                        if(selectedDataSource.equals(name)) {

                            if(x.has("timeStamp")) {
                                timeStamp = x.getString("timeStamp");
                            }else {
                                timeStamp = jsonObj.getString("timeStamp");
                            }

                            JSONArray hostGroups = x.getJSONArray("hostGroups");

                            for (int k = 0; k < hostGroups.length(); k++) {

                                JSONArray hosts = hostGroups.getJSONObject(k).getJSONArray("hosts");

                                for (int l = 0; l < hosts.length(); l++) {
                                    JSONObject y = hosts.getJSONObject(l);

                                    host = y.getString("host");
                                    state = y.getString("state");

                                    // Hosts that are UP are neither recorded nor given a header.
                                    if(!state.equals("UP")) {

                                        // When the searched host itself is not UP, the list is
                                        // reset to two headers, its name and its state, replacing
                                        // the host-groups header added earlier.
                                        if(host.equals(searchStr)) {
                                            stateOfHost = state;

                                            servList1.clear();

                                            HashMap<String, String> myRow1 = new HashMap<String, String>();
                                            myRow1.put("host", "");
                                            myRow1.put("state", "");
                                            myRow1.put("stale", "");
                                            myRow1.put("service", "DOWN");
                                            myRow1.put("status_detail", searchStr);
                                            servList1.add(myRow1);

                                            HashMap<String, String> myRow2 = new HashMap<String, String>();
                                            myRow2.put("host", "");
                                            myRow2.put("state", "DOWN");
                                            myRow2.put("stale", "");
                                            myRow2.put("service", "");
                                            myRow2.put("status_detail", stateOfHost);
                                            servList1.add(myRow2);
                                        }

                                        HashMap<String, String> line = new HashMap<String, String>();
                                        line.put("hostName", host);
                                        line.put("state", state);

                                        hostsList.add(line);
                                    }
                                }
                            }

                            // Services sit two levels deep: an outer array of groups, each holding
                            // its own "services" array.
                            JSONArray servicesOuterJson = x.getJSONArray("services");
                            for (int k = 0; k < servicesOuterJson.length(); k++) {

                                JSONArray servicesInnerJson = servicesOuterJson.getJSONObject(k).getJSONArray("services");
                                for (int l = 0; l < servicesInnerJson.length(); l++) {
                                    JSONObject serviceObject = servicesInnerJson.getJSONObject(l);

                                    String down_host, down_host_status = "";
                                    boolean found = false;
                                    // DOWNHOST mode keeps a service only if its host appears in
                                    // hostsList; the search stops at the first matching host.
                                    if(searchStr.equals("DOWNHOST")) {

                                        down_host = serviceObject.getString("host");
                                        for (int i1 = 0; found == false && i1 < hostsList.size(); i1++) {

                                            if (down_host.equals(hostsList.get(i1).get("hostName"))) {
                                                found = true;
                                                down_host_status = hostsList.get(i1).get("state");
                                            }
                                        }

                                        // An empty status means the service's host is UP or absent
                                        // from hosts, so the service is dropped.
                                        if(down_host_status.length() > 0) {
                                            // A header pair is written at the start of every inner
                                            // array and whenever the host changes. Example:
                                            // services on down hosts a, a, b give header a,
                                            // service, service, header b, service. Because l
                                            // resets per inner array, a host continuing into the
                                            // next array gets its header again.
                                            if(l == 0 || !tag.equals(down_host)) {

                                                HashMap<String, String> myRow = new HashMap<String, String>();
                                                myRow.put("host", "");
                                                myRow.put("state", "");
                                                myRow.put("stale", "");
                                                myRow.put("service", "DOWN");
                                                myRow.put("status_detail", down_host);
                                                servList1.add(myRow);

                                                HashMap<String, String> myRow2 = new HashMap<String, String>();
                                                myRow2.put("host", "");
                                                myRow2.put("state", "DOWN");
                                                myRow2.put("stale", "");
                                                myRow2.put("service", "");
                                                myRow2.put("status_detail", down_host_status);
                                                servList1.add(myRow2);

                                                tag = down_host;
                                            }

                                            // The service row itself follows its header.
                                            HashMap<String, String> tmp_data = new HashMap<String, String>();
                                            tmp_data.put("host", serviceObject.getString("host"));
                                            tmp_data.put("state", serviceObject.getString("state"));
                                            tmp_data.put("service", serviceObject.getString("service"));
                                            tmp_data.put("stale", serviceObject.getString("stale"));
                                            tmp_data.put("status_detail", serviceObject.getString("statusdetails"));

                                            servList1.add(tmp_data);
                                        }

                                    } else {

                                        String searchedValue;

                                        // From host groups the service's host is compared with
                                        // searchStr; otherwise its state is. Example: searchStr
                                        // "CRITICAL" keeps only services whose state is
                                        // "CRITICAL".
                                        if(Utils.getPreviousFragment().equals("HostGroupsFragment")){
                                            searchedValue = serviceObject.getString("host");
                                        } else {
                                            searchedValue = serviceObject.getString("state");
                                        }

                                        if( searchedValue.equals(searchStr)) {

                                            HashMap<String, String> tmp_data = new HashMap<String, String>();
                                            tmp_data.put("host", serviceObject.getString("host"));
                                            tmp_data.put("state", serviceObject.getString("state"));
                                            tmp_data.put("stale", serviceObject.getString("stale"));
                                            tmp_data.put("service", serviceObject.getString("service"));
                                            tmp_data.put("status_detail", serviceObject.getString("statusdetails"));

                                            // With no down hosts, or when coming from host groups,
                                            // every match is kept; otherwise services on hosts in
                                            // hostsList are left out.
                                            if(hostsList.isEmpty()) {
                                                servList1.add(tmp_data);
                                            } else if(Utils.getPreviousFragment().equals("HostGroupsFragment")) {
                                                servList1.add(tmp_data);
                                            } else {

                                                boolean match = false;
                                                for (int i1 = 0; i1 < hostsList.size() && match == false; i1++) {

                                                    String host1 = serviceObject.getString("host");

                                                    if (host1.equals(hostsList.get(i1).get("hostName"))) {
                                                        match = true;
                                                    }
                                                }
                                                if (match == false) {
                                                    servList1.add(tmp_data);
                                                    Log.d(TAG, "***No match, adding to servList. tmp_data host service" + tmp_data.get("host") + "\t" + tmp_data.get("service"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (final JSONException e) {
                    // Rows added before the parse error stay in servList1 and are still shown,
                    // because jsonStr is non-null.
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    Utils.runOnUiThread(FilteredFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_json_parsing) + " " + e.getMessage(), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                    });

                }

            } else {
                // The message depends on the last HTTP status from Utils: 401 and 403 each get
                // their own text, and any other status gets a generic one.
                Log.e(TAG, "Couldn't get json from server.");
                Utils.runOnUiThread(FilteredFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        if(Utils.getHttpStatusCode() == 401){
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_license_key_in_app), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }else if(Utils.getHttpStatusCode() == 403) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_license_key_403), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }else {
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

            // Cancel pDialog
            if (pDialog.isShowing())
                pDialog.dismiss();

            ((ManaHomeActivity) getActivity()).stopPTRanimation();

            if (jsonStr != null) {
                // Updating parsed JSON data into the RecyclerView
                if(servList1.size() == 0) {

                    HashMap<String, String> tmp_data1 = new HashMap<String, String>();
                    tmp_data1.put("host","\n" + getString(R.string.great));
                    tmp_data1.put("state","");
                    tmp_data1.put("stale","");
                    tmp_data1.put("service","\n" + getString(R.string.no_problems));
                    tmp_data1.put("status_detail","");

                    servList1.add(tmp_data1);

                }
                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                rv.setLayoutManager(mLayoutManager);

                // A plain state search uses the problems adapter. After host groups or a DOWN
                // search, an empty status_detail in the first row (the placeholder) also gets the
                // problems adapter, and any real header row gets the all-services adapter.
                if(!Utils.getPreviousFragment().equals("HostGroupsFragment") && !Utils.getClickedItem().contains("DOWN")) {
                    ProblemAdapter = new ServicesProblemAdapter(servList1);
                    rv.setAdapter(ProblemAdapter);
                } else {
                    if(servList1.get(0).get("status_detail").equals("")) {
                        ProblemAdapter = new ServicesProblemAdapter(servList1);
                        rv.setAdapter(ProblemAdapter);
                    } else {
                        AllAdapter = new ServicesAllAdapter(servList1);
                        rv.setAdapter(AllAdapter);
                    }
                }

                Log.d(TAG, "timeStamp: " + timeStamp);

                if(timeStamp != null && timeStamp.length() != 0) {
                    // Seconds become milliseconds; for example "1500" gives 1500000. Text that is
                    // not a whole number throws here.
                    Long tsMilis = Long.parseLong(timeStamp)*1000;
                    Utils.setLatestManaportdataJsonTimeStamp(tsMilis);

                    RelativeTimeTextView timeRefresh = getView().findViewById(R.id.timestampRefresh);
                    // The refresh label counts from now, the data label from the server's
                    // timestamp.
                    timeRefresh.setReferenceTime(new Date().getTime());

                    RelativeTimeTextView timeData = getView().findViewById(R.id.timestampData);
                    timeData.setReferenceTime(tsMilis);

                    long timeDifference = new Date().getTime() - tsMilis;
                    // Data older than twenty minutes (1,200,000 ms) is bolded, enlarged and
                    // animated. Example: 25 minutes old gives 1,500,000 ms, which exceeds the
                    // limit.
                    if(timeDifference > 20*60*1000) {
                        timeData.setTypeface(null, Typeface.BOLD);
                        timeData.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                        Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.text_animation);
                        timeData.startAnimation(a);
                    }
                }
            }
        }
    }
}
