/*
 * Supplies one ResultDetailFragment per TestData entry to a pager, passing each entry to its
 * fragment as JSON in the arguments bundle.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.fragments.ResultDetailFragment;

import java.util.ArrayList;

public class ResultFragmentPagerAdapter extends FragmentPagerAdapter {
    ArrayList<TestData> mArrayList;
    ArrayList<ResultDetailFragment> mFragmentList;

    public ArrayList<ResultDetailFragment> getFragmentList() {
        return mFragmentList;
    }

    public ResultFragmentPagerAdapter(FragmentManager fm, ArrayList<TestData> mArrayList) {
        super(fm);
        this.mArrayList = mArrayList;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment for the position exists yet in the
        // FragmentManager, so a fragment built earlier keeps the data it was first given.
        ResultDetailFragment fragment = new ResultDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_MODE_TEST_DATA", new Gson().toJson(mArrayList.get(position)));
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }
}
