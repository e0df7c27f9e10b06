/*
 * Pages through groups of TestData, one ViewPager page per group. Each page shows a date heading
 * and a nested list of the group's items through CalendarListRecyclerViewAdapter. The heading
 * comes from the first item's trigger time and is formatted by language. The delete icon asks the
 * host ResultListActivity to delete that day, and on success the group is removed and the pager
 * refreshed. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged rebuilds every
 * page.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.tornevex.ketoscanmini.Activity.ResultListActivity;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.CalendarUtil;
import com.tornevex.ketoscanmini.util.OnSingleClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CalendarListPagerAdapter extends PagerAdapter {

    private final String TAG = "CalendarListPagerAdapter";
    Context mContext;
    CalendarListRecyclerViewAdapter mAdapter;
    /**
     * Each inner list must hold at least one item, since the heading and the delete handler read
     * item 0.
     */
    ArrayList<ArrayList<TestData>> mViewPagerArrayList;
    ArrayList<TestData> mDetailListArrayList;

    public CalendarListPagerAdapter(Context context, ArrayList<ArrayList<TestData>> viewPagerArrayList) {
        mContext = context;
        mViewPagerArrayList = viewPagerArrayList;
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to destroy and recreate every page on notifyDataSetChanged, so pages
        // after a removed one are rebuilt with their new positions and handlers.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull final ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflater comes from the constructor's context, but mContext is replaced by the
        // container's context, which the delete handler casts to ResultListActivity.
        mContext = container.getContext();

        View view = inflater.inflate(R.layout.viewpager_calendar_list, null);
        ArrayList<TestData> detailModelArrayList = mViewPagerArrayList.get(position);

        TextView tvDate = view.findViewById(R.id.tv_viewpager_date);
        ImageView ivDelete = view.findViewById(R.id.iv_delete_viewpager);
        RecyclerView recyclerViewViewPager = view.findViewById(R.id.recycler_view_viewpager);

        String strDate = CalendarUtil.changeDateToString(detailModelArrayList.get(0).getTrigger_time());
        String strMonth = CalendarUtil.changeDateTypeAll(strDate, "yyyy-MM-dd", "M");
        // Month and day come without padding for Korean and Japanese; other languages get padded
        // "MM.dd". Month 3, day 7 gives "3월 7일", "3月 7日" or "03.07".
        String strDay = CalendarUtil.changeDateTypeAll(strDate, "yyyy-MM-dd", "d");

        String finalStrDate = "";
        if (Locale.getDefault().getLanguage().equals("ko")) {
            finalStrDate = strMonth + "월 " + strDay + "일";
        } else if (Locale.getDefault().getLanguage().equals("ja")) {
            finalStrDate = strMonth + "月 " + strDay + "日";
        } else {
            finalStrDate = CalendarUtil.changeDateTypeAll(strDate, "yyyy-MM-dd", "MM.dd");
        }
        tvDate.setText(finalStrDate);

        // Each page gets its own copy of its group. These two fields are overwritten on every
        // page, so they refer only to the page built last.
        mDetailListArrayList = new ArrayList<>();
        mDetailListArrayList.clear();
        mDetailListArrayList.addAll(detailModelArrayList);
        mAdapter = new CalendarListRecyclerViewAdapter(mContext, mDetailListArrayList);

        recyclerViewViewPager.setLayoutManager(new LinearLayoutManager(mContext));
        recyclerViewViewPager.setAdapter(mAdapter);

        ivDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The group is looked up again at click time by the position captured when the
                // page was built.
                ArrayList<TestData> tempList = mViewPagerArrayList.get(position);

                String strDate = CalendarUtil.changeDateToString(tempList.get(0).getTrigger_time());
                String strYear = CalendarUtil.changeDateTypeAll(strDate, "yyyy-MM-dd", "yyyy");
                String strMonth = CalendarUtil.changeDateTypeAll(strDate, "yyyy-MM-dd", "MM");
                String strDay = CalendarUtil.changeDateTypeAll(strDate, "yyyy-MM-dd", "dd");

                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, Integer.parseInt(strYear));
                // Calendar months are zero-based, hence the minus one. The time of day stays at
                // the current time.
                cal.set(Calendar.MONTH, Integer.parseInt(strMonth) - 1);
                cal.set(Calendar.DATE, Integer.parseInt(strDay));

                ((ResultListActivity) mContext).deleteData("day", strYear + "-" + strMonth + "-" + strDay, 0L, cal.getTime(), null, new ResultListActivity.OnDeleteDone() {
                    @Override
                    public void onDeleteDone(boolean isDone) {
                        // Only a successful delete removes the group, and notifyDataSetChanged
                        // then rebuilds all pages because of POSITION_NONE.
                        if (isDone) {
                            mViewPagerArrayList.remove(position);

                            notifyDataSetChanged();
                        }
                    }
                });

            }
        });

        container.addView(view);
        return view;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page fills the full pager width.
        return  1f;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mViewPagerArrayList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page is identified by the root view that instantiateItem returns.
        return view == object;
    }


}
