/*
 * Lists host groups with per-host service counts and lets a host row open either a filtered list
 * or its diagram screen. GetHostGroups runs once per onCreate: off the UI thread it downloads the
 * JSON, or reuses the copy kept in Utils, and flattens it into rows of string maps. onPostExecute
 * then copies those rows into groupsList, which the adapter bound in onViewCreated displays. Each
 * group produces a group row, a column header row and one row per host, and the click handlers
 * tell these apart by their state value. The task also records the data timestamp and calls
 * stopPTRanimation on ManaHomeActivity.
 */
package com.fenrarex.manaport_android;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.fenrarex.manaport_android.adapters.HostGroupsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostGroupsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private final static String TAG = HostGroupsFragment.class.getSimpleName();
    /**
     * Created anew in each GetHostGroups.onPreExecute. execute() in onCreate runs onPreExecute at
     * once, so the dialog exists by the time onDestroy reads it.
     */
    private ProgressDialog pDialog;
    private String jsonStr;
    private String timeStamp;
    /**
     * Backing list of the adapter. It is refilled in place and never replaced, so the adapter
     * keeps pointing at the current rows.
     */
    private ArrayList<HashMap<String, String>> groupsList = new ArrayList<>();
    /**
     * Last long-click toast, kept so that the next one can cancel it.
     */
    private Toast toast;
    /**
     * Resolved in onCreate before the task starts; doInBackground reads it.
     */
    private static String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = Utils.getUrl(HostGroupsFragment.class.getSimpleName(), getContext());
        new GetHostGroups().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_host_groups, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = getView().findViewById(R.id.myRecyclerView);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets groupsList itself, so rows added later by the task show up after
        // notifyDataSetChanged.
        mAdapter = new HostGroupsAdapter(groupsList);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), mRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // Group rows have an empty state and header rows the state "State", so only host
                // rows react. A click hands the host name to Utils, records this fragment's tag as
                // the previous fragment and navigates to the filtered view.
                if(!groupsList.get(position).get("state").isEmpty() && !groupsList.get(position).get("state").equals("State")) {
                    mAdapter.notifyItemChanged(position);
                    Utils.setClickedItem(groupsList.get(position).get("name"));
                    Utils.setPreviousFragment(TAG);
                    ((ManaHomeActivity) getActivity()).navigate(R.id.filtered);
                }
            }
            @Override
            public void onLongClick(View view, int position) {
                if(!groupsList.get(position).get("state").isEmpty() && !groupsList.get(position).get("state").equals("State")) {
                    if (Utils.isConnected(getContext())) {
                        mAdapter.notifyItemChanged(position);
                        // Opens the diagram screen for this host with service "_HOST_", which that
                        // screen titles as host performance data.
                        Intent intent = new Intent(getContext(), GraphicsActivitySingle.class);
                        intent.putExtra("HOST", groupsList.get(position).get("name"));
                        intent.putExtra("SERVICE", "_HOST_");
                        startActivity(intent);
                    } else {
                        // Cancelling the last toast stops repeated offline long clicks from
                        // stacking messages.
                        if (toast != null)
                            toast.cancel();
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
        if(pDialog.isShowing())
            pDialog.dismiss();
        super.onDestroy();
    }

    // Async task class to get json by making HTTP call
    private class GetHostGroups extends AsyncTask<Void, Void, Void> {

        // Filled off the UI thread and handed to groupsList in onPostExecute, so the list that
        // the adapter shows never changes under it.
        private ArrayList<HashMap<String, String>> newGroupsList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog = new ProgressDialog(getContext());
            // When Utils.isPTRrefreshing() is true, the dialog is created but not shown, so the
            // later isShowing checks skip it.
            if(!Utils.isPTRrefreshing()) {
                pDialog.setMessage(getString(R.string.msg_downloading)  + "\n" + getString(R.string.msg_wait));
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The server is asked only when the five-minute check keyed on this class passes, and
            // its answer is stored for later runs. Otherwise the stored string is parsed again, so
            // the rows come from a full parse either way.
            if(Utils.isTimeDifferenceMoreThanFiveMins(HostGroupsFragment.class.getSimpleName())) {
                HttpHandler httpHandler = new HttpHandler();
                // Making a request to url and getting response
                jsonStr = httpHandler.makeServiceCall(url);
                Utils.setHostGroupsJsonStr(jsonStr);
            } else {
                jsonStr = Utils.getHostGroupsJsonStr();
            }

            if(jsonStr != null) {
                try {
                    // Expected shape: an object with timeStamp and a hostGroups array. Each group
                    // holds a name and a hosts array, whose items carry host, state and a services
                    // object with the five counts, all read as strings.
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    JSONArray host_groups = jsonObj.getJSONArray("hostGroups");
                    timeStamp = jsonObj.getString("timeStamp");

                    for(int i = 0; i < host_groups.length(); i++) {
                        JSONObject group = host_groups.getJSONObject(i);
                        JSONArray hosts = group.getJSONArray("hosts");

                        String name = group.getString("name");

                        // Group row: only the name is set and the other fields stay empty, which
                        // is how the click handlers skip it. A group with two hosts adds four
                        // rows: group, header, host, host.
                        HashMap<String, String> groupRow = new HashMap<>();
                        groupRow.put("name", name);
                        groupRow.put("state", "");
                        groupRow.put("ok", "");
                        groupRow.put("warning", "");
                        groupRow.put("unknown", "");
                        groupRow.put("critical", "");
                        groupRow.put("pending", "");
                        newGroupsList.add(groupRow);

                        // Header row: fixed labels under the same keys as a host row, with state
                        // "State" so the click handlers ignore it.
                        HashMap<String, String> headerRow = new HashMap<>();
                        headerRow.put("name", "Host");
                        headerRow.put("state", "State");
                        headerRow.put("ok", "OK");
                        headerRow.put("warning", "Wa");
                        headerRow.put("unknown", "Un");
                        headerRow.put("critical", "Cr");
                        headerRow.put("pending", "Pd");
                        newGroupsList.add(headerRow);

                        for (int j = 0; j < hosts.length(); j++) {
                            JSONObject host = hosts.getJSONObject(j);
                            String hostName = host.getString("host");

                            JSONObject services = host.getJSONObject("services");
                            String critical = services.getString("critical");
                            String ok = services.getString("ok");
                            String pending = services.getString("pending");
                            String unknown = services.getString("unknown");
                            String warning = services.getString("warning");

                            String state = host.getString("state");

                            HashMap<String, String> hostRow = new HashMap<>();
                            hostRow.put("name", hostName);
                            hostRow.put("state", state);
                            hostRow.put("ok", ok);
                            hostRow.put("warning", warning);
                            hostRow.put("unknown", unknown);
                            hostRow.put("critical", critical);
                            hostRow.put("pending", pending);
                            newGroupsList.add(hostRow);
                        }
                    }
                } catch (final JSONException e) {
                    // Parsing stops at the error. The rows already added stay in newGroupsList and
                    // are still shown, because jsonStr is not null.
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // Toasts must be shown on the UI thread, so the message and error text are
                    // posted there.
                    Utils.runOnUiThread(HostGroupsFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(getContext(), getString(R.string.error_json_parsing) + " " + e.getMessage(), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        }
                    });

                }
            } else {
                Log.e(TAG, "Couldn't get json from server.");
                Utils.runOnUiThread(HostGroupsFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // A null response is explained by the last HTTP status kept in Utils: 401
                        // and 403 get license-key messages, and any other status a generic one.
                        if (Utils.getHttpStatusCode() == 401) {
                            Toast toast = Toast.makeText(getActivity(), getString(R.string.error_license_key_in_app), Toast.LENGTH_LONG);
                            Utils.centerText(toast.getView());
                            toast.show();
                        } else if(Utils.getHttpStatusCode() == 403) {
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
            if(!isAdded())
                return;
            // Nothing is replaced when no JSON came back, so the old rows stay on screen.
            if(jsonStr != null) {
                groupsList.clear();
                groupsList.addAll(newGroupsList);
                Log.d(TAG, "timeStamp: " + timeStamp);
                if(timeStamp != null && timeStamp.length() != 0) {
                    // timeStamp holds seconds and is scaled to milliseconds for Utils and the
                    // relative-time views, so 1,000 becomes 1,000,000.
                    Long timeStampLong = Long.parseLong(timeStamp) * 1000;
                    Utils.setLatestHostGroupsJsonTimeStamp(timeStampLong);

                    RelativeTimeTextView timestampRefresh = getView().findViewById(R.id.timestampRefresh);
                    // One view counts from this refresh and the other from the data's own
                    // timestamp.
                    timestampRefresh.setReferenceTime(new Date().getTime());

                    RelativeTimeTextView timestampData = getView().findViewById(R.id.timestampData);
                    timestampData.setReferenceTime(timeStampLong);
                    // Data older than 1,200,000 ms (20 minutes) is highlighted. At 25 minutes the
                    // difference is 1,500,000, which passes the test.
                    if(new Date().getTime() - timeStampLong > 1200000) {
                        timestampData.setTypeface(null, Typeface.BOLD);
                        timestampData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
                        timestampData.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.text_animation));
                    }
                }
                mAdapter.notifyDataSetChanged();
            }
            // Every run that gets past the isAdded check closes the dialog and calls
            // stopPTRanimation, even when the download or parse failed.
            if(pDialog.isShowing())
                pDialog.dismiss();
            ((ManaHomeActivity)getActivity()).stopPTRanimation();
        }
    }
}
