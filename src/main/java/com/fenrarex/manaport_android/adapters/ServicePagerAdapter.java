/*
 * Supplies the fragments of a two-page service view to a ViewPager: position 0 is a
 * ServiceProblemsFragment and position 1 is a ServicesAllFragment. The page count comes from the
 * constructor argument.
 */
package com.fenrarex.manaport_android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenrarex.manaport_android.ServiceProblemsFragment;
import com.fenrarex.manaport_android.ServicesAllFragment;

public class ServicePagerAdapter extends FragmentStatePagerAdapter {

    private int mNumOfTabs;


    public ServicePagerAdapter(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ServiceProblemsFragment();
            case 1:
                return new ServicesAllFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // getItem builds fresh fragments each time.
        return POSITION_NONE;

    }
}
