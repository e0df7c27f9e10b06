/*
 * Binds a list of AlarmInfo rows to a RecyclerView, showing each alarm's hour and minute as
 * 12-hour time with an AM/PM marker and an on/off switch image. A long press asks for
 * confirmation, then cancels the registered alarm, deletes the row through AlarmRepo, removes it
 * from the list and tells AlarmListActivity to hide the list once it is empty. A tap opens
 * AlarmAddActivity for editing with REQ_UPDATE. The switch flips the state, registers or cancels
 * the alarm and persists the change. Context, repo, register manager and activity are filled in
 * onCreateViewHolder, so the host must be an AlarmListActivity.
 */
package com.tornevex.ketoscanmini.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornevex.ketoscanmini.Activity.AlarmAddActivity;
import com.tornevex.ketoscanmini.Activity.AlarmListActivity;
import com.tornevex.ketoscanmini.Activity.BaseActivity;
import com.tornevex.ketoscanmini.DB.AlarmInfo;
import com.tornevex.ketoscanmini.DB.AlarmRepo;
import com.tornevex.ketoscanmini.Manager.AlarmRegisterManager;
import com.tornevex.ketoscanmini.R;
import com.tornevex.ketoscanmini.util.BaseApplication;
import com.tornevex.ketoscanmini.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.ViewHolder> {
    private static final String TAG = "AlarmListAdapter";
    Context mContext;
    /**
     * The caller's list is held by reference, so deletions made here also shrink the caller's
     * list.
     */
    ArrayList<AlarmInfo> mAlarmList;
    /**
     * One field shared by all rows and overwritten on each bind; the switch handler recomputes it
     * from its own item before using it.
     */
    boolean isOn = false;
    AlarmRepo mAlarmRepo;
    AlarmListActivity mActivity;

    AlarmRegisterManager mAlarmRegisterManager;

    public AlarmListAdapter(ArrayList<AlarmInfo> mAlarmList) {
        this.mAlarmList = mAlarmList;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAmPm;
        LinearLayout parentView;

        TextView tvTime;
        ImageView scState;

        public ViewHolder(View view) {
            super(view);

            // The item layout's root must be a LinearLayout, or this cast throws.
            parentView = (LinearLayout) view;
            tvAmPm = view.findViewById(R.id.tv_ampm);
            tvTime = view.findViewById(R.id.tv_time);
            scState = view.findViewById(R.id.iv_switch_state);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alarm_list_re, parent, false);
        // Refreshed whenever a holder is created; the cast fails unless the RecyclerView lives in
        // an AlarmListActivity.
        mContext = parent.getContext();
        mAlarmRepo = new AlarmRepo();
        mAlarmRegisterManager = new AlarmRegisterManager(mContext);
        mActivity = (AlarmListActivity) mContext;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AlarmListAdapter.ViewHolder holder, int position) {
        final AlarmInfo alarmInfo = mAlarmList.get(position);
        int hour = alarmInfo.getHour();
        int min = alarmInfo.getMin();
        int alarmState = alarmInfo.getState();

        // Only hour and minute are set on the current time, and the formats read only those. Hour
        // 14, minute 5 gives "02:05" plus the locale's PM marker; "hh" shows hour 0 as 12.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm");
        SimpleDateFormat sdfAmPm = new SimpleDateFormat("a");

        if (hour < 12) {
            holder.tvAmPm.setText(sdfAmPm.format(calendar.getTime()));
        } else {
            holder.tvAmPm.setText(sdfAmPm.format(calendar.getTime()));
        }

        holder.tvTime.setText(sdfTime.format(calendar.getTime()));

        if (alarmState == AlarmInfo.STATE_ON) {
            isOn = true;
            holder.scState.setImageResource(R.drawable.switch_normal_on);
        } else {
            isOn = false;
            holder.scState.setImageResource(R.drawable.switch_normal_off);
        }

        // Text colour follows the stored state: grey when off, darker grey otherwise.
        setColorViews(holder, alarmState);

        holder.parentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The position is captured at bind time. notifyDataSetChanged after a removal
                // rebinds every row, which refreshes the captured positions.
                MyLog.log(TAG, "position: " + position);
                BaseApplication.showDialog(
                        mContext,
                        null,
                        mContext.getString(R.string.delete_alarm_msg),
                        mContext.getString(R.string.delete),
                        mContext.getString(R.string.cancel),
                        new BaseApplication.DialogButtonClickListener() {
                            @Override
                            public void callback(DialogInterface dialog, boolean ok) {
                                if (ok) {
                                    // The long id is narrowed to int for the register manager, and
                                    // the system alarm is cancelled before the database row goes.
                                    mAlarmRegisterManager.cancelAlarm((int) alarmInfo.getId());

                                    mAlarmRepo.delete(alarmInfo.getId());
                                    mAlarmList.remove(position);
                                    notifyDataSetChanged();

                                    // An empty list makes the host hide the RecyclerView.
                                    if (mAlarmList == null || mAlarmList.size() == 0) {
                                        mActivity.setRecyclerViewVisible(false);
                                    }

                                } else {
                                    dialog.dismiss();
                                }
                            }
                        }
                );


                // Consumed, so the tap (edit screen) does not also fire.
                return true;
            }
        });

        holder.parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AlarmAddActivity.class);
                // AlarmInfo travels as an intent extra. Request code REQ_UPDATE is what the host
                // activity's onActivityResult receives.
                intent.putExtra("ITEM", alarmInfo);
                ((BaseActivity) mContext).startActivityForResult(intent, AlarmListActivity.REQ_UPDATE);
            }
        });

        holder.scState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle based on this item's own state, not the last bound item's
                isOn = alarmInfo.getState() != AlarmInfo.STATE_ON;
                // Image, model state, colour and the system alarm all change together, so the row
                // and the schedule stay in step; on uses the item's own hour and minute.
                if (isOn) {
                    holder.scState.setImageResource(R.drawable.switch_normal_on);

                    alarmInfo.setState(AlarmInfo.STATE_ON);
                    setColorViews(holder, AlarmInfo.STATE_ON);

                    mAlarmRegisterManager.setAlarm((int) alarmInfo.getId(), alarmInfo.getHour(), alarmInfo.getMin());
                } else {
                    holder.scState.setImageResource(R.drawable.switch_normal_off);

                    alarmInfo.setState(AlarmInfo.STATE_OFF);
                    setColorViews(holder, AlarmInfo.STATE_OFF);

                    mAlarmRegisterManager.cancelAlarm((int) mAlarmList.get(position).getId());
                }
                // Runs after either branch, so the new state is persisted both when switching on
                // and when switching off.
                mAlarmRepo.update(alarmInfo);

            }
        });

    }

    /**
     * Any state other than STATE_OFF gets the darker colour.
     */
    private void setColorViews(final ViewHolder holder, int state) {
        if (state == AlarmInfo.STATE_OFF) {
            holder.tvTime.setTextColor(Color.parseColor("#afafaf"));

        } else {
            holder.tvTime.setTextColor(Color.parseColor("#6f6f6f"));

        }
    }

    @Override
    public int getItemCount() {
        return mAlarmList.size();
    }
}
