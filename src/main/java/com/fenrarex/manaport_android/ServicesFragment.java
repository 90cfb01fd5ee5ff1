package com.fenrarex.manaport_android;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.fenrarex.manaport_android.adapters.ServicePagerAdapter;

/**
 * Holds the two service tabs in a ViewPager and owns pull-to-refresh for this screen. The
 * activity's own pull-to-refresh is disabled while this fragment is shown.
 */
public class ServicesFragment extends Fragment {

    private static final String TAG = ServicesFragment.class.getSimpleName();

    private TabLayout tabLayout;
    protected ViewPager viewPager;

    private PagerAdapter adapter;
    private SmartRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_services, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // set the PullToRefresh in ManaHomeActivity to false this is ServicesFragment
        ((ManaHomeActivity) getActivity()).refreshLayout.setEnabled(false);

        // This fragment has its own refresh event.
        // SmartRefreshLayout is used for pull-to-refresh
        refreshLayout = view.findViewById(R.id.smartRefreshLayoutServ);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // The pull is routed through the activity's options-menu handler with menu item 0.
                // The flag must be set before that call so the handler can tell the reload came
                // from a pull.
                MenuItem countMenuItem = ((ManaHomeActivity) getActivity()).optionsMenu.getItem(0);
                // set flag. so that we can check in ManaHomeActivity onOptionsItemSelected
                Utils.setPTRrefreshing(true);
                ((ManaHomeActivity) getActivity()).onOptionsItemSelected(countMenuItem);
            }
        });

        // Tabs
        tabLayout = getView().findViewById(R.id.tab_layout);
        // Tab position is used as the page index, and the tab count (2) sizes the pager adapter,
        // so tab order and page order must stay matched.
        tabLayout.addTab(tabLayout.newTab().setText("Service Problems"));
        tabLayout.addTab(tabLayout.newTab().setText("All Services"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // ViewPager (holding fragments)
        viewPager = getView().findViewById(R.id.pager);
        // Using a custom pager adapter that will manage the previously defined fragments and tab names
        adapter = new ServicePagerAdapter(getChildFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        // Page swipes move the tab here, and the tab listener below moves the page, keeping both
        // in step.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Setting a listener on the tabs: if a tab is selected, we will change the current view in the view pager
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onResume() {
        // onViewCreated does not run again when returning from another activity, so the activity's
        // refresh is disabled again here.
        super.onResume();
        // set the PullToRefresh in ManaHomeActivity to false this is ServicesFragment
        ((ManaHomeActivity) getActivity()).refreshLayout.setEnabled(false);
    }

    public void refreshViewPager() {
        // The "Reload" option was selected while on this fragment. So we should do a forced reload of
        //  all tabs (because the ViewpagerAdapter holds fragments) in the Service Fragment
        //  Refresh current Viewpager (i.e. with sub-fragments (Tab View))
        Integer currentPage = viewPager.getCurrentItem();
        // The current page is read before the adapter is told to reload and set again after, so
        // the user stays on the same tab.
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPage);
    }

	public void stopServicesPTRanimation(){
	    // stop PullToRefresh animation in Services Fragment
	    refreshLayout.finishRefresh();
        // Clears the flag only after the animation is told to finish.
        Utils.setPTRrefreshing(false);
	}

    public boolean isServicesPTRrefreshing(){
        // Compares the state's string name with "Refreshing", so it depends on that exact text.
        if ( refreshLayout.getState().toString().equals("Refreshing"))
            return true;
        else
            return false;
    }

    @Override
    public void onStop() {
        // Re-enables the activity's pull-to-refresh once this screen is left.
        super.onStop();
        // re-enable PullToRefresh when we navigate away from Services Fragment
        ((ManaHomeActivity) getActivity()).refreshLayout.setEnabled(true);
    }

}
