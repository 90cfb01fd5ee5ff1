/*
 * Runs the main screen: a navigation drawer whose header list shows one coloured status row per
 * data source, a content frame that swaps fragments, and a toolbar with settings, logout and
 * refresh, plus pull-to-refresh. The inner GetOpcoStatus task fetches every URL in myOpcoUrlList
 * off the UI thread and turns the service counts into maps. Its onPostExecute then rebuilds
 * myOpcoStatusList, the list the drawer adapter shows. Tapping a row stores the chosen data source
 * in preferences, and the change is applied when the drawer closes. onCreate also stores a default
 * notification level and schedules the ManaSyncAlarm broadcast if none is pending. Navigation,
 * refresh and back each check connectivity first and show a network error toast when offline.
 */
package com.fenrarex.manaport_android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.fenrarex.manaport_android.adapters.OpcoStatusAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drawer menu listener, so onNavigationItemSelected handles both user taps and
 * the switches made through navigate().
 */
public class ManaHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private DrawerLayout mDrawerLayout;
    /**
     * Name picked in the drawer header list. It stays non-null only between a pick that changed
     * the stored source and the next drawer close, which applies the change and resets it to null.
     */
    private String dataSourceValueNew;
    private String dataSourceValueOld;
    /**
     * Both static contexts are set in onCreate; context is handed to the battery dialog launcher.
     */
    private static Context context;
    private static Context contextActivity;
    /**
     * Display names of the data sources. Index i must match index i of myOpcoUrlList and of the
     * task's status maps.
     */
    private ArrayList<String> opcos;
    private static final String TAG = ManaHomeActivity.class.getSimpleName();
    /**
     * Backing list of mOpcoAdapter. It is cleared and refilled in place, never reassigned, so the
     * adapter keeps seeing it.
     */
    private  ArrayList<OpcoData> myOpcoStatusList ;
    /**
     * Written by the background task on each loop iteration.
     */
    private String changingUrl;
    private ArrayList<String> myOpcoUrlList ;
    private String jsonStr;
    private ArrayAdapter mOpcoAdapter;
    private ActionBarDrawerToggle mDrawerToggle;
    private String name;
    protected SmartRefreshLayout refreshLayout;
    private Toolbar myToolbar;
    private NavigationView navigationView;
    private MenuItem changeItem;
    private String title ;
    private Fragment fragment = null;
    private Class fragmentClass;
    private Intent intent;
    /**
     * Last network-error toast, cancelled before a new one is shown so repeated taps do not queue
     * toasts.
     */
    private Toast toast;
    /**
     * Set in onCreateOptionsMenu; pull-to-refresh reads its first item.
     */
    protected Menu optionsMenu;
    /**
     * True for three seconds after the first back press on the overview; a second press in that
     * window finishes the activity.
     */
    private boolean exit;
    private Toast toastExit;

    /**
     * Builds the toolbar, the drawer and the header status list, loads the first content screen,
     * and makes sure the sync alarm is scheduled.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mana_home);

        intent = getIntent();

        contextActivity = getBaseContext();
        context = getApplicationContext();

        opcos = Utils.getAvailOpcos(getApplicationContext());
        myOpcoUrlList = Utils.getUrlsForAvailOpcos(getApplicationContext());
        myOpcoStatusList = new ArrayList<>();

        myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        name = Utils.getDataSourceName(this);

          // The subtitle shows the current data source name.
          myToolbar.setSubtitle(name);
          getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        refreshLayout = findViewById(R.id.smartRefreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {

                // The pull gesture is passed to onOptionsItemSelected with the menu's first item,
                // so pull and toolbar tap share one path. This needs optionsMenu to have been
                // filled by onCreateOptionsMenu already.
                Utils.setPTRrefreshing(true);
                MenuItem menuItem =optionsMenu.getItem(0);
                onOptionsItemSelected(menuItem);
            }

        });



        mDrawerLayout = findViewById(R.id.drawer_layout);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open,  R.string.drawer_close)  {

            // Applies a pending data source change. It reloads the names, the subtitle and the
            // adapter, then goes to the overview, which may refetch statuses through
            // updateOpcoStatuses. It then clears the pending value so later closes do nothing.
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                if (dataSourceValueNew != null) {
                           opcos = Utils.getAvailOpcos(getApplicationContext());

                    myToolbar.setSubtitle(Utils.getDataSourceName(ManaHomeActivity.this));

                    mOpcoAdapter.notifyDataSetChanged();

                    navigate(R.id.mainoverview);
                    dataSourceValueNew = null;
                    Toast toast = Toast.makeText(getApplicationContext(), "Data source changed", Toast.LENGTH_SHORT);
                    Utils.centerText(toast.getView());
                    toast.show();
                }

                // Rebuilds the toolbar menu whenever the drawer opens or closes.
                invalidateOptionsMenu();
            }


            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                invalidateOptionsMenu();
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toolbar drawer indicator to the drawer's current state.
        mDrawerToggle.syncState();

        navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        View headerLayout = navigationView.getHeaderView(0);

        // A fresh start loads a content screen. A recreated activity gets its fragment back from
        // the fragment manager, so only statuses are refreshed. myOpcoStatusList is new and empty
        // at that point, so updateOpcoStatuses always starts a fetch.
        if (savedInstanceState == null) {

            if(Utils.isConnected(this)) {

                // A launch carrying the extra "fragment" equal to "ServicesFragment" opens the
                // services screen; any other launch opens the overview. This navigate runs before
                // mOpcoAdapter is created below. The fetch it starts posts its result only after
                // onCreate returns on the same UI thread, so the adapter exists by then.
                String openFromNotification = intent.getStringExtra("fragment");

                if (openFromNotification != null && openFromNotification.equals("ServicesFragment")) {
                    navigate(R.id.services);

                } else {
                    navigate(R.id.mainoverview);
                }

            }else{

                // Offline, only the overview title is set and no fragment is loaded; the refresh
                // handler later treats a null fragment as the overview.
                title = getString(R.string.nav_mainoverview);
                getSupportActionBar().setTitle(title);


                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                Utils.centerText(toast.getView());
                toast.show();
            }

        } else {
            updateOpcoStatuses();
        }

        ListView lv = headerLayout.findViewById(R.id.lvOpcoTag);
        lv.setDividerHeight(0);
        lv.setDivider(null);

        Log.d(TAG, "myOpcoStatusList: " + myOpcoStatusList);

        // The adapter wraps myOpcoStatusList itself, so notifyDataSetChanged after the list is
        // refilled redraws the rows.
        mOpcoAdapter = new OpcoStatusAdapter(myOpcoStatusList,getApplicationContext());

        lv.setAdapter(mOpcoAdapter);


        // position indexes opcos, which relies on the rows being in the same order as opcos. If
        // the picked name differs from the stored one, the new source is persisted and
        // dataSourceValueNew stays set. If the name is the same or the device is offline, it is
        // nulled so that onDrawerClosed does nothing.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                dataSourceValueOld = Utils.getDataSourceName(getApplicationContext());
                dataSourceValueNew = opcos.get(position);

                if (Utils.isConnected(ManaHomeActivity.this)) {

                    if (!dataSourceValueOld.equals(dataSourceValueNew)) {

                        String dataSourceId = Utils.getIdOfDataSource(dataSourceValueNew);

                        Log.d(TAG, "***in if datasource names are different. selected datasource name: " + dataSourceValueNew + "old datasource name: " + dataSourceValueOld);

                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
                        // commit() writes synchronously, so the new id is stored before the drawer
                        // is closed below.
                        editor.putString("key_data_source", dataSourceId);
                        editor.commit();

                        SharedPreferences.Editor syncEditor = getSharedPreferences("manaSyncPreferences",MODE_PRIVATE).edit();

                        // Replaces the cached sync JSON in "manaSyncPreferences" so data from the
                        // old source is not reused.
                        syncEditor.putString("json", " ");
                        syncEditor.commit();

                        Utils.clearAllTimeStamps();


                    } else {
                        Log.d(TAG, "***in else datasource names are not different. selected datasource name: " + dataSourceValueNew + "old datasource name: " + dataSourceValueOld);
                        dataSourceValueNew = null;
                    }
                } else {
                    dataSourceValueNew = null;

                    if (toast != null) {
                        toast.cancel();
                    }


                    toast = Toast.makeText(getApplicationContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                    Utils.centerText(toast.getView());
                    toast.show();
                }
                // Closing the drawer triggers onDrawerClosed, which applies the switch.
                if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
            }
        });

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String notifyLevel = sharedPrefs.getString("key_notification_level", null);

        // A missing level means it was never stored: "0" is saved, and on Android M and later the
        // battery optimisation dialog is shown if Utils reports the app as optimised.
        if(notifyLevel==null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplication()).edit();
            editor.putString("key_notification_level", "0");
            editor.commit();
            notifyLevel = "0";
            if (Utils.isBatteryOptimized(getApplicationContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Utils.launchDialogBattery(this, context);
            }
        }

            // FLAG_NO_CREATE returns null when no matching PendingIntent exists. This checks
            // whether the ManaSyncAlarm broadcast with request code 0 is already scheduled without
            // creating one.
            boolean alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), ManaSyncAlarm.class),
                    PendingIntent.FLAG_NO_CREATE) != null);
            System.out.println(TAG + "\t***Alarm is up? alarmUp: " + alarmUp);

            // The alarm is scheduled for every stored level except "2".
            if(!notifyLevel.equals("2")){
                System.out.println(TAG + "***Notsku setting is not off, starting it, if it ain't up. Nofication level: " + notifyLevel + "alarmUp: " + alarmUp);
            // Schedules a single broadcast one second from now. Android M and later use
            // setExactAndAllowWhileIdle so it also fires in Doze; KitKat and later use setExact
            // because set may be batched there; older versions use plain set. Request code 0 and
            // flags 0 make this the PendingIntent the check above finds next time.
            if (!alarmUp) {
                System.out.println(TAG + "***Starting the notsku.");
                Intent someIntent = new Intent(getApplicationContext(), ManaSyncAlarm.class);
                PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, someIntent, 0);
                AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (am != null) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pending);
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (am != null) {
                        am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pending);
                    }
                } else {
                    if (am != null) {
                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pending);
                    }

                }
            }

            }

    }

    /**
     * Looks up the drawer item and reuses the selection handler, so a switch made in code updates
     * the title, the checked item and the drawer exactly as a tap does.
     */
    public void navigate(int id){
        changeItem = navigationView.getMenu().findItem(id);
        onNavigationItemSelected(changeItem);
    }

    /**
     * Starts a fetch when the timestamp check under this class's simple name reports more than
     * five minutes, or when there are no rows yet. Each qualifying call starts its own task.
     */
    public void updateOpcoStatuses(){
        if(Utils.isTimeDifferenceMoreThanFiveMins(ManaHomeActivity.class.getSimpleName()) || myOpcoStatusList.isEmpty()) {
            new GetOpcoStatus().execute();
        }
    }

    /**
     * Ends the pull-to-refresh animation and clears the shared refreshing flag in Utils.
     */
    public void stopPTRanimation(){
        refreshLayout.finishRefresh();
        Utils.setPTRrefreshing(false);

    }
  
  /**
   * Fetches the status of each data source on a worker thread and builds the drawer rows on the UI
   * thread.
   */
  private class GetOpcoStatus extends AsyncTask<Void, Void, Void> {

        /**
         * One map per URL, in URL order, filled only by doInBackground and read afterwards by
         * onPostExecute.
         */
        private ArrayList<HashMap<String, String>> serviceStatisticsAllOpcos = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            serviceStatisticsAllOpcos.clear();

            HttpHandler sh = new HttpHandler();

            for(int i=0; i < myOpcoUrlList.size(); i++) {
                HashMap<String, String> serviceStatistics = new HashMap<>();

                // A null response or a parse failure still adds a map for that URL, so the count
                // of maps stays equal to the count of URLs.
                changingUrl = myOpcoUrlList.get(i);
                jsonStr = sh.makeServiceCall(changingUrl);

                if (jsonStr != null) {


                    try {

                        JSONObject jsonObj = new JSONObject(jsonStr);

                        JSONObject jsonOverview = jsonObj.getJSONObject("overview");

                        // The server time is in seconds and is stored in milliseconds; for example
                        // "120" becomes 120000.
                        Long timeStamp = Long.parseLong(jsonObj.getString("timeStamp"));
                        timeStamp = timeStamp * 1000;
                        Utils.setLatestManaHomeJsonTimeStamp(timeStamp);

                        // The counts are keyed by localised string resources, so onPostExecute
                        // must read them with the same resource ids.
                        JSONObject jsonServiceStatistics = jsonOverview.getJSONObject("serviceStatistics");

                       /*
                       getting counts of each of the statuses and putting them in the hashmap
                        */

                        serviceStatistics.put(getString(R.string.service_list_indowntime), jsonServiceStatistics.getString("inDowntime"));
                        serviceStatistics.put(getString(R.string.service_list_ondownhost), jsonServiceStatistics.getString("onDownHost"));
                        serviceStatistics.put(getString(R.string.service_list_warning), jsonServiceStatistics.getString("warning"));
                        serviceStatistics.put(getString(R.string.service_list_unknown), jsonServiceStatistics.getString("unknown"));
                        serviceStatistics.put(getString(R.string.service_list_critical), jsonServiceStatistics.getString("critical"));
                        // A map is added here only after all five reads succeed; a missing key
                        // throws before this line and lands in the catch below.
                        serviceStatisticsAllOpcos.add(serviceStatistics);


                    } catch (final JSONException e) {
                        Log.e(TAG, "Json parsing error: " + e.getMessage());
                        // Shown as a grey error row, like no response, so the other rows stay.
                        serviceStatistics.put(getString(R.string.service_list_critical), "NoData");
                        serviceStatisticsAllOpcos.add(serviceStatistics);
                    }
                } else {
                    // Only the critical key is set to "NoData", so onPostExecute must test
                    // critical first. "NoData" is not "0", so the first branch is taken and the
                    // absent keys are never read.
                    serviceStatistics.put(getString(R.string.service_list_critical), "NoData");
                    serviceStatisticsAllOpcos.add(serviceStatistics);
                }

                Log.d(TAG, "***in doInBackground in for loop. AllOpcos list: " + serviceStatisticsAllOpcos);
            }

            Log.d(TAG, "***in doInBackground end. AllOpcos list: " + serviceStatisticsAllOpcos);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The row list is emptied and refilled here, on the UI thread that the list view reads
            // it on.
            myOpcoStatusList.clear();
            int listSize = serviceStatisticsAllOpcos.size();
            // Rows are built only when every URL produced a map and there is one at least. Map i
            // is paired with opcos.get(i), so opcos and myOpcoUrlList must have the same length
            // and order.
            if (listSize > 0 && myOpcoUrlList.size() == listSize) {

                // Each row shows the most severe non-zero count, in this order: critical, unknown,
                // warning, on-down-host, in-downtime. For example, critical "0", unknown "3" and
                // warning "5" give an orange row showing "3". If every count is "0", the row is
                // green with blank text.
                for (int i = 0; i < listSize; i++) {
                    HashMap<String, String> map = serviceStatisticsAllOpcos.get(i);
                    if (!map.get(getString(R.string.service_list_critical)).equals("0")) {
                        // A source that failed to respond or parse gets a grey row with an error
                        // text in place of a count.
                        if (map.get(getString(R.string.service_list_critical)).equals("NoData")) {
                            myOpcoStatusList.add(new OpcoData(opcos.get(i), getResources().getString(R.string.error_opco_json_null), getResources().getColor(R.color.colorGrey300)));
                        } else {
                            myOpcoStatusList.add(new OpcoData(opcos.get(i), map.get(getString(R.string.service_list_critical)), Color.RED));
                        }

                    } else if (!map.get(getString(R.string.service_list_unknown)).equals("0")) {
                        myOpcoStatusList.add(new OpcoData(opcos.get(i), map.get(getString(R.string.service_list_unknown)), getResources().getColor(R.color.colorOrange)));
                    } else if (!map.get(getString(R.string.service_list_warning)).equals("0")) {
                        myOpcoStatusList.add(new OpcoData(opcos.get(i), map.get(getString(R.string.service_list_warning)), Color.YELLOW));
                    } else if (!map.get(getString(R.string.service_list_ondownhost)).equals("0")) {
                        myOpcoStatusList.add(new OpcoData(opcos.get(i), map.get(getString(R.string.service_list_ondownhost)), getResources().getColor(R.color.colorStrongBlue)));
                    } else if (!map.get(getString(R.string.service_list_indowntime)).equals("0")) {
                        myOpcoStatusList.add(new OpcoData(opcos.get(i), map.get(getString(R.string.service_list_indowntime)), getResources().getColor(R.color.colorLightBlue)));
                    } else {
                        myOpcoStatusList.add(new OpcoData(opcos.get(i), " ", getResources().getColor(R.color.colorDarkPastelGreen)));
                    }
                }
                 Log.d(TAG, "***onPostExecute. myOpcoStatusList.size: " + myOpcoStatusList.size() + "myOpcoStatusList.get(0): " + myOpcoStatusList.get(0).getOpcoName() );
            }

            // Runs even when no rows were built, so the list clears its earlier rows.
            mOpcoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One drawer row: the data source name, the text shown in place of a count, and a colour int
     * held in opcoStatus.
     */
    public class OpcoData {

        private String opcoName;
        private String nrOfStatus;
        private Integer opcoStatus;


        public OpcoData(String opcoName, String nrOfStatus, Integer opcoStatus) {
            this.opcoName = opcoName;
            this.opcoStatus = opcoStatus;
            this.nrOfStatus = nrOfStatus;
        }


        public String getOpcoName() {
            return opcoName;
        }


        public String getNrOfStatus() {
            return nrOfStatus;
        }

        public Integer getOpcoStatus() {
            return opcoStatus;
        }

    }

    /**
     * Keeps the menu so pull-to-refresh can pass its first item to onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_toolbar_items, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Lets the drawer toggle handle the home button first, opening or closing the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()){
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.action_logout:
                Intent logoutIntent = new Intent(this, ActivationActivity.class);
                // CLEAR_TOP with NEW_TASK, plus finish(), returns to ActivationActivity without leaving
                // this screen behind it.
                logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logoutIntent);
                finish();
                break;

            // Refetches statuses if they are stale, then reloads the content. ServicesFragment
            // refreshes its pager in place; any other screen is replaced with a new instance of
            // the same class.
            case R.id.action_refresh:

                if(Utils.isConnected(this)) {

                    updateOpcoStatuses();

                    fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

                    if (fragment instanceof ServicesFragment) {
                        ((ServicesFragment) fragment).refreshViewPager();
                    } else {
                        // No fragment is loaded when the app started offline: the overview's
                        // title is shown, so the overview is loaded.
                        if (fragment == null || fragment instanceof MainOverviewFragment) {
                            fragmentClass = MainOverviewFragment.class;
                        } else if (fragment instanceof HostGroupsFragment) {
                            fragmentClass = HostGroupsFragment.class;
                        } else if (fragment instanceof FilteredFragment) {
                            fragmentClass = FilteredFragment.class;
                        } else if (fragment instanceof SpecialTemplatesFragment) {
                            fragmentClass = SpecialTemplatesFragment.class;
                        }

                        try {
                            // newInstance needs a public no-argument constructor on the fragment
                            // class.
                            fragment = (Fragment) fragmentClass.newInstance();
                        } catch (Exception e) {
                            Log.e(TAG, "Fragment instantiating error: " + e.getMessage());
                        }

                        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                    }
                }else {

                    if (toast != null) {
                        toast.cancel();
                    }

                    toast = Toast.makeText(getApplicationContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                    Utils.centerText(toast.getView());
                    toast.show();
                    // Offline, no fetch starts, so the pull animation is stopped here.
                    stopPTRanimation();
                }
                break;
        }
        return true;
    }

    /**
     * Online, maps the item id to a fragment class and title and replaces the content frame.
     * Offline, it only shows the toast. In both cases it updates the checked item and closes the
     * drawer. The local fragmentClass and fragment shadow the fields and leave them unchanged.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        Log.d(TAG, "****Menuitem: " + menuItem);
        int itemId = menuItem.getItemId();

        if(Utils.isConnected(this)) {

             updateOpcoStatuses();

             Class fragmentClass;
             switch (itemId) {

                 case R.id.mainoverview:
                     fragmentClass = MainOverviewFragment.class;
                     title = getString(R.string.nav_mainoverview);
                     break;

                 case R.id.hostGroups:
                     fragmentClass = HostGroupsFragment.class;
                     title = getString(R.string.nav_hostgroups);
                     break;

                 case R.id.services:
                     fragmentClass = ServicesFragment.class;
                     title = getString(R.string.nav_services);
                     break;

                 case R.id.filtered:
                     fragmentClass = FilteredFragment.class;
                     title = getString(R.string.nav_filtered);
                     break;
                 case R.id.special_templates:
                     fragmentClass = SpecialTemplatesFragment.class;
                     // This title is a literal, not a string resource.
                     title = "Data Trends";
                     break;

                 default:
                     fragmentClass = MainOverviewFragment.class;
                     title = getString(R.string.nav_mainoverview);
             }

             Fragment fragment;
             try {
                 fragment = (Fragment) fragmentClass.newInstance();
             } catch (Exception e) {
                 Log.e(TAG, "Fragment instantiating error: " + e.getMessage());
                 fragment = null;
             }

             getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
             getSupportActionBar().setTitle(title);

         } else {

             if (toast != null) {
                 toast.cancel();
             }

             toast = Toast.makeText(getApplicationContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
             Utils.centerText(toast.getView());
             toast.show();
         }

        // The filtered item is not checked itself; instead the overview, services and host groups
        // items are unchecked.
        if(itemId==R.id.filtered) {
            navigationView.getMenu().findItem(R.id.mainoverview).setChecked(false);
            navigationView.getMenu().findItem(R.id.services).setChecked(false);
            navigationView.getMenu().findItem(R.id.hostGroups).setChecked(false);

        } else {
            menuItem.setChecked(true);
        }

         mDrawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * An open drawer is closed first. Online, the services, host groups and data trends screens go
     * back to the overview. The filtered screen returns to host groups when Utils names
     * HostGroupsFragment as the previous screen, and to the overview otherwise. From the overview
     * or an empty frame, two presses are needed to exit.
     */
    @Override
    public void onBackPressed() {

        if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);

        }else{

            if(Utils.isConnected(this)) {

                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);

                if (fragment instanceof ServicesFragment || fragment instanceof HostGroupsFragment|| fragment instanceof SpecialTemplatesFragment) {
                    navigate(R.id.mainoverview);

                } else {

                     if (fragment instanceof FilteredFragment) {

                         String fragClassName = Utils.getPreviousFragment();

                         if (fragClassName.equals("HostGroupsFragment")) {
                             navigate(R.id.hostGroups);
                         } else {
                             navigate(R.id.mainoverview);
                         }
                     } else {

                          if (exit) {

                              if (toastExit != null) {
                                  toastExit.cancel();
                              }
                              finish();
                          } else {

                              toastExit = Toast.makeText(getApplicationContext(), getString(R.string.pressExit), Toast.LENGTH_SHORT);
                              Utils.centerText(toastExit.getView());
                              toastExit.show();

                              // The main-thread Handler clears the flag after 3000 ms. A press at
                              // 0 s shows the toast, a press at 2 s finishes, and a press at 4 s
                              // shows the toast again.
                              exit = true;
                              new Handler().postDelayed(new Runnable() {
                                  @Override
                                  public void run() {
                                      exit = false;
                                  }
                              }, 3 * 1000);
                          }
                      }
                  }

            }else {

                // Offline, back only shows a toast and neither navigates nor finishes the
                // activity.
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.error_no_network_connection), Toast.LENGTH_LONG);
                Utils.centerText(toast.getView());
                toast.show();
            }
        }

    }

}
