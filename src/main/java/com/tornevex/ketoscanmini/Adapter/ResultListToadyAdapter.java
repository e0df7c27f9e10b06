/*
 * Shows one row per test, with its time as "HH:mm" and its amount in ppm. Tapping a row opens the
 * result detail screen with that test serialized as JSON. The context needed to start that screen
 * is taken from the parent in onCreateViewHolder, so rows must be created before any click can
 * work.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Activity.BaseActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailPagerActivity;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ResultListToadyAdapter extends RecyclerView.Adapter<ResultListToadyAdapter.ViewHolder> {
    ArrayList<TestData> mArrayList;
    Context mContext;
    SimpleDateFormat mSdf;
    boolean isClicked = false;
    public ResultListToadyAdapter(ArrayList<TestData> mArrayList) {
        this.mArrayList = mArrayList;
        // A single formatter is shared by all rows; it uses the default locale and time zone.
        mSdf = new SimpleDateFormat("HH:mm");
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_result_today_re, parent, false);
        ViewHolder vh = new ViewHolder(view);
        // Kept for moveTestResultActivity, which casts it to BaseActivity, so the RecyclerView
        // must sit inside a BaseActivity.
        mContext = parent.getContext();
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final TestData lData = mArrayList.get(position);
        Date testDate = lData.getTrigger_time();
        String strTime = mSdf.format(testDate);
        holder.tvLeft.setText(strTime);
        // Amounts of 10 or more go through getRoundNum; smaller amounts print the raw double, e.g.
        // 4.5 shows as "4.5ppm".
        if (lData.getTrigger_amount()>=10){
            holder.tvRight.setText(BaseApplication.getRoundNum((float)lData.getTrigger_amount())+"ppm");
        }else {
            holder.tvRight.setText(lData.getTrigger_amount()+"ppm");
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isClicked is true only while moveTestResultActivity runs and is reset before it
                // returns.
                if (isClicked==false) {
                    moveTestResultActivity(lData);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mArrayList.size();
    }
    public void moveTestResultActivity(TestData testData) {
        isClicked = true;
        Intent intent = new Intent(mContext, NewResultDetailPagerActivity.class);
        // The detail screen reads the test from this extra as JSON; any result comes back to the
        // host activity under the TestResult request code.
        intent.putExtra("EXTRA_MODE_TEST_DATA", new Gson().toJson(testData));
        ((BaseActivity) mContext).startActivityForResult(intent, ActivityType.TestResult.getValue());
        isClicked = false;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvLeft;
        public TextView tvRight;
        View itemView;

        public ViewHolder(View v) {
            super(v);
            itemView = v;
            tvLeft = v.findViewById(R.id.tvLeft);
            tvRight = v.findViewById(R.id.tvRight);
        }
    }
}
