/*
 * Serves a caller-built list of ChartFragment pages to a ViewPager, one page per list entry, and
 * reports the list's size as the page count. The list is held by reference, so the caller can
 * change it and call notifyDataSetChanged to swap pages.
 */
package com.tornevex.ketoscanmini.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.tornevex.ketoscanmini.fragments.ChartFragment;

import java.util.ArrayList;

public class ChartFragmentPagerAdapter extends FragmentStatePagerAdapter {
    public final static String ARG_KEY_CHART_TYPE = "chartType";
    public final static String ARG_KEY_PERIOD = "period";
    public final static String ARG_KEY_END_DATE = "endDate";

    int mChartType;
    int mPeriod;
    ArrayList<ChartFragment> mChartFragmentList;

    public ChartFragmentPagerAdapter(FragmentManager fragmentManager, ArrayList<ChartFragment> chartFragmentList) {
        super(fragmentManager);

        mChartFragmentList = chartFragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return mChartFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mChartFragmentList.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Always recreate pages so chart data refreshes on notifyDataSetChanged
        return PagerAdapter.POSITION_NONE;
    }
}
