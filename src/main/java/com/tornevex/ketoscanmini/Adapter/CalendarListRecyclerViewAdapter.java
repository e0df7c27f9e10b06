/*
 * Shows one row per TestData in a caller-owned list, with the trigger time on the left and the
 * measured amount, formatted by its unit, on the right. A tap opens NewResultDetailPagerActivity
 * with the record passed as JSON. A long press asks ResultListActivity to delete the record, and
 * when the deletion reports success the row is dropped from the shared list and the list is
 * redrawn. The context given to the constructor must be a BaseActivity for taps and a
 * ResultListActivity for long presses, because both handlers cast it.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.tornevex.ketoscanmini.Activity.BaseActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailPagerActivity;
import com.tornevex.ketoscanmini.Activity.ResultListActivity;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;
import com.tornevex.ketoscanmini.util.OnSingleClickListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CalendarListRecyclerViewAdapter extends RecyclerView.Adapter<CalendarListRecyclerViewAdapter.ViewHolder> {
    private final String TAG = "CalendarListRecyclerViewAdapter";

    Context mContext;
    /**
     * Kept by reference, not copied, so removals made here also change the caller's list, and
     * outside changes need a notify call to show.
     */
    ArrayList<TestData> mChildList;

    public CalendarListRecyclerViewAdapter(Context context, ArrayList<TestData> childList) {

        mContext = context;
        mChildList = childList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_result_level2_re_v16, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TestData testData = mChildList.get(position);

        // 24-hour clock with seconds, e.g. 14:05:09.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(testData.getTrigger_time());

        // One decimal in the default locale, rounding half up, so 3.25 becomes "3.3"; this text is
        // used for amounts under 10 and for the log line.
        String amount = ""+String.format("%.1f", testData.getTrigger_amount());
        holder.tvLeft.setText(time);

        String amountText = "";
        // Amounts of 10 or more go through BaseApplication.getRoundNum instead of using the
        // one-decimal text.
        if(testData.getTrigger_amount()  >= 10.0)
            amountText = ""+  BaseApplication.getRoundNum((float) testData.getTrigger_amount());
        else
            amountText = ""+  amount;

        // Locales with a comma decimal separator produce "3,3"; every comma becomes a dot, so the
        // row reads "3.3".
        amountText = amountText.replaceAll(",",".");

        // kg, lb and an empty unit all show the amount in ppm; the unit must be non-null here,
        // since equals is called on it.
        if (testData.getWeight_unit().equals("kg") || testData.getWeight_unit().equals("lb") || testData.getWeight_unit().equals("")) {
            holder.tvRight.setText(amountText + " " + "ppm");
        } else {
            if (testData.getWeight_unit().equals("ug/L") || testData.getWeight_unit().equals("ug/100mL") ){
                // The cast drops the fraction toward zero, so 12.9 shows as "12 ug/L".
                int value = (int) testData.getTrigger_amount();
                holder.tvRight.setText(value + " " + testData.getWeight_unit());
            } else {
                // Any other unit shows two decimals, e.g. 1.234 becomes "1.23".
                holder.tvRight.setText(String.format("%.2f", testData.getTrigger_amount()) + " " + testData.getWeight_unit());
            }
            MyLog.log(TAG,"["+getClass().getName() + ":" + new Exception().getStackTrace()[0].getLineNumber()+"] " + amount + " " +testData.getWeight_unit());
        }

        holder.itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                Intent intent = new Intent(mContext, NewResultDetailPagerActivity.class);
                intent.putExtra("EXTRA_MODE_TEST_DATA", new Gson().toJson(testData));

                BaseActivity activity = (BaseActivity) mContext;

                // The request code from ActivityType.TestResult lets the calling activity
                // recognize this result.
                activity.startActivityForResult(intent, ActivityType.TestResult.getValue());
            }
        });


        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ResultListActivity activity = ((ResultListActivity) mContext);

                activity.deleteData("ea", testData.getTrigger_id(), testData.getId(), null, null, new ResultListActivity.OnDeleteDone(){
                    @Override
                    public void onDeleteDone(boolean bSuccess) {
                        if (bSuccess){
                            // position is the one this row was bound with; notifyDataSetChanged
                            // rebinds every row, so the remaining listeners capture their new
                            // positions.
                            mChildList.remove(position);
                            notifyDataSetChanged();
                        }
                    }
                });

                // Returning true consumes the long press, so the tap handler does not also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mChildList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        View itemView;

        TextView tvLeft;
        TextView tvRight;
        ImageView ivRightArrow;
        View view_line;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            tvLeft = itemView.findViewById(R.id.tvLeft);
            tvRight = itemView.findViewById(R.id.tvRight);
            ivRightArrow = itemView.findViewById(R.id.ivRightArrow);

            view_line = itemView.findViewById(R.id.view_line);
        }
    }
}
