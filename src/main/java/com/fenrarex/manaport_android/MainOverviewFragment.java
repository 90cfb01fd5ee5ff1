/*
 * Shows host and service status counts as two lists and two pie charts, and sends taps on list
 * rows to other screens through ManaHomeActivity. onCreate starts GetServiceList. That task
 * fetches the overview JSON or reuses the copy cached in Utils, and parses it off the UI thread
 * into new lists. In onPostExecute it copies those lists into hostList and serviceList. The
 * adapters were given these same list instances in onViewCreated, so clearing, refilling and
 * notifyDataSetChanged refresh the rows. setCharts then rebuilds both pie charts from fixed row
 * positions, so the charts and the click handler both depend on the row order that doInBackground
 * writes.
 */
package com.fenrarex.manaport_android;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.github.curioustechizen.ago.RelativeTimeTextView;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.fenrarex.manaport_android.adapters.HostListAdapter;
import com.fenrarex.manaport_android.adapters.ServiceListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainOverviewFragment extends Fragment {
    /**
     * Also passed to Utils.setPreviousFragment before a tapped service row navigates away.
     */
    private static final String TAG = MainOverviewFragment.class.getSimpleName();
    /**
     * Rows come in a fixed order: up, down, unreachable, in downtime, two rows with empty title
     * and amount, then total. Each map holds "title" and "amount" as strings. HostListAdapter gets
     * this same instance, which is only cleared and refilled and never replaced.
     */
    private List<HashMap<String, String>> hostList = new ArrayList<>();
    /**
     * Seven rows in a fixed order: ok, in downtime, on down host, warning, unknown, critical,
     * total. ServiceListAdapter shares this instance the same way hostList is shared.
     */
    private List<ServiceStatistics> serviceList = new ArrayList<>();
    private RecyclerView recyclerViewHost;
    private RecyclerView recyclerViewService;
    private ServiceListAdapter mAdapter;
    private HostListAdapter hAdapter;
    /**
     * Slice colors are built in step with entries and entries2. A color is added only when a slice
     * is added, so index n of each color list belongs to slice n.
     */
    protected ArrayList<Integer> colorsServ, colorsHosts;
    private ArrayList<Entry> entries;
    private ArrayList<String> PieEntryLabels;
    private PieDataSet pieDataSet;
    private PieData pieData;
    private ArrayList<Entry> entries2;
    private ArrayList<String> PieEntryLabels2;
    private PieDataSet pieDataSet2;
    private PieData pieData2;
    private ProgressDialog pDialog;
    /**
     * doInBackground writes these on a worker thread and onPostExecute reads them. timeStamp holds
     * seconds as a decimal string.
     */
    private String timeStamp, jsonStr;
    /**
     * This field is static, so every instance of this fragment shares it and each onCreate
     * overwrites it.
     */
    private static String url;
    private PieChart pieChart;
    private PieChart pieChart2;
    /**
     * Set to 1 on the UI thread after a JSON parse error. While it is 1, onPostExecute skips
     * setCharts but still refreshes the lists.
     */
    private int parsingError = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Utils builds the request URL from this class's simple name and the context.
        url = Utils.getUrl(MainOverviewFragment.class.getSimpleName(), getContext());
        // The task starts before any view exists. Only onPostExecute touches views, and it checks
        // isAdded first.
        new GetServiceList().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // recycler_view2 holds the services and recycler_view1 holds the hosts.
        recyclerViewService = view.findViewById(R.id.recycler_view2);
        recyclerViewHost = view.findViewById(R.id.recycler_view1);
        mAdapter = new ServiceListAdapter(serviceList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewService.setLayoutManager(mLayoutManager);
        recyclerViewService.setAdapter(mAdapter);
        hAdapter = new HostListAdapter(hostList);
        RecyclerView.LayoutManager hostLayoutManager = new LinearLayoutManager(getContext());
        recyclerViewHost.setLayoutManager(hostLayoutManager);
        recyclerViewHost.setAdapter(hAdapter);
        recyclerViewService.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerViewHost.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerViewService.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
        recyclerViewHost.addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));

        mAdapter.setOnItemClickListener(new ServiceListAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                Utils.setPreviousFragment(TAG);
                // Positions follow the order in which doInBackground adds the service rows.
                // Reordering that list changes which filter each row opens.
                switch (position) {
                    // Each case stores a filter code through Utils.setClickedItem and then
                    // navigates to the filtered screen.
                    case 0:
                        Utils.setClickedItem("OK");
                        ((ManaHomeActivity)getActivity()).navigate(R.id.filtered);
                        break;

                    case 1:
                        Utils.setClickedItem("INDOWN");
                        ((ManaHomeActivity)getActivity()).navigate(R.id.filtered);
                        break;

                    case 2:
                        Utils.setClickedItem("DOWNHOST");
                        ((ManaHomeActivity)getActivity()).navigate(R.id.filtered);
                        break;

                    case 3:
                        Utils.setClickedItem("WARN");
                        ((ManaHomeActivity)getActivity()).navigate(R.id.filtered);
                        break;

                    case 4:
                        Utils.setClickedItem("UNKN");
                        ((ManaHomeActivity)getActivity()).navigate(R.id.filtered);
                        break;

                    case 5:
                        Utils.setClickedItem("CRIT");
                        ((ManaHomeActivity)getActivity()).navigate(R.id.filtered);
                        break;

                    // Row 6 is the services total. It opens the full service list without storing
                    // a filter code. Because the switch has no default, any position above 6 does
                    // nothing.
                    case 6:
                        ((ManaHomeActivity)getActivity()).navigate(R.id.services);
                        Log.d(TAG, "onItemClick position: " + position);
                        break;

                }
            }
        });
        // Every host row, including the blank rows and the total, opens the host groups screen.
        // The position is only logged.
        hAdapter.setOnItemClickListener(new HostListAdapter.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                ((ManaHomeActivity)getActivity()).navigate(R.id.hostGroups);
                Log.d(TAG, "onItemClick position: " + position);
            }
        });
        // setCharts uses both chart fields directly, so it can only run after this method has
        // found them.
        pieChart = view.findViewById(R.id.chartHostStatistics);
        pieChart2 = view.findViewById(R.id.chartServiceStatistics);
    }

    /**
     * Builds the host chart slices from rows 0 to 3 only, so the two empty rows and the total are
     * never parsed as numbers. A row with amount 0 gets neither a slice nor a color, which keeps
     * colorsHosts aligned with entries. For amounts 5, 0, 2, 1 it makes three slices with x
     * indices 1, 2 and 3. A non-numeric amount throws NumberFormatException up through setCharts.
     */
    public void AddValuesToPIEENTRY() {
        int xIndex = 0;
        for (int i = 0; i < 4; i++) {
            int amount = Integer.parseInt(hostList.get(i).get("amount"));
            if (amount != 0) {
                entries.add(new BarEntry(amount, ++xIndex));
                String title = hostList.get(i).get("title");
                // The title is compared with the same string resources doInBackground used to
                // build the row, so each of the four rows finds a matching color.
                if (title.equals(getString(R.string.host_list_down))) {
                    colorsHosts.add(Color.RED);
                } else if (title.equals(getString(R.string.host_list_unreachable))) {
                    colorsHosts.add(getResources().getColor(R.color.colorOrange));
                } else if (title.equals(getString(R.string.host_list_indowntime))) {
                    colorsHosts.add(getResources().getColor(R.color.colorLightBlue));
                } else if (title.equals(getString(R.string.host_list_up))) {
                    colorsHosts.add(getResources().getColor(R.color.colorDarkPastelGreen));
                }
            }
        }
    }

    /**
     * Adds all four host titles, including those whose amount was 0 and got no slice.
     */
    public void AddValuesToPieEntryLabels() {

        PieEntryLabels.add(hostList.get(0).get("title"));
        PieEntryLabels.add(hostList.get(1).get("title"));
        PieEntryLabels.add(hostList.get(2).get("title"));
        PieEntryLabels.add(hostList.get(3).get("title"));
        Log.d(TAG, "----------- title: " + hostList.get(0).get("title"));
    }

    /**
     * Builds the service chart from rows 0 to 5. Small counts are scaled against the total in row
     * 6 before they become slices. The enlarged values are used only for drawing, and the lists
     * keep the real counts.
     */
    public void AddValuesToPIEENTRY2() {
        // Small slices are enlarged so they stay visible in the chart
        int plus = Integer.parseInt(serviceList.get(6).getAmount()) / 67;
        int percentTen = Integer.parseInt(serviceList.get(6).getAmount()) / 10;
        int percentTwenty = Integer.parseInt(serviceList.get(6).getAmount()) / 5;
        int xIndex = 0;
        for (int i = 0; i <= 5; i++) {
            int amount = Integer.parseInt(serviceList.get(i).getAmount());
            if (amount != 0) {
                // A count at or below a tenth of the total gains the full plus. A count between a
                // tenth and a fifth gains a share that shrinks toward 0 as it nears a fifth. A
                // count of a fifth or more stays as it is.
                if (amount < percentTwenty) {
                    if (amount > percentTen) {
                        // With a total of 670, a count of 100 gains (int)(10 × (2 − 100/134 × 2))
                        // = 5 and becomes 105, while a count of 30 takes the else branch, gains 10
                        // and becomes 40.
                        amount += (int) ((float) plus * (2 - (amount / (float) percentTwenty * 2)));
                    } else {
                        amount += plus;
                    }
                }
                // Zero counts are skipped before this point, so colorsServ stays aligned with
                // entries2 and the x indices start at 1.
                entries2.add(new BarEntry(amount, ++xIndex));
                String title = serviceList.get(i).getTitle();
                if (title.equals(getString(R.string.service_list_critical))) {
                    colorsServ.add(Color.RED);
                } else if (title.equals(getString(R.string.service_list_unknown))) {
                    colorsServ.add(getResources().getColor(R.color.colorOrange));
                } else if (title.equals(getString(R.string.service_list_indowntime))) {
                    colorsServ.add(getResources().getColor(R.color.colorLightBlue));
                } else if (title.equals(getString(R.string.service_list_ondownhost))) {
                    colorsServ.add(getResources().getColor(R.color.colorStrongBlue));
                } else if (title.equals(getString(R.string.service_list_warning))) {
                    colorsServ.add(Color.YELLOW);
                } else if (title.equals(getString(R.string.service_list_ok))) {
                    colorsServ.add(getResources().getColor(R.color.colorDarkPastelGreen));
                }
            }
        }
    }

    /**
     * Adds the six status titles. Row 6, the total, is left out of the chart labels.
     */
    public void AddValuesToPieEntryLabels2() {

        PieEntryLabels2.add(serviceList.get(0).getTitle());
        PieEntryLabels2.add(serviceList.get(1).getTitle());
        PieEntryLabels2.add(serviceList.get(2).getTitle());
        PieEntryLabels2.add(serviceList.get(3).getTitle());
        PieEntryLabels2.add(serviceList.get(4).getTitle());
        PieEntryLabels2.add(serviceList.get(5).getTitle());
    }

    /**
     * Recreates every entry, label and color list first, so a refresh replaces the old slices
     * instead of adding to them. It needs both chart views from onViewCreated, at least four host
     * rows and seven service rows. onPostExecute calls it only after filling the lists.
     */
    public void setCharts() {
        entries = new ArrayList<>();
        PieEntryLabels = new ArrayList<>();
        entries2 = new ArrayList<>();
        PieEntryLabels2 = new ArrayList<>();
        colorsServ = new ArrayList<>();
        colorsHosts = new ArrayList<>();

        AddValuesToPIEENTRY();
        AddValuesToPieEntryLabels();
        pieDataSet = new PieDataSet(entries, "");
        pieData = new PieData(PieEntryLabels, pieDataSet);
        // Slice values are not drawn as text. With slice text and the legend also turned off
        // below, the chart shows only colored slices.
        pieData.setDrawValues(false);
        pieDataSet.setColors(colorsHosts);
        pieDataSet.setValueTextSize(12);
        pieDataSet.setValueFormatter(new MyValueFormatter());
        // With touch off, the chart cannot be rotated and its slices cannot be highlighted. The
        // 1500 ms EaseOutBack animation replays on every refresh because setCharts runs each time.
        pieChart.setTouchEnabled(false);
        pieChart.setHoleRadius(40f);
        pieChart.setTransparentCircleRadius(45f);
        pieChart.setTransparentCircleAlpha(150);
        pieChart.setData(pieData);
        pieChart.setDrawSliceText(false);
        pieChart.setDescription("");
        pieChart.getLegend().setEnabled(false);
        pieChart.animateY(1500, Easing.EasingOption.EaseOutBack);

        //for pie chart 2
        AddValuesToPIEENTRY2();
        AddValuesToPieEntryLabels2();
        // Configured the same way as the host chart, using the scaled entries and the service
        // colors.
        pieDataSet2 = new PieDataSet(entries2, "");
        pieData2 = new PieData(PieEntryLabels2, pieDataSet2);
        pieData2.setDrawValues(false);
        pieDataSet2.setColors(colorsServ);
        pieDataSet2.setValueTextSize(12);
        pieDataSet2.setValueFormatter(new MyValueFormatter());
        pieChart2.setTouchEnabled(false);
        pieChart2.setHoleRadius(40f);
        pieChart2.setTransparentCircleRadius(45f);
        pieChart2.setTransparentCircleAlpha(150);
        pieChart2.setData(pieData2);
        pieChart2.setDrawSliceText(false);
        pieChart2.setDescription("");
        pieChart2.getLegend().setEnabled(false);
        pieChart2.animateY(1500, Easing.EasingOption.EaseOutBack);
    }


    @Override
    public void onDestroy() {
        // A download still running when the screen goes must not leave its dialog behind.
        if (pDialog.isShowing()) {
            // pDialog is created in onPreExecute, which runs during execute() in onCreate. It
            // therefore exists by the time the fragment is destroyed, even if it was never shown.
            pDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Loads the overview JSON on a worker thread and parses it into newHostList and
     * newServiceList. On the UI thread it hands those lists to the fragment. Error toasts go
     * through Utils.runOnUiThread because a Toast cannot be shown from doInBackground's worker
     * thread.
     */
    private class GetServiceList extends AsyncTask<Void, Void, Void> {

        // Filled off the UI thread and handed to the adapters' lists in onPostExecute, so the
        // lists that the adapters show never change under them.
        private List<HashMap<String, String>> newHostList = new ArrayList<>();
        private List<ServiceStatistics> newServiceList = new ArrayList<>();
        // getString needs an attached fragment, and the screen may be left while this runs.
        private final Context context = getContext().getApplicationContext();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on every run, even during pull-to-refresh when it stays
            // hidden, so onPostExecute and onDestroy can always call isShowing on it.
            pDialog = new ProgressDialog(getActivity());
            if (!Utils.isPTRrefreshing()) {
                // The spinning progress dialog.
                pDialog.setMessage(getString(R.string.msg_downloading) + "\n" +
                        getString(R.string.msg_wait));
                // Because it is not cancelable, the user cannot dismiss it while the download
                // runs. Only onPostExecute or onDestroy dismisses it.
                pDialog.setCancelable(false);
                pDialog.show();
            }

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Making a request to url and getting response
            if (Utils.isTimeDifferenceMoreThanFiveMins(MainOverviewFragment.class.getSimpleName())) {
                // Do a network call and cache the result.
                HttpHandler sh = new HttpHandler();
                // The result is passed to Utils for caching whether or not the call returned
                // anything.
                jsonStr = sh.makeServiceCall(url);
                Utils.setMainOverviewJsonStr(jsonStr);
            } else {
                // Else just use the cached data.
                jsonStr = Utils.getMainOverviewJsonStr();
            }

            Log.e(TAG, "Response from url: " + jsonStr);

            // A null string means neither the network nor the cache supplied data. The else branch
            // then picks a message from Utils.getHttpStatusCode.
            if (jsonStr != null) {
                try {

                    // A parse error partway through leaves the new lists partly filled.
                    // Missing keys throw JSONException and end parsing at that point.
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    JSONObject overview = jsonObj.getJSONObject("overview");
                    // timeStamp is read before the statistics, so it can already be set when a
                    // later key turns out to be missing.
                    timeStamp = jsonObj.getString("timeStamp");
                    Log.d(TAG, "timestamp: " + timeStamp);

                    JSONObject hostStatistics = overview.getJSONObject("hostStatistics");
                    JSONObject serviceStatistics = overview.getJSONObject("serviceStatistics");

                    HashMap<String, String> UP = new HashMap<>();

                    // adding each child node to HashMap key => value
                    UP.put("title", context.getString(R.string.host_list_up));
                    UP.put("amount", hostStatistics.getString("up"));
                    newHostList.add(UP);

                    HashMap<String, String> DOWN = new HashMap<>();

                    // adding each child node to HashMap key => value
                    DOWN.put("title", context.getString(R.string.host_list_down));
                    DOWN.put("amount", hostStatistics.getString("down"));
                    newHostList.add(DOWN);

                    HashMap<String, String> UNREACHABLE = new HashMap<>();

                    // adding each child node to HashMap key => value
                    UNREACHABLE.put("title", context.getString(R.string.host_list_unreachable));
                    UNREACHABLE.put("amount", hostStatistics.getString("unreachable"));
                    newHostList.add(UNREACHABLE);

                    HashMap<String, String> INDOWNTIME = new HashMap<>();

                    // adding each child node to HashMap key => value
                    INDOWNTIME.put("title", context.getString(R.string.host_list_indowntime));
                    INDOWNTIME.put("amount", hostStatistics.getString("inDowntime"));
                    newHostList.add(INDOWNTIME);

                    // Two rows with empty title and amount come before the total, which places the
                    // total at row 6 in the host list, the same position it has in the service
                    // list.
                    HashMap<String, String> TMP = new HashMap<>();

                    // adding each child node to HashMap key => value
                    TMP.put("title", "");
                    TMP.put("amount", "");
                    newHostList.add(TMP);

                    HashMap<String, String> TMP2 = new HashMap<>();

                    // adding each child node to HashMap key => value
                    TMP2.put("title", "");
                    TMP2.put("amount", "");
                    newHostList.add(TMP2);

                    HashMap<String, String> TOTALHOSTS = new HashMap<>();

                    // adding each child node to HashMap key => value
                    TOTALHOSTS.put("title", context.getString(R.string.host_list_total));
                    TOTALHOSTS.put("amount", hostStatistics.getString("total"));
                    newHostList.add(TOTALHOSTS);


                    // This order sets the click positions in onViewCreated and the chart rows read
                    // by AddValuesToPIEENTRY2, with the total last at index 6.
                    ServiceStatistics tmpOk = new ServiceStatistics(context.getString(R.string.service_list_ok), serviceStatistics.getString("ok"));
                    newServiceList.add(tmpOk);

                    ServiceStatistics tmpInDowntime = new ServiceStatistics(context.getString(R.string.service_list_indowntime), serviceStatistics.getString("inDowntime"));
                    newServiceList.add(tmpInDowntime);

                    ServiceStatistics tmpOnDownHost = new ServiceStatistics(context.getString(R.string.service_list_ondownhost), serviceStatistics.getString("onDownHost"));
                    newServiceList.add(tmpOnDownHost);

                    ServiceStatistics tmpWarning = new ServiceStatistics(context.getString(R.string.service_list_warning), serviceStatistics.getString("warning"));
                    newServiceList.add(tmpWarning);

                    ServiceStatistics tmpUnknown = new ServiceStatistics(context.getString(R.string.service_list_unknown), serviceStatistics.getString("unknown"));
                    newServiceList.add(tmpUnknown);

                    ServiceStatistics tmpCriticalServiceStatistics = new ServiceStatistics(context.getString(R.string.service_list_critical), serviceStatistics.getString("critical"));
                    newServiceList.add(tmpCriticalServiceStatistics);

                    ServiceStatistics tmpTotalServices = new ServiceStatistics(context.getString(R.string.service_list_total), serviceStatistics.getString("total"));
                    newServiceList.add(tmpTotalServices);

                } catch (final JSONException e) {
                    Log.e(TAG, "Json parsing error: " + e.getMessage());
                    // The toast and the flag are set inside the runnable, so getActivity and
                    // getString run on the UI thread. onPostExecute reads parsingError to decide
                    // whether to draw the charts.
                    Utils.runOnUiThread(MainOverviewFragment.this, new Runnable() {
                        @Override
                        public void run() {

                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_json_parsing) + " (" + e.getMessage() + ")",
                                    Toast.LENGTH_LONG
                            );
                            Utils.centerText(toast.getView());
                            toast.show();
                            parsingError = 1;
                        }
                    });


                }

            } else {
                Log.e(TAG, "Couldn't get json from server.");
                Utils.runOnUiThread(MainOverviewFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        // Status 401 and status 403 each get their own license-key message. Every
                        // other status gets the generic no-data message.
                        if (Utils.getHttpStatusCode() == 401) {

                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_license_key_in_app),
                                    Toast.LENGTH_LONG
                            );
                            Utils.centerText(toast.getView());
                            toast.show();

                        } else if (Utils.getHttpStatusCode() == 403) {
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_license_key_403),
                                    Toast.LENGTH_LONG
                            );
                            Utils.centerText(toast.getView());
                            toast.show();
                        } else {
                            Toast toast = Toast.makeText(getActivity(),
                                    getString(R.string.error_json_null),
                                    Toast.LENGTH_LONG
                            );
                            Utils.centerText(toast.getView());
                            toast.show();
                        }

                    }
                });

            }
            // Results pass through fields rather than the return value, so the task's result type
            // is Void.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The screen may have been left while the download ran.
            if (!isAdded()) {
                return;
            }
            // Dismiss the progress dialog
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            ((ManaHomeActivity) getActivity()).stopPTRanimation();
            // Updating UI
            if (jsonStr != null) {
                // Only a null jsonStr skips this copy. After a parse error, whatever rows were
                // parsed before the failure are still copied in. Clearing and refilling keeps the
                // instances the adapters hold.
                hostList.clear();
                hostList.addAll(newHostList);
                serviceList.clear();
                serviceList.addAll(newServiceList);
                if (timeStamp != null && timeStamp.length() != 0) {
                    // The server time comes in seconds, and multiplying by 1000 gives
                    // milliseconds, so "600" becomes 600000. A non-numeric value makes
                    // Long.parseLong throw NumberFormatException.
                    Long timeStampToLong = Long.parseLong(timeStamp) * 1000;
                    Utils.setLatestMainOverviewJsonTimeStamp(timeStampToLong);
                    RelativeTimeTextView relativeTimeTextView = getView().findViewById(R.id.timestampRefresh);
                    // The refresh label counts from now, when this result reached the screen,
                    // while timestampData counts from the server's time.
                    relativeTimeTextView.setReferenceTime(new Date().getTime());
                    RelativeTimeTextView timestampData = getView().findViewById(R.id.timestampData);
                    timestampData.setReferenceTime(timeStampToLong);
                    // 20 * 60 * 1000 is 1,200,000 ms. A difference of 1,500,000 ms, for example,
                    // switches on the bold 14sp text and the animation.
                    long difference = new Date().getTime() - timeStampToLong;
                    // Highlight data older than 20 minutes
                    if (difference > 20 * 60 * 1000) {
                        timestampData.setTypeface(null, Typeface.BOLD);
                        timestampData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                        Animation an = AnimationUtils.loadAnimation(getContext(), R.anim.text_animation);
                        timestampData.startAnimation(an);
                    }

                }
                // When parsingError is 1, setCharts does not run, so the charts keep whatever they
                // showed before while the lists still refresh.
                if (parsingError!=1)
                setCharts();
                /**
                 * Updating list
                 */
                hAdapter.notifyDataSetChanged();
                // Both adapters are notified only after both lists have been refilled, so each
                // list shows rows from the same response.
                mAdapter.notifyDataSetChanged();
            }

        }
    }
}
